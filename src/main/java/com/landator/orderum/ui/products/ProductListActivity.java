/*
 * Shows the product catalog as a cursor-backed list filtered by search text, a category and an
 * in-stock switch, and in choice mode returns the tapped product to the caller. Each filter change
 * goes to ProductListViewModel, which stores it and reloads the whole cursor using all three
 * filters. The new cursor reaches the adapter through the observer in setupBaseObservers. The
 * category chip opens ProdCategoryListActivity and applies its result, while the chip's close icon
 * clears the filter. Voice results are routed to voiceResultAction, which fills the search field
 * and runs the search.
 */
package com.landator.orderum.ui.products;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseDocumentActivity;
import com.landator.orderum.utils.system.DbUtils;
import com.landator.orderum.utils.system.VoiceRecognitionContract;
import com.landator.orderum.utils.ui.SearchInputView;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

/**
 * Каталог товаров.
 */
public class ProductListActivity extends BaseDocumentActivity<ProductListViewModel> {

    private SearchInputView searchInput;
    private LinearProgressIndicator progressCatalog;
    private Chip chipCategory;
    private Chip chipOnlyAvailable;
    private ProductListAdapter adapter;

    /** Признак режима выбора для передачи в другой Activity. */
    private boolean isChoiceMode = false;

    /** Лаунчер результата: выбор категории. */
    private ActivityResultLauncher<Intent> categoryLauncher;

    /** Лаунчер распознавания речи. */
    private final ActivityResultLauncher<Intent> voiceLauncher = registerForActivityResult(
            new VoiceRecognitionContract(),
            spokenText -> {
                // A null text is ignored, as is a result with no action set. The action is set with
                // the listeners, so a recreated activity has it too.
                if (spokenText != null && this.voiceResultAction != null) {
                    this.voiceResultAction.accept(spokenText);
                }
            });

