/*
 * Shows the entries of a cart: each OrderItem's UserOrder, held in factor, supplies the image,
 * amount text, count, title and options. When showSummary is set, each row shows the order summary
 * and title instead of the product name and option list. isOptionSelected looks up each chosen
 * option's price id in the product's option groups to decide which options are left out. Taps on
 * non-special orders report the order id to the listener.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.model.InvoiceOption;
import com.talsatra.app.talsatra.model.OrderItem;
import com.talsatra.app.talsatra.model.ProductOptionGroup;
import com.talsatra.app.talsatra.model.ProductOptionPrice;
import com.talsatra.app.talsatra.model.UserOrder;
import com.talsatra.app.talsatra.holder.CartItemHolder;
import com.talsatra.app.talsatra.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CartItemAdapter extends RecyclerView.Adapter<CartItemHolder> {

  public interface OnProductClickListener {
    void onProductClick(int id);
  }

  private Context context;
  private List<OrderItem> items;
  private OnProductClickListener listener;
  /**
   * When true, the summary line is shown and the title comes from the order rather than the
   * product, with no options listed.
   */
  private boolean showSummary;

  public CartItemAdapter(Context context, List<OrderItem> items,
      OnProductClickListener listener,
      boolean showSummary) {
    this.context = context;
    this.items = items;
    this.listener = listener;
    this.showSummary = showSummary;
  }

  /**
   * Searches each group's prices in order and returns the optionGroupHidden flag of the first
   * price whose id matches. It returns false for null groups or when no id matches. For example,
   * id 7 found in a group flagged hidden returns true, and that option is left out of the text.
   */
  private boolean isOptionSelected(int searchingOptionPriceId,
      List<ProductOptionGroup> optionGroups) {
    if (optionGroups == null) {
      return false;
    }
    for (int i = 0; i < optionGroups.size(); i++) {
      ProductOptionGroup optionGroup = optionGroups.get(i);
      // Each group's prices list must be non-null, because it is iterated without a check.
      for (int j = 0; j < optionGroup.prices.size(); j++) {
        ProductOptionPrice optionPrice = optionGroup.prices.get(j);
        if (searchingOptionPriceId == optionPrice.id) {
          return optionPrice.optionGroupHidden;
        }
      }
    }
    return false;
  }

  @Override
  public void onBindViewHolder(CartItemHolder holder, int position) {
    final OrderItem item = this.items.get(position);

    final UserOrder userOrder = item.factor;

    // Both values become floats and are compared exactly to decide whether the deposit is shown.
    float amountValue = (float) userOrder.totalPaid;
    float depositValue = (float) userOrder.userPaymentAmount;

    // Only non-special orders with at least one file get an image, and only the first file's name
    // is used.
    if (userOrder.files.size() > 0 && !userOrder.special) {
      holder.productImage.setVisibility(View.VISIBLE);
      String imagePath = "https://client.shop.example/" + userOrder.files.get(0).fileName;
      Picasso.get().load(imagePath).into(holder.productImage);
    } else {
      holder.productImage.setVisibility(View.GONE);
    }

    if (showSummary) {
      holder.summaryText.setVisibility(View.VISIBLE);
      holder.summaryText.setText(userOrder.summary);
    } else {
      holder.summaryText.setVisibility(View.GONE);
    }

    // When total and paid differ, both are shown. Total 1000 and paid 300 give "<amount>:1000
    // (<deposit> 300)", with each number formatted by UiHelper.formatPrice.
    if (amountValue != depositValue) {
      String text = String
          .format("%s:%s (%s %s)", this.context.getString(R.string.amountString),
              UiHelper.formatPrice(this.context, amountValue, true),
              this.context.getString(R.string.depositString),
              UiHelper.formatPrice(this.context, depositValue, true)
          );
      holder.amountText.setText(text);
    } else {
      String text = String
          .format("%s:%s", this.context.getString(R.string.amountString),
              UiHelper.formatPrice(this.context, amountValue, true));
      holder.amountText.setText(text);
    }

    // Special orders are not clickable; the listener is cleared so a reused holder does not keep
    // the previous row's action.
    if (!userOrder.special) {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onProductClick(userOrder.id);
          }
        }
      });
    } else {
      holder.itemView.setOnClickListener(null);
    }

    // The count comes from the first item only, so userOrder.items must not be empty.
    int count = userOrder.items.get(0).count;
    String countText = String.format("%s: %s",
        this.context.getString(R.string.countString), String.valueOf(count));
    holder.countText.setText(countText);

    if (userOrder.special || showSummary) {
      holder.titleText.setText(userOrder.title);
      holder.optionsText.setVisibility(View.GONE);
    } else {
      holder.titleText.setText(item.product.name);
      // Options are also taken from the first item only.
      List<InvoiceOption> invoiceOptions = userOrder.items.get(0).options;
      StringBuilder optionTxt = new StringBuilder();
      for (int i = 0; i < invoiceOptions.size(); i++) {
        InvoiceOption invoiceOption = invoiceOptions.get(i);

        // Options whose group is flagged hidden are skipped. The rest are joined one per line as
        // "group: option".
        if (!isOptionSelected(invoiceOption.productOptionPriceId, item.product.options)) {
          if (optionTxt.length() > 0) {
            optionTxt.append("\n");
          }
          optionTxt.append(String
              .format("%s: %s", invoiceOption.optionGroupName, invoiceOption.optionName));
        }
      }

      // If every option was skipped, or there were none, the options view is hidden rather than
      // left empty.
      if (
          !optionTxt.toString().equals("")) {
        holder.optionsText.setVisibility(View.VISIBLE);
        holder.optionsText.setText(optionTxt.toString());
      } else {
        holder.optionsText.setVisibility(View.GONE);
      }
    }
  }

  public void setItems(List<OrderItem> items) {
    this.items = items;
    this.notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty, so no bind is requested.
    if (items != null) {
      return items.size();
    } else {
      return 0;
    }
  }

  @Override
  public CartItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View itemView = LayoutInflater.from(this.context).
        inflate(R.layout.holder_display_cart_item, parent, false);
    CartItemHolder holder = new CartItemHolder(itemView);

    return holder;
  }
}
