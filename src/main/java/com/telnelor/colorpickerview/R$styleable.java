/*
 * Attribute identifier arrays for two styleable views, plus index constants into the
 * ColorPickerView array.
 */
package com.telnelor.colorpickerview;

public abstract class R$styleable {
    public static final int[] ColorPickerImageView = {2130969219, 2130969220, 2130969221};
    public static final int[] ColorPickerView = {16842930, 2130968701, 2130968702, 2130968809};
    /**
     * Each index selects one position in ColorPickerView, so index 3 reads its fourth entry,
     * circleSize.
     */
    public static final int ColorPickerView_android_entries = 0;
    public static final int ColorPickerView_borderColor = 1;
    public static final int ColorPickerView_borderColorSelected = 2;
    public static final int ColorPickerView_circleSize = 3;
}
