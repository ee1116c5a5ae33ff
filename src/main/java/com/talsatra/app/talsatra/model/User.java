/*
 * Holds a user's profile, converts it to and from JSON, stores it in preferences and wraps the
 * account-related server calls. Each request method puts the company id into form values, adding
 * the stored user's token for session calls, and posts them through ApiClient. A wrapper callback
 * then builds one ApiResponse from the raw reply and hands it to the caller. The stored user is
 * shared state: login and refreshProfile save it, getCurrentUser reads it back, and logout
 * overwrites it with an empty user. submitPayment, fetchList and fetchDetails also call logout on
 * ActivityMain when a reply is coded 403.
 */
package com.talsatra.app.talsatra.model;

import android.content.ContentValues;
import android.content.Context;

import co.ronash.pushe.Pushe;

import com.talsatra.app.talsatra.constant.Endpoints;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.network.ApiClient;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.fragment.CategoryFragment;
import com.talsatra.app.talsatra.fragment.MainFragment;
import com.talsatra.app.talsatra.view.activity.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public fields mirror the server's user object field by field. fromJsonObject reads them, and
 * toJson writes them back, using the same snake_case keys.
 */
public class User extends BaseModel {
    /**
     * Zero marks the empty user that logout stores. getCurrentUser treats it as no user, and
     * isLoggedIn also requires it to be positive.
     */
    public int userId;
    public String mobile;
    public String phone;
    public String address;
    public int occupationId;
    public int city;
    public int gender;
    public String postalCode;
    public int birthday;
    public String office;
    public String description;
    public String melliCode;
    public String phone2;
    public String phone3;
    public String methodAcquainting;
    public String username;
    public String name;
    public String email;
    public String pic;
    /**
     * Session token sent as the "token" form field by the calls that need a signed-in user. In
     * login and refreshProfile replies it sits beside the user object rather than inside it, so
     * those calls copy it in before saving.
     */
    public String token;
    public int roleId;

