/*
 * Shows and edits the header of one order (number, date, client, delivery date, warehouse switch,
 * price and payment types, comment, debt and sum) against an OrderViewModel shared with the host
 * activity. onViewCreated wires things in a fixed order: it registers the voice launcher, looks up
 * the views, attaches listeners that write user edits into the view model, and then attaches
 * observers that push the model's OrderInfo and dropdown lists back into the views. Model changes
 * come back through updateUI, so several listeners and setters guard against echoing programmatic
 * changes. The guards are the pressed check on the switch, the focus check on the comment, and
 * equality checks before setText.
 */
package com.landator.orderum.ui.orders.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.landator.orderum.R;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.ui.common.models.SpinnerItem;
import com.landator.orderum.ui.debts.ClientDebtListActivity;
import com.landator.orderum.ui.orders.OrderEditActivity;
import com.landator.orderum.ui.orders.OrderViewModel;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.VoiceRecognitionContract;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class OrderInfoFragment extends Fragment {

    // UI Elements
    private TextView tvDocNumber, tvIsCallOrder, tvDocDate, tvClientAddress, tvDebtInfo, tvDocSum;
    private TextInputEditText etClient, etComment;
    private AutoCompleteTextView actvPriceType, actvPaymentType;
    private MaterialButton btnDateDelivery;
    private MaterialCardView btnDebtDetails;
    private MaterialSwitch switchMainWarehouse;

    /**
     * Holds the comment field's end icon, which starts voice input for the comment.
     */
    private TextInputLayout tilComment;

    // ViewModel
    private OrderViewModel viewModel;

    // Лаунчеры
    private ActivityResultLauncher<Intent> voiceLauncher;
    /**
     * Set with the listeners, so a result delivered to a recreated fragment still reaches the
     * comment. The launcher callback drops the result while this is null.
     */
    private Consumer<String> voiceResultAction;

    public static OrderInfoFragment newInstance() {
        return new OrderInfoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // The provider is scoped to the activity, so this fragment gets the same view model
            // instance as the activity and any sibling fragment that asks the activity's provider.
            viewModel = new ViewModelProvider(requireActivity()).get(OrderViewModel.class);
        }

        // registerForActivityResult must be called before the fragment reaches STARTED, and
        // onViewCreated runs before that, so the launcher is created first.
        initLaunchers();
        initViews(view);
        setupListeners();
        setupObservers();
    }

    private void initLaunchers() {
        // Null results are skipped, and so is any result that arrives before setupListeners has
        // set voiceResultAction.
        voiceLauncher = registerForActivityResult(new VoiceRecognitionContract(), result -> {
            if (result != null && voiceResultAction != null) {
                voiceResultAction.accept(result);
            }
        });
    }

    private void initViews(View root) {
        tvDocNumber = root.findViewById(R.id.tvDocNumber);
        tvIsCallOrder = root.findViewById(R.id.tvIsCallOrder);
        tvDocDate = root.findViewById(R.id.tvDocDate);

        etClient = root.findViewById(R.id.etClient);
        tvClientAddress = root.findViewById(R.id.tvClientAddress);

        btnDateDelivery = root.findViewById(R.id.btnDateDelivery);
        switchMainWarehouse = root.findViewById(R.id.switchMainWarehouse);

        actvPriceType = root.findViewById(R.id.actvPriceType);
        actvPaymentType = root.findViewById(R.id.actvPaymentType);

        etComment = root.findViewById(R.id.etComment);
        tilComment = root.findViewById(R.id.tilComment); // Инициализация TextInputLayout

        btnDebtDetails = root.findViewById(R.id.btnDebtDetails);
        tvDebtInfo = root.findViewById(R.id.tvDebtInfo);
        tvDocSum = root.findViewById(R.id.tvDocSum);
    }

    private void setupListeners() {
        // Seeds the picker with the date currently shown on the button, parsed with the short
        // format. If the text is empty or does not parse, the calendar stays at today.
        btnDateDelivery.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            try {
                String currentDateText = btnDateDelivery.getText().toString();
                if (!TextUtils.isEmpty(currentDateText)) {
                    Date parsedDate = DateUtils.frmtDateShort.parse(currentDateText);
                    if (parsedDate != null) {
                        cal.setTime(parsedDate);
                    }
                }
            } catch (Exception ignored) {
                // Игнорируем ошибку парсинга, если формат не подошел
            }

            // Only the view model is written here, as an SQL-format date string. The button text
            // is changed later by updateUI when OrderInfo is observed again.
            ViewUtils.showDatePicker((AppCompatActivity) requireActivity(), cal, (view, selectedYear, selectedMonth, selectedDay) -> {
                // The picker's month is zero-based, which is the same convention Calendar.set
                // uses, so it is passed through unchanged.
                cal.set(selectedYear, selectedMonth, selectedDay);
                viewModel.setDeliveryDate(DateUtils.dateToStrSql(cal.getTime()));
            });
        });

        switchMainWarehouse.setOnCheckedChangeListener((v, isChecked) -> {
            // setChecked calls from updateUI also fire this listener. Checking isPressed lets only
            // real user toggles reach the model.
            if (!v.isPressed()) {
                return;
            }
            viewModel.setMainWarehouse(isChecked);
        });

        // The comment is saved when the field loses focus, not on every keystroke. onPause covers
        // the case where the field still has focus when the screen goes away.
        etComment.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String value = Objects.requireNonNull(etComment.getText()).toString();
                viewModel.setComment(value);
            }
        });

        // Appends recognized speech to the existing comment with a single space: "two boxes" plus
        // "urgent" gives "two boxes urgent", and an empty field gets just the result. The cursor
        // moves to the end, and the model is updated at once because the field may never gain or
        // lose focus here.
        voiceResultAction = result -> {
            String currentText = etComment.getText() != null ? etComment.getText().toString() : "";
            String newText = currentText.isEmpty() ? result : currentText + " " + result;
            etComment.setText(newText);
            etComment.setSelection(newText.length());
            viewModel.setComment(newText);
        };

        // Слушатель на кнопку "Микрофон" внутри поля
        tilComment.setEndIconOnClickListener(v -> ViewUtils.launchVoiceSafe(requireActivity(), voiceLauncher));

        // Opens the client's debt list only once the order has a client (clientId > 0). Before
        // that, a tap does nothing.
        btnDebtDetails.setOnClickListener(view -> {
            OrderItems.OrderInfo info = viewModel.getOrderInfo().getValue();
            if (info != null && info.clientId > 0) {
                Intent intent = new Intent(requireContext(), ClientDebtListActivity.class);
                intent.putExtra("clientID", info.clientId);
                intent.putExtra("clientName", info.clientName);
                intent.putExtra("dept", 0);
                startActivity(intent);
            }
        });

        // Client selection is handled by the host. If the fragment is hosted by anything other
        // than OrderEditActivity, the tap is ignored.
        etClient.setOnClickListener(v -> {
            if (getActivity() instanceof OrderEditActivity) {
                ((OrderEditActivity) getActivity()).startClientSelection();
            }
        });

        setupDropdownListeners();
    }

    private void setupDropdownListeners() {
        // The model stores the SpinnerItem id, not the displayed text. Rows that are not
        // SpinnerItem are ignored.
        actvPriceType.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof SpinnerItem) {
                viewModel.setPriceType(((SpinnerItem) item).id);
            }
        });

        actvPaymentType.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof SpinnerItem) {
                viewModel.setPaymentType(((SpinnerItem) item).id);
            }
        });
    }

    private void setupObservers() {
        viewModel.getOrderInfo().observe(getViewLifecycleOwner(), this::updateUI);

        // The adapter is rebuilt on every list emission. The selection is reapplied because
        // OrderInfo may arrive before the list, and then updateUI found no adapter to match
        // against.
        viewModel.getPriceTypes().observe(getViewLifecycleOwner(), list -> {
            if (list != null) {
                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(
                        requireContext(), android.R.layout.simple_dropdown_item_1line, list
                );
                actvPriceType.setAdapter(adapter);
                updateDropdownSelection(actvPriceType, viewModel.getOrderInfo().getValue(), true);
            }
        });

        viewModel.getPaymentTypes().observe(getViewLifecycleOwner(), list -> {
            if (list != null) {
                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(
                        requireContext(), android.R.layout.simple_dropdown_item_1line, list
                );
                actvPaymentType.setAdapter(adapter);
                updateDropdownSelection(actvPaymentType, viewModel.getOrderInfo().getValue(), false);
            }
        });
    }

    /**
     * Null OrderInfo is ignored, so views keep their previous values.
     */
    private void updateUI(OrderItems.OrderInfo info) {
        if (info == null) return;

        tvDocNumber.setText(getString(R.string.format_doc_number, info.numberDoc));
        Date docDate = DateUtils.strToDateSql(info.dateDoc);
        tvDocDate.setText(DateUtils.dateToStrShort(docDate));
        tvIsCallOrder.setVisibility(info.callPhone ? View.VISIBLE : View.GONE);

        etClient.setText(info.clientName);
        tvClientAddress.setText(info.address);

        Date deliveryDate = DateUtils.strToDateSql(info.dateDelivery);
        btnDateDelivery.setText(DateUtils.dateToStrShort(deliveryDate));

        // Only calls setChecked on a real difference, so no change event fires when the state
        // already matches.
        if (switchMainWarehouse.isChecked() != info.isMainWarehouse) {
            switchMainWarehouse.setChecked(info.isMainWarehouse);
        }

        // Never overwrites the comment while the user is typing in it. The equality check avoids a
        // setText that would reset the cursor when the text is already the same.
        if (!etComment.hasFocus()) {
            String commentFromModel = info.comment != null ? info.comment : "";
            String currentText = etComment.getText() != null ? etComment.getText().toString() : "";
            if (!currentText.equals(commentFromModel)) {
                etComment.setText(commentFromModel);
            }
        }

        tvDebtInfo.setText(AppUtils.getFormattedSum(info.clientDebt));
        tvDocSum.setText(AppUtils.getFormattedSum(info.docSum));

        updateDropdownSelection(actvPriceType, info, true);
        updateDropdownSelection(actvPaymentType, info, false);
    }

    /**
     * Finds the adapter row whose SpinnerItem id equals the order's price or payment id and shows
     * its text. An id of 0, a missing adapter or no matching row leaves the current text
     * unchanged.
     */
    private void updateDropdownSelection(AutoCompleteTextView actv, OrderItems.OrderInfo info, boolean isPriceType) {
        if (info == null || actv.getAdapter() == null) return;

        long targetId = isPriceType ? info.priceId : info.paymentId;
        if (targetId == 0) return;

        ListAdapter adapter = actv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SpinnerItem && ((SpinnerItem) item).id == targetId) {
                // Passing false to setText stops the text change from filtering the list or
                // opening the dropdown.
                actv.setText(item.toString(), false);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped during configuration changes. Otherwise, a focused comment is saved directly,
        // because its focus listener will not run. Any other focused view is cleared so that its
        // own focus handling runs.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null && currentFocus.getId() == R.id.etComment) {
                viewModel.setComment(Objects.requireNonNull(((TextInputEditText) currentFocus).getText()).toString());
            } else if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    }
}
