/*
 * Holds the fixed strings and numbers the checkout UI shares: bundle keys, fragment and
 * bottom-sheet tags, analytics event names and attribute keys, payment-mode and bank codes,
 * validation patterns, and error code and message pairs. Everything sits in one Kotlin object, so
 * callers read SdkUiConstants.X directly, with no setup and no call order to respect. All members
 * but one are const val, which the compiler inlines at each use site, so a module built against an
 * older copy keeps the old values until it is rebuilt. Several names hold the same string, and
 * each alias is its own declaration, so a changed key must be edited in every alias.
 */
package com.payu.ui.model.utils

object SdkUiConstants {

    // Common
    const val TIMEOUT_ERROR_CODE = 408
    const val TIMEOUT_ERROR_Message = "Session Timeout. Please retry."

    // *********************************************************************************************
    // *********************************************************************************************
    // PayU Checkout Pro Constants
    // *********************************************************************************************
    // *********************************************************************************************

    const val CP_ENACH_URL = "enachFeedbackUrl"
    /**
     * Declared as a Long literal, so it can be passed where a Long is expected without conversion;
     * nothing here fixes its unit.
     */
    const val ENACH_TIMER = 15000L
    const val ENACH_FEEDBACK_URL = "https://feedback.example/enach"

    /**
     * An Int request code; it only needs to differ from any other request code the same screen
     * uses, so results can be routed back to the right caller.
     */
    const val REQUEST_CODE_SDK_INIT = 102
    const val SAVED_CARDS = "PayUSavedCards"
    const val PAYU_PAYMENT_STATUS = "payment_status"

    //Fragments
    const val TAG_RESULT_FRAGMENT = "ResultFragment"
    /**
     * The fragment tags here are all distinct strings, which a lookup by tag needs in order to
     * return the intended fragment rather than another one added under the same tag.
     */
    const val TAG_PAYMENT_OPTION_FRAGMENT = "PaymentOptionFragment"
    const val TAG_WALLET_FRAGMENT = "WalletFragment"
    const val TAG_BANK_FRAGMENT = "BankFragment"
    const val TAG_REPLACED_FRAGMENT = "ReplacedFragment"


    //Bundle Constants
    const val CP_SAVED_BANKS_LIST = "savedBanksList"
    const val CP_ALL_BANKS_LIST = "allBanksList"
    const val CP_MORE_OPTIONS_LIST = "moreOptionsList"
    const val CP_OFFERS_LIST = "offersList"
    /**
     * Holds the same "paymentType" string as PAYMENT_TYPE further down, so a value written under
     * one name can be read back under the other.
     */
    const val CP_PAYMENT_TYPE = "paymentType"
    const val CP_PAYMENT_STATE = "paymentState"
    const val CP_ADDITIONAL_CHARGE = "additionalCharge"
    /**
     * A plain Int count, not a key, even though it sits among the bundle keys; a change here
     * changes how many items any code that reads it will take, for example 2 gives the first two
     * entries.
     */
    const val QUICK_OPTION_COUNT = 2
    const val SHOULD_HIDE_ADD_CARD = "should_hide_add_card"
    const val SHOULD_SHOW_MANAGE_CARDS = "should_show_manage_cards"
    const val PAYMENT_OPTION = "paymentOption"
    const val CP_PAYMENT_MODEL = "paymentModel"
    const val CP_UPI_LIST = "upiList"
    const val LAYOUT_ID = "layoutId"
    const val CARD_TOKEN = "cardToken"
    const val NAME_ON_CARD = "nameOnCard"
    const val CARD_ALIAS = "cardAlias"
    const val BANK_NAME = "bankName"
    const val CARD_NUMBER = "cardNumber"
    /**
     * Alias of CP_PAYMENT_TYPE; renaming the string in only one of them would split writers and
     * readers that use different names.
     */
    const val PAYMENT_TYPE = "paymentType"
    const val CARD_SCHEME = "cardScheme"
    const val CARD_TYPE = "cardType"
    const val DRAWABLE = "drawable"
    const val NAME = "name"
    const val IS_PAYMENT_DOWN = "isPaymentDown"
    const val PAYMENT_OPTION_PACKAGE_NAME = "packagename"
    const val PAYMENT_OPTION_PHONE_NUMBER = "phonenumber"
    const val ORDER_DETAILS = "orderDetails"
    const val CP_EMI_LIST = "emiList"

    //Bottom Sheet constants
    const val CP_BOTTOM_SHEET_FRAGMENT = "bottomSheetFragment"
    const val CP_IS_BOTTOM_SHEET_VISIBLE = "isBottomSheetVisible"
    const val CP_SAVED_CARD_BOTTOM_SHEET = "savedCardBottomSheet"

