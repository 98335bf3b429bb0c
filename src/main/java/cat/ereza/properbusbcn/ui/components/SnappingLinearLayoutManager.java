/*
 * Overrides smoothScrollToPosition so the scroll ends with the target item's start edge aligned to
 * the list's start, on either axis. Each call builds a fresh LinearSmoothScroller for the given
 * position and hands it to startSmoothScroll.
 */
package cat.ereza.properbusbcn.ui.components;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scroll stops with the target item at the start of the list,
 * rather than just where it becomes visible.
 */
public class SnappingLinearLayoutManager extends LinearLayoutManager {

    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START lines the item's top up with the list's top; the default stops as
                // soon as the item is fully visible, which may leave it at the bottom.
                return SNAP_TO_START;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                // Same rule for horizontal lists, so the manager works in either orientation.
                return SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
