/*
 * Single integer identifier naming the dimension resource for circle size.
 */
package com.telnelor.colorpickerview;

public abstract class R$dimen {
    public static final int circle_size = 2131165282;
}