    /**
     * Any exception, such as malformed text, yields null, so getCurrentUser treats an unreadable
     * preference the same as an absent user.
     */
    public static User fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            return fromJsonObject(json);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads each field through JsonUtils with the same keys toJson writes, so save followed by
     * getCurrentUser gives back the same user. Any exception while reading yields null, never a
     * partly filled user.
     */
    public static User fromJsonObject(JSONObject json) {
        try {
            User user = new User();
            user.userId = JsonUtils.getInt(json, "user_id");
            user.mobile = JsonUtils.getString(json, "mobile");
            user.phone = JsonUtils.getString(json, "phone");
            user.address = JsonUtils.getString(json, "address");
            user.occupationId = JsonUtils.getInt(json, "occupation_id");
            user.city = JsonUtils.getInt(json, "city");
            user.gender = JsonUtils.getInt(json, "gender");
            user.postalCode = JsonUtils.getString(json, "postal_code");
            user.birthday = JsonUtils.getInt(json, "birthday");
            user.office = JsonUtils.getString(json, "office");
            user.description = JsonUtils.getString(json, "description");
            user.melliCode = JsonUtils.getString(json, "melli_code");
            user.phone2 = JsonUtils.getString(json, "phone2");
            user.phone3 = JsonUtils.getString(json, "phone3");
            user.methodAcquainting = JsonUtils.getString(json, "method_acquainting");
            user.username = JsonUtils.getString(json, "username");
            user.name = JsonUtils.getString(json, "name");
            user.email = JsonUtils.getString(json, "email");
            user.pic = JsonUtils.getString(json, "pic");
            user.token = JsonUtils.getString(json, "token");
            user.roleId = JsonUtils.getInt(json, "role_id");
            return user;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Posts amount and bankModuleId with the stored token and company id to the charge-credit
     * endpoint. On success the reply's result object goes through UserParser and its result
     * becomes response.result. Both numbers are sent as strings: amount 2500.0 becomes "2500.0"
     * and bank module 3 becomes "3".
     */
    public static void submitPayment(double amount, int bankModuleId, Context context, UploadCallback
            callback) {
        // Final copies let the anonymous callback below read the context and the caller's callback
        // when the reply arrives, after this method has returned.
        final Context contextReference = context;
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.CHARGE_CREDIT_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    // A reply that is not a JSON object, or has no boolean success, throws here.
                    // The catch below then turns it into a failed response carrying the exception
                    // message.
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    // code is read on every reply, so a 403 calls logout whether success is true
                    // or false.
                    response.code = JsonUtils.getInt(json, "code");
                    // 403: the server rejected the session
                    if (response.code == 403) {
                        // When a 403 can arrive, the context must be an ActivityMain. Any other
                        // context throws on this cast, the catch turns the response into a
                        // failure, and logout is never called. After logout the
                        // reply is still parsed, so the caller gets a response either way.
                        final ActivityMain activity = (ActivityMain) contextReference;
                        activity.logout();
                    }
                    if (response.success) {
                        // getJSONObject throws when result is missing or not an object, so such a
                        // reply ends in the catch as a failure even though success was true.
                        JSONObject jsonResult = json.getJSONObject("result");
                        UserParser parser = UserParser.fromJson(jsonResult);
                        response.result = parser.result;
                    } else {
                        // Failure replies carry message as an array of strings. For example,
                        // {"success":false,"message":["a","b"]} gives messages ["a","b"] in that
                        // order.
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    // Overrides any success already read from the reply, so a reply that said true
                    // but could not be fully parsed reaches the caller as a failure.
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                // Every path through onResult(String) ends here. The caller gets exactly one
                // ApiResponse per reply, and parse errors arrive as messages.
                callbackReference.onResult(response);
            }

            // Left empty: this wrapper only turns the raw reply string into an ApiResponse and
            // forwards it to the caller's callback.
            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        // Without a stored user the method returns before posting, and the caller's callback is
        // never invoked. Callers must not wait on it in that case.
        if (getCurrentUser(context) == null)
            return;
        // getCurrentUser parses the stored preference again on this second call rather than
        // reusing the earlier result.
        params.put("token", getCurrentUser(context).token);
        params.put("amount", String.valueOf(amount));
        params.put("bank_module_id", String.valueOf(bankModuleId));
        // The reply is handled in containerCallback.onResult(String), which builds the ApiResponse
        // passed to the caller.
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Posts factorId with the stored token and company id to the endpoint in
     * Endpoints.CANCEL_FACTOR_URL. On success the result is the reply's result object parsed by
     * Factor.fromJson. Unlike submitPayment, code 403 gets no special handling here. Without a
     * stored user nothing is sent and the callback is not called.
     */
    public static void requestFactor(int factorId, Context context, UploadCallback callback) {
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.CANCEL_FACTOR_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        // getJSONObject throws if result is absent, sending the reply to the
                        // failure path.
                        response.result = Factor.fromJson(json.getJSONObject("result"));
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        if (getCurrentUser(context) == null)
            return;
        params.put("token", getCurrentUser(context).token);
        params.put("factor_id", String.valueOf(factorId));
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Adds company_id to the caller's values and posts them to the registration endpoint. The
     * passed ContentValues is therefore changed, and any company_id the caller set is replaced.
     * Success carries no result; only success and, on failure, the server messages are filled in.
     */
    public static void postWithValues(ContentValues values, Context context, UploadCallback
            callback) {
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.REGISTER_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    // A reply such as {"success":true} is enough here, because result is never
                    // read.
                    response.success = json.getBoolean("success");
                    if (!response.success) {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        values.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, values, false);
    }

    /**
     * Requests the stored user's addresses; on success response.result is the list
     * Address.listFromJson builds from the result array. A reply coded 403 also calls logout on
     * the context, which must then be an ActivityMain.
     */
    public static void fetchList(Context context, UploadCallback callback) {
        final Context contextReference = context;
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_ADDRESSES_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    response.code = JsonUtils.getInt(json, "code");
                    if (response.code == 403) {
                        final ActivityMain activity = (ActivityMain) contextReference;
                        activity.logout();
                    }
                    if (response.success) {
                        // Here result must be a JSON array, not an object. An object or a missing
                        // key throws and becomes a failure.
                        JSONArray jsonResult = json.getJSONArray("result");
                        response.result = Address.listFromJson(jsonResult);
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        // The user is loaded once and reused for the token. Without one, nothing is sent and the
        // callback is not called.
        User user = getCurrentUser(context);
        if (user == null)
            return;
        ContentValues values = new ContentValues();
        values.put("token", user.token);
        values.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, values, false);
    }

    /**
     * Sends the given email with the stored token to the confirm-email endpoint. Success carries
     * no result. Without a stored user nothing is sent and the callback is not called.
     */
    public static void sendEmailCode(Context context, String email, UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        final UploadCallback callbackReference = callback;
        String url = Endpoints.CONFIRM_EMAIL_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (!response.success) {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        if (getCurrentUser(context) == null)
            return;
        params.put("token", getCurrentUser(context).token);
        params.put("email", email);
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Needs no session: posts the username, codeType and company id to the reset-token endpoint.
     * It reports only success or the server messages.
     */
    public static void sendVerificationCode(String username, int codeType, Context context,
                                            UploadCallback callback) {
        final UploadCallback callbackReference = callback;
        String url = Endpoints.GENERATE_RESET_TOKEN_URL;
        final ApiClient client = new ApiClient(context);
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (!response.success) {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues values = new ContentValues();
        values.put("username", username);
        // codeType goes in as an Integer rather than through String.valueOf, as submitPayment does
        // with its numbers.
        values.put("code_type", codeType);
        values.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, values, false);
    }

    /**
     * Posts the email with the company id but no token, so it can run before login. Success sets
     * result to Boolean.TRUE; failure leaves result untouched and fills messages.
     */
    public static void checkEmail(String email, Context context, UploadCallback callback) {
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.CHECK_EMAIL_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        response.result = Boolean.TRUE;
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        params.put("email", email);
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Posts mobile and code to the activate-mobile endpoint without a token. Success sets result
     * to true, which autoboxes to Boolean as in checkEmail and checkUsername.
     */
    public static void verifyMobileCode(String mobile, String code, Context context,
                                        UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        final UploadCallback callbackReference = callback;
        String url = Endpoints.ACTIVATE_MOBILE_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        response.result = true;
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        values.put("mobile", mobile);
        values.put("code", code);
        client.postFormAsync(containerCallback, url, values, false);
    }

    // A stored user with id 0 counts as no user
    public static User getCurrentUser(Context context) {
        // Reads the saved JSON string from the talsatra_app preferences under the key user. The
        // value is cast to String, so that preference must hold a string. Every call parses it
        // anew, so a save is seen by the next call.
        String jsonString = (String) UiHelper.getPreference(context, "talsatra_app",
                "user", 1);
        User u = User.fromJson(jsonString);
        // Example: after logout the stored JSON holds user_id 0, so this returns null and
        // isLoggedIn reports false.
        if ((u != null) && (u.userId == 0)) {
            return null;
        }
        return u;
    }

    /**
     * Builds the JSON that save stores, using the same keys fromJsonObject reads. JSONObject.put
     * with a null value removes the key rather than storing null, so unset string fields are
     * simply absent. Any exception yields null.
     */
    private String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("mobile", mobile);
            json.put("phone", phone);
            json.put("address", address);
            json.put("occupation_id", occupationId);
            json.put("city", city);
            json.put("gender", gender);
            json.put("postal_code", postalCode);
            json.put("birthday", birthday);
            json.put("office", office);
            json.put("description", description);
            json.put("melli_code", melliCode);
            json.put("phone2", phone2);
            json.put("phone3", phone3);
            json.put("method_acquainting", methodAcquainting);
            json.put("username", username);
            json.put("name", name);
            json.put("email", email);
            json.put("pic", pic);
            json.put("token", token);
            json.put("role_id", roleId);
            return json.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fetches the profile with the stored token. It then copies the reply's separate token into
     * the parsed user and saves it, so later getCurrentUser calls see both the fresh profile and
     * the fresh token. The saved user is also the response result.
     */
    public static void refreshProfile(Context context, UploadCallback callback) {
        final Context contextReference = context;
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_USER_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        JSONObject jsonResult = json.getJSONObject("result");
                        // getString throws if the reply has no token, so a profile without a new
                        // token is never saved.
                        String newToken = jsonResult.getString("token");
                        JSONObject jsonUser = jsonResult.getJSONObject("user");
                        // fromJsonObject returns null on a parse error. The next assignment then
                        // throws, and the catch reports failure without saving anything.
                        User user = User.fromJsonObject(jsonUser);
                        user.token = newToken;
                        // Saving happens before the caller's callback runs, so the caller can read
                        // the new state through getCurrentUser at once.
                        user.save(contextReference);
                        response.result = user;
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        User user = getCurrentUser(context);
        if (user == null)
            return;
        ContentValues params = new ContentValues();
        params.put("token", user.token);
        params.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Posts mobile with the company id but no token to the check-mobile endpoint. Success sets
     * result to true.
     */
    public static void sendMobileCode(String mobile, Context context, UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        final UploadCallback callbackReference = callback;
        String url = Endpoints.CHECK_MOBILE_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        response.result = true;
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues values = new ContentValues();
        values.put("company_id", Company.loadCompanyId(context));
        values.put("mobile", mobile);
        client.postFormAsync(containerCallback, url, values, false);
    }

    /**
     * Posts resetToken and the new password to the reset endpoint without a session token. Only
     * success or the server messages come back.
     */
    public static void resetPassword(String password, String resetToken, Context context,
                                     UploadCallback callback) {
        final UploadCallback callbackReference = callback;
        String url = Endpoints.RESET_PASS_URL;
        final ApiClient client = new ApiClient(context);
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (!response.success) {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues values = new ContentValues();
        values.put("reset_token", resetToken);
        values.put("password", password);
        values.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, values, false);
    }

    /**
     * Fetches the stored user's credit; on success result is the Credit parsed from the result
     * object. Like fetchList, it calls logout on the context, cast to ActivityMain, when the reply
     * is coded 403. The response is still delivered afterwards.
     */
    public static void fetchDetails(Context context, UploadCallback callback) {
        final Context contextReference = context;
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_CREDIT_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    response.code = JsonUtils.getInt(json, "code");
                    if (response.code == 403) {
                        final ActivityMain activity = (ActivityMain) contextReference;
                        activity.logout();
                    }
                    if (response.success) {
                        JSONObject jsonResult = json.getJSONObject("result");
                        response.result = Credit.fromJson(jsonResult);
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        // Without a stored user the method returns before posting and the callback is never
        // called.
        User user = getCurrentUser(context);
        ContentValues params = new ContentValues();
        if (user == null)
            return;
        params.put("token", user.token);
        params.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Posts the username with the company id; success sets result to Boolean.TRUE.
     */
    public static void checkUsername(String username, Context context, UploadCallback callback) {
        final UploadCallback callbackReference = callback;

        ApiClient client = new ApiClient(context);
        String url = Endpoints.CHECK_USERNAME_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        response.result = Boolean.TRUE;
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        params.put("username", username);
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Posts the credentials. On success it parses the user, attaches the token returned beside it,
     * saves the user to preferences and returns it as the result. The save comes before the
     * callback, so isLoggedIn is already true when the caller is told.
     */
    public static void login(String username, String password, Context context,
                             UploadCallback callback) {
        final UploadCallback callbackReference = callback;
        ApiClient client = new ApiClient(context);
        String url = Endpoints.LOGIN_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        JSONObject jsonResult = json.getJSONObject("result");
                        String token = jsonResult.getString("token");
                        JSONObject jsonUser = jsonResult.getJSONObject("user");
                        User user = User.fromJsonObject(jsonUser);
                        user.token = token;
                        // context is the method parameter. It is effectively final, so the
                        // anonymous class may read it.
                        user.save(context);
                        response.result = user;
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("username", username);
        params.put("password", password);
        params.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * getCurrentUser already turns id 0 into null. The extra check also rejects negative ids, so a
     * stored user_id of -1 reads as logged out.
     */
    public static boolean isLoggedIn(Context context) {
        User user = User.getCurrentUser(context);
        return ((user != null) && (user.userId > 0));
    }

    /**
     * Sends the logout request and clears local state straight away, without waiting for the
     * reply. Local logout therefore happens whatever the server answers, and the callback only
     * reports that answer.
     */
    public static void logout(Context context, UploadCallback callback) {
        final UploadCallback callbackReference = callback;
        ApiClient client = new ApiClient(context);
        String url = Endpoints.LOGOUT_URL;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (!response.success) {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                callbackReference.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("company_id", Company.loadCompanyId(context));
        // The token is read here, before the empty user is saved below; the other order would send
        // no token. Without a stored user the request is still sent, just without a token.
        if (getCurrentUser(context) != null) {
            params.put("token", getCurrentUser(context).token);
        }
        client.postFormAsync(containerCallback, url, params, false);
        // Overwrite the stored user with an empty one and drop cached state
        User user = new User();
        user.save(context);
        // Marks UserOrder's cache as not loaded and clears the static data held by MainFragment
        // and CategoryFragment, so data loaded in this session is fetched again.
        UserOrder.cacheLoaded = false;
        MainFragment.homeData = null;
        MainFragment.menuItems = null;
        MainFragment.categories = null;
        CategoryFragment.cachedCategories = null;
        // Re-initializes Pushe and turns its notifications off for this context.
        Pushe.initialize(context, false);
        Pushe.setNotificationOff(context);
    }

    /**
     * Needs no session: posts the username with the company id. On success the result is the
     * ContactInfo parsed from the result object, with the queried username set as its display
     * name.
     */
    public static void fetchAccount(String username, Context context, UploadCallback callback) {
        ApiClient client = new ApiClient(context);
        String url = Endpoints.GET_EMAIL_MOBILE_URL;

        final UploadCallback originalCallback = callback;
        UploadCallback containerCallback = new UploadCallback() {
            @Override
            public void onResult(String result) {
                ApiResponse response = new ApiResponse();

                try {
                    JSONObject json = new JSONObject(result);
                    response.success = json.getBoolean("success");
                    if (response.success) {
                        // getJSONObject throws if result is missing, turning the reply into a
                        // failure.
                        ContactInfo account = ContactInfo.parse(json.getJSONObject("result"));
                        // username is read inside the anonymous class, so it must stay effectively
                        // final in this method.
                        account.setDisplayName(username);
                        response.result = account;
                    } else {
                        JSONArray messages = json.getJSONArray("message");
                        int count = messages.length();
                        for (int i = 0; i < count; i++) {
                            String message = messages.getString(i);
                            response.messages.add(message);
                        }
                    }
                } catch (Exception ex) {
                    response.success = false;
                    response.messages.add(ex.getMessage());
                }
                originalCallback.onResult(response);
            }

            @Override
            public void onResult(ApiResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put("username", username);
        params.put("company_id", Company.loadCompanyId(context));
        client.postFormAsync(containerCallback, url, params, false);
    }

    /**
     * Stores this user as JSON under the key user in the talsatra_app preferences, where
     * getCurrentUser reads it. If toJson fails it returns null, and that null is what gets stored.
     */
    public void save(Context context) {
        String json = toJson();
        UiHelper.putPreference(context, "talsatra_app", "user", json, 1);
    }
}
