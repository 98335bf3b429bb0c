/*
 * Binds a list of fares into cards, each with a name, short description, formatted price and an
 * image loaded by Picasso with a placeholder. A section header is shown above the first fare of
 * each run of equal type. Each bound fare is stored as the card's tag, so the click listener,
 * created once per holder, hands the current fare and its image view to the caller.
 */
package cat.ereza.properbusbcn.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Fare;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.squareup.picasso.Picasso;

import java.util.List;

public class FaresAdapter extends RecyclerView.Adapter {

    private List<Fare> faresList;
    private FaresItemClickListener listener;

    public FaresAdapter(List<Fare> faresList, FaresItemClickListener listener) {
        this.faresList = faresList;
        this.listener = listener;
    }

    public class FaresViewHolder extends RecyclerView.ViewHolder {
        TextView fareHeaderTitle;
        View fareCardView;
        TextView fareName;
        TextView fareDescription;
        TextView farePrice;
        ImageView fareImage;

        public FaresViewHolder(View itemView) {
            super(itemView);

            fareHeaderTitle = itemView.findViewById(R.id.fares_list_header_title);
            fareCardView = itemView.findViewById(R.id.fares_list_card_view);
            fareName = itemView.findViewById(R.id.fares_list_ticket_name);
            fareDescription = itemView.findViewById(R.id.fares_list_ticket_description);
            farePrice = itemView.findViewById(R.id.fares_list_ticket_price);
            fareImage = itemView.findViewById(R.id.fares_list_ticket_image);

            // Set listeners
            fareCardView.setOnClickListener(v -> listener.onFareClicked((Fare) itemView.getTag(), fareImage));
        }
    }

    @NonNull
    @Override
    public FaresViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fare, parent, false);
        return new FaresViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        FaresViewHolder holder = (FaresViewHolder) rawHolder;
        Fare f = faresList.get(position);

        // Set transition
        ViewCompat.setTransitionName(holder.fareImage, "fare_" + f.getId());

        // Set texts
        holder.fareName.setText(f.getTransientTranslatedName());
        holder.fareDescription.setText(f.getTransientTranslatedShortDescription());
        UIUtils.formatPriceInTextView(holder.farePrice, f.getTransientPriceToShow());

        // Set image
        Picasso.get().load(f.getImageUrl()).placeholder(R.drawable.ticket_placeholder).into(holder.fareImage);

        // Set headers
        if (position == 0 || faresList.get(position - 1).getType() != f.getType()) {
            holder.fareHeaderTitle.setVisibility(View.VISIBLE);
            holder.fareHeaderTitle.setText(getFareStringIdFromFareType(f.getType()));
        } else {
            holder.fareHeaderTitle.setVisibility(View.GONE);
            // Hidden and cleared because a recycled holder may still show a header from another
            // position.
            holder.fareHeaderTitle.setText("");
        }

        // Keep a reference to the current fare
        holder.itemView.setTag(f);
    }

    /**
     * Maps each of the four known types to its header text; any other value throws.
     */
    private int getFareStringIdFromFareType(Fare.FareType type) {
        switch (type) {
            case COMMON:
                return R.string.fare_type_common;
            case TOURISTIC:
                return R.string.fare_type_touristic;
            case SPECIAL_FAMILIES:
                return R.string.fare_type_special_families;
            case OTHER:
                return R.string.fare_type_other;
            default:
                throw new RuntimeException("Unknown fare type!");
        }
    }


    @Override
    public int getItemCount() {
        return faresList.size();
    }

    public interface FaresItemClickListener {

        void onFareClicked(Fare f, ImageView imageView);
    }
}
