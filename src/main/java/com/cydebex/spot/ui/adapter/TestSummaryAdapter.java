/*
 * Shows the accuracy and percent values of LocatorTestResultForList entries in a two-column list
 * item. The list is fixed at construction, and rows are recycled through a ViewHolder held in each
 * view's tag. getItem gives null and getItemId gives 0 for every position.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.response.LocatorTestResultForList;

import java.util.ArrayList;

public class TestSummaryAdapter extends BaseAdapter {

    private ArrayList<LocatorTestResultForList> mItems;

    private LayoutInflater mInflater;
    private Context mContext;

    public TestSummaryAdapter(ArrayList<LocatorTestResultForList> items,
            Context context) {
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount and getView never meet a null list.
        if (items == null)
            mItems = new ArrayList<LocatorTestResultForList>();
        else
            mItems = items;

        mContext=context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LocatorTestResultForList mItem=null;
        
        // A position past the end leaves mItem null, and the row is returned unbound, still
        // holding whatever a recycled view showed before.
        if (mItems.size() > position)
            mItem = mItems.get(position);
        if (convertView == null) {
            // Inflated without a parent; the holder caches both value views so reuse skips
            // findViewById.
            convertView = mInflater.inflate(R.layout.test_summary_list_item,
                    null);
            holder = new ViewHolder();
            holder.accuracyValue = (TextView) convertView
                    .findViewById(R.id.accuracyValue);
            holder.percentValue = (TextView) convertView
                    .findViewById(R.id.percentValue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mItem != null) {
            holder.accuracyValue.setText(mItem.accuracyValue);
            holder.percentValue.setText(mItem.percentValue);
        }

        return convertView;
    }

    class ViewHolder {
        TextView accuracyValue;
        TextView percentValue;
    }

}
