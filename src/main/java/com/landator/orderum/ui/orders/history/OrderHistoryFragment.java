/*
 * Shows a client's order history in three modes kept in a view model shared with the host
 * activity: a list of past documents, the products of one selected document, or all products of
 * the client. onViewCreated runs its setup steps in a fixed order, so each step finds the fields
 * that the earlier steps set. The toggle group, the back button and taps on documents write only
 * to the view model. Its observers then call updateUIVisibility, which swaps the RecyclerView
 * adapter and shows or hides the search field, action bar and old sum. Tapping a product opens a
 * quantity screen, and the returned position is converted back and handed to the view model.
 */
package com.landator.orderum.ui.orders.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.ui.common.InputQtyActivity;
import com.landator.orderum.ui.orders.OrderViewModel;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.PositionConverter;
import com.landator.orderum.utils.system.VoiceRecognitionContract;
import com.landator.orderum.utils.ui.SearchInputView;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.List;

public class OrderHistoryFragment extends Fragment {

    private static final String TAG = "OrderHistoryFragment";

    /**
     * Scoped to the host activity, so the mode, selected document, search query and loaded lists
     * outlive this fragment's view and are the same object anything else gets from OrderViewModel
     * in that activity.
     */
    private OrderViewModel sharedViewModel;

    // Views
    private MaterialButtonToggleGroup toggleGroupViewMode;
    private SearchInputView searchInput;
    private RecyclerView rvHistory;
    private TextView tvEmptyHistory;

    // Action Bar
    private LinearLayout layoutActions;
    private MaterialButton btnBack;
    private MaterialButton btnFill;

    // Old Sum
    private LinearLayout layoutOldSumContainer;
    private TextView tvOldSum;

    // Adapters
    private OrderHistoryDocAdapter docAdapter;
    private OrderHistoryProductAdapter productAdapter;

    // Launchers
    private ActivityResultLauncher<Intent> inputQtyLauncher;
    private ActivityResultLauncher<Intent> voiceLauncher;
    /**
     * Set in setupListeners only when the layout has a search field; while it is null, recognized
     * text is ignored.
     */
    private Consumer<String> voiceResultAction;

    public static OrderHistoryFragment newInstance() {
        return new OrderHistoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_last, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // ViewModelProvider with the activity returns the same instance each time, so a
            // recreated fragment picks up the mode and selection it had before.
            sharedViewModel = new ViewModelProvider(getActivity()).get(OrderViewModel.class);
        }

