/*
 * Supplies favorite-stop rows to a list through the BaseAdapter contract, reusing convertView when
 * one is given and looking up child views on every call. Each row takes its title from the custom
 * name, then the stop name, then a numbered label. It sets a bus or tram icon from the stop type
 * and tags the card with the (Stop, FavoriteStop) pair that its click listener reports.
 */
package cat.ereza.properbusbcn.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.Stop;

import java.util.List;

public class WidgetFavoriteStopsAdapter extends BaseAdapter {

    private FavoriteStopsItemClickListener  listener;
    private List<FavoriteStop> favoriteStopsList;


    public WidgetFavoriteStopsAdapter(List<FavoriteStop> favoriteStopsList, FavoriteStopsItemClickListener listener) {
        this.favoriteStopsList = favoriteStopsList;
        this.listener = listener;
    }


    @Override
    public int getCount() { return favoriteStopsList.size(); }


    @Override
    public FavoriteStop getItem(int position) { return favoriteStopsList.get(position); }


    /**
     * The position doubles as the id, so an item's id changes if the list is reordered.
     */
    @Override
    public long getItemId(int position) { return position; }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View stopView = convertView;
        CardView itemCardView;
        TextView stopId;
        TextView stopName;
        ImageView stopType;

        if(stopView == null) {
            stopView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_widget_favorite_stop, parent, false);
        }

        // Child views are found on every call instead of being cached, so a reused convertView
        // needs no extra stored state.
        itemCardView = stopView.findViewById(R.id.card_view);
        stopId = stopView.findViewById(R.id.favorite_stations_list_id);
        stopName = stopView.findViewById(R.id.favorite_stations_list_name);
        stopType = stopView.findViewById(R.id.favorite_stations_stop_type);

        FavoriteStop favoriteStop = getItem(position);
        Stop stop = favoriteStop.getTransientOriginalStop();
        if(stop == null) {
            // When no Stop is attached, one built from the id keeps the code below free of null
            // checks; its name and type then come from that constructor.
            stop = new Stop(favoriteStop.getId());
        }

        // A non-empty custom name wins. An empty string counts as absent, so a favorite named ""
        // falls back to the stop name and then to the numbered label.
        if(favoriteStop.getCustomName() != null && !favoriteStop.getCustomName().isEmpty()) {
            stopName.setText(favoriteStop.getCustomName());
        }
        else {
            if (stop.getName() != null) {
                stopName.setText(stop.getName());
            } else {
                stopName.setText(stopView.getContext().getString(R.string.bus_stop_no, favoriteStop.getId()));
            }
        }
        stopId.setText(stopView.getContext().getString(R.string.bus_stop_no, favoriteStop.getId()));

        switch (stop.getType()) {
            case BUS_STICK:
            case BUS_SHELTER:
            case BUS_SOLAR:
            case METRO_TMB:
            case METRO_FGC:
            case TRAIN_FGC:
            case TRAIN_RODALIES:
                stopType.setImageResource(R.drawable.ic_vector_type_bus);
                stopType.setContentDescription(stopType.getContext().getString(R.string.stop_type_bus));
                break;
            case TRAM:
                stopType.setImageResource(R.drawable.ic_vector_type_tram);
                stopType.setContentDescription(stopType.getContext().getString(R.string.stop_type_tram));
                break;
        }

        itemCardView.setTag(new Pair<>(stop, favoriteStop));
        // The listener is replaced on every getView, so a reused card never keeps the previous
        // item's handler; the tag supplies the stop at tap time.
        itemCardView.setOnClickListener(
                view -> listener.onStopMainViewClicked(((Pair<Stop, FavoriteStop>)itemCardView.getTag()).first, itemCardView)
        );

        return stopView;
    }


    public interface FavoriteStopsItemClickListener {
        void onStopMainViewClicked(Stop stop, View itemView);
    }
}
