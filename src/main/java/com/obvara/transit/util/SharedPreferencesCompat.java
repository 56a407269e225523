package com.obvara.transit.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    /**
     * Looked up once at class load; null when Editor has no apply(), which sends every call to
     * commit().
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        Method method = null;

        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            method = cls.getMethod("apply");
        } catch (NoSuchMethodException ignored) {
            // .apply() is not available, .commit() is used instead
        }

        return method;
    }

    public static void apply(SharedPreferences.Editor editor) {
        // Use the new .apply() method if available
        if (sApplyMethod != null) {
            try {
                // apply() updates memory at once and writes to disk in the background. Any failure
                // here falls through to commit().
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException | IllegalAccessException ignored) {
                // .apply() failed. Use the old .commit()
            }
        }

        // Synchronously to disk
        editor.commit();
    }
}
