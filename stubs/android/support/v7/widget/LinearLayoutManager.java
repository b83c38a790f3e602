// Stand-in for the Android support library's LinearLayoutManager (not served by any registry
// here): the vertical list's scroll position, on the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped when unattached; the library keeps it.
        if (this.recyclerView != null) {
            this.recyclerView.scrollToRow(position);
        }
    }

    /**
     * The first row wholly inside the visible area, -1 when there is none.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return this.recyclerView != null ? this.recyclerView.firstCompletelyVisibleRow() : -1;
    }
}
