package com.landator.orderum.utils.system;

import android.text.TextUtils;

import com.landator.orderum.data.models.UnitItem;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitUtils {

    /**
     * Конвертация из базовых единиц в единицы отображения.
     */
    public static BigDecimal convertBaseToDisplay(BigDecimal qtyBase, BigDecimal coefficient) {
        // Null or zero gives ZERO.
        if (qtyBase == null || qtyBase.compareTo(BigDecimal.ZERO) == 0)
            return BigDecimal.ZERO;

        // A coefficient of 1 or less, including zero and negatives, means no conversion, which
        // also avoids division by zero.
        if (coefficient == null || coefficient.compareTo(BigDecimal.ONE) <= 0)
            return qtyBase;

        // Four decimals, half up, then trailing zeros stripped. For example, 10 / 3 gives 3.3333
        // and 24 / 12 gives 2. A whole result such as 120 / 12 becomes 1E+1, so it needs plain
        // formatting for display.
        return qtyBase.divide(coefficient, 4, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * Конвертация из единиц отображения в базовые.
     */
    public static BigDecimal convertDisplayToBase(BigDecimal qtyDisplay, BigDecimal coefficient) {
        // Unlike convertBaseToDisplay, zero passes through unchanged.
        if (qtyDisplay == null)
            return BigDecimal.ZERO;

        if (coefficient == null || coefficient.compareTo(BigDecimal.ONE) <= 0)
            return qtyDisplay;

        // Unrounded, so a round trip keeps the earlier rounding: 3.3333 × 3 gives 9.9999, not 10.
        return qtyDisplay.multiply(coefficient);
    }

    /**
     * Форматирование количества только в единицах отображения.
     *
     * Примеры:
     *  "2 шт"
     *  "0.25 кг"
     */
    public static String formatDisplayQty(BigDecimal qtyDisplay, String unitName) {
        // An empty result means "nothing to show", and formatFullQty relies on it.
        if (qtyDisplay == null || qtyDisplay.compareTo(BigDecimal.ZERO) == 0)
            return "";

        String qtyStr = AppUtils.formatQty(qtyDisplay);

        if (TextUtils.isEmpty(unitName))
            return qtyStr;

        return qtyStr + " " + unitName;
    }

    /**
     * Удобная перегрузка: на входе модель UnitItem.
     */
    public static String formatDisplayQty(BigDecimal qtyDisplay, UnitItem unit) {
        return formatDisplayQty(qtyDisplay, unit != null ? unit.name : null);
    }

    /**
     * Расширенное отображение:
     * - сначала единицы отображения
     * - если отличаются от базовых, то дополнительно баз. кол-во
     *
     * Примеры:
     *  "2 шт (24 мл)"
     *  "0.25 кг"
     */
    public static String formatFullQty(
            BigDecimal qtyDisplay,
            String unitName,
            BigDecimal qtyBase,
            String baseUnitName
    ) {
        String display = formatDisplayQty(qtyDisplay, unitName);

        if (display.isEmpty())
            return "";

        // Если базовая единица не отличается — возвращаем только отображаемую
        if (TextUtils.isEmpty(baseUnitName) || TextUtils.equals(unitName, baseUnitName)) {
            return display;
        }

        String baseStr = AppUtils.formatQty(qtyBase) + " " + baseUnitName;

        return display + " (" + baseStr + ")";
    }

    /**
     * Удобная перегрузка: на входе модель UnitItem.
     */
    public static String formatFullQty(BigDecimal qtyDisplay, UnitItem unit, BigDecimal qtyBase) {
        if (unit == null) {
            // Without a unit, qtyBase is ignored and only the bare number is shown.
            return formatDisplayQty(qtyDisplay, (String) null);
        }
        return formatFullQty(qtyDisplay, unit.name, qtyBase, unit.baseUnitName);
    }

    /**
     * Универсальный метод для отображения единицы в SPINNER:
     * addUnit (коэффициент) – если коэффициент > 1.0 и еще не учтен в имени.
     *
     * @param unitName Имя единицы (может содержать уже отформатированный коэффициент).
     * @param coefficient Коэффициент единицы к базовой (если > 1).
     * @return Отформатированное имя.
     */
    public static String formatUnitForSpinner(String unitName, BigDecimal coefficient) {
        if (TextUtils.isEmpty(unitName)) return "";

        // Логика отображения коэффициента:
        // Если коэффициент > 1.0 и в имени еще нет скобок, добавляем коэффициент.
        if (coefficient != null && coefficient.compareTo(BigDecimal.ONE) > 0 && !unitName.contains("(")) {
            // Any "(" in the name counts as an already shown coefficient. "Box" with 12 becomes
            // "Box (12)", while "Box (12)" is left unchanged.
            return unitName + " (" + AppUtils.formatQty(coefficient) + ")";
        }
        return unitName;
    }

    /**
     * Удобная перегрузка: на входе модель UnitItem.
     */
    public static String formatUnitForSpinner(UnitItem unit) {
        return unit != null
                ? formatUnitForSpinner(unit.name, unit.coeff)
                : "";
    }
}
