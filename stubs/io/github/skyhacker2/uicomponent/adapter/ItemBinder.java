package io.github.skyhacker2.uicomponent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/** Replacement for the maker's list component: creates and binds the rows of one kind of item. */
public abstract class ItemBinder<T> {
    public abstract RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent);

    public abstract void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, T item, int position);

    public RecyclerView.ViewHolder createViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }
}
