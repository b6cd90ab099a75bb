/*
 * Holds the client-info cursor for the activity across configuration changes. loadClientInfo hands
 * a repository query for the given id, together with an error message, to the base class's
 * runCursorLoad along with clientCursor, and the activity observes that live data through
 * getClientCursor.
 */
package com.landator.orderum.ui.clients.info;

import android.app.Application;
import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.landator.orderum.data.repository.ClientRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.SafeCursorLiveData;

public class ClientInfoViewModel extends BaseDocumentViewModel {
    private static final String TAG = "ClientInfoViewModel";

    private final ClientRepository repository;
    private final SafeCursorLiveData clientCursor = new SafeCursorLiveData();

    public ClientInfoViewModel(Application application) {
        super(application);
        this.repository = new ClientRepository(application);
    }

    public void loadClientInfo(long clientID) {
        runCursorLoad(clientCursor, () -> repository.getClientInfo(clientID), "Error loading client info");
    }

    public LiveData<Cursor> getClientCursor() {
        return clientCursor;
    }

    @Override
    protected void onCleared() {
        // Cursors are closed here rather than by the observer, and this happens before the base
        // class is cleared.
        clientCursor.closeAll();
        super.onCleared();
    }
}
