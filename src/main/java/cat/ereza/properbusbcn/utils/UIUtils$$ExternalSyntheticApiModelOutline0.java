/*
 * Declares an empty abstract class in the utils package, with no members.
 */
package cat.ereza.properbusbcn.utils;

public abstract class /* synthetic */ UIUtils$$ExternalSyntheticApiModelOutline0 {
}
