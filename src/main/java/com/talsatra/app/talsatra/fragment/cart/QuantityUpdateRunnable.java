/*
 * Posted to the UI thread by QuantityUpdateTask; it sends that task's item id and quantity through
 * CartFragment.updateCartQuantity.
 */
package com.talsatra.app.talsatra.fragment.cart;

class QuantityUpdateRunnable implements Runnable {

    final QuantityUpdateTask task;

    QuantityUpdateRunnable(QuantityUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.cartFragment.updateCartQuantity(task.itemId, task.quantity);
    }
}
