/*
 * Drives a visit screen. loadData runs once per instance: it resolves the visit id from saved
 * state, the caller's id, or the repository's get-or-create, and then loads the visit header,
 * totals, debt and client history into LiveData. A listener registered with VisitGpsCoordinator
 * under the current visit id receives location callbacks and writes them into the visit header,
 * the status text and the distance check. Two MediatorLiveData values are recomputed whenever
 * their inputs change: the lock flag (from visit info, phone-call mode and distance validity) and
 * the toolbar subtitle (from the tab and the tab's data). Writes that must stay ordered go through
 * runDocumentWrite, and reads go through runInBackground.
 */
package com.landator.orderum.ui.visits;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.preference.PreferenceManager;

import com.landator.orderum.R;
import com.landator.orderum.data.location.VisitGpsCoordinator;
import com.landator.orderum.data.models.VisitItems.VisitHistoryItem;
import com.landator.orderum.data.models.VisitItems.VisitInfo;
import com.landator.orderum.data.models.VisitItems.VisitPaymentItem;
import com.landator.orderum.data.models.VisitItems.VisitProductItem;
import com.landator.orderum.data.repository.VisitRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.LocationUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class VisitViewModel extends BaseDocumentViewModel {

    private static final String TAG = VisitViewModel.class.getSimpleName();
    /**
     * SavedStateHandle key for the resolved visit id, so a recreated ViewModel reuses the same
     * visit instead of resolving or creating it again.
     */
    private static final String STATE_RESOLVED_VISIT_ID = "resolved_visit_id";

    private final VisitRepository repository;
    /**
     * Makes loadData run once per instance; compareAndSet lets only the first caller through, and
     * nothing here resets the flag.
     */
    private final AtomicBoolean visitInitializationStarted = new AtomicBoolean(false);
    private final MutableLiveData<Long> resolvedVisitIdState;
    /**
     * Tab index read by updateToolbarSubtitle: 0 is history, 1 is payments, 2 is selected items.
     */
    private final MutableLiveData<Integer> currentTab = new MutableLiveData<>(0);
    private final MediatorLiveData<String> toolbarSubtitle = new MediatorLiveData<>();
    private final MutableLiveData<BigDecimal> totalPayments = new MutableLiveData<>(BigDecimal.ZERO);
    private final MutableLiveData<Integer> selectedPositionsCount = new MutableLiveData<>(0);
    private final MutableLiveData<VisitInfo> visitInfo = new MutableLiveData<>();
    private final MutableLiveData<List<VisitHistoryItem>> historyList = new MutableLiveData<>();
    private final MutableLiveData<BigDecimal> debtClient = new MutableLiveData<>(BigDecimal.ZERO);
    private final MutableLiveData<List<VisitProductItem>> selectedProducts = new MutableLiveData<>();
    private final MutableLiveData<List<VisitPaymentItem>> visitPayments = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isCallPhone = new MutableLiveData<>(false);
    private final MediatorLiveData<Boolean> isVisitLocked = new MediatorLiveData<>();
    private final MutableLiveData<String> gpsStatusText = new MutableLiveData<>();
    /**
     * -1 means no distance has been received yet; onLocationSaved replaces it with the
     * coordinator's result.
     */
    private final MutableLiveData<Float> distanceToClient = new MutableLiveData<>(-1f);
    /**
     * Starts as true so the distance rule cannot lock the visit before any GPS result arrives.
     */
    private final MutableLiveData<Boolean> isDistanceValid = new MutableLiveData<>(true);
    public final MutableLiveData<Boolean> eventNavigateToOrder = new MutableLiveData<>();
    public final MutableLiveData<Boolean> eventRequestLocationPermission = new MutableLiveData<>(false);

    /**
     * Each callback first compares the visit id with gpsVisitId and drops results for any other
     * visit. The callbacks use setValue, which LiveData only allows on the main thread, so the
     * coordinator must deliver them there.
     */
    private final VisitGpsCoordinator.Listener gpsListener = new VisitGpsCoordinator.Listener() {
        @Override
        public void onSearchStarted(long visitId) {
            if (visitId != gpsVisitId) return;
            gpsStatusText.setValue(app.getString(R.string.msg_gps_searching));
        }

        @Override
        public void onCachedLocation(long visitId, double lat, double lon) {
            if (visitId != gpsVisitId) return;
            updateGpsUiText(String.valueOf(lat), String.valueOf(lon));
        }

        @Override
        public void onLocationSaved(VisitGpsCoordinator.GpsResult result) {
            if (result.visitId != gpsVisitId) return;
            VisitInfo current = visitInfo.getValue();
            // The header object is changed in place and then set again so observers are notified;
            // the docId check keeps coordinates from being written into a different visit's
            // header.
            if (current != null && current.docId == result.visitId) {
                current.gpsLat = String.valueOf(result.latitude);
                current.gpsLon = String.valueOf(result.longitude);
                current.gpsSat = result.gpsStatus;
                visitInfo.setValue(current);
            }
            updateGpsUiText(String.valueOf(result.latitude), String.valueOf(result.longitude));
            distanceToClient.setValue(result.distance);
            // The value is set only when it changes, so the lock mediator does not recompute for
            // an identical value.
            if (Boolean.TRUE.equals(isDistanceValid.getValue()) != result.distanceValid) {
                isDistanceValid.setValue(result.distanceValid);
            }
        }

        @Override
        public void onTimeout(long visitId) {
            if (visitId != gpsVisitId) return;
            errorMessage.setValue(app.getString(R.string.msg_gps_timeout));
            gpsStatusText.setValue(app.getString(R.string.msg_gps_failed));
        }

        @Override
        public void onFailure(long visitId, VisitGpsCoordinator.FailureReason reason, String message) {
            if (visitId != gpsVisitId) return;
            if (reason == VisitGpsCoordinator.FailureReason.LOCATION_MANAGER_UNAVAILABLE) {
                errorMessage.setValue(app.getString(R.string.error_unavailable) + " LocationManager");
            } else if (reason == VisitGpsCoordinator.FailureReason.PROVIDERS_DISABLED) {
                errorMessage.setValue(app.getString(R.string.msg_gps_disabled));
                gpsStatusText.setValue(app.getString(R.string.msg_gps_disabled));
            } else {
                // A null message becomes empty, giving text of the form "prefix: ".
                String safeMessage = message == null ? "" : message;
                errorMessage.setValue(MessageFormat.format("{0}: {1}", app.getString(R.string.error_gps_prefix), safeMessage));
                gpsStatusText.setValue(app.getString(R.string.msg_gps_failed));
            }
        }
    };

    /**
     * Id of the visit whose GPS callbacks are accepted; 0 means none is bound. It is volatile
     * because bindGpsCoordinator can run on a background thread while callbacks read it.
     */
    private volatile long gpsVisitId = 0;
    
    // Preferences
    boolean visitAutoGps;
    boolean visitBlocWoGps;
    boolean checkCoordinate;

    public VisitViewModel(@NonNull Application application, @NonNull SavedStateHandle savedStateHandle) {
        super(application);
        repository = new VisitRepository(application);
        // Defaults to 0, which loadData treats as "not yet resolved".
        resolvedVisitIdState = savedStateHandle.getLiveData(STATE_RESOLVED_VISIT_ID, 0L);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        visitAutoGps = prefs.getBoolean("visit_auto_gps", false);
        visitBlocWoGps = prefs.getBoolean("visit_bloc_wo_gps", false);
        checkCoordinate = prefs.getBoolean("check_coordinate", false);

        setupSmartToolbar();

        // Any change to visit info, phone-call mode or distance validity recomputes the lock.
        isVisitLocked.addSource(visitInfo, v -> updateLockState());
        isVisitLocked.addSource(isCallPhone, v -> updateLockState());
        isVisitLocked.addSource(isDistanceValid, v -> updateLockState());
    }

    public LiveData<String> getToolbarSubtitle() { return toolbarSubtitle; }
    public LiveData<VisitInfo> getVisitInfo() { return visitInfo; }
    public LiveData<List<VisitHistoryItem>> getHistoryList() { return historyList; }
    public LiveData<BigDecimal> getDebtClient() { return debtClient; }
    public LiveData<String> getGpsStatusText() { return gpsStatusText; }
    public LiveData<Float> getDistanceToClient() { return distanceToClient; }
    public LiveData<List<VisitProductItem>> getSelectedProducts() { return selectedProducts; }
    public LiveData<List<VisitPaymentItem>> getVisitPayments() { return visitPayments; }
    public LiveData<Boolean> getIsVisitLocked() { return isVisitLocked; }

    public void setCallPhone(boolean callPhone) {
        if (Boolean.TRUE.equals(isCallPhone.getValue()) == callPhone) {
            return;
        }
        isCallPhone.setValue(callPhone);
    }

    /**
     * The rules are checked in order and the first match wins: no header means locked; phone-call
     * mode means unlocked; missing coordinates with visitBlocWoGps means locked; an invalid
     * distance with checkCoordinate means locked; anything else is unlocked. For example, with
     * both preferences on, a phone call unlocks even when gpsLat is "0.0".
     */
    private void updateLockState() {
        VisitInfo info = visitInfo.getValue();
        boolean callPhone = Boolean.TRUE.equals(isCallPhone.getValue());
        boolean distanceValid = Boolean.TRUE.equals(isDistanceValid.getValue());

        if (info == null) {
            setVisitLockedIfChanged(true);
            return;
        }

        if (callPhone) {
            setVisitLockedIfChanged(false);
            return;
        }

        // "0.0" counts as missing because it is what String.valueOf produces for a zero
        // coordinate.
        boolean isCoordExist = info.gpsLat != null && !info.gpsLat.isEmpty() && !info.gpsLat.equals("0.0");
        if (visitBlocWoGps && !isCoordExist) {
            setVisitLockedIfChanged(true);
            return;
        }

        if (checkCoordinate && !distanceValid) {
            setVisitLockedIfChanged(true);
            return;
        }

        setVisitLockedIfChanged(false);
    }

    /**
     * Skips emitting a value equal to the current one; the first value always goes through because
     * the mediator starts as null.
     */
    private void setVisitLockedIfChanged(boolean locked) {
        Boolean current = isVisitLocked.getValue();
        if (current != null && current == locked) {
            return;
        }
        isVisitLocked.setValue(locked);
    }

    private void setupSmartToolbar() {
        toolbarSubtitle.addSource(currentTab, t -> updateToolbarSubtitle());
        toolbarSubtitle.addSource(selectedPositionsCount, c -> updateToolbarSubtitle());
        toolbarSubtitle.addSource(totalPayments, s -> updateToolbarSubtitle());
        toolbarSubtitle.addSource(visitInfo, v -> updateToolbarSubtitle());
        toolbarSubtitle.addSource(historyList, h -> updateToolbarSubtitle());
    }

    public void setTabPosition(int position) {
        Integer current = currentTab.getValue();
        if (current != null && current.equals(position)) {
            return;
        }
        currentTab.setValue(position);
    }

    /**
     * Builds the title plus a part for the active tab. For example, on tab 0 with two history
     * items whose docSum is 100 and 50, the summary gets size 2 and the formatted sum 150. Any
     * other tab index leaves the plain title.
     */
    private void updateToolbarSubtitle() {
        int tab = currentTab.getValue() != null ? currentTab.getValue() : 0;
        String subtitle = app.getString(R.string.title_visit);
        int count = selectedPositionsCount.getValue() != null ? selectedPositionsCount.getValue() : 0;
        BigDecimal sum = totalPayments.getValue() != null ? totalPayments.getValue() : BigDecimal.ZERO;
        List<VisitHistoryItem> history = historyList.getValue();

        switch (tab) {
            case 0: // History
                if (history != null && !history.isEmpty()) {
                    BigDecimal amount = BigDecimal.ZERO;
                    for (VisitHistoryItem item : history) {
                        amount = amount.add(item.docSum);
                    }
                    subtitle += " · " + app.getString(R.string.format_visit_history_summary, history.size(),
                            AppUtils.getFormattedSum(amount));
                }
                break;
            case 1: // Payment
                // A zero or negative sum shows the "no payment yet" text instead of a paid amount.
                if (sum != null && sum.compareTo(BigDecimal.ZERO) > 0) {
                    subtitle += " · " + app.getString(R.string.format_visit_sum_paid, AppUtils.getFormattedSum(sum));
                } else {
                    subtitle += " · " + app.getString(R.string.msg_no_pay_yet);
                }
                break;
            case 2: // Nomenklatura
                // Negative counts are clamped to 0 before formatting.
                subtitle += " · " + app.getString(R.string.format_visit_items_count, Math.max(count, 0));
                break;
        }
        toolbarSubtitle.setValue(subtitle);
    }

    public void refreshTotals(long visitId) {
        // Queued behind the line write just enqueued, so the count includes it.
        runDocumentWrite(() -> refreshTotalsInternal(visitId));
    }


    /**
     * Runs either on the write queue or inside loadExistingVisit's background task, so it posts
     * its results. On failure it only logs, and the previous totals stay in place.
     */
    private void refreshTotalsInternal(long visitId) {
        try {
            BigDecimal sumPayments = repository.getPaymentsTotalSum(visitId);
            totalPayments.postValue(sumPayments);
            int countSelected = repository.getVisitSelectedCount(visitId);
            selectedPositionsCount.postValue(countSelected);
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error refreshing totals", e);
        }
    }

    /**
     * Id priority: a persisted id first, then a positive visitId argument, then
     * repository.getOrCreateVisitId(clientId). For example, after process death the saved id 42 is
     * reused even when the caller passes 0, so no second visit is created. The lookup runs on the
     * write queue, which orders any creation with other writes, and the follow-up step persists
     * the id and loads the visit.
     */
    public void loadData(long visitId, long clientId) {
        if (!visitInitializationStarted.compareAndSet(false, true)) {
            return;
        }

        Long persistedVisitId = resolvedVisitIdState.getValue();
        long initialVisitId = persistedVisitId != null ? persistedVisitId : 0;
        isLoading.setValue(true);
        // Carries the resolved id from the write step to the follow-up step; the lambdas need an
        // effectively final holder.
        AtomicLong resolvedVisitIdHolder = new AtomicLong(0L);

        runDocumentWrite(() -> {
            long resolvedVisitId = initialVisitId;
            try {
                if (resolvedVisitId <= 0) {
                    if (visitId > 0) {
                        resolvedVisitId = visitId;
                    } else {
                        resolvedVisitId = repository.getOrCreateVisitId(clientId);
                    }
                }
                resolvedVisitIdHolder.set(resolvedVisitId);
            } catch (RuntimeException e) {
                AppUtils.logException(TAG, "Error preparing Visit", e);
                errorMessage.postValue(MessageFormat.format("{0}: {1}", app.getString(R.string.msg_error_loading), e.getMessage()));
                // Rethrown after the error is reported, so the exception propagates out of the
                // write task and the holder stays at 0.
                throw e;
            }
        }, () -> {
            long resolvedVisitId = resolvedVisitIdHolder.get();
            // A holder still at 0 means nothing was resolved, so the follow-up only clears the
            // loading flag.
            if (resolvedVisitId <= 0) {
                isLoading.postValue(false);
                return;
            }
            resolvedVisitIdState.postValue(resolvedVisitId);
            loadExistingVisit(resolvedVisitId, clientId);
        });
    }

    public void loadHistory(long clientId) {
        runInBackground(() -> {
            try {
                List<VisitHistoryItem> history = repository.getVisitHistory(clientId);
                historyList.postValue(history);
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error loading history", e);
            }
        });
    }

    /**
     * Does nothing while loading, and reports an error when the header has no positive id.
     * Otherwise it only raises the navigation event; it writes nothing itself.
     */
    public void saveHeaderBeforeOrder() {
        if (Boolean.TRUE.equals(isLoading.getValue())) {
            return;
        }

        VisitInfo current = visitInfo.getValue();
        if (current == null || current.docId <= 0) {
            AppUtils.logError(TAG, "Cannot open Order: Visit is not ready");
            errorMessage.setValue(app.getString(R.string.msg_error_loading));
            return;
        }

        eventNavigateToOrder.setValue(true);
    }

    /**
     * Moves the listener from the previously bound visit to this one; a non-positive id or the
     * already-bound id is a no-op, so the listener is never attached twice.
     */
    private void bindGpsCoordinator(long visitId) {
        if (visitId <= 0 || gpsVisitId == visitId) return;
        if (gpsVisitId > 0) {
            VisitGpsCoordinator.detachListener(gpsVisitId, gpsListener);
        }
        gpsVisitId = visitId;
        VisitGpsCoordinator.attachListener(gpsVisitId, gpsListener);
    }

    private boolean hasVisitCoordinates(VisitInfo info) {
        return info != null && info.gpsLat != null && !info.gpsLat.isEmpty() && !info.gpsLat.equals("0.0");
    }

    /**
     * Returns true only when a GPS request was actually issued, which tells loadExistingVisit not
     * to show the "no coordinate" text. Without fine-location permission it asks the UI for
     * permission and returns false.
     */
    private boolean handleAutoGps(VisitInfo info) {
        if (!visitAutoGps || info == null || info.docId <= 0) return false;
        if (hasVisitCoordinates(info)) return false;
        if (!LocationUtils.hasFineLocationPermission(app)) {
            AppUtils.logDebug(TAG, "Auto GPS requires precise location permission. VisitId=" + info.docId);
            eventRequestLocationPermission.postValue(true);
            return false;
        }
        AppUtils.logDebug(TAG, "Auto GPS requested. VisitId=" + info.docId);
        VisitGpsCoordinator.request(app, info.docId, info.clientId);
        return true;
    }

    public void requestGpsUpdate() {
        VisitInfo info = visitInfo.getValue();
        if (info == null || info.docId <= 0) {
            AppUtils.logDebug(TAG, "GPS request ignored: Visit is not loaded");
            return;
        }
        // Binding first ensures the results of this request reach the listener even if loading had
        // not bound it yet.
        bindGpsCoordinator(info.docId);
        VisitGpsCoordinator.request(app, info.docId, info.clientId);
    }

    /**
     * Runs off the main thread, so every update uses postValue. Steps in order: post the header,
     * bind GPS, maybe start auto GPS, post debt and status text, refresh totals, load history. The
     * finally block clears loading even when the header is null or an exception is thrown.
     */
    private void loadExistingVisit(long visitId, long clientId) {
        runInBackground(() -> {
            try {
                VisitInfo v = repository.getVisitInfo(visitId, clientId);
                if (v != null) {
                    visitInfo.postValue(v);
                    bindGpsCoordinator(v.docId);
                    boolean hasCoordinates = hasVisitCoordinates(v);
                    boolean autoGpsStarted = handleAutoGps(v);
                    debtClient.postValue(v.clientDebt);
                    if (hasCoordinates) {
                        // Stored coordinates take priority; when auto GPS has started, the
                        // coordinator's onSearchStarted callback supplies the status text instead.
                        updateGpsUiText(v.gpsLat, v.gpsLon);
                    } else if (!autoGpsStarted) {
                        gpsStatusText.postValue(app.getString(R.string.msg_gps_no_coordinate));
                    }
                    refreshTotalsInternal(v.docId);
                    loadHistory(v.clientId);
                }
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error loading data", e);
                errorMessage.postValue(MessageFormat.format("{0}: {1}", app.getString(R.string.msg_error_loading), e.getMessage()));
            } finally {
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Formats both values to six decimals using the default locale; for example "55.7558" and
     * "37.6173" become "55.755800, 37.617300". Text that fails to parse is shown as given, joined
     * by a space.
     */
    private void updateGpsUiText(String latStr, String lonStr) {
        try {
            double lat = Double.parseDouble(latStr);
            double lon = Double.parseDouble(lonStr);
            gpsStatusText.postValue(String.format(Locale.getDefault(), "%.6f, %.6f", lat, lon));
        } catch (NumberFormatException e) {
            gpsStatusText.postValue(latStr + " " + lonStr);
        }
    }

    /**
     * A null comment counts as empty, so changing null to "" causes no write. The in-memory header
     * is changed without setValue, so observers are not notified; only the repository write is
     * queued.
     */
    public void setComment(String comment) {
        VisitInfo current = visitInfo.getValue();
        if (current == null || current.docId <= 0) return;
        String oldComment = current.comment != null ? current.comment : "";
        String newComment = comment != null ? comment : "";
        if (oldComment.equals(newComment)) return;
        current.comment = newComment;
        long visitId = current.docId;
        runDocumentWrite(() -> repository.updateVisitComment(visitId, newComment));
    }

    public void setProducts(List<VisitProductItem> list) {
        selectedProducts.setValue(list);
    }
    
    /**
     * A null sum is ignored, keeping the previous total; a value set here is replaced by the next
     * refreshTotals.
     */
    public void updateTotalPayments(BigDecimal sum) {
        if (sum != null) {
            totalPayments.setValue(sum);
        }
    }
    
    public void setPayments(List<VisitPaymentItem> list) {
        visitPayments.setValue(list);
    }

    /**
     * Detaches the listener so coordinator callbacks stop reaching this ViewModel once it is
     * cleared.
     */
    @Override
    protected void onCleared() {
        if (gpsVisitId > 0) {
            VisitGpsCoordinator.detachListener(gpsVisitId, gpsListener);
        }
        super.onCleared();
    }
}
