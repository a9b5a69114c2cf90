package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts the number of spans to the width of the
 * attached RecyclerView, so that the column width stays close to the one
 * the initial span count gives on the full screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive. It is
     * cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);
    /**
     * Kept equal to the value last passed to setSpanCount by the override below.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, whose column width the span count is fitted to.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }

    /**
     * Compute a span count. Starting with the given span count, up to nine
     * span counts are tried and the one whose column width is closest to the
     * screen width divided by the given span count is returned.
     *
     * @param initialSpanCount The span count to start from.
     *
     * @return The span count.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if(rv == null) {
            return initialSpanCount;
        }
        if (rv.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is done.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(rv));
            return initialSpanCount;
        }
        Context context = rv.getContext();
        if(ScreenUtils.useScreenWidth(context)){
            int availableWidth = rv.getWidth();
            // initialSpanCount must be positive, or this divides by zero.
            int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
            int columnCountIncrementer = 0;
            int bestColumnCountDelta = Integer.MAX_VALUE;
            int bestColumnCount = initialSpanCount;
            int prevColumnCountDelta = Integer.MAX_VALUE;
            // Tries at most nine counts, initialSpanCount to initialSpanCount + 8, with integer
            // division. Example: screen 1080 and initial 3 give a desired width of 360. For an
            // available width of 1920, 3 gives delta 280, 4 gives 120, 5 gives 24 and 6 gives 40.
            // Since 40 > 24, the search stops and returns 5.
            while (columnCountIncrementer < 9) {
                int candidateSpanCount = initialSpanCount + columnCountIncrementer;
                int columnWidthDelta =
                        Math.abs(availableWidth / candidateSpanCount - desiredColumnWidth);
                if (columnWidthDelta < bestColumnCountDelta) {
                    bestColumnCount = candidateSpanCount;
                    bestColumnCountDelta = columnWidthDelta;
                }
                else if (columnWidthDelta > prevColumnCountDelta) {
                    // Moving away from the desired width; stop searching.
                    return bestColumnCount;
                }
                columnCountIncrementer++;
                prevColumnCountDelta = columnWidthDelta;
            }
            return bestColumnCount;
        }
        return initialSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Starts from the span count given to the constructor, not from one fitted on an earlier
        // attach.
        setSpanCount(computeSpanCount(initialSpanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener{
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout(){
            // Removed first so this listener runs only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager gridLayoutManager =
                    (GridLayoutManager)this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
