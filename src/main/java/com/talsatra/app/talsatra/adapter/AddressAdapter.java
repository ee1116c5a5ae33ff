/*
 * Shows a list of Address records in a RecyclerView, one inflated row per entry, and hands row
 * actions to an AddressActionListener. onBindViewHolder fills the row's text fields and wires two
 * clicks. The delete control reports the id, the current position and the username, and the whole
 * row reports the Address itself. The adapter holds the caller's list by reference. setAddresses
 * swaps that reference and redraws every row, while removeAddress edits the list in place and
 * animates a single removal.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.AddressViewHolder;
import com.talsatra.app.talsatra.model.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressViewHolder> {

    /**
     * The constructor always replaces this initial empty list, so getItemCount reads whatever list
     * the caller passed in.
     */
    private List<Address> addresses = new ArrayList<>();

    private AddressActionListener listener;

    public AddressAdapter(Context context, List<Address> addresses, AddressActionListener listener) {
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.addresses.size();
    }

    @Override
    public void onBindViewHolder(final AddressViewHolder holder, int position) {
        // Captured as final so both click handlers act on the entry bound to this row.
        final Address address = this.addresses.get(position);

        holder.userName.setText(address.username);
        holder.phone.setText(address.phone);
        holder.state.setText(address.ostanName);
        holder.city.setText(address.cityName);
        holder.address.setText(address.address);

        holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives the id, holder.getAdapterPosition() as the position, and
                // the name. It can pass that position back to removeAddress.
                listener.onAddressDeleted(address.id, holder.getAdapterPosition(), address.username);
            }
        });

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddressSelected(address);
            }
        });
    }

    /**
     * Stores the reference without copying it, then redraws every row because any entry may have
     * changed.
     */
    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_address_item_holder, viewGroup, false);

        return new AddressViewHolder(v);
    }

    /**
     * Removes from the same list getItemCount reads before notifying, so list and view stay in
     * step. The position must be in range, or List.remove throws IndexOutOfBoundsException.
     */
    public void removeAddress(int position){
        this.addresses.remove(position);
        notifyItemRemoved(position);
    }

    public interface AddressActionListener{
        void onAddressDeleted(int id, int position, String name);
        void onAddressSelected(Address address);
    }
}
