/*
 * Edits one ProductPosition's quantity and unit on a screen that uses an on-screen keypad instead
 * of the system keyboard. Depending on isOrderMode, it also edits either a discount/markup or a
 * price. The position arrives as a serializable extra and is handed to InputQtyViewModel on first
 * creation. After that, the view model holds the field values: keypad keys, plus/minus and unit
 * choice go to it, and its LiveData values are written back into the views. Save returns the view
 * model's updated position with RESULT_OK. Back and cancel compare the current state with the
 * incoming position and ask for confirmation only when something differs.
 */
package com.landator.orderum.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.landator.orderum.R;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.data.models.UnitItem;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;

import java.math.BigDecimal;
import java.util.List;

public class InputQtyActivity extends BaseActivity {

    /**
     * The same key carries the position into this screen and the edited position back out in the
     * result intent.
     */
    public static final String EXTRA_PRODUCT_POSITION = "extra_product_position";

    private InputQtyViewModel viewModel;

    // UI
    private MaterialTextView tvArticle, tvInfo, tvPackInfo, tvTotalSummary;
    private TextInputLayout tilUnit, tilQty, tilPrice, tilDiscount;
    private AutoCompleteTextView actvUnit;
    private TextInputEditText etQty, etPrice, etDiscount;
    private MaterialButton btnPlus, btnMinus, btnMarkupToggle, btnSave, btnCancel;

    // Groups
    private Group groupVisitPrice, groupOrderDiscount;

    // Virtual Numpad
    private GridLayout gridKeypad;
    /**
     * The field that keypad symbols apply to; it is set from focus and click events in
     * setupCustomInput, and to etQty at the end of onCreate.
     */
    private TextInputEditText activeEditor = null;

    private ProductPosition position;

