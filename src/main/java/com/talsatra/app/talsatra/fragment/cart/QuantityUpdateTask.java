/*
 * A TimerTask scheduled by CartFragment's debounce. It fires on the Timer's background thread, so
 * it posts a QuantityUpdateRunnable to the UI thread, where updateCartQuantity can touch views.
 */
package com.talsatra.app.talsatra.fragment.cart;

import java.util.TimerTask;

class QuantityUpdateTask extends TimerTask {

    final CartFragment cartFragment;

    final int itemId;

    final int quantity;

    QuantityUpdateTask(CartFragment cartFragment, int itemId, int quantity) {
        this.cartFragment = cartFragment;
        this.itemId = itemId;
        this.quantity = quantity;
    }

    @Override
    public void run() {

        cartFragment.getActivity().runOnUiThread(new QuantityUpdateRunnable(this));
    }
}
