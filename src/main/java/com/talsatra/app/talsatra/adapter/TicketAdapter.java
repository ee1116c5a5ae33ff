/*
 * Binds Ticket summaries to rows that show a title, ticket id, status text and date, with a button
 * that opens that ticket's detail through MainActivity. Rows are inflated in onCreateViewHolder,
 * filled in onBindViewHolder and cleared through resetViews in onViewRecycled before reuse.
 * getItemCount returns 0 for a null list, so no row is bound in that case.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.TicketHolder;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Ticket;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<TicketHolder> {

    private List<Ticket> tickets;
    private Context context;

    public TicketAdapter(Context context, List<Ticket> tickets){
        this.context = context;
        this.tickets = tickets;

        Company.loadCompany(context);
    }

    @Override
    public int getItemCount() {

        if(tickets!=null){
            return  tickets.size();
        } else {
            return 0;
        }

    }

    @Override
    public void onViewRecycled(TicketHolder holder) {
        super.onViewRecycled(holder);

        // Resetting here means each bind starts from cleared views rather than from those of the
        // ticket last shown in this holder.
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(TicketHolder holder, int position) {

        final Ticket ticket = tickets.get(position);
        holder.titleText.setText(ticket.title);
        holder.idText.setText(String.valueOf(ticket.ticketId));
        holder.statusText.setText(Ticket.getStatusText(ticket.status, context));
        holder.dateText.setText(ticket.datePersian);

        // The listener captures the ticket bound now, and a tap passes its ticketId. The tap
        // throws a ClassCastException if the Context is not a MainActivity.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).showTicketDetail(ticket.ticketId);
            }
        });
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(context).inflate(R.layout.holder_ticket, viewGroup, false);

        return new TicketHolder(view);
    }
}
