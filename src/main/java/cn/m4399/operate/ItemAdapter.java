/*
 * Adapts a list to an AbsListView with one item layout and the view-holder pattern. A newly
 * inflated row gets a fresh holder made by reflection, which finds its views once and is stored as
 * the view's tag. A recycled row reuses the holder in its tag, and bindData runs on every getView.
 * items is held by reference, not copied, so changes show only after the adapter is notified.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Adapter of a list or grid whose item views come from one layout, each bound by its own holder
 * of holderClass.
 */
public class ItemAdapter<T> extends BaseAdapter {

    private final AbsListView listView;
    private final List<T> items;
    private final Class<? extends ItemHolder<T>> holderClass;
    private final int layoutId;

    public ItemAdapter(AbsListView listView, List<T> items,
                       Class<? extends ItemHolder<T>> holderClass, int layoutId) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemHolder<T> holder;
        if (view == null) {
            // Inflated against the parent for layout params but not attached, because AdapterView
            // does not accept children added directly.
            view = LayoutInflater.from(listView.getContext()).inflate(layoutId, parent, false);
            holder = newHolder();
            holder.findViews(view);
            view.setTag(holder);
        } else {
            // Works only while every recycled view came from this adapter, since only those carry
            // an ItemHolder tag.
            holder = (ItemHolder<T>) view.getTag();
        }
        holder.bindData(position, getItem(position));
        return view;
    }

    private ItemHolder<T> newHolder() {
        try {
            // Holder classes may be package-private, like their constructors
            Constructor<? extends ItemHolder<T>> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            // Called only for new rows, so one holder exists per item view, not per item.
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + holderClass.getName(), e);
        }
    }
}
