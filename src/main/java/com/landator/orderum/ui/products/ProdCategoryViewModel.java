package com.landator.orderum.ui.products;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.data.models.ProdCategoryItem;
import com.landator.orderum.data.repository.ProdCategoryRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;

import java.util.List;

/**
 * Класс ViewModel для экрана списка категорий товаров.
 */
public class ProdCategoryViewModel extends BaseDocumentViewModel {

    private static final String TAG = ProdCategoryViewModel.class.getSimpleName();

    /** Репозиторий работы с данными. */
    private final ProdCategoryRepository repository;

    /** LiveData для списка категорий. */
    private final MutableLiveData<List<ProdCategoryItem>> categories = new MutableLiveData<>();

    /** LiveData для наименования текущей категории. */
    private final MutableLiveData<String> currentTitle = new MutableLiveData<>();

    /** Текущая папка. */
    private int currentParentId = 0;

    /** Папка для навигации назад; пишется и фоновым потоком. */
    private volatile int parentIdForBackNav = 0;

    /**
     * Конструктор.
     * @param application Объект Application.
     */
    public ProdCategoryViewModel(@NonNull final Application application) {
        super(application);
        repository = new ProdCategoryRepository(application);
    }

    /**
     * Возвращает LiveData для текущей категории.
     * @return LiveData для текущей категории.
     */
    public LiveData<String> getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Возвращает LiveData для списка категорий.
     * @return LiveData для списка категорий.
     */
    public LiveData<List<ProdCategoryItem>> getCategories() {
        return categories;
    }

    /**
     * Загрузка списка категорий и подготовка заголовка.
     *
     * @param parentId Искомая папка категорий.
     */
    public void loadCategories(final int parentId) {
        // setValue() must be called on the main thread, so loadCategories() must only be called
        // from there.
        isLoading.setValue(true);
        // This is set on the calling thread before the load starts. The background task sets
        // parentIdForBackNav from the loaded category; navigateDown sets it beforehand.
        this.currentParentId = parentId;

        runInBackground(() -> {
            try {
                // Загрузка категорий
                List<ProdCategoryItem> cats = repository.getProdCategories(parentId);
                // postValue() is used because this runs on a background thread.
                categories.postValue(cats);

                // Загрузка заголовка
                if (parentId == 0) {
                    this.currentTitle.postValue(null);
                    this.parentIdForBackNav = 0;
                } else {
                    ProdCategoryItem info = repository.getCategoryFullInfo(parentId);
                    if (info != null) {
                        this.currentTitle.postValue(info.name);
                        this.parentIdForBackNav = info.parentId;
                    } else {
                        // If the parent record is not found, a placeholder title is shown and Back
                        // returns to the root.
                        this.currentTitle.postValue("...");
                        this.parentIdForBackNav = 0;
                    }
                }
            } catch (final Exception e) {
                AppUtils.logException(TAG, "Error loading categories", e);
            } finally {
                // The loading flag is cleared even after a failure. In that case the previous list
                // stays on screen.
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Спуск вниз.
     * @param category Объект категории.
     */
    public void navigateDown(final ProdCategoryItem category) {
        // The level being left is the parent of the opened one, so Back works before its load
        // finishes.
        this.parentIdForBackNav = currentParentId;
        loadCategories(category.id);
    }

    /**
     * Подъем вверх.
     */
    public void navigateUp() {
        // Example: root 0 → category 5 (parent 0) → category 9 (parent 5). Back from 9 loads 5,
        // Back from 5 loads 0, and Back at 0 closes the screen.
        if (currentParentId == 0) {
            closeScreenEvent.setValue(true);
        } else {
            loadCategories(this.parentIdForBackNav);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
