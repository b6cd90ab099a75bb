/*
 * Shows the payments made during one visit as a list with their total, and opens a payment entry
 * screen to add one. The visit comes from the activity-wide VisitViewModel: each non-null visit
 * info it emits makes VisitPaymentsViewModel load the payments for that docId. The list and sum
 * observers then fill the RecyclerView, switch the empty-state view, and push both values back
 * into VisitViewModel. When the payment screen returns RESULT_OK, the list is reloaded the same
 * way. initViews must run before initViewModels because the observers use the adapter and views it
 * creates.
 */
package com.landator.orderum.ui.visits.payments;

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

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.ui.visits.VisitViewModel;
import com.landator.orderum.utils.system.AppUtils;

/**
 * Фрагмент вкладки "Платежи" в рамках поездки.
 */
public class VisitPaymentsFragment extends Fragment {

    // UI
    private TextView tvTotalSum;
    private ExtendedFloatingActionButton btnNewPayment;
    private RecyclerView rvPayments;
    private View layoutEmptyState; // Заглушка "Список пуст"

    // Компоненты
    private VisitPaymentsAdapter adapter;
    private VisitViewModel visitViewModel; // Общая ViewModel
    private VisitPaymentsViewModel paymentsViewModel;  // Для загрузки платежей

    // Лаунчер для PaymentActivity
    private final ActivityResultLauncher<Intent> paymentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The launcher is registered in a field initializer, which meets the rule that
                // registerForActivityResult be called before the fragment is created. Only
                // RESULT_OK reloads, so a cancelled payment screen leaves the list as it was.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Если платеж сохранен, перезагружаем список
                    refreshData();
                }
            }
    );

    public static VisitPaymentsFragment newInstance() {
        return new VisitPaymentsFragment();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visit_payments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter and views must exist before initViewModels, because the observers attached
        // there write to them.
        initViews(view);
        initViewModels();
    }

    private void initViews(View view) {
        tvTotalSum = view.findViewById(R.id.tvTotalSum);
        btnNewPayment = view.findViewById(R.id.btnNewPayment);
        rvPayments = view.findViewById(R.id.rvPayments);
        layoutEmptyState = view.findViewById(R.id.layoutEmptyState);

        rvPayments.setLayoutManager(new LinearLayoutManager(getContext()));

        // Передаем основную валюту в адаптер
        String currency = AppInstance.getCurrency();
        // The currency is read once per view creation and passed to the adapter.
        adapter = new VisitPaymentsAdapter(currency, item -> {
            // Пока пустое действие
        });
        rvPayments.setAdapter(adapter);

        // Клик по кнопке "Новый платеж"
        btnNewPayment.setOnClickListener(v -> openNewPaymentScreen());

        // FAB с анимацией
        rvPayments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (positive dy) collapses the FAB and scrolling up expands it
                // again. The isExtended checks stop shrink or extend from being called on every
                // scroll frame while the button is already in that state.
                if (dy > 0 && btnNewPayment.isExtended()) {
                    btnNewPayment.shrink();
                } else if (dy < 0 && !btnNewPayment.isExtended()) {
                    btnNewPayment.extend();
                }
            }
        });
    }

    private void initViewModels() {
        // This model is scoped to the activity, so this tab shares visit info and totals with the
        // host screen. The payments model below is scoped to this fragment.
        visitViewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);
        paymentsViewModel = new ViewModelProvider(this).get(VisitPaymentsViewModel.class);

        // Загрузка
        visitViewModel.getVisitInfo().observe(getViewLifecycleOwner(), info -> {
            // Every emitted visit info reloads payments for its docId; a null value triggers
            // nothing.
            if (info != null) {
                paymentsViewModel.loadPayments(info.docId);
            }
        });

        // Кнопка Новый платеж остается доступной независимо от блокировки
        visitViewModel.getIsVisitLocked().observe(getViewLifecycleOwner(), isLocked -> {
            btnNewPayment.setEnabled(true);
        });

        // Список платежей
        paymentsViewModel.getPaymentsList().observe(getViewLifecycleOwner(), payments -> {
            adapter.submitList(payments);

            // A null list counts as empty, so the placeholder replaces the RecyclerView both for
            // null and for zero payments.
            boolean isEmpty = payments == null || payments.isEmpty();
            rvPayments.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            layoutEmptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

            // Обновляем VisitViewModel для плашки внизу
            visitViewModel.setPayments(payments);
        });

        // Сумма
        paymentsViewModel.getTotalSum().observe(getViewLifecycleOwner(), totalSum -> {

            // A null sum leaves the previous label and the VisitViewModel total unchanged.
            if(totalSum != null) {
                // Устанавливаем значение на форму
                tvTotalSum.setText(getString(R.string.fotmat_total_sum_label, AppUtils.getFormattedSum(totalSum)));

                // Обновляем VisitViewModel для плашки внизу
                visitViewModel.updateTotalPayments(totalSum);
            }
        });

    }

    private void openNewPaymentScreen() {
        // The visit is read synchronously from the current value; if it has not arrived yet, the
        // tap is ignored.
        VisitItems.VisitInfo info = visitViewModel.getVisitInfo().getValue();
        if (info == null) return;
        Intent intent = new Intent(getContext(), PaymentActivity.class);
        intent.putExtra("visitID", info.docId);
        intent.putExtra("clientID", info.clientId);
        intent.putExtra("clientName", info.clientName);
        paymentLauncher.launch(intent);
    }

    /**
     * This is the same load as in the visit-info observer, but it uses the current value instead
     * of waiting for an emission. It runs after a payment is saved.
     */
    private void refreshData() {
        VisitItems.VisitInfo info = visitViewModel.getVisitInfo().getValue();
        if (info != null) {
            paymentsViewModel.loadPayments(info.docId);
        }
    }
}
