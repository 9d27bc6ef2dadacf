// Stand-in for the bubble picker view (its OpenGL/physics renderer is not rebuilt here): a plain
// View that draws its adapter's items as circles in a grid that fits the view, each with its
// title in the item's selected or default colours. A tap on a bubble toggles the item's selection
// and tells the listener.
package com.torberia.bubblepicker.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pritator.adapter.BubblePickerAdapter;
import com.pritator.interfacebublepicker.BubblePickerListener;
import com.pritator.model.bubblepicker.PickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's items out in a fixed grid of square cells. Columns start at three and are
 * added until the rows fit the height, or until there are as many columns as items. For example,
 * 10 items in a 300 by 400 view: 3 columns give cells 100 wide and 4 rows, 400 high in all, so 3
 * columns are kept. The bubble radius grows from about a quarter of the cell (bubbleSize 1) to
 * half of it (100). A bubble's selection toggles when the finger lifts inside its circle. Items
 * are read once in setAdapter, so later adapter changes show only after setAdapter is called
 * again.
 */
public class BubblePicker extends View {

    private static final int MIN_COLUMNS = 3;

    private BubblePickerAdapter adapter;
    private BubblePickerListener listener;
    /** 1 to 100: how much of its grid cell a bubble fills. */
    private int bubbleSize = 50;
    private final List<PickerItem> items = new ArrayList<>();

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubblePicker(Context context) {
        this(context, null);
    }

    public BubblePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public BubblePickerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BubblePickerAdapter adapter) {
        this.adapter = adapter;
        items.clear();
        if (adapter != null) {
            for (int i = 0; i < adapter.getTotalCount(); i++) {
                items.add(adapter.getItem(i));
            }
        }
        invalidate();
    }

    public int getBubbleSize() {
        return bubbleSize;
    }

    public void setBubbleSize(int bubbleSize) {
        this.bubbleSize = Math.max(1, Math.min(100, bubbleSize));
        invalidate();
    }

    /** The renderer's option; bubbles here always sit where the grid puts them. */
    public void setCenterImmediately(boolean centerImmediately) {
    }

    public void setListener(BubblePickerListener listener) {
        this.listener = listener;
    }

    /** The renderer's lifecycle: nothing runs between frames here. */
    public void onResume() {
    }

    public void onPause() {
    }

    /** The fewest columns (at least three) with which every bubble fits in the view. */
    private int columns() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int columns = MIN_COLUMNS;
        while (columns < items.size() && rows(columns) * ((float) width / columns) > height) {
            columns++;
        }
        return columns;
    }

    private int rows(int columns) {
        return (items.size() + columns - 1) / columns;
    }

    private float cellSize(int columns) {
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
    }

    private float radius(float cell) {
        return cell / 2f * (0.5f + bubbleSize / 200f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int columns = columns();
        float cell = cellSize(columns);
        float radius = radius(cell);
        for (int i = 0; i < items.size(); i++) {
            PickerItem item = items.get(i);
            float cx = getPaddingLeft() + (i % columns + 0.5f) * cell;
            float cy = getPaddingTop() + (i / columns + 0.5f) * cell;
            int textColor = colour(item.isSelected() ? item.getSelectedTextColor() : item.getDefaultTextColor(), Color.WHITE);
            fillPaint.setColor(colour(item.isSelected() ? item.getSelectedBackgroundColor() : item.getDefaultBackgroundColor(), Color.GRAY));
            strokePaint.setColor(textColor);
            canvas.drawCircle(cx, cy, radius, fillPaint);
            canvas.drawCircle(cx, cy, radius, strokePaint);
            String title = item.getTitle() == null ? "" : item.getTitle();
            textPaint.setColor(textColor);
            textPaint.setTypeface(item.getTypeface());
            textPaint.setTextSize(item.getTextSize());
            float textWidth = textPaint.measureText(title);
            if (textWidth > radius * 1.8f) {
                textPaint.setTextSize(item.getTextSize() * radius * 1.8f / textWidth);
            }
            canvas.drawText(title, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }

    private static int colour(Integer colour, int fallback) {
        return colour == null ? fallback : colour;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PickerItem item = itemAt(event.getX(), event.getY());
            if (item != null) {
                item.setSelected(!item.isSelected());
                invalidate();
                if (listener != null) {
                    if (item.isSelected()) {
                        listener.onBubbleSelected(item);
                    } else {
                        listener.onBubbleDeselected(item);
                    }
                }
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private PickerItem itemAt(float x, float y) {
        int columns = columns();
        float cell = cellSize(columns);
        float radius = radius(cell);
        for (int i = 0; i < items.size(); i++) {
            float dx = x - (getPaddingLeft() + (i % columns + 0.5f) * cell);
            float dy = y - (getPaddingTop() + (i / columns + 0.5f) * cell);
            if (dx * dx + dy * dy <= radius * radius) {
                return items.get(i);
            }
        }
        return null;
    }
}
