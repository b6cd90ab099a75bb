/*
 * Backs a quantity entry screen for one product position. setup copies the position's price,
 * discount and markup into observable fields, then loads the product's units on a background
 * thread and picks a starting unit and quantity. Keypad presses, unit changes and markup toggles
 * edit those fields, and each one reruns calculate. calculate converts the typed quantity to base
 * units by the unit coefficient and refreshes the pack and total texts. getUpdatedPosition writes
 * the edited values back into the same position object. setFocus, toggleMarkup and getPriceInput
 * read the position directly, so setup has to run before them.
 */
package com.landator.orderum.ui.common;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.data.models.UnitItem;
import com.landator.orderum.data.repository.ProductRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InputQtyViewModel extends BaseDocumentViewModel {
    private static final String TAG = InputQtyViewModel.class.getSimpleName();

    public enum InputField { QTY, DISCOUNT, PRICE }

    private final ProductRepository repository;
    /**
     * Brings calculate back to the main thread after the background unit load; onCleared drops
     * anything still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProductPosition position;

    public final MutableLiveData<String> headerPriceText = new MutableLiveData<>("");

    private final MutableLiveData<List<UnitItem>> units = new MutableLiveData<>();
    private final MutableLiveData<UnitItem> selectedUnit = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isMarkup = new MutableLiveData<>(false);

    /**
     * Chooses which of the three text inputs the keypad and clear actions edit; it starts at QTY.
     */
    private final MutableLiveData<InputField> focusedField = new MutableLiveData<>(InputField.QTY);
    public final MutableLiveData<String> quantityInput = new MutableLiveData<>("");
    public final MutableLiveData<String> discountInput = new MutableLiveData<>("0");
    public final MutableLiveData<String> priceInput = new MutableLiveData<>("");

    private final MutableLiveData<String> totalSummaryText = new MutableLiveData<>("");
    private final MutableLiveData<String> packInfoText = new MutableLiveData<>("");

    /**
     * Quantity in base units from the last calculate run; the order total multiplies by it and
     * getResultBaseQty returns it.
     */
    private final MutableLiveData<BigDecimal> finalBaseQty = new MutableLiveData<>(BigDecimal.ZERO);

    private final String discountValueTemplate;
    private final String markupValueTemplate;
    private final String totalTemplate;
    private final String currency;

    public InputQtyViewModel(@NonNull Application application) {
        super(application);
        repository = new ProductRepository(application);
        discountValueTemplate = app.getString(R.string.format_discount_value);
        markupValueTemplate = app.getString(R.string.format_markup_value);
        totalTemplate = app.getString(R.string.format_total_summary);
        currency = AppInstance.getCurrency();
    }

    public void setup(ProductPosition pos) {
        this.position = pos;

        // The header price shows only in order mode with a positive price; otherwise it is set to
        // empty.
        if (pos.isOrderMode && pos.price != null && pos.price.compareTo(BigDecimal.ZERO) > 0) {
            headerPriceText.setValue(AppUtils.formatWithCurrency(pos.price, currency));
        } else {
            headerPriceText.setValue("");
        }

        isMarkup.setValue(pos.isMarkup);
        // A zero or negative discount shows as an empty field rather than "0".
        discountInput.setValue(pos.discount > 0 ? String.valueOf(pos.discount) : "");

        // The price field is filled only for a positive price; stripTrailingZeros with
        // toPlainString turns 12.500 into "12.5" without exponent notation.
        if (pos.price != null && pos.price.compareTo(BigDecimal.ZERO) > 0) {
            priceInput.setValue(pos.price.stripTrailingZeros().toPlainString());
        }

        setFocus(InputField.QTY);
        // isLoading stays true until the finally block of the background task posts false, whether
        // the load succeeds or throws.
        isLoading.setValue(true);

        runInBackground(() -> {
            try {
                List<UnitItem> rawUnits = repository.getProductUnits(pos.productId);
                // A null result from the repository is treated as a product with no units.
                List<UnitItem> productUnits = rawUnits != null ? rawUnits : new ArrayList<>();

                UnitItem targetUnit = null;
                boolean restored = false;

                // Restoring the saved unit needs both the id and the coefficient to match; a
                // non-null unitName only marks that a unit was saved before.
                if (pos.unitName != null) {
                    for (UnitItem u : productUnits) {
                        if (u.id == pos.unitId && AppUtils.compareBigDecimals(u.coeff, pos.coefficient)) {
                            targetUnit = u;
                            restored = true;
                            break;
                        }
                    }
                }

                // Fallback order: the unit with coefficient 1, then the first listed unit, then a
                // built-in unit with id 0 and coefficient 1.
                if (targetUnit == null) {
                    for (UnitItem u : productUnits) {
                        if (AppUtils.compareBigDecimals(u.coeff, BigDecimal.ONE)) {
                            targetUnit = u;
                            break;
                        }
                    }
                }

                if (targetUnit == null && !productUnits.isEmpty()) {
                    targetUnit = productUnits.get(0);
                }

                if (targetUnit == null) {
                    targetUnit = new UnitItem(0L, app.getString(R.string.label_default_unit_name), BigDecimal.ONE);
                }

                // With no units loaded, the built-in unit becomes the only list entry, so the unit
                // list is never posted empty.
                if (productUnits.isEmpty()) {
                    productUnits.add(targetUnit);
                }

                // postValue is used because this code runs off the main thread.
                units.postValue(productUnits);
                selectedUnit.postValue(targetUnit);

                // The saved display quantity is reused only when the saved unit was restored;
                // otherwise a positive base quantity is converted into the chosen unit, and
                // anything else leaves the field empty.
                if (restored && pos.qtyDisplay != null && pos.qtyDisplay.compareTo(BigDecimal.ZERO) > 0) {
                    quantityInput.postValue(pos.qtyDisplay.stripTrailingZeros().toPlainString());
                } else if (pos.qtyBase != null && pos.qtyBase.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal display = UnitUtils.convertBaseToDisplay(pos.qtyBase, targetUnit.coeff);
                    quantityInput.postValue(display.stripTrailingZeros().toPlainString());
                } else {
                    quantityInput.postValue("");
                }

                // calculate is posted to the main thread because it calls setValue, which must run
                // there.
                mainHandler.post(this::calculate);
            } catch (Exception e) {
                AppUtils.logException(TAG, "Setup Error", e);
            } finally {
                isLoading.postValue(false);
            }
        });
    }

    public void setFocus(InputField field) {
        // Discount cannot take focus outside order mode, so the keypad never edits it there; the
        // call then leaves the old focus in place.
        if (field == InputField.DISCOUNT && !position.isOrderMode) return;
        focusedField.setValue(field);
    }

    /**
     * Adds delta to the typed quantity and clamps at zero, e.g. "1.5" with delta -2 gives "0"; any
     * exception thrown here is swallowed.
     */
    public void changeQty(int delta) {
        try {
            BigDecimal val = AppUtils.parseBigDecimal(quantityInput.getValue());
            val = val.add(new BigDecimal(delta));

            if (val.compareTo(BigDecimal.ZERO) < 0) val = BigDecimal.ZERO;

            quantityInput.setValue(val.stripTrailingZeros().toPlainString());
            calculate();
        } catch (Exception ignored) {}
    }

    public void calculate() {
        UnitItem unit = selectedUnit.getValue();
        if (position == null || unit == null) return;

        BigDecimal qtyDisplay = AppUtils.parseBigDecimal(quantityInput.getValue());
        // The base quantity is stored before the summary runs, because calculateOrderSummary reads
        // finalBaseQty.
        BigDecimal qtyBase = UnitUtils.convertDisplayToBase(qtyDisplay, unit.coeff);

        finalBaseQty.setValue(qtyBase);

        StringBuilder packSb = new StringBuilder();
        // The pack line appears only for units larger than the base (coefficient above 1), in the
        // form "<qty> <unit> = <base qty> <base unit>", upper-cased; the base unit name is left
        // off when it is blank.
        if (unit.coeff.compareTo(BigDecimal.ONE) > 0) {
            packSb.append(qtyDisplay.toString()).append(" ");
            packSb.append(unit.name);
            packSb.append(" = ");
            packSb.append(qtyBase.toString()).append(" ");

            if (position.baseUnitName != null && !position.baseUnitName.isEmpty()) {
                packSb.append(position.baseUnitName);
            }
            packInfoText.setValue(packSb.toString().toUpperCase());
        } else {
            packInfoText.setValue("");
        }

        // Outside order mode no total is shown.
        if (position.isOrderMode) {
            calculateOrderSummary(qtyBase);
        } else {
            totalSummaryText.setValue("");
        }
    }

    /**
     * The discount or markup is a whole percentage of the unit price, rounded to 4 decimals. For
     * example, price 12.50 at 10 gives 1.2500 per unit, so the final price is 11.25, or 13.75 as a
     * markup. The total is that price times the base quantity. A position without a price counts
     * as price 0.
     */
    private void calculateOrderSummary(BigDecimal qty) {
        BigDecimal price = position.price != null ? position.price : BigDecimal.ZERO;
        // The discount text is read as a whole number through stringToInt.
        int dVal = AppUtils.stringToInt(discountInput.getValue());
        boolean markup = Boolean.TRUE.equals(isMarkup.getValue());

        BigDecimal dPercent = new BigDecimal(dVal);
        BigDecimal dAmount = price.multiply(dPercent).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP);

        BigDecimal unitPriceFinal = markup ? price.add(dAmount) : price.subtract(dAmount);
        BigDecimal totalSum = unitPriceFinal.multiply(finalBaseQty.getValue());

        String totalStr = AppUtils.formatWithCurrency(totalSum, currency);

        String discPart = "";
        // The bracketed part appears only for a positive percentage. It shows the percentage
        // through the markup or discount template and the money amount, which is the per-unit
        // amount times the quantity, e.g. 1.2500 times 4 gives 5.0000 before formatting.
        if (dVal > 0) {
            BigDecimal cashDiscTotal = dAmount.multiply(qty);
            String cashDiscStr = AppUtils.formatWithCurrency(cashDiscTotal, currency);

            String sign = markup ? markupValueTemplate : discountValueTemplate;
            discPart = String.format(Locale.US, " (%s = %s)", String.format(Locale.US, sign, dVal), cashDiscStr);
        }

        // totalTemplate takes the formatted total first and the bracketed part, which may be
        // empty, second.
        totalSummaryText.setValue(String.format(Locale.US, totalTemplate, totalStr, discPart));
    }

    /**
     * The typed number is kept and recomputed, so the same text now stands for the base quantity
     * of the new unit.
     */
    public void onUnitSelected(UnitItem unit) {
        selectedUnit.setValue(unit);
        calculate();
    }

    /**
     * Ignored outside order mode; otherwise it flips the flag, and a null value counts as false.
     */
    public void toggleMarkup() {
        if (!position.isOrderMode) return;
        isMarkup.setValue(!Boolean.TRUE.equals(isMarkup.getValue()));
        calculate();
    }

    public LiveData<List<UnitItem>> getUnits() { return units; }
    public LiveData<UnitItem> getSelectedUnit() { return selectedUnit; }
    public LiveData<Boolean> getIsMarkup() { return isMarkup; }
    public LiveData<String> getTotalSummaryText() { return totalSummaryText; }
    public LiveData<String> getPackInfoText() { return packInfoText; }

    public BigDecimal getResultBaseQty() { return finalBaseQty.getValue(); }
    /**
     * In order mode the position's own price is returned and the price field is ignored; otherwise
     * the typed price is parsed.
     */
    public BigDecimal getPriceInput() {
        if (position.isOrderMode) {
            if (position != null) return position.price;
            return BigDecimal.ZERO;
        }
        return AppUtils.parseBigDecimal(priceInput.getValue());
    }

    /**
     * Writes the screen state into the same position object and returns it; the result is null
     * when setup never ran.
     */
    public ProductPosition getUpdatedPosition() {
        if (position != null) {
            position.qtyBase = getResultBaseQty();
            position.qtyDisplay = AppUtils.parseBigDecimal(quantityInput.getValue());
            position.price = getPriceInput();
            position.discount = AppUtils.stringToInt(discountInput.getValue());
            position.isMarkup = Boolean.TRUE.equals(isMarkup.getValue());

            UnitItem u = selectedUnit.getValue();
            if (u != null) {
                position.unitId = u.id;
                position.unitName = u.name;
                position.coefficient = u.coeff;

                // baseUnitName is taken from the first loaded unit with coefficient 1 and stays
                // unchanged when there is none.
                List<UnitItem> allUnits = units.getValue();
                if (allUnits != null) {
                    for (UnitItem unitItem : allUnits) {
                        if (AppUtils.compareBigDecimals(unitItem.coeff, BigDecimal.ONE)) {
                            position.baseUnitName = unitItem.name;
                            break;
                        }
                    }
                }
            }
        }
        return position;
    }

    /**
     * Applies one keypad key to the focused field over the selection from start to end; the two
     * may come in either order and are clamped to the text length.
     */
    public void onNumpadKeyPressed(String key, int start, int end) {
        InputField field = focusedField.getValue();
        if (field == null) return;

        MutableLiveData<String> targetLiveData;
        switch (field) {
            case QTY: targetLiveData = quantityInput; break;
            case DISCOUNT: targetLiveData = discountInput; break;
            case PRICE: targetLiveData = priceInput; break;
            default: return;
        }

        String text = targetLiveData.getValue();
        if (text == null) text = "";

        int selStart = Math.max(0, Math.min(start, end));
        int selEnd = Math.max(0, Math.max(start, end));
        selStart = Math.min(selStart, text.length());
        selEnd = Math.min(selEnd, text.length());

        StringBuilder sb = new StringBuilder(text);

        // Backspace removes the selection, or the single character before the cursor when nothing
        // is selected.
        if ("BACKSPACE".equals(key)) {
            if (selStart != selEnd) {
                sb.delete(selStart, selEnd);
            } else {
                if (selStart > 0) sb.deleteCharAt(selStart - 1);
            }
        } else {
            // A lone "0" is replaced by the digit typed, so "0" then "5" gives "5"; a dot takes
            // the normal path so "0." can be typed.
            if (text.equals("0") && !key.equals(".")) {
                sb.replace(0, text.length(), key);
            } else {
                // Discount is a whole percentage, so a dot is dropped and the method returns
                // without recalculating.
                if (".".equals(key) && field == InputField.DISCOUNT) return;

                // A second dot is only accepted when it replaces the selection containing the existing one
                int existingDotIndex = sb.indexOf(".");
                if (!".".equals(key) || existingDotIndex == -1
                        || (existingDotIndex >= selStart && existingDotIndex < selEnd)) {
                    sb.replace(selStart, selEnd, key);

                    // An edit that leaves more than two digits after the dot is undone by
                    // restoring the old text, e.g. "1.25" plus "7" at the end stays "1.25".
                    int dotIndex = sb.indexOf(".");
                    if (dotIndex != -1) {
                        int decimals = sb.length() - 1 - dotIndex;
                        if (decimals > 2) {
                            sb.setLength(0);
                            sb.append(text);
                        }
                    }
                }
            }
        }

        // Leading zeros are removed unless a dot follows them, e.g. "007" becomes "7" while "0.5"
        // and a single "0" stay.
        while (sb.length() > 1 && sb.charAt(0) == '0' && sb.charAt(1) != '.') {
            sb.deleteCharAt(0);
        }

        // Every key that reaches this point stores the text and reruns calculate, even when the
        // text did not change.
        targetLiveData.setValue(sb.toString());
        calculate();
    }

    /**
     * Empties only the focused field and recomputes.
     */
    public void clearFocusedField() {
        InputField field = focusedField.getValue();
        if (field == null) return;

        switch (field) {
            case QTY: quantityInput.setValue(""); break;
            case DISCOUNT: discountInput.setValue(""); break;
            case PRICE: priceInput.setValue(""); break;
        }
        calculate();
    }

    @Override
    protected void onCleared() {
        // Drops a calculate still queued from setup so it does not run after the model is cleared.
        mainHandler.removeCallbacksAndMessages(null);
        super.onCleared();
    }
}
