package io.github.skyhacker2.uicomponent.adapter;

/** Replacement for the maker's list component: one row's data with the binder that shows it. */
public class AdapterItem {
    final ItemBinder binder;
    final Object data;

    public AdapterItem(ItemBinder binder, Object data) {
        this.binder = binder;
        this.data = data;
    }
}
