/*
 * Shows one client's card. The client id and name arrive in the launching intent, and the name
 * fills the toolbar at once. The view model then loads the client's row as a cursor, and its first
 * row fills the text views, the debt total, and the phone and address that the call and map
 * buttons use. onCreate keeps a fixed order: the intent is read first so the id and name exist,
 * and the views are bound before the observer so it has targets to fill. Tapping the debt card
 * opens this client's debt list with the same id and name.
 */
package com.landator.orderum.ui.clients.info;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.ui.debts.ClientDebtListActivity;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;
import com.landator.orderum.utils.system.NavUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

public class ClientInfoActivity extends BaseActivity {

    private static final String TAG = "ClientInfoActivity";

    private ClientInfoViewModel viewModel; // Переменная ViewModel

    /**
     * Read from the intent extra "clientID" and stays 0 if that extra is absent; this value is
     * what gets loaded and passed on to the debt list.
     */
    private long mClientID = 0;
    private String clientName = "";
    /**
     * Phone and address start empty and are set only from the cursor, so the call and map buttons
     * pass empty strings if tapped before the data arrives.
     */
    private String clientPhone = "";
    private String clientAddress = "";

    private TextView tvCategory, tvAddress, tvPaymentType, tvPriceType, tvDebt, tvContactPerson, tvPhone, tvComment, tvClientId;
    private View contentContainer;
    private View emptyStateContainer;
    private View btnCall, btnMap, cvDebt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_info);

        parseIntent();
        initViews();
        initToolbar();
        initViewModel(); // Используем ViewModel
    }

    private void parseIntent() {
        var extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        mClientID = extras.getLong("clientID");
        // getString returns null when the extra is missing; initToolbar and the name check in
        // fillDataFromCursor both cope with a null name.
        clientName = extras.getString("clientName");
    }

    private void initViews() {
        contentContainer = findViewById(R.id.contentContainer);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);

        tvCategory = findViewById(R.id.tvCategory);
        tvAddress = findViewById(R.id.tvAddress);
        tvPaymentType = findViewById(R.id.tvPaymentType);
        tvPriceType = findViewById(R.id.tvPriceType);
        tvDebt = findViewById(R.id.tvDebt);
        tvContactPerson = findViewById(R.id.tvContactPerson);
        tvPhone = findViewById(R.id.tvPhone);
        tvComment = findViewById(R.id.tvComment);
        tvClientId = findViewById(R.id.tvClientId);

        cvDebt = findViewById(R.id.cvDebt);
        // The debt card always opens the debt list with debtType 0.
        cvDebt.setOnClickListener(v -> openDebtList(0));

        btnCall = findViewById(R.id.btnCall);
        // The lambda reads clientPhone when tapped, not when bound, so it picks up the value
        // filled in later from the cursor.
        btnCall.setOnClickListener(v -> NavUtils.callClient(this, clientPhone));

        btnMap = findViewById(R.id.btnMap);
        btnMap.setOnClickListener(v -> NavUtils.showOnMap(this, clientAddress));
    }

    private void initToolbar() {
        // A null or empty name falls back to the default client label, so an intent without
        // "clientName" gives the default title.
        String title = (clientName == null || clientName.isEmpty())
                ? getString(R.string.label_default_client)
                : clientName;

        ToolbarUtils.initToolbar(this, title, getString(R.string.title_client_card));
    }

    private void initViewModel() {
        // Инициализация ViewModel
        viewModel = new ViewModelProvider(this).get(ClientInfoViewModel.class);

        // Наблюдение за данными
        viewModel.getClientCursor().observe(this, cursor -> {
            // Runs before the null check, so the empty-state switch also happens for a null or
            // empty cursor; the fields are filled only when a first row exists.
            ViewUtils.showEmptyOrList(contentContainer, emptyStateContainer, cursor);

            if (cursor != null && cursor.moveToFirst()) {
                fillDataFromCursor(cursor);
            }
            // Закрытие курсора выполняет ViewModel
        });

        // Запуск загрузки
        viewModel.loadClientInfo(mClientID);
    }

    /**
     * Reads only the current row, which the observer has already moved to the first; any further
     * rows are ignored.
     */
    private void fillDataFromCursor(Cursor cursor) {
        // Имя (для заголовка)
        String dbName = DbUtils.getCursorString(cursor, "name");

        // Обновляем поля для гарантии
        clientAddress = DbUtils.getCursorString(cursor, "address");
        clientPhone = DbUtils.getCursorString(cursor, "phone");

        // Обновляем имя в Тулбаре, если пришло новое
        if (!dbName.isEmpty() && !dbName.equals(clientName)) {
            // Storing the database name here also means openDebtList passes it on instead of the
            // intent name.
            clientName = dbName;
            if (getSupportActionBar() != null) getSupportActionBar().setTitle(clientName);
        }

        tvCategory.setText(DbUtils.getCursorString(cursor, "client_category"));
        tvAddress.setText(clientAddress);
        tvPaymentType.setText(DbUtils.getCursorString(cursor, "payment_type"));
        tvPriceType.setText(DbUtils.getCursorString(cursor, "price_type"));
        tvContactPerson.setText(DbUtils.getCursorString(cursor, "contact"));
        tvPhone.setText(clientPhone);
        tvComment.setText(DbUtils.getCursorString(cursor, "comment"));
        tvClientId.setText(DbUtils.getCursorString(cursor, "code"));

        // Общий долг
        float totalDebt = DbUtils.getCursorFloat(cursor, "total_debt");
        // The total is read as a float and formatted with the app-wide currency from AppInstance.
        tvDebt.setText(AppUtils.formatWithCurrency(totalDebt, AppInstance.getCurrency()));
    }

    /**
     * Passes the client id, the current name and debtType, which goes under the key "dept".
     */
    private void openDebtList(int debtType) {
        Intent intent = new Intent(this, ClientDebtListActivity.class);
        intent.putExtra("clientID", mClientID);
        intent.putExtra("clientName", clientName);
        intent.putExtra("dept", debtType);
        startActivity(intent);
    }
}
