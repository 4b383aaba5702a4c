/*
 * Supplies a GridView with one ImageView per SelectChannelBean, showing that bean's drawable. The
 * list passed in is used directly, so its size and order are the grid's.
 */
package com.valsalix.gcldth.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valsalix.gcldth.bean.SelectChannelBean;

import java.util.List;

/**
 * Shows each choice of a pay screen by its picture.
 */
public class OfficialPayAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes made to the caller's list reach the grid once it redraws.
     */
    private List<SelectChannelBean> mBeans;

    private Context mContext;

    public OfficialPayAdapter(List<SelectChannelBean> beans, Context context) {
        mBeans = beans;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return mBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the beans carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight to ImageView, which holds because getView only ever
        // makes ImageViews.
        ImageView view = convertView != null ? (ImageView) convertView : new ImageView(mContext);
        view.setImageResource(mBeans.get(position).getDrawableId());
        return view;
    }
}
