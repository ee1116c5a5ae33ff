/*
 * Parses invoices from server JSON and sends the cart and order requests that return them. Each
 * static request method puts company_id and the current user's token into form arguments and posts
 * them with ApiClient.postFormAsync. It wraps the caller's callback in an UploadCallback whose
 * onResult(String) turns the reply's success, code, result and message fields into an ApiResponse.
 * Parsing errors become success false with the exception message, and the caller's
 * onResult(ApiResponse) is called once per reply. When no user is signed in, a method returns
 * before posting and the caller's callback is not called.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Invoice extends BaseModel {

    public int id;
    /**
     * Parsed from the sendCart object; stays null when that key is missing or cannot be parsed.
     */
    public Shipment cart;
    /**
     * Starts empty, but fromJson replaces it with the parsed items, which can be null.
     */
    public List<OrderItem> items = new ArrayList<>();
    public String file;
    public String discountCode;
    /**
     * Status code; getStatusLabel maps the values 1 to 4 to labels.
     */
    public int status;
    /**
     * code, creationDate and payDate are kept as the raw strings from the server.
     */
    public String code;
    public String creationDate;
    public String payDate;
    /**
     * paymentAmount and discountAmount are separate fields; nothing here derives one from the
     * other.
     */
    public double paymentAmount;
    public double discountAmount;


    /**
     * Reads each field through JsonUtils; any exception outside the sendCart block makes the whole
     * method return null, which parseList then drops from its list.
     */
    public static Invoice fromJson(JSONObject item) {
        try {
            Invoice invoice = new Invoice();
            invoice.id = JsonUtils.getInt(item, "id");
            invoice.creationDate = JsonUtils.getString(item, "creation_date");
            invoice.discountCode = JsonUtils.getString(item, "discountcode");
            invoice.payDate = JsonUtils.getString(item, "pay_date");

            invoice.paymentAmount = JsonUtils.getDouble(item, "payment_amount");
            invoice.discountAmount = JsonUtils.getDouble(item, "discount_amount");
            // discountCode is assigned twice, and this read of discount_code runs last, so its
            // value is the one kept.
            invoice.discountCode = JsonUtils.getString(item, "discount_code");
            // Nested try, so a missing or malformed sendCart only nulls the cart instead of
            // discarding the whole invoice.
            try {
                invoice.cart = Shipment.parse(item.getJSONObject("sendCart"));
            } catch (Exception ex) {
                invoice.cart = null;
            }
            int sendCartId = JsonUtils.getInt(item, "sendCartId");
            invoice.file = JsonUtils.getString(item, "file");
            invoice.status = JsonUtils.getInt(item, "status");
            invoice.code = JsonUtils.getString(item, "code");
            // items arrives as a string holding a JSON array and is parsed a second time; if that
            // text is not an array, items becomes null.
            invoice.items = OrderItem.fromJsonString(JsonUtils.getString(item, "items"));
            return invoice;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the label for status codes 1 to 4 and an empty string for any other value, such as 0
     * or 5.
     */
    public static String getStatusLabel(int value) {
        String result = "";
        switch (value) {
            case 1:
                result = "پرداخت نشده";
                break;
            case 2:
                result = "پرداخت شده";
                break;
            case 3:
                result = "لغو شده";
                break;
            case 4:
                result = "ارسال شده";
                break;
        }
        return result;
    }

    /**
     * Posts cart_id for one cart and delivers the parsed Invoice as response.result.
     */
    public static void fetchCartInvoice(final Context context, int cartId, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.GET_USER_PAID_CART_DETAIL_URL;

        // Only onResult(String) does work here. onResult(ApiResponse) is left empty because this
        // wrapper just converts the text and forwards it to the caller's callback.
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                // A new ApiResponse per reply, so messages from earlier calls never mix in.
                final ApiResponse response = new ApiResponse();
                try {
                    // A body that is not JSON, such as an error page, throws here and is reported
                    // through the catch.
                    JSONObject immediateResponse = new JSONObject(result);
                    // getBoolean throws if success is missing, which also sends the reply to the
                    // catch.
                    response.success = immediateResponse.getBoolean("success");
                    // On success, result is parsed with fromJson; since that returns null on
                    // errors, success can be true with a null result.
                    if (response.success) {
                        JSONObject jsonObject = immediateResponse.getJSONObject("result");
                        Invoice shipment = fromJson(jsonObject);
                        response.result = shipment;
                    } else {
                        // On failure, message is expected as an array of strings; each is added in
                        // order to response.messages.
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                // Runs on every path through the try, so the caller gets exactly one response for
                // this reply.
                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        ContentValues args = new ContentValues();
        // company_id is put even if loadCompanyId returns null, since ContentValues accepts null
        // values.
        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        User currentUser = User.getCurrentUser(context);
        // Without a signed-in user the method returns here: no request is sent and the callback is
        // not invoked.
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        args.put("cart_id", cartId);
        // The caller receives the outcome only through the wrapper's onResult(String), never as a
        // return value.
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }

    /**
     * Fetches the user's invoices and delivers them as a List of Invoice in response.result.
     */
    public static void fetchInvoices(final Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.GET_USER_PAID_CARTS_URL;

        // Same wrapper pattern as fetchCartInvoice, with the reply's code also recorded.
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                final ApiResponse response = new ApiResponse();
                try {
                    JSONObject immediateResponse = new JSONObject(result);
                    response.success = immediateResponse.getBoolean("success");
                    response.code = JsonUtils.getInt(immediateResponse, "code");
                    // A 403 code logs the user out through ActivityMain before the rest is parsed;
                    // context must be an ActivityMain, otherwise the cast throws and the catch
                    // reports the reply as failed.
                    if (response.code == 403) {
                        ((ActivityMain) context).logout();
                    }
                    if (response.success) {
                        response.result = true;
                        JSONArray array = immediateResponse.getJSONArray("result");
                        // parseList returns null if any element is not an object, so success can
                        // be true with a null list.
                        List<Invoice> shipments = parseList(array);
                        response.result = shipments;
                    } else {
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        // A fresh ContentValues per call, so arguments never carry over between requests.
        ContentValues args = new ContentValues();

        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        User currentUser = User.getCurrentUser(context);
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }

    /**
     * Skips invoices that fromJson could not parse; for example, three objects where fromJson
     * fails on the second give a list of two. A non-object element instead makes the whole method
     * return null.
     */
    private static List<Invoice> parseList(JSONArray array) {
        try {

            List<Invoice> shipments = new ArrayList<>();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                // getJSONObject throws for an element that is not an object, which ends the loop
                // through the catch.
                JSONObject jsonObject = array.getJSONObject(i);
                Invoice shipment = Invoice.fromJson(jsonObject);

                if (shipment != null) {
                    shipments.add(shipment);
                }
            }
            return shipments;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Posts productId under the key order_id and delivers result.count as an Integer in
     * response.result.
     */
    public static void fetchPaidCount(final Context context, int productId, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.DELETE_USER_ORDER_URL;

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                final ApiResponse response = new ApiResponse();
                try {
                    JSONObject immediateResponse = new JSONObject(result);
                    response.success = immediateResponse.getBoolean("success");
                    if (response.success) {
                        response.result = true;
                        JSONObject jsonObject = immediateResponse.getJSONObject("result");
                        int count = JsonUtils.getInt(jsonObject, "count");
                        response.result = count;
                    } else {
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        ContentValues args = new ContentValues();
        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        args.put("order_id", productId);
        User currentUser = User.getCurrentUser(context);
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }

    /**
     * Submits the cart with an optional discount code and shipping choice; the reply's result is
     * parsed into a UserCredit.
     */
    public static void submitOrder(final Context context, boolean forceToSkipSendType, String discountCode, int sendTypeId, int userAddressId, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.SUBMIT_CART_URL;

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                final ApiResponse response = new ApiResponse();
                try {
                    JSONObject immediateResponse = new JSONObject(result);
                    response.success = immediateResponse.getBoolean("success");
                    // code is kept on the response, so the caller can inspect it on both success
                    // and failure.
                    response.code = JsonUtils.getInt(immediateResponse, "code");
                    if (response.success) {
                        JSONObject jsonObject = immediateResponse.getJSONObject("result");
                        // UserCredit.fromJson decides how result is read; the raw object under
                        // result is handed over as is.
                        UserCredit userCredit = UserCredit.fromJson(jsonObject);
                        response.result = userCredit;
                    } else {
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        ContentValues args = new ContentValues();
        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        User currentUser = User.getCurrentUser(context);
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        // A null discount code is sent as an empty string, so the key is always present.
        args.put("discount_code", discountCode == null ? "" : discountCode);
        // loadCompany can return null, in which case the shipping fields are left out.
        Company currentCompany = Company.loadCompany(context);
        // Shipping fields are sent only when not forced to skip, a company is stored, and its
        // disableSendCart is false; for example, forceToSkipSendType false with disableSendCart
        // true sends neither send_type_id nor user_address_id.
        if (!forceToSkipSendType) {
            if (currentCompany != null && !currentCompany.disableSendCart) {
                args.put("send_type_id", sendTypeId);
                args.put("user_address_id", userAddressId);
            }
        }
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }

    /**
     * Fetches the number of orders in the cart and delivers it as an Integer from result.count.
     */
    public static void fetchOrderCount(final Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.GET_CART_COUNT_URL;

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                final ApiResponse response = new ApiResponse();
                try {
                    JSONObject immediateResponse = new JSONObject(result);
                    response.success = immediateResponse.getBoolean("success");
                    if (response.success) {
                        response.result = true;
                        JSONObject jsonObject = immediateResponse.getJSONObject("result");
                        int count = JsonUtils.getInt(jsonObject, "count");
                        response.result = count;
                    } else {
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        ContentValues args = new ContentValues();
        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        User currentUser = User.getCurrentUser(context);
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }

    /**
     * Fetches the user's current cart as an Invoice; as in fetchInvoices, a 403 code triggers
     * logout first.
     */
    public static void fetchLatestInvoice(final Context context, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.GET_USER_CART_URL;

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                final ApiResponse response = new ApiResponse();
                try {
                    JSONObject immediateResponse = new JSONObject(result);
                    response.success = immediateResponse.getBoolean("success");
                    response.code = JsonUtils.getInt(immediateResponse, "code");
                    // Same 403 handling as fetchInvoices, including the requirement that context
                    // be an ActivityMain.
                    if (response.code == 403) {
                        ((ActivityMain) context).logout();
                    }
                    if (response.success) {
                        JSONObject jsonObject = immediateResponse.getJSONObject("result");
                        Invoice shipment = fromJson(jsonObject);
                        response.result = shipment;
                    } else {
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        ContentValues args = new ContentValues();

        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        User currentUser = User.getCurrentUser(context);
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }

    /**
     * Asks for a bank payment of a cart through the given bank module; the reply's result is read
     * as an int.
     */
    public static void requestBankPayment(final Context context, int bankModuleId, int cartId, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.CART_BANK_PAYMENT_URL;

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                final ApiResponse response = new ApiResponse();
                try {
                    JSONObject immediateResponse = new JSONObject(result);
                    // Assigns and tests success in one step; result is read with getInt, so a
                    // missing or non-numeric result throws and the catch reports failure.
                    if (response.success = immediateResponse.getBoolean("success")) {
                        response.result = immediateResponse.getInt("result");
                    } else {
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        ContentValues args = new ContentValues();
        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        User currentUser = User.getCurrentUser(context);
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        // bank_module_id and cart_id identify the payment target; both are sent as ints.
        args.put("bank_module_id", bankModuleId);
        args.put("cart_id", cartId);
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }

    /**
     * Sets the count of one order line and, on success, delivers the updated InvoiceSummary.
     */
    public static void submitItemCount(final Context context, int orderId, int count, final UploadCallback callback) {
        ApiClient apiClient = new ApiClient(context);

        final String url = Endpoints.UPDATE_USER_ORDER_URL;

        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onResult(final String result) {
                final ApiResponse response = new ApiResponse();
                try {
                    JSONObject immediateResponse = new JSONObject(result);
                    response.success = immediateResponse.getBoolean("success");
                    // code is read before the branch because the branch depends on it.
                    response.code = JsonUtils.getInt(immediateResponse, "code");
                    // Code 205 takes the message path even when success is true: success true with
                    // code 205 fills messages from the message array and leaves result null, and
                    // if that array is missing the catch sets success false.
                    if (response.success && response.code != 205) {
                        JSONObject jsonObject = immediateResponse.getJSONObject("result");
                        // InvoiceSummary.fromJson returns null when factor or factor_item is
                        // missing, giving success with a null result.
                        InvoiceSummary summary = InvoiceSummary.fromJson(jsonObject);
                        response.result = summary;
                    } else {
                        JSONArray array = immediateResponse.getJSONArray("message");
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            String str = array.getString(i);
                            response.messages.add(str);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }

                callback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse res) {

            }
        };

        ContentValues args = new ContentValues();
        String companyId = Company.loadCompanyId(context);
        args.put("company_id", companyId);
        User currentUser = User.getCurrentUser(context);
        if (currentUser == null) {
            return;
        }
        args.put("token", User.getCurrentUser(context).token);
        args.put("order_id", orderId);
        // count is passed unchanged; no range check happens here.
        args.put("count", count);
        apiClient.postFormAsync(uploadCallback, url, args, false);
    }
}