    public static Intent newIntent(@NonNull Context context, @NonNull ProductPosition position) {
        Intent intent = new Intent(context, InputQtyActivity.class);
        intent.putExtra(EXTRA_PRODUCT_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the system keyboard hidden from the start, since all typing goes through the
        // keypad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_input_qty);

        // Receive data
        if (getIntent() != null) {
            position = (ProductPosition) getIntent().getSerializableExtra(EXTRA_PRODUCT_POSITION);
        }

        // With no position there is nothing to show or return, so the screen closes immediately.
        if (position == null) {
            finish();
            return;
        }

        ToolbarUtils.initToolbar(this, position.productName, getString(R.string.title_input_qty));

        viewModel = new ViewModelProvider(this).get(InputQtyViewModel.class);

        // initViews must run before the setup calls below, because they all use the fields it
        // assigns.
        initViews();

        setupNumpad();
        setupListeners();
        setupModeVisibility();
        setupStaticHeader();
        setupBackPressHandler();

        // The view model is given the incoming position only on first creation; on a configuration
        // change the retained view model keeps its current values.
        if (savedInstanceState == null) {
            viewModel.setup(position);
        }

        observeViewModel();

        // This ensures the field is active and editable, but keyboard stays hidden
        if (etQty != null) {
            // requestFocus fires the focus listener installed in setupCustomInput, which also
            // tells the view model QTY is focused. The direct assignment covers the case where
            // etQty already had focus and no change event fires.
            etQty.requestFocus();
            activeEditor = etQty;
        }
    }

    private void setupBackPressHandler() {
        // Routing system back through tryToClose gives it the same unsaved-changes check as the
        // cancel button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                tryToClose();
            }
        });
    }

    private void initViews() {
        // Header
        View includeHeader = findViewById(R.id.includeHeader);
        tvArticle = includeHeader.findViewById(R.id.tvArticle);
        tvInfo = includeHeader.findViewById(R.id.tvInfo);

        // Input Area
        View includeInput = findViewById(R.id.includeInput);
        tilUnit = includeInput.findViewById(R.id.tilUnit);
        actvUnit = includeInput.findViewById(R.id.actvUnit);

        // Visit Mode Views
        tilPrice = includeInput.findViewById(R.id.tilPrice);
        etPrice = includeInput.findViewById(R.id.etPrice);
        groupVisitPrice = includeInput.findViewById(R.id.groupVisitPrice);

        // Order Mode Views
        tilDiscount = includeInput.findViewById(R.id.tilDiscount);
        etDiscount = includeInput.findViewById(R.id.etDiscount);
        btnMarkupToggle = includeInput.findViewById(R.id.btnMarkupToggle);
        groupOrderDiscount = includeInput.findViewById(R.id.groupOrderDiscount);

        // Common Inputs
        tilQty = includeInput.findViewById(R.id.tilQty);
        etQty = includeInput.findViewById(R.id.etQty);
        btnMinus = includeInput.findViewById(R.id.btnMinus);
        btnPlus = includeInput.findViewById(R.id.btnPlus);

        tvPackInfo = includeInput.findViewById(R.id.tvPackInfo);

        // Virtual Keyboard & Footer
        gridKeypad = findViewById(R.id.gridKeypad);
        tvTotalSummary = findViewById(R.id.tvTotalSummary);
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
    }

    private void setupStaticHeader() {
        tvArticle.setText(position.productArticle != null ? position.productArticle : "-");
    }

    /**
     * The two modes show mutually exclusive input groups, and the total summary line is shown only
     * in order mode.
     */
    private void setupModeVisibility() {
        if (position.isOrderMode) {
            // Order Mode: Show Discount, Hide Visit Price
            groupVisitPrice.setVisibility(View.GONE);
            groupOrderDiscount.setVisibility(View.VISIBLE);
            // Total Summary is only relevant/visible for Order Mode
            tvTotalSummary.setVisibility(View.VISIBLE);
        } else {
            // Visit Mode: Show Price, Hide Discount
            groupVisitPrice.setVisibility(View.VISIBLE);
            groupOrderDiscount.setVisibility(View.GONE);
            // Total Summary is irrelevant for Visit Mode
            tvTotalSummary.setVisibility(View.GONE);
        }
    }

    /**
     * A keypad child that is a Button with a tag sends its tag text as the symbol. The backspace
     * view is matched by id only when it fails that first test. Other children get no listener. A
     * long press on backspace asks the view model to clear the focused field.
     */
    private void setupNumpad() {
        for (int i = 0; i < gridKeypad.getChildCount(); i++) {
            View v = gridKeypad.getChildAt(i);

            // 1. Обработка обычных цифр и точки/запятой
            if (v instanceof Button && v.getTag() != null) {
                v.setOnClickListener(view -> {
                    String value = view.getTag().toString();
                    passSymbolToViewModel(value);
                });
            }
            // 2. Логика СТЕРЕТЬ
            else if (v.getId() == R.id.btnBackspace) {
                v.setOnClickListener(view -> passSymbolToViewModel("BACKSPACE"));
                v.setOnLongClickListener(view -> {
                    viewModel.clearFocusedField();
                    return true;
                });
            }
        }
    }

    private void passSymbolToViewModel(String symbol) {
        // Keys pressed while no field is active are dropped.
        if (activeEditor == null) return;

        // Send symbol + current cursor position to ViewModel for real-time validation
        int start = activeEditor.getSelectionStart();
        int end = activeEditor.getSelectionEnd();

        viewModel.onNumpadKeyPressed(symbol, start, end);
    }

    private void setupListeners() {
        // Unit dropdown selection
        actvUnit.setOnItemClickListener((parent, view, position, id) -> {
            // The item is cast to UnitItem, matching the ArrayAdapter<UnitItem> built in
            // setupUnitAdapter; this lambda's position parameter hides the position field.
            UnitItem selected = (UnitItem) parent.getItemAtPosition(position);
            viewModel.onUnitSelected(selected);
        });

        // Plus/Minus buttons
        btnPlus.setOnClickListener(v -> viewModel.changeQty(1));
        btnMinus.setOnClickListener(v -> viewModel.changeQty(-1));

        // Discount/Markup Toggle
        btnMarkupToggle.setOnClickListener(v -> viewModel.toggleMarkup());

        // Custom Input Logic (No standard Keyboard)
        setupCustomInput(etQty, InputQtyViewModel.InputField.QTY);
        setupCustomInput(etDiscount, InputQtyViewModel.InputField.DISCOUNT);
        setupCustomInput(etPrice, InputQtyViewModel.InputField.PRICE);

        // Footer Actions
        btnCancel.setOnClickListener(v -> tryToClose());
        btnSave.setOnClickListener(v -> saveAndExit());
    }

    /**
     * setShowSoftInputOnFocus(false) keeps focus, cursor and selection working while the system
     * keyboard stays hidden. Both focus and click update the active field: a click covers tapping
     * a field that already has focus, where no focus change fires.
     */
    private void setupCustomInput(TextInputEditText editText, InputQtyViewModel.InputField field) {
        // Prevent the native OS keyboard from appearing
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setShowSoftInputOnFocus(false);

        // Handle focus and click events to set active editor and notify ViewModel
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activeEditor = editText;
                viewModel.setFocus(field);
            }
        });

        editText.setOnClickListener(v -> {
            activeEditor = editText;
            viewModel.setFocus(field);
        });
    }

    private void observeViewModel() {
        // Quantity Input
        viewModel.quantityInput.observe(this, text -> updateEditText(etQty, text));

        // Discount Input
        viewModel.discountInput.observe(this, text -> updateEditText(etDiscount, text));

        viewModel.priceInput.observe(this, text -> updateEditText(etPrice, text));

        viewModel.headerPriceText.observe(this, text -> {
            if (text != null && !text.isEmpty()) {
                tvInfo.setText(text);
                tvInfo.setVisibility(View.VISIBLE);
            } else {
                tvInfo.setVisibility(View.GONE);
            }
        });

        viewModel.getUnits().observe(this, this::setupUnitAdapter);

        viewModel.getSelectedUnit().observe(this, unitItem -> {
            if (unitItem != null) {
                actvUnit.setText(unitItem.toString(), false);
            }
        });

        // INVISIBLE, unlike GONE, keeps the line's space in the layout when the text is empty.
        viewModel.getPackInfoText().observe(this, text -> {
            tvPackInfo.setText(text);
            tvPackInfo.setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        });

        // Switches the toggle icon and the field hint between markup and discount.
        viewModel.getIsMarkup().observe(this, isMarkup -> {
            if (isMarkup) {
                btnMarkupToggle.setIconResource(R.drawable.ic_arrow_upward_24); // up
                tilDiscount.setHint(getString(R.string.hint_markup)); // "Надбавка"
            } else {
                btnMarkupToggle.setIconResource(R.drawable.ic_arrow_downward_24); // down
                tilDiscount.setHint(getString(R.string.hint_discount)); // "Скидка"
            }
        });

        viewModel.getTotalSummaryText().observe(this, text -> {
            tvTotalSummary.setText(text);
        });
    }

    /**
     * Places the cursor from the length change. For example, "12" with the cursor at 1 becomes
     * "152": diff 1 gives cursor 2, just after the new digit. For "1234" with 1..3 selected
     * becoming "154": 1 + (-1) + 2 = 2, again after the new digit. Backspace at 3 in "123" giving
     * "12": 3 - 1 + 0 = 2.
     */
    private void updateEditText(TextInputEditText editText, String newText) {
        // 1. Получаем текущий текст из поля
        String oldText = (editText.getText() != null) ? editText.getText().toString() : "";

        // 2. Если текст не изменился (например, нажали ".", а ViewModel его отклонил), просто выходим.
        if (oldText.equals(newText)) {
            return;
        }

        // 3. Запоминаем старые указатели (старт и конец выделения)
        int oldStart = editText.getSelectionStart();
        int oldEnd = editText.getSelectionEnd();

        // Мы нормализуем координаты (min/max), так как пользователь мог выделять справа-налево;
        // отрицательные значения (нет выделения) приводим к 0
        int oldSelectionMin = Math.max(0, Math.min(oldStart, oldEnd));
        int oldSelectionMax = Math.max(0, Math.max(oldStart, oldEnd));
        int oldSelectionLen = oldSelectionMax - oldSelectionMin;

        // 4. Вычисляем разницу в длине строки.
        // Если ввели символ -> newLen > oldLen -> diff > 0
        // Если удалили символ -> newLen < oldLen -> diff < 0
        int diff = newText.length() - oldText.length();

        int newCursor = oldSelectionMin + diff + oldSelectionLen;

        // Replacing a lone "0" moves the cursor to the end. For example, "0" with the cursor at 0
        // becoming "5" would otherwise leave the cursor at 0, before the digit. "0." keeps the
        // normal arithmetic: cursor 1 plus diff 1 gives 2.
        if ("0".equals(oldText) && !newText.startsWith("0.")) {
            newCursor = newText.length();
        }

        // 6. Устанавливаем текст. Это может сбросить курсор.
        editText.setText(newText);

        // 7. Восстанавливаем курсор с проверками границ.
        int currentLen = editText.getText().length();
        // An out-of-range result falls back to the end of the text, since setSelection throws for
        // positions past the text length.
        if (newCursor < 0 || newCursor > currentLen) {
            newCursor = currentLen;
        }
        editText.setSelection(newCursor);
    }

    /**
     * A new adapter is built each time the units list is emitted, and items are shown through
     * UnitItem.toString. The dropdown also has the system keyboard suppressed.
     */
    private void setupUnitAdapter(List<UnitItem> units) {
        ArrayAdapter<UnitItem> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                units
        );
        actvUnit.setAdapter(adapter);
        actvUnit.setShowSoftInputOnFocus(false);
    }

    // region save data
    private void saveAndExit() {
        // 1. Получаем обновленную позицию
        ProductPosition resultPos = viewModel.getUpdatedPosition();

        // 2. Упаковываем
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_PRODUCT_POSITION, resultPos);

        setResult(RESULT_OK, resultIntent);
        finish();
    }
    // endregion

    // region confirmation to cancel
    private void tryToClose() {
        // Save runs saveAndExit, cancel finishes without a result, and the neutral button has a
        // null listener, so it only dismisses the dialog and keeps the screen open.
        if (hasChanges()){
            new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(R.string.msg_confirm_save_changes)
                .setPositiveButton(R.string.action_save, (dialog, which) -> saveAndExit())
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> finish())
                .setNeutralButton(R.string.action_return, null)
                .show();
        } else {
            finish();
        }
    }

    /**
     * Checks quantity, then unit, then the mode-specific fields, and returns true at the first
     * difference found.
     */
    private boolean hasChanges() {
        if (position == null) return false;

        // 1. Проверка Количества (Base)
        // Считаем грязным, если результат расчета в базе отличается от того, что пришло в Intent
        BigDecimal originalBase = (position.qtyBase != null) ? position.qtyBase : BigDecimal.ZERO;
        if (viewModel.getResultBaseQty().compareTo(originalBase) != 0) return true;

        // 2. Проверка Единицы измерения
        // Сравниваем активный UnitItem из VM с ID в Intent
        UnitItem currentUnit = viewModel.getSelectedUnit().getValue();
        // A unit change counts only when the incoming position has a unit name; otherwise the id
        // is -1 and the unit check is skipped.
        long originalUnitId = (position.unitName != null) ? position.unitId : -1;
        if (currentUnit != null && originalUnitId != -1 && currentUnit.id != originalUnitId) return true;

        // 3. Проверка режима-зависимых полей
        if (position.isOrderMode) {
            // Проверяем Скидку
            int currentDisc = AppUtils.stringToInt(etDiscount.getText().toString());
            if (currentDisc != position.discount) return true;

            // Проверяем Markup
            boolean currentMarkup = Boolean.TRUE.equals(viewModel.getIsMarkup().getValue());
            if (currentMarkup != position.isMarkup) return true;
        } else {
            // Visit Mode: Проверяем Цену (сравниваем BigDecimal)
            BigDecimal originalPrice = (position.price != null) ? position.price : BigDecimal.ZERO;
            // compareTo is used because BigDecimal equals also compares scale, so 5.0 and 5.00
            // would differ under equals but compare as equal here.
            if (viewModel.getPriceInput().compareTo(originalPrice) != 0) return true;
        }

        return false; // Ничего не изменилось
    }
    // endregion
}
