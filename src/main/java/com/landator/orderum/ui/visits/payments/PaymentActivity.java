package com.landator.orderum.ui.visits.payments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.ui.debts.ClientDebtListActivity;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

/**
 * Activity for recording a new payment (Payment Document).
 * <p>
 * Functionality:
 * <ul>
 * <li>Manages payment entry by linking a specific debt document and a payment amount</li>
 * <li>Provides UI components for selecting the source debt document and entering the sum</li>
 * <li>Includes a confirmation dialog before saving</li>
 * <li>Handles automatic debt linking if only one debt exists</li>
 * <li>Manages back navigation logic with unsaved changes check</li>
 * </ul>
 */
public class PaymentActivity extends BaseActivity {

    private static final String TAG = "PaymentActivity";

    private PaymentViewModel viewModel;

    private TextView tvDocName;
    private TextInputLayout tilSum;
    private TextInputEditText etSum;
    private Button btnSelectDoc;
    private Button btnSave;
    private Button btnCancel;

    private long clientId;
    private String clientName;
    private long visitId;

    /**
     * Launcher for selecting a debt document from the list.
     * Processes the result to update the payment details.
     */
    private final ActivityResultLauncher<Intent> debtDocLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Every extra is read as a string, including the sum; the ViewModel parses it. A
                // cancelled pick or missing extras leaves the current selection unchanged.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Bundle data = result.getData().getExtras();
                    if (data != null) {
                        String num = data.getString("docNumber");
                        String date = data.getString("docDate");
                        String name = data.getString("docName");
                        String sum = data.getString("docSum");
                        viewModel.setDebtDoc(num, date, name, sum);
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Initialize ViewModel
        viewModel = new ViewModelProvider(this).get(PaymentViewModel.class);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no client or visit to attach the payment to. Individual keys are
        // not checked beyond this.
        if (extras == null) {
            ViewUtils.showToastLong(getString(R.string.error_activity_creation_no_params));
            finish();
            return;
        }

        // getLong returns 0 for a missing key.
        clientId = extras.getLong("clientID");
        clientName = extras.getString("clientName");
        visitId = extras.getLong("visitID");

        ToolbarUtils.initToolbar(this, clientName, getString(R.string.title_payment_new));

        initViews();

        // Set currency suffix
        tilSum.setSuffixText(AppInstance.getCurrency());

        // Observers and listeners are attached before the auto-fill check starts, so its posted
        // values reach the views.
        observeViewModel();
        setupListeners();

        // Implement modern back press logic
        setupBackPressLogic();

        // Attempt to auto-fill document if the client has exactly one debt
        viewModel.checkAutoFillDebt(clientId);
    }

    /**
     * Initializes UI components and links them to IDs.
     */
    private void initViews() {
        tvDocName = findViewById(R.id.tvDocName);
        tilSum = findViewById(R.id.tilSum);
        etSum = findViewById(R.id.etSum);
        btnSelectDoc = findViewById(R.id.btnSelectDoc);
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
    }

    /**
     * Subscribes to ViewModel events to update UI.
     */
    private void observeViewModel() {
        viewModel.getSelectedDocName().observe(this, tvDocName::setText);

        viewModel.getCurrentSum().observe(this, sumValue -> {
            // The sum is null until a debt document is chosen or auto-filled.
            if (sumValue != null) {
                // Set the text and move the cursor to its end
                etSum.setText(sumValue.toString());
                etSum.setSelection(etSum.getText().length());
            }
        });

        viewModel.getSaveSuccess().observe(this, success -> {
            // saveSuccess is only ever posted true. RESULT_OK tells the caller a payment was
            // stored.
            if (success) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        viewModel.getErrorMessage().observe(this, message -> {
            ViewUtils.showToastShort(message);
        });
    }

    /**
     * Sets up click listeners for interactive components.
     */
    private void setupListeners() {
        View.OnClickListener selectDocListener = v -> {
            Intent intent = new Intent(this, ClientDebtListActivity.class);
            // "toChoice" true opens the debt list in selection mode, so it returns a document
            // instead of navigating further.
            intent.putExtra("clientID", clientId);
            intent.putExtra("clientName", clientName);
            intent.putExtra("toChoice", true);
            debtDocLauncher.launch(intent);
        };

        btnSelectDoc.setOnClickListener(selectDocListener);
        // The document name text opens the same picker as the button.
        tvDocName.setOnClickListener(selectDocListener);

        // Cancel goes through the dispatcher, so it gets the same unsaved-data check as system
        // back.
        btnCancel.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        btnSave.setOnClickListener(v -> showConfirmationDialog());
    }

    /**
     * Shows a confirmation dialog before saving the payment.
     * Displays the entered sum and currency for verification.
     */
    private void showConfirmationDialog() {
        // The text is captured when the dialog opens, and that exact string is saved. Parsing and
        // validation happen in the ViewModel.
        String sumStr = etSum.getText() != null ? etSum.getText().toString() : "";
        // The suffix was set from AppInstance.getCurrency in onCreate.
        String currency = tilSum.getSuffixText() != null ? tilSum.getSuffixText().toString() : "";

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(getString(R.string.format_confirm_payment_save, sumStr, currency))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Trigger actual save
                    viewModel.save(visitId, sumStr);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Implements modern back press logic using OnBackPressedCallback.
     * Checks for unsaved data before closing the activity.
     */
    private void setupBackPressLogic() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Only a non-empty sum counts as unsaved data. An auto-filled sum therefore also
                // triggers the exit prompt, while a chosen document with an empty sum does not.
                boolean hasNewData = etSum.getText() != null && !etSum.getText().toString().isEmpty();
                if (hasNewData) {
                    showExitConfirmationDialog();
                } else {
                    setEnabled(false); // Disable callback to allow default behavior
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    /**
     * Shows confirmation dialog if user tries to exit with entered data.
     */
    private void showExitConfirmationDialog() {
        ViewUtils.hideSoftKeyboard(this);
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(R.string.msg_confirm_exit_without_saving)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
