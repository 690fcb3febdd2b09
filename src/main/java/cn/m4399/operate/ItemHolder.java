/*
 * findViews runs once for each new item view, and bindData runs every time that view shows an
 * item. Subclasses need a no-argument constructor, which ItemAdapter calls by reflection.
 */
package cn.m4399.operate;

import android.view.View;

/**
 * Binds one item view of an ItemAdapter. ItemAdapter makes one holder per item view with the
 * holder class's no-argument constructor.
 */
public abstract class ItemHolder<T> {

    protected abstract void findViews(View view);

    protected abstract void bindData(int position, T item);
}
