/*
 * Shows the products available for return on the current order, a switch for the order's return
 * status, and the total of returned lines. Document id and price id come from the activity-scoped
 * OrderViewModel. Each order info emission, search, category change and database-update event
 * calls loadData, which asks the fragment-scoped OrderReturnViewModel for a cursor built with the
 * current filters. That cursor feeds OrderReturnAdapter. A tapped row goes through
 * InputQtyActivity, and its result is converted into an order item and passed to updateReturnItem.
 * The return total is summed from the shared ViewModel's return list, not from the cursor.
 */
package com.landator.orderum.ui.orders.returns;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.ui.SearchInputView;
import com.landator.orderum.utils.ui.ViewUtils;

public class OrderReturnFragment extends Fragment {

    private String currentSearchText = ""; // Храним текущий фильтр
    private com.google.android.material.materialswitch.MaterialSwitch switchReturnStatus;
    private TextView tvReturnSum;
    private RecyclerView rvReturns;
    private SearchInputView searchInput;
    private Chip chipCategory;
    private OrderViewModel sharedViewModel;     // шарится с Activity
    private OrderReturnViewModel returnsViewModel; // ViewModel для здешнего списка
    private OrderReturnAdapter adapter;
    private ActivityResultLauncher<Intent> categoryLauncher;
    private ActivityResultLauncher<Intent> inputQtyLauncher;
    private ActivityResultLauncher<Intent> voiceLauncher;
    /**
     * Assigned only when the layout has a search view; without it, voice results are dropped.
     */
    private Consumer<String> voiceResultAction;

    // Фильтры и состояние
    private long currentDocId = 0;
    /**
     * Both values are copied from every non-null order info emission. While docId is 0, loadData
     * does nothing.
     */
    private long currentPriceId = 0;

    private int currentCategoryId = 0; // Храним текущий фильтр категории

    public static OrderReturnFragment newInstance() {
        return new OrderReturnFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_return, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. ViewModels: Общая и Локальная (для списка)
        sharedViewModel = new ViewModelProvider(requireActivity()).get(OrderViewModel.class);
        // The shared ViewModel is scoped to the host activity. The returns ViewModel is scoped to
        // this fragment, so its cursor outlives view recreation.
        returnsViewModel = new ViewModelProvider(this).get(OrderReturnViewModel.class);

        // Launchers are registered before any handler that launches them is installed.
        initLaunchers();

        // 2. Настройка UI
        initViews(view);
        setupAdapter(); // Адаптер
        setupListeners(); // Слушатели (Чипс, Свитч)

        // 3. Подписки на данные
        observeData();
    }

