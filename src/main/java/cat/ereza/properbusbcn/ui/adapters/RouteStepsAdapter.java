/*
 * Draws the ordered stops of one line's route as a vertical timeline. Each row shows the stop name
 * and number, highlights the row that matches the optional current stop, and paints a start,
 * middle or end segment tinted in the line's colour. Under each stop, a grid lists the other lines
 * available there, built with RouteStopLinesAdapter from the step's transient lines after the
 * viewed line is removed. Tapping a row's card reports that step's stop, read from the tag set at
 * bind time.
 */
package cat.ereza.properbusbcn.ui.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.RouteStep;
import cat.ereza.properbusbcn.database.entities.Stop;

import java.util.List;

public class RouteStepsAdapter extends RecyclerView.Adapter<RouteStepsAdapter.RouteStepsViewHolder> {

    private Line line;
    private RouteStepsItemClickListener listener;
    private List<RouteStep> routeStepsList;
    /**
     * This is the optional current stop; when it is null, no row is highlighted.
     */
    private Stop stop;


    public RouteStepsAdapter(Line line, List<RouteStep> routeStepsList, Stop stop, RouteStepsItemClickListener listener) {
        this.line = line;
        this.routeStepsList = routeStepsList;
        this.stop = stop;
        this.listener = listener;
    }


    @NonNull
    @Override
    public RouteStepsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_step, parent, false);
        return new RouteStepsViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RouteStepsViewHolder holder, int position) {
        RouteStep routeStep = routeStepsList.get(position);

        holder.stopName.setText(routeStep.getStop().getName());
        holder.stopCode.setText(holder.itemView.getContext().getString(R.string.bus_stop_no, routeStep.getStop().getId()));

        // Only the row whose stop id equals the current stop's id gets the highlight colour. The
        // else branch resets recycled rows that were highlighted before.
        if(stop != null && routeStep.getStop().getId() == stop.getId()) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.route_current_stop_color));
        }
        else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.card_background));
        }

        // parseColor expects a string such as "#RRGGBB" and throws IllegalArgumentException for
        // anything it cannot parse.
        int bgColor = Color.parseColor(line.getBgColor()); // Bus line color.

        Drawable vertexBg;

        // With five steps, position 0 gets route_start, position 4 gets route_end, and positions 1
        // to 3 get route_middle. A one-step route gets route_start because the first check wins.
        if(position == 0) {
            // mutate() gives this row its own drawable state, so the colour filter does not tint
            // other users of the same resource.
            vertexBg = ContextCompat.getDrawable(holder.vertexBg.getContext(), R.drawable.route_start).mutate();
        }
        else if(position == getItemCount() - 1) {
            vertexBg = ContextCompat.getDrawable(holder.vertexBg.getContext(), R.drawable.route_end).mutate();
        }
        else {
            vertexBg = ContextCompat.getDrawable(holder.vertexBg.getContext(), R.drawable.route_middle).mutate();
        }

        vertexBg.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
        holder.vertexBg.setBackground(vertexBg);
        // The cast requires the vertex view's parent to be a FrameLayout. The start margin is
        // reapplied on every bind.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.vertexBg.getLayoutParams();
        params.setMarginStart(holder.vertexBg.getResources().getDimensionPixelSize(R.dimen.route_padding_start));
        holder.vertexBg.setLayoutParams(params);

        // We remove the line we are looking at the moment from the list of transient lines
        // as it only makes sense to display the lines available for transfer
        for(Line removeLine : routeStep.getTransientLines()) {
            if(removeLine.getId().equals(routeStep.getRoute().getLine().getId())) {
                routeStep.getTransientLines().remove(removeLine);
                break;
            }
        }

        RouteStopLinesAdapter routeStopLinesAdapter = new RouteStopLinesAdapter(routeStep.getTransientLines());
        holder.transfersGridView.setAdapter(routeStopLinesAdapter);
        // A stop with no other lines hides the grid with GONE, so the grid takes no space in the
        // row.
        if(!routeStep.getTransientLines().isEmpty()) {
            holder.transfersGridView.setVisibility(View.VISIBLE);
        }
        else {
            holder.transfersGridView.setVisibility(View.GONE);
        }

        holder.itemView.setTag(routeStep);
    }


    @Override
    public int getItemCount() {
        return routeStepsList.size();
    }


    public interface RouteStepsItemClickListener {
        void onRouteStepStopClicked(Stop stop);
    }

    public class RouteStepsViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView stopName;
        TextView stopCode;
        GridView transfersGridView;
        View vertexBg;

        public RouteStepsViewHolder(@NonNull View itemView) {
            super(itemView);

            stopName = itemView.findViewById(R.id.routes_list_stop_name);
            stopCode = itemView.findViewById(R.id.routes_list_stop_code);
            cardView = itemView.findViewById(R.id.routes_list_card_view);
            transfersGridView = itemView.findViewById(R.id.routes_list_stop_lines);
            vertexBg = itemView.findViewById(R.id.routes_list_vertex_bg);

            cardView.setOnClickListener(
                    view -> listener.onRouteStepStopClicked(
                            ((RouteStep)itemView.getTag()).getStop()
                    )
            );
        }
    }

}
