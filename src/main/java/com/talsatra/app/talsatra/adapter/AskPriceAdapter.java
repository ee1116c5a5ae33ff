/*
 * Lists AskPrice entries as rows with a title, id, status text and date, and opens an entry's
 * detail screen when its detail button is pressed. RecyclerView calls onCreateViewHolder to
 * inflate a row, onBindViewHolder to fill it and onViewRecycled to clear it before reuse. A null
 * list is shown as empty. The Context must be a MainActivity, because the button handler casts it.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.AskPriceHolder;
import com.talsatra.app.talsatra.model.AskPrice;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.util.List;

public class AskPriceAdapter extends RecyclerView.Adapter<AskPriceHolder> {

    private List<AskPrice> asks;
    private Context context;

    public AskPriceAdapter(Context context, List<AskPrice> asks){
        this.context = context;
        this.asks = asks;

        Company.loadCompany(context);
    }

    @Override
    public int getItemCount() {

        if(asks!=null){
            return  asks.size();
        } else {
            return 0;
        }

    }

    @Override
    public void onViewRecycled(AskPriceHolder holder) {
        super.onViewRecycled(holder);

        // Clears the row before it is bound to another entry, so no text from the previous entry
        // stays visible.
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(AskPriceHolder holder, int position) {

        final AskPrice ask = asks.get(position);
        holder.titleText.setText(ask.title);
        // Passing the id through String.valueOf makes setText show it as text; a bare int given to
        // setText would be read as a resource id.
        holder.idText.setText(String.valueOf(ask.id));
        holder.statusText.setText(AskPrice.statusText(ask.status, context));
        holder.dateText.setText(ask.datePersian);

        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).showAskPriceDetail(ask.id);
            }
        });

    }

    @Override
    public AskPriceHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(context).inflate(R.layout.holder_ask_price, viewGroup, false);

        return new AskPriceHolder(view);
    }
}
