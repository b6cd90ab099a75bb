/*
 * Lets the user walk the product category tree one level at a time and return a chosen category to
 * the caller. ProdCategoryViewModel owns the current level: it loads each level's categories and
 * its title, and the activity only renders them and forwards row taps and Back presses. Tapping a
 * row ends the screen with RESULT_OK and the category's id, parent id and name. Opening a category
 * loads its children, and Back climbs one level; at the root, Back makes the view model post the
 * close event instead.
 */
package com.landator.orderum.ui.products;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.data.models.ProdCategoryItem;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.utils.ui.ToolbarUtils;

/**
 * Активность отображает экран со списком товарных категорий.
 */
public class ProdCategoryListActivity extends BaseActivity {

    private ProdCategoryViewModel viewModel;

    private ProdCategoryAdapter adapter;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_client_category_list);

        ToolbarUtils.initToolbar(this, getString(R.string.title_category_product), "");

        viewModel = new ViewModelProvider(this).get(ProdCategoryViewModel.class);

        setupRecyclerView();
        observeViewModel();
        setupBackNavigation();

        // Only the first creation loads. After a configuration change the retained ViewModel still
        // holds the current level and its list, which the observers receive again. A missing
        // parentID extra starts at the root, 0.
        if (savedInstanceState == null) {
            final int parentID = getIntent().getIntExtra("parentID", 0);
            viewModel.loadCategories(parentID);
        }
    }

    /**
     * Привязывает список и назначает обрабатываемые события для строк.
     */
    private void setupRecyclerView() {
        RecyclerView rvList = findViewById(R.id.listCategories);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProdCategoryAdapter(new ProdCategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategorySelect(final ProdCategoryItem category) {
                returnResult(category);
            }
            @Override
            public void onCategoryOpen(final ProdCategoryItem category) {
                // Opening returns no result; the view model records the current level as the Back
                // target before loading the children.
                viewModel.navigateDown(category);
            }
        });
        rvList.setAdapter(adapter);
    }

    /**
     * Подписка на события модели (ViewModel).
     */
    private void observeViewModel() {
        viewModel.getCategories().observe(this, categories -> {
            adapter.submitList(categories);
        });

        viewModel.getCurrentTitle().observe(this, title -> {
            if (getSupportActionBar() != null) {
                // At the root the view model posts a null title, so the subtitle is cleared.
                // Otherwise the subtitle shows the opened category's name, or "..." when its
                // details were not found.
                if (title == null) {
                    getSupportActionBar().setTitle(R.string.title_category_product);
                    getSupportActionBar().setSubtitle(null);
                } else {
                    getSupportActionBar().setTitle(R.string.title_category_product);
                    getSupportActionBar().setSubtitle(title);
                }
            }
        });

        viewModel.getCloseScreenEvent().observe(this, shouldClose -> {
            if (shouldClose) {
                finish();
            }
        });
    }

    /**
     * Настройка обработчика для перехвата нажатия кнопки "Назад" и передачи управления ViewModel.
     */
    private void setupBackNavigation() {
        // The callback is always enabled, so system Back never finishes the activity directly. It
        // moves up a level, and only at the root does the close event end the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                viewModel.navigateUp();
            }
        });
    }

    /**
     * Возвращает в вызывающий Activity сведения об выбранной категории номенклатуры.
     *
     * @param category Объект категории.
     */
    private void returnResult(final ProdCategoryItem category) {
        final Intent resultIntent = new Intent();
        // ProductListActivity reads prodCategoryID and prodCategoryName from this result to set
        // its category filter.
        resultIntent.putExtra("prodCategoryID", category.id);
        resultIntent.putExtra("parentID", category.parentId);
        resultIntent.putExtra("prodCategoryName", category.name);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