    /** Обработчик. */
    private Consumer<String> voiceResultAction;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);

        viewModel = new ViewModelProvider(this).get(ProductListViewModel.class);

        ToolbarUtils.initToolbar(this, getString(R.string.label_doc_category_product), null);

        // Without extras the screen opens in browse mode, where tapping a product does nothing.
        if (getIntent().getExtras() != null) {
            isChoiceMode = getIntent().getBooleanExtra("toChoice", false);
        }

        // Launchers are registered before initUi, so the chip listeners always have a launcher to
        // call.
        initLaunchers();
        initUi();
        // After recreation the ViewModel still filters by its category, so the chip shows it again.
        if (viewModel.getCurrentCategoryId() != 0) {
            chipCategory.setText(viewModel.getCurrentCategoryName());
            chipCategory.setCloseIconVisible(true);
            chipCategory.setChipIconVisible(false);
        }
        setupBaseObservers();

        // This load runs on every creation, including after recreation, and uses the filters the
        // view model kept; each load replaces the previous cursor.
        viewModel.loadCatalog();
    }

    /**
     * Подключение обработчиков событий.
     */
    @Override
    protected void setupBaseObservers() {
        viewModel.getIsLoading().observe(this, isLoading -> {
            progressCatalog.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });

        viewModel.getProductCursor().observe(this, cursor -> {
            // swapCursor installs the new cursor and rereads its column indices. The replaced
            // cursor and the new one are then handed to DbUtils.handleCursorSwap.
            DbUtils.handleCursorSwap(adapter.swapCursor(cursor), cursor);
        });

        viewModel.getErrorMessage().observe(this, msg -> {
            if (msg != null) {
                ViewUtils.showToastLong(msg);
            }
        });

        viewModel.getCloseScreenEvent().observe(this, shouldClose -> {
            // Boolean.TRUE.equals treats a null value as false.
            if (Boolean.TRUE.equals(shouldClose)) {
                finish();
            }
        });
    }

    /**
     * Инициализация возможности вызова других Activity с получением результата.
     */
    private void initLaunchers() {
        // Registration happens in onCreate, before the activity is started, as
        // registerForActivityResult requires; a later call throws.
        categoryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or a result without data, leaves the current filter
                    // unchanged.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        final Intent data = result.getData();
                        // A missing id reads as 0, which updateCategoryFilter treats as clearing
                        // the filter.
                        final int productCategoryID = data.getIntExtra("prodCategoryID", 0);
                        final String productCategoryName = data.getStringExtra("prodCategoryName");
                        updateCategoryFilter(productCategoryID, productCategoryName);
                    }
                }
        );
    }

    /**
     * Первоначальное создание макета и подключение его элементов к коду.
     */
    private void initUi() {
        searchInput = findViewById(R.id.searchInput);
        progressCatalog = findViewById(R.id.progressCatalog);
        chipCategory = findViewById(R.id.chipCategory);
        chipOnlyAvailable = findViewById(R.id.chipOnlyAvailable);
        final RecyclerView rv = findViewById(R.id.rvProducts);

        rv.setLayoutManager(new LinearLayoutManager(this));

        final String defaultCurrency = AppInstance.getCurrency();

        // The adapter starts with no cursor, and rows appear once the first load posts one.
        // Outside choice mode the click handler ignores taps.
        adapter = new ProductListAdapter(defaultCurrency, null, product -> {
            if (isChoiceMode) {
                final Intent data = new Intent();
                // The caller reads productID and productName from this result.
                data.putExtra("productID", product.id);
                data.putExtra("productName", product.name);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        rv.setAdapter(adapter);

        setupListeners();
    }

    /**
     * Подключение реакций на действия пользователя.
     */
    private void setupListeners() {
        // The action is stored before any launch so the result callback knows where to put the
        // recognized text. It fills the field and starts the search directly.
        voiceResultAction = text -> {
            searchInput.setText(text);
            viewModel.setSearch(text);
        };
        searchInput.setOnSearchListener(new SearchInputView.OnSearchListener() {
            @Override
            public void onSearch(final String query) {
                // setSearch trims the query and turns null into an empty string, so leading or
                // trailing spaces do not change the search.
                viewModel.setSearch(query);
            }

            @Override
            public void onVoiceClick() {
                ViewUtils.launchVoiceSafe(ProductListActivity.this, voiceLauncher);
            }
        });

        // Each toggle stores the flag and reloads the catalog, and the flag is passed to the
        // repository query together with the other filters.
        chipOnlyAvailable.setOnCheckedChangeListener((buttonView, isChecked)
                -> viewModel.setOnlyAvailable(isChecked));

        chipCategory.setOnClickListener(v -> {
            final Intent intent = new Intent(this, ProdCategoryListActivity.class);
            // The picker always starts at the root, not at the category currently in the filter.
            intent.putExtra("parentID", 0);
            categoryLauncher.launch(intent);
        });

        chipCategory.setOnCloseIconClickListener(v -> {
            // Passing 0 and null resets the chip, clears the stored name and reloads the catalog
            // with category 0.
            updateCategoryFilter(0, null);
        });
    }

    /**
     * Переключение верхнего фильтра категории.
     * @param categoryID Идентификатор выбранной категории.
     * @param categoryName Наименование выбранной категории.
     */
    private void updateCategoryFilter(final int categoryID, final String categoryName) {
        // For example, picking category 12 named Drinks shows "Drinks" with a close icon and hides
        // the chip icon. An id of 0 restores the default label and the chip icon and hides the
        // close icon.
        if (categoryID == 0) {
            chipCategory.setText(R.string.label_doc_category_product);
            chipCategory.setCloseIconVisible(false);
            chipCategory.setChipIconVisible(true);
        } else {
            chipCategory.setText(categoryName);
            chipCategory.setCloseIconVisible(true);
            chipCategory.setChipIconVisible(false);
        }
        // The view model keeps the name because onCreate rebuilds the chip from it after
        // recreation; setCategory then stores the id and reloads the catalog.
        viewModel.setCurrentCategoryName(categoryName);
        viewModel.setCategory(categoryID);
    }

}
