/*
 * Lists account transactions as rows with a row number, description, type label, credit and debit
 * columns and the remaining balance. onBindViewHolder picks the credit or the debit column from
 * the sign of the amount and highlights that label. onViewRecycled clears a row before reuse, and
 * a null list counts as empty.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.TransactionHolder;
import com.talsatra.app.talsatra.model.Transaction;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.List;

public class TransactionAdapter  extends RecyclerView.Adapter<TransactionHolder> {

    private List<Transaction> transactions;
    private Context context;

    public TransactionAdapter(Context context, List<Transaction> transactions){
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public int getItemCount() {

        if(transactions!=null){
            return  transactions.size();
        } else {
            return 0;
        }

    }

    @Override
    public void onViewRecycled(TransactionHolder holder) {
        super.onViewRecycled(holder);

        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(TransactionHolder holder, int position) {

        Transaction transaction = transactions.get(position);
        holder.dateText.setText(transaction.datePersian);

        // The number is the list position plus one, so the first row shows the num label followed
        // by 1. The number follows list order, not any id.
        String num = String.format("%s: %s", context.getString(R.string.num), String.valueOf(position+1));
        holder.numberText.setText(num);

        String description = String.format("%s: %s", context.getString(R.string.doc_description), transaction.description);
        holder.descriptionText.setText(description);

        String type = String.format("%s: %s", context.getString(R.string.type), Transaction.typeLabel(transaction.type, context));
        holder.typeText.setText(type);

        // Only a strictly positive amount counts as credit. Zero or a negative amount goes to the
        // debit branch, so an amount of 0 shows a red debit label.
        if(transaction.amount>0) {
            // Only the chosen label's background is set. The other label's background is left as
            // this method found it, while its text colour is set back to textDefault.
            holder.creditLabel.setBackgroundResource(R.drawable.background_green);
            holder.creditLabel.setTextColor(Color.WHITE);
            holder.debitLabel.setTextColor(ContextCompat.getColor(context, R.color.textDefault));

            String credit = String.format("%s", UiHelper.formatPrice(context, transaction.amount, true));
            holder.creditValue.setText(credit);
            holder.debitValue.setText(String.valueOf(0));
        } else {
            holder.debitLabel.setBackgroundResource(R.drawable.background_red);
            holder.debitLabel.setTextColor(Color.WHITE);
            holder.creditLabel.setTextColor(ContextCompat.getColor(context, R.color.textDefault));

            String debit = String.format("%s", UiHelper.formatPrice(context, transaction.amount, true));
            holder.debitValue.setText(debit);
            holder.creditValue.setText(String.valueOf(0));
        }

        // The balance comes from the transaction's own credit field rather than from summing
        // amounts here, so no row depends on the rows above it.
        String remain = String.format("%s", UiHelper.formatPrice(context, transaction.credit, true));
        holder.balanceText.setText(remain);
    }

    @Override
    public TransactionHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(context).inflate(R.layout.holder_transaction, viewGroup, false);

        return new TransactionHolder(view);
    }
}
