/*
 * Shows dispatch detail lines as three-line RecyclerView rows. Each row holds a display code and
 * description, a rounded quantity and a formatted weight. onCreateViewHolder inflates the shared
 * three-line layout, and onBindViewHolder fills it from the item at the given position. Row taps
 * go to the ClickListener registered through setOnClickListner, so it needs to be set before the
 * user taps.
 */
package com.solrinix.gendeliverydrop.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendeliverydrop.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBDISPDET;

import java.util.List;

public class RecyclerDispatchDetAdapter extends RecyclerView.Adapter<RecyclerDispatchDetAdapter.CustomViewHolder> {

    /**
     * Keeps references to the title, body and bottom-line views, so each bind skips the view
     * lookups.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;
        protected TextView edtBottomLine;

        public CustomViewHolder(View view) {
            super(view);

            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.edtBottomLine = view.findViewById(R.id.txtBottomLine);
        }
    }

    private final List<DEBDISPDET> feedItemList;

    public RecyclerDispatchDetAdapter(List<DEBDISPDET> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_3_lines,null);
        // The layout is inflated without a parent, so width and height are supplied here. The row
        // spans the parent's width and its height fits the content.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);
    }


    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        try {
            DEBDISPDET feedItem = feedItemList.get(i);

            String stockCode = feedItem.STOCKCODE;
            // An empty LINKCODE falls back to STOCKCODE, e.g. LINKCODE "" and STOCKCODE "B20"
            // display "B20". Any non-empty LINKCODE is shown instead.
            String disp_stock = feedItem.LINKCODE.isEmpty() ? stockCode : feedItem.LINKCODE;

            customViewHolder.edtBottomLine.setText(Html.fromHtml("Weight: " + "<b>" + Utils.formatDecimal(feedItem.WEIGHT) + "</b>"));
            // Math.round gives the nearest whole quantity, with halves rounded up, e.g. 7.5 shows
            // as 8.
            customViewHolder.edtBody.setText(Html.fromHtml("Quantity: " + "<b>" +Math.round(feedItem.QUANTITY) + "</b>" + "<br>"));
            customViewHolder.edtTitle.setText(Html.fromHtml(disp_stock + " - " + "<b>" + feedItem.DESCRIPTION1 + "<b>"));

            // The click handler is replaced on every bind, so a recycled holder reports its
            // current position i.
            customViewHolder.itemView.setOnClickListener(view -> onClickListener.onItemClick(view,i));

        } catch (Exception ex) {
            // Any failure while binding is caught and dropped, leaving the row with whatever text
            // it had before.
            ex.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return  (feedItemList != null) ? feedItemList.size() : 0;
    }

    private ClickListener onClickListener;

    public void setOnClickListner(ClickListener listener)
    {
        this.onClickListener = listener;
    }

    public interface ClickListener {

        public void onItemClick(View view, int position);
    }
}
