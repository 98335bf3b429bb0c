/*
 * Integer identifiers naming the border, selected-border and circle color resources.
 */
package com.telnelor.colorpickerview;

public abstract class R$color {
    public static final int border = 2131099691;
    public static final int border_selected = 2131099692;
    public static final int circle = 2131099712;
}
