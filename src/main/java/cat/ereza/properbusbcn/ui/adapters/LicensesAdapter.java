package cat.ereza.properbusbcn.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.beans.License;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.util.List;

public class LicensesAdapter extends RecyclerView.Adapter {

    private List<License> licensesList;

    public LicensesAdapter(List<License> licensesList) {
        this.licensesList = licensesList;
    }

    public class LicensesViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView copyright;
        TextView license;
        ImageButton link;

        public LicensesViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.license_name);
            copyright = itemView.findViewById(R.id.license_copyright);
            license = itemView.findViewById(R.id.license_text);
            link = itemView.findViewById(R.id.license_url);

            // Set listeners
            link.setOnClickListener(v -> {
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_VISIT_THIRD_PARTY_LIBRARY_WEBSITE);
                UIUtils.openExternalUrl(v.getContext(), ((License) itemView.getTag()).getUrl());
            });
        }
    }

    @NonNull
    @Override
    public LicensesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_license, parent, false);
        return new LicensesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        LicensesViewHolder holder = (LicensesViewHolder) rawHolder;
        License l = licensesList.get(position);

        holder.name.setText(l.getName());

        // Each optional field is both hidden and emptied, because a recycled holder may still
        // carry another license's text.
        if (l.getCopyright() != null) {
            holder.copyright.setVisibility(View.VISIBLE);
            holder.copyright.setText(l.getCopyright());
        } else {
            holder.copyright.setVisibility(View.GONE);
            holder.copyright.setText("");
        }

        if (l.getLicense() != null) {
            holder.license.setVisibility(View.VISIBLE);
            holder.license.setText(l.getLicense());
        } else {
            holder.license.setVisibility(View.GONE);
            holder.license.setText("");
        }

        // Only visibility changes here; the URL itself is taken from the tag on click.
        if (l.getUrl() != null) {
            holder.link.setVisibility(View.VISIBLE);
        } else {
            holder.link.setVisibility(View.GONE);
        }

        // Keep a reference to the current license
        holder.itemView.setTag(l);
    }

    @Override
    public int getItemCount() {
        return licensesList.size();
    }
}
