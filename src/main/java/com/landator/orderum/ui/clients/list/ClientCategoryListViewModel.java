/*
 * Builds the list of client categories for the picker. loadCategories marks loading, then on a
 * background thread reads every category row into SpinnerItems placed after a leading entry with
 * id 0, and posts the list to categories.
 */
package com.landator.orderum.ui.clients.list;

import android.app.Application;
import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.data.repository.ClientRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.ui.common.models.SpinnerItem;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class ClientCategoryListViewModel extends BaseDocumentViewModel {

    private static final String TAG = "ClientCategoryListViewModel";

    private final ClientRepository repository;

    private final MutableLiveData<List<SpinnerItem>> categories = new MutableLiveData<>();

    public ClientCategoryListViewModel(Application application) {
        super(application);
        this.repository = new ClientRepository(application);
    }

    public LiveData<List<SpinnerItem>> getCategories() {
        return categories;
    }

    public void loadCategories() {
        // setValue runs on the calling thread, so loadCategories must be called from the main
        // thread; the background part uses postValue instead.
        isLoading.setValue(true);
        runInBackground(() -> {
            List<SpinnerItem> list = new ArrayList<>();
            list.add(new SpinnerItem(0, Const.CATEGORY_ALL));

            // try-with-resources closes the cursor even on error, and a null cursor just leaves
            // the list with the single leading entry.
            try (Cursor c = repository.getClientCategories()) {
                if (c != null && c.moveToFirst()) {
                    do {
                        int id = DbUtils.getCursorInt(c, "_id");
                        String name = DbUtils.getCursorString(c, "name");
                        list.add(new SpinnerItem(id, name));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                // Errors are logged, not rethrown, and whatever rows were read before the failure
                // are still posted below.
                AppUtils.logException(TAG, "Error loading categories", e);
            } finally {
                isLoading.postValue(false);
            }
            // For example, two category rows give a count of 3, the leading entry included.
            AppUtils.logDebug(TAG, "Loaded categories count: " + list.size());
            categories.postValue(list);
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
