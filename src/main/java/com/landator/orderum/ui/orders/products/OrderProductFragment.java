/*
 * Shows the product catalog for the order being edited and lets the user enter quantities for its
 * lines. The activity-scoped OrderViewModel supplies the document id and price type. When either
 * changes, or the database-update event fires, the fragment asks its own OrderProductViewModel to
 * reload a cursor. That cursor is built from those two values plus the category, search text and
 * in-stock filters held in this fragment's fields, and it is pushed into OrderProductAdapter.
 * Tapping a row opens InputQtyActivity with the row as a ProductPosition, and the returned
 * position is turned back into an order item for the shared ViewModel.
 */
package com.landator.orderum.ui.orders.products;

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
import com.landator.orderum.R;
import com.landator.orderum.ui.orders.OrderViewModel;
import com.landator.orderum.ui.products.ProdCategoryListActivity;
import com.landator.orderum.utils.ui.SearchInputView;
import com.landator.orderum.utils.ui.ViewUtils;

public class OrderProductFragment extends Fragment {

    private static final String TAG = "OrderProductFragment";

    private RecyclerView rvProducts;

    private SearchInputView searchInput;
    private Chip chipCategory;
    private Chip chipOnlyAvailable;

    /**
     * The adapter starts with no cursor; rows appear only after the product cursor observer hands
     * one over.
     */
    private OrderProductAdapter adapter;
    private OrderProductViewModel productsViewModel;
    private OrderViewModel sharedViewModel;


    // Фильтры
    private int currentCategoryId = 0;
    private String currentSearchText = "";
    private boolean isOnlyAvailable = false;

    // Состояние документа (подписка)
    private long currentDocId = 0;
    private long currentPriceType = 0;

    private ActivityResultLauncher<Intent> inputQtyLauncher;
    private ActivityResultLauncher<Intent> categoryLauncher;
    private ActivityResultLauncher<Intent> voiceLauncher;
    /**
     * Set in setupListeners and run by the voice launcher's callback with the recognised text. It
     * stays null when the layout has no search input, and voice results are then dropped.
     */
    private Consumer<String> voiceResultAction;

    public static OrderProductFragment newInstance() {
        return new OrderProductFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_products, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. ViewModels
        if (getActivity() != null) {
            // The shared ViewModel is scoped to the activity, so this fragment sees the same order
            // state as its host. The product ViewModel is scoped to the fragment, so after the
            // view is recreated, LiveData re-delivers its latest cursor to the new observer.
            sharedViewModel = new ViewModelProvider(getActivity()).get(OrderViewModel.class);
            // Храним товары в отдельной ViewModel, привязанной к этому Фрагменту
            productsViewModel = new ViewModelProvider(this).get(OrderProductViewModel.class);
        }

        // Launchers are registered before setupAdapter and setupListeners install the click
        // handlers that launch them.
        initLaunchers();

        // 2. Views & Setup
        initViews(view);
        // setupAdapter needs rvProducts from initViews. setupObservers runs last so the adapter
        // already exists when the first cursor is delivered.
        setupAdapter();
        setupListeners();
        setupObservers();
    }

