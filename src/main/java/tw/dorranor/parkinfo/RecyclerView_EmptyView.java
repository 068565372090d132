/*
 * A RecyclerView that swaps visibility with a separate empty view. When its adapter reports zero
 * items the empty view shows and the list hides; otherwise it is the reverse. An observer
 * registered on the current adapter re-runs the check after change, insert and remove
 * notifications.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerView_EmptyView extends RecyclerView {

    private View emptyView;

    /**
     * One observer serves every adapter: it is registered on each new one and unregistered from
     * the old, so only the current adapter can toggle visibility.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerView_EmptyView(Context context) {
        super(context);
    }

    public RecyclerView_EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView_EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing until both an empty view and an adapter exist. That is why setAdapter and
     * setEmptyView both call it, so either order of setup ends in the right state.
     */
    private void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible =
                    getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        // Also runs for a null adapter, but then changes nothing, because getAdapter returns null.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }
}