    //Offer constants
    const val CP_HASH_NAME = "hashName"
    const val CP_SI_DETAILS = "siDetails"

    //Payment Constants
    const val TAG_NB_DETAILS_FRAGMENT = "NBDetailsFragment"

    //Payment Mode Constants
    const val CP_BANK_CODE = "bankCode"
    const val CP_EMI_CODE = "emiCode"
    const val CP_PG = "pg"
    /**
     * These two-letter mode codes are upper case, and String equality in Kotlin is case-sensitive,
     * so "cc" would not match CP_CC; they also differ from the spaced display names CP_CREDIT_CARD
     * and CP_DEBIT_CARD below.
     */
    const val CP_CC = "CC"
    const val CP_DC = "DC"

    //Payment Status Constants
    const val CP_PAYU_RESPONSE = "payuResponse"
    /**
     * CP_PAYU_RESPONSE above and PAYU_RESPONSE further down both hold "payuResponse", so the two
     * names refer to one key.
     */
    const val CP_MERCHANT_RESPONSE = "merchantResponse"

    //ProActivity Result
    const val CP_CREDIT_CARD = "Credit Card"
    const val CP_DEBIT_CARD = "Debit Card"
    const val CP_CARDLESS_EMI = "Cardless EMI"

    //CEE
    const val CP_CUSTOM_NOTE = "custom_note"
    const val CP_CASHBACK = "CASHBACK"
    const val CP_REWARD = "REWARD"
    const val CP_NO_COST_CASHBACK = "No Cost Cashback"
    const val CP_CUSTOM_NOTE_CATEGORY = "custom_note_category"

    // common CEE Constants
    const val CP_MERCHANT_KEY = "merchant_key"
    const val CP_PLATFORM = "platform"
    /**
     * Same "Android" text as ANDROID declared further down; each is separately declared.
     */
    const val CP_ANDROID = "Android"
    const val CP_TXN_AMOUNT = "txn_amount"
    const val CP_TXN_ID = "txnId"
    const val CP_EMAIL = "email"
    const val CP_MOBILE = "mobile"

    //CEE OtherPlatforms
    const val CP_IS_CHECKOUT_ORDER_PASSED = "is_checkout_order_passed"
    const val CP_IS_OFFERS_PASSED = "is_offers_passed"
    const val CP_APP_PACKAGE_NAME = "package_name"
    const val CP_APPLICATION_VERSION = "application_version"
    const val CP_DEVICE_OS_VERSION = "device_os_version"
    const val CP_DEVICE_RESOLUTION = "device_resolution"
    const val CP_DEVICE_MANUFACTURER = "device_manufacturer"
    const val CP_DEVICE_MODEL = "device_model"
    const val CP_DEVICE_NETWORK = "device_network"
    const val CP_DEVICE_WEBVIEW_VERSION = "device_webview_version"
    /**
     * Unlike the snake_case keys around it, this value is a spaced phrase, the style used by the
     * click-event labels elsewhere in the object.
     */
    const val CP_IS_OFFER_APPLIED = "Offer applied" // Offer applied
    const val CP_SECTION_NAME = "section_name"
    const val CP_SELECTED_BANK_NAME = "selected_bank_name"
    const val CP_SELECTED_APP = "selected_app"
    const val CP_SCREEN_NAME = "screen_name"
    /**
     * CP_PAYMENT_TYPE_CT holds the same "payment_type" string, so either name produces the same
     * attribute key.
     */
    const val CP_PAYMENT_UNDERSCORE_TYPE = "payment_type"
    const val CP_KEY_BANK_CODE = "bank_code"
    const val CP_BANK_NAME = "bank_name"
    const val CP_IS_SI_PAYMENT = "is_si_payment"
    const val CP_SHOULD_SAVE_CARD = "should_save_card"
    const val CP_CARD_BIN = "card_bin"
    const val CP_IS_DOMESTIC = "is_domestic"
    const val CP_IS_SAVE_CARD_PAYMENT = "is_saved_card_payment"
    const val CP_IS_MCP_PAYMENT = "is_mcp_payment"
    const val CP_VERIFICATION_MODE = "verificationMode"
    const val CP_IS_VALID_VPA = "is_valid_vpa"
    const val CP_IS_VALID_ACCOUNT = "is_valid_account"
    const val CP_PAYMENT_MODE = "payment_mode"
    const val CP_ERROR_REASON = "error_reason"
    const val CP_ERROR_MESSAGE = "error_message"

