package com.landator.orderum.ui.products;

import android.app.Application;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.landator.orderum.data.repository.ProductRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.SafeCursorLiveData;

/**
 * ViewModel для [ProductListActivity].
 */
public class ProductListViewModel extends BaseDocumentViewModel {

    private static final String TAG = ProductListViewModel.class.getSimpleName();

    private final ProductRepository repository;

    private final SafeCursorLiveData productCursor = new SafeCursorLiveData();

    /** Идентификатор текущей категории. */
    private int currentCategoryId = 0;

    /** Наименование текущей категории: чип показывает его и после пересоздания экрана. */
    private String currentCategoryName;

    /** Поисковая фраза. */
    private String currentSearchText = "";

    /** Признак "Товары с остатком". */
    private boolean isOnlyAvailable = false;

    /**
     * Конструктор.
     * @param application Объект Application.
     */
    public ProductListViewModel(@NonNull final Application application) {
        super(application);
        repository = new ProductRepository(application);
    }

    /**
     * Возвращает LiveData со списком товаров.
     * @return LiveData.
     */
    public LiveData<Cursor> getProductCursor() {
        return productCursor;
    }

    /**
     * Обработка установки поисковой фразы.
     * @param text Поисковая фраза.
     */
    public void setSearch(final String text) {
        // null becomes "" and surrounding spaces are trimmed. For example, "  milk " searches for
        // "milk", and "   " searches with no text.
        this.currentSearchText = (text == null) ? "" : text.trim();
        loadCatalog();
    }

    /**
     * Обработка установки категории товаров.
     * @param categoryId Идентификатор категории.
     */
    public void setCategory(final int categoryId) {
        // Each setter reloads immediately. All three filters are combined in one query rather than
        // applied separately.
        this.currentCategoryId = categoryId;
        loadCatalog();
    }

    public int getCurrentCategoryId() { return currentCategoryId; }
    public String getCurrentCategoryName() { return currentCategoryName; }
    public void setCurrentCategoryName(final String name) { this.currentCategoryName = name; }

    /**
     * Обработка установки признака "Товары с остатком".
     * @param onlyAvailable Признак.
     */
    public void setOnlyAvailable(final boolean onlyAvailable) {
        this.isOnlyAvailable = onlyAvailable;
        loadCatalog();
    }

    /**
     * Загрузка данных.
     */
    public void loadCatalog() {
        // The lambda reads the current category, search text and availability flag, and the
        // resulting cursor replaces the one in productCursor.
        runCursorLoad(productCursor, () ->
                repository.getCatalogProductsCursor(
                        currentCategoryId,
                        currentSearchText,
                        isOnlyAvailable
                ), "Error loading catalog");
    }

    @Override
    protected void onCleared() {
        // Cursors held by productCursor are closed before the base class tears down.
        productCursor.closeAll();
        super.onCleared();
    }

}
