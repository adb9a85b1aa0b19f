package com.gallato.androidlib.stickyheaders;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays a SectioningAdapter's rows out in a vertical list and keeps the header of the section at the
 * top of the list in view: once that header row has scrolled away, a copy of it is drawn over the
 * top of the list, pushed up by the next section's header as it arrives.
 */
public class StickyHeaderLayoutManager extends LinearLayoutManager {

    private SectioningAdapter.HeaderViewHolder stickyHeader;

    private final RecyclerView.ItemDecoration stickyHeaderDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            if (!(parent.getAdapter() instanceof SectioningAdapter) || parent.getChildCount() == 0) {
                return;
            }
            SectioningAdapter adapter = (SectioningAdapter) parent.getAdapter();
            View first = parent.getChildAt(0);
            int section = adapter.getSectionForAdapterPosition(parent.getChildAdapterPosition(first));
            int headerPosition = section < 0 ? -1 : adapter.getAdapterPositionForSectionHeader(section);
            // nothing to keep when the section has no header, or its own header row is the top row
            if (headerPosition < 0 || (headerPosition == parent.getChildAdapterPosition(first) && first.getTop() >= 0)) {
                return;
            }
            View header = bindStickyHeader(parent, adapter, section, headerPosition);
            int offset = 0;
            int nextHeaderPosition = adapter.getAdapterPositionForSectionHeader(section + 1);
            RecyclerView.ViewHolder next = nextHeaderPosition < 0 ? null : parent.findViewHolderForAdapterPosition(nextHeaderPosition);
            if (next != null && next.itemView.getTop() < header.getHeight()) {
                offset = next.itemView.getTop() - header.getHeight();
            }
            canvas.save();
            canvas.translate(0, offset);
            header.draw(canvas);
            canvas.restore();
        }
    };

    public StickyHeaderLayoutManager() {
        super(null);
    }

    private View bindStickyHeader(RecyclerView parent, SectioningAdapter adapter, int section, int headerPosition) {
        if (stickyHeader == null) {
            stickyHeader = (SectioningAdapter.HeaderViewHolder) adapter.onCreateViewHolder(parent, SectioningAdapter.TYPE_HEADER);
        }
        adapter.onBindViewHolder(stickyHeader, headerPosition);
        View header = stickyHeader.itemView;
        header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(stickyHeaderDecoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(stickyHeaderDecoration);
        stickyHeader = null;
        super.onDetachedFromWindow(view, recycler);
    }
}
