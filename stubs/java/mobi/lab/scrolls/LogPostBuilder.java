package mobi.lab.scrolls;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the log-post library's builder (not served by any registry): launchActivity starts
 * the stand-in log-post screen with the tags; the two options have no effect here.
 */
public class LogPostBuilder {
    public static final String EXTRA_TAGS = "mobi.lab.scrolls.EXTRA_TAGS";

    private final ArrayList<String> tags = new ArrayList<>();

    public LogPostBuilder setConfirmEnabled(boolean enabled) {
        return this;
    }

    public LogPostBuilder setShowResultEnabled(boolean enabled) {
        return this;
    }

    public LogPostBuilder addTags(String... newTags) {
        tags.addAll(Arrays.asList(newTags));
        return this;
    }

    public void launchActivity(Context context) {
        Intent intent = new Intent(context, LogPostActivity.class);
        intent.putStringArrayListExtra(EXTRA_TAGS, tags);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