        // Adapters must exist before setupObservers runs, because the observers call submitList on
        // them and updateUIVisibility attaches them; views must exist before the listeners are set
        // on them.
        initLaunchers();
        initViews(view);
        setupAdapters();
        setupListeners();
        setupObservers();
    }

    private void initLaunchers() {
        // Лаунчер для ввода количества
        inputQtyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled quantity screen, or one that returns no data, leaves the history
                    // untouched.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        handleInputQtyResult(result.getData());
                    }
                }
        );

        // Лаунчер для голосового ввода
        voiceLauncher = registerForActivityResult(
                new VoiceRecognitionContract(),
                recognizedText -> {
                    // A null result, such as a cancelled recognition, is ignored. Otherwise the
                    // result goes to the action stored with the listeners.
                    if (recognizedText != null && voiceResultAction != null) {
                        voiceResultAction.accept(recognizedText);
                    }
                }
        );
    }

    private void initViews(View view) {
        toggleGroupViewMode = view.findViewById(R.id.toggleGroupViewMode);
        rvHistory = view.findViewById(R.id.rvHistory);
        rvHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        searchInput = view.findViewById(R.id.searchInput);
        layoutActions = view.findViewById(R.id.layoutActions);
        btnBack = view.findViewById(R.id.btnBack);
        btnFill = view.findViewById(R.id.btnFill);
        layoutOldSumContainer = view.findViewById(R.id.layoutOldSumContainer);
        tvOldSum = view.findViewById(R.id.tvOldSum);
        tvEmptyHistory = view.findViewById(R.id.tvEmptyHistory);
    }

    private void setupAdapters() {
        // A document tap only stores its id; the selectedHistoryDocId observer then calls
        // updateUIVisibility, which switches to the product list when the all-products mode is
        // off.
        docAdapter = new OrderHistoryDocAdapter(doc -> sharedViewModel.setSelectedHistoryDoc(doc.id));

        String currency = AppInstance.getCurrency();
        // The currency is read once here and kept by the adapter, so later prices use it until the
        // adapter is rebuilt.
        productAdapter = new OrderHistoryProductAdapter(currency, this::openInputQty);
    }

    private void setupListeners() {
        toggleGroupViewMode.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // The group reports both the button that was unchecked and the one that was checked,
            // so only the checked one writes the mode, and each switch writes once.
            if (isChecked) {
                boolean isViewProducts = (checkedId == R.id.btnViewProducts);
                sharedViewModel.setHistoryModeAll(isViewProducts);
            }
        });

        // Zero is the no-selection value, since updateUIVisibility treats only ids above zero as a
        // selected document, so this returns to the document list.
        btnBack.setOnClickListener(v -> sharedViewModel.setSelectedHistoryDoc(0L));

        btnFill.setOnClickListener(v -> {
            sharedViewModel.fillFromHistory();
            ViewUtils.showToast(getString(R.string.msg_filled_from_history), true);
        });

        if (searchInput != null) {
            // The action is stored before any launch, because the result arrives later through
            // voiceLauncher's callback, possibly to a recreated fragment.
            voiceResultAction = text -> {
                searchInput.setText(text);
                sharedViewModel.setHistorySearchQuery(text);
            };
            searchInput.setOnSearchListener(new SearchInputView.OnSearchListener() {
                @Override
                public void onSearch(String query) {
                    sharedViewModel.setHistorySearchQuery(query);
                }

                @Override
                public void onVoiceClick() {
                    ViewUtils.launchVoiceSafe(requireActivity(), voiceLauncher);
                }
            });
        }
    }

    private void setupObservers() {
        sharedViewModel.getOrderInfo().observe(getViewLifecycleOwner(), orderInfo -> {
            // History loads only once the order has a client, and loads again on each later
            // emission that still carries a client.
            if (orderInfo != null && orderInfo.clientId > 0) {
                sharedViewModel.loadHistoryData();
            }
        });

        sharedViewModel.getIsHistoryModeAll().observe(getViewLifecycleOwner(), isAll -> {
            int correctBtnId = isAll ? R.id.btnViewProducts : R.id.btnViewDocuments;
            // Checking only when the state differs keeps check() from firing the toggle listener
            // again and writing the same mode back.
            if (toggleGroupViewMode.getCheckedButtonId() != correctBtnId) {
                toggleGroupViewMode.check(correctBtnId);
            }
            updateUIVisibility();
        });

        sharedViewModel.getSelectedHistoryDocId().observe(getViewLifecycleOwner(), id -> updateUIVisibility());

        sharedViewModel.getHistoryDocs().observe(getViewLifecycleOwner(), docs -> {
            // Each list goes to its adapter only while that adapter is attached, so an update for
            // the hidden mode doesn't change the empty-state text of the shown one.
            if (rvHistory.getAdapter() instanceof OrderHistoryDocAdapter) {
                docAdapter.submitList(docs);
                tvEmptyHistory.setVisibility(docs == null || docs.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        sharedViewModel.getHistoryProducts().observe(getViewLifecycleOwner(), products -> {
            if (rvHistory.getAdapter() instanceof OrderHistoryProductAdapter) {
                productAdapter.submitList(products);
                tvEmptyHistory.setVisibility(products == null || products.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void updateUIVisibility() {
        // A mode not yet set counts as the document mode, and a missing selection counts as 0. For
        // example, mode false with id 57 gives the document's products, and mode false with id 0
        // gives the document list.
        boolean isAll = Boolean.TRUE.equals(sharedViewModel.getIsHistoryModeAll().getValue());
        long selectedDocId = sharedViewModel.getSelectedHistoryDocId().getValue() != null ? sharedViewModel.getSelectedHistoryDocId().getValue() : 0;

        // The all-products mode comes first, so a stored document id is ignored until the mode is
        // turned off again.
        if (isAll) {
            // --- Режим "Все товары по клиенту" ---
            if (rvHistory.getAdapter() != productAdapter) rvHistory.setAdapter(productAdapter);
            searchInput.setVisibility(View.VISIBLE);

            // Показываем bottom action bar в режиме "Все товары"
            layoutActions.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.GONE); // Кнопка "Назад" не нужна в режиме "Все товары"
            btnFill.setVisibility(View.VISIBLE); // Кнопка "Заполнить" нужна

            // Скрываем сумму документа
            tvOldSum.setVisibility(View.GONE);
            if (layoutOldSumContainer != null) {
                layoutOldSumContainer.setVisibility(View.GONE);
            }

            List<OrderItems.OrderProductItem> products = sharedViewModel.getHistoryProducts().getValue();
            tvEmptyHistory.setVisibility((products == null || products.isEmpty()) ? View.VISIBLE : View.GONE);

        } else if (selectedDocId > 0) {
            // --- Режим "Товары конкретного документа" ---
            if (rvHistory.getAdapter() != productAdapter) rvHistory.setAdapter(productAdapter);
            searchInput.setVisibility(View.VISIBLE);

            // Показываем bottom action bar в режиме "Товары документа"
            layoutActions.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            btnFill.setVisibility(View.VISIBLE);

            // Ищем выбранный документ в списке, чтобы показать его сумму
            List<OrderItems.OrderHistoryDoc> docs = sharedViewModel.getHistoryDocs().getValue();
            // The old sum is shown only when the selected id is found in the current document
            // list; the loop stops at the first match.
            if (docs != null) {
                for (OrderItems.OrderHistoryDoc doc : docs) {
                    if (doc.id == selectedDocId) {
                        layoutOldSumContainer.setVisibility(View.VISIBLE);
                        tvOldSum.setVisibility(View.VISIBLE);
                        tvOldSum.setText(AppUtils.getFormattedSum(doc.docSum));
                        break;
                    }
                }
            }
            List<OrderItems.OrderProductItem> products = sharedViewModel.getHistoryProducts().getValue();
            tvEmptyHistory.setVisibility((products == null || products.isEmpty()) ? View.VISIBLE : View.GONE);

        } else {
            // --- Режим "Список документов" ---
            if (rvHistory.getAdapter() != docAdapter) rvHistory.setAdapter(docAdapter);
            // The search field and action bar are hidden here, because only the product modes use
            // them.
            searchInput.setVisibility(View.GONE);

            // Скрываем bottom action bar в режиме "Список документов"
            layoutActions.setVisibility(View.GONE);
            if (layoutOldSumContainer != null) {
                layoutOldSumContainer.setVisibility(View.GONE);
            }

            List<OrderItems.OrderHistoryDoc> docs = sharedViewModel.getHistoryDocs().getValue();
            tvEmptyHistory.setVisibility(docs == null || docs.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    // --------------------------------------------------------------------
    // Ввод количества товара (через PositionConverter)
    // --------------------------------------------------------------------

    private void openInputQty(OrderItems.OrderProductItem item) {
        // Конвертируем OrderProductItem в ProductPosition через PositionConverter
        long clientId = 0;
        // With no order info yet, the position is built with clientId 0.
        if (sharedViewModel.getOrderInfo().getValue() != null) {
            clientId = sharedViewModel.getOrderInfo().getValue().clientId;
        }

        ProductPosition position = PositionConverter.toPosition(item, clientId);

        // Создаём Intent для экрана ввода количества
        Intent intent = InputQtyActivity.newIntent(requireContext(), position);
        // The result comes back through the callback registered in initLaunchers, which passes it
        // to handleInputQtyResult.
        inputQtyLauncher.launch(intent);
    }

    private void handleInputQtyResult(Intent data) {
        // Получаем результат ввода количества
        ProductPosition updatedPosition =
                (ProductPosition) data.getSerializableExtra(InputQtyActivity.EXTRA_PRODUCT_POSITION);
        // Without a position extra there is nothing to apply, so the method returns without
        // touching the view model.
        if (updatedPosition == null) return;

        // Конвертируем ProductPosition обратно в OrderProductItem для ViewModel
        // Используем пустые строки для отсутствующих названия и артикула
        String productName = updatedPosition.productName != null ? updatedPosition.productName : "";
        String productArticle = updatedPosition.productArticle != null ? updatedPosition.productArticle : "";

        // A new item is built instead of reusing the tapped one; it takes only the id, name and
        // article from the returned position, and toOrderItem below fills in the rest.
        OrderItems.OrderProductItem sourceItem = new OrderItems.OrderProductItem.Builder(
                updatedPosition.productId,
                productName,
                productArticle
        ).build();

        // Переносим данные ProductPosition в OrderProductItem через PositionConverter
        PositionConverter.toOrderItem(updatedPosition, sourceItem);
        sharedViewModel.updateProductItem(sourceItem);
    }
}
