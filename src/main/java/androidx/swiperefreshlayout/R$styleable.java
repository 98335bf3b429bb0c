/*
 * Declares styleable tables as arrays of attribute resource IDs, filled once by the static
 * initializer when the class loads. Index constants point into these arrays, so
 * SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor, which is 0, selects the
 * only slot of the one-element SwipeRefreshLayout array. Reordering an array would silently shift
 * what each index constant reads.
 */
package androidx.swiperefreshlayout;

public abstract class R$styleable {

    public static final int[] ColorStateListItem;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    public static final int[] SwipeRefreshLayout;
    public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;

    static {
        ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968628, 2130969281};
        FontFamily = new int[]{2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167};
        FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969159, 2130969168, 2130969169, 2130969170, 2130969974};
        GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        GradientColorItem = new int[]{16843173, 16844052};
        SwipeRefreshLayout = new int[]{2130969763};
    }
}
