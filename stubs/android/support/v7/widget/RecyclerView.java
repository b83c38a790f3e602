// Stand-in for the Android support library's RecyclerView (not served by any registry here):
// a small vertical list in a ScrollView, one row per adapter item, rebuilt whenever the adapter
// is set or reports a change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

    final LinearLayout rows;
    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rows = new LinearLayout(context);
        this.rows.setOrientation(LinearLayout.VERTICAL);
        addView(this.rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The list keeps its own size whatever the adapter holds, so there is nothing to change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    /**
     * Removes every row, then creates and binds one per adapter item.
     */
    void rebuildRows() {
        this.rows.removeAllViews();
        if (this.adapter != null) {
            int count = this.adapter.getItemCount();
            // One row per item, all built now; the library binds only visible rows and reuses
            // holders.
            for (int i = 0; i < count; i++) {
                this.rows.addView(createRow(this.adapter, i));
            }
        }
    }

    private <VH extends ViewHolder> View createRow(Adapter<VH> adapter, int position) {
        // Always view type 0; the library asks getItemViewType.
        VH holder = adapter.onCreateViewHolder(this.rows, 0);
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * The scroll is done at the next layout, when the rows have their places; a position with
     * no row is dropped.
     */
    void scrollToRow(int position) {
        this.pendingScrollPosition = position;
        requestLayout();
    }

    /**
     * The first row that lies wholly inside the visible area, or -1.
     */
    int firstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
        if (bottom <= top) {
            return -1;
        }
        for (int i = 0; i < this.rows.getChildCount(); i++) {
            View row = this.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (this.pendingScrollPosition != -1) {
            if (this.pendingScrollPosition >= 0 && this.pendingScrollPosition < this.rows.getChildCount()) {
                scrollTo(0, this.rows.getChildAt(this.pendingScrollPosition).getTop());
            }
            this.pendingScrollPosition = -1;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (this.recyclerView != null) {
                // Rebuilds at once; the library rebinds at the next layout.
                this.recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * The adapter position this holder's row was bound to, or -1.
         */
        public final int getAdapterPosition() {
            return this.position;
        }
    }
}
