/*
 * Drives the order editing screen: it resolves or creates the order document once, loads its
 * header, product lines, returns and lookup lists into LiveData, and writes each edit back through
 * runDocumentWrite. Changing the order's client is a multi-step asynchronous flow: a generation
 * number plus pending client, visit and GPS listener fields, guarded by one lock, are rechecked at
 * every step so that a superseded or cancelled change is dropped. A field visit needs an accepted
 * GPS status, either from an existing visit of today or from a fresh VisitGpsCoordinator request;
 * a phone order skips GPS. History lookups, the toolbar subtitle and the finalize or close actions
 * read the same orderInfo state.
 */
package com.landator.orderum.ui.orders;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.preference.PreferenceManager;

import com.landator.orderum.R;
import com.landator.orderum.background.work.SyncWorkScheduler;
import com.landator.orderum.data.db.DocumentWriteCoordinator;
import com.landator.orderum.data.location.VisitGpsCoordinator;
import com.landator.orderum.data.location.VisitGpsStatus;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.data.repository.OrderRepository;
import com.landator.orderum.data.repository.VisitRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.ui.common.models.SpinnerItem;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.LocationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class OrderViewModel extends BaseDocumentViewModel {
    private static final String TAG = "OrderViewModel";
    /**
     * Key under which the resolved order id survives in SavedStateHandle, so a recreated ViewModel
     * reloads the same order instead of resolving or creating one again.
     */
    private static final String STATE_RESOLVED_ORDER_ID = "resolved_order_id";

    private final OrderRepository repository;
    private final VisitRepository visitRepository;
    /**
     * Read once from preferences; when true, a client change without usable GPS raises
     * eventClientChangeGpsUnavailable instead of committing with a warning.
     */
    private final boolean visitBlocWoGps;
    /**
     * When true, the CAPTURED and VERIFIED_OUTSIDE statuses stop counting as accepted in
     * isFieldGpsStatusAccepted.
     */
    private final boolean checkCoordinate;
    /**
     * Set on the first successful load and never replaced; finalize and close check for write
     * failures since this point and refuse to run while it is still null.
     */
    private volatile DocumentWriteCoordinator.WriteCheckpoint editSessionCheckpoint;
    /**
     * Only ever incremented, so each client change gets a fresh number starting at 1, and
     * callbacks of an older change compare unequal.
     */
    private final AtomicLong clientChangeGeneration = new AtomicLong(0);
    /**
     * Guards the four pending fields below as one unit; VisitGpsCoordinator attach and detach
     * calls are made after the lock is released.
     */
    private final Object pendingClientChangeLock = new Object();
    private long pendingClientId = 0;
    private long pendingVisitId = 0;
    /**
     * Zero means no client change is pending, because live generations start at 1;
     * clearPendingClientChange resets it to zero.
     */
    private long pendingGeneration = 0;
    /**
     * Listener attached for the pending visit, kept here so it can be detached when the change is
     * superseded, finished, cancelled or cleared.
     */
    private VisitGpsCoordinator.Listener pendingGpsListener;

    // Гарантирует, что первичная инициализация выполняется один раз
    private final AtomicBoolean orderInitializationStarted = new AtomicBoolean(false);

    // --- UI Data ---
    private final MutableLiveData<OrderItems.OrderInfo> orderInfo = new MutableLiveData<>();
    private final MutableLiveData<List<SpinnerItem>> priceTypes = new MutableLiveData<>();
    private final MutableLiveData<List<SpinnerItem>> paymentTypes = new MutableLiveData<>();
    private final MutableLiveData<List<OrderItems.OrderProductItem>> orderProducts = new MutableLiveData<>();
    private final MutableLiveData<List<OrderItems.OrderProductItem>> orderReturns = new MutableLiveData<>();

    // --- History Data ---
    private final MutableLiveData<Boolean> isHistoryModeAll = new MutableLiveData<>(false);
    /**
     * Zero means the history tab lists documents; a positive id shows the products of that one
     * document.
     */
    private final MutableLiveData<Long> selectedHistoryDocId = new MutableLiveData<>(0L);
    private final MutableLiveData<String> historySearchQuery = new MutableLiveData<>("");
    private final MutableLiveData<List<OrderItems.OrderHistoryDoc>> historyDocs = new MutableLiveData<>();
    private final MutableLiveData<List<OrderItems.OrderProductItem>> historyProducts = new MutableLiveData<>();

    // --- Smart Toolbar State ---
    private final MutableLiveData<Integer> currentTab = new MutableLiveData<>(0);
    /**
     * Recomputed by updateToolbarSubtitle whenever any of its four sources emits.
     */
    private final MediatorLiveData<String> toolbarSubtitle = new MediatorLiveData<>();

    // --- Events ---
    public final MutableLiveData<Long> eventDbUpdated = new MutableLiveData<>();
    /**
     * Carries the client id that the dialog is for; beginPendingClientChange resets it to 0.
     */
    public final MutableLiveData<Long> eventShowFarAwayDialog = new MutableLiveData<>();
    public final MutableLiveData<Boolean> eventRequestLocationPermission = new MutableLiveData<>();
    public final MutableLiveData<Boolean> eventClientChangeGpsUnavailable = new MutableLiveData<>();
    public final MutableLiveData<Boolean> eventClientChangeGpsWarning = new MutableLiveData<>();

    /**
     * Zero until loadOrder has resolved an order id; after that it holds that id across process
     * recreation.
     */
    private final MutableLiveData<Long> resolvedOrderIdState;

    public OrderViewModel(@NonNull Application application, @NonNull SavedStateHandle savedStateHandle) {
        super(application);
        repository = new OrderRepository(application);
        visitRepository = new VisitRepository(application);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        visitBlocWoGps = prefs.getBoolean("visit_bloc_wo_gps", false);
        checkCoordinate = prefs.getBoolean("check_coordinate", false);
        // The default 0L applies only when no value was saved under the key.
        resolvedOrderIdState = savedStateHandle.getLiveData(STATE_RESOLVED_ORDER_ID, 0L);
        // Registers the subtitle sources; it must run after the LiveData fields above are
        // initialized, which field initializers guarantee.
        setupSmartToolbar();
    }

    public LiveData<OrderItems.OrderInfo> getOrderInfo() { return orderInfo; }
    public LiveData<List<OrderItems.OrderProductItem>> getOrderProducts() { return orderProducts; }
    public LiveData<Boolean> getIsHistoryModeAll() { return isHistoryModeAll; }
    public LiveData<Long> getSelectedHistoryDocId() { return selectedHistoryDocId; }
    public LiveData<List<OrderItems.OrderHistoryDoc>> getHistoryDocs() { return historyDocs; }
    public LiveData<List<OrderItems.OrderProductItem>> getHistoryProducts() { return historyProducts; }
    public LiveData<List<OrderItems.OrderProductItem>> getOrderReturns() { return orderReturns; }
    public LiveData<String> getToolbarSubtitle() { return toolbarSubtitle; }
    public LiveData<List<SpinnerItem>> getPriceTypes() { return priceTypes; }
    public LiveData<List<SpinnerItem>> getPaymentTypes() { return paymentTypes; }

    private void setupSmartToolbar() {
        toolbarSubtitle.addSource(currentTab, tab -> updateToolbarSubtitle());
        toolbarSubtitle.addSource(orderInfo, info -> updateToolbarSubtitle());
        toolbarSubtitle.addSource(orderProducts, list -> updateToolbarSubtitle());
        toolbarSubtitle.addSource(orderReturns, list -> updateToolbarSubtitle());
    }

    public void setTabPosition(int position) {
        // Skips an identical position so the subtitle is not rebuilt; the null check guards
        // unboxing.
        if (currentTab.getValue() != null && currentTab.getValue() == position) return;
        currentTab.setValue(position);
    }

    /**
     * Builds "title · count · sum". For example, on the returns tab with two rows of 10 and 5 it
     * yields title, return label, the count text for 2, and the formatted sum of 15.
     */
    private void updateToolbarSubtitle() {
        OrderItems.OrderInfo info = orderInfo.getValue();
        // No header loaded yet, so only the plain title is shown.
        if (info == null) {
            toolbarSubtitle.setValue(app.getString(R.string.title_order));
            return;
        }

        int position = currentTab.getValue() != null ? currentTab.getValue() : 0;
        String title = app.getString(R.string.title_order);
        StringBuilder sb = new StringBuilder(64);
        sb.append(title);

        // Compares against the enum ordinal, so it depends on the tab order declared in
        // OrderPagerAdapter.TabConfig.
        if (position == OrderPagerAdapter.TabConfig.RETURN_PROD.ordinal()) { // вкладка возвратов
            List<OrderItems.OrderProductItem> returns = orderReturns.getValue();
            int count = (returns != null) ? returns.size() : 0;

           sb.append(" · ").append(app.getString(R.string.label_return));
            // The return label is always appended; count and sum are added only when there is at
            // least one return row, and rows with a null rowSum add nothing.
            if (count > 0) {
                BigDecimal rSum = BigDecimal.ZERO;
                for(OrderItems.OrderProductItem item : returns) {
                    if(item.rowSum != null) rSum = rSum.add(item.rowSum);
                }
                String itemsCountStr = app.getString(R.string.format_visit_items_count, count);
                String formattedSum = AppUtils.getFormattedSum(rSum);
                sb.append(" · ").append(itemsCountStr)
                        .append(" · ").append(formattedSum);
            }
        } else {
            // --- РЕЖИМ ЗАКАЗА ---
            List<OrderItems.OrderProductItem> items = orderProducts.getValue();
            int count = (items != null) ? items.size() : 0;

            // The suffix appears when there are lines or a positive header sum, so an order with
            // zero lines but docSum 150 still shows the count 0 and the sum 150.
            if (count > 0 || info.docSum.compareTo(BigDecimal.ZERO) > 0) {
                String itemsCountStr = app.getString(R.string.format_visit_items_count, count);
                String formattedSum = AppUtils.getFormattedSum(info.docSum);
                sb.append(" · ").append(itemsCountStr)
                        .append(" · ").append(formattedSum);
            }
        }
        toolbarSubtitle.setValue(sb.toString());
    }

    public void loadOrder(long orderId, long clientId, long visitId, boolean callPhone) {
        // The flag makes only the first call on this instance do any work; later calls, such as
        // from a recreated view, return at once.
        if (!orderInitializationStarted.compareAndSet(false, true)) return;

        // A previously resolved id wins over the arguments, so after process recreation the same
        // order is reopened rather than a new one being created.
        Long resolvedValue = resolvedOrderIdState.getValue();
        long resolvedId = resolvedValue != null ? resolvedValue : 0L;
        isLoading.setValue(true);
        // Hands the id from the write step to the completion step; it stays 0 if the write step
        // throws before set.
        AtomicLong createdOrderId = new AtomicLong(0);
        long initialResolvedId = resolvedId;

        runDocumentWrite(
                () -> {
                    try {
                        long orderIdToLoad = initialResolvedId;
                        // Order of preference: saved id, then the passed orderId, then
                        // getOrCreateOrderId. For example, saved 0 and orderId 0 with clientId 7
                        // asks the repository for an order of client 7 and the given visit.
                        if (orderIdToLoad <= 0) {
                            if (orderId > 0) {
                                orderIdToLoad = orderId;
                            } else {
                                orderIdToLoad = repository.getOrCreateOrderId(clientId, visitId, callPhone);
                            }
                        }

                        // Runs for a restored or passed id as well as a new one.
                        repository.ensureOrderDefaults(orderIdToLoad, clientId);
                        createdOrderId.set(orderIdToLoad);
                    } catch (RuntimeException exception) {
                        AppUtils.logException(TAG, "Error preparing Order", exception);
                        errorMessage.postValue(app.getString(R.string.msg_error_loading) + ": " + exception.getMessage());
                        // Rethrown after reporting so runDocumentWrite still sees the failure;
                        // createdOrderId remains 0.
                        throw exception;
                    }
                },
                () -> {
                    long preparedOrderId = createdOrderId.get();
                    // Only a positive id is saved and loaded; otherwise the loading flag is simply
                    // cleared.
                    if (preparedOrderId > 0) {
                        resolvedOrderIdState.postValue(preparedOrderId);
                        loadExistingOrder(preparedOrderId, clientId);
                    } else {
                        isLoading.postValue(false);
                    }
                }
        );
    }

    /**
     * Reads lookups and the full order off the main thread and publishes them only when the header
     * exists; any failure is reported through errorMessage.
     */
    private void loadExistingOrder(long orderId, long clientId) {
        runInBackground(() -> {
            try {
                List<SpinnerItem> curPriceTypes = repository.getPriceTypes();
                List<SpinnerItem> curPaymentTypes = repository.getPaymentTypes();
                OrderRepository.OrderFullData data = repository.getOrder(orderId, clientId);

                if (data != null && data.info != null) {
                    // Created only when absent, so failures recorded after the first load stay
                    // visible to finalize and close.
                    if (editSessionCheckpoint == null) {
                        editSessionCheckpoint = DocumentWriteCoordinator.createCheckpoint();
                    }
                    // All five values are posted together and only on success, so observers never
                    // see lists without a header.
                    priceTypes.postValue(curPriceTypes);
                    paymentTypes.postValue(curPaymentTypes);
                    orderInfo.postValue(data.info);
                    orderProducts.postValue(data.products);
                    orderReturns.postValue(data.returns);
                } else {
                    errorMessage.postValue(app.getString(R.string.msg_error_loading));
                }
            } catch (Exception e) {
                AppUtils.logException(TAG, "loadOrder error", e);
                errorMessage.postValue(app.getString(R.string.msg_error_loading) + ": " + e.getMessage());
            } finally {
                // Clears the loading flag on every path, including failures.
                isLoading.postValue(false);
            }
        });
    }

    // --- Client Change ---
    public void validateAndChangeClient(long newClientId) {
        // Starts a client change on the main thread. Ids of zero or less, an unloaded order and
        // the current client are ignored; otherwise a new generation replaces any earlier pending
        // change and the choice of visit happens in the background.
        if (newClientId <= 0) return;
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info == null || info.docId <= 0) {
            errorMessage.setValue(app.getString(R.string.msg_error_loading));
            return;
        }
        if (info.clientId == newClientId) return;

        // The phone flag is taken from the current header before going to the background.
        final boolean callPhone = info.callPhone;
        // Begun before the query so that a later call or cancel can supersede this one while it
        // runs.
        final long generation = beginPendingClientChange(newClientId);
        isLoading.setValue(true);

        runInBackground(() -> {
            try {
                List<OrderRepository.VisitCandidate> candidates =
                        repository.getTodayVisits(newClientId);
                // The query may be slow; if another change or a cancel happened meanwhile, this
                // result is dropped.
                if (!isPendingClientChange(generation, newClientId)) {
                    return;
                }

                // A phone order takes the first candidate visit without any GPS check, or creates
                // a visit when there are none.
                if (callPhone) {
                    if (!candidates.isEmpty()) {
                        commitClientChange(generation, newClientId, candidates.get(0).id, true,
                                false);
                    } else {
                        createVisitAndCommitClientChange(generation, newClientId, true);
                    }
                } else {
                    // A field order commits at once only with an accepted existing visit;
                    // otherwise it starts GPS on the first candidate, or creates a visit first and
                    // then starts GPS.
                    long acceptedVisitId = findAcceptedVisitId(candidates);
                    if (acceptedVisitId > 0) {
                        commitClientChange(generation, newClientId, acceptedVisitId, false, false);
                    } else if (!candidates.isEmpty()) {
                        preparePendingGps(generation, newClientId, candidates.get(0).id);
                    } else {
                        createVisitForPendingGps(generation, newClientId);
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(TAG, "validateAndChangeClient error", e);
                // Errors are reported and cleaned up only when this change is still the current
                // one.
                if (isPendingClientChange(generation, newClientId)) {
                    errorMessage.postValue(app.getString(R.string.msg_error_loading));
                    clearPendingClientChange(generation);
                    isLoading.postValue(false);
                }
            }
        });
    }

    /**
     * Restarts the GPS step from a snapshot of the pending state; it does nothing until a visit
     * has been recorded for that change.
     */
    public void continuePendingClientGps() {
        long generation;
        long clientId;
        long visitId;
        synchronized (pendingClientChangeLock) {
            generation = pendingGeneration;
            clientId = pendingClientId;
            visitId = pendingVisitId;
        }
        if (generation > 0 && clientId > 0 && visitId > 0) {
            startPendingGps(generation, clientId, visitId);
        }
    }

    /**
     * Runs the unavailable-GPS handling for the current pending visit, which either raises the
     * blocking event or commits with a warning.
     */
    public void handlePendingLocationUnavailable() {
        long generation;
        long clientId;
        long visitId;
        synchronized (pendingClientChangeLock) {
            generation = pendingGeneration;
            clientId = pendingClientId;
            visitId = pendingVisitId;
        }
        if (generation > 0 && clientId > 0 && visitId > 0) {
            handleGpsUnavailable(generation, clientId, visitId);
        }
    }

    /**
     * Completes the pending change as a phone order, using the recorded visit or creating one when
     * none was picked yet; it does nothing when no change is pending.
     */
    public void confirmPendingClientChangeAsPhone() {
        long generation;
        long clientId;
        long visitId;
        synchronized (pendingClientChangeLock) {
            generation = pendingGeneration;
            clientId = pendingClientId;
            visitId = pendingVisitId;
        }
        if (generation <= 0 || clientId <= 0) {
            return;
        }
        if (visitId > 0) {
            commitClientChange(generation, clientId, visitId, true, false);
        } else {
            createVisitAndCommitClientChange(generation, clientId, true);
        }
    }

    /**
     * Drops any pending change and detaches its listener; the loading flag is cleared even when
     * nothing was pending.
     */
    public void cancelPendingClientChange() {
        long generation;
        synchronized (pendingClientChangeLock) {
            generation = pendingGeneration;
        }
        if (generation > 0) {
            clearPendingClientChange(generation);
        }
        isLoading.postValue(false);
    }

    /**
     * Takes the next generation and swaps in the new client with no visit or listener. The
     * replaced listener is detached after the lock is released, and all four client-change events
     * are reset so a stale value does not reach new observers.
     */
    private long beginPendingClientChange(long clientId) {
        long generation = clientChangeGeneration.incrementAndGet();
        long previousVisitId;
        VisitGpsCoordinator.Listener previousListener;
        synchronized (pendingClientChangeLock) {
            previousVisitId = pendingVisitId;
            previousListener = pendingGpsListener;
            pendingGeneration = generation;
            pendingClientId = clientId;
            pendingVisitId = 0;
            pendingGpsListener = null;
        }
        if (previousVisitId > 0 && previousListener != null) {
            VisitGpsCoordinator.detachListener(previousVisitId, previousListener);
        }
        eventShowFarAwayDialog.postValue(0L);
        eventRequestLocationPermission.postValue(false);
        eventClientChangeGpsUnavailable.postValue(false);
        eventClientChangeGpsWarning.postValue(false);
        return generation;
    }

    /**
     * Returns the first accepted visit in list order, or 0 when the list is null, empty or has no
     * accepted entry.
     */
    private long findAcceptedVisitId(List<OrderRepository.VisitCandidate> visits) {
        if (visits == null || visits.isEmpty()) {
            return 0;
        }
        for (OrderRepository.VisitCandidate visit : visits) {
            if (isExistingVisitAccepted(visit)) {
                return visit.id;
            }
        }
        return 0;
    }

    /**
     * A visit counts only with a positive id, at least one nonzero coordinate and an accepted
     * status; lat 0 and lon 0 is rejected whatever its status.
     */
    private boolean isExistingVisitAccepted(OrderRepository.VisitCandidate visit) {
        return visit != null && visit.id > 0
                && (visit.lat != 0 || visit.lon != 0)
                && isFieldGpsStatusAccepted(visit.gpsStatus);
    }

    /**
     * Three statuses are always accepted; with checkCoordinate false, CAPTURED and
     * VERIFIED_OUTSIDE are accepted too, so the accepted set has three or five members.
     */
    private boolean isFieldGpsStatusAccepted(int status) {
        return status == VisitGpsStatus.VERIFIED_INSIDE
                || status == VisitGpsStatus.CLIENT_COORDINATE_MISSING
                || status == VisitGpsStatus.CHECK_UNCERTAIN
                || (!checkCoordinate && (status == VisitGpsStatus.CAPTURED
                        || status == VisitGpsStatus.VERIFIED_OUTSIDE));
    }

    /**
     * Records the candidate visit and starts GPS on it; a superseded change or an id of zero or
     * less stops here.
     */
    private void preparePendingGps(long generation, long clientId, long visitId) {
        if (visitId <= 0 || !setPendingVisit(generation, clientId, visitId)) {
            return;
        }
        // Loading is cleared before the GPS search, because the rest of the flow continues through
        // listener callbacks and events.
        isLoading.postValue(false);
        startPendingGps(generation, clientId, visitId);
    }

    /**
     * Creates or fetches a visit for the new client inside a document write, then records it and
     * starts GPS in the completion step.
     */
    private void createVisitForPendingGps(long generation, long clientId) {
        AtomicLong createdVisitId = new AtomicLong(0);
        AtomicBoolean visitCreated = new AtomicBoolean(false);
        runDocumentWrite(
                () -> {
                    // Skips the write entirely when the change was superseded before this step
                    // ran.
                    if (!isPendingClientChange(generation, clientId)) {
                        return;
                    }
                    try {
                        long visitId = visitRepository.getOrCreateVisitId(clientId);
                        // A non-positive id is turned into an exception so it follows the same
                        // reporting and rethrow path.
                        if (visitId <= 0) {
                            throw new RuntimeException("Failed to create Visit for client change. ClientId=" + clientId);
                        }
                        createdVisitId.set(visitId);
                        visitCreated.set(true);
                    } catch (RuntimeException exception) {
                        AppUtils.logException(TAG, "Failed to create pending Visit", exception);
                        errorMessage.postValue(app.getString(R.string.msg_error_saving));
                        throw exception;
                    }
                },
                () -> {
                    if (!isPendingClientChange(generation, clientId)) {
                        return;
                    }
                    // The write step returned early or threw, so no visit is recorded and only
                    // loading is cleared.
                    if (!visitCreated.get()) {
                        isLoading.postValue(false);
                        return;
                    }
                    long visitId = createdVisitId.get();
                    // Starts GPS only if the change is still current when the visit is recorded.
                    if (setPendingVisit(generation, clientId, visitId)) {
                        isLoading.postValue(false);
                        startPendingGps(generation, clientId, visitId);
                    }
                }
        );
    }

    /**
     * Phone path when no visit exists yet: creates one, records it as pending and rewrites the
     * order's client and visit in a single write step.
     */
    private void createVisitAndCommitClientChange(
            long generation,
            long clientId,
            boolean callPhone
    ) {
        AtomicBoolean clientChanged = new AtomicBoolean(false);
        runDocumentWrite(
                () -> {
                    if (!isPendingClientChange(generation, clientId)) {
                        return;
                    }
                    try {
                        long visitId = visitRepository.getOrCreateVisitId(clientId);
                        if (visitId <= 0) {
                            throw new RuntimeException("Failed to create Visit for Order. ClientId=" + clientId);
                        }
                        // False means a newer change or a cancel replaced this one, so the order
                        // is left untouched.
                        if (!setPendingVisit(generation, clientId, visitId)) {
                            return;
                        }
                        // Uses the order id loaded at this moment; applyClientAndVisitChange
                        // throws when it is not positive.
                        applyClientAndVisitChange(getCurrentDocId(), clientId, visitId, callPhone);
                        clientChanged.set(true);
                    } catch (RuntimeException exception) {
                        AppUtils.logException(TAG, "Failed to create Visit and change client", exception);
                        errorMessage.postValue(app.getString(R.string.msg_error_saving));
                        throw exception;
                    }
                },
                () -> {
                    if (!isPendingClientChange(generation, clientId)) {
                        return;
                    }
                    isLoading.postValue(false);
                    // Pending state is cleared only after a successful change; after a thrown
                    // write it stays, including the visit recorded above.
                    if (clientChanged.get()) {
                        clearPendingClientChange(generation);
                    }
                }
        );
    }

    /**
     * Applies a known visit to the order. The visit is recorded first, and both steps of the write
     * recheck generation, client and visit, so a newer visit recorded for the same change also
     * cancels this one.
     */
    private void commitClientChange(
            long generation,
            long clientId,
            long visitId,
            boolean callPhone,
            boolean notifyGpsUnavailable
    ) {
        if (visitId <= 0 || !setPendingVisit(generation, clientId, visitId)) {
            return;
        }
        isLoading.postValue(true);
        AtomicBoolean clientChanged = new AtomicBoolean(false);
        runDocumentWrite(
                () -> {
                    if (!isPendingClientChange(generation, clientId, visitId)) {
                        return;
                    }
                    try {
                        applyClientAndVisitChange(getCurrentDocId(), clientId, visitId, callPhone);
                        clientChanged.set(true);
                    } catch (RuntimeException exception) {
                        AppUtils.logException(TAG, "Failed to commit client change", exception);
                        errorMessage.postValue(app.getString(R.string.msg_error_saving));
                        throw exception;
                    }
                },
                () -> {
                    if (!isPendingClientChange(generation, clientId, visitId)) {
                        return;
                    }
                    isLoading.postValue(false);
                    if (clientChanged.get()) {
                        clearPendingClientChange(generation);
                        // Set when the change went ahead without usable GPS, so the screen can
                        // warn about it.
                        if (notifyGpsUnavailable) {
                            eventClientChangeGpsWarning.postValue(true);
                        }
                    }
                }
        );
    }

    /**
     * Rewrites client, visit and phone flag in the repository and publishes the returned header; a
     * missing order or a null reload throws so callers reach their failure path.
     */
    private void applyClientAndVisitChange(
            long orderId,
            long clientId,
            long visitId,
            boolean callPhone
    ) {
        if (orderId <= 0) {
            throw new IllegalStateException("Order is not loaded");
        }
        OrderItems.OrderInfo changedInfo =
                repository.changeOrderClientAndVisit(
                        orderId,
                        clientId,
                        visitId,
                        callPhone
                );
        if (changedInfo == null) {
            throw new RuntimeException("Failed to reload Order after client change. DocId=" + orderId);
        }
        // Publishes the reloaded header so the subtitle and history use the new client.
        orderInfo.postValue(changedInfo);
    }

    /**
     * Attaches a listener for this attempt and requests a fix. Without fine location permission it
     * raises the permission event and returns, leaving the pending state for
     * continuePendingClientGps.
     */
    private void startPendingGps(long generation, long clientId, long visitId) {
        if (!isPendingClientChange(generation, clientId, visitId)) {
            return;
        }
        if (!LocationUtils.hasFineLocationPermission(app)) {
            eventRequestLocationPermission.postValue(true);
            return;
        }

        PendingGpsListener listener =
                new PendingGpsListener(generation, clientId, visitId);
        VisitGpsCoordinator.Listener previousListener;
        // The listener is stored only if this attempt is still current; otherwise it is never
        // attached.
        synchronized (pendingClientChangeLock) {
            if (pendingGeneration != generation
                    || pendingClientId != clientId
                    || pendingVisitId != visitId) {
                return;
            }
            previousListener = pendingGpsListener;
            pendingGpsListener = listener;
        }
        // Any earlier listener for the pending change is detached so two attempts never both
        // react.
        if (previousListener != null) {
            VisitGpsCoordinator.detachListener(visitId, previousListener);
        }

        VisitGpsCoordinator.attachListener(visitId, listener);
        // Rechecked after attaching because the change may have been superseded or cleared
        // meanwhile; the new listener is then detached again instead of lingering.
        if (!isCurrentPendingGpsListener(generation, clientId, visitId, listener)) {
            VisitGpsCoordinator.detachListener(visitId, listener);
            return;
        }
        // Requested only after the listener is in place and confirmed current.
        VisitGpsCoordinator.request(app, visitId, clientId);
    }

    /**
     * Detaches the listener but keeps the pending change. With visitBlocWoGps true the screen is
     * told to block; otherwise the change is committed as a field visit with the warning flag.
     */
    private void handleGpsUnavailable(long generation, long clientId, long visitId) {
        if (!isPendingClientChange(generation, clientId, visitId)) {
            return;
        }
        detachPendingGpsListenerOnly(generation, visitId);
        if (visitBlocWoGps) {
            eventClientChangeGpsUnavailable.postValue(true);
        } else {
            commitClientChange(generation, clientId, visitId, false, true);
        }
    }

    /**
     * Two-part check used before a visit has been chosen.
     */
    private boolean isPendingClientChange(long generation, long clientId) {
        synchronized (pendingClientChangeLock) {
            return pendingGeneration == generation
                    && pendingClientId == clientId;
        }
    }

    private boolean isPendingClientChange(
            long generation,
            long clientId,
            long visitId
    ) {
        synchronized (pendingClientChangeLock) {
            return pendingGeneration == generation
                    && pendingClientId == clientId
                    && pendingVisitId == visitId;
        }
    }

    /**
     * Records the visit only for the current generation and client, returning false otherwise so
     * callers stop.
     */
    private boolean setPendingVisit(long generation, long clientId, long visitId) {
        synchronized (pendingClientChangeLock) {
            if (pendingGeneration != generation || pendingClientId != clientId) {
                return false;
            }
            pendingVisitId = visitId;
            return true;
        }
    }

    /**
     * True only while this exact listener instance is the stored one for the same generation,
     * client and visit.
     */
    private boolean isCurrentPendingGpsListener(
            long generation,
            long clientId,
            long visitId,
            VisitGpsCoordinator.Listener listener
    ) {
        synchronized (pendingClientChangeLock) {
            return pendingGeneration == generation
                    && pendingClientId == clientId
                    && pendingVisitId == visitId
                    && pendingGpsListener == listener;
        }
    }

    /**
     * Detaches just the listener and leaves the pending change in place, so a commit, phone
     * confirmation or cancel can still follow.
     */
    private void detachPendingGpsListenerOnly(long generation, long visitId) {
        VisitGpsCoordinator.Listener listener;
        synchronized (pendingClientChangeLock) {
            if (pendingGeneration != generation || pendingVisitId != visitId) {
                return;
            }
            listener = pendingGpsListener;
            pendingGpsListener = null;
        }
        if (listener != null) {
            VisitGpsCoordinator.detachListener(visitId, listener);
        }
    }

    /**
     * Resets everything only for the given generation; after it, every check made by an in-flight
     * callback for that change fails.
     */
    private void clearPendingClientChange(long generation) {
        long visitId;
        VisitGpsCoordinator.Listener listener;
        synchronized (pendingClientChangeLock) {
            if (pendingGeneration != generation) {
                return;
            }
            visitId = pendingVisitId;
            listener = pendingGpsListener;
            pendingGeneration = 0;
            pendingClientId = 0;
            pendingVisitId = 0;
            pendingGpsListener = null;
        }
        if (visitId > 0 && listener != null) {
            VisitGpsCoordinator.detachListener(visitId, listener);
        }
    }

    /**
     * Bound to one attempt through its generation, client and visit; every callback rechecks that
     * triple before acting.
     */
    private final class PendingGpsListener implements VisitGpsCoordinator.Listener {
        private final long generation;
        private final long clientId;
        private final long visitId;

        PendingGpsListener(long generation, long clientId, long visitId) {
            this.generation = generation;
            this.clientId = clientId;
            this.visitId = visitId;
        }

        /**
         * Cached coordinates are deliberately not used for the decision.
         */
        @Override
        public void onCachedLocation(long eventVisitId, double latitude, double longitude) {
            // Кэшированные координаты не учитываются.
        }

        @Override
        public void onSearchStarted(long eventVisitId) {
        }

        @Override
        public void onLocationSaved(VisitGpsCoordinator.GpsResult result) {
            // Results for another visit, or arriving after the change was superseded, are ignored.
            if (result == null || result.visitId != visitId
                    || !isPendingClientChange(generation, clientId, visitId)) {
                return;
            }
            // An accepted status commits the change. Otherwise VERIFIED_OUTSIDE shows the far-away
            // dialog with the pending change kept, which can only happen when checkCoordinate is
            // true, and any other status goes to the unavailable path.
            if (isFieldGpsStatusAccepted(result.gpsStatus)) {
                commitClientChange(generation, clientId, visitId, false, false);
            } else {
                detachPendingGpsListenerOnly(generation, visitId);
                if (result.gpsStatus == VisitGpsStatus.VERIFIED_OUTSIDE) {
                    eventShowFarAwayDialog.postValue(clientId);
                } else {
                    handleGpsUnavailable(generation, clientId, visitId);
                }
            }
        }

        @Override
        public void onTimeout(long eventVisitId) {
            // A timeout is handled exactly like unavailable GPS.
            if (!isPendingClientChange(generation, clientId, visitId)) {
                return;
            }
            handleGpsUnavailable(generation, clientId, visitId);
        }

        @Override
        public void onFailure(long eventVisitId, VisitGpsCoordinator.FailureReason reason,
                              String details) {
            // The failure reason and details are not used; any failure takes the unavailable path.
            if (!isPendingClientChange(generation, clientId, visitId)) {
                return;
            }
            handleGpsUnavailable(generation, clientId, visitId);
        }
    }

    // --- Item Operations ---
    // Универсальный метод обновления (для массового выделения и single-edit)
    public void updateProductItemsBatch(List<OrderItems.OrderProductItem> items, boolean isReturn) {
        // Applies edits to the visible list first, recalculates the header sum for order lines,
        // then saves each item in one document write; a null or empty batch does nothing.
        if (items == null || items.isEmpty()) {
            return;
        }

        // Returns go to orderReturns and never affect docSum.
        MutableLiveData<List<OrderItems.OrderProductItem>> targetLiveData = isReturn ? orderReturns : orderProducts;

        // 1. Обновляем UI
        List<OrderItems.OrderProductItem> currentList = targetLiveData.getValue();
        // A new list is posted, so the previous list instance held by observers is not modified.
        List<OrderItems.OrderProductItem> newList = (currentList == null) ? new ArrayList<>() : new ArrayList<>(currentList);

        for (OrderItems.OrderProductItem item : items) {
            updateItemInList(newList, item);
        }

        targetLiveData.setValue(newList);

        // 2. Пересчитываем сумму заказа (если это основной список)
        if (!isReturn) {
            // Only order lines feed the header sum; returns are shown in the subtitle but not
            // saved into docSum.
            recalculateTotalSum(newList);
        }

        // 3. Сохраняем в БД
        long currentDocId = getCurrentDocId();
        List<OrderItems.OrderProductItem> itemsSnapshot = new ArrayList<>(items);
        runDocumentWrite(
                () -> {
                    for (OrderItems.OrderProductItem item : itemsSnapshot) {
                        if (isReturn) {
                            repository.updateReturnItem(currentDocId, item);
                        } else {
                            repository.updateOrderItem(currentDocId, item);
                        }
                    }
                    // Emitted after every item in the batch has been written.
                    eventDbUpdated.postValue(System.currentTimeMillis());
                }
        );
    }

    // Одиночное обновление
    public void updateProductItem(OrderItems.OrderProductItem item) {
        // Single order-line edit through the batch path.
        updateProductItemsBatch(Collections.singletonList(item), false);
    }

    // Обновление возврата
    public void updateReturnItem(OrderItems.OrderProductItem item) {
        // Single return-line edit through the batch path.
        updateProductItemsBatch(Collections.singletonList(item), true);
    }

    /**
     * Replaces an item by id, removes it when its quantity equals zero, or appends it when absent.
     * For example, updating id 5 with qty 0 removes row 5, while an unknown id with qty 3 is added
     * at the end.
     */
    private void updateItemInList(List<OrderItems.OrderProductItem> list, OrderItems.OrderProductItem updatedItem) {
        boolean shouldRemove = AppUtils.compareBigDecimals(updatedItem.qty, BigDecimal.ZERO);

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == updatedItem.id) {
                if (!shouldRemove) {
                    list.set(i, updatedItem);
                } else {
                    list.remove(i);
                }
                // Ids are treated as unique, so only the first match is changed.
                return;
            }
        }

        // A zero-quantity item that was not in the list is simply not added.
        if (!shouldRemove) {
            list.add(updatedItem);
        }
    }

    /**
     * Sums non-null rowSum values and, when the total differs from the header, stores it and saves
     * a header snapshot.
     */
    private void recalculateTotalSum(List<OrderItems.OrderProductItem> items) {
        BigDecimal total = BigDecimal.ZERO;
        for (OrderItems.OrderProductItem item : items) {
            if (item.rowSum != null) {
                total = total.add(item.rowSum);
            }
        }

        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && !AppUtils.compareBigDecimals(info.docSum, total)) {
            // The live header object is changed in place and then copied, so the saved copy
            // carries the new sum.
            info.docSum = total;
            OrderItems.OrderInfo infoCopy = createOrderInfoSnapshot(info);
            orderInfo.setValue(info);
            runDocumentWrite(() -> repository.saveOrderHeader(infoCopy));
        }
    }

    // --- History & Search ---
    public void setHistoryModeAll(boolean isAll) {
        // All-products mode drops any selected document before reloading.
        isHistoryModeAll.setValue(isAll);
        if (isAll) selectedHistoryDocId.setValue(0L);
        loadHistoryData();
    }

    public void setSelectedHistoryDoc(long docId) {
        selectedHistoryDocId.setValue(docId);
        loadHistoryData();
    }

    public void setHistorySearchQuery(String query) {
        historySearchQuery.setValue(query);
        loadHistoryData();
    }

    /**
     * Reads the mode, selection and query on the main thread and loads either products across
     * documents, the document list, or one document's products; it needs a loaded header with a
     * nonzero client.
     */
    public void loadHistoryData() {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info == null || info.clientId == 0) return;

        final long clientId = info.clientId;
        // The current order is excluded so it does not appear in its own history.
        final long excludeDocId = info.docId;
        final boolean isAll = Boolean.TRUE.equals(isHistoryModeAll.getValue());
        final long selectedDocId = selectedHistoryDocId.getValue() != null ? selectedHistoryDocId.getValue() : 0L;
        final String search = historySearchQuery.getValue();

        isLoading.setValue(true);

        runInBackground(() -> {
            try {
                if (isAll) {
                    List<OrderItems.OrderProductItem> list = repository.getHistoryAllProducts(clientId, excludeDocId, search);
                    historyProducts.postValue(list);
                } else {
                    if (selectedDocId == 0) {
                        List<OrderItems.OrderHistoryDoc> docs = repository.getHistoryDocuments(clientId, excludeDocId);
                        historyDocs.postValue(docs);
                        // The document list mode clears the product list so no stale products stay
                        // visible.
                        historyProducts.postValue(null);
                    } else {
                        List<OrderItems.OrderProductItem> items = repository.getHistoryProductsByDoc(selectedDocId, search);
                        historyProducts.postValue(items);
                    }
                }
            } catch (Exception e) {
                // Errors are only logged here; no message is shown.
                AppUtils.logException(TAG, "loadHistoryData error", e);
            } finally {
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Copies history products that have stock and are not yet in the order. For example, with
     * history rows A (stock 5), B (stock 0) and C (stock 2) and A already ordered, only C is
     * added.
     */
    public void fillFromHistory() {
        List<OrderItems.OrderProductItem> historyList = historyProducts.getValue();
        if (historyList == null || historyList.isEmpty()) return;

        List<OrderItems.OrderProductItem> currentList = orderProducts.getValue();
        if (currentList == null) currentList = new ArrayList<>();

        // Список для массового добавления
        List<OrderItems.OrderProductItem> itemsToAdd = new ArrayList<>();

        for (OrderItems.OrderProductItem histItem : historyList) {
            // A null, zero or negative stock quantity skips the row.
            if (histItem.stockQty == null || histItem.stockQty.compareTo(BigDecimal.ZERO) <= 0) continue;

            boolean exists = false;
            // Matching is by id only; a product already in the order keeps its current quantity.
            for (OrderItems.OrderProductItem curItem : currentList) {
                if (curItem.id == histItem.id) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                itemsToAdd.add(histItem);
            }
        }

        // Вызываем батч метод, чтобы обновить UI и БД одним махом
        if (!itemsToAdd.isEmpty()) {
            // Goes through the batch path so the list, the header sum and the database are all
            // updated.
            updateProductItemsBatch(itemsToAdd, false);
        }
    }

    /**
     * Finalizes the order and, when the repository asks for it, enqueues an upload and closes the
     * screen; it refuses while loading or before the order and checkpoint are ready.
     */
    public void finalizeStandaloneOrder() {
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        long orderId = getCurrentDocId();
        DocumentWriteCoordinator.WriteCheckpoint checkpoint = editSessionCheckpoint;
        if (orderId <= 0 || checkpoint == null) {
            AppUtils.logError(TAG, "Standalone Order finalization skipped: Order is not ready");
            errorMessage.setValue(app.getString(R.string.msg_error_saving));
            return;
        }

        isLoading.setValue(true);
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean blockedByFailure = new AtomicBoolean(false);
        AtomicBoolean shouldStartUpload = new AtomicBoolean(false);
        runDocumentWrite(
                () -> {
                    // Any write failure recorded since the edit session began blocks finalization,
                    // so an order with lost edits is not sent.
                    if (DocumentWriteCoordinator.hasFailureSince(checkpoint)) {
                        blockedByFailure.set(true);
                        AppUtils.logError(TAG,
                                "Standalone Order finalization blocked by previous write failure. OrderId=" + orderId);
                        return;
                    }
                    // The repository result decides whether an upload is scheduled.
                    shouldStartUpload.set(repository.finalizeStandaloneOrder(orderId));
                    completed.set(true);
                },
                () -> {
                    isLoading.postValue(false);
                    if (blockedByFailure.get()) {
                        errorMessage.postValue(app.getString(R.string.msg_error_saving));
                        return;
                    }
                    // Reached when the write step threw, since completed was never set.
                    if (!completed.get()) {
                        errorMessage.postValue(app.getString(R.string.msg_error_saving));
                        return;
                    }
                    if (shouldStartUpload.get()) {
                        SyncWorkScheduler.enqueueUpload(app);
                    }
                    // The screen closes only after a successful finalization.
                    closeScreenEvent.postValue(true);
                });
    }

    /**
     * Closes back to the visit once no write failure is recorded since the session checkpoint; it
     * performs no repository write, and its write step only runs that check.
     */
    public void closeOrderToVisit() {
        if (Boolean.TRUE.equals(isLoading.getValue())) {
            return;
        }
        long orderId = getCurrentDocId();
        DocumentWriteCoordinator.WriteCheckpoint checkpoint = editSessionCheckpoint;
        if (orderId <= 0 || checkpoint == null) {
            AppUtils.logError(TAG, "Order close to Visit skipped: Order is not ready");
            errorMessage.setValue(app.getString(R.string.msg_error_saving));
            return;
        }

        isLoading.setValue(true);
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean blockedByFailure = new AtomicBoolean(false);
        runDocumentWrite(
                () -> {
                    if (DocumentWriteCoordinator.hasFailureSince(checkpoint)) {
                        blockedByFailure.set(true);
                        AppUtils.logError(TAG,
                                "Order close to Visit blocked by previous write failure. OrderId=" + orderId);
                        return;
                    }
                    completed.set(true);
                },
                () -> {
                    isLoading.postValue(false);
                    if (blockedByFailure.get()) {
                        errorMessage.postValue(app.getString(R.string.msg_error_saving));
                    } else if (!completed.get()) {
                        errorMessage.postValue(app.getString(R.string.msg_error_saving));
                    } else {
                        closeScreenEvent.postValue(true);
                    }
                });
    }

    // --- Header Update Helper ---
    public void setComment(String s) {
        // Each header setter returns early when the value is unchanged, so no redundant header
        // write is queued.
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && TextUtils.equals(info.comment, s)) return;
        updateHeaderField(i -> i.comment = s);
    }

    public void setDocDate(String s) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && TextUtils.equals(info.dateDoc, s)) return;
        updateHeaderField(i -> i.dateDoc = s);
    }

    public void setDeliveryDate(String s) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && TextUtils.equals(info.dateDelivery, s)) return;
        updateHeaderField(i -> i.dateDelivery = s);
    }

    public void setReturnStatus(boolean val) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        // The boolean is stored as 1 or 0 in returnStatus.
        if (info != null && info.returnStatus == (val ? 1 : 0)) return;
        updateHeaderField(i -> i.returnStatus = val ? 1 : 0);
    }

    public void setPriceType(long v) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && info.priceId == v) return;
        updateHeaderField(i -> i.priceId = v);
    }

    public void setPaymentType(long v) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && info.paymentId == v) return;
        updateHeaderField(i -> i.paymentId = v);
    }

    public void setMainWarehouse(boolean v) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && info.isMainWarehouse == v) return;
        updateHeaderField(i -> i.isMainWarehouse = v);
    }

    public void setCallPhone(boolean v) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null && info.callPhone == v) return;
        updateHeaderField(i -> i.callPhone = v);
    }

    /**
     * Mutates the current header in place, posts it and saves a snapshot; nothing happens while
     * the header is not loaded.
     */
    private void updateHeaderField(HeaderModifier modifier) {
        OrderItems.OrderInfo info = orderInfo.getValue();
        if (info != null) {
            modifier.modify(info);
            // A separate object built from the current field values, so the queued write is not
            // affected by later in-place edits of the live header.
            OrderItems.OrderInfo infoCopy = createOrderInfoSnapshot(info);
            orderInfo.postValue(info);
            runDocumentWrite(() -> repository.saveOrderHeader(infoCopy));
        }
    }

    private interface HeaderModifier {
        void modify(OrderItems.OrderInfo i);
    }

    /**
     * Copies every header field through the builder into a new object.
     */
    private OrderItems.OrderInfo createOrderInfoSnapshot(OrderItems.OrderInfo source) {
        return new OrderItems.OrderInfo.Builder(source.docId, source.clientId)
                .setDocDetails(source.numberDoc, source.dateDoc, source.dateDelivery, source.comment)
                .setFinancials(source.priceId, source.paymentId, source.docSum)
                .setFlags(source.callPhone, source.isMainWarehouse)
                .setVisitId(source.visitId)
                .setWarehouse(source.warehouseId)
                .setReturnStatus(source.returnStatus)
                .setClientInfo(source.clientName, source.address, source.clientDebt)
                .build();
    }

    /**
     * Returns 0 until a header is loaded; callers treat zero or less as not ready.
     */
    private long getCurrentDocId() {
        return orderInfo.getValue() != null ? orderInfo.getValue().docId : 0L;
    }

    @Override
    protected void onCleared() {
        long generation;
        synchronized (pendingClientChangeLock) {
            generation = pendingGeneration;
        }
        if (generation > 0) {
            clearPendingClientChange(generation);
        }
        super.onCleared();
    }
}
