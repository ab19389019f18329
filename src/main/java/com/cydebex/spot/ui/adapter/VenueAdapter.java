/*
 * Binds Venue records to list rows showing name, locality and an exterior thumbnail that
 * LoaderImageView loads with the application's API key. mViewHolderTable links each thumbnail URL
 * to the holder last bound to it; getView checks it before binding so a row already showing that
 * URL does not load it again, then updates it afterwards. A list can be set later through
 * setVenueList; until then no rows are reported.
 */
package com.cydebex.spot.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.response.Venue;
import com.cydebex.spot.ui.components.LoaderImageView;
import com.cydebex.spot.utils.LBSUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class VenueAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Venue> mVenueList;
    /**
     * Maps each thumbnail URL to the holder of the row that shows it. A row that already shows
     * its URL does not request it again.
     */
    private HashMap<String, ViewHolder> mViewHolderTable;
    private String mApiKey;

    public VenueAdapter(Context context, ArrayList<Venue> venueList) {
        // The API key is read once here and reused for every thumbnail request this adapter makes.
        mApiKey = LBSApplication.getInstance().getApiKey();
        this.mContext = context;
        this.mVenueList = venueList;
        mViewHolderTable = new HashMap<String, VenueAdapter.ViewHolder>();
    }

    public VenueAdapter(Context context) {
        this(context, null);
    }

    public void setVenueList(ArrayList<Venue> venueList) {
        this.mVenueList = venueList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mVenueList != null)
            return mVenueList.size();
        else
            return 0;
    }

    @Override
    public Venue getItem(int position) {

        if (mVenueList != null && position != -1
                && position < mVenueList.size()) {
            return mVenueList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        Venue venue = mVenueList.get(position);

        ViewHolder holder = null;

        if (venue.exterior_thumbnail_url != null) {
            holder = mViewHolderTable.get(venue.exterior_thumbnail_url);
        }

        if (v == null) {

            v = LayoutInflater.from(mContext).inflate(R.layout.venue_item, null);

            holder = new ViewHolder();

            holder.nameTV = (TextView) v.findViewById(R.id.venueTV);

            holder.localityTV = (TextView) v.findViewById(R.id.venueLocality);

            holder.venueIcon = (LoaderImageView) v.findViewById(R.id.venueIcon);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.nameTV.setText(venue.name);
        holder.nameTV.setTypeface(LBSUtil.getRobotoRegularFont(mContext));

        // A load starts unless this row already shows the venue's URL, so a recycled row gets the
        // new venue's image.
        if (venue.exterior_thumbnail_url != null && mViewHolderTable.get(venue.exterior_thumbnail_url) != holder) {
            holder.venueIcon.setImageUrl(venue.exterior_thumbnail_url, mApiKey);
        }

        // A missing locality sets empty text so a recycled row does not keep the previous venue's
        // locality.
        if (venue.locality != null) {
            holder.localityTV.setTypeface(LBSUtil
                    .getRobotoRegularFont(mContext));
            holder.localityTV.setText(venue.locality);
        } else {
            holder.localityTV.setText("");
        }

        // Remember the thumbnail this row shows, in place of the one it showed before
        if (venue.exterior_thumbnail_url != null) {
            // values().remove drops this holder's previous URL entry, so each holder stays under
            // at most one URL. Example: a row showing URL A, rebound to a venue with URL B, finds
            // no holder for B and starts a load, then loses A and is stored under B; bound again
            // to that venue, B already maps to it and no load starts. If two rows share a URL, put
            // keeps only the later one.
            mViewHolderTable.values().remove(holder);
            mViewHolderTable.put(venue.exterior_thumbnail_url, holder);
        }

        return v;
    }

    class ViewHolder {
        TextView nameTV;
        TextView localityTV;
        LoaderImageView venueIcon;
    }
}
