/*
 * Displays delivery trip log entries as RecyclerView cards. Each card has an HTML body made of
 * comment, transaction, number and log time, plus action and value labels. An images button is
 * shown when the entry has images. Taps on that button go to the listener registered through
 * setOnManipulationListener, which is read at tap time.
 */
package com.solrinix.gendeliverydrop.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendeliverydrop.R;
import com.solrinix.genesis_core.model.DeliveryTripLog;

import java.util.List;

public class RecyclerTripLogsAdapter extends RecyclerView.Adapter<RecyclerTripLogsAdapter.CustomViewHolder> {

    private final List<DeliveryTripLog> feedItemList;

    public interface ManipulationListener
    {
        public void onItemView(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        protected Button btnImages;
        protected TextView edtBody;
        protected TextView lblValue;
        protected TextView lblAction;



        public CustomViewHolder(View view) {
            super(view);

            this.btnImages = view.findViewById(R.id.btnImages);
            this.edtBody = view.findViewById(R.id.description);
            this.lblAction = view.findViewById(R.id.lblAction);
            this.lblValue = view.findViewById(R.id.lblValue);

        }
    }

    public RecyclerTripLogsAdapter(List<DeliveryTripLog> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The card is inflated without a parent, so its width and height are set on the next line.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.triplog_card,null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        try{

            DeliveryTripLog feedItem = feedItemList.get(i);

            // The body is assembled in a fixed order: comment, transaction, number, then log time.
            // Each part is left out when its field is empty.
            String html = "";

            if(!feedItem.COMMENT.isEmpty())
                html += feedItem.COMMENT + "<br/><br/>";

            if(!feedItem.TXTP.isEmpty())
            {
                // The description is preferred over the raw code, and either is upper-cased, e.g.
                // TXTP "inv" with an empty TXTP_DESC shows "INV".
                String lbl = feedItem.TXTP_DESC.isEmpty() ? feedItem.TXTP : feedItem.TXTP_DESC;
                html += "Transaction <b>"+ lbl.toUpperCase() + "</b><br/>";
            }

            if(!feedItem.DOCNO.isEmpty())
                html += "Number <b>"+ feedItem.DOCNO  + "</b><br/><br/>";

            // LOGTIME is appended after LOGDATE even if it is empty, so the line can end in a
            // trailing space.
            if(!feedItem.LOGDATE.isEmpty())
                html += "Log Time <b>"+ feedItem.LOGDATE + " " +  feedItem.LOGTIME + "</b><br/>";


            customViewHolder.edtBody.setText(Html.fromHtml(html));
            // ACTIONVALUE and ACTION are parsed as HTML, so markup inside them is rendered rather
            // than shown as text.
            customViewHolder.lblValue.setText(Html.fromHtml(feedItem.ACTIONVALUE));
            customViewHolder.lblAction.setText(Html.fromHtml(feedItem.ACTION));

            // The images button shows only when IMAGES is positive. Both branches set visibility,
            // so a recycled card does not keep the previous entry's state.
            if(feedItem.IMAGES > 0)
                customViewHolder.btnImages.setVisibility(View.VISIBLE);
            else
                customViewHolder.btnImages.setVisibility(View.GONE);

            // The listener is attached on every bind, even when the button is hidden, and it
            // reports position i.
            customViewHolder.btnImages.setOnClickListener(view -> manipulationListener.onItemView(view, i));

        } catch (Exception ex) {
            ex.fillInStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return  (feedItemList != null) ? feedItemList.size() : 0;
    }

    private ManipulationListener manipulationListener;

    public void setOnManipulationListener(ManipulationListener listener)
    {
        this.manipulationListener = listener;
    }
}
