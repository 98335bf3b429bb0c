// Stand-in for the colour picker library's ColorPickerView (not served by the registry).
package com.telnelor.colorpickerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * Shows the colours of its android:entries as circles, in centred rows that wrap, and lets the
 * user pick one. The picked circle has the selected border colour.
 */
public class ColorPickerView extends ViewGroup {
    /**
     * Told the index of the colour the user picked.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int index);
    }

    private final int[] colors;
    private final int borderColor;
    private final int borderColorSelected;
    private final int circleSize;
    private final int spacing;
    private final int borderWidth;
    private int selection = -1;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.ColorPickerView);
        int entries = a.getResourceId(R$styleable.ColorPickerView_android_entries, 0);
        borderColor = a.getColor(R$styleable.ColorPickerView_borderColor,
                ContextCompat.getColor(context, R$color.border));
        borderColorSelected = a.getColor(R$styleable.ColorPickerView_borderColorSelected,
                ContextCompat.getColor(context, R$color.border_selected));
        circleSize = a.getDimensionPixelSize(R$styleable.ColorPickerView_circleSize,
                getResources().getDimensionPixelSize(R$dimen.circle_size));
        a.recycle();
        spacing = circleSize / 4;
        borderWidth = Math.max(1, circleSize / 12);

        colors = entries != 0 ? getResources().getIntArray(entries) : new int[0];
        for (int i = 0; i < colors.length; i++) {
            final int index = i;
            View circle = new View(context);
            circle.setOnClickListener(view -> {
                setSelection(index);
                if (listener != null) {
                    listener.onColorSelected(index);
                }
            });
            addView(circle, new LayoutParams(circleSize, circleSize));
        }
        updateCircles();
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the colour at this index as picked, without telling the listener.
     */
    public void setSelection(int index) {
        selection = index;
        updateCircles();
    }

    private void updateCircles() {
        for (int i = 0; i < colors.length; i++) {
            Drawable fill = ContextCompat.getDrawable(getContext(), R$drawable.circle).mutate();
            fill.setTint(colors[i]);
            // A tint would also fill the ring, so its stroke is recoloured instead
            GradientDrawable border = (GradientDrawable) ContextCompat.getDrawable(getContext(),
                    R$drawable.circle_border).mutate();
            border.setStroke(borderWidth, i == selection ? borderColorSelected : borderColor);
            getChildAt(i).setBackground(new LayerDrawable(new Drawable[]{fill, border}));
        }
    }

    private int circlesPerRow(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        return Math.max(1, Math.min(colors.length, (available + spacing) / (circleSize + spacing)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int perRow = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.max(1, colors.length) : circlesPerRow(MeasureSpec.getSize(widthMeasureSpec));
        int rows = (colors.length + perRow - 1) / perRow;
        int width = getPaddingLeft() + getPaddingRight() + perRow * (circleSize + spacing) - spacing;
        int height = getPaddingTop() + getPaddingBottom()
                + Math.max(0, rows * (circleSize + spacing) - spacing);
        int childSpec = MeasureSpec.makeMeasureSpec(circleSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int perRow = circlesPerRow(right - left);
        int rowWidth = perRow * (circleSize + spacing) - spacing;
        int startX = getPaddingLeft()
                + Math.max(0, (right - left - getPaddingLeft() - getPaddingRight() - rowWidth) / 2);
        for (int i = 0; i < getChildCount(); i++) {
            int x = startX + (i % perRow) * (circleSize + spacing);
            int y = getPaddingTop() + (i / perRow) * (circleSize + spacing);
            getChildAt(i).layout(x, y, x + circleSize, y + circleSize);
        }
    }
}
