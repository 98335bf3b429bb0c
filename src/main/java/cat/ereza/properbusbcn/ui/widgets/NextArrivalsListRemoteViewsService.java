/*
 * Builds the rows of a widget list from a JSON array of next arrivals carried by the Intent that
 * binds the service. onGetViewFactory creates one factory per intent. The factory parses the JSON
 * once, in its constructor, and then serves the count, the ids and one RemoteViews row per
 * position from that fixed list. onDataSetChanged does nothing, so the rows always reflect what
 * the binding intent carried.
 */
package cat.ereza.properbusbcn.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.beans.NextArrival;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Provides the rows for a widget's list of next arrivals.
 */
public class NextArrivalsListRemoteViewsService extends RemoteViewsService {

    /**
     * Intent extra key whose value must be a Gson-readable JSON array of NextArrival objects.
     */
    public static final String EXTRA_NEXT_ARRIVALS = "nextArrivals";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NextArrivalsRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    class NextArrivalsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        Context context;
        ArrayList<NextArrival> nextArrivals;

        public NextArrivalsRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;

            Type listType = new TypeToken<ArrayList<NextArrival>>(){}.getType();
            // The list is read only here, once per factory, so the binding intent must carry this
            // extra for getCount and getViewAt to have a list to work on.
            nextArrivals = new Gson().fromJson(intent.getStringExtra(EXTRA_NEXT_ARRIVALS), listType);
        }

        @Override
        public void onCreate() {

        }

        @Override
        public int getCount() {
            return nextArrivals.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; together with hasStableIds returning true this holds
            // because the list never changes after construction.
            return position;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(),
                    R.layout.widget_stop_next_arrival_item);
            NextArrival nextArrival = nextArrivals.get(position);

            UIUtils.formatRemoteViewAccordingToLine(row, R.id.widget_line_id, R.id.widget_line_id_bg,
                    nextArrival.getLine());

            row.setTextViewText(R.id.widget_line_time,
                    UIUtils.formatTime(nextArrival.getTimeLeft(), context));
            // A time left of 0 or 1, as getTimeLeft returns it, gets the imminent colour; negative
            // values and anything above 1 get the normal colour. For example, 1 is imminent and 2
            // is normal.
            if(nextArrival.getTimeLeft() >= 0 && nextArrival.getTimeLeft() <= 1) {
                row.setTextColor(R.id.widget_line_time, ContextCompat.getColor(
                        context, R.color.imminent_time));
            } else {
                row.setTextColor(R.id.widget_line_time, ContextCompat.getColor(
                        context, R.color.normal_time));
            }

            row.setTextViewText(R.id.widget_line_destination,
                    nextArrival.getLineDestination());
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row is inflated from the same layout, so there is one view type.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {

        }

        @Override
        public void onDestroy() {

        }
    }
}