    private void initLaunchers() {
        // Ввод количества
        inputQtyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled input, or a result without data, leaves the order unchanged.
                    if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
                        handleInputQtyResult(result.getData());
                    }
                });

        // Выбор категории
        categoryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
                        // A missing id extra reads as 0, which updateCategoryFilter treats as
                        // clearing the category.
                        int id = result.getData().getIntExtra("prodCategoryID", 0);
                        String name = result.getData().getStringExtra("prodCategoryName");
                        updateCategoryFilter(id, name);
                    }
                });

        voiceLauncher = registerForActivityResult(
                new com.landator.orderum.utils.system.VoiceRecognitionContract(),
                result -> {
                    // Null voice results, or a result arriving before voiceResultAction is set,
                    // are ignored.
                    if (result != null && voiceResultAction != null) {
                        voiceResultAction.accept(result);
                    }
                });
    }

    private void initViews(View root) {
        rvProducts = root.findViewById(R.id.rvProducts);
        rvProducts.setLayoutManager(new LinearLayoutManager(getContext()));

        // Поиск
        searchInput = root.findViewById(R.id.searchInput);

        // Чипы
        chipCategory = root.findViewById(R.id.chipCategory);
        chipOnlyAvailable = root.findViewById(R.id.chipOnlyAvailable);
    }

    private void setupAdapter() {
        // The click handler converts the tapped row into a ProductPosition using the order's
        // client id. It uses 0 if order info has not been published yet, then opens quantity input
        // for that position.
        adapter = new OrderProductAdapter(getContext(), null, item -> {
            // Конвертируем в ProductPosition
            com.landator.orderum.data.models.ProductPosition pos =
                    com.landator.orderum.utils.system.PositionConverter.toPosition(item,
                            sharedViewModel.getOrderInfo().getValue() != null
                                    ? sharedViewModel.getOrderInfo().getValue().clientId
                                    : 0L);

            Intent intent = com.landator.orderum.ui.common.InputQtyActivity.newIntent(
                    getContext(), pos);
            inputQtyLauncher.launch(intent);
        });
        rvProducts.setAdapter(adapter);
    }

    private void setupListeners() {
        if (searchInput != null) {
            // Voice text follows the same path as typed search. It is shown in the field, stored
            // as the search filter, and the catalog is reloaded.
            voiceResultAction = query -> {
                searchInput.setText(query);
                currentSearchText = query;
                refreshCatalog();
            };
            searchInput.setOnSearchListener(new SearchInputView.OnSearchListener() {
                @Override
                public void onSearch(String query) {
                    currentSearchText = query;
                    refreshCatalog();
                }

                @Override
                public void onVoiceClick() {
                    ViewUtils.launchVoiceSafe(requireActivity(), voiceLauncher);
                }
            });
        }

        // Фильтр "Только остаток"
        chipOnlyAvailable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each toggle reloads using the new in-stock flag together with the other filters as
            // currently set.
            isOnlyAvailable = isChecked;
            refreshCatalog();
        });

        // Фильтр "Категория" -> Открыть список
        chipCategory.setOnClickListener(v -> {
            // The category list result comes back through categoryLauncher and is applied in
            // updateCategoryFilter.
            Intent intent = new Intent(getContext(), ProdCategoryListActivity.class);
            intent.putExtra("parentID", 0);
            categoryLauncher.launch(intent);
        });

        // Сброс категории по крестику
        chipCategory.setOnCloseIconClickListener(v -> updateCategoryFilter(0, null));
    }

    private void setupObservers() {
        // 1. Следим за изменением состояния документа
        sharedViewModel.getOrderInfo().observe(getViewLifecycleOwner(), info -> {
            // A null emission is skipped and keeps the previous document state.
            if (info != null) {
                // Если сменился Тип цены
                boolean priceTypeChanged = (currentPriceType != info.priceId);

                // Если сменился ID самого документа (или открылся новый)
                boolean docChanged = (currentDocId != info.docId);

                // The fields are updated before the check so the next emission is compared against
                // this one. Example: the first info with docId 15 and priceId 2 differs from the
                // initial 0 and 0, so the catalog loads. A later emission with the same docId and
                // priceId does not reload.
                currentDocId = info.docId;
                currentPriceType = info.priceId;

                // Перечитываем каталог, если изменилось хоть что-то важное
                if (docChanged || priceTypeChanged) {
                    refreshCatalog();
                }
            }
        });

        // 2. Следим за изменением списка товаров из БД
        productsViewModel.getProductCursor().observe(getViewLifecycleOwner(), cursor -> {
            // The cursor is handed over only while the fragment is attached and the adapter
            // exists.
            if (isAdded() && adapter != null) {
                adapter.changeCursor(cursor);
            }
        });

        // 3. Слушаем обновление БД
        sharedViewModel.eventDbUpdated.observe(getViewLifecycleOwner(), updateTime -> {
            // A null or zero time means nothing was written, so no reload is done.
            if (updateTime != null && updateTime > 0) {
                refreshCatalog();
            }
        });
    }

    private void refreshCatalog() {
        if (currentDocId == 0) return; // Документ еще не загружен

        // All filters are sent together, so changing any one of them reruns the query with every
        // other filter unchanged.
        productsViewModel.loadCatalog(
                currentDocId,
                currentPriceType,
                currentCategoryId,
                currentSearchText,
                isOnlyAvailable
        );
    }

    private void updateCategoryFilter(int id, String name) {
        currentCategoryId = id;
        // Id 0 restores the default label and swaps the close icon for the chip icon. Any other id
        // shows the given name with a close icon that clears it.
        if (id == 0) {
            chipCategory.setText(R.string.label_doc_category_product);
            chipCategory.setCloseIconVisible(false);
            chipCategory.setChipIconVisible(true);
        } else {
            chipCategory.setText(name);
            chipCategory.setCloseIconVisible(true);
            chipCategory.setChipIconVisible(false);
        }
        // Both the category result and the close icon end here, so either one reloads the catalog.
        refreshCatalog();
    }

    private void handleInputQtyResult(Intent data) {
        // The edited position comes back as a Serializable extra from InputQtyActivity.
        com.landator.orderum.data.models.ProductPosition pos =
                (com.landator.orderum.data.models.ProductPosition)
                        data.getSerializableExtra(com.landator.orderum.ui.common.InputQtyActivity.EXTRA_PRODUCT_POSITION);

        // A result without a position is ignored. Otherwise a null name or article is replaced by
        // an empty string before building the item, toOrderItem copies the remaining values from
        // the position, and updateProductItem on the shared ViewModel receives the item.
        if (pos == null) return;

        // 1. Создаем OrderProductItem через Builder
        com.landator.orderum.data.models.OrderItems.OrderProductItem item =
                new com.landator.orderum.data.models.OrderItems.OrderProductItem.Builder(
                        pos.productId,
                        pos.productName != null ? pos.productName : "",
                        pos.productArticle != null ? pos.productArticle : "")
                        .build();

        // 2. Заполняем item данными из pos
        com.landator.orderum.utils.system.PositionConverter.toOrderItem(pos, item);

        // 3. Отправляем в общую ViewModel
        sharedViewModel.updateProductItem(item);
    }
}
