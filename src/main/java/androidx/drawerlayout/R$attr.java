/*
 * Holds the generated integer resource ID for the drawer layout's default style attribute.
 */
package androidx.drawerlayout;

public abstract class R$attr {
    public static final int drawerLayoutStyle = 2130969033;
}
