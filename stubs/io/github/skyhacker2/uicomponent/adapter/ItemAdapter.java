package io.github.skyhacker2.uicomponent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the maker's list component: a RecyclerView adapter whose rows are created and
 * bound by each item's binder; each binder is one view type.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<AdapterItem> items = new ArrayList<>();
    private final List<ItemBinder> binders = new ArrayList<>();

    public ItemAdapter(Context context) {
        this.context = context;
    }

    public List<AdapterItem> getItems() {
        return items;
    }

    public void addItem(AdapterItem item) {
        items.add(item);
    }

    @Override
    public int getItemViewType(int position) {
        ItemBinder binder = items.get(position).binder;
        if (!binders.contains(binder)) {
            binders.add(binder);
        }
        return binders.indexOf(binder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return binders.get(viewType).onCreateViewHolder(context, parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterItem item = items.get(position);
        item.binder.onBindViewHolder(context, holder, item.data, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
