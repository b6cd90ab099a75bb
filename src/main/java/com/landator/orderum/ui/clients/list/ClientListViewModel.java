/*
 * Holds the search, category, filter, sort and route-date state for the client list and turns it
 * into a client cursor, a toolbar subtitle and a daily dashboard. Each setter stores its value,
 * corrects any conflicting combination, then calls loadClients. loadClients logs the state,
 * rebuilds the subtitle and asks ClientRepository for a new cursor through runCursorLoad into
 * clientsCursor. loadDashboard runs on its own in the background, using the route date in route
 * mode and the current time otherwise. The position helpers read from the latest cursor, and
 * onCleared calls closeAll on the cursor holder.
 */
package com.landator.orderum.ui.clients.list;

import android.app.Application;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.R;
import com.landator.orderum.data.models.DashboardData;
import com.landator.orderum.data.repository.ClientRepository;
import com.landator.orderum.data.repository.DashboardRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.ui.clients.ClientMenuHelper;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;
import com.landator.orderum.utils.system.SafeCursorLiveData;

import java.util.Calendar;
import java.util.Locale;

public class ClientListViewModel extends BaseDocumentViewModel {

    private static final String TAG = "ClientListViewModel";
    private final ClientRepository repository;
    private final DashboardRepository dashboardRepository;

    /**
     * loadClients writes this holder, and getClientMenuData and getClientName read its current
     * value.
     */
    private final SafeCursorLiveData clientsCursor = new SafeCursorLiveData();
    private final MutableLiveData<String> toolbarSubtitle = new MutableLiveData<>();
    private final MutableLiveData<DashboardData> dashboardData = new MutableLiveData<>();

    /**
     * Starting state before any setter runs: empty search, category 0, normal mode, the date at
     * construction, both filters ALL, default ascending sort.
     */
    private String currentSearch = "";
    private long currentCategoryId = 0;
    private boolean isRouteMode = false;
    private Calendar routeDate = Calendar.getInstance();

    private FilterState currentVisitFilter = FilterState.ALL;
    private FilterState currentPaymentFilter = FilterState.ALL;

    private SortType currentSortType = SortType.DEFAULT;
    private boolean isSortDescending = false;

    public ClientListViewModel(@NonNull Application application) {
        super(application);
        this.repository = new ClientRepository(application);
        this.dashboardRepository = new DashboardRepository(application);
    }

    // --- Public Data Accessors ---
    public LiveData<Cursor> getClientsCursor() { return clientsCursor; }
    public LiveData<String> getToolbarSubtitle() { return toolbarSubtitle; }
    public LiveData<DashboardData> getDashboardData() { return dashboardData; }

    public boolean isRouteMode() { return isRouteMode; }
    public long getCurrentCategoryId() { return currentCategoryId; }
    public Calendar getRouteDate() { return routeDate; }
    public FilterState getCurrentVisitFilter() { return currentVisitFilter; }
    public FilterState getCurrentPaymentFilter() { return currentPaymentFilter; }
    public SortType getCurrentSortType() { return currentSortType; }
    public boolean isSortDescending() { return isSortDescending; }

    // --- Helpers for View (Facade) ---
    public ClientMenuHelper.ClientData getClientMenuData(int position) {
        ClientMenuHelper.ClientData data = new ClientMenuHelper.ClientData();
        Cursor cursor = clientsCursor.getValue();
        if (cursor != null && cursor.moveToPosition(position)) {
            data.name = DbUtils.getCursorString(cursor, "name");
            data.address = DbUtils.getCursorString(cursor, "address");
            data.phone = DbUtils.getCursorString(cursor, "phone");
            data.contactName = DbUtils.getCursorString(cursor, "contact");
            data.lat = DbUtils.getCursorDouble(cursor, "gps_lat");
            data.lon = DbUtils.getCursorDouble(cursor, "gps_lon");
        }
        return data;
    }

    /**
     * Falls back to "" when there is no cursor or the position is outside it.
     */
    public String getClientName(int position) {
        Cursor cursor = clientsCursor.getValue();
        if (cursor != null && cursor.moveToPosition(position)) {
            return DbUtils.getCursorString(cursor, "name");
        }
        return "";
    }

    // --- Actions ---

    public void loadClients() {
        // Every query argument comes from the fields at the moment the lambda runs, and the two
        // enums are sent as their int values.
        runCursorLoad(clientsCursor, () -> {
            AppUtils.logDebug(TAG, String.format(Locale.getDefault(),
                    "Loading clients -> Route: %b, Cat: %d, Visit: %s, Pay: %s, Sort: %s, Desc: %b",
                    isRouteMode, currentCategoryId, currentVisitFilter.name(), currentPaymentFilter.name(), currentSortType.name(), isSortDescending));
            // The subtitle is rebuilt on each load, so it shows the same sort and route state that
            // this query uses.
            updateToolbarState();
            return repository.getClients(
                    currentSearch,
                    currentCategoryId,
                    isRouteMode,
                    routeDate,
                    currentVisitFilter.getValue(),
                    currentPaymentFilter.getValue(),
                    currentSortType.getValue(),
                    isSortDescending
            );
        }, "Error loading clients");
    }

