/*
 * Loads the payments of one visit document and their total off the main thread and exposes both as
 * LiveData. loadPayments sets the inherited isLoading flag on the calling thread. Inside
 * runInBackground it asks VisitRepository for the list and then, in a separate query, for the sum,
 * posting each as soon as it has it. The flag is posted back to false in finally, whether or not
 * the repository threw.
 */
package com.landator.orderum.ui.visits.payments;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.data.repository.VisitRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * ViewModel для загрузки данных о платежах
 */
public class VisitPaymentsViewModel extends BaseDocumentViewModel {

    private static final String TAG = VisitPaymentsViewModel.class.getSimpleName();

    private final VisitRepository repository;

    // Внутренние списки данных (базовые модели)
    private final MutableLiveData<List<VisitItems.VisitPaymentItem>> paymentList = new MutableLiveData<>();
    private final MutableLiveData<BigDecimal> totalSum = new MutableLiveData<>();

    public VisitPaymentsViewModel(@NonNull Application application) {
        super(application);
        repository = new VisitRepository(application);
    }

    // --- Геттеры для LiveData ---
    public LiveData<List<VisitItems.VisitPaymentItem>> getPaymentsList() {
        return paymentList;
    }
    public LiveData<BigDecimal> getTotalSum() { return totalSum; }

    public void loadPayments(long docId) {
        // setValue must run on the main thread, so loadPayments has to be called from there; the
        // background part uses postValue instead.
        isLoading.setValue(true);
        runInBackground(() -> {
            try {
                // 1. Получить список платежей
                List<VisitItems.VisitPaymentItem> payments = repository.getVisitPayments(docId);
                paymentList.postValue(payments);

                // 2. Расчитываем итоги
                final BigDecimal sum = repository.getPaymentsTotalSum(docId);
                totalSum.postValue(sum);

            } catch (Exception e) {
                AppUtils.logException(TAG, "Error loading payments", e);
            } finally {
                // Выключаем прогресс, когда все закончили
                isLoading.postValue(false);
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
