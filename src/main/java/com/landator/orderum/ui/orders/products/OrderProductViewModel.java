/*
 * Holds the catalog cursor for the order product screen and refills it from OrderRepository with
 * the filters the fragment passes to loadCatalog.
 */
package com.landator.orderum.ui.orders.products;

import android.app.Application;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.landator.orderum.data.repository.OrderRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.SafeCursorLiveData;

/**
 * ViewModel для экрана выбора товаров в заказе.
 */
public class OrderProductViewModel extends BaseDocumentViewModel {

    private static final String TAG = "OrderProductViewModel";
    private final OrderRepository repository;

    // LiveData курсора каталога
    private final SafeCursorLiveData productCursor = new SafeCursorLiveData();

    public OrderProductViewModel(@NonNull Application application) {
        super(application);
        // The repository is created once per ViewModel with the application, so it is not tied to
        // any fragment view.
        this.repository = new OrderRepository(application);
    }

    /**
     * Exposed as read-only LiveData, so only loadCatalog publishes new cursors.
     */
    public LiveData<Cursor> getProductCursor() {
        return productCursor;
    }

    /**
     * Загрузка каталога с применением фильтров.
     */
    public void loadCatalog(long docId, long priceTypeId, int categoryId, String search, boolean onlyStock) {
        // The query is passed as a lambda, so runCursorLoad from BaseDocumentViewModel decides
        // when it runs and publishes the result into productCursor. The string is the error
        // message handed to it.
        runCursorLoad(productCursor,
                () -> repository.getProductsCursor(docId, priceTypeId, categoryId, search, onlyStock),
                "Error loading catalog");
    }

    @Override
    protected void onCleared() {
        productCursor.closeAll(); // Закрываем курсоры при уничтожении VM
        super.onCleared();
    }
}
