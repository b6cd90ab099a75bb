/*
 * Holds the cursor of a client's debts for ClientDebtListActivity: loadDebts runs the repository
 * query through the base class's runCursorLoad and publishes the result into debtsCursor, which
 * the activity observes through getDebtsCursor.
 */
package com.landator.orderum.ui.debts;

import android.app.Application;
import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.landator.orderum.data.repository.ClientDebtRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.SafeCursorLiveData;

/**
 * ViewModel для экрана выбора задолженности клиента.
 */
public class ClientDebtViewModel extends BaseDocumentViewModel {

    private final ClientDebtRepository repository;
    private final SafeCursorLiveData debtsCursor = new SafeCursorLiveData();

    public ClientDebtViewModel(Application application) {
        super(application);
        this.repository = new ClientDebtRepository(application);
    }

    public void loadDebts(long clientId, int debtType) {
        // The query is passed as a lambda rather than run here, so runCursorLoad is the one that
        // invokes it; the last argument is the message for a failed load.
        runCursorLoad(debtsCursor, () -> repository.getDebts(clientId, debtType), "Error loading client debts");
    }

    public LiveData<Cursor> getDebtsCursor() {
        return debtsCursor;
    }

    @Override
    protected void onCleared() {
        // debtsCursor.closeAll() runs before the base class cleanup once the ViewModel is
        // discarded.
        debtsCursor.closeAll();
        super.onCleared();
    }
}
