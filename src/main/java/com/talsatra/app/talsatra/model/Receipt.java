/*
 * Models a payment record (check, bank transfer or card-to-card), validates what the user entered,
 * sends it to the server and turns server JSON back into Receipt objects. A record built by a
 * constructor is checked with validate, which shows a toast for the first rule it breaks; submit
 * then stores the optional image locally, adds the form fields from fillContentValues and posts
 * everything asynchronously. updateStatuses posts a comma-joined list of status keys and parses
 * the reply through listFromJson and fromJson. Both network methods wrap the raw reply in an
 * ApiResponse for the caller's callback, and return true without sending anything if no company or
 * user is stored.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.callback.UploadInfo;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.network.ImageFileStore;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields filled by fromJson and fields set by the constructors overlap only partly, so a given
 * instance usually has several of them null or zero.
 */
public class Receipt implements Serializable {
    /**
     * pic and date are only ever set from server JSON in fromJson; no constructor fills them.
     */
    private String pic, date, description;
    /**
     * type drives validation: 1 needs the typed bank, branch, owner and account fields, while 2
     * and 3 need receiptBank; status is only read from JSON.
     */
    private int status, type;
    private int amount;
    private String receiptDate, bank, branchCode, accountOwner, accountNumber, receiptNumber;
    private Uri receiptImage;

    /**
     * Numeric bank selection, required by validate for types 2 and 3 and sent as receipt_bank; it
     * stays 0 when the ten-argument constructor is used.
     */
    private int receiptBank;

    /**
     * Only set from the server's bank_name key, so it is null on records built locally.
     */
    private String bankName;

    public Receipt() {
    }

    /**
     * Fills the fields validate asks of types 2 and 3 (receiptBank instead of typed bank details);
     * bank, branchCode, accountOwner and accountNumber stay null.
     */
    public Receipt(int type, int receiptBank, int amount, String receiptDate, String receiptNumber, String desc, Uri image) {
        this.type = type;
        this.receiptBank = receiptBank;
        this.amount = amount;
        this.receiptDate = receiptDate;
        this.receiptNumber = receiptNumber;
        this.receiptImage = image;
        this.description = desc;
    }

    /**
     * Fills the typed bank details validate asks of type 1; receiptBank stays 0, so validate
     * rejects this instance if its type is 2 or 3.
     */
    public Receipt(int type, int amount, String bank, String date, String branchCode, String accountOwner,
                   String accountNumber, String receiptNumber, String desc, Uri image) {
        this.type = type;
        this.amount = amount;
        this.bank = bank;
        this.receiptDate = date;
        this.branchCode = branchCode;
        this.accountOwner = accountOwner;
        this.accountNumber = accountNumber;
        this.receiptNumber = receiptNumber;
        this.description = desc;
        this.receiptImage = image;
    }

    /**
     * Writes into the caller's map and returns that same map; optional text fields are added only
     * when non-null, so absent values leave their keys out instead of sending them.
     */
    private ContentValues fillContentValues(ContentValues values, Context context) {
        // The amount sent is the value returned by UiHelper.scaleSize for this context, not the
        // raw field.
        int newAmount = UiHelper.scaleSize(context, amount);
        values.put("amount", newAmount);
        if (description != null)
            values.put("description", description);
        values.put("type", type);
        values.put("receipt_date", receiptDate);
        values.put("receipt_bank", receiptBank);
        values.put("receipt_number", receiptNumber);
        if (branchCode != null)
            values.put("branch_code", branchCode);
        if (accountOwner != null)
            values.put("account_owner", accountOwner);
        if (accountNumber != null)
            values.put("account_number", accountNumber);
        if (bank != null)
            values.put("bank", bank);
        return values;
    }

