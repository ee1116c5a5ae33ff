/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the online payments the server opens before sending the app to the bank page
 * (.../frontend/web/bank?id=<payment id>). Each knows what it pays for, the return link's kind
 * (charge, cart-payment, send-cart) and query, and what the server does once it is paid.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

public class Payments {

    public static class Payment {
        public final int id;
        public final String kind;
        /** Extra query of the return link, e.g. "&id=12"; "" for none. */
        public final String returnQuery;
        private final Runnable onPaid;
        private boolean paid;

        Payment(int id, String kind, String returnQuery, Runnable onPaid) {
            this.id = id;
            this.kind = kind;
            this.returnQuery = returnQuery;
            this.onPaid = onPaid;
        }

        /** The bank reported the payment done: the server settles what it pays for, once. */
        public synchronized void settle() {
            if (paid) return;
            paid = true;
            if (onPaid != null) onPaid.run();
        }
    }

    private final List<Payment> all = new ArrayList<>();

    public synchronized Payment open(String kind, String returnQuery, Runnable onPaid) {
        Payment p = new Payment(all.size() + 1, kind, returnQuery, onPaid);
        all.add(p);
        return p;
    }

    public synchronized Payment get(int id) {
        return id >= 1 && id <= all.size() ? all.get(id - 1) : null;
    }
}
