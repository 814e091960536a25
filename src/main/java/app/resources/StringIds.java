package app.resources;

/**
 * Holds string resource ids as compile-time constants, so code can pass them to the resource
 * lookup methods instead of naming each generated resource field.
 */
public final class StringIds {
    public static final int common_google_play_services_unknown_issue = 2131755062;

    public final static int s1 = 2131755215;
    public final static int s2 = 2131755216;
    public final static int s3 = 2131755217;
    public final static int s4 = 2131755218;
    public final static int s5 = 2131755219;
    public final static int s6 = 2131755220;
    public final static int s7 = 2131755221;
}
