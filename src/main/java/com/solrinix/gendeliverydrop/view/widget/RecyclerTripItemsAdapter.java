/*
 * Renders delivery trip stops as cards for a RecyclerView. On each bind the body is built as HTML
 * from the item's non-empty fields, the card also shows a document number and a type label, and
 * four buttons are wired to ManipulationListener callbacks. STATUS decides which action buttons
 * are visible. The listener is read when a button is tapped, so setOnManipulationListener must be
 * called before any tap.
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
import com.solrinix.genesis_core.model.DeliveryTripDetl;

import java.util.List;

public class RecyclerTripItemsAdapter extends RecyclerView.Adapter<RecyclerTripItemsAdapter.CustomViewHolder> {

    private final List<DeliveryTripDetl> feedItemList;

    /**
     * btnDetails calls onItemLines, btnLogs calls onItemView, btnTransition calls onItemTransition
     * and btnComplete calls onItemComplete.
     */
    public interface ManipulationListener
    {
        public void onItemLines(View view, int position);
        public void onItemView(View view, int position);
        public void onItemTransition(View view, int position);
        public void onItemComplete(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        protected Button btnLogs;
        protected Button btnTransition;
        protected Button btnComplete;

        protected Button btnDetails;

        protected TextView lblDocNo;
        protected TextView lblType;
        protected TextView edtBody;



        public CustomViewHolder(View view) {
            super(view);

            this.btnLogs = view.findViewById(R.id.btnLogs);

            this.btnTransition = view.findViewById(R.id.btnTransition);
            this.btnComplete = view.findViewById(R.id.btnComplete);

            this.btnDetails = view.findViewById(R.id.btnDetails);

            this.lblDocNo = view.findViewById(R.id.lblDocNo);
            this.lblType = view.findViewById(R.id.lblType);
            this.edtBody = view.findViewById(R.id.description);
        }
    }

    public RecyclerTripItemsAdapter(List<DeliveryTripDetl> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tripitem_card,null);
        // Layout params are set explicitly because inflation without a parent leaves none: full
        // width, height wrapping the content.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        try{

            DeliveryTripDetl feedItem = feedItemList.get(i);

            // The address parts are joined with ", ", skipping null or empty parts. For example,
            // ADDRESS1 "1 Main St", an empty ADDRESS2 and POSTCODE "1234" give "1 Main St, 1234".
            String address = "";

            if(feedItem.ADDRESS1 != null && !feedItem.ADDRESS1.isEmpty())
                address += feedItem.ADDRESS1;

            if(feedItem.ADDRESS2 != null && !feedItem.ADDRESS2.isEmpty())
            {
                // The separator is added only when something already precedes this part, so the
                // result never starts with a comma.
                if(!address.isEmpty())
                    address += ", ";

                address += feedItem.ADDRESS2;
            }

            if(feedItem.ADDRESS3 != null && !feedItem.ADDRESS3.isEmpty())
            {
                if(!address.isEmpty())
                    address += ", ";

                address += feedItem.ADDRESS3;
            }
            if(feedItem.ADDRESS4 != null && !feedItem.ADDRESS4.isEmpty())
            {
                if(!address.isEmpty())
                    address += ", ";

                address += feedItem.ADDRESS4;
            }

            if(feedItem.POSTCODE != null && !feedItem.POSTCODE.isEmpty())
            {
                if(!address.isEmpty())
                    address += ", ";

                address += feedItem.POSTCODE;
            }


            // Every section starts with a line break, so the body text opens with a break before
            // its first line.
            String html = "";

            // A dispatch number is shown only when it is positive, e.g. 57 shows "#57".
            if(feedItem.DISPATCHNO  > 0)
                html += "<br/>Dispatch No: <b>" + "#" + feedItem.DISPATCHNO + "</b>";

            if(!feedItem.ACCOUNT.isEmpty())
                html += "<br/>Account: <b>" + feedItem.ACCOUNT + "</b>";

            if(!feedItem.NAME.isEmpty())
                html += "<br/>Name: <b>" + feedItem.NAME + "</b>";

            if(!address.isEmpty())
                html += "<br/>Address: <b>" + address + "</b>";


            if(feedItem.COMMENT != null && !feedItem.COMMENT.isEmpty())
                html += "<br/>Last Comment: <b>" + feedItem.COMMENT + "</b>";

            // Mileage appears only when positive, e.g. 12 shows "12KM".
            if(feedItem.DropOffKM > 0)
                html += "<br/>Drop-Off Mileage: <b>" + feedItem.DropOffKM  + "KM</b>";

            // The delivered line is added when RecipientDate is non-empty. RecipientTime and
            // RecipientName are appended as they are.
            if(feedItem.RecipientDate != null && !feedItem.RecipientDate.isEmpty())
                html += "<br/><br/><b>Delivered @ </b>" + feedItem.RecipientDate  + " " + feedItem.RecipientTime + " <b>" + feedItem.RecipientName + "</b>";


            customViewHolder.edtBody.setText(Html.fromHtml(html));
            customViewHolder.lblDocNo.setText(Html.fromHtml("#" + feedItem.DOCNO));

            // An empty TXTP_DESC falls back to the raw TXTP. Otherwise the description is shown in
            // upper case.
            String lblType = feedItem.TXTP_DESC.isEmpty() ? feedItem.TXTP : feedItem.TXTP_DESC.toUpperCase();
            customViewHolder.lblType.setText(Html.fromHtml(lblType));

            // Each lambda captures the bind position i, and all four are rebound on every bind so
            // a recycled card reports its current row.
            customViewHolder.btnComplete.setOnClickListener(view -> manipulationListener.onItemComplete(view, i));

            customViewHolder.btnLogs.setOnClickListener(view -> manipulationListener.onItemView(view, i));

            customViewHolder.btnTransition.setOnClickListener(view -> manipulationListener.onItemTransition(view, i));

            customViewHolder.btnDetails.setOnClickListener(view -> manipulationListener.onItemLines(view, i));




            // STATUS "9" hides both complete and transition. "0" shows both. Any other value shows
            // transition only. Visibility is set in every branch so a recycled card does not keep
            // its previous state.
            if(feedItem.STATUS.equalsIgnoreCase("9"))
            {
                customViewHolder.btnComplete.setVisibility(View.GONE);
                customViewHolder.btnTransition.setVisibility(View.GONE);
            }
            else
            {
                if(feedItem.STATUS.equalsIgnoreCase("0"))
                    customViewHolder.btnComplete.setVisibility(View.VISIBLE);
                else
                    customViewHolder.btnComplete.setVisibility(View.GONE);

                customViewHolder.btnTransition.setVisibility(View.VISIBLE);
            }



        } catch (Exception ex) {
            // Any exception during binding is swallowed, leaving the card partly bound.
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
