/*
 * Shows the current order's product lines and lets the user edit one through a separate quantity
 * screen. It observes the order product list in an activity-scoped OrderViewModel, submits it to
 * OrderCartAdapter, and switches to an empty-cart message when the list is null or empty. A row
 * tap converts the item into a ProductPosition and launches InputQtyActivity. An OK result carries
 * a position back, which is rebuilt into an order item and handed to the view model, and list
 * changes come back through the observer.
 */
package com.landator.orderum.ui.orders.cart;

import android.app.Activity;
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.ui.common.InputQtyActivity;
import com.landator.orderum.ui.orders.OrderViewModel;
import com.landator.orderum.utils.system.PositionConverter;

import java.util.List;

public class OrderCartFragment extends Fragment {

    private static final String TAG = "OrderCartFragment";

    /**
     * Obtained from the hosting activity's ViewModelProvider, so any fragment of that activity
     * that requests OrderViewModel the same way shares this instance.
     */
    private OrderViewModel sharedViewModel;

    private RecyclerView rvCartItems;
    private TextView tvEmptyCart;
    private OrderCartAdapter adapter;

    // ActivityResult для InputQtyActivity
    private ActivityResultLauncher<Intent> inputQtyLauncher;

    public static OrderCartFragment newInstance() {
        return new OrderCartFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_cart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            sharedViewModel = new ViewModelProvider(getActivity()).get(OrderViewModel.class);
        }
        // Order matters: the launcher must exist before any row can be tapped, the adapter needs
        // rvCartItems from initViews, and the observer calls updateUI with the current list once
        // the view is started, which needs both the views and the adapter.
        initLaunchers();
        initViews(view);
        setupAdapter();
        setupObservers();
    }

    private void initLaunchers() {
        // Registered during onViewCreated, before the fragment is started, as the Activity Result
        // API requires; results that are not RESULT_OK or that carry no data are ignored.
        inputQtyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        handleInputQtyResult(result.getData());
                    }
                }
        );
    }

    private void initViews(View view) {
        rvCartItems = view.findViewById(R.id.rvCartItems);
        rvCartItems.setLayoutManager(new LinearLayoutManager(getContext()));
        tvEmptyCart = view.findViewById(R.id.tvEmptyCart);
    }

    private void setupAdapter() {
        // The currency is read once, when the adapter is created.
        String currency = AppInstance.getCurrency();

        adapter = new OrderCartAdapter(getContext(), currency, this::openInputQty);
        rvCartItems.setAdapter(adapter);
    }

    private void setupObservers() {
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // updateUI never touches views from a destroyed layout.
        sharedViewModel.getOrderProducts().observe(getViewLifecycleOwner(), this::updateUI);
    }

    private void updateUI(List<OrderItems.OrderProductItem> items) {
        if (items == null || items.isEmpty()) {
            rvCartItems.setVisibility(View.GONE);
            tvEmptyCart.setVisibility(View.VISIBLE);
        } else {
            tvEmptyCart.setVisibility(View.GONE);
            rvCartItems.setVisibility(View.VISIBLE);
            adapter.submitList(items);
        }
    }

    private void openInputQty(OrderItems.OrderProductItem item) {
        OrderItems.OrderInfo info = sharedViewModel.getOrderInfo().getValue();

        // Falls back to client id 0 when the order info has not been loaded yet.
        long clientId = (info != null) ? info.clientId : 0L;

        ProductPosition pos = PositionConverter.toPosition(
            item,
            clientId
        );

        Intent intent = InputQtyActivity.newIntent(getContext(), pos);
        inputQtyLauncher.launch(intent);
    }

    private void handleInputQtyResult(Intent data) {
        // InputQtyActivity returns the edited position under this extra; if the extra is missing,
        // getSerializableExtra yields null and nothing changes.
        ProductPosition pos = (ProductPosition) data.getSerializableExtra(InputQtyActivity.EXTRA_PRODUCT_POSITION);
        if (pos == null) return;

        // Null names and articles become empty strings before the item is built.
        String name = pos.productName != null ? pos.productName : "";
        String article = pos.productArticle != null ? pos.productArticle : "";

        OrderItems.OrderProductItem newItem = new OrderItems.OrderProductItem.Builder(
            pos.productId,
            name,
            article
        ).build();

        // Переносим данные позиции в элемент заказа
        PositionConverter.toOrderItem(
            pos,
            newItem
        );

        // The view model receives a freshly built item rather than the instance the adapter is
        // showing.
        sharedViewModel.updateProductItem(newItem);
    }
}
