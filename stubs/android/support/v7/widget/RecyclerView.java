/*
 * Stands in for the support library's RecyclerView (not served): a vertical LinearLayout that
 * shows every item of its adapter, top to bottom, without recycling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * A null adapter fails here, though the support library accepts one to detach the current
     * adapter.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        adapter.notifyDataSetChanged();
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position < holders.size() ? holders.get(position) : null;
    }

    @SuppressWarnings("unchecked")
    private void showItem(int position) {
        ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
        if (position < holders.size()) {
            holders.set(position, holder);
            removeViewAt(position);
        } else {
            holders.add(holder);
        }
        addView(holder.itemView, position);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Creates and binds a new holder for every item at once, whereas the support library
         * recycles holders and rebinds on a later layout pass.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView == null) return;
            recyclerView.removeAllViews();
            recyclerView.holders.clear();
            for (int i = 0; i < getItemCount(); i++) recyclerView.showItem(i);
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null && position < recyclerView.holders.size()) {
                recyclerView.showItem(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }
}
