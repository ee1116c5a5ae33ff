/*
 * Lists checks and receipts, showing a formatted amount, date, status label and type label for
 * each. Tapping a row passes its Receipt to the listener. setItems replaces the list and redraws
 * all rows.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.Receipt;
import com.talsatra.app.talsatra.holder.CheckAndReceiptHolder;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.List;

public class CheckAndReceiptAdapter extends RecyclerView.Adapter<CheckAndReceiptHolder> {

  public interface OnItemSelectedListener {
    void onItemSelected(Receipt item);
  }

  private Context context;
  private List<Receipt> items;
  private OnItemSelectedListener listener;

  public CheckAndReceiptAdapter(Context context,
      List<Receipt> items, OnItemSelectedListener listener) {
    this.context = context;
    this.items = items;
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    // Expects a non-null list; the constructor and setItems store whatever they are given.
    return this.items.size();
  }

  @Override
  public void onBindViewHolder(final CheckAndReceiptHolder holder, final int position) {
    final Receipt item = this.items.get(position);

    // The amount goes through UiHelper.formatPrice, the same helper the cart screen uses for its
    // totals.
    holder.amountText.setText(UiHelper.formatPrice(this.context, item.getAmount(), true));
    holder.dateText.setText(item.getDate());
    holder.statusText.setText(item.getStatusLabel());
    holder.typeText.setText(item.getTypeLabel());

    // The listener is called without a null check, so one must be supplied to the constructor.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // the holder's current position, not the one it was bound with
        listener.onItemSelected(items.get(holder.getAdapterPosition()));
      }
    });
  }

  public void setItems(List<Receipt> items) {
    this.items = items;
    // notifyDataSetChanged rebinds every visible row, since no per-item diff is computed.
    this.notifyDataSetChanged();
  }

  @Override
  public CheckAndReceiptHolder onCreateViewHolder(
      ViewGroup parent,
      int viewType) {
    View itemView = LayoutInflater.from(parent.getContext()).inflate(
        R.layout.check_and_receipt_item,
        parent,
        false);
    CheckAndReceiptHolder holder = new CheckAndReceiptHolder(itemView);

    return holder;
  }
}
