/*
 * Names server calls as static strings, so request code picks an address by field instead of
 * spelling out a path. The class has no methods or constructor of its own, and each value is a
 * complete URL that is read as is. No API entry ends in a slash, unlike PRICE_LIST_FILES_URL.
 * Several field names differ from the last path segment they point to, so search by path when
 * tracing a call to the server.
 */
package com.talsatra.app.talsatra.constant;

/**
 * Absolute URLs for every API call. All of them share one https host and the /api/ prefix, so
 * moving to another host means editing every entry. Images and attachments are not built from
 * these constants; the adapters join them to a separate files host. The price-list file alone is
 * joined to PRICE_LIST_FILES_URL, a host of its own. The fields are public static
 * but not final, so any code can reassign a URL at runtime, and every later read sees the new
 * value. Entries are not ordered by feature. Related calls share the path segment after /api/
 * (register, login, user, cart, product, send-cart, static-page, and so on), and groups are
 * interleaved throughout the class.
 */
public class Endpoints {

    /**
     * One of six calls under register/, along with CHECK_MOBILE_URL, ACTIVATE_MOBILE_URL,
     * CHECK_USERNAME_URL, GET_REGISTER_FIELDS_URL and REGISTER_URL.
     */
    public static String CHECK_EMAIL_URL = "https://api.printshop.example/api/register/check-email";
    /**
     * The send-type/ path repeats send-type in its last segment. Its sibling
     * GET_ADDRESS_SEND_TYPE_URL sits at the end of the class.
     */
    public static String SEND_TYPE_CATEGORY_URL = "https://api.printshop.example/api/send-type/get-send-type-category-send-type";
    public static String CHECK_MOBILE_URL = "https://api.printshop.example/api/register/check-mobile";
    /**
     * Lives under order/ beside SUBMIT_ORDER_URL and CALCULATE_ORDER_PRICE_URL, not under cart/,
     * and its segment says basket rather than cart.
     */
    public static String CHECK_DISCOUNT_URL = "https://api.printshop.example/api/order/check-discount-for-basket";
    public static String ACTIVATE_MOBILE_URL = "https://api.printshop.example/api/register/activate-mobile";
    /**
     * GET_DYNAMIC_PRICE_URL repeats this string with /get added, so reassigning this field leaves
     * that one unchanged.
     */
    public static String DYNAMIC_PRICE_URL = "https://api.printshop.example/api/dynamic-price";
    public static String GET_USER_URL = "https://api.printshop.example/api/user/get-user";
    public static String GET_DYNAMIC_PRICE_URL = "https://api.printshop.example/api/dynamic-price/get";
    public static String GET_ADDRESSES_URL = "https://api.printshop.example/api/user/get-addresses";
    /**
     * Shares user-receipts/ with RECEIPTS_AND_CHECKS_URL only.
     */
    public static String SUBMIT_CHECK_URL = "https://api.printshop.example/api/user-receipts/submit-check";
    public static String DASHBOARD_DATA_URL = "https://api.printshop.example/api/user/dashboard-data";
    public static String RECEIPTS_AND_CHECKS_URL = "https://api.printshop.example/api/user-receipts/receipts-and-checks";
    /**
     * The factor calls under user/ are this one, GET_FACTOR_DETAIL_URL and CANCEL_FACTOR_URL.
     */
    public static String GET_FACTORS_URL = "https://api.printshop.example/api/user/get-factors";
    /**
     * First of four send-cart/ calls, along with PAY_SEND_CART_URL, GET_USER_SEND_CARTS_URL and
     * GET_SEND_CART_DETAILS_URL.
     */
    public static String CREATE_SEND_CART_URL = "https://api.printshop.example/api/send-cart/create-send-cart";
    public static String GET_FACTOR_DETAIL_URL = "https://api.printshop.example/api/user/get-factor-detail";
    public static String PAY_SEND_CART_URL = "https://api.printshop.example/api/send-cart/pay-send-cart";
    /**
     * The ask-price calls sit under user/ rather than a path of their own: list, create, reply and
     * detail.
     */
    public static String GET_ASK_PRICES_URL = "https://api.printshop.example/api/user/get-ask-prices";
    public static String GET_USER_SEND_CARTS_URL = "https://api.printshop.example/api/send-cart/get-user-send-carts";
    public static String CREATE_ASK_PRICE_URL = "https://api.printshop.example/api/user/create-ask-price";
    /**
     * Its last segment is only get-details; the send-cart part is the segment before it.
     */
    public static String GET_SEND_CART_DETAILS_URL = "https://api.printshop.example/api/send-cart/get-details";
    public static String REPLY_ASK_PRICE_URL = "https://api.printshop.example/api/user/reply-ask-price";
    /**
     * Shares product-special/ with GET_SPECIAL_CATEGORIES_URL and GET_SPECIAL_OPTIONS_URL.
     */
    public static String ACCEPT_OFFER_URL = "https://api.printshop.example/api/product-special/accept-offer";
    public static String GET_SPECIAL_CATEGORIES_URL = "https://api.printshop.example/api/product-special/get-special-categories";
    public static String GET_SPECIAL_OPTIONS_URL = "https://api.printshop.example/api/product-special/get-special-options";
    public static String GET_ASK_PRICE_DETAIL_URL = "https://api.printshop.example/api/user/get-ask-price-detail";
    /**
     * Ticket list, create, reply and detail are under user/, while GET_DEPARTMENTS_URL is the one
     * call under ticket/.
     */
    public static String GET_TICKETS_URL = "https://api.printshop.example/api/user/get-tickets";
    public static String CREATE_TICKET_URL = "https://api.printshop.example/api/user/create-ticket";
    public static String REPLY_TICKET_URL = "https://api.printshop.example/api/user/reply-ticket";
    public static String GET_TICKET_DETAIL_URL = "https://api.printshop.example/api/user/get-ticket-detail";
    public static String GET_TRANSACTIONS_URL = "https://api.printshop.example/api/user/get-transactions";
    public static String GET_CREDIT_URL = "https://api.printshop.example/api/user/get-credit";
    /**
     * Its path under login/ ends in get-email-mobile-by-username-incomplete, which is longer than
     * the field name suggests.
     */
    public static String GET_EMAIL_MOBILE_URL = "https://api.printshop.example/api/login/get-email-mobile-by-username-incomplete";
    /**
     * Together with RESET_PASS_URL, this forms the password-reset pair under login/.
     */
    public static String GENERATE_RESET_TOKEN_URL = "https://api.printshop.example/api/login/generate-reset-pass-token";
    public static String RESET_PASS_URL = "https://api.printshop.example/api/login/reset-pass";
    public static String SUBMIT_ORDER_URL = "https://api.printshop.example/api/order/submit-order";
    public static String CALCULATE_ORDER_PRICE_URL = "https://api.printshop.example/api/order/calculate-order-price";
    public static String GET_SLIDE_SHOWS_URL = "https://api.printshop.example/api/slide-show/get-slide-shows";
    /**
     * Sits under user/, not beside LOGIN_URL under login.
     */
    public static String LOGOUT_URL = "https://api.printshop.example/api/user/logout";
    /**
     * First of five static-page/ calls, along with pages-and-counts, articles, news and templates,
     * mixed in among user/ entries.
     */
    public static String GET_PAGE_URL = "https://api.printshop.example/api/static-page/get-page";
    public static String CONFIRM_EMAIL_URL = "https://api.printshop.example/api/user/confirm-email";
    public static String GET_PAGES_AND_COUNTS_URL = "https://api.printshop.example/api/static-page/get-pages-and-counts";
    /**
     * Notification count, notification list and the read flag are three separate user/ calls.
     */
    public static String GET_NOTIFICATION_COUNT_URL = "https://api.printshop.example/api/user/get-notification-count";
    public static String GET_ARTICLES_URL = "https://api.printshop.example/api/static-page/get-articles";
    public static String GET_NOTIFICATIONS_URL = "https://api.printshop.example/api/user/get-notifications";
    public static String GET_NEWS_URL = "https://api.printshop.example/api/static-page/get-news";
    public static String SET_NOTIFICATION_READ_URL = "https://api.printshop.example/api/user/set-notification-read";
    public static String GET_TEMPLATES_URL = "https://api.printshop.example/api/static-page/get-templates";
    public static String SET_DEVICE_URL = "https://api.printshop.example/api/user/set-device";
    public static String GET_OCCUPATIONS_URL = "https://api.printshop.example/api/occupation/get-occupations";
    public static String CHARGE_CREDIT_URL = "https://api.printshop.example/api/user/charge-credit";
    /**
     * The path is search-company/search, the only call under that segment.
     */
    public static String SEARCH_COMPANY_URL = "https://api.printshop.example/api/search-company/search";
    public static String CANCEL_FACTOR_URL = "https://api.printshop.example/api/user/cancel-factor";
    /**
     * States and cities share the city/ segment; GET_CITIES_URL is two lines below.
     */
    public static String GET_STATES_URL = "https://api.printshop.example/api/city/get-states";
    public static String GET_DEPARTMENTS_URL = "https://api.printshop.example/api/ticket/get-departments";
    public static String GET_CITIES_URL = "https://api.printshop.example/api/city/get-cities";
    public static String GET_GALLERY_CATEGORIES_URL = "https://api.printshop.example/api/image-gallery/get-gallery-categories";
    /**
     * The only path with a version suffix, -v2, in its last segment.
     */
    public static String GET_MENUS_URL = "https://api.printshop.example/api/product/get-menus-v2";
    public static String GET_GALLERY_IMAGES_URL = "https://api.printshop.example/api/image-gallery/get-gallery-images";
    public static String GET_CATEGORIES_AND_PRODUCTS_URL = "https://api.printshop.example/api/product/get-categories-and-products";
    public static String CREATE_FEEDBACK_URL = "https://api.printshop.example/api/feedback/create-feedback";
    public static String GET_PRODUCT_URL = "https://api.printshop.example/api/product/get-product";
    /**
     * Both bank calls are under bank/: this one and GET_OFFLINE_BANKS_URL.
     */
    public static String GET_BANKS_URL = "https://api.printshop.example/api/bank/get-banks";
    public static String PRODUCT_GALLERY_URL = "https://api.printshop.example/api/product/product-gallery";
    public static String GET_OFFLINE_BANKS_URL = "https://api.printshop.example/api/bank/get-offline-banks";
    /**
     * File validation is a product/ call, as are UPLOAD_FILE_OPTION_URL, REMOVE_FILE_OPTION_URL
     * and UPLOAD_BANNER_IMAGE_URL.
     */
    public static String VALIDATE_FILE_URL = "https://api.printshop.example/api/product/validate-file";
    /**
     * First of eight cart/ calls, which are interleaved with product/ and company/ entries down to
     * GET_USER_PAID_CART_DETAIL_URL.
     */
    public static String GET_CART_COUNT_URL = "https://api.printshop.example/api/cart/get-cart-count";
    public static String UPLOAD_FILE_OPTION_URL = "https://api.printshop.example/api/product/upload-file-option";
    public static String GET_USER_CART_URL = "https://api.printshop.example/api/cart/get-user-cart";
    public static String REMOVE_FILE_OPTION_URL = "https://api.printshop.example/api/product/remove-file-option";
    /**
     * The path word order is user-delete-order; UPDATE_USER_ORDER_URL likewise uses
     * user-update-order.
     */
    public static String DELETE_USER_ORDER_URL = "https://api.printshop.example/api/cart/user-delete-order";
    public static String UPLOAD_BANNER_IMAGE_URL = "https://api.printshop.example/api/product/upload-banner-image";
    public static String UPDATE_USER_ORDER_URL = "https://api.printshop.example/api/cart/user-update-order";
    public static String GET_CATEGORY_PARENTS_URL = "https://api.printshop.example/api/product/get-category-parents";
    public static String SUBMIT_CART_URL = "https://api.printshop.example/api/cart/submit-cart";
    /**
     * The path ends in calculate-banner-order-price, which includes order although the name leaves
     * it out.
     */
    public static String CALCULATE_BANNER_PRICE_URL = "https://api.printshop.example/api/product/calculate-banner-order-price";
    public static String CART_BANK_PAYMENT_URL = "https://api.printshop.example/api/cart/cart-bank-payment";
    /**
     * Shares company/ with GET_PRICE_LIST_URL.
     */
    public static String GET_COMPANY_INFO_URL = "https://api.printshop.example/api/company/get-company-info";
    public static String GET_USER_PAID_CARTS_URL = "https://api.printshop.example/api/cart/get-user-paid-carts";
    public static String GET_PRICE_LIST_URL = "https://api.printshop.example/api/company/get-price-list";
    /** Files host that the price-list path from GET_PRICE_LIST_URL is joined to; it ends in "/". */
    public static String PRICE_LIST_FILES_URL = "https://client.printhouse.example/";
    public static String GET_USER_PAID_CART_DETAIL_URL = "https://api.printshop.example/api/cart/get-user-paid-cart-detail";
    public static String GET_REGISTER_FIELDS_URL = "https://api.printshop.example/api/register/get-register-fields";
    /**
     * Address add, edit, delete and list are all under user/ but named differently:
     * add-user-address, yet delete-address and edit-address.
     */
    public static String ADD_USER_ADDRESS_URL = "https://api.printshop.example/api/user/add-user-address";
    public static String REGISTER_URL = "https://api.printshop.example/api/register/register";
    public static String DELETE_ADDRESS_URL = "https://api.printshop.example/api/user/delete-address";
    /**
     * The bare login path with nothing after it. The other login/ calls spell this prefix out
     * again, so changing it does not move them.
     */
    public static String LOGIN_URL = "https://api.printshop.example/api/login";
    public static String EDIT_ADDRESS_URL = "https://api.printshop.example/api/user/edit-address";
    /**
     * The sixth register/ call and the last of that group in the class.
     */
    public static String CHECK_USERNAME_URL = "https://api.printshop.example/api/register/check-username";
    /**
     * The path is send-type/get-address-send-type, and it pairs with SEND_TYPE_CATEGORY_URL near
     * the top.
     */
    public static String GET_ADDRESS_SEND_TYPE_URL = "https://api.printshop.example/api/send-type/get-address-send-type";

}
