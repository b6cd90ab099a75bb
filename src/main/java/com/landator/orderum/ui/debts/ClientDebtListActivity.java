/*
 * Shows a client's debt documents in a list and, when opened for choosing, returns the tapped
 * document to the caller. onCreate reads the client id, debt type, client name and choice flag
 * from the intent extras, then builds the toolbar and the cursor-backed list, then asks
 * ClientDebtViewModel to load debts. Each cursor the ViewModel publishes is swapped into the
 * adapter and decides whether the list or the empty state shows. A tap returns a result only when
 * toChoice is set, and it reads the row from the ViewModel's current cursor at the tapped
 * position.
 */
package com.landator.orderum.ui.debts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.ui.common.CursorRecyclerAdapter;
import com.landator.orderum.utils.system.DbUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

/**
 * Активность для выбора задолженности клиента.
 * Данные загружаются через ClientDebtViewModel.
 */
public class ClientDebtListActivity extends BaseActivity {

    private static final String TAG = "ClientDebtListActivity";
    private static final String COL_DOC_DATE_SHORT = "doc_date_short";

    // ViewModel
    private ClientDebtViewModel viewModel;

    // UI
    private RecyclerView listDebts;
    private View emptyStateContainer;

    // Данные
    private CursorRecyclerAdapter adapter;
    /**
     * Defaults used when the activity starts without extras: no client, debt type 1 (the cashless
     * subtitle), and no choice mode.
     */
    private long clientId = 0;
    private int debtType = 1;
    private boolean toChoice = false;
    private String clientName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_debt_list);

        // The order matters: the toolbar and the load read the fields that parseIntent fills, and
        // the observer in initViewModel uses the adapter created in initRecyclerView.
        parseIntent();
        initToolbar();
        initRecyclerView();
        initViewModel();
    }

    private void parseIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When extras exist but "dept" is absent, getInt gives 0, the general debt title.
            // Without any extras, debtType keeps its default of 1.
            clientId = extras.getLong("clientID", 0);
            debtType = extras.getInt("dept");
            clientName = extras.getString("clientName");
            toChoice = extras.getBoolean("toChoice");
        }
    }

    private void initToolbar() {
        // The clientName extra may be absent and read as null, so both null and empty fall back to
        // the default client label.
        String title = (clientName != null && !clientName.isEmpty())
                ? clientName
                : getString(R.string.label_default_client);

        String subtitle;
        // Type 0 gives the general title, 1 the cashless subtitle, and any other value the cash
        // subtitle; for example, 2 shows cash.
        if (debtType == 0) {
            subtitle = getString(R.string.label_debt_title);
        } else if (debtType == 1) {
            subtitle = getString(R.string.label_debt_cashless);
        } else {
            subtitle = getString(R.string.label_debt_cash);
        }

        ToolbarUtils.initToolbar(this, title, subtitle);
    }

    private void initRecyclerView() {
        listDebts = findViewById(R.id.listDebts);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);

        listDebts.setLayoutManager(new LinearLayoutManager(this));

        // Columns and view ids are matched by position, so from[i] fills to[i]; reordering one
        // array without the other puts values in the wrong views.
        String[] from = new String[]{
                "doc_number",
                COL_DOC_DATE_SHORT,
                "doc_name",
                "debt_sum",
                "paid_sum",
                "doc_sum"
        };
        int[] to = new int[]{
                R.id.tvDocNumber,
                R.id.tvDocDate,
                R.id.tvDocName,
                R.id.tvFullSum,
                R.id.tvPaydSum,
                R.id.tvDocSum
        };

        // Created with no cursor; the first one arrives through the ViewModel observer.
        adapter = new CursorRecyclerAdapter(this, R.layout.item_client_debt, null, from, to);

        // Используем лямбду для обработки клика
        adapter.setOnItemClickListener((id, position) -> {
            if (toChoice) {
                returnResult(position);
            }
        });

        listDebts.setAdapter(adapter);
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(ClientDebtViewModel.class);

        viewModel.getDebtsCursor().observe(this, cursor -> {
            // swapCursor hands back the cursor it replaced, and DbUtils.handleCursorSwap receives
            // it together with the new one.
            DbUtils.handleCursorSwap(adapter.swapCursor(cursor), cursor);
            ViewUtils.showEmptyOrList(listDebts, emptyStateContainer, cursor);
        });

        // Called after the observer is registered, so the loaded cursor reaches the adapter
        // through it.
        viewModel.loadDebts(clientId, debtType);
    }

    // ════════════════ Возврат результата ════════════════

    private void returnResult(int position) {
        // Reads the ViewModel's current cursor, which is the one last swapped into the adapter, so
        // the tapped position indexes the displayed row.
        Cursor cursor = viewModel.getDebtsCursor().getValue();
        if (cursor != null && cursor.moveToPosition(position)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("docID", DbUtils.getCursorLong(cursor, "_id"));
            resultIntent.putExtra("docName", DbUtils.getCursorString(cursor, "doc_name"));
            resultIntent.putExtra("docNumber", DbUtils.getCursorString(cursor, "doc_number"));

            // When the short date column is empty, the full doc_date value is returned instead.
            String dateShort = DbUtils.getCursorString(cursor, COL_DOC_DATE_SHORT);
            resultIntent.putExtra("docDate", dateShort.isEmpty()
                    ? DbUtils.getCursorString(cursor, "doc_date")
                    : dateShort);

            resultIntent.putExtra("docSum", DbUtils.getCursorString(cursor, "doc_sum"));

            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // Reached when no cursor is loaded or the position falls outside it; the activity
            // stays open.
            ViewUtils.showToastShort(getString(R.string.error_select_document));
        }
    }
}
