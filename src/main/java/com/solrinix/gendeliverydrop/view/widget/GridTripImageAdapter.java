/*
 * Builds grid cells for delivery trip attachments, each with a caption taken from the item's notes
 * and a thumbnail. getView reuses or inflates the image card and then posts all binding to the
 * main looper. A loader drawable is shown first. The thumbnail is then filled from embedded bytes,
 * from a server URL built out of GLOBAL_SESSION values, or with a generic file icon, depending on
 * ImageType. The session fields are read when each row is bound, so they need values before any
 * row without image bytes is shown.
 */
package com.solrinix.gendeliverydrop.view.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrinix.gendeliverydrop.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTripImage;

import java.util.List;

public class GridTripImageAdapter extends BaseAdapter {
    /**
     * Holds the caller's list reference with no copy, so changes to that list show through
     * getCount and getItem.
     */
    private final List<DeliveryTripImage> feedItemList;

    private final Context mContext;

    public GridTripImageAdapter(Context context, List<DeliveryTripImage> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public DeliveryTripImage getItem(int position) {
        return feedItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = null;

        try {
            resultView = convertView;

            if(resultView==null)
            {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                resultView = layoutInflater.inflate(R.layout.image_card, null);
            }

            ImageView thumbnail = resultView.findViewById(R.id.thumbnail);
            TextView title = resultView.findViewById(R.id.lblTitle);

            DeliveryTripImage item = getItem(position);

            // Binding is posted to the main thread, so it runs after getView has already returned
            // the view.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {

                try {


                    title.setText(Utils.fromHtml(item.NOTES));
                    // Setting the loader first means a recycled cell drops the previous item's
                    // picture before the new bytes are decoded or the URL is fetched.
                    thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loader1));

                    // Only PNG images are previewed; other attachment types get a generic file icon
                    if(item.ImageType.equalsIgnoreCase(".png") || item.ImageType.equalsIgnoreCase("png") || item.ImageType.isEmpty())
                    {
                        // The enclosing branch accepts ImageType ".png" or "png" in any case, or
                        // an empty type. Inside it, stored bytes take precedence and are decoded
                        // on the main thread. A null or zero-length array falls through to the
                        // server URL.
                        if(item.ImageData != null && item.ImageData.length > 0)
                        {
                            thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(item.ImageData, 0, item.ImageData.length));
                        }
                        else
                        {
                            // Path is built from session values and the server's image id, as
                            // StartTrip builds it. For example, app id "abc" and recID 12 give
                            // ".../V1/LOCAL-IMAGE/ABC/TRIP/12?h=300".
                            String _url = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/TRIP/" + item.recID + "?h=300";
                            // The session's server code, company and branch are appended after the
                            // size parameter, e.g. "...?h=300&client=X&co=Y&branch=Z" for those
                            // three values.
                            _url += "&client=" + GLOBAL_SESSION.SERVER_CODE + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH;

                            // Glide fetches asynchronously and keeps loader1 in the thumbnail
                            // until the download completes.
                            Glide.with(mContext).load(_url).placeholder(R.drawable.loader1).into(thumbnail);

                        }
                    }
                    else
                        thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icons8_binary_file_96px));
                    
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            });

        } catch (Exception ex) {
            // Exceptions raised before the post are swallowed, so the returned view may be an
            // unbound convertView or null.
            ex.fillInStackTrace();
        }


        return resultView;
    }
}
