/*
 * Binds document detail lines into three-line RecyclerView rows. Each row shows a title made of a
 * code and a description, a quantity body and a weight bottom line. Rows are inflated once per
 * holder and filled on every bind. Taps are forwarded to the ClickListener passed to
 * setOnClickListner, which must be set before a row is tapped.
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
import com.solrinix.genesis_core.model.DOCDetails;

import java.util.List;

public class RecyclerDOCDetailsAdapter extends RecyclerView.Adapter<RecyclerDOCDetailsAdapter.CustomViewHolder> {

    /**
     * Caches the three text views once per holder, so binds do not repeat findViewById.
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

    private final List<DOCDetails> feedItemList;

    public RecyclerDOCDetailsAdapter(List<DOCDetails> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_3_lines,null);
        // Inflating with a null parent leaves the root without layout params, so they are set
        // here: full width, height wrapping the content.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        return new CustomViewHolder(view);
    }


    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        try {
            DOCDetails feedItem = feedItemList.get(i);

            String stockCode = feedItem.STOCKCODE;
            // LINKCODE takes precedence over STOCKCODE. For example, STOCKCODE "A100" with an
            // empty LINKCODE shows "A100", and with LINKCODE "L7" it shows "L7".
            String disp_stock = feedItem.LINKCODE.isEmpty() ? stockCode : feedItem.LINKCODE;

            customViewHolder.edtBottomLine.setText(Html.fromHtml("Weight: " + "<b>" + Utils.formatDecimal(feedItem.WEIGHT) + "</b>"));
            // Quantity is rounded to a whole number with Math.round, e.g. 2.5 becomes 3 and 2.4
            // becomes 2.
            customViewHolder.edtBody.setText(Html.fromHtml("Quantity: " + "<b>" +Math.round(feedItem.QUANTITY) + "</b>" + "<br>"));
            customViewHolder.edtTitle.setText(Html.fromHtml(disp_stock + " - " + "<b>" + feedItem.DESCRIPTION1 + "<b>"));

            // The lambda captures the bind position i, which is reported to the listener when the
            // row is tapped.
            customViewHolder.itemView.setOnClickListener(view -> onClickListener.onItemClick(view,i));



        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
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
