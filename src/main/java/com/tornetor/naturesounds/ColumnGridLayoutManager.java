package com.tornetor.naturesounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Special version of GridLayoutManager. Sets the number of columns for an optimal item size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept equal to the superclass span count by the setSpanCount override, so computeSpanCount
     * always starts from the count in use.
     */
    protected int spanCount;
    /**
     * A weak reference so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the span count whose item width comes closest to the preferred item width.
     * If the view has not been laid out yet, the span count is updated after layout.
     */
    protected final int computeSpanCount(final int spanCount) {
        // While detached, the requested count is returned unchanged.
        RecyclerView rv = recyclerRef.get();
        if (rv == null)
            return spanCount;

        // The view has not been measured yet. Keep the current count and recompute once after the
        // next layout.
        if (rv.getWidth() == 0) {
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        }

        int spanCountSuggestion = spanCount;
        Context context = rv.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int viewWidth = rv.getWidth();
            // spanCount must be at least 1, since it is used as a divisor.
            final int desiredItemWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            int bestDistance = Integer.MAX_VALUE;
            final int numAttempts = 9;
            int previousDiff = Integer.MAX_VALUE;
            // Only counts at or above the input are tried, so the result never drops below it.
            // Example: screen 1200 and spanCount 3 give a desired width of 400. With a view width
            // of 1000, count 3 gives distance 67 and count 4 gives 150, so the loop stops and 3 is
            // kept.
            for (int attempt = 0; attempt < numAttempts; attempt++) {
                final int attemptSpanCount = spanCount + attempt;
                final int attemptItemWidth = viewWidth / attemptSpanCount;
                final int attemptDistance = Math.abs(attemptItemWidth - desiredItemWidth);

                if (attemptDistance < bestDistance) {
                    spanCountSuggestion = attemptSpanCount;
                    bestDistance = attemptDistance;
                } else if (attemptDistance > previousDiff) {
                    // as we increase the span count we will eventually approach
                    // desired item width. but once we pass it, the distance will
                    // start to increase again. when that happens, we're done
                    break;
                }

                previousDiff = attemptDistance;
            }
        }

        return spanCountSuggestion;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * An inner class, so it calls the outer computeSpanCount with the outer spanCount.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name. The listener removes itself first, so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the RecyclerView still uses a GridLayoutManager; any other manager makes
            // this cast throw.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
