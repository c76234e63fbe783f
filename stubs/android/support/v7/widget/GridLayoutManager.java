// Stand-in for the Android support library's GridLayoutManager (not served by any registry
// reachable here): it holds the span count, with only the members that this app calls.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // The library throws for counts below 1; this stub stores them.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
