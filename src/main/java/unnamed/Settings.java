package unnamed;

/**
 * The canvas size, the open document and the layout settings, read from config.txt by load.
 */
public class Settings {

    public static int screenWidth, screenHeight;
    public static Document document;

    public static int lineSpacing;
    /**
     * 0 hides the status bar, 1 puts it at the top and 2 at the bottom.
     */
    public static int statusBarMode;
    public static boolean topGap;
    /**
     * Indexes into ResourceUtil.COLORS.
     */
    public static int backgroundColor, stripeColor;
    public static boolean showScrollBar, leftMargin, backgroundFill;
    public static boolean dehyphenate, hyphenate, sentenceBreaks, joinLines, collapseSpaces;
    public static boolean rightToLeft, justify;

    public static void load() {
        lineSpacing = number("LineSpacing", 1);
        statusBarMode = number("StatusBar", 2);
        topGap = number("TopGap", 1) != 0;
        backgroundColor = number("BackgroundColor", 1);
        stripeColor = number("StripeColor", 1);
        showScrollBar = number("ScrollBar", 1) != 0;
        leftMargin = number("LeftMargin", 1) != 0;
        backgroundFill = number("BackgroundFill", 0) != 0;
        dehyphenate = number("Dehyphenate", 1) != 0;
        hyphenate = number("Hyphenate", 0) != 0;
        sentenceBreaks = number("SentenceBreaks", 0) != 0;
        joinLines = number("JoinLines", 0) != 0;
        collapseSpaces = number("CollapseSpaces", 1) != 0;
        rightToLeft = number("RightToLeft", 0) != 0;
        justify = number("Justify", 0) != 0;
    }

    /**
     * Reads a whole number from config.txt; a missing or malformed value gives the default.
     */
    public static int number(String key, int defaultValue) {
        try {
            return Integer.parseInt(ResourceUtil.getConfigValue(key).trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
