/*
 * After the list draws its rows, dispatchDraw finds the nearest header at or above the first
 * visible row, gets that header's view from the adapter and paints it over the top edge. The
 * painted header is shifted up as the next header comes close. The header view and its position
 * are cached between frames; setAdapter and the data observer reset the position so the next frame
 * fetches the view again.
 */
package com.telsarel.mscsecure.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section being scrolled through drawn at its top. A
 * section header is a row whose view type the adapter reports as pinned; the next header pushes
 * the pinned one up as it arrives. The pinned copy is only drawn: taps go to the rows under it.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionAdapter extends ListAdapter {
        boolean isPinnedViewType(int viewType);
    }

    private boolean shadowVisible;
    /**
     * Painted in a band shadowHeight tall just below the pinned header, only while shadowVisible
     * is set.
     */
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0x50000000, 0x00000000 });
    private final int shadowHeight;

    private View pinnedView;
    /**
     * -1 means no header is cached, which makes the next draw call getView even when pinnedView is
     * set.
     */
    private int pinnedPosition = -1;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 4 dp converted to pixels: at density 2.0 this is 8.
        shadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one, so changes in a replaced adapter
        // no longer reset the cache.
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(dataObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isPinned(PinnedSectionAdapter adapter, int position) {
        return adapter.isPinnedViewType(adapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        ListAdapter listAdapter = getAdapter();
        if (!(listAdapter instanceof PinnedSectionAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionAdapter adapter = (PinnedSectionAdapter) listAdapter;
        int first = getFirstVisiblePosition();
        if (first >= adapter.getCount()) {
            return;
        }

        // The section of the first visible row is the nearest header at or above it.
        int section = first;
        // With headers at 0 and 3 and row 5 first on screen, this stops at 3. With no header at or
        // above, nothing is pinned.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        if (section < 0) {
            return;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (pinnedView == null || section != pinnedPosition) {
            // The cached view goes back in as convertView, so the adapter can refill it instead of
            // inflating a new one.
            pinnedView = adapter.getView(section, pinnedView, this);
            pinnedPosition = section;
        }
        // Measured at the list's inner width and its own natural height, and only when the width
        // changed or the view asks for layout.
        if (pinnedView.getMeasuredWidth() != width || pinnedView.isLayoutRequested()) {
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        }
        int pinnedHeight = pinnedView.getMeasuredHeight();

        // The next header on screen pushes the pinned one up once it reaches it.
        int offset = 0;
        // Starting at 1 skips the first visible row, which lies inside the pinned section. Only
        // the first header below it matters, hence the break.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < getPaddingTop() + pinnedHeight) {
                    // With padding 0, a header 40 px tall and the next header's top at 25, offset
                    // is -15. The pinned view is then drawn from -15 and shows its lower 25 px.
                    offset = nextTop - getPaddingTop() - pinnedHeight;
                }
                break;
            }
        }

        int top = getPaddingTop() + offset;
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        canvas.clipRect(0, 0, width, pinnedHeight + (shadowVisible ? shadowHeight : 0));
        pinnedView.draw(canvas);
        if (shadowVisible) {
            shadow.setBounds(0, pinnedHeight, width, pinnedHeight + shadowHeight);
            shadow.draw(canvas);
        }
        canvas.restore();
    }
}
