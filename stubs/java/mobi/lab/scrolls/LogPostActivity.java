package mobi.lab.scrolls;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the log-post library's screen: it shows the tags it was started with.
 */
public class LogPostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Log post: " + getIntent().getStringArrayListExtra(LogPostBuilder.EXTRA_TAGS));
        setContentView(text);
    }
}
