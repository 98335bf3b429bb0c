/*
 * Lists recently viewed stops; a tap opens a stop, and a per-row popup menu deletes it or adds it
 * to favorites. Binding resolves each RecentStop to a Stop, building a bare Stop from the id when
 * none is attached, and stores the (Stop, RecentStop) pair as the row tag. The listeners are
 * installed once in the view holder and read that tag when they fire. Opening the menu queries the
 * local database each time to decide whether the favorites option appears. A main tap also moves
 * the entry to the front of the backing list.
 */
package cat.ereza.properbusbcn.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.RecentStop;
import cat.ereza.properbusbcn.database.entities.Stop;

import java.sql.SQLException;
import java.util.List;

public class RecentStopsAdapter extends RecyclerView.Adapter<RecentStopsAdapter.RecentStopsViewHolder> {

    /**
     * This is the caller's list reference, and the row click handler reorders it, so its order
     * follows the most recent taps.
     */
    private List<RecentStop> recentStopsList;
    private RecentStopsItemClickListener listener;


    public RecentStopsAdapter(List<RecentStop> recentStopsList, RecentStopsItemClickListener listener) {
        this.recentStopsList = recentStopsList;
        this.listener = listener;
    }


    @NonNull
    @Override
    public RecentStopsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_stop, parent, false);
        return new RecentStopsViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecentStopsViewHolder holder, int position) {
        RecentStop recentStop = recentStopsList.get(position);
        Stop stop = recentStop.getTransientOriginalStop();

        // The transition name joins "latest_stop_" with the stop id, so each row gets a distinct
        // name that a shared-element transition started from this row can target.
        ViewCompat.setTransitionName(holder.itemView, "latest_stop_" + recentStop.getId());

        if(stop != null) {
            holder.stopName.setText(stop.getName());
        }
        else {
            // When no Stop is attached, a Stop built from only the id is used, so the type switch
            // and the click listeners always get a non-null Stop. The title then shows the same
            // numbered label as the id line.
            stop = new Stop(recentStop.getId());
            holder.stopName.setText(holder.itemView.getContext().getString(R.string.bus_stop_no, recentStop.getId()));
        }
        holder.stopId.setText(holder.itemView.getContext().getString(R.string.bus_stop_no, recentStop.getId()));

        // Every listed bus, train and metro type shares the bus icon, and only TRAM gets the tram
        // icon. The content description is set alongside the image so screen readers announce the
        // type.
        switch (stop.getType()) {
            case BUS_STICK:
            case BUS_SHELTER:
            case BUS_SOLAR:
            case TRAIN_FGC:
            case TRAIN_RODALIES:
            case METRO_FGC:
            case METRO_TMB:
                holder.stopType.setImageResource(R.drawable.ic_vector_type_bus);
                holder.stopType.setContentDescription(holder.stopType.getContext().getString(R.string.stop_type_bus));
                break;
            case TRAM:
                holder.stopType.setImageResource(R.drawable.ic_vector_type_tram);
                holder.stopType.setContentDescription(holder.stopType.getContext().getString(R.string.stop_type_tram));
                break;
        }

        //We add the new RecentStop with the transient Stop to the tag.
        holder.itemView.setTag(new Pair<>(stop, recentStop));
    }


    @Override
    public int getItemCount() { return recentStopsList.size(); }


    public interface RecentStopsItemClickListener {
        void onStopMainViewClicked(Stop stop, View itemView);
        void onStopAddToFavoritesClicked(Stop stop);
        void onStopDeleteClicked(Stop stop, RecentStop recentStop);
    }

    public class RecentStopsViewHolder extends RecyclerView.ViewHolder {

        ImageView menuButton;
        TextView stopId;
        TextView stopName;
        ImageView stopType;

        public RecentStopsViewHolder(@NonNull View itemView) {
            super(itemView);

            menuButton = itemView.findViewById(R.id.latest_stations_menu);
            stopId = itemView.findViewById(R.id.latest_stations_list_id);
            stopName = itemView.findViewById(R.id.latest_stations_list_name);
            stopType = itemView.findViewById(R.id.latest_stations_stop_type);

            menuButton.setOnClickListener(
                    view -> {
                        // A new PopupMenu is built on every tap, so the favorites check below runs
                        // against the current database state each time.
                        final PopupMenu menu = new PopupMenu(view.getContext(), view);
                        menu.setOnMenuItemClickListener(menuItem -> {
                            // Returning true marks the item as handled. Any other menu id falls
                            // through to false.
                            if (menuItem.getItemId() == R.id.menu_latest_delete) {
                                listener.onStopDeleteClicked(
                                        ((Pair<Stop, RecentStop>)itemView.getTag()).first,
                                        ((Pair<Stop, RecentStop>)itemView.getTag()).second
                                        );
                                return true;
                            }
                            else if (menuItem.getItemId() == R.id.menu_latest_add_to_favorites) {
                                listener.onStopAddToFavoritesClicked(
                                        ((Pair<Stop, RecentStop>)itemView.getTag()).first
                                        );
                                return true;
                            }
                            return false;
                        });

                        // The menu is inflated before the existence check because removeItem below
                        // needs the menu items to be present.
                        menu.getMenuInflater().inflate(R.menu.menu_popup_history, menu.getMenu());

                        // We need to check if the favorite stop exists on the database and if it
                        // does exist we should not give the option to add it to the favorites
                        boolean exists;
                        try {
                            exists = LocalDatabaseHelper.getHelper().getFavoriteStopDao().idExists(
                                    ((Pair<Stop, RecentStop>)itemView.getTag()).first.getId());
                        } catch (SQLException ex) {
                            // Database errors are not recovered here; the SQLException is rethrown
                            // unchecked from the click handler.
                            throw new RuntimeException(ex);
                        }

                        // Already a favorite, so the option is removed
                        if(exists) {
                            menu.getMenu().removeItem(R.id.menu_latest_add_to_favorites);
                        }

                        menu.show();
                    }
            );

            itemView.setOnClickListener(
                    view -> {
                        // The listener also receives the row view, which carries the transition
                        // name set at bind time.
                        listener.onStopMainViewClicked(
                                ((Pair<Stop, RecentStop>)itemView.getTag()).first,
                                itemView
                        );

                        //We move this item to the top of the list
                        recentStopsList.remove(((Pair<Stop, RecentStop>)itemView.getTag()).second);
                        // Removing the entry by object and then inserting it at index 0 moves it
                        // to the front. For example, with the list [A, B, C], tapping C gives [C,
                        // A, B].
                        recentStopsList.add(0, ((Pair<Stop, RecentStop>)itemView.getTag()).second);
                    }
            );
        }
    }

}
