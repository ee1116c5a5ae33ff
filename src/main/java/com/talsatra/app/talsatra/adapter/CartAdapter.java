/*
 * Binds each cart OrderItem to a CartItemHolder2 row and turns taps, spinner picks and typed
 * quantities into OnCartChangeListener calls. onBindViewHolder shows the amount, an optional
 * deposit line and the listed options. It then shows either a count spinner or a plus/minus/text
 * quantity editor, chosen by the countType of the price entry that findPriceOption picks for the
 * user's id and role. Quantity edits are written back into the model as well as reported, so a
 * later bind reads the new count. updateItem lets the host push recalculated totals back in by
 * order id.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.CartItemHolder2;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.model.InvoiceOption;
import com.talsatra.app.talsatra.model.OrderItem;
import com.talsatra.app.talsatra.model.ProductCountItem;
import com.talsatra.app.talsatra.model.ProductOptionGroup;
import com.talsatra.app.talsatra.model.ProductOptionPrice;
import com.talsatra.app.talsatra.model.ProductPrice;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.model.User;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cart's order items. Each item's quantity and chosen options live in the first entry of
 * factor.items, and every change is reported to the listener keyed by factor.id.
 */
public class CartAdapter extends RecyclerView.Adapter<CartItemHolder2> {

    /**
     * Used for string resources, price formatting, row inflation and the spinner adapter.
     */
    private Context context;
    /**
     * Supplies userId and roleId, which findPriceOption matches against price entries.
     */
    private User settings;
    /**
     * Held by reference: setItems swaps it, while removeItem and the quantity handlers change it
     * in place.
     */
    private List<OrderItem> items;
    private OnCartChangeListener listener;
    /**
     * Overwritten by each onCreateViewHolder, so it holds only the most recently inflated row.
     */
    private View cartItemView;

    /**
     * onItemRemoved fires on a row tap and onOptionChanged on an option-area tap.
     * onQuantityChanged receives a new count from the editor, but a price entry id from the
     * spinner.
     */
    public interface OnCartChangeListener {
        void onItemRemoved(int orderId);
        void onOptionChanged(int orderId, int position, String value);
        void onQuantityChanged(int orderId, int quantity);
    }

    public CartAdapter(Context context, User settings, List<OrderItem> items, OnCartChangeListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.settings = settings;
        // The Company returned here is discarded.
        Company.loadCompany(context);
    }

    // Customer-specific price first, then the role price, then the default price.
    private ProductPrice findPriceOption(List<ProductPrice> units, int customerId, int roleId) {
        // Pass 1 takes an entry with groupTypeId 3 whose sourceId equals the customer id. sourceId
        // is parsed with parseIntOrZero, so an unparseable id counts as 0.
        for (ProductPrice productPrice : units) {
            if (JsonUtils.parseIntOrZero(productPrice.sourceId) == customerId && productPrice.groupTypeId == 3) {
                return productPrice;
            }
        }

        // Pass 2 takes an entry with groupTypeId 2 for the role. With units [{type 1}, {type 2,
        // sourceId "5"}] and roleId 5, it returns the type 2 entry even though type 1 comes first.
        for (ProductPrice productPrice : units) {
            if (JsonUtils.parseIntOrZero(productPrice.sourceId) == roleId && productPrice.groupTypeId == 2) {
                return productPrice;
            }
        }

        // Pass 3 falls back to the first entry with groupTypeId 1, whatever its sourceId.
        for (ProductPrice productPrice : units) {
            if (productPrice.groupTypeId == 1) {
                return productPrice;
            }
        }

        // Reached when no entry matches in any of the three passes.
        return null;
    }

    /**
     * Returns the optionGroupHidden flag of the option price with this id, or false when groups
     * are null or no id matches. Callers list an invoice option only on false, so options whose
     * price has the flag set are left out of the row.
     */
    private boolean isOptionSelected(int productOptionPriceId, List<ProductOptionGroup> optionGroups) {
        if (optionGroups == null)
            return false;

        for (int i = 0; i < optionGroups.size(); i ++) {
            ProductOptionGroup group = optionGroups.get(i);
            for (int k = 0; k < group.prices.size(); k ++) {
                ProductOptionPrice price = group.prices.get(k);
                if (productOptionPriceId == price.id) {
                    return price.optionGroupHidden;
                }
            }
        }
        return false;
    }

