/*
 * ViewHolder that caches child lookups by id, so findViewById runs once per id per holder. bind
 * casts the view to whatever type the caller expects.
 */
package cn.sinata.xldutils.adapter.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * 缓存子View的ViewHolder
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T bind(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        // Unchecked cast: a mismatched type fails with ClassCastException where the caller stores
        // the result.
        return (T) view;
    }

    public void setText(int id, CharSequence text) {
        TextView textView = bind(id);
        textView.setText(text);
    }

    public Context getContext() {
        return itemView.getContext();
    }
}
