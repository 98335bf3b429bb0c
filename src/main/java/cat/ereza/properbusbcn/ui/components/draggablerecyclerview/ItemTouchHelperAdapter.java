/*
 * Contract for moving an item from one position to another.
 */
package cat.ereza.properbusbcn.ui.components.draggablerecyclerview;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
}
