/*
 * Stand-in for the bank's payment page (a billing service: not rebuilt, written for this project).
 * Whatever the payment, it answers unpaid: the return link it sends back to the app carries
 * status=false. A test may replace `answer`; nothing outside the tests does.
 */
package stubserver;

import android.net.Uri;

public final class Bank {

    public interface Answer {
        boolean pays(Payments.Payment payment);
    }

    public static Answer answer = payment -> false;

    private Bank() {
    }

    /**
     * What the browser does with the bank page the app opened (…/frontend/web/bank?id=N): the bank
     * answers, a paid payment is settled on the server, and the bank's return link comes back.
     */
    public static String visit(String bankPage) {
        Payments.Payment payment = Host.server().payments().get(Integer.parseInt(Uri.parse(bankPage).getQueryParameter("id")));
        if (payment == null) throw new AssertionError("the server opened no payment for " + bankPage);
        boolean paid = answer.pays(payment);
        if (paid) payment.settle();
        return "talsatra://payment/" + payment.kind + "?status=" + paid + payment.returnQuery;
    }
}