    //CEE Other Platform Impressions Events
    const val CP_CTA_NAME = "CTA name"
    const val CP_EVENT_KEY = "event_key"

    //CEE CT Events
    const val CP_TIMESTAMP = "ts"
    const val CP_TYPE = "type"
    const val CP_MODE = "mode"
    const val CP_IBIBO_CODE = "ibibo_code"
    const val CP_FIELD9 = "field9"
    const val CP_OLAMONEY = "Olamoney"
    const val CP_OLAM = "OLAM"
    const val CP_BACK_BUTTON = "Back button"
    const val CP_CURRENCY_SELECTED = "currency_selected"
    const val CP_CHECKOUT_PAGE_LOAD_TIME = "checkout_page_load_time"

    //CEE otherplatofrm event_key
    const val CP_EVENT_KEY_CHECKOUT_TRANSACTION = "checkout_pro_sdk_transaction"
    const val CP_EVENT_KEY_CHECKOUT_TXN_STATUS = "checkout_pro_txn_status"

    //CEE Other Platform Click Events
    const val CP_IS_OFFER_TAG_SHOWN = "Offer tag shown"

    //CEE CT Click Events
    const val CP_CTA_PAGE = "CTA page"
    /**
     * Holds "CTA name", exactly the value of CP_CTA_NAME, so events built with either constant
     * carry an identical key.
     */
    const val CP_CTA_NAME_C = "CTA name"
    const val CP_TIME = "Time"
    /**
     * Each of these is a human-readable attribute label with spaces and capitals, unlike the
     * snake_case keys used for the other event group.
     */
    const val CP_TIMEIN_MILISECONDS = "Time milliseconds"
    const val CP_CTA_TYPE = "CTA type"
    const val CP_EVENT_NAME = "evtName"
    const val CP_EVENT_DATA = "evtData"
    const val CP_IDENTITY = "identity"

    //CEE AdobeAnalytics Click Events
    const val CP_SECTION_NAME_C = "Section name"
    const val CP_LEFT_SIDEBAR = "Left Sidebar"
    const val CP_CHECKOUT_BACK_BUTTON = "Checkout Back Button"
    const val CP_NEW_VPA = "New VPA"

    //CEE GA and Firebase common events
    const val CP_EVENT = "event"
    const val CP_SAVED_OPTION_COUNT = "Saved Option Count"
    const val CP_UNLOCKED_SAVED_OPTION_SHOWN = "Unlock Saved Option Shown"
    const val CP_LOGGED_IN = "Logged In"
    const val CP_POSITION = "Position"
    const val CP_CATEGORY = "Category"
    const val CP_NAME = "Name"

    //CEE Primary UI level events
    const val CP_EVENT_CHECKOUT_PRO_SDK_INITIALIZED = "Checkout Pro SDK initialized"
    const val CP_EVENT_CHECKOUT_SCREEN_LOADED = "Checkout Pro Loaded"
    const val CP_EVENT_CHECKOUT_L1_CTA_CLICK = "Checkout L1 CTA Click"
    const val CP_EVENT_NETBANKING_L2_CTA_CLICK = "Netbanking L2 CTA Click"
    const val CP_EVENT_WALLET_L2_CTA_CLICK = "Wallet L2 CTA Click"
    const val CP_EVENT_EMI_L2_CTA_CLICK = "EMI L2 CTA Click"
    const val CP_EVENT_UPI_L2_CTA_CLICK = "UPI L2 CTA Click"
    const val CP_EVENT_CARDS_L2_CTA_CLICK = "Cards L2 CTA Click"
    const val CP_EVENT_MANAGE_CARDS_CTA_CLICK = "Manage Cards CTA Click"
    const val CP_EVENT_CONFIRMATION_DIALOG = "Confirmation Dialog"
    const val CP_EVENT_BACK_BUTTON_CLICK = "Back button click"

    // CEE payment page Primary UI Level Constants
    const val CP_EVENT_MAKE_PAYMENT = "Make Payment"
    const val CP_EVENT_MAKE_CARD_PAYMENT = "Make Card Payment"
    const val CP_EVENT_MAKE_SODEXO_PAYMENT = "Sodexo Card Payment"
    const val CP_EVENT_UPI_L3_CTA_CLICK = "UPI L3 CTA Click"
    const val CP_EVENT_OLAMONEY_CTA_CLICK = "Olamoney CTA Click"
    const val CP_EVENT_VERIFY_API_CALLED = "Verify Api Called"

