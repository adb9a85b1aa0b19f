// Stand-in for the sticky-headers library (not served): a vertical list that keeps the header of the top section pinned above it.
package com.brandongogetap.stickyheaders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brandongogetap.stickyheaders.exposed.StickyHeader;
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

import java.util.List;

/**
 * The pinned header is a view holder of the list's own adapter, bound to the header item of the
 * first visible row and laid over the list in its parent, which must be a FrameLayout. The next
 * header pushes it up as it arrives.
 */
public class StickyLayoutManager extends LinearLayoutManager {

    private static final float ELEVATION_DP = 5;

    private final StickyHeaderHandler headerHandler;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder stickyHolder;
    private int stickyPosition = RecyclerView.NO_POSITION;
    private boolean elevateHeaders = true;

    /**
     * Only this vertical constructor exists here; the library's StickyLayoutManager also takes an
     * orientation and a reverse-layout flag.
     */
    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context);
        this.headerHandler = headerHandler;
    }

    public void elevateHeaders(boolean elevateHeaders) {
        this.elevateHeaders = elevateHeaders;
        if (stickyHolder != null) {
            applyElevation(stickyHolder.itemView);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        removeStickyHeader();
        recyclerView = null;
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // the items may have changed: bind the pinned header again
        stickyPosition = RecyclerView.NO_POSITION;
        updateStickyHeader();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        if (scrolled != 0) {
            updateStickyHeader();
        }
        return scrolled;
    }

    private void updateStickyHeader() {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        List<?> items = headerHandler.getAdapterData();
        int first = findFirstVisibleItemPosition();
        int header = RecyclerView.NO_POSITION;
        for (int i = Math.min(first, items.size() - 1); i >= 0; i--) {
            if (items.get(i) instanceof StickyHeader) {
                header = i;
                break;
            }
        }
        View firstView = findViewByPosition(first);
        // no section above, or its header is fully in place as the top row: nothing to pin
        if (header == RecyclerView.NO_POSITION || header == first && firstView != null && firstView.getTop() >= 0) {
            removeStickyHeader();
            return;
        }
        if (header != stickyPosition) {
            bindStickyHeader(header);
        }
        View sticky = stickyHolder.itemView;
        float offset = 0;
        for (int i = header + 1; i < items.size(); i++) {
            if (items.get(i) instanceof StickyHeader) {
                View next = findViewByPosition(i);
                if (next != null && next.getTop() < sticky.getHeight()) {
                    offset = next.getTop() - sticky.getHeight();
                }
                break;
            }
        }
        sticky.setTranslationY(recyclerView.getTop() + offset);
    }

    @SuppressWarnings("unchecked")
    private void bindStickyHeader(int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        int viewType = adapter.getItemViewType(position);
        if (stickyHolder == null || stickyHolder.getItemViewType() != viewType) {
            removeStickyHeader();
            stickyHolder = adapter.createViewHolder(recyclerView, viewType);
            applyElevation(stickyHolder.itemView);
            ((ViewGroup) recyclerView.getParent()).addView(stickyHolder.itemView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        adapter.bindViewHolder(stickyHolder, position);
        stickyPosition = position;
    }

    private void applyElevation(View view) {
        view.setElevation(elevateHeaders ? ELEVATION_DP * view.getResources().getDisplayMetrics().density : 0);
    }

    private void removeStickyHeader() {
        if (stickyHolder != null) {
            ((ViewGroup) stickyHolder.itemView.getParent()).removeView(stickyHolder.itemView);
            stickyHolder = null;
        }
        stickyPosition = RecyclerView.NO_POSITION;
    }
}
