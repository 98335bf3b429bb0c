/*
 * Maps the DrawerLayout styleable to a one-attribute ID array, which DrawerLayout_elevation
 * indexes at position zero.
 */
package androidx.drawerlayout;

public abstract class R$styleable {

    public static final int DrawerLayout_elevation = 0;
    public static final int[] DrawerLayout = new int[]{
            2130969042
    };
}