    //CEE payment page Analytics Events
    const val CP_EVENT_PAYMENT_SUCCESSFUL = "Payment Successful"
    const val CP_EVENT_PAYMENT_FAILED = "Payment Failed"
    const val CP_EVENT_PAYMENT_CANCELED = "Payment Canceled"
    const val CP_EVENT_ERROR_OCCURRED = "Error Occurred"

    //CEE CT and Others
    const val CP_VERIFY = "Verify"
    const val CP_VERIFY_VPA = "Verify VPA"
    const val CP_VPA_VERIFIED = "VPA Verified"
    const val CP_IS_ELIGIBLE = "ISEligible"
    const val CP_L3_UPI = "L3 UPI"
    const val CP_MANAGE_CARDS = "Manage Cards"
    const val CP_CTA_L1_CLICKED = "L1 CTA Clicked"
    const val CP_L2_PROCEED_CLICKED = "L2 Proceed clicked"
    const val CP_L3_PROCEED_CLICKED = "L3 Proceed clicked"
    const val CP_L4_PROCEED_CLICKED = "L4 Proceed clicked"
    const val CP_NEW_CARD = "New Card"

    // CEE Identify call attributes
    const val CP_MERCHANT_IDENTIFIER = "Merchant Identifier"
    const val CP_MERCHANT_NAME = "Merchant Name"
    const val CP_DEVICE = "Device"
    const val CP_DEVICE_ID = "Device id"
    const val CP_DEVICE_NAME = "Device name"
    const val CP_DEVICE_VERSION = "Device version"
    const val CP_SDK_VERSION = "sdk_version"
    const val CP_SDK_NAME = "sdk_name"

    /**
     * This and the neighbouring CP_ constants are display-style values; several are short generic
     * words such as "Yes" and "No", so they can collide with user text in any comparison that is
     * not scoped to an event field.
     */
    const val SDK_CLOSED = "SDK closed"
    const val CP_AMOUNT = "amount"
    const val CP_TXNID = "Transaction identifier"
    const val CP_ENFORCED = "Enforced"
    const val CP_PAYMENT_TYPE_CT = "payment_type"
    const val CP_CALLBACK = "CP_callback"
    const val CP_CARDS = "Cards"
    const val CP_EMI = "EMI"
    const val CP_BNPL = "BNPL"
    const val CP_WALLET = "Wallet"
    const val CP_PHONE_PE = "PhonePe"
    /**
     * "NETBANKING" here has no underscore, while CP_NET__BANKING below is "NET_BANKING"; the two
     * never compare equal.
     */
    const val CP_NET_BANKING = "NETBANKING"
    const val CP_NB = "NB"
    const val CP_UPI = "UPI"
    const val CP_PAYTM = "Paytm"
    const val CP_GOOGLE_PAY = "Google Pay"
    const val CP_VIEW_DETAILS = "View Details"
    const val CP_OFFER_INFO = "Offers Info"
    const val CP_OFFERS = "Offers"
    const val CP_TENURE_EMI = "Tenure EMI"
    const val CP_EMI_TENURE_SELECTION = "EMI Tenure Selection"
    const val CP_VIEW_ALL = "View All"

    const val CP_SAVED_CARD = "Saved Card"
    const val CP_SAVED_CARD_SODEXO = "Saved Sodexo Card"
    const val CP_QUICK_OPTIONS = "Quick Options"
    const val CP_MORE_OPTIONS = "More Options"
    const val CP_SEARCH = "Search"
    const val CP_SEARCH_CLEARED = "Search Cleared"
    const val CP_SELECTED_BANK = "Selected Bank"
    const val CP_SELECTED_UPI_APP = "Selected UPI App"
    const val CP_ADD_CARD = "Add Card"
    const val CP_MANAGE_CARD = "Manage Card"
    const val CP_SAVE_CARD = "Save Card"
    const val CP_MANAGE = "Manage"
    const val CP_VIEW_MORE = "View More"
    const val CP_VIEW_LESS = "View less"
    const val CP_DELETE_CARD = "Delete Card"
    const val CP_YES = "Yes"
    const val CP_NO = "No"

    // CEE clevertap event
    const val CP_VERIFY_CLICKED = "Verify Clicked"

    // CEE Quick Pay Analytics Events
    const val CP_GET_QUICK_PAY_OPTIONS = "Get QuickPayOptions"
    const val CP_QUICK_PAY_OPTIONS_FETCHED = "QuickPayOptions Fetched"
    const val CP_PROCEED_TO_PAY_FROM_QUICK_PAY = "Proceed to Pay from QuickPay"
    const val CP_OTHER_FROM_QUICK_PAY = "Other from QuickPay"

