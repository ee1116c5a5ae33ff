/*
 * Shows the messages of one ticket as a chat, with one row layout for messages by the user and
 * another for messages by the company. getItemViewType returns each Ticket's type,
 * onCreateViewHolder turns that type into a user or admin holder, and onBindViewHolder casts the
 * holder back by the same type, so these methods must agree on the mapping. Avatars are loaded
 * with Picasso. An attachment button appears only when a message has an attachment path, and it
 * opens the file in another app through an ACTION_VIEW intent.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.widget.CircleTransform;
import com.talsatra.app.talsatra.holder.AdminTicketHolder;
import com.talsatra.app.talsatra.holder.AskPriceViewHolder;
import com.talsatra.app.talsatra.holder.UserTicketHolder;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.Ticket;
import com.talsatra.app.talsatra.model.User;

import java.util.List;

public class TicketMessageAdapter extends RecyclerView.Adapter<AskPriceViewHolder> {

    private List<Ticket> tickets;
    private Context context;

    public TicketMessageAdapter(Context context, List<Ticket> tickets){

        this.context = context;
        this.tickets = tickets;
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
    public void onViewRecycled(AskPriceViewHolder holder) {
        super.onViewRecycled(holder);

        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(AskPriceViewHolder holder, int position) {

        final Ticket ticket = tickets.get(position);

        // Passes the dimension in pixels to resize, which expects a size in pixels.
        // For example, 48dp at density 2 is 96 px, and the size is 96.
        float px = context.getResources().getDimension(R.dimen.userAvatarImageSize);
        // The cast drops any fraction, so 40.5 px becomes 40.
        int size = (int) px;

        // type 2: message written by the user
        if(ticket.type == 2) {

            // This cast holds because onCreateViewHolder builds a UserTicketHolder for view type
            // 2, the value getItemViewType returned for this position.
            UserTicketHolder userHolder = (UserTicketHolder) holder;
            userHolder.nameText.setText(User.getCurrentUser(context).name);
            userHolder.dateText.setText(ticket.datePersian);
            userHolder.contentText.setText(ticket.content);

            String pic = User.getCurrentUser(context).pic;

            com.squareup.picasso.RequestCreator requestCreator;
            // A missing or empty picture falls back to the bundled no_profile drawable. Both
            // branches crop the image to a size-by-size square and clip it to a circle.
            if(pic==null || pic.equalsIgnoreCase("")) {
                requestCreator = com.squareup.picasso.Picasso.get().load(R.drawable.no_profile);
                requestCreator.centerCrop();
                requestCreator.resize(size, size);
                requestCreator.transform(new CircleTransform());
            } else {

                String picUrl = "https://files.printshop.example/" + pic;
                requestCreator = com.squareup.picasso.Picasso.get().load(picUrl);
                requestCreator.centerCrop();
                requestCreator.resize(size, size);
                requestCreator.transform(new CircleTransform());
            }
            requestCreator.into(userHolder.avatarImage);

            // The button is shown and wired only for a non-empty attachment path, which is joined
            // to the files host when tapped.
            if(ticket.attachment != null && !ticket.attachment.equalsIgnoreCase("")) {
                userHolder.attachmentButton.setVisibility(View.VISIBLE);
                userHolder.attachmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String attachmentUrl = "https://files.printshop.example/" + ticket.attachment;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentUrl));
                        context.startActivity(intent);
                    }
                });
            }
            else {
                userHolder.attachmentButton.setVisibility(View.GONE);
                // Clearing the listener matters because holders are reused; without it, a row with
                // no attachment could keep the handler of an earlier row.
                userHolder.attachmentButton.setOnClickListener(null);
            }
        }

        // types 1 and 0: message written by the company
        if(ticket.type == 1 || ticket.type == 0) {

            // Types 0 and 1 both map to an AdminTicketHolder in onCreateViewHolder, so this cast
            // matches.
            AdminTicketHolder adminHolder = (AdminTicketHolder) holder;
            Company company = Company.loadCompany(context);
            // The assigned staff name is used when present. Otherwise the company's settingName is
            // shown, or an empty string when loadCompany returns null.
            if(ticket.userAssignedName == null || ticket.userAssignedName.equalsIgnoreCase(""))
                adminHolder.nameText.setText(company != null ? company.settingName : "");
            else
                adminHolder.nameText.setText(ticket.userAssignedName);
            adminHolder.dateText.setText(ticket.datePersian);
            adminHolder.contentText.setText(ticket.content);

            String pic;

            // With no company the avatar is not touched here, so it keeps whatever the holder held
            // before this bind.
            if(company != null) {

                pic = company.settingHeaderLogo;

                String logoUrl;
                if(pic==null || pic.equalsIgnoreCase("")) {
                    com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso.Picasso.get().load(R.drawable.no_profile);
                    requestCreator.centerCrop();
                    requestCreator.resize(size, size);
                    requestCreator.transform(new CircleTransform());
                    requestCreator.into(adminHolder.avatarImage);
                } else {
                    logoUrl = "https://files.printshop.example/" + pic;
                    // Unlike the placeholder, the logo is loaded as is, with no crop, resize or
                    // circle clip.
                    com.squareup.picasso.Picasso.get().load(logoUrl).into(adminHolder.avatarImage);
                }
            }

            if(ticket.attachment != null && !ticket.attachment.equalsIgnoreCase("")) {
                adminHolder.attachmentButton.setVisibility(View.VISIBLE);
                adminHolder.attachmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String attachmentUrl = "https://files.printshop.example/" + ticket.attachment;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentUrl));
                        context.startActivity(intent);
                    }
                });
            }
            else {
                adminHolder.attachmentButton.setVisibility(View.GONE);
                adminHolder.attachmentButton.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        final Ticket ticket = tickets.get(position);
        // A type other than 0, 1 or 2 still gets an admin layout from onCreateViewHolder, but
        // onBindViewHolder fills nothing for it.
        return ticket.type;
    }

    @Override
    public AskPriceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewIndex) {

        AskPriceViewHolder vh = null;

        // Here viewIndex is the view type from getItemViewType, not a position. A value of 2 gives
        // the user layout, and every other value gives the admin layout.
        if(viewIndex == 2) {

            View view = LayoutInflater.from(context).inflate(R.layout.holder_ticket_user, viewGroup, false);
            vh =  new UserTicketHolder(view);

        } else if(viewIndex == 1 || viewIndex == 0) {

            View view = LayoutInflater.from(context).inflate(R.layout.holder_ticket_admin, viewGroup, false);
            vh =  new AdminTicketHolder(view);
        } else {

            View view = LayoutInflater.from(context).inflate(R.layout.holder_ticket_admin, viewGroup, false);
            vh =  new AdminTicketHolder(view);
        }

        return vh;
    }
}