    /**
     * Linear search by factor.id: the first match wins, and -1 means the order is not in the list.
     */
    private int indexOfItem(int orderId) {
        for (int i = 0; i < items.size(); i ++) {
            if (items.get(i).factor.id == orderId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Stores the totals and count for one order; an unknown id changes nothing.
     */
    public void updateItem(int orderId, double price, double deposit, int count) {
        int index = indexOfItem(orderId);
        if (index != -1) {
            items.get(index).factor.totalPaid = price;
            items.get(index).factor.userPaymentAmount = deposit;
            items.get(index).factor.items.get(0).count = count;
            notifyItemChanged(index);
            // This rebinds every row, not only the one at index.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onViewRecycled(final CartItemHolder2 h) {
        super.onViewRecycled(h);
    }

    @Override
    public void onBindViewHolder(final CartItemHolder2 holder, final int position) {
        // Values here come from the bound position. Click handlers instead re-read the list by
        // getAdapterPosition, because rows can shift after removeItem.
        final OrderItem order = items.get(position);
        // Narrowed to float for display and for the deposit comparison below.
        float price = (float) order.factor.totalPaid;
        float deposit = (float) order.factor.userPaymentAmount;
        holder.amountText.setText(String.format("%s:%s", context.getString(R.string.amountString), UiHelper.formatPrice(context, price, true)));
        holder.optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // NO_POSITION means the holder was removed or its position is not yet laid out.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                OrderItem product = items.get(adapterPosition);
                // Passes the order title for special orders and the product name otherwise.
                listener.onOptionChanged(product.factor.id, adapterPosition, product.factor.special ? product.factor.title : product.product.name);
            }
        });

        // Deposit line appears only when it differs from the total. For example, total 1000 and
        // deposit 300 shows the deposit in brackets; equal values hide it.
        if (price != deposit) {
            holder.depositText.setVisibility(View.VISIBLE);
            holder.depositText.setText(String.format("(%s %s)", context.getString(R.string.depositString), UiHelper.formatPrice(context, deposit, true)));
        } else {
            holder.depositText.setVisibility(View.GONE);
        }

        // Assigned and read only in the non-special branch.
        int count;

        if (order.factor.special) {
            holder.titleText.setText(order.factor.title);
            // Clears a removal listener a recycled holder may carry from a non-special row.
            holder.itemView.setOnClickListener(null);
            holder.optionsText.setVisibility(View.GONE);
            holder.quantityLayout.setVisibility(View.GONE);
            holder.priceSpinner.setVisibility(View.GONE);
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        OrderItem product = items.get(adapterPosition);
                        // Only reports the removal: the host must call removeItem or setItems for
                        // the row to go away.
                        listener.onItemRemoved(product.factor.id);
                    }
                }
            });

            count = order.factor.items.get(0).count;
            holder.titleText.setText(order.product.name);


            List<InvoiceOption> invoiceOptions = order.factor.items.get(0).options;
            StringBuilder optionText = new StringBuilder();
            // Visible options are joined one per line as "group: name".
            for (int i = 0; i < invoiceOptions.size(); i++) {
                InvoiceOption invoiceOption = invoiceOptions.get(i);
                if (!isOptionSelected(invoiceOption.productOptionPriceId, order.product.options)) {
                    if (optionText.length() > 0) {
                        optionText.append("\n");
                    }
                    optionText.append(String.format("%s: %s", invoiceOption.optionGroupName, invoiceOption.optionName));
                }
            }
            if (optionText.toString().equals("")) {
                holder.optionsText.setVisibility(View.GONE);
            } else {
                holder.optionsText.setVisibility(View.VISIBLE);
                holder.optionsText.setText(optionText.toString());
            }

            List<ProductPrice> prices = order.product.counts;
            final ProductPrice productPrice = findPriceOption(prices, settings.userId, settings.roleId);

            // countType 2 offers a fixed list of counts in a spinner; any other value uses the
            // free quantity editor.
            if (productPrice.countType == 2) {
                holder.quantityLayout.setVisibility(View.GONE);
                holder.priceSpinner.setVisibility(View.VISIBLE);

                // Picks the entry whose count or countId equals the stored count; the last match
                // wins, and 0 is the default. With counts [100, 500, 1000] and a stored count of
                // 500, index 1 is selected.
                int selectedIndex = 0;
                List<SimpleItem> countItems = new ArrayList<>();
                for (int i = 0; i < productPrice.prices.size(); i ++ ) {
                    ProductCountItem item = productPrice.prices.get(i);
                    if (count == item.count || count == item.countId) {
                        selectedIndex = i;
                    }
                    SimpleItem countItem = new SimpleItem();
                    countItem.id = item.id;
                    // The spinner shows the count, while id carries the price entry id.
                    countItem.name = String.valueOf(item.count);
                    countItems.add(countItem);
                }
                SpinnerItemAdapter spinnerAdapter = new SpinnerItemAdapter(context, countItems);

                holder.priceSpinner.setAdapter(spinnerAdapter);
                // The selection is set before the listener is attached below.
                holder.priceSpinner.setSelection(selectedIndex, false);
                holder.priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
                        OrderItem product = items.get(holder.getAdapterPosition());
                        ProductPrice prodPrice = findPriceOption(product.product.counts, settings.userId, settings.roleId);
                        // Compares the picked count with the count captured at bind. On change, it
                        // reports the picked entry's id as the quantity.
                        if (prodPrice.prices.get(selectedIndex).count != count) {
                            listener.onQuantityChanged(product.factor.id, prodPrice.prices.get(selectedIndex).id);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                holder.quantityLayout.setVisibility(View.VISIBLE);
                holder.priceSpinner.setVisibility(View.GONE);
                holder.quantityInput.setText(String.valueOf(count));
                holder.increaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrderItem product = items.get(holder.getAdapterPosition());
                        // Reads the count from the model, not the bind-time value, so repeated
                        // taps keep adding.
                        int count = product.factor.items.get(0).count;
                        listener.onQuantityChanged(product.factor.id, count + 1);
                        holder.quantityInput.setText(String.valueOf(count + 1));
                        product.factor.items.get(0).count = count + 1;
                    }
                });
                holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrderItem product = items.get(holder.getAdapterPosition());
                        int count = product.factor.items.get(0).count;
                        // The count never goes below 1 through this button.
                        if (count > 1) {
                            listener.onQuantityChanged(product.factor.id, count - 1);
                            holder.quantityInput.setText(String.valueOf(count - 1));
                            product.factor.items.get(0).count = count - 1;
                        }
                    }
                });
                // The previous watcher kept in the tag is removed. Without this, a recycled holder
                // would keep watchers that report edits for rows bound earlier.
                Object oldWatcher = holder.quantityInput.getTag();
                if (oldWatcher instanceof TextWatcher) {
                    holder.quantityInput.removeTextChangedListener((TextWatcher) oldWatcher);
                }
                TextWatcher quantityWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence data, int i, int i1, int i2) {
                        String s = data.toString();
                        int newCount = 0;
                        OrderItem product = items.get(holder.getAdapterPosition());
                        // Empty text leaves newCount at 0, which the check below ignores.
                        if (s.equals("")) {
                        } else {
                            try {
                                newCount = Integer.parseInt(s);
                            } catch (NumberFormatException e) {
                                newCount = 0;
                            }
                        }
                        // Only a positive count different from the stored one is reported and
                        // saved. Typing "0", "abc" or the same number keeps the model unchanged.
                        if (newCount > 0 && newCount != product.factor.items.get(0).count) {
                            listener.onQuantityChanged(product.factor.id, newCount);
                            product.factor.items.get(0).count = newCount;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                };
                holder.quantityInput.addTextChangedListener(quantityWatcher);
                // Saved so the next bind of this holder can detach it.
                holder.quantityInput.setTag(quantityWatcher);
            }
        }
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public CartItemHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params without attaching it; RecyclerView
        // attaches the row itself.
        cartItemView = LayoutInflater.from(context).inflate(R.layout.holder_cart_item, parent, false);
        return new CartItemHolder2(cartItemView);
    }

    public List<OrderItem> getItems() {
        return items;
    }

    /**
     * Removes by adapter position and animates the removal; later rows shift up one place.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
}
