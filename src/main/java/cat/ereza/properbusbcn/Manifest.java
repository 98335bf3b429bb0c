/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package cat.ereza.properbusbcn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cat.ereza.properbusbcn.permission.C2D_MESSAGE";
    }
}