    private void initLaunchers() {
        // Категории
        categoryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
                        // 1. Получаем ID и Имя из Intent
                        int id = result.getData().getIntExtra("prodCategoryID", 0);
                        // A missing id reads as 0, which updateCategoryUi shows as the default
                        // state. The id is stored before updateCategoryUi runs because that method
                        // branches on the field, not on its argument.
                        String name = result.getData().getStringExtra("prodCategoryName");

                        // 2. Обновляем состояние
                        currentCategoryId = id;

                        // 3. Обновляем визуал чипа
                        updateCategoryUi(name);

                        // 4. ПЕРЕЗАГРУЖАЕМ СПИСОК ТОЧКОЙ СБОРКИ
                        loadData();
                    }
                });

        inputQtyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
                        // A cancelled input, or a result without data, leaves the return lines
                        // unchanged.
                        handleQtyResult(result.getData());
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

    private void initViews(View view) {
        switchReturnStatus = view.findViewById(R.id.switchReturnStatus);
        tvReturnSum = view.findViewById(R.id.tvReturnSum);
        chipCategory = view.findViewById(R.id.chipCategory);

        rvReturns = view.findViewById(R.id.rvReturns);
        rvReturns.setLayoutManager(new LinearLayoutManager(getContext()));

        searchInput = view.findViewById(R.id.searchInput);
    }

    private void setupListeners() {
            if (searchInput != null) {
                // Voice text follows the typed-search path: it is shown in the field, stored as
                // the filter, and the list reloads.
                voiceResultAction = query -> {
                    searchInput.setText(query); // Визуально
                    currentSearchText = query;  // Логически
                    loadData();
                };
                searchInput.setOnSearchListener(new SearchInputView.OnSearchListener() {
                    @Override
                    public void onSearch(String query) {
                        currentSearchText = query;
                        loadData(); // Точка сборки
                    }

                    @Override
                    public void onVoiceClick() {
                        ViewUtils.launchVoiceSafe(requireActivity(), voiceLauncher);
                    }
                });
            }

        // Переключатель возврата
        switchReturnStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This listener is only in place until the first order info arrives. Before that,
            // docId is 0 and toggles are not written. observeData then installs its own listener.
            if (currentDocId != 0) {
                sharedViewModel.setReturnStatus(isChecked);
            }
        });

        // Клик по категории
        chipCategory.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ProdCategoryListActivity.class);
            categoryLauncher.launch(intent);
        });

        // Сброс категории (Крестик)
        chipCategory.setOnCloseIconClickListener(v -> {
            // The id is cleared before updateCategoryUi so the chip falls back to its default
            // label.
            currentCategoryId = 0;
            updateCategoryUi(null); // Сбросит текст на дефолтный
            loadData();             // Точка сборки
        });
    }

    private void setupAdapter() {
        // The click handler builds a ProductPosition with the order's client id, or 0 before order
        // info exists, and opens quantity input for it.
        adapter = new OrderReturnAdapter(getContext(), null, item -> {
            // Конвертируем OrderProductItem -> ProductPosition
            com.landator.orderum.data.models.ProductPosition pos =
                    com.landator.orderum.utils.system.PositionConverter.toPosition(item,
                            sharedViewModel.getOrderInfo().getValue() != null
                                    ? sharedViewModel.getOrderInfo().getValue().clientId
                                    : 0L);

            Intent intent = com.landator.orderum.ui.common.InputQtyActivity.newIntent(
                    requireContext(), pos);
            inputQtyLauncher.launch(intent);
        });
        rvReturns.setAdapter(adapter);
    }

    private void observeData() {
        // 1. Настройки документа (Возврат включен?)
        sharedViewModel.getOrderInfo().observe(getViewLifecycleOwner(), info -> {
            if (info != null) {
                // Every non-null emission reloads the list, even when docId and priceId are the
                // same as before.
                currentDocId = info.docId;
                currentPriceId = info.priceId;

                // Важно: обновляем UI свитча, но без вызова слушателя
                switchReturnStatus.setOnCheckedChangeListener(null);
                // A returnStatus of 1 checks the switch, and any other value clears it. The
                // listener installed next writes every later user toggle to the shared ViewModel.
                switchReturnStatus.setChecked(info.returnStatus == 1);
                switchReturnStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    sharedViewModel.setReturnStatus(isChecked);
                });

                loadData(); // Загружаем список с учетом документа
            }
        });

        // 2. Сумма возврата
        sharedViewModel.getOrderReturns().observe(getViewLifecycleOwner(), list -> {
            // The total is the sum of rowSum over the shared return list. Example: lines of 10.50
            // and 4.25 give 14.75, and a null or empty list gives 0.
            java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
            if (list != null) {
                for (com.landator.orderum.data.models.OrderItems.OrderProductItem item : list) {
                    sum = sum.add(item.rowSum);
                }
            }
            // Formatted with getFormattedSum, not with the currency formatter used for the rows.
            tvReturnSum.setText(AppUtils.getFormattedSum(sum));
        });

        // 3. Данные списка (Курсор)
        returnsViewModel.getCursorLiveData().observe(getViewLifecycleOwner(), cursor -> {
            // The cursor is handed over only while the fragment is attached and both the list and
            // the adapter exist.
            if (rvReturns != null && isAdded() && adapter != null) {
                adapter.changeCursor(cursor);
            }
        });

        // 4. Обновление БД
        sharedViewModel.eventDbUpdated.observe(getViewLifecycleOwner(), updateTime -> {
            // A null or zero time means nothing was written, so no reload is done.
            if (updateTime != null && updateTime > 0) {
                loadData();
            }
        });
    }

    // Точка сборки данных
    private void loadData() {
        // The document id, price id, category and search text are sent together, so any change
        // reruns the query with the others as currently set; this screen has no in-stock flag.
        if (currentDocId == 0) return; // Документ еще не определен

        // Вызываем метод загрузки в ViewModel
        returnsViewModel.loadReturnProducts(
                currentDocId,
                currentPriceId,
                currentCategoryId,
                currentSearchText
        );
    }

    private void updateCategoryUi(String name) {
        // Reads currentCategoryId, so callers set it first; the name is used only for a non-zero
        // id.
        if (currentCategoryId == 0) {
            // Сброс на Default
            chipCategory.setText(R.string.label_category);
            // The chip's checked state tracks whether a category is selected, with the close icon
            // shown alongside it.
            chipCategory.setChecked(false);
            chipCategory.setCloseIconVisible(false);
        } else {
            // Установка названия категории
            chipCategory.setText(name);
            chipCategory.setChecked(true);
            chipCategory.setCloseIconVisible(true); // Показываем крестик для сброса
        }
    }

    private void handleQtyResult(Intent data) {
        // The edited position comes back as a Serializable extra from InputQtyActivity.
        com.landator.orderum.data.models.ProductPosition pos =
                (com.landator.orderum.data.models.ProductPosition)
                        data.getSerializableExtra(com.landator.orderum.ui.common.InputQtyActivity.EXTRA_PRODUCT_POSITION);

        // A result without a position is ignored. Otherwise the item is built from the position's
        // id, name and article, filled by toOrderItem, and sent to updateReturnItem.
        if (pos == null) return;

        com.landator.orderum.data.models.OrderItems.OrderProductItem item =
                new com.landator.orderum.data.models.OrderItems.OrderProductItem.Builder(
                        pos.productId,
                        pos.productName,
                        pos.productArticle).build();

        // Заполняем item данными из pos
        com.landator.orderum.utils.system.PositionConverter.toOrderItem(pos, item);

        // Отправляем в ViewModel
        sharedViewModel.updateReturnItem(item);
    }
}
