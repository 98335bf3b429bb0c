/*
 * Binds favorite stops into colored cards with a name, a stop number and a bus or tram icon, and
 * lets the user reorder them by long-press drag. Each card's tag holds a pair of the resolved Stop
 * and its FavoriteStop; the popup menu and click handlers read that pair to report delete, rename,
 * color and open actions to the listener. When the drag helper moves an item, onItemMove swaps the
 * two entries in the list and swaps their stored ordering. It then writes both rows to the
 * database before notifying the view.
 */
package cat.ereza.properbusbcn.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.components.draggablerecyclerview.ItemTouchHelperAdapter;
import cat.ereza.properbusbcn.ui.components.draggablerecyclerview.OnStartDragListener;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class FavoriteStopsAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    private List<FavoriteStop> favoriteStopsList;
    private FavoriteStopsItemClickListener listener;
    /**
     * Receives the holder on long press to begin a drag; the resulting moves come back through
     * onItemMove.
     */
    private final OnStartDragListener onStartDragListener;

    public FavoriteStopsAdapter(List<FavoriteStop> favoriteStopsList, FavoriteStopsItemClickListener listener, OnStartDragListener dragListener) {
        this.favoriteStopsList = favoriteStopsList;
        this.listener = listener;
        this.onStartDragListener = dragListener;
    }

    public class FavoriteStopsViewHolder extends RecyclerView.ViewHolder {
        ImageView menuButton;
        TextView stopId;
        TextView stopName;
        ImageView stopType;

        public FavoriteStopsViewHolder(View itemView) {
            super(itemView);
            menuButton = itemView.findViewById(R.id.favorite_stations_menu);
            stopId = itemView.findViewById(R.id.favorite_stations_list_id);
            stopName = itemView.findViewById(R.id.favorite_stations_list_name);
            stopType = itemView.findViewById(R.id.favorite_stations_stop_type);

            // Set listeners
            menuButton.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.setOnMenuItemClickListener((item) -> {
                    if (item.getItemId() == R.id.menu_favorite_delete) {
                        listener.onStopDeleteClicked(((Pair<Stop, FavoriteStop>) itemView.getTag()).first, ((Pair<Stop, FavoriteStop>) itemView.getTag()).second);
                        return true;
                    } else if (item.getItemId() == R.id.menu_favorite_rename) {
                        listener.onStopRenameClicked(((Pair<Stop, FavoriteStop>) itemView.getTag()).first, ((Pair<Stop, FavoriteStop>) itemView.getTag()).second);
                        return true;
                    } else if (item.getItemId() == R.id.menu_favorite_set_color) {
                        listener.onStopSetColorClicked(((Pair<Stop, FavoriteStop>) itemView.getTag()).second);
                        return true;
                    }
                    return false;
                });
                popup.getMenuInflater().inflate(R.menu.menu_popup_favorites, popup.getMenu());
                popup.show();
            });

            itemView.setOnClickListener(v -> listener.onStopMainViewClicked(((Pair<Stop, FavoriteStop>) itemView.getTag()).first, itemView));
            // Returning true consumes the long press, so no click follows it.
            itemView.setOnLongClickListener(view -> {
                onStartDragListener.onStartDrag(this);
                return true;
            });
        }
    }

    @NonNull
    @Override
    public FavoriteStopsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_stop, parent, false);
        return new FavoriteStopsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        FavoriteStopsViewHolder holder = (FavoriteStopsViewHolder) rawHolder;
        FavoriteStop s = favoriteStopsList.get(position);

        // Unique per favorite id; this is the same view passed to onStopMainViewClicked.
        ViewCompat.setTransitionName(holder.itemView, "favorite_stop_" + s.getId());

        // In case no data could be retrieved for the stop, create a fake stop object with the ID
        Stop originalStop = s.getTransientOriginalStop();
        // The placeholder Stop carries only the id, so its name may be null, and the fallback
        // below then uses the stop number text.
        if (originalStop == null) {
            originalStop = new Stop(s.getId());
        }

        // Set texts
        if (s.getCustomName() != null && !s.getCustomName().isEmpty()) {
            holder.stopName.setText(s.getCustomName());
        } else if (originalStop.getName() != null) {
            holder.stopName.setText(originalStop.getName());
        } else {
            holder.stopName.setText(holder.itemView.getContext().getString(R.string.bus_stop_no, s.getId()));
        }
        holder.stopId.setText(holder.itemView.getContext().getString(R.string.bus_stop_no, s.getId()));

        // Set background color
        if (s.getColor() != null) {
            ((CardView) holder.itemView).setCardBackgroundColor(UIUtils.convertFavoriteColor(holder.itemView.getContext(), s.getColor()));
        } else {
            ((CardView) holder.itemView).setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.favorite_color_1));
        }

        // Show correct icon depending on stop type
        switch (originalStop.getType()) {
            case BUS_STICK:
            case BUS_SHELTER:
            case BUS_SOLAR:
            case METRO_TMB:
            case METRO_FGC:
            case TRAIN_FGC:
            case TRAIN_RODALIES:
                holder.stopType.setImageResource(R.drawable.ic_vector_type_bus);
                holder.stopType.setContentDescription(holder.stopType.getContext().getString(R.string.stop_type_bus));
                break;
            case TRAM:
                holder.stopType.setImageResource(R.drawable.ic_vector_type_tram);
                holder.stopType.setContentDescription(holder.stopType.getContext().getString(R.string.stop_type_tram));
                break;
        }

        // Keep a reference to the current stop
        holder.itemView.setTag(new Pair<>(originalStop, s));
    }

    @Override
    public int getItemCount() {
        return favoriteStopsList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // After the swap, fromPosition holds the item that was at toPosition.
        Collections.swap(favoriteStopsList, fromPosition, toPosition);

        // Update the order field as well: the two swap their orderings, which count from 1 and
        // may have gaps, so they are not the list positions
        int ordering = favoriteStopsList.get(fromPosition).getOrdering();
        favoriteStopsList.get(fromPosition).setOrdering(favoriteStopsList.get(toPosition).getOrdering());
        favoriteStopsList.get(toPosition).setOrdering(ordering);
        try {
            // Both rows are written so the stored order matches the list; a failed update is
            // rethrown as an unchecked exception.
            LocalDatabaseHelper.getHelper().getFavoriteStopDao().update(favoriteStopsList.get(fromPosition));
            LocalDatabaseHelper.getHelper().getFavoriteStopDao().update(favoriteStopsList.get(toPosition));
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }

        // Returning true reports the move as accepted.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public interface FavoriteStopsItemClickListener {
        void onStopMainViewClicked(Stop s, View imageView);

        void onStopRenameClicked(Stop s, FavoriteStop f);

        void onStopDeleteClicked(Stop s, FavoriteStop f);

        void onStopSetColorClicked(FavoriteStop f);
    }
}
