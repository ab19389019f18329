/*
 * Binds RadioMap records to list rows that show each record's name and the date part of its start
 * timestamp. The list comes from the constructor or later from setRadioMapList; until one is set
 * the adapter reports no rows. A ViewHolder kept in each row's tag lets recycled rows be rebound
 * without new lookups.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydebex.spot.R;
import com.cydebex.spot.response.RadioMap;
import com.cydebex.spot.utils.LBSUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RadioMapAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<RadioMap> mRadioMapList;

    public RadioMapAdapter(Context context) {
        this.mContext = context;
    }

    public RadioMapAdapter(Context context, ArrayList<RadioMap> radioMapList) {
        this.mContext = context;
        this.mRadioMapList = radioMapList;
    }

    /**
     * Keeps the given list itself, not a copy, and makes the attached list view rebind its rows.
     */
    public void setRadioMapList(ArrayList<RadioMap> radioMapList) {
        this.mRadioMapList = radioMapList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        if (mRadioMapList != null)
            return mRadioMapList.size();
        else
            return 0;
    }

    @Override
    public RadioMap getItem(int position) {

        // Null when no list is set, for position -1, or for a position at or past the end.
        if (mRadioMapList != null && position != -1
                && position < mRadioMapList.size()) {
            return mRadioMapList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final ViewHolder holder;

        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.radio_map_item,
                    null);
            holder = new ViewHolder();
            holder.nameTV = (TextView) v.findViewById(R.id.radioMapTV);
            holder.time= (TextView) v.findViewById(R.id.startTime);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        RadioMap radioMap = mRadioMapList.get(position);

        holder.nameTV.setText(radioMap.name);
        holder.nameTV.setTypeface(LBSUtil.getRobotoRegularFont(mContext));

        Date date=new Date();
        String s;

        // Parsing and formatting with the same pattern keeps only the leading date, so a timestamp
        // with a time after the date shows just the date, and text that fails to parse shows
        // today's date. A null timestamp sets empty text so a recycled row loses its old date.
        if (radioMap.start_timestamp!=null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                date = sdf.parse(radioMap.start_timestamp);
            } catch (ParseException e) {
                date=new Date();

            }
            sdf= new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
            s = sdf.format(date);
        }
        else
            s="";
        holder.time.setText(s);
        holder.time.setTypeface(LBSUtil.getRobotoRegularFont(mContext));

        return v;
    }

    class ViewHolder {
        TextView nameTV;
        TextView time;
    }
}
