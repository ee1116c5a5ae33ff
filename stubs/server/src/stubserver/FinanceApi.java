/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): the users' credit and the ledger of what changed it (User.fetchDetails,
 * Transaction.fetch), the shops' bank modules for online payment (BankModule.fetchBanks) and their
 * accounts for offline payment (ProductType.fetchTypes), the credit charge that opens a bank
 * payment (User.submitPayment), and the cheques and bank receipts users submit (Receipt.submit,
 * Receipt.updateStatuses). Other areas pay from credit and record charges through credit() and
 * record(). Data from seed.json's "finance": credits (user_id, credit line, expire dates),
 * transactions (user_id, amount, type, description, date_persian), bank_modules (company_id, title,
 * type), offline_banks (company_id, name, type) and receipts (user_id, company_id, type 1 cheque /
 * 2 transfer / 3 card to card, amount, status 0 pending / 1 accepted / 3 rejected, …).
 * Amounts are kept in the shop's base unit; the charge screen sends the amount in the unit the shop
 * shows (setting_unit base units each), as the app shows credit, so the charge is scaled here.
 */
package stubserver;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FinanceApi {
    private final StubServer server;
    final JSONArray credits;
    final JSONArray transactions;
    final JSONArray bankModules;
    final JSONArray offlineBanks;
    final JSONArray receipts;
    /** The images sent with submitted cheques and receipts, by their pic path. */
    final Map<String, byte[]> images = new HashMap<>();

    public FinanceApi(StubServer server) {
        this.server = server;
        JSONObject seed = server.seed("finance");
        credits = list(seed, "credits");
        transactions = list(seed, "transactions");
        bankModules = list(seed, "bank_modules");
        offlineBanks = list(seed, "offline_banks");
        receipts = list(seed, "receipts");
    }

    private static JSONArray list(JSONObject seed, String key) {
        return StubServer.copy(seed.optJSONArray(key) != null ? seed.optJSONArray(key) : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/user/get-credit", this::credit);   // GET_CREDIT_URL
        server.route("/api/user/get-transactions", this::transactions);   // GET_TRANSACTIONS_URL
        server.route("/api/bank/get-banks", r -> ofCompany(r, bankModules));   // GET_BANKS_URL
        server.route("/api/bank/get-offline-banks", r -> ofCompany(r, offlineBanks));   // GET_OFFLINE_BANKS_URL
        server.route("/api/user/charge-credit", this::charge);   // CHARGE_CREDIT_URL
        server.route("/api/user-receipts/receipts-and-checks", this::receipts);   // RECEIPTS_AND_CHECKS_URL
        server.route("/api/user-receipts/submit-check", this::submit);   // SUBMIT_CHECK_URL
    }

    /** {credit, remained, usable, credit_expire_date, expire_date_persian}: remained is the balance of the ledger. */
    private Object credit(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONObject account = account(user);
        double balance = balance(user);
        return new JSONObject().put("credit", account.optDouble("credit", 0))
                .put("remained", balance)
                .put("usable", balance + account.optDouble("credit", 0))
                .put("credit_expire_date", account.optString("credit_expire_date"))
                .put("expire_date_persian", account.optString("expire_date_persian"));
    }

    /** What the user can spend: the ledger's balance plus the credit line the shop gave. */
    public double credit(Users.User user) throws Exception {
        return balance(user) + account(user).optDouble("credit", 0);
    }

    /** Adds a ledger row dated today: a positive amount puts money in, a negative one spends it. */
    public JSONObject record(Users.User user, double amount, String type, String description) throws Exception {
        JSONObject row = new JSONObject().put("id", transactions.length() + 1).put("user_id", user.id)
                .put("amount", Math.round(amount)).put("type", type).put("description", description)
                .put("date_persian", today());
        transactions.put(row);
        return row;
    }

    double balance(Users.User user) throws Exception {
        double sum = 0;
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            if (t.optInt("user_id") == user.id) sum += t.optDouble("amount", 0);
        }
        return sum;
    }

    private JSONObject account(Users.User user) throws Exception {
        for (int i = 0; i < credits.length(); i++) {
            if (credits.getJSONObject(i).optInt("user_id") == user.id) return credits.getJSONObject(i);
        }
        return new JSONObject();
    }

    /** Today in the Jalali calendar, as the server writes dates: "1405/09/25". */
    public static String today() {
        return date(new PersianCalendar());
    }

    /** A day in the Jalali calendar, as the server writes dates. */
    static String date(PersianCalendar c) {
        return String.format(java.util.Locale.ROOT, "%d/%02d/%02d", c.getPersianYear(), c.getPersianMonth() + 1, c.getPersianDay());
    }

    /** The user's ledger rows, oldest first, each with credit = the balance after it. */
    private Object transactions(Request r) throws Exception {
        Users.User user = r.requireUser();
        JSONArray out = new JSONArray();
        long balance = 0;
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            if (t.optInt("user_id") != user.id) continue;
            balance += t.optLong("amount");
            out.put(StubServer.copy(t).put("credit", balance));
        }
        return out;
    }

    /** The rows of a list (bank modules, offline banks) that belong to the request's shop. */
    private Object ofCompany(Request r, JSONArray list) throws Exception {
        r.requireUser();
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optInt("company_id") == r.companyId()) out.put(StubServer.copy(list.getJSONObject(i)));
        }
        return out;
    }

    private static JSONObject byId(JSONArray list, int id, int companyId) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.optInt("id") == id && o.optInt("company_id") == companyId) return o;
        }
        return null;
    }

    /** The base units of one unit the shop shows prices in (its setting_unit). */
    private double unit(int companyId) {
        JSONObject company = server.area(CompanyApi.class).company(companyId);
        return company != null ? company.optDouble("setting_unit", 1) : 1;
    }

    /**
     * Opens an online payment of amount (in the shop's shown unit) at one of the shop's bank
     * modules; once the bank reports it paid, the ledger gets the charge. Result: {id} of the payment.
     */
    private Object charge(Request r) throws Exception {
        Users.User user = r.requireUser();
        double amount = r.doubleParam("amount") * unit(r.companyId());
        if (amount < 1) throw new ApiError("مبلغ شارژ باید بیشتر از صفر باشد.");
        JSONObject module = byId(bankModules, r.intParam("bank_module_id"), r.companyId());
        if (module == null) throw new ApiError("درگاه پرداخت انتخاب شده معتبر نیست.");
        Payments.Payment payment = server.payments().open("charge", "", () -> {
            try {
                record(user, amount, "online", "شارژ آنلاین حساب");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return new JSONObject().put("id", payment.id);
    }

    /** The user's cheques and receipts at the shop whose status is in the comma list status ("" = all), newest first. */
    private Object receipts(Request r) throws Exception {
        Users.User user = r.requireUser();
        Set<Integer> statuses = new HashSet<>();
        for (String s : r.param("status", "").split(",")) {
            if (!s.trim().isEmpty()) statuses.add(Integer.parseInt(s.trim()));
        }
        JSONArray out = new JSONArray();
        for (int i = receipts.length() - 1; i >= 0; i--) {
            JSONObject o = receipts.getJSONObject(i);
            if (o.optInt("user_id") != user.id || o.optInt("company_id") != r.companyId()) continue;
            if (!statuses.isEmpty() && !statuses.contains(o.optInt("status"))) continue;
            JSONObject bank = byId(offlineBanks, o.optInt("receipt_bank"), r.companyId());
            out.put(StubServer.copy(o).put("bank_name", bank != null ? bank.optString("name") : ""));
        }
        return out;
    }

    /**
     * A cheque (type 1: bank, branch_code, account_owner, account_number) or a bank transfer or
     * card-to-card receipt (type 2, 3: receipt_bank, one of the shop's offline banks), with amount
     * in base units and the Jalali receipt_date; the optional image is kept. It waits for review
     * (status 0).
     */
    private Object submit(Request r) throws Exception {
        Users.User user = r.requireUser();
        int type = r.intParam("type");
        if (type < 1 || type > 3) throw new ApiError("روش پرداخت معتبر نیست.");
        if (r.intParam("amount") < 1) throw new ApiError("مقدار باید بیشتر از صفر باشد.");
        if (r.param("receipt_date", "").trim().isEmpty()) throw new ApiError("تاریخ ثبت انتخاب نشده است.");
        JSONObject row = new JSONObject().put("id", receipts.length() + 1).put("user_id", user.id)
                .put("company_id", r.companyId()).put("type", type).put("amount", r.intParam("amount")).put("status", 0)
                .put("receipt_date", r.param("receipt_date")).put("receipt_number", r.param("receipt_number", ""))
                .put("description", r.param("description", "")).put("date", today()).put("pic", "");
        if (type == 1) {
            for (String key : new String[]{"bank", "branch_code", "account_owner", "account_number"}) {
                if (r.param(key, "").trim().isEmpty()) throw new ApiError("مشخصات چک کامل نیست.");
                row.put(key, r.param(key));
            }
            row.put("receipt_bank", 0);
        } else {
            if (byId(offlineBanks, r.intParam("receipt_bank"), r.companyId()) == null) throw new ApiError("بانک انتخاب نشده است.");
            row.put("receipt_bank", r.intParam("receipt_bank"));
        }
        for (Request.Part file : r.files().values()) {
            String pic = "uploads/receipts/" + row.getInt("id") + "-" + file.fileName;
            images.put(pic, file.bytes);
            row.put("pic", pic);
        }
        receipts.put(row);
        return true;
    }

    /** The user's stored cheques and receipts (live state, as an admin reads them), oldest first. */
    public JSONArray receiptsOf(Users.User user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < receipts.length(); i++) {
            if (receipts.getJSONObject(i).optInt("user_id") == user.id) out.put(receipts.getJSONObject(i));
        }
        return out;
    }

    /** The image kept for a cheque or receipt's pic, or null. */
    public byte[] image(String pic) {
        return images.get(pic);
    }
}
