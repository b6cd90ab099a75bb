/*
 * Lets the user pick a client category and returns it to the caller. The view model loads the
 * categories, and the observer shows either the list or an empty state. A tap on a row sets an OK
 * result holding the category id and name, then closes the screen.
 */
package com.landator.orderum.ui.clients.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.ui.common.SimpleRecyclerAdapter;
import com.landator.orderum.utils.ui.ToolbarUtils;

public class ClientCategoryListActivity extends BaseActivity {

    private static final String TAG = "ClientCategoryListActivity";

    private ClientCategoryListViewModel viewModel;

    private RecyclerView listCategories;
    private View emptyStateContainer;
    private SimpleRecyclerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_category_list);

        ToolbarUtils.initToolbar(this, getString(R.string.title_category_client), null);

        initViews();
        initViewModel();
    }

    private void initViews() {
        listCategories = findViewById(R.id.listCategories);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);

        listCategories.setLayoutManager(new LinearLayoutManager(this));
        listCategories.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Инициализация адаптера для модели SpinnerItem
        adapter = new SimpleRecyclerAdapter(R.layout.item_client_category, item -> {
            Intent intent = new Intent();
            // Cast to long so a caller reading the extra with getLongExtra gets the id; an int
            // stored under this key would make getLongExtra return its default.
            intent.putExtra("clientCategoryID", (long) item.id);
            intent.putExtra("clientCategoryName", item.name);

            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        listCategories.setAdapter(adapter);
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(ClientCategoryListViewModel.class);

        viewModel.getCategories().observe(this, categories -> {
            // The list this view model posts always starts with an all-categories entry, so after
            // a load it is never empty and this branch is taken.
            if (categories != null && !categories.isEmpty()) {
                listCategories.setVisibility(View.VISIBLE);
                emptyStateContainer.setVisibility(View.GONE);
                adapter.submitList(categories);
            } else {
                listCategories.setVisibility(View.GONE);
                emptyStateContainer.setVisibility(View.VISIBLE);
            }
        });

        // Called after the observer is registered; each onCreate, including one after rotation,
        // starts a fresh load.
        viewModel.loadCategories();
    }
}
