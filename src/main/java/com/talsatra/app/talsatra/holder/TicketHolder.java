/*
 * Resolves the views of one ticket row at creation. It overrides resetViews from
 * AskPriceViewHolder so that a recycled row drops its previous button action and texts before it
 * is bound again.
 */
package com.talsatra.app.talsatra.holder;

import android.view.View;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

/**
 * Holder for a ticket row: title, id, status, date and a button opening the ticket.
 */
public class TicketHolder extends AskPriceViewHolder {
    public PersianTextView titleText;
    public PersianTextView idText;
    public PersianTextView statusText;
    public PersianTextView dateText;
    public PersianButton detailButton;

    public TicketHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        titleText = view.findViewById(R.id.holder_ticket_txt_title);
        idText = view.findViewById(R.id.holder_ticket_txt_id);
        statusText = view.findViewById(R.id.holder_ticket_txt_status);
        dateText = view.findViewById(R.id.holder_ticket_txt_date);
        detailButton = view.findViewById(R.id.holder_ticket_btn_detail);
    }

    /**
     * Clears what the previous bind set, so stale values never flash on a reused row.
     */
    @Override
    public void resetViews() {
        // The listener is removed first so that a tap on a reused row cannot open the ticket it
        // showed before.
        detailButton.setOnClickListener(null);

        // Each text is set to an empty string rather than null, leaving every field blank until
        // the next bind fills it.
        titleText.setText("");
        idText.setText("");
        statusText.setText("");
        dateText.setText("");
    }
}
