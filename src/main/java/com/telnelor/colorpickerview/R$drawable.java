/*
 * Integer identifiers naming the circle and bordered-circle drawable resources.
 */
package com.telnelor.colorpickerview;

public abstract class R$drawable {
    public static final int circle = 2131230857;
    public static final int circle_border = 2131230858;
}