    // CEE Adobe Analytics Events
    const val CP_TYPE_VIEW = "View"
    const val CP_TYPE_ACTION = "Action"

    // CEE Adobe Analytics Screens
    const val CP_SCREEN_CHECKOUT_L1 = "Checkout L1"
    /**
     * Same "Delete Card" string as CP_DELETE_CARD, used once as a screen value and once as a
     * label.
     */
    const val CP_SCREEN_DELETE_CARD = "Delete Card"

    // CEE Moengage screenNames
    const val CP_L1_CHECKOUT_SCREEN = "L1 Checkout Screen"

    /**
     * Equals the package prefix of this object's own package, com.payu.ui, so the two line up
     * unless the package is renamed.
     */
    const val CP_IDENTIFIER_PACKAGE_UI = "com.payu.ui"
    /**
     * Both handles include the leading @, so they correspond to an address from the @ onward;
     * "name@upi" ends with CP_BHIM_VPA_HANDLE, while "name" alone does not.
     */
    const val CP_PAYTM_VPA_HANDLE = "@paytm"
    const val CP_BHIM_VPA_HANDLE = "@upi"
    /**
     * A double underscore in a constant's name stands for a single underscore in its value:
     * CP_DEBIT__CARD is "DEBIT_CARD", while CP_DEBITCARD is "DEBITCARD".
     */
    const val CP_DEBIT__CARD = "DEBIT_CARD"
    const val CP_DEBITCARD = "DEBITCARD"
    const val CP_CREDITCARD = "CREDITCARD"
    const val CP_NET__BANKING = "NET_BANKING"
    const val CP_AADHAAR = "AADHAAR"

    /**
     * An Int code that goes with the message on the next line; the pair only stays consistent if
     * both are passed together.
     */
    const val CP_ERROR_PAYMENT_MODE_NOT_ALLOWED = 19
    const val CP_ERROR_PAYMENT_MODE_NOT_ALLOWED_MSG = "Payment mode not allowed"

    /**
     * Each bottom-sheet tag below ends in "_Bottom_Sheet_Tag" and all five differ, so sheets can
     * be told apart when found by tag.
     */
    const val ACCOUNT_TYPE_BOTTOM_SHEET = "AccountType_Bottom_Sheet_Tag"

    const val VERIFICATION_MODE_BOTTOM_SHEET = "VerificationMode_Bottom_Sheet_Tag"

    const val OTP_MODE_BOTTOM_SHEET = "OTP_Bottom_Sheet_Tag"

    const val RESEND_OTP_MODE_BOTTOM_SHEET = "Resend_OTP_Bottom_Sheet_Tag"

    const val INFO_OTP_MODE_BOTTOM_SHEET = "Info_OTP_Bottom_Sheet_Tag"

    const val SODEXO = "Sodexo"
    const val MC = "MC"

    //PayU Response Keys
    const val INITIATED_FROM = "initiated_from"
    const val PRIVACY_POLICY_URL = "https://payments.example/privacy-policy"
    const val CP_TWID = "TWID"
    const val CP_TEZOMNI = "TEZOMNI"
    const val PAYU_RESPONSE = "payuResponse"
    const val PAYU_RESULT = "result"
    const val PAYU_UID = "mihpayid"
    const val PAYU_PAYMENT_ID = "id"

    //ZestMoney
    const val ZESTMON = "ZESTMON"

    //OLW Others
    const val LOADER_SCREEN = "loaderScreen"
    const val MOBILE_NUMBER = "mobileNumber"
    const val UUID = "uuid"
    const val OTP = "otp"
    const val USER_TOKEN = "userToken"
    const val USER_CONSENT = "userConsent"
    const val MERCHANT_ID = "merchantid"
    const val RESPONSE_MESSAGE = "responseMessage"
    const val RESPONSE_CODE = "responseCode"
    const val GLOBAL_VAULT_USER_TOKEN_PREF = "userTokenPref"
    const val GLOBAL_VAULT_USER_TOKEN_PREF_FILE = "userTokenPrefFile"
    const val ENTER_CREDENTIALS = "ENTER CREDENTIAL"
    const val MOBILE_NUMBER_REGISTERED = "Mobile Number Registered"
    const val PHONE_NUMBER = "Phone Number"
    const val UTILS = "Utils"
    /**
     * Before the @ there are 2 to 256 of letters, digits, dot, hyphen or underscore, and after it
     * 2 to 64 letters: "ab.c@bank" fits, "a@bank" fails on the one-character name, and "ab@b1"
     * fails on the digit. The pattern has no anchors, so Regex.matches must cover the whole input,
     * while Regex.find accepts any matching substring.
     */
    const val VPA_REGEX = "[a-zA-Z0-9.\\-_]{2,256}@[a-zA-Z]{2,64}"
    const val AMOUNT_INFO = "Amount Info"
    /**
     * Despite the INT in its name, 0.0 makes this a Double; VALUE_ZERO_STRING on the next line is
     * the text that Kotlin's Double.toString() produces for it.
     */
    const val VALUE_ZERO_INT = 0.0
    const val VALUE_ZERO_STRING = "0.0"
    const val GLOBAL_VAULT = "GlobalVault"
   /**
    * The four-letter text "null", not Kotlin's null; a string template over a null value, such as
    * "$x" with x null, yields exactly this text, so it can be compared against values that were
    * turned into strings.
    */
   const val CP_NULL = "null"

