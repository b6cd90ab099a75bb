package com.landator.orderum.ui.orders.returns;

import android.app.Application;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.landator.orderum.data.repository.OrderRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.SafeCursorLiveData;

/**
 * ViewModel для [OrderReturnFragment].
 */
public class OrderReturnViewModel extends BaseDocumentViewModel {

    private static final String TAG = "OrderReturnViewModel";

    private final OrderRepository repository;

    private final SafeCursorLiveData cursorLiveData = new SafeCursorLiveData();

    /**
     * Конструктор (инициализирует репозиторий).
     *
     * @param application Application
     */
    public OrderReturnViewModel(
            @NonNull final Application application) {
        super(application);
        this.repository = new OrderRepository(application);
    }

    /**
     * LiveData для списка товаров из Заявки для возврата.
     *
     * @return LiveData
     */
    public LiveData<Cursor> getCursorLiveData() {
        return cursorLiveData;
    }

    /**
     * Загрузка списка товаров из Заявки для возврата.
     *
     * @param orderId      ID заказа
     * @param priceTypeId  ID типа цены
     * @param categoryId   ID категории товаров
     * @param searchText   Поисковый текст
     */
    public void loadReturnProducts(final long orderId, final long priceTypeId,
                                   final int categoryId, final String searchText) {
        // Each call runs a new query with these four values, and the result replaces the cursor
        // that getCursorLiveData() exposes.
        runCursorLoad(cursorLiveData, () ->
                        repository.getReturnsProductsCursor(orderId, priceTypeId, categoryId, searchText),
                "Error loading return products");
    }

    @Override
    protected void onCleared() {
        // Cursors held by cursorLiveData are closed here, before the base class tears down.
        cursorLiveData.closeAll();
        super.onCleared();
    }
}
