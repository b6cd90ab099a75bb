/*
 * Fixed strings and numbers shared across the app: keys for values passed between screens, sync
 * operation ids, SQLite table and column names, preference keys and the debug file name. Every
 * member is a static final constant except CATEGORY_ALL. InitConst overwrites CATEGORY_ALL from a
 * string resource, so InitConst must run with a Context before CATEGORY_ALL can hold the localized
 * label. Until then, readers see its initial value.
 */
package com.landator.orderum.utils;

import android.content.Context;

import com.landator.orderum.R;

/**
 * Has only static members, so code reads the fields by class name and nothing here needs an
 * instance.
 */
public class Const {
    /**
     * On Android versions below 10, AppStorage joins this name onto the external storage root to
     * form the app folder. On Android 10 and later the app-specific files directory is used and
     * this name plays no part.
     */
    public static final String APP_FOLDER_NAME = "Orderum";

    /**
     * A sender and a receiver match only on the string value, so both sides should go through
     * these constants. Changing a value then changes the key for every user of the constant at
     * once.
     */
    public static final String EXTRA_PRODUCT_NAME = "productName";
    public static final String EXTRA_PROD_CATEGORY_NAME = "prodCategoryName";
    public static final String EXTRA_PROD_CATEGORY_ID = "prodCategoryID";
    public static final String EXTRA_PRODUCT_ID = "productID";

    public static final String EXTRA_CLIENT_ID = "clientID";
    public static final String EXTRA_CLIENT_NAME = "clientName";
    public static final String EXTRA_CLIENT_CATEGORY_NAME = "clientCategoryName";
    public static final String EXTRA_CLIENT_CATEGORY_ID = "clientCategoryID";
    public static final String EXTRA_ORDER_STANDALONE = "orderStandalone";
    public static final String EXTRA_DOC_ID = "docID";
    public static final String EXTRA_DOC_NUMBER = "docNumber";
    public static final String EXTRA_DOC_DATE = "docDate";
    public static final String EXTRA_DOC_SUM = "docSum";
    public static final String EXTRA_DOC_NAME = "docName";
    public static final String EXTRA_SHOW_ROUTE = "showRoute";
    public static final String EXTRA_DEBT_TYPE = "dept";
    public static final String EXTRA_PARENT_ID = "parentID";
    public static final String EXTRA_TO_CHOICE = "toChoice";
    /**
     * Has the same text as COL_CALL_PHONE, so one string serves both as this key and as that
     * column name.
     */
    public static final String EXTRA_CALL_PHONE = "call_phone";
    public static final String EXTRA_VISIT_ID = "visitID";

    /**
     * Not final. InitConst replaces it with the filter_list_all resource text, so its content
     * follows the locale in effect when InitConst ran.
     */
    public static String CATEGORY_ALL = "";

    /**
     * Sync modes are told apart only by these ints, and the five values 1 to 5 are distinct, so
     * each int selects exactly one mode.
     */
    public static final int SYNC_IMPORT_ID = 1;
    public static final int SYNC_EXPORT_ID = 2;
    public static final int SYNC_EXPORT_IMPORT_ID = 3;
    public static final int SYNC_EXPORT_DATE_ID = 4;
    public static final int SYNC_IMPORT_PARTIAL_ID = 5;

    /**
     * One fixed key=value text; its full text, digit included, is what every user of the constant
     * gets.
     */
    public static final String SYNC_VERSION_PROTOCOL = "PROT=1";

