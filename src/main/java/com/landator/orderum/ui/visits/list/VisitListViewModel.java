/*
 * Holds one client's visits for a single date as a cursor. loadVisits passes a repository query to
 * runCursorLoad, with visitsCursor as the target, and observers read the result as plain LiveData
 * through getVisitsCursor.
 */
package com.landator.orderum.ui.visits.list;

import android.app.Application;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.landator.orderum.data.repository.ClientRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.SafeCursorLiveData;

public class VisitListViewModel extends BaseDocumentViewModel {

    private static final String TAG = "VisitListViewModel";

    private final ClientRepository repository;
    private final SafeCursorLiveData visitsCursor = new SafeCursorLiveData();

    public VisitListViewModel(@NonNull Application application) {
        super(application);
        this.repository = new ClientRepository(application);
    }

    public LiveData<Cursor> getVisitsCursor() {
        return visitsCursor;
    }

    public void loadVisits(long clientID, String currentDate) {
        runCursorLoad(
                visitsCursor,
                () -> repository.getClientVisits(clientID, currentDate),
                "Error loading visits"
        );
    }

    @Override
    protected void onCleared() {
        // closeAll is called on the cursor holder first, before the base class cleanup runs.
        visitsCursor.closeAll();
        super.onCleared();
    }
}