    public void loadDashboard() {
        runInBackground(() -> {
            try {
                // In route mode this is the routeDate object itself, not a copy.
                Calendar dateToLoad = isRouteMode ? routeDate : Calendar.getInstance();
                DashboardData data = dashboardRepository.getDailyDashboard(dateToLoad);
                dashboardData.postValue(data);
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error loading dashboard", e);
            }
        });
    }

    // --- State Changers ---

    public void setSearch(String filter) {
        this.currentSearch = filter;
        loadClients();
    }

    public void setCategoryId(long categoryId) {
        this.currentCategoryId = categoryId;
        loadClients();
    }

    /**
     * A null date keeps the previous route date. The sort is reset on every call, so a sort chosen
     * in one mode does not carry over to the other.
     */
    public void setRouteMode(boolean isRouteMode, Calendar date) {
        this.isRouteMode = isRouteMode;
        if (date != null) this.routeDate = date;

        this.currentSortType = SortType.DEFAULT;
        this.isSortDescending = false;

        loadClients();
    }

    public void setVisitFilter(FilterState state) {
        this.currentVisitFilter = state;
        // The conflict is resolved first because checkSortLogic reads both filters. For example,
        // with payments YES, choosing visits NO sets payments back to ALL.
        resolveFilterConflict(true);
        checkSortLogic();
        loadClients();
    }

    public void setPaymentFilter(FilterState state) {
        this.currentPaymentFilter = state;
        resolveFilterConflict(false);
        checkSortLogic();
        loadClients();
    }

    /**
     * Clicking the current sort flips its direction. A new ORDERS or PAYMENTS sort starts
     * descending, and any other starts ascending. For example, NAME ascending becomes NAME
     * descending, and a click on ORDERS then gives ORDERS descending.
     */
    public void handleSortClick(SortType type) {
        if (currentSortType == type) {
            isSortDescending = !isSortDescending;
        } else {
            currentSortType = type;
            if (type == SortType.ORDERS || type == SortType.PAYMENTS) {
                isSortDescending = true;
            } else {
                isSortDescending = false;
            }
        }
        loadClients();
    }

    // --- Internal Logic ---

    private void checkSortLogic() {
        if (currentVisitFilter == FilterState.NO && currentSortType == SortType.ORDERS) {
            currentSortType = SortType.DEFAULT;
            isSortDescending = false;
        }
        if (currentPaymentFilter == FilterState.NO && currentSortType == SortType.PAYMENTS) {
            currentSortType = SortType.DEFAULT;
            isSortDescending = false;
        }
    }

    /**
     * Visits NO combined with payments YES is not kept: the filter just changed wins, and the
     * other returns to ALL. For example, setting payments YES while visits are NO turns visits to
     * ALL.
     */
    private void resolveFilterConflict(boolean isVisitChanged) {
        if (currentVisitFilter == FilterState.NO && currentPaymentFilter == FilterState.YES) {
            if (isVisitChanged) {
                currentPaymentFilter = FilterState.ALL;
            } else {
                currentVisitFilter = FilterState.ALL;
            }
        }
    }

    /**
     * Builds the sort label from a string resource plus an arrow (↓ when descending, ↑ otherwise).
     * In route mode the label is prefixed with the routes title and the short route date.
     */
    private void updateToolbarState() {
        String arrow = isSortDescending ? " ↓" : " ↑";
        String sortText;

        if (currentSortType == SortType.NAME) {
            int res = isSortDescending ? R.string.sort_name_desc : R.string.sort_name_asc;
            sortText = app.getString(res) + arrow;
        }
        else if (currentSortType == SortType.ORDERS) {
            sortText = app.getString(R.string.sort_orders_sum) + arrow;
        }
        else if (currentSortType == SortType.PAYMENTS) {
            sortText = app.getString(R.string.sort_payments_sum) + arrow;
        }
        else {
            // DEFAULT means route order in route mode, labelled direct or reverse, and a name sort
            // otherwise.
            if (isRouteMode) {
                int res = isSortDescending ? R.string.sort_route_reverse : R.string.sort_route_direct;
                sortText = app.getString(res) + arrow;
            } else {
                int res = isSortDescending ? R.string.sort_name_desc : R.string.sort_name_asc;
                sortText = app.getString(res) + arrow;
            }
        }

        String finalString = sortText;
        if (isRouteMode) {
            String dateStr = DateUtils.dateToStrShort(routeDate.getTime());
            finalString = app.getString(R.string.title_routes) + ": " + dateStr + " • " + sortText;
        }

        // Posts only when the text differs from the current value, so observers get no repeat
        // update for an unchanged subtitle.
        if (!finalString.equals(toolbarSubtitle.getValue())) {
            toolbarSubtitle.postValue(finalString);
        }
    }

    @Override
    protected void onCleared() {
        clientsCursor.closeAll();
        super.onCleared();
    }

    /**
     * getClients receives the int value given here, not the enum ordinal.
     */
    public enum FilterState {
        ALL(0), YES(1), NO(2);
        private final int value;
        FilterState(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * The int value is what getClients receives as its sort type. handleSortClick starts ORDERS
     * and PAYMENTS in descending order.
     */
    public enum SortType {
        DEFAULT(0), NAME(1), ORDERS(2), PAYMENTS(3);
        private final int value;
        SortType(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
