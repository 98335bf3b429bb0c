package cat.ereza.properbusbcn.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.util.List;

/**
 * Grid adapter of line badges, as in the map info windows. The items are disabled, so they take no
 * clicks.
 */
public class MapLinesAdapter extends BaseAdapter {

    private List<Line> linesList;


    public MapLinesAdapter(List<Line> linesList) {
        this.linesList = linesList;
    }


    /**
     * The list is held by reference, not copied; changes to it show after notifyDataSetChanged.
     */
    @Override
    public int getCount() { return linesList.size(); }


    @Override
    public Line getItem(int position) { return linesList.get(position); }


    /**
     * The position doubles as id, so ids do not follow an item when the list changes.
     */
    @Override
    public long getItemId(int position) { return position; }


    @Override
    public boolean areAllItemsEnabled() { return false; }


    /**
     * Every item is disabled, so the grid takes no item clicks.
     */
    @Override
    public boolean isEnabled(int position) { return false; }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view when given one; only the badge is reformatted.
        View lineView = convertView;
        if(lineView == null) {
            lineView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_widget_line, parent, false);
        }

        TextView tvLineId = lineView.findViewById(R.id.line_id);
        UIUtils.formatViewAccordingToLine(tvLineId, getItem(position));

        // A grid keeps the touches over it even with disabled items, unless it is disabled and
        // not clickable itself: then they reach the view that holds it, such as a route step card.
        parent.setEnabled(false);
        parent.setClickable(false);

        return lineView;
    }
}