    // DB
    public static final String COL_ID = "_id";
    /**
     * SQL sees only the value, and several constant names differ from it: COL_ARTICLE is sku and
     * COL_FULL_SUM is debt_sum. The _id column above follows the Android convention that
     * cursor-based adapters look up.
     */
    public static final String COL_NAME = "name";
    public static final String COL_PARENT_ID = "parent_id";
    public static final String COL_CODE = "code";
    public static final String COL_ARTICLE = "sku";
    public static final String COL_UNIT_NAME = "unit_name";
    public static final String COL_BASE_UNIT_NAME = "base_unit_name";
    public static final String COL_PRICE = "price";
    public static final String COL_QTY = "qty";
    public static final String COL_QTY_DISPLAY = "qty_display";
    public static final String COL_ROW_SUM = "row_sum";
    public static final String COL_SORT = "sort";
    public static final String COL_UNIT_ID = "unit_id";
    public static final String COL_VISIT = "visit";
    public static final String COL_VISIT_DATE = "visit_date";
    public static final String COL_CLIENT_ID = "client_id";
    public static final String COL_DOC_DATE = "doc_date";
    public static final String COL_DOC_NUMBER = "doc_number";
    public static final String COL_DOC_ID = "doc_id";
    public static final String COL_COMMENT = "comment";
    public static final String COL_GPS_LAT = "gps_lat";
    public static final String COL_GPS_LON = "gps_lon";
    public static final String COL_GPS_SAT = "gps_sat";
    public static final String COL_GPS_TIME = "gps_time";
    public static final String COL_DOC_TYPE = "doc_type";
    public static final String COL_PRODUCT_ID = "product_id";
    public static final String COL_DOC_SUM = "doc_sum";
    public static final String COL_PAID_SUM = "paid_sum";
    public static final String COL_DOC_NAME = "doc_name";
    public static final String COL_ADDRESS = "address";
    public static final String COL_FULL_SUM = "debt_sum";
    public static final String COL_DEBT_F1 = "debt_f1";
    public static final String COL_DEBT_F2 = "debt_f2";
    public static final String COL_CONTACT = "contact";
    public static final String COL_PHONE = "phone";
    public static final String COL_CALL_PHONE = "call_phone";
    public static final String COL_STOCK_QTY = "stock_qty";
    public static final String COL_COEFF = "coefficient";
    public static final String COL_IS_MARKUP = "is_markup";
    public static final String COL_PRICE_ID = "price_id";
    public static final String COL_DISCOUNT = "discount";
    public static final String COL_ARCHIVE = "archive";
    public static final String COL_ARCH_DATE = "archive_date";
    public static final String COL_DOC_DELIVERY = "doc_delivery";
    public static final String COL_RETURN_STATUS = "return_status";
    /**
     * Shares the text payment_type with TABLE_PAYMENT_TYPE; one names a column and the other a
     * table.
     */
    public static final String COL_PAYMENT_TYPE = "payment_type";
    public static final String COL_PAYMENT_ID = "payment_id";
    public static final String COL_MAIN_WAREHOUSE = "main_warehouse";

    public static final String DEBUG_FILE_NAME= "debug.txt";
    /**
     * Table names used to build SQL. Changing a value points every query at a different table than
     * the one existing databases already contain.
     */
    public static final String TABLE_PRODUCT = "product";
    public static final String TABLE_CLIENT_CATEGORY = "client_category";
    public static final String TABLE_STOCK = "stock";
    public static final String TABLE_PRODUCT_CATEGORY = "product_category";
    public static final String TABLE_CLIENT = "client";
    public static final String TABLE_DOC_ORDER = "doc_order";
    public static final String TABLE_DOC_ORDER_ITEMS = "doc_order_items";
    public static final String TABLE_DOC_VISIT = "doc_visit";
    public static final String TABLE_DOC_VISIT_PROD = "doc_visit_prod";
    public static final String TABLE_DOC_VISIT_PAYMENTS = "doc_visit_payments";
    public static final String TABLE_DEBT = "debt";
    public static final String TABLE_PRODUCT_PRICE = "product_price";
    public static final String TABLE_PRODUCT_UNIT = "product_unit";
    public static final String TABLE_DOC_ORDER_RETURN = "doc_order_return";
    public static final String TABLE_ROUTE = "route";
    public static final String TABLE_PRICE_TYPE = "price_type";
    public static final String TABLE_PAYMENT_TYPE = "payment_type";

    /**
     * The saved key is the value, not the constant name; for example, PREF_init is stored as
     * preff_init. Changing a value leaves settings saved earlier under the old key unread.
     */
    public static final String PREF_USE_DISCOUNT = "use_discount";
    public static final String PREF_SuccessLoadData = "SuccessLoadData";
    public static final String PREF_DateLoadData = "DateLoadData";
    public static final String PREF_init = "preff_init";
    public static final String PREF_server_address = "server_address";
    public static final String PREF_user_login = "user_login";
    public static final String PREF_user_pass = "user_pass";
    public static final String PREF_revision = "revision";
    public static final String PREF_debugtofile = "debugtofile";
    public static final String PREF_check_coordinate = "check_coordinate";
    public static final String PREF_visit_auto_gps = "visit_auto_gps";
    public static final String PREF_visit_bloc_wo_gps = "visit_bloc_wo_gps";
    public static final String PREF_app_currency = "app_currency";
    public static final String PREF_arch_depth = "arch_depth";
    public static final String PREF_use_base_unit = "use_base_unit";


    /**
     * Reads R.string.filter_list_all, so the label follows the resource locale at call time.
     * Calling it again after a locale change refreshes it.
     */
    public static void InitConst(Context context) {
        CATEGORY_ALL = context.getString(R.string.filter_list_all);
    }
}