    //Something went wrong
    const val SOMETHING_WENT_WRONG_ERROR_CODE = 1000
    /**
     * The message goes with SOMETHING_WENT_WRONG_ERROR_CODE on the line above.
     */
    const val SOMETHING_WENT_WRONG_ERROR = "Something went wong."
    const val WALLET_URN = "walletUrn"
    const val PAY = "PAY"
    /**
     * The leading space lets this be appended straight after a name: "Cash" + UI_WALLET gives
     * "Cash Wallet".
     */
    const val UI_WALLET = " Wallet"

    /**
     * The two layout values are distinct Ints, 0 and 1, so code that branches on them can tell the
     * two layouts apart; any new layout value needs an Int not already used.
     */
    const val LAYOUT_CLOSED_LOOP_WALLET = 0
    const val LAYOUT_OTHER = 1
    const val TAG_DYNAMIC_FRAGMENT = "DynamicFragment"

    /**
     * Anchored at both ends: exactly five letters, four digits, then one letter, ten characters in
     * all, in either case; "ABCDE1234F" matches, while "ABCD1234EF" fails at the fifth character.
     */
    const val VALIDATE_PAN_NUMBER_REGEX = "^[A-Za-z]{5}[0-9]{4}[A-Za-z]$"

    // CARD SCANNER field
    const val CP_CARD_SCANNER = "com.payu.cardscanner.PayU"

    //ErrorConstants
    const val ERROR_MESSAGE = "Error_Message"
    const val ERROR_CODE = "error_code"

    const val HASH = "#"
    /**
     * Each colour value is HASH followed by six hex digits, the #RRGGBB form that Android's
     * Color.parseColor accepts.
     */
    const val PAYU_WHITE_HEX_CODE = "#ffffff"
    const val PAYU_BLACK_HEX_CODE = "#000000"

    //Banks
    const val CP_SBIB = "SBIB"
    /**
     * The CP_ values are codes and the UI_ values are shorter labels, and they are paired only by
     * name and position; nothing links them, so each pair must be kept in step by hand.
     */
    const val UI_SBI = "SBI"
    const val CP_HDFB = "HDFB"
    const val UI_HDFC = "HDFC"
    const val CP_ICIB = "ICIB"
    const val UI_ICICI = "ICICI"
    const val UI_AXIS = "AXIS"
    const val UI_PNB = "PNB"
    const val UI_KOTAK = "KOTAK"
    const val CP_AXIB = "AXIB"
    const val CP_PNBB = "PNBB"
    const val CP_162B = "162B"
    const val CP_AIRNB = "AIRNB"
    const val UI_AIRNB = "AIRTEL"
    const val CP_BBRB = "BBRB"
    const val UI_BBRB = "BOB"

    const val GAID_TOKEN_PREF = "gaidTokenPref"
    const val GAID_TOKEN_PREF_FILE = "gaidTokenPrefFile"
    const val GAID = "gaid"

    /**
     * Ends with a space so a bank or page name can be appended directly after "to".
     */
    const val NB_TEXT = "You will be redirected to "
    const val PAGE = "page"
    const val INTENT = "INTENT"
    const val VPA_ELIGIBILITY = "VPAEligibility"
    const val AMAZON = "Amazon"
    const val CRED = "CRED"
    const val GPAY = "GPay"
    const val OTHERS = "Others"

    const val ANDROID = "Android"
    /**
     * Label fragments with their own colons; MB carries no leading space, so a caller joining a
     * number and this unit adds any spacing itself.
     */
    const val TOTAL = "Total:"
    const val FREE = "Free:"
    const val MB = "MB"

    const val MERCHANT_APP_NAME = "MerchantAppName"

