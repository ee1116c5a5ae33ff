/*
 * Lists past invoices as cards showing a fixed title, the code, a status label, the creation date
 * and an optional image. Each card's detail button asks the hosting MainActivity to open that
 * invoice. setItems swaps in a new list and redraws every row.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Invoice;
import com.talsatra.app.talsatra.holder.CartHistoryHolder;
import com.talsatra.app.talsatra.view.activity.MainActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CartHistoryAdapter extends RecyclerView.Adapter<CartHistoryHolder> {

  private List<Invoice> items;
  private Context context;

  public CartHistoryAdapter(List<Invoice> items, Context context) {
    this.items = items;
    this.context = context;
  }

  @Override
  public int getItemCount() {
    // Expects a non-null list; the constructor and setItems store whatever they are given.
    return this.items.size();
  }

  @Override
  public void onBindViewHolder(CartHistoryHolder holder, int position) {
    final Invoice invoice = this.items.get(position);
    holder.titleText.setText(this.context.getString(R.string.basketString));
    holder.codeText.setText(invoice.code);
    holder.statusText.setText(Invoice.getStatusLabel(invoice.status));
    holder.dateText.setText(invoice.creationDate);

    // For a row without a file, any pending load is cancelled and the image cleared. This stops a
    // reused holder from showing the previous invoice's picture or receiving it late.
    if (invoice.file != null && !invoice.file.equals("")) {
      String path = "https://client.shop.example/" + invoice.file;
      Picasso.get().load(path).into(holder.fileImage);
    } else {
      Picasso.get().cancelRequest(holder.fileImage);
      holder.fileImage.setImageDrawable(null);
    }

    // The click casts the context, so this adapter must be created with a MainActivity.
    holder.detailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainActivity) context).showCartDetail(invoice.id);
      }
    });
  }

  public void setItems(List<Invoice> items) {
    this.items = items;
    // notifyDataSetChanged rebinds every visible row, since no per-item diff is computed.
    this.notifyDataSetChanged();
  }

  @Override
  public CartHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.holder_cart_history_item, parent, false);
    CartHistoryHolder holder = new CartHistoryHolder(itemView);

    return holder;
  }
}
