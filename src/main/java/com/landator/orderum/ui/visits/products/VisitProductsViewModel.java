package com.landator.orderum.ui.visits.products;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.data.repository.VisitRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;

import java.util.List;

/**
 * ViewModel для работы со вкладкой "Продукция" (товары).
 * Управляет загрузкой, фильтрацией и состоянием поиска для списка товаров.
 */
public class VisitProductsViewModel extends BaseDocumentViewModel {

    private static final String TAG = VisitProductsViewModel.class.getSimpleName();

    private final VisitRepository repository;

    // Внутренние списки данных (базовые модели)
    private final MutableLiveData<List<VisitItems.VisitProductItem>> productList = new MutableLiveData<>();

    // Состояние загрузки (для блокировки экрана или прогресс-бара)
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);

    // === Поля для хранения состояния фильтров (UI State) ===
    private int currentCategoryId = 0;
    private String currentCategoryName;
    /**
     * Starts as "" rather than null, so the first load passes an empty search.
     */
    private String currentSearchText = "";
    private boolean isOnlyAvailable = false;

    public VisitProductsViewModel(@NonNull Application application) {
        super(application);
        repository = new VisitRepository(application);
    }

    // --- Геттеры для LiveData ---
    public LiveData<List<VisitItems.VisitProductItem>> getProductList() { return productList; }

    /**
     * Returns this class's own isLoading, the one loadProducts updates, in place of the base
     * class's getter.
     */
    @Override
    public LiveData<Boolean> getIsLoading() { return isLoading; }

    // --- Геттеры/Сеттеры для UI состояния (удобно вызывать из фрагмента) ---
    public int getCurrentCategoryId() { return currentCategoryId; }
    public void setCurrentCategoryId(int id) { this.currentCategoryId = id; }
    public String getCurrentCategoryName() { return currentCategoryName; }
    public void setCurrentCategoryName(String name) { this.currentCategoryName = name; }

    public String getCurrentSearchText() { return currentSearchText; }
    /**
     * Null is accepted and passed unchanged to the repository on the next load.
     */
    public void setCurrentSearchText(String text) { this.currentSearchText = text; }

    public boolean isOnlyAvailable() { return isOnlyAvailable; }
    public void setOnlyAvailable(boolean onlyAvailable) { this.isOnlyAvailable = onlyAvailable; }

    /**
     * Главный метод загрузки данных.
     * Вызывается при открытии вкладки, поиске или выборе фильтра.
     */
    public void loadProducts(long docId, long clientId, int categoryId, String searchText, boolean onlyAvailable) {
        // Must be called on the main thread, since isLoading is set with setValue. Overlapping
        // loads are not cancelled: each posts its own result, so the last one to finish is what
        // remains shown. isLoading turns false as soon as any of them finishes.
        isLoading.setValue(true);

        runInBackground(() -> {
            try {
                // Загружаем только товары
                List<VisitItems.VisitProductItem> products = repository.getVisitProducts(docId, clientId, categoryId,searchText,onlyAvailable);

                // If the query throws, productList keeps its previous value.
                productList.postValue(products);

            } catch (Exception e) {
                AppUtils.logException(TAG, "Error loading products", e);
            } finally {
                // Выключаем прогресс, когда все закончили
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Сохраняет конкретную позицию (из InputQty)
     */
    public void saveProductItem(long docId, VisitItems.VisitProductItem item) {
        // The write goes through the base class's document-write path rather than runInBackground.
        runDocumentWrite(() -> repository.updateVisitItemQty(docId, item));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
