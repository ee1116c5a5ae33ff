/*
 * Caches the views of one ledger row: date, number, description, type, a label and value for each
 * of the credit and debit columns, and the balance. resetViews, inherited from AskPriceViewHolder,
 * restores both column labels to the default colour and no background. It also blanks every text,
 * so that styling applied for one transaction does not carry over to the next row that reuses this
 * holder.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a ledger row: date, row number, description, type, the credit and debit columns
 * (a label and a value each) and the balance.
 */
public class TransactionHolder extends AskPriceViewHolder {
    public PersianTextView dateText;
    public PersianTextView numberText;
    public PersianTextView descriptionText;
    public PersianTextView typeText;
    /**
     * Only the two labels get restyled per transaction; the value views carry just text.
     */
    public PersianTextView creditLabel;
    public PersianTextView debitLabel;
    public PersianTextView creditValue;
    public PersianTextView debitValue;
    public PersianTextView balanceText;

    public TransactionHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        dateText = view.findViewById(R.id.holder_transaction_txt_date);
        numberText = view.findViewById(R.id.holder_transaction_txt_number);
        descriptionText = view.findViewById(R.id.holder_transaction_txt_description);
        typeText = view.findViewById(R.id.holder_transaction_txt_type);
        creditLabel = view.findViewById(R.id.holder_transaction_txt_credit_label);
        debitLabel = view.findViewById(R.id.holder_transaction_txt_debit_label);
        creditValue = view.findViewById(R.id.holder_transaction_txt_credit_value);
        debitValue = view.findViewById(R.id.holder_transaction_txt_debit_value);
        balanceText = view.findViewById(R.id.holder_transaction_txt_balance);
    }

    /**
     * The adapter colours only the column a transaction uses, so both labels go back to plain
     * here.
     */
    @Override
    public void resetViews() {
        // The colour is resolved through the row's own context, so it follows the theme that
        // inflated the row.
        int textColor = ContextCompat.getColor(itemView.getContext(), R.color.textDefault);
        // Resource id 0 removes any background, including one set by an earlier bind.
        creditLabel.setBackgroundResource(0);
        creditLabel.setTextColor(textColor);
        debitLabel.setBackgroundResource(0);
        debitLabel.setTextColor(textColor);

        // All seven texts are emptied, so a row bound with missing data shows blanks rather than
        // an old transaction's values.
        dateText.setText("");
        numberText.setText("");
        descriptionText.setText("");
        typeText.setText("");
        creditValue.setText("");
        debitValue.setText("");
        balanceText.setText("");
    }
}
