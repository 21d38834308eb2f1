/*
 * Supplies grid cells for a list of in-memory bitmaps, each shown as a numbered card with a delete
 * button. getView reuses the recycled view when one is passed in, or else inflates the delete-card
 * layout. It then looks up the card's parts and wires the delete button to the listener stored by
 * setOnManipulationListener. The title and the Glide image load are posted to the main looper, so
 * they are applied after getView has returned.
 */
package com.solrinix.gendeliverydrop.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrinix.gendeliverydrop.R;

import java.util.List;

public class GridImageAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's list reference, so later changes to that list are seen
     * by getCount and getItem.
     */
    private final List<Bitmap> feedItemList;

    public interface ManipulationListener
    {
        public void onItemDelete(View view, int position);
    }

    private final Context mContext;

    public GridImageAdapter(Context context, List<Bitmap> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public Bitmap getItem(int position) {
        return feedItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position, so rows are told apart by position alone.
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
                resultView = layoutInflater.inflate(R.layout.image_card_delete, null);
            }

            TextView title = resultView.findViewById(R.id.title);
            ImageView thumbnail = resultView.findViewById(R.id.thumbnail);
            Button btnDelete = resultView.findViewById(R.id.btnDelete);

            Bitmap item = getItem(position);

            // The lambda captures this call's position, so a recycled card reports the position it
            // is bound to now, not the one it was inflated for. The listener field is read at tap
            // time.
            btnDelete.setOnClickListener(view -> manipulationListener.onItemDelete(view,position));

            // The title and image are queued on the main thread's message queue, so they run after
            // this method returns rather than during it.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {

                // The label is the 1-based position, e.g. position 0 shows "#1".
                title.setText(Html.fromHtml("#" + (position + 1)));

                try {
                    Glide.with(mContext).load(item).into(thumbnail);
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            });

        } catch (Exception ex) {
            // Exceptions are caught and dropped. The method then returns whatever view it had
            // reached, which may be an unbound convertView or null.
            ex.fillInStackTrace();
        }


        return resultView;
    }

    private ManipulationListener manipulationListener;

    public void setOnManipulationListener(ManipulationListener listener)
    {
        this.manipulationListener = listener;
    }

}
