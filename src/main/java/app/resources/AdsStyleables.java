package app.resources;

/**
 * Index constants into the AdsAttrs array for reading ad view XML attributes; AdsAttrs_adSize is
 * 0, so it picks the first entry.
 */
public final class AdsStyleables {
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] AdsAttrs = new int[]{
            2130968610,
            2130968611,
            2130968612
    };
}
