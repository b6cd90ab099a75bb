/*
 * Supplies the order editor's pages. TabConfig fixes the order, title and count of the tabs, and
 * the adapter turns each pager position into a new fragment and its title. Because position,
 * fragment and title all come from the enum ordinal, reordering the constants moves pages and
 * titles together.
 */
package com.landator.orderum.ui.orders;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.landator.orderum.R;
import com.landator.orderum.ui.orders.cart.OrderCartFragment;
import com.landator.orderum.ui.orders.history.OrderHistoryFragment;
import com.landator.orderum.ui.orders.info.OrderInfoFragment;
import com.landator.orderum.ui.orders.products.OrderProductFragment;
import com.landator.orderum.ui.orders.returns.OrderReturnFragment;
import com.landator.orderum.utils.system.AppUtils;

public class OrderPagerAdapter extends FragmentStateAdapter {
    public static final String TAG = "OrderPagerAdapter";


    /**
     * Declaration order is the pager order: a constant's ordinal is its position.
     */
    public enum TabConfig {
        INFO(R.string.tab_head),
        PRODUCTS(R.string.tab_products),
        ORDER(R.string.tab_order),
        LAST(R.string.tab_history),
        RETURN_PROD(R.string.tab_return);

        private final int titleResId;

        TabConfig(int titleResId) {
            this.titleResId = titleResId;
        }

        /**
         * Uses position as an ordinal with no bounds check; a value outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static TabConfig getByPosition(int position) {
            return TabConfig.values()[position];
        }
    }


    public OrderPagerAdapter(@NonNull FragmentActivity fa) {
        super(fa);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each position gets a newly created fragment; FragmentStateAdapter calls this only when a
        // page has no existing fragment.
        switch (TabConfig.getByPosition(position)) {
            case INFO: return OrderInfoFragment.newInstance();
            case PRODUCTS: return OrderProductFragment.newInstance();
            case ORDER: return OrderCartFragment.newInstance();
            case LAST: return OrderHistoryFragment.newInstance();
            case RETURN_PROD: return OrderReturnFragment.newInstance();
            default:
                AppUtils.logException(TAG,"Unknown tab position: ", new IllegalArgumentException(position + ""));
                return new Fragment();
        }
    }

    @Override
    public int getItemCount() {
        // Follows the enum, so five pages; adding a constant adds a page and needs a matching case
        // in createFragment.
        return TabConfig.values().length;
    }

    @StringRes
    public int getTitle(int position) {
        return TabConfig.getByPosition(position).titleResId;
    }
}
