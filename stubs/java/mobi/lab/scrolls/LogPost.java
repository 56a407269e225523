package mobi.lab.scrolls;

/**
 * Stand-in for the log-post library's LogPost (not served by any registry): the tag names only.
 */
public class LogPost {
    public static final String LOG_TAG_CRASH = "crash";
}
