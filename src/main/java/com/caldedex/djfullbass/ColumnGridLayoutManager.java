package com.caldedex.djfullbass;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose column count is recomputed when it is attached, so that on scaled screens each column
 * keeps roughly its unscaled width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Held weakly so that the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * The base span count must be at least 1. It is returned unchanged when there is no view, no
     * width yet, or no scaling.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        // Width is 0 before the first layout. The listener redoes this calculation once a width
        // exists.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return baseSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isScaled(context)) {
            final int fakeWidth = recyclerView.getWidth();
            final int realWidth = ScreenUtils.getRealWidth(context);
            // Example: realWidth 1080 with base 3 gives baseWidth 360. With a fakeWidth of 1440, 3
            // spans give 480 (difference 120), 4 give 360 (difference 0) and 5 give 288
            // (difference 72), where the loop stops; the result is 4.
            final int baseWidth = realWidth / baseSpanCount;
            int n = 0;
            int bestSpanCount = baseSpanCount;
            int prevDifference = Integer.MAX_VALUE;
            int bestDifference = Integer.MAX_VALUE;
            // Pick the span count whose column width comes closest to the base column width
            while (n < 9) {
                final int curSpanCount = baseSpanCount + n;
                final int curWidth = fakeWidth / curSpanCount;
                final int difference = Math.abs(curWidth - baseWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestSpanCount = curSpanCount;
                } else if (difference > prevDifference) {
                    break;
                }
                prevDifference = difference;
                n++;
            }
            return bestSpanCount;
        } else {
            return baseSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The base is the last value passed to setSpanCount; the adjusted count goes to the
        // superclass alone, so a later attach starts from the same base.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the value so that recomputations start from the count set from outside.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older releases have just the
            // older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the recompute happens once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view still uses this manager; the base count stays as it was.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
