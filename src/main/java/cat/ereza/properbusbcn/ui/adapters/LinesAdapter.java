/*
 * Shows a list of transit lines in a RecyclerView, one row per Line, and reports taps to a
 * caller-supplied listener. Each bind stores the row's Line in the item view's tag. The click
 * listener is attached once when the holder is created and reads that tag at tap time, so a
 * recycled row always reports the line it currently shows.
 */
package cat.ereza.properbusbcn.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.util.List;

public class LinesAdapter extends RecyclerView.Adapter<LinesAdapter.LinesViewHolder> {

    private LinesItemClickListener listener;
    /**
     * The backing list is read by position on each bind. It is the caller's list reference, not a
     * copy.
     */
    private List<Line> linesList;


    public LinesAdapter(List<Line> linesList, LinesItemClickListener listener) {
        this.linesList = linesList;
        this.listener = listener;
    }


    @NonNull
    @Override
    public LinesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line, parent, false);
        return new LinesViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull LinesViewHolder holder, int position) {
        Line line = linesList.get(position);

        holder.lineName.setText(line.getName());
        UIUtils.formatViewAccordingToLine(holder.lineId, line);
        // The company name is inserted into the line_operated_by format string, so every line
        // needs a non-null getCompany().
        holder.lineCompany.setText(holder.itemView.getResources().getString(R.string.line_operated_by, line.getCompany().getName()));

        holder.itemView.setTag(line);
    }


    @Override
    public int getItemCount() {
        return linesList.size();
    }


    public interface LinesItemClickListener {
        void onLineClicked(Line responseLine);
    }

    public class LinesViewHolder extends RecyclerView.ViewHolder {

        TextView lineId;
        TextView lineName;
        TextView lineCompany;

        public LinesViewHolder(@NonNull View itemView) {
            super(itemView);

            lineName = itemView.findViewById(R.id.lines_list_name);
            lineId = itemView.findViewById(R.id.lines_list_id);
            lineCompany = itemView.findViewById(R.id.lines_list_company);

            // This is set once per holder, not per bind. The cast relies on onBindViewHolder
            // having tagged the view with a Line before any tap.
            itemView.setOnClickListener(
                    view -> listener.onLineClicked(
                            (Line) itemView.getTag()
                    )
            );
        }
    }

}