    /**
     * Any exception while reading keys makes the whole entry come back as null, which listFromJson
     * then leaves out of its result.
     */
    private static Receipt fromJson(JSONObject object) {
        try {
            Receipt receipt = new Receipt();
            // The id is read but not stored
            JsonUtils.getInt(object, "id");
            String date = JsonUtils.getString(object, "receipt_date");
            receipt.receiptDate = date;
            int amount = JsonUtils.getInt(object, "amount");
            receipt.amount = amount;
            String accountOwner = JsonUtils.getString(object, "account_owner");
            receipt.accountOwner = accountOwner;
            String branchCode = JsonUtils.getString(object, "branch_code");
            receipt.branchCode = branchCode;
            String description = JsonUtils.getString(object, "description");
            receipt.description = description;
            String accountNumber = JsonUtils.getString(object, "account_number");
            receipt.accountNumber = accountNumber;
            String pic = JsonUtils.getString(object, "pic");
            receipt.pic = pic;
            String bank = JsonUtils.getString(object, "bank");
            receipt.bank = bank;
            int status = JsonUtils.getInt(object, "status");
            receipt.status = status;
            int type = JsonUtils.getInt(object, "type");
            receipt.type = type;
            String receiptNumber = JsonUtils.getString(object, "receipt_number");
            receipt.receiptNumber = receiptNumber;
            String jdate = JsonUtils.getString(object, "date");
            receipt.date = jdate;
            String bankName = JsonUtils.getString(object, "bank_name");
            receipt.bankName = bankName;
            return receipt;
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Maps type codes 1 to 3 to display labels and any other code to an empty string; getTypeLabel
     * uses the same mapping except for the type 3 text.
     */
    public static String labelForType(int type) {
        switch (type) {
            case 1:
                return "چک ثبت شده";
            case 2:
                return "حواله بانکی";
            case 3:
                return "کارت به کارت";
            default:
                return "";
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Static methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static List<Receipt> listFromJson(JSONArray arr) {
        // Builds one Receipt per array element, skipping elements fromJson returns null for, so an
        // array of three with one bad entry gives a list of two; an exception from the array
        // itself makes the whole result null, and an empty array gives an empty list.
        try {
            List<Receipt> list = new ArrayList<>();
            int len = arr.length();
            for (int i = 0; i < len; ++i) {
                JSONObject jt = arr.getJSONObject(i);
                Receipt r = Receipt.fromJson(jt);
                if (r != null)
                    list.add(r);
            }
            return list;
        } catch (Exception x) {
            return null;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Public
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public String getAccountNumber() {
        // Null is shown as "-" so display code can print it directly; the other text getters below
        // follow the same rule.
        return accountNumber == null ? "-" : accountNumber;
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast appears. For example
     * type 2, amount 500 and receiptBank 0 passes the first two checks and fails the bank check.
     * Empty strings count as missing, like null.
     */
    public boolean validate(Context context) {
        if (type < 1) {
            UiHelper.showToast(context, "روش پرداخت انتخاب نشده است.");
            return false;
        }
        if (amount < 1) {
            UiHelper.showToast(context, "مقدار باید بیشتر از صفر باشد.");
            return false;
        }
        // Type 1 is not checked against receiptBank; it is checked against the typed bank fields
        // below instead.
        if ((this.type == 2 || this.type == 3) && receiptBank < 1) {
            UiHelper.showToast(context, "بانک انتخاب نشده است.");
            return false;
        }
        if (type == 1) {
            if (bank == null || bank.equals("")) {
                UiHelper.showToast(context, "نام بانک وارد نشده است.");
                return false;
            }
            if (branchCode == null || branchCode.equals("")) {
                UiHelper.showToast(context, "کد شعبه وارد نشده است.");
                return false;
            }
            if (accountOwner == null || accountOwner.equals("")) {
                UiHelper.showToast(context, "صاحب حساب وارد نشده است.");
                return false;
            }
            if (accountNumber == null || accountNumber.equals("")) {
                UiHelper.showToast(context, "شماره حساب وارد نشده است.");
                return false;
            }
        }
        if (receiptDate == null || receiptDate.equals("")) {
            // The missing-date message differs for type 1 and for the transfer types.
            UiHelper.showToast(context, (this.type == 1) ? "تاریخ ثبت چک انتخاب نشده است." : "تاریخ ثبت حواله انتخاب نشده است.");
            return false;
        }
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Asynchronous methods
    ////////////////////////////////////////////////////////////////////////////////////////////////


    public static boolean updateStatuses(SparseArray<Boolean> selectedDates, Context context,
                                         final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        final String url = Endpoints.RECEIPTS_AND_CHECKS_URL;
        // Only the String overload does any work; it parses the raw reply and passes a filled
        // ApiResponse to the caller's callback.
        UploadCallback _cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse data) {
            }
            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                try {
                    JSONObject obj = new JSONObject(data);
                    // The assignment stores the server's success flag and branches on it in one
                    // step; a success reply puts the parsed list (possibly null if listFromJson
                    // failed) into result.
                    if (response.success = obj.getBoolean("success")) {
                        JSONArray arr = obj.getJSONArray("result");
                        List<Receipt> list = listFromJson(arr);
                        response.result = list;
                    } else {
                        JSONArray arr = obj.getJSONArray("message");
                        int len = arr.length();
                        for (int i = 0; i < len; ++i) {
                            String m = arr.getString(i);
                            response.messages.add(m);
                        }
                    }
                } catch (Exception x) {
                    response.success = false;
                    response.messages.add(x.getMessage());
                }
                callback.onResult(response);
            }
        };

        // Add parameters
        ContentValues params = new ContentValues();

        // Add company id
        Company company = Company.loadCompany(context);
        // Returning early here means no request is sent and the callback is never called; a true
        // return tells the caller this happened.
        if (company == null) {
            return true;
        }

        params.put("company_id", String.valueOf(company.id));

        // Add token
        User user = User.getCurrentUser(context);
        if (user == null) {
            return true;
        }

        params.put("token", user.token);

        // Add status
        int len = selectedDates.size();
        // Joins the keys whose value is true, with commas only between them: keys 0 true, 1 false
        // and 3 true give "0,3"; if none is true the status sent is an empty string.
        boolean comma = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            if (selectedDates.valueAt(i)) {
                sb.append(comma ? "," : "");
                sb.append(selectedDates.keyAt(i));
                comma = true;
            }
        }
        String st = sb.toString();
        params.put("status", st);

        // Call API
        client.postFormAsync(_cb, url, params, false);
        // False means the request was handed to the client; the outcome arrives later through the
        // callback.
        return false;
    }

    public boolean submit(Context context, final UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        final String url = Endpoints.SUBMIT_CHECK_URL;
        UploadCallback _cb = new UploadCallback() {
            @Override
            public void onResult(ApiResponse data) {
            }

            @Override
            public void onResult(String data) {
                ApiResponse response = new ApiResponse();
                try {
                    JSONObject obj = new JSONObject(data);
                    response.success = obj.getBoolean("success");
                    response.code = JsonUtils.getInt(obj, "code");
                    // For code 403 the server's result string is kept, but a success reply
                    // overwrites it with true on the next step.
                    if (response.code == 403) {
                        response.result = JsonUtils.getString(obj, "result");
                    }
                    if (response.success) {
                        response.result = true;
                    } else {
                        JSONArray arr = obj.getJSONArray("message");

                        int len = arr.length();
                        for (int i = 0; i < len; ++i) {
                            String m = arr.getString(i);
                            response.messages.add(m);
                        }
                    }
                } catch (Exception x) {
                    response.success = false;
                    response.messages.add(x.getMessage());
                }
                callback.onResult(response);
            }

        };

        // Add parameters
        ContentValues params = new ContentValues();

        // Add company id
        Company company = Company.loadCompany(context);
        // Same early return as in updateStatuses: true with no request and no callback.
        if (company == null) {
            return true;
        }
        params.put("company_id", String.valueOf(company.id));

        // Add token
        User user = User.getCurrentUser(context);
        if (user == null) {
            return true;
        }
        params.put("token", user.token);

        UploadInfo receiptInfo = null;
        // Add receipt image
        if (receiptImage != null) {
            ImageFileStore store = new ImageFileStore(context);
            // The image is first saved through ImageFileStore, and the saved file plus its name
            // are what get uploaded.
            receiptInfo = store.saveImage(receiptImage);
        }
        // With no image, or if saving gives no info, both key and file are null and the post goes
        // out with form fields only.
        String receiptKey = receiptInfo != null ? receiptInfo.name : null;
        File receiptFile = receiptInfo != null ? receiptInfo.file : null;

        // Fill form fields
        fillContentValues(params, context);

        // Call API
        client.postFileAsync(_cb, url, receiptKey, receiptFile, params);
        return false;
    }

    public String getAccountOwner() {
        return accountOwner == null ? "-" : accountOwner;
    }

    public int getAmount() {
        return amount;
    }

    public String getBank() {
        return bank == null ? "-" : bank;
    }

    public String getBankName() {
        // Unlike most text getters this returns null as is when the record was not read from JSON.
        return bankName;
    }

    public String getBranchCode() {
        // A branch code of "0" is treated like a missing one and shown as "-".
        return (branchCode == null || branchCode.equals("0")) ? "-" : branchCode;
    }

    public String getDate() {
        // Returns the server-side date from the date key, which is separate from receiptDate and
        // null on locally built records.
        return date;
    }

    public int getType() {
        return type;
    }

    public String getTypeLabel() {
        switch (type) {
            case 1:
                return "چک ثبت شده";
            case 2:
                return "حواله بانکی";
            case 3:
                return "حواله کارت به کارت";
            default:
                return "";
        }
    }

    public String getPic() {
        // Null unless the record came from JSON with a pic key.
        return pic;
    }

    public String getReceiptDate() {
        return receiptDate == null ? "-" : receiptDate;
    }

    public String getDescription() {
        return description == null ? "-" : description;
    }

    public String getReceiptNumber() {
        return receiptNumber == null ? "-" : receiptNumber;
    }

    /**
     * Only status codes 0, 1 and 3 have labels; 2 and any other value give an empty string.
     */
    public String getStatusLabel() {
        switch (status) {
            case 0:
                return "بررسی نشده";
            case 1:
                return "تایید شده";
            case 3:
                return "لغو شده";
            default:
                return "";
        }
    }
}
