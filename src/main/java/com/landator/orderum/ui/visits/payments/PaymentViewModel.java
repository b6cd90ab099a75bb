/*
 * Tracks the debt document a payment applies to and writes the payment. The document number and
 * date live in plain fields, while the name and suggested sum go out as LiveData. They are filled
 * either by setDebtDoc on the main thread, or by checkAutoFillDebt in the background when the
 * client has exactly one debt. save checks the document and the entered sum on the caller's
 * thread, then hands copies to runDocumentWrite. saveSuccess or errorMessage report the outcome,
 * and isLoading is raised and cleared around both background jobs.
 */
package com.landator.orderum.ui.visits.payments;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.R;
import com.landator.orderum.data.models.DebtDocItem;
import com.landator.orderum.data.repository.PaymentRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;

/**
 * ViewModel for PaymentActivity, managing payment creation.
 * Handles business logic for selecting debt documents and validating sum.
 * <p>
 * Documents auto fill (checkAutoFillDebt):
 * <ul>
 * <li>Checks if client has exactly one debt document</li>
 * <li>Auto-selects and fills data for that debt if found</li>
 * </ul>
 */
public class PaymentViewModel extends BaseDocumentViewModel {

    private static final String TAG = "PaymentViewModel";

    private final PaymentRepository repository;

    private final MutableLiveData<String> selectedDocName = new MutableLiveData<>();
    private final MutableLiveData<BigDecimal> currentSum = new MutableLiveData<>();
    private final MutableLiveData<Boolean> saveSuccess = new MutableLiveData<>();

    /**
     * docNumber and docDate are plain fields, not LiveData; save treats either one being null as
     * no document chosen.
     */
    private String docNumber;

    private String docDate;

    public PaymentViewModel(@NonNull Application application) {
        super(application);
        this.repository = new PaymentRepository(application);
    }

    /**
     * Uses setValue, so it must run on the main thread, unlike checkAutoFillDebt, which posts its
     * values.
     */
    public void setDebtDoc(String num, String date, String name, String sum) {
        this.docNumber = num;
        this.docDate = date;
        this.selectedDocName.setValue(name);
        this.currentSum.setValue(AppUtils.parseBigDecimal(sum));
    }

    public LiveData<String> getSelectedDocName() {
        return selectedDocName;
    }

    public LiveData<BigDecimal> getCurrentSum() {
        return currentSum;
    }

    public LiveData<Boolean> getSaveSuccess() {
        return saveSuccess;
    }

    /**
     * Saves the payment.
     */
    public void save(long visitId, String sumString) {
        // Validate inputs on the main thread
        if (this.docNumber == null || this.docDate == null) {
            // The save stops unless both a number and a date are set; the document name is not
            // checked.
            errorMessage.setValue(app.getString(R.string.msg_select_debt_document));
            return;
        }

        BigDecimal sumValue;
        try {
            sumValue = AppUtils.parseBigDecimal(sumString);
            // compareTo counts 0 and 0.00 alike, so zero and negative sums such as -5 give
            // msg_invalid_sum. Text for which parseBigDecimal throws NumberFormatException gives
            // error_invalid_amount instead.
            if (sumValue.compareTo(BigDecimal.ZERO) <= 0) {
                errorMessage.setValue(app.getString(R.string.msg_invalid_sum));
                return;
            }
        } catch (NumberFormatException e) {
            errorMessage.setValue(app.getString(R.string.error_invalid_amount));
            return;
        }

        // Capture variables for the lambda closure
        String localDocNum = this.docNumber;
        String localDocDate = this.docDate;
        String localDocName = this.selectedDocName.getValue();
        BigDecimal finalSum = sumValue;

        // Raised with setValue here on the main thread; the finally block below lowers it with
        // postValue from the worker thread.
        isLoading.setValue(true);

        // Use runDocumentWrite to handle I/O and write operations
        runDocumentWrite(() -> {
            try {
                repository.savePayment(visitId, localDocNum, localDocDate, localDocName, finalSum);
                saveSuccess.postValue(true);
            } catch (Exception e) {
                // The error is posted for the screen and then rethrown wrapped, so
                // runDocumentWrite also sees the failure; saveSuccess stays unset.
                errorMessage.postValue(MessageFormat.format("{0}: {1}",
                        app.getString(R.string.msg_error_saving), e.getMessage()));
                throw new RuntimeException("Failed to save payment. VisitId=" + visitId, e);
            } finally {
                // Runs on both success and failure, so loading never stays raised after the write.
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Checks if auto-fill debt is available and performs it in background.
     * @param clientId The client ID.
     */
    public void checkAutoFillDebt(long clientId) {
        isLoading.setValue(true);
        runInBackground(() -> {
            try {
                List<DebtDocItem> debts = repository.getDebtsAsList(clientId);

                // If exactly one debt, select it
                if (debts != null && debts.size() == 1) {
                    DebtDocItem debt = debts.get(0);
                    this.docNumber = debt.docNumber;
                    this.docDate = debt.docDate;

                    // postValue is used because this runs on a background thread.
                    selectedDocName.postValue(debt.docName);
                    currentSum.postValue(AppUtils.parseBigDecimal(debt.docSum));
                }
            } catch (Exception e) {
                // Failures are only logged; no errorMessage reaches the user.
                AppUtils.logException(TAG, "AutoFill failed", e);
            } finally {
                isLoading.postValue(false);
            }
        });
    }

    @Override
    protected void onCleared() {
        // Adds nothing beyond the base class cleanup.
        super.onCleared();
    }
}
