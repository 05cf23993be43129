/**
 * The splash screens that the start shows, one after another.
 */
public class Config {
    static boolean showSplash = true;
    static boolean showSplash2 = true;
    static boolean showLogo = true;
}
