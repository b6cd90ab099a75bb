/*
 * Shows the products for a visit, filtered by category, search text and an only-available chip,
 * and lets the user set a quantity for a product. Filter state lives in the fragment-scoped
 * VisitProductsViewModel, so it outlives the view and is restored into the search field and chips
 * in onViewCreated. Every filter change, voice result and new visit info goes through refreshData,
 * which loads only once both the visit docId and the client id are known. Tapping a row converts
 * it to a ProductPosition and opens InputQtyActivity. The returned position is copied into the
 * matching list item, which is then saved and redrawn, and the visit totals are refreshed through
 * the activity-scoped VisitViewModel.
 */
package com.landator.orderum.ui.visits.products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.ui.common.InputQtyActivity;
import com.landator.orderum.ui.products.ProdCategoryListActivity;
import com.landator.orderum.ui.visits.VisitViewModel;
import com.landator.orderum.utils.system.PositionConverter;
import com.landator.orderum.utils.system.VoiceRecognitionContract;
import com.landator.orderum.utils.ui.SearchInputView;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.List;

/**
 * Фрагмент вкладки "Товары".
 */
public class VisitProductsFragment extends Fragment {

    // UI
    private RecyclerView rvProducts;
    private SearchInputView searchInput;
    private Chip chipOnlyAvailable;
    private Chip chipCategory;

    // Компоненты
    private VisitProductsAdapter adapter;
    private VisitViewModel visitViewModel; // Общая ViewModel
    private VisitProductsViewModel productsViewModel;

    /**
     * This action is set in setupListeners and run by the voice launcher callback. While it is
     * null, for example when the layout has no search input, voice results are dropped.
     */
    private Consumer<String> voiceResultAction;

    // Фабричный метод
    public static VisitProductsFragment newInstance() {
        return new VisitProductsFragment();
    }

    // Хранилище для кеширования данных
    private long lastDocId = 0;
    /**
     * Zero means unknown: refreshData loads nothing while this field or lastDocId is still zero.
     */
    private long currentClientId = 0;

