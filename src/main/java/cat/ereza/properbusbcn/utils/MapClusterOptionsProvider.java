/*
 * Gives the maps extensions library one ClusterOptions per cluster, with an icon chosen by the
 * cluster's marker count. Icons are looked up in iconsByCount and drawn only on a miss, so the
 * paints set up in the constructor serve every drawing. Each icon is a white disc with a slightly
 * smaller filled disc on top, and the count drawn as centred bold text.
 */
package cat.ereza.properbusbcn.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import cat.ereza.properbusbcn.R;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * Cluster icons for the stops map: a circle in the primary colour with a white border and the
 * number of stops in it. Each icon is drawn once per count and then reused.
 */
public class MapClusterOptionsProvider implements ClusterOptionsProvider {

    private final Resources resources;
    private final Paint fillPaint;
    private final Paint borderPaint;
    private final Paint textPaint;
    /**
     * Keyed by marker count; it never shrinks, so it holds one icon for every count seen so far.
     */
    private final SparseArray<BitmapDescriptor> iconsByCount = new SparseArray<>();

    public MapClusterOptionsProvider(Resources resources) {
        this.resources = resources;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(ResourcesCompat.getColor(resources, R.color.color_primary, null));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // 14 sp is turned into pixels, so the text follows the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                resources.getDisplayMetrics()));
    }

    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        int count = markers.size();
        // The same count always gets the same descriptor, e.g. every cluster of 12 stops shares
        // one bitmap.
        BitmapDescriptor icon = iconsByCount.get(count);
        if (icon == null) {
            icon = BitmapDescriptorFactory.fromBitmap(createIcon(count));
            iconsByCount.put(count, icon);
        }
        // An anchor of 0.5, 0.5 puts the circle's centre on the cluster position.
        return new ClusterOptions().icon(icon).anchor(0.5f, 0.5f);
    }

    private Bitmap createIcon(int count) {
        String text = String.valueOf(count);
        // The circle grows with the number of digits: 36 dp up to two digits, then 8 dp more each
        int diameterDp = 36 + 8 * Math.max(0, text.length() - 2);
        // E.g. counts 7 and 42 give 36 dp, 150 gives 44 dp and 1200 gives 52 dp, which is then
        // converted to pixels for this screen.
        int size = dpToPx(diameterDp);
        float radius = size / 2f;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(radius, radius, radius, borderPaint);
        // The inner disc's radius is 2 dp smaller, so the white first circle shows as a 2 dp ring.
        canvas.drawCircle(radius, radius, radius - dpToPx(2), fillPaint);
        // Baseline that centres the text vertically
        float textY = radius - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, radius, textY, textPaint);
        return bitmap;
    }

    private int dpToPx(int dp) {
        // The cast truncates, e.g. 2.75 px becomes 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }
}
