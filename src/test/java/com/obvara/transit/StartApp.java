/*
 * Runs a single test through JUnitCore from main, so the app's start can be run as a program that
 * exits with status 0 on success and 1 on failure. The test launches MainActivity and waits until
 * a FavouritesFragment has a view. It then prints the visible text of the window's view tree and
 * draws that tree into a PNG. NATIVE graphics mode lets the drawing produce real pixels.
 */
package com.obvara.transit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.fragment.FavouritesFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: the stand-in API server on loopback, then
 * TransitApplication and MainActivity as Android starts them. It prints what the main screen
 * shows and saves it as target/main-screen.png. Run: mvn -q test-compile exec:exec
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        // Each failure's trace is printed before exit, so a failed run still shows the cause.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in at " + server.baseUrl());
        MainActivity activity = launch(MainActivity.class, new Intent(app, MainActivity.class));
        // A FavouritesFragment with a view is taken as the sign that the start has finished.
        waitFor("the timetable download", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof FavouritesFragment && fragment.getView() != null));
        View screen = activity.getWindow().getDecorView();
        System.out.println("Main screen:");
        print(screen);
        // The bitmap takes the decor view's size, so the view must already be laid out;
        // createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first. Any view that is not VISIBLE is skipped together with all its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TabLayout prints as its tab titles with the selected one marked, and its children are
        // not walked, so each tab label prints only once.
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("  tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
            }
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint in brackets instead of its text.
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // The TextView and ViewGroup checks are separate, so a view that is both prints its own
        // text and then its children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