    // Лаунчер категорий
    private ActivityResultLauncher<Intent> categoryLauncher;
    // Лаунчер для ввода количества
    private ActivityResultLauncher<Intent> inputQtyLauncher;
    // Лаунчер для голосового ввода
    private ActivityResultLauncher<Intent> voiceLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visit_products, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // --- ИНИЦИАЛИЗАЦИЯ ViewModel ---
        visitViewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);
        // The fragment-scoped model keeps filters across view recreation. The activity-scoped one
        // above carries the visit shared with the host screen.
        productsViewModel = new ViewModelProvider(this).get(VisitProductsViewModel.class);

        // initViews must run before setupRecyclerView, setupListeners and restoreUiFromViewModel,
        // which all use the views it finds. Observing comes last so the restored filters are in
        // place before visit info triggers the first load.
        initLaunchers();
        initViews(view);
        setupRecyclerView();
        setupListeners();

        // Восстановление UI
        restoreUiFromViewModel();

        // --- ПОДПИСКА НА ДАННЫЕ ---
        observeViewModels();
    }

    private void restoreUiFromViewModel() {
        // Восстанавливаем текст
        String savedText = productsViewModel.getCurrentSearchText();
        // Empty saved text is not written back, so the field keeps whatever it shows when created.
        if (savedText != null && !savedText.isEmpty()) {
            if(searchInput != null) {
                searchInput.setText(savedText);
            }
        }

        // Восстанавливаем галочку
        if (chipOnlyAvailable != null) {
            // Listeners are already installed, so setting the checked state can fire the chip's
            // change listener. That listener writes the same value back and calls refreshData,
            // which loads only if the visit ids are already cached in this fragment instance.
            chipOnlyAvailable.setChecked(productsViewModel.isOnlyAvailable());
        }

        // Восстанавливаем чип категории
        if (productsViewModel.getCurrentCategoryId() != 0) {
            // A category is restored only when its id is non-zero; otherwise the chip keeps its
            // layout defaults.
            chipCategory.setText(productsViewModel.getCurrentCategoryName());
            chipCategory.setCloseIconVisible(true);
            chipCategory.setChipIconVisible(false);
        }
    }

    // --- ИНИЦИАЛИЗАЦИЯ LAUNCHERS
    private void initLaunchers() {

        // Категории
        categoryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Results without RESULT_OK or without data leave the filter and the list
                    // unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        // A missing prodCategoryID extra reads as 0, which takes the reset branch
                        // below, just as tapping the close icon does.
                        int catID = data.getIntExtra("prodCategoryID", 0);
                        String catName = data.getStringExtra("prodCategoryName");

                        // 1. Сохраняем выбор в ViewModel (чтобы при рестарте не потерялся)
                        if (catID != 0) {
                            productsViewModel.setCurrentCategoryId(catID);
                            productsViewModel.setCurrentCategoryName(catName);
                            chipCategory.setText(catName);
                            chipCategory.setCloseIconVisible(true);
                            chipCategory.setChipIconVisible(false);
                        } else {
                            resetCategory();
                        }

                        // 2. Запускаем фильтрацию
                        refreshData();
                    }
                }
        );

        // Количество
        inputQtyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        handleInputQtyResult(result.getData());
                    }
                }
        );

        // Голос
        voiceLauncher = registerForActivityResult(new VoiceRecognitionContract(), text -> {
            // A null text is ignored.
            if(text != null && voiceResultAction != null) {
                voiceResultAction.accept(text);
            }
        });
    }

    // --- НАСТРОЙКА ИНТЕРФЕЙСА ---
    private void initViews(View view) {
        searchInput = view.findViewById(R.id.searchInput);
        chipOnlyAvailable = view.findViewById(R.id.chipOnlyAvailable);
        chipCategory = view.findViewById(R.id.chipCategory);
        rvProducts = view.findViewById(R.id.rvProducts);
    }

    private void setupRecyclerView() {
        rvProducts.setLayoutManager(new LinearLayoutManager(getContext()));
        String currency = AppInstance.getCurrency();
        adapter = new VisitProductsAdapter(currency,
                item -> {
                    // 1. Нашли клиента для логики цен
                    VisitItems.VisitInfo info = visitViewModel.getVisitInfo().getValue();
                    // With no visit info yet, the client id is 0 and is passed to
                    // PositionConverter as is.
                    long clientId = (info != null) ? info.clientId : 0;

                    // 2. Конвертируем модель отображения в модель ввода (UI-слой)
                    ProductPosition position = PositionConverter.toPosition(item, clientId);

                    // 3. Запускаем Activity
                    Intent intent = InputQtyActivity.newIntent(requireContext(), position);
                    // The result comes back through inputQtyLauncher to handleInputQtyResult.
                    inputQtyLauncher.launch(intent);
                },
                item -> {
                    // Долгое нажатие пока не обрабатывается
                });
        rvProducts.setAdapter(adapter);
    }

    private void setupListeners() {

        // Поиск
        if (searchInput != null) {
            // 1. Подготовка действия (до запуска, чтобы и пересозданный фрагмент получил результат)
            voiceResultAction = text -> {
                // Puts the recognised text into both the field and the model, then reloads exactly
                // as a typed search does.
                searchInput.setText(text);
                productsViewModel.setCurrentSearchText(text);
                refreshData();
            };
            searchInput.setOnSearchListener(new SearchInputView.OnSearchListener() {
                @Override
                public void onSearch(String query) {
                    // The query is stored before refreshData because refreshData reads the filters
                    // back from the model rather than taking them as arguments.
                    productsViewModel.setCurrentSearchText(query);
                    refreshData();
                }

                @Override
                public void onVoiceClick() {
                    // 2. Запуск распознавания
                    ViewUtils.launchVoiceSafe(requireActivity(), voiceLauncher);
                }
            });
        }

        // Только актуальные
        chipOnlyAvailable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This fires both on user taps and on setChecked from restoreUiFromViewModel.
            productsViewModel.setOnlyAvailable(isChecked);
            refreshData();
        });

        // Выбор категории
        chipCategory.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ProdCategoryListActivity.class);
            intent.putExtra("parentID", 0);
            categoryLauncher.launch(intent);
        });

        // Сброс категории
        chipCategory.setOnCloseIconClickListener(v -> {
            // The chip returns to its default label and the list reloads with no category filter.
            resetCategory();
            refreshData();
        });
    }


    // --- ПОДКЛЮЧЕНИЕ К ДАННЫМ ---

    private void observeViewModels() {
        // Данные поездки (ID и Клиент)
        visitViewModel.getVisitInfo().observe(getViewLifecycleOwner(), info -> {
            // Caching the ids lets later filter changes reload without reading VisitViewModel
            // again. Each new visit info reloads with the current filters.
            if (info != null) {
                this.lastDocId = info.docId;
                this.currentClientId = info.clientId;

                // Обновляем данные
                refreshData();
            }
        });

        // Наблюдаем изменения списка
        productsViewModel.getProductList().observe(getViewLifecycleOwner(), products -> {
            // A null list is not submitted, so the previous rows stay on screen.
            if (products != null) {
                adapter.submitList(products);
            }
        });
    }

    // --- ЛОГИКА ---

    // Метод обновления списка
    private void refreshData() {
        // Both ids must be non-zero. Until visit info arrives, filter changes only update the
        // stored state, and the first visit info emission then loads with it.
        if (lastDocId != 0 && currentClientId != 0) {
            // Filters are read from the model at call time, so each setter has to run before
            // refreshData for its change to take effect.
            productsViewModel.loadProducts(
                    lastDocId,
                    currentClientId,
                    productsViewModel.getCurrentCategoryId(),
                    productsViewModel.getCurrentSearchText(),
                    productsViewModel.isOnlyAvailable()
            );
        }
    }

    private void resetCategory() {
        // Only the id is reset and the stored name stays. restoreUiFromViewModel shows the name
        // only when the id is non-zero.
        productsViewModel.setCurrentCategoryId(0);
        chipCategory.setText(R.string.label_doc_category_product);
        chipCategory.setCloseIconVisible(false);
        chipCategory.setChipIconVisible(true);
    }

    // Обработка результата ввода
    private void handleInputQtyResult(Intent data) {

        // 1. Получаем обновленную позицию
        ProductPosition position = (ProductPosition) data.getSerializableExtra(InputQtyActivity.EXTRA_PRODUCT_POSITION);

        if (position == null) return;

        long productID = position.productId;

        // 2. Находим оригинальный объект отображения
        List<VisitItems.VisitProductItem> currentList = productsViewModel.getProductList().getValue();
        // Without a loaded list there is no item to update, so the entered quantity is dropped.
        if (currentList == null) return;

        // This is a linear search by product id; the break stops it at the first match.
        for (int index = 0; index < currentList.size(); index++) {
            VisitItems.VisitProductItem prod = currentList.get(index);

            // The matching item is passed to toVisitItem, then saved and redrawn at its index
            // without building a new list. That is why the adapter is notified by position rather
            // than through submitList.
            if (prod.id == productID) {

                // 3. Переносим данные
                PositionConverter.toVisitItem(position, prod);

                // 4. Сохраняем в БД
                productsViewModel.saveProductItem(lastDocId, prod);

                // 5. Обновляем UI
                adapter.notifyItemChanged(index);

                // 6. Обновляем итоги в VisitViewModel
                if (visitViewModel != null) {
                    visitViewModel.refreshTotals(lastDocId);
                }

                break;
            }
        }
    }
}
