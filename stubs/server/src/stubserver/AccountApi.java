/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): log in and out, the logged-in user's profile (User.login, User.refreshProfile,
 * User.logout), registration with its availability checks and the mobile activation code
 * (User.checkUsername/checkEmail/sendMobileCode/postWithValues/verifyMobileCode, Requirement,
 * Category4), password recovery (User.fetchAccount/sendVerificationCode/resetPassword), e-mail
 * confirmation (User.sendEmailCode) and the user's addresses (User.fetchList, Address).
 * The users are seed.json's "account.users"; each entry's "password" is checked and never sent
 * back; a registered user logs in once its mobile is activated. Addresses are "account.addresses",
 * each with its user_id; "account.register_fields" and "account.occupations" are per company_id.
 * A code a real server sends by SMS or e-mail is put in `outbox`, under the mobile or address.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AccountApi {
    private static final Pattern USERNAME = Pattern.compile("^[a-zA-Z0-9]+$");
    private static final Pattern MOBILE = Pattern.compile("^[0-9]{11}$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final StubServer server;
    final JSONArray addresses;
    private final JSONArray registerFields;
    private final JSONArray occupations;
    private final SecureRandom random = new SecureRandom();
    /** The last code sent to each mobile number or e-mail address (what the SMS or mail would carry). */
    public final Map<String, String> outbox = new HashMap<>();
    /** Password reset tokens → user id. */
    private final Map<String, Integer> resetTokens = new HashMap<>();

    public AccountApi(StubServer server) {
        this.server = server;
        JSONObject seed = server.seed("account");
        addresses = StubServer.copy(seed.optJSONArray("addresses") != null ? seed.optJSONArray("addresses") : new JSONArray());
        registerFields = StubServer.copy(seed.optJSONArray("register_fields") != null ? seed.optJSONArray("register_fields") : new JSONArray());
        occupations = StubServer.copy(seed.optJSONArray("occupations") != null ? seed.optJSONArray("occupations") : new JSONArray());
    }

    public void register(StubServer server) {
        server.route("/api/login", this::login);              // LOGIN_URL
        server.route("/api/user/get-user", this::getUser);    // GET_USER_URL
        server.route("/api/user/logout", this::logout);       // LOGOUT_URL
        server.route("/api/register/get-register-fields", this::registerFields);   // GET_REGISTER_FIELDS_URL
        server.route("/api/occupation/get-occupations", this::occupations);        // GET_OCCUPATIONS_URL
        server.route("/api/register/check-username", this::checkUsername);        // CHECK_USERNAME_URL
        server.route("/api/register/check-email", this::checkEmail);               // CHECK_EMAIL_URL
        server.route("/api/register/check-mobile", this::checkMobile);             // CHECK_MOBILE_URL
        server.route("/api/register/register", this::registerUser);                // REGISTER_URL
        server.route("/api/register/activate-mobile", this::activateMobile);       // ACTIVATE_MOBILE_URL
        server.route("/api/login/get-email-mobile-by-username-incomplete", this::contactOf);   // GET_EMAIL_MOBILE_URL
        server.route("/api/login/generate-reset-pass-token", this::resetToken);    // GENERATE_RESET_TOKEN_URL
        server.route("/api/login/reset-pass", this::resetPassword);                // RESET_PASS_URL
        server.route("/api/user/confirm-email", this::confirmEmail);               // CONFIRM_EMAIL_URL
        server.route("/api/user/get-addresses", this::addresses);     // GET_ADDRESSES_URL
        server.route("/api/user/add-user-address", this::addAddress); // ADD_USER_ADDRESS_URL
        server.route("/api/user/edit-address", this::editAddress);    // EDIT_ADDRESS_URL (?id=)
        server.route("/api/user/delete-address", this::deleteAddress);   // DELETE_ADDRESS_URL (?id=)
    }

    /** The logged-in user's addresses. */
    private Object addresses(Request r) throws Exception {
        return addressesOf(r.requireUser());
    }

    public JSONArray addressesOf(Users.User user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i).optInt("user_id") == user.id) out.put(StubServer.copy(addresses.getJSONObject(i)));
        }
        return out;
    }

    /** name, phone, address, state_id, city_id → a new address of the user. */
    private Object addAddress(Request r) throws Exception {
        Users.User user = r.requireUser();
        int id = 1;
        for (int i = 0; i < addresses.length(); i++) id = Math.max(id, addresses.getJSONObject(i).optInt("id") + 1);
        JSONObject a = new JSONObject().put("id", id).put("user_id", user.id).put("company_id", r.companyId())
                .put("zone_id", 0).put("lat", "").put("lan", "").put("creation_id", user.id).put("status", 1);
        addresses.put(fillAddress(a, r));
        return true;
    }

    private Object editAddress(Request r) throws Exception {
        fillAddress(ownAddress(r), r);
        return true;
    }

    private Object deleteAddress(Request r) throws Exception {
        JSONObject a = ownAddress(r);
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i) == a) addresses.remove(i);
        }
        return true;
    }

    /** The address ?id= of the logged-in user. */
    private JSONObject ownAddress(Request r) throws Exception {
        Users.User user = r.requireUser();
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject a = addresses.getJSONObject(i);
            if (a.optInt("id") == r.intParam("id") && a.optInt("user_id") == user.id) return a;
        }
        throw new ApiError("آدرس مورد نظر یافت نشد.");
    }

    /** Checks the form and writes it into a: the name is kept as "username", beside the state and city names. */
    private JSONObject fillAddress(JSONObject a, Request r) throws Exception {
        String name = r.param("name", "").trim(), phone = r.param("phone", "").trim(), text = r.param("address", "").trim();
        if (name.isEmpty() || name.equals("null")) throw new ApiError("نام گیرنده را وارد کنید.");
        if (phone.isEmpty() || phone.equals("null")) throw new ApiError("شماره تماس را وارد کنید.");
        if (text.isEmpty() || text.equals("null")) throw new ApiError("آدرس را وارد کنید.");
        JSONObject state = find(server.seed("company").optJSONArray("states"), r.intParam("state_id"));
        JSONObject city = find(server.seed("company").optJSONArray("cities"), r.intParam("city_id"));
        if (state == null) throw new ApiError("استان را انتخاب کنید.");
        if (city == null || city.optInt("ostan") != state.optInt("id")) throw new ApiError("شهر را انتخاب کنید.");
        return a.put("username", name).put("phone", phone).put("address", text)
                .put("state_id", state.optInt("id")).put("ostan_name", state.optString("name"))
                .put("city_id", city.optInt("id")).put("city_name", city.optString("name"));
    }

    private static JSONObject find(JSONArray items, int id) throws Exception {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).optInt("id") == id) return items.getJSONObject(i);
        }
        return null;
    }

    /** username and password → {token, user}; a new token per login; a registered user only once activated. */
    private Object login(Request r) throws Exception {
        Users.User user = server.users().byUsername(r.param("username", "").trim());
        if (user == null || !user.data.optString("password").equals(r.param("password", "")))
            throw new ApiError("نام کاربری یا رمز عبور اشتباه است.");
        if (!user.data.optBoolean("active", true))
            throw new ApiError("حساب کاربری شما هنوز فعال نشده است. ابتدا شماره موبایل خود را فعال کنید.");
        server.users().login(user);
        return session(user);
    }

    private Object getUser(Request r) throws Exception {
        return session(r.requireUser());
    }

    /** Ends the session of the token sent. */
    private Object logout(Request r) throws Exception {
        server.users().logout(r.requireUser());
        return true;
    }

    /** The reply of login and get-user: the token and the user's profile without the password. */
    JSONObject session(Users.User user) throws Exception {
        JSONObject profile = StubServer.copy(user.data);
        profile.remove("password");
        profile.remove("id");
        profile.remove("active");
        profile.put("user_id", user.id).put("username", user.username);
        return new JSONObject().put("token", user.token).put("user", profile);
    }

    /** The company's registration fields {id, company_id, code, desc, req, req_partner, show}. */
    private Object registerFields(Request r) throws Exception {
        return ofCompany(registerFields, r.companyId());
    }

    /** The company's occupations {id, company_id, name, status}. */
    private Object occupations(Request r) throws Exception {
        return ofCompany(occupations, r.companyId());
    }

    private static JSONArray ofCompany(JSONArray items, int companyId) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optInt("company_id") == companyId) out.put(StubServer.copy(items.getJSONObject(i)));
        }
        return out;
    }

    /** Succeeds while no user has the username. */
    private Object checkUsername(Request r) throws Exception {
        String username = r.param("username", "").trim();
        if (username.isEmpty() || server.users().byUsername(username) != null) throw new ApiError("این نام کاربری قبلا ثبت شده است.");
        return true;
    }

    private Object checkEmail(Request r) throws Exception {
        if (holder("email", r.param("email", "").trim()) != null) throw new ApiError("این ایمیل قبلا ثبت شده است.");
        return true;
    }

    private Object checkMobile(Request r) throws Exception {
        if (holder("mobile", r.param("mobile", "").trim()) != null) throw new ApiError("این شماره موبایل قبلا ثبت شده است.");
        return true;
    }

    /** The user whose field (email, mobile) is value, ignoring case; null for "" or nobody. */
    private Users.User holder(String field, String value) {
        if (value.isEmpty()) return null;
        for (Users.User u : server.users().all()) if (value.equalsIgnoreCase(u.data.optString(field))) return u;
        return null;
    }

    /**
     * A new, not yet active user of the company from the form: the fixed fields, is_partner and one
     * key per field code ("3".."15"); the company's required fields (req or req_partner) must be
     * there. The activation code goes to the mobile.
     */
    private Object registerUser(Request r) throws Exception {
        int company = r.companyId();
        boolean partner = r.intParam("is_partner") == 1;
        String name = r.param("name", "").trim(), username = r.param("username", "").trim();
        String password = r.param("password", ""), email = r.param("email", "").trim(), mobile = r.param("mobile", "").trim();
        if (name.isEmpty()) throw new ApiError("نام را وارد کنید.");
        if (!USERNAME.matcher(username).matches()) throw new ApiError("نام کاربری فقط می‌تواند حروف انگلیسی و عدد باشد.");
        if (server.users().byUsername(username) != null) throw new ApiError("این نام کاربری قبلا ثبت شده است.");
        if (password.length() < 4) throw new ApiError("رمز عبور باید حداقل ۴ حرف باشد.");
        if (!MOBILE.matcher(mobile).matches()) throw new ApiError("شماره موبایل باید ۱۱ رقم باشد.");
        if (holder("mobile", mobile) != null) throw new ApiError("این شماره موبایل قبلا ثبت شده است.");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) throw new ApiError("ایمیل وارد شده معتبر نیست.");
        if (holder("email", email) != null) throw new ApiError("این ایمیل قبلا ثبت شده است.");
        String nationalCode = r.param("11", "").trim();
        if (!nationalCode.isEmpty() && !nationalCode.matches("[0-9]{10}")) throw new ApiError("کد ملی باید ۱۰ رقم باشد.");

        JSONArray fields = ofCompany(registerFields, company);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            if (!(partner ? f.optBoolean("req_partner") : f.optBoolean("req"))) continue;
            int code = f.optInt("code");
            String value = r.param(code == 1 ? "email" : code == 2 ? "mobile" : String.valueOf(code), "").trim();
            boolean missing = value.isEmpty() || (code == 6 && !value.matches("[23]")) || ((code == 7 || code == 9) && value.equals("0"))
                    || (code == 10 && r.intParam("7") == 0);
            if (missing) throw new ApiError("فیلد «" + label(code) + "» الزامی است.");
        }

        JSONObject companySeed = find(server.seed("company").optJSONArray("companies"), company);
        JSONObject data = new JSONObject().put("password", password).put("company_id", company)
                .put("name", name).put("email", email).put("mobile", mobile)
                .put("phone", r.param("3", "")).put("office", r.param("4", "")).put("postal_code", r.param("5", ""))
                .put("gender", r.intParam("6")).put("city", r.intParam("7")).put("birthday", r.param("8", ""))
                .put("occupation_id", r.intParam("9")).put("address", r.param("10", "")).put("melli_code", nationalCode)
                .put("phone2", r.param("12", "")).put("phone3", r.param("13", "")).put("method_acquainting", r.param("14", ""))
                .put("reagent_code", r.param("15", "")).put("description", "").put("pic", "")
                .put("role_id", companySeed == null ? 2 : Integer.parseInt(companySeed.optString(partner ? "setting_partner_role" : "setting_user_role", "2")))
                .put("active", false);
        server.users().add(username, data);
        outbox.put(mobile, code());
        return true;
    }

    private static String label(int code) {
        String[] labels = {"", "ایمیل", "موبایل", "تلفن", "محل کار", "کد پستی", "جنسیت", "شهر", "تاریخ تولد", "شغل",
                "آدرس", "کد ملی", "تلفن ۲", "تلفن ۳", "نحوه آشنایی", "کد معرف"};
        return code > 0 && code < labels.length ? labels[code] : String.valueOf(code);
    }

    /** mobile and the code sent to it → the user who registered with it is active. */
    private Object activateMobile(Request r) throws Exception {
        String mobile = r.param("mobile", "").trim();
        Users.User user = holder("mobile", mobile);
        String sent = outbox.get(mobile);
        if (user == null || sent == null || !sent.equals(r.param("code", "").trim())) throw new ApiError("کد فعال‌سازی اشتباه است.");
        user.data.put("active", true);
        outbox.remove(mobile);
        return true;
    }

    /** username → the user's e-mail and mobile, partly hidden ("" when the user has none). */
    private Object contactOf(Request r) throws Exception {
        Users.User user = server.users().byUsername(r.param("username", "").trim());
        if (user == null) throw new ApiError("کاربری با این نام کاربری یافت نشد.");
        String email = user.data.optString("email"), mobile = user.data.optString("mobile");
        int at = email.indexOf('@');
        return new JSONObject()
                .put("email", at > 2 ? email.substring(0, 2) + "***" + email.substring(at) : email)
                .put("mobile", mobile.length() > 7 ? mobile.substring(0, 4) + "***" + mobile.substring(mobile.length() - 4) : mobile);
    }

    /** username and code_type (1 e-mail, 2 SMS) → a reset code sent to that address. */
    private Object resetToken(Request r) throws Exception {
        Users.User user = server.users().byUsername(r.param("username", "").trim());
        if (user == null) throw new ApiError("کاربری با این نام کاربری یافت نشد.");
        String to = user.data.optString(r.intParam("code_type") == 1 ? "email" : "mobile");
        if (to.isEmpty()) throw new ApiError("برای این حساب راه بازیابی ثبت نشده است.");
        String token = code();
        resetTokens.values().removeIf(id -> id == user.id);
        resetTokens.put(token, user.id);
        outbox.put(to, token);
        return true;
    }

    /** reset_token and the new password → the password is changed; the token works once. */
    private Object resetPassword(Request r) throws Exception {
        Integer id = resetTokens.get(r.param("reset_token", "").trim());
        if (id == null) throw new ApiError("کد بازیابی اشتباه است.");
        String password = r.param("password", "");
        if (password.length() < 4) throw new ApiError("رمز عبور باید حداقل ۴ حرف باشد.");
        resetTokens.remove(r.param("reset_token", "").trim());
        server.users().byId(id).data.put("password", password);
        return true;
    }

    /** The logged-in user's e-mail → a confirmation code sent to it; the address is kept as to be confirmed. */
    private Object confirmEmail(Request r) throws Exception {
        Users.User user = r.requireUser();
        String email = r.param("email", "").trim();
        if (!EMAIL.matcher(email).matches()) throw new ApiError("ایمیل وارد شده معتبر نیست.");
        Users.User other = holder("email", email);
        if (other != null && other != user) throw new ApiError("این ایمیل قبلا ثبت شده است.");
        user.data.put("email", email).put("email_confirmed", false);
        outbox.put(email, code());
        return true;
    }

    /** A five-digit code, as the app's five boxes take. */
    private String code() {
        return String.valueOf(10000 + random.nextInt(90000));
    }
}
