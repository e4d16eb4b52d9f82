/*
 * SwipeRefreshLayout that builds its own RecyclerView and wraps the caller's adapter in
 * FooterAdapter, which appends one text row while loadMoreText is non-empty. Pull-down calls
 * onRefresh. Scrolling down to the end calls onLoadMore, at most once until setRefreshing or a new
 * pull clears loadingMore. Mode None turns off both callbacks: setEnabled disables the pull, and
 * loadMore returns early. Inner adapter changes are forwarded through a data observer so the
 * wrapper stays in step.
 */
package cn.sinata.xldutils.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 下拉刷新 + 滑到底部加载更多的列表，底部可显示一行提示文字
 */
public class SwipeRefreshRecyclerLayout extends SwipeRefreshLayout {

    public enum Mode {
        None, Both
    }

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Created in the constructor and fills the whole layout. Callers may reach it directly.
     */
    public RecyclerView mRecyclerView;
    private Mode mode = Mode.Both;
    private OnRefreshListener onRefreshListener;
    private RecyclerView.Adapter adapter;
    private final FooterAdapter footerAdapter = new FooterAdapter();
    private String loadMoreText = "";
    /**
     * Set by a load-more trigger and reset by setRefreshing or a pull refresh. This blocks
     * repeated triggers while the list stays at the bottom.
     */
    private boolean loadingMore = false;

    public SwipeRefreshRecyclerLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll that cannot go further counts, so a list too short to
                // scroll never triggers this.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
        setMode(Mode.Both);
    }

    private void loadMore() {
        // Skipped in mode None, without a listener, while a load is pending, or while a pull
        // refresh runs.
        if (mode != Mode.Both || onRefreshListener == null || loadingMore || isRefreshing()) {
            return;
        }
        loadingMore = true;
        setLoadMoreText("");
        onRefreshListener.onLoadMore();
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        onRefreshListener = listener;
        // The base listener is wrapped so that a pull also resets loadingMore and clears the
        // footer before the caller's onRefresh.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingMore = false;
                setLoadMoreText("");
                listener.onRefresh();
            }
        });
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // Any call, true or false, ends a pending load-more, so setRefreshing(false) also marks a
        // load-more as finished.
        loadingMore = false;
        if (refreshing) {
            setLoadMoreText("");
        }
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        setEnabled(mode == Mode.Both);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.Adapter getAdapter() {
        // Returns the caller's adapter, not the footer wrapper actually set on the RecyclerView.
        return adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The wrapper unregisters from the old adapter before registering with the new one. A null
        // adapter leaves the RecyclerView with no adapter.
        footerAdapter.setInner(adapter);
        this.adapter = adapter;
        mRecyclerView.setAdapter(adapter == null ? null : footerAdapter);
    }

    public void setLoadMoreText(String text) {
        String newText = text == null ? "" : text;
        // Unchanged text does no work. Null counts as empty, which hides the footer row.
        if (newText.equals(loadMoreText)) {
            return;
        }
        loadMoreText = newText;
        if (adapter != null) {
            // A full refresh, because the footer row may appear, disappear or change text.
            footerAdapter.notifyDataSetChanged();
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(TextView itemView) {
            super(itemView);
        }
    }

    /**
     * 在使用者的adapter后面加一行提示
     */
    private class FooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Checked before the inner adapter in onCreateViewHolder, so this value is reserved for
         * the footer.
         */
        private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;
        private RecyclerView.Adapter inner;
        /**
         * Inner rows come first at the same positions, so inner changes are forwarded without an
         * offset. Moves fall back to a full refresh.
         */
        private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        };

        void setInner(RecyclerView.Adapter adapter) {
            if (inner != null) {
                inner.unregisterAdapterDataObserver(observer);
            }
            inner = adapter;
            if (inner != null) {
                inner.registerAdapterDataObserver(observer);
            }
        }

        private boolean hasFooter() {
            return !TextUtils.isEmpty(loadMoreText);
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + (hasFooter() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position past the inner items is the footer, and there is at most one.
            if (position >= inner.getItemCount()) {
                return TYPE_FOOTER;
            }
            return inner.getItemViewType(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                TextView textView = new TextView(parent.getContext());
                // 12dp padding converted to pixels: at density 3 this is 36 px.
                int padding = (int) (12 * getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(Color.parseColor("#999999"));
                textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new FooterHolder(textView);
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Footer holders are told apart by class, not by position.
            if (holder instanceof FooterHolder) {
                ((TextView) holder.itemView).setText(loadMoreText);
                return;
            }
            inner.onBindViewHolder(holder, position);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            // Attach and detach are passed on so that the inner adapter's own setup, such as a
            // grid span lookup, still runs.
            inner.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            inner.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