    // OLW Wallet Constants
    const val PLUS_200 = "200"
    /**
     * The top-up amounts are Strings, so arithmetic or comparison by size needs a conversion such
     * as toInt(); compared as text, "1000" sorts before "200".
     */
    const val PLUS_500 = "500"
    const val PLUS_1000 = "1000"

    /**
     * Eight codes, each ending in "ENCC"; they are plain strings with no link to the shorter bank
     * codes above.
     */
    const val CP_SBINENCC = "SBINENCC"
    const val CP_HDFCENCC = "HDFCENCC"
    const val CP_ICICENCC = "ICICENCC"
    const val CP_UTIBENCC = "UTIBENCC"
    const val CP_PUNBENCC = "PUNBENCC"
    const val CP_KKBKENCC = "KKBKENCC"
    const val CP_BARBENCC = "BARBENCC"
    const val CP_AIRPENCC = "AIRPENCC"

    const val RESPONSE = "response"
    const val CANCELLED = "cancelled"
    const val CP_CASH = "CASH"
    const val CP_TEZ = "TEZ"
    const val CP_PRODUCT_OFFER = "productOffer"
    const val CP_PAYMENT_OFFER = "paymentOffer"
    const val CP_IS_SKU_OFFER = "isSkuOffer"
    const val CP_INSTANT_OFFER = "INSTANT"
    const val CP_UPI_INTENT = "UPI_INTENT"
    const val CP_HAS_FIXED_SIZE = "hasFixedSize"
    const val ALL = "ALL"

    /**
     * Like the other values here, these are fixed labels with no behaviour attached.
     */
    const val PAYU_L1_OPTION = "L1Option"
    const val PAYU_MAKE_PAYMENT = "makePayment"

    const val CP_CASH_CARD = "CASHCARD"

    // Account id and pass parts
    const val CTID1 = "CT_ID_PART_1"
    /**
     * These six constants hold only the fixed label texts shown, in three numbered parts for the
     * id and three for the pass.
     */
    const val CTID2 = "CT_ID_PART_2"
    const val CTID3 = "CT_ID_PART_3"
    const val CTPASS1 = "CT_PASS_PART_1"
    const val CTPASS2 = "CT_PASS_PART_2"
    const val CTPASS3 = "CT_PASS_PART_3"

    // Common Event
    const val CP_NFC_ENTRY = "NFC Page Opened"
    const val CP_NFC_READ_SUCCESS = "NFC Card Details Filled"
    const val CP_NFC_READ_FAILURE = "NFC Card Read Failure"

    const val CP_INIT = "PayuCheckoutPro Initialised"
    const val CP_CLOSED = "PayuCheckoutPro Closed"
    const val CP_ENFORCED_PAYMETNS = "PayuCheckoutPro Enforced List"
    const val CP_RESET_OPTIONS = "PayuCheckoutPro Reset called"

    const val SDK_NAME_CHECKOUT_PRO_UI = "PayUCheckoutProUI"
    /**
     * *****************************************************************************************************************************
     * OLW Constants
     * *****************************************************************************************************************************
     */

    const val CP_SHOW_LOGIN_VIEW: String = "showLoginView"

    /**
     * The one member without const: it is a normal property read through a getter, so Java callers
     * use SdkUiConstants.INSTANCE.getCP_OLW_API_SUCCESS_CODE(), and it cannot be used where a
     * compile-time constant is required, such as an annotation argument.
     */
    val CP_OLW_API_SUCCESS_CODE: String = "00"
    const val CP_ACTION_SET: String = "SET"
    const val CP_ACTION_FORGOT: String = "FORGOT"
    /**
     * The \$ is the Kotlin escape for a literal dollar sign, so the regex is ^.{4}$|^.{6}$:
     * exactly four or six characters of any kind, so "1234" and "123456" match while "12345" does
     * not.
     */
    const val CP_MPIN_REGEX = "^.{4}\$|^.{6}\$"


    /**
     * The OLW event names below are all lower-case snake_case, unlike the spaced, capitalised
     * event names in the earlier sections.
     */
    const val CP_LOGIN_BOTTOM_SHEET_SHOWN = "login_bottom_sheet_shown"
    const val CP_LOGIN_BOTTOM_SHEET_CANCELLED = "login_bottom_sheet_cancelled"
    const val CP_LOGIN_BOTTOM_SHEET_SEND_OTP_CLICKED = "login_bottom_sheet_send_otp_clicked"

