/*
 * Feeds line badges to a BaseAdapter-based list, reusing convertView when one is given. Each badge
 * is styled through UIUtils.formatViewAccordingToLine, and taps report the Line stored in the row
 * tag.
 */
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

public class WidgetLinesAdapter extends BaseAdapter {

    private LinesItemClickListener listener;
    private List<Line> linesList;


    public WidgetLinesAdapter(List<Line> linesList, LinesItemClickListener listener) {
        this.linesList = linesList;
        this.listener = listener;
    }


    @Override
    public int getCount() { return linesList.size(); }


    @Override
    public Line getItem(int position) { return linesList.get(position); }


    /**
     * The position is used as the id, so an item's id is not stable across list changes.
     */
    @Override
    public long getItemId(int position) { return position; }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View lineView = convertView;
        if(lineView == null) {
            lineView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_widget_line, parent, false);
        }

        Line line = getItem(position);
        lineView.setTag(line);

        TextView tvLineId = lineView.findViewById(R.id.line_id);
        UIUtils.formatViewAccordingToLine(tvLineId, line);
        // The handler reads the tag from the tapped view, so it reports whichever line that reused
        // view showed most recently.
        lineView.setOnClickListener(
                view -> listener.onLineMainViewClicked((Line)view.getTag())
        );

        return lineView;
    }


    public interface LinesItemClickListener {
        void onLineMainViewClicked(Line responseLine);
    }
}
