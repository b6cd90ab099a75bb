/*
 * Supplies the fragments and titles for a three-tab visit editor, mapping each pager position to a
 * TabConfig constant by its declaration order. Both the page count and each page's title come from
 * TabConfig.values(), so the constant order sets the tab order. A new constant adds a tab, and it
 * also needs its own case in createFragment.
 */
package com.landator.orderum.ui.visits;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.landator.orderum.R;
import com.landator.orderum.ui.visits.info.VisitInfoFragment;
import com.landator.orderum.ui.visits.payments.VisitPaymentsFragment;
import com.landator.orderum.ui.visits.products.VisitProductsFragment;
import com.landator.orderum.utils.system.AppUtils;

/**
 * Class for TabLayout with ViewPager2.
 * This adapter manages the fragments displayed in the tabs.
 */
public class VisitPagerAdapter extends FragmentStateAdapter {
    private static final String TAG = "VisitPagerAdapter";

    public VisitPagerAdapter(FragmentActivity fragmentActivity) { super(fragmentActivity); }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The position must be 0 to 2, because getByPosition indexes values() directly. For
        // example, position 3 throws an ArrayIndexOutOfBoundsException before the switch runs.
        TabConfig tab = TabConfig.getByPosition(position);
        switch (tab) {
            case VISIT:   return VisitInfoFragment.newInstance();
            case PAYMENT: return VisitPaymentsFragment.newInstance();
            case STOCK:   return VisitProductsFragment.newInstance();
            default:
                AppUtils.logException(TAG, "Unknown tab position: ",
                        new IllegalArgumentException(position+""));
                return new Fragment(); // could be replaced with a placeholder/errorFragment if needed
        }
    }

    @Override
    public int getItemCount() {
        // The three constants give three pages: position 0 is VISIT, 1 is PAYMENT and 2 is STOCK.
        return TabConfig.values().length;
    }

    @StringRes
    public int getTitle(int position) {
        return TabConfig.getByPosition(position).titleResId;
    }

    public enum TabConfig {
        VISIT(R.string.tab_visit),
        PAYMENT(R.string.tab_payment),
        STOCK(R.string.tab_stock);

        private final int titleResId;

        TabConfig(@StringRes int titleResId) {
            this.titleResId = titleResId;
        }

        /**
         * This assumes that a constant's ordinal equals its tab position.
         */
        public static TabConfig getByPosition(int position) {
            return TabConfig.values()[position];
        }
    }
}