    const val CP_LOGIN_VERIFY_OTP_BOTTOM_SHEET_SHOWN = "login_verify_otp_bottom_sheet_shown"
    const val CP_LOGIN_VERIFY_OTP_BOTTOM_SHEET_CANCELLED = "login_verify_otp_bottom_sheet_cancelled"

    const val CP_LOGIN_VERIFY_OTP_BUTTON_CLICKED = "login_verify_otp_button_clicked"
    const val CP_LOGIN_RESEND_OTP_BUTTON_CLICKED = "login_resend_otp_button_clicked"
    const val CP_LOGIN_SETTINGS_CLICKED = "login_settings_clicked"
    const val CP_LOGIN_CHANGE_PHONE_NUMBER_CLICKED = "login_change_phone_number_clicked"

    const val CP_LOGOUT_CLICKED = "logout_clicked"
    const val CP_OLW_ITEM_CLICK = "olw_item_click"
    const val CP_OLW_UNREGISTERED_USER = "olw_unregistered_user"
    const val CP_OLW_SET_MPIN_UI_SHOWN = "olw_set_mpin_ui_shown"

    const val CP_TOP_UP_SCREEN_UI_SHOWN = "olw_top_up_screen_ui_shown"

    const val CP_OLW_LOAD_BALANCE_PROCEED_CLICKED = "olw_load_balance_proceed_clicked"

    const val CP_OLW_LOAD_BALANCE_CONFIRMATION_UI_SHOWN =
        "olw_load_balance_confirmation_ui_shown"
    const val CP_OLW_LOAD_BALANCE_CONFIRMATION_PROCEED_CLICKED =
        "olw_load_balance_confirmation_proceed_clicked"
    const val CP_OLW_LOAD_BALANCE_CONFIRMATION_BACK_CLICKED =
        "olw_load_balance_confirmation_back_clicked"

    const val CP_OLW_ENTER_MPIN_UI_SHOWN = "olw_enter_mpin_ui_shown"
    const val CP_OLW_ENTER_MPIN_PROCEED_CLICKED = "olw_enter_mpin_proceed_clicked"
    const val CP_OLW_RESET_MPIN_CLICKED = "olw_reset_mpin_clicked"

    const val CP_OLW_RESET_MPIN_UI_SHOWN = "olw_reset_mpin_ui_shown"
    const val CP_OLW_RESEND_MPIN_OTP_CLICKED = "olw_resend_mpin_otp_clicked"

    const val CP_OLW_TOKEN_EXPIRED_UI_SHOWN = "olw_token_expired_ui_shown"
    const val CP_OLW_MPIN_UPDATED = "olw_mpin_updated"

    // CTS Extras
    const val CP_KEY_WALLET_NAME = "wallet_name"
    /**
     * Same "screen_name" value as CP_SCREEN_NAME, and CP_KEY_MOBILE and CP_KEY_AMOUNT below repeat
     * CP_MOBILE and CP_AMOUNT; each alias is separately declared.
     */
    const val CP_KEY_SCREEN_NAME = "screen_name"
    const val CP_KEY_IS_USER_ALREADY_LOGGED_IN = "isUserAlreadyLoggedIn"
    const val CP_KEY_MOBILE = "mobile"
    const val CP_KEY_TOP_UP_AMOUNT = "top_up_amount"
    const val CP_KEY_AMOUNT = "amount"

    // CTS Screen Values
    const val CP_KEY_SCREEN = "screen"
    const val CP_KEY_FLOW = "flow"
    const val CP_VALUE_ENTER_MPIN_SCREEN = "enter_mpin_screen"
    const val CP_VALUE_TOP_UP_CONFIRMATION_SCREEN = "top_up_confirmation_screen"
    /**
     * These names follow the same layout as the GAID and GLOBAL_VAULT pairs above: a base name,
     * the same name with _FILE added, and a short key name.
     */
    const val CP_ANDROID_ID_PREF = "android_id_pref"
    const val CP_ANDROID_ID_PREF_FILE = "android_id_pref_file"
    const val CP_ANDROID_ID = "android_id"

    /**
     * A javax.crypto Cipher transformation in algorithm/mode/padding form; GCM works as a stream
     * mode, which is why no padding scheme is named.
     */
    const val PAYU_AES_GCM_NO_PADDING = "AES/GCM/NoPadding"
    //upi tpv verify
    const val UPI_TPV = "UPITPV"
    //Custom browser strings
    const val PAYU_CB_ALREADY_TRIGGERED = "Custom browser is already triggered"
    /**
     * The two custom-browser messages differ, one for a browser that is already running and one
     * for a new trigger.
     */
    const val PAYU_CB_TRIGGERED = "Custom browser - triggered"
}
