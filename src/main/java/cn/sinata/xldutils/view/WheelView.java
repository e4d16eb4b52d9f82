/*
 * A vertical scroll picker that shows exactly three rows of fixed height, with the middle row as
 * the selection. setItems fills a vertical LinearLayout with one blank row, the items, then one
 * more blank row, so scrolling by one row height moves the selection by one item. onScrollChanged
 * keeps selectedIndex and the row colours in step with the scroll and tells the listener on each
 * change. After the finger lifts, settleTask waits for the scroll to stop and then snaps to the
 * selected row.
 */
package cn.sinata.xldutils.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚动选择器：显示三行，中间一行为选中项，停止滚动后对齐到最近一项
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * Blank rows above and below the items; with 1 the view is 3 rows tall and item k sits in the
     * middle when scrollY is k row heights.
     */
    private static final int OFFSET = 1;

    private final LinearLayout container;
    private final List<String> items = new ArrayList<>();
    private final int itemHeight;
    private int selectedIndex = 0;
    private OnWheelViewListener listener;

    /**
     * Polls every 50 ms until two runs in a row read the same scrollY, then smooth-scrolls to the
     * selected row. Because lastY starts at -1, a first read at any non-negative scroll waits at
     * least once; resetting it afterwards readies the next gesture.
     */
    private final Runnable settleTask = new Runnable() {
        private int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastY) {
                lastY = y;
                postDelayed(this, 50);
                return;
            }
            lastY = -1;
            smoothScrollTo(0, selectedIndex * itemHeight);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 40 dp in pixels: at density 3 that is 120 px, making the view 360 px tall.
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height is replaced, so the view is three rows tall whatever its layout
        // params say.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (OFFSET * 2 + 1), MeasureSpec.EXACTLY));
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        container.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createItem(""));
        }
        for (String item : items) {
            container.addView(createItem(item));
        }
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createItem(""));
        }
        // onScrollChanged only recolours when the index changes, so the new rows are coloured
        // here.
        selectedIndex = 0;
        scrollTo(0, 0);
        refreshColors();
    }

    public void setSeletion(final int index) {
        // Clamped to the list: index 9 on 5 items gives 4, and an empty list gives 0. Because
        // selectedIndex is set before the posted scroll runs, onScrollChanged finds no change and
        // the listener is not called for this selection.
        selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
        refreshColors();
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, selectedIndex * itemHeight);
            }
        });
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    public String getSeletedItem() {
        // An out-of-range selection, as with an empty list, returns an empty string instead of
        // throwing.
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return "";
        }
        return items.get(selectedIndex);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    private TextView createItem(String text) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(text);
        return textView;
    }

    private void refreshColors() {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView textView = (TextView) container.getChildAt(i);
            // Child i shows item i - OFFSET, so the blank rows never match and stay grey with the
            // unselected items.
            textView.setTextColor(i - OFFSET == selectedIndex ? Color.parseColor("#333333") : Color.parseColor("#BBBBBB"));
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (items.isEmpty()) {
            return;
        }
        // Rounds to the nearest row: with 120 px rows, scrollY 190 gives 1.58, so item 2. The
        // clamp keeps the index inside the list.
        int index = Math.round((float) t / itemHeight);
        index = Math.max(0, Math.min(index, items.size() - 1));
        if (index != selectedIndex) {
            selectedIndex = index;
            refreshColors();
            if (listener != null) {
                listener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    }

    @Override
    public void fling(int velocityY) {
        // Fling speed is cut to a third, so a flick travels fewer rows.
        super.fling(velocityY / 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On release or cancel, any pending settle run is dropped before a new one is posted, so
        // only one polling chain runs at a time.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(settleTask);
            post(settleTask);
        }
        return super.onTouchEvent(ev);
    }
}
