/*
 * On tablets, this grid layout manager uses more columns as the list gets wider, so each column
 * stays close to the width it would have if the suggested span count covered the whole screen. The
 * RecyclerView is held weakly from attach to detach, and computeSpanCount reads its width. If the
 * view has not been laid out yet, a one-shot SpanUpdateListener reruns the computation after the
 * next global layout. setSpanCount is overridden to record the last count, and each recomputation
 * starts from that count.
 */
package com.syveto.diamondcrystalwallpaper;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView theRecyclerView) {
            this.recyclerView = theRecyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so each registration runs once;
            // below API 16 the older method name is the one available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int theSpanCount) {
        super(context, theSpanCount);
    }

    /**
     * suggestedSpanCount must be positive, since it divides both the screen width and the view
     * width. Example: a 1200 px screen and a suggested count of 3 give a target of 400. With a
     * view 1600 px wide, 3 columns give 533 (off by 133), 4 give 400 (off by 0) and 5 give 320
     * (off by 80). Because 80 is worse than the previous 0, the loop returns 4. At most nine
     * counts, from suggested to suggested+8, are tried.
     */
    protected final int computeSpanCount(int suggestedSpanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return suggestedSpanCount;
        }
        // A zero width means the view has not been measured yet, so the suggested count is used
        // for now and replaced after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return suggestedSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int width = recyclerView.getWidth();
            // Column width the suggested span count would give across the whole screen.
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / suggestedSpanCount;
            int i = 0;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = suggestedSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Try larger span counts, stopping once the column width moves away from the target.
            while (i < 9) {
                int newSpanCount = suggestedSpanCount + i;
                int diff = Math.abs(width / newSpanCount - targetColumnWidth);
                if (diff < bestDiff) {
                    bestSpanCount = newSpanCount;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }
                i++;
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        return suggestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int theSpanCount) {
        super.setSpanCount(theSpanCount);
        this.spanCount = theSpanCount;
    }
}
