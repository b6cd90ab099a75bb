/*
 * Runs one location search per visit on the main thread, keeps the best recent fix, and writes
 * either coordinates or a failure status through DocumentWriteCoordinator. request creates a
 * session in the static sessions map keyed by visit id. A fresh update with accuracy of 50 m or
 * better, or the 60 s timeout, ends it through finishSession, which lets only the first caller
 * proceed. Listeners are held weakly per visit and are called through runOnMainThread. A
 * finalization request made while a session exists is stored on the session and carried into the
 * queued job that saves the result, so finalizing runs after the GPS write in that same job.
 */
package com.landator.orderum.data.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.landator.orderum.background.work.SyncWorkScheduler;
import com.landator.orderum.data.db.DocumentWriteCoordinator;
import com.landator.orderum.data.repository.VisitRepository;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.LocationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static-only coordinator with a private constructor; all shared state lives in the two maps below
 * and the session fields, guarded by lock.
 */
public final class VisitGpsCoordinator {

    private static final int CAPTURED = VisitGpsStatus.CAPTURED;
    private static final int VERIFIED_INSIDE = VisitGpsStatus.VERIFIED_INSIDE;
    private static final int VERIFIED_OUTSIDE = VisitGpsStatus.VERIFIED_OUTSIDE;
    private static final int LOW_ACCURACY = VisitGpsStatus.LOW_ACCURACY;
    private static final int NO_FIX = VisitGpsStatus.NO_FIX;
    private static final int CLIENT_COORDINATE_MISSING = VisitGpsStatus.CLIENT_COORDINATE_MISSING;
    private static final int CHECK_UNCERTAIN = VisitGpsStatus.CHECK_UNCERTAIN;
    private static final int PERMISSION_DENIED = VisitGpsStatus.PERMISSION_DENIED;
    private static final int LOCATION_DISABLED = VisitGpsStatus.LOCATION_DISABLED;
    private static final int ERROR = VisitGpsStatus.ERROR;

    /**
     * Length of a search window; a session still in the map when this delay expires is ended by
     * handleTimeout.
     */
    public static final long GPS_TIMEOUT_MS = 60_000L;
    /**
     * Oldest fix, in milliseconds, that isFreshLocation accepts, for both the seeded last-known
     * location and live updates.
     */
    private static final long MAX_LOCATION_AGE_MS = 60_000L;
    /**
     * A fix at or under this accuracy radius ends the search at once, without waiting for the
     * timeout.
     */
    private static final float GOOD_ACCURACY_METERS = 50f;
    /**
     * At timeout, a best fix up to this radius is still saved as a normal result; anything worse
     * gives LOW_ACCURACY.
     */
    private static final float MAX_USABLE_ACCURACY_METERS = 200f;
    /**
     * Radius around the client used by resolveGpsStatus to classify a saved fix as inside, outside
     * or uncertain.
     */
    private static final float WARNING_DISTANCE_METERS = 400f;

    private static final String TAG = "VisitGpsCoordinator";
    /**
     * Guards sessions, listeners and each session's finalizeRequested flag; callbacks and queued
     * work are started only after it is released.
     */
    private static final Object lock = new Object();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * At most one session per visit id; the presence of a key is exactly what isSearching reports.
     */
    private static final Map<Long, GpsSession> sessions = new HashMap<>();
    /**
     * Weak references, so a listener that is never detached does not stay reachable from this
     * static map; cleared entries are pruned while iterating in attach, detach, getListeners and
     * isListenerAttached.
     */
    private static final Map<Long, List<WeakReference<Listener>>> listeners = new HashMap<>();

    public enum FailureReason {
        LOCATION_MANAGER_UNAVAILABLE,
        PROVIDERS_DISABLED,
        PERMISSION_DENIED,
        REQUEST_FAILED,
        SAVE_FAILED
    }

    /**
     * Callbacks always arrive on the main thread, and only for listeners still attached to that
     * visit id when the notification runs.
     */
    public interface Listener {
        void onSearchStarted(long visitId);

        void onCachedLocation(long visitId, double latitude, double longitude);

        void onLocationSaved(@NonNull GpsResult result);

        void onTimeout(long visitId);

        void onFailure(long visitId, @NonNull FailureReason reason, @Nullable String errorMessage);
    }

    /**
     * Immutable outcome delivered to onLocationSaved; accuracy is at most 200 here, because only
     * usable or good fixes reach completeWithLocation.
     */
    public static final class GpsResult {
        public final long visitId;
        public final double latitude;
        public final double longitude;
        public final int gpsStatus;
        public final float accuracy;
        public final float distance;
        public final boolean distanceValid;

        public GpsResult(
                long visitId,
                double latitude,
                double longitude,
                int gpsStatus,
                float accuracy,
                float distance,
                boolean distanceValid
        ) {
            this.visitId = visitId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.gpsStatus = gpsStatus;
            this.accuracy = accuracy;
            this.distance = distance;
            this.distanceValid = distanceValid;
        }
    }

    /**
     * Per-search state; locationListener and timeoutRunnable are assigned before the session is
     * put in the map, so finishSession always finds them set for a published session.
     */
    private static final class GpsSession {
        final Context appContext;
        final long visitId;
        final long clientId;
        final LocationManager locationManager;

        LocationListener locationListener;
        Runnable timeoutRunnable;
        /**
         * Written on the main thread by the listener and read from attachListener on any thread,
         * hence volatile.
         */
        volatile Location bestLocation;
        /**
         * Set and cleared under lock by requestFinalizationOnMain and cancelFinalization; read
         * once the session has left the map to decide whether the write job also finalizes.
         */
        boolean finalizeRequested;

        GpsSession(Context appContext, long visitId, long clientId, LocationManager locationManager) {
            this.appContext = appContext;
            this.visitId = visitId;
            this.clientId = clientId;
            this.locationManager = locationManager;
        }
    }

    private VisitGpsCoordinator() {
    }

    // ==================== PUBLIC API ====================

    public static void attachListener(long visitId, @Nullable Listener listener) {
        // Non-positive ids and null listeners are ignored silently rather than rejected.
        if (visitId <= 0 || listener == null) return;

        final boolean notifyStarted;
        final Location cachedLocation;

        synchronized (lock) {
            List<WeakReference<Listener>> visitListeners =
                    listeners.computeIfAbsent(visitId, ignored -> new ArrayList<>());

            // Identity comparison, so attaching the same listener twice keeps one entry; the loop
            // does not stop at a match, so every cleared reference is pruned in the same pass.
            boolean exists = false;
            Iterator<WeakReference<Listener>> iterator = visitListeners.iterator();

            while (iterator.hasNext()) {
                Listener existingListener = iterator.next().get();
                if (existingListener == null) {
                    iterator.remove();
                    continue;
                }
                if (existingListener == listener) {
                    exists = true;
                }
            }

            if (!exists) {
                visitListeners.add(new WeakReference<>(listener));
            }

            // The session state is snapshotted under lock, and bestLocation is copied so the
            // posted callback reports the fix as it was here.
            GpsSession session = sessions.get(visitId);
            notifyStarted = session != null;
            cachedLocation = session != null && session.bestLocation != null
                    ? new Location(session.bestLocation)
                    : null;
        }

        // A listener that attaches mid-search is caught up with onSearchStarted and, if any, the
        // cached fix; with no session it receives nothing.
        if (notifyStarted) {
            runOnMainThread(() -> {
                // Rechecked on the main thread because the listener may be detached between
                // posting and running.
                if (!isListenerAttached(visitId, listener)) return;

                listener.onSearchStarted(visitId);
                if (cachedLocation != null) {
                    listener.onCachedLocation(
                            visitId,
                            cachedLocation.getLatitude(),
                            cachedLocation.getLongitude()
                    );
                }
            });
        }
    }

    public static void detachListener(long visitId, @Nullable Listener listener) {
        if (visitId <= 0 || listener == null) return;

        synchronized (lock) {
            List<WeakReference<Listener>> visitListeners = listeners.get(visitId);
            if (visitListeners == null) return;

            Iterator<WeakReference<Listener>> iterator = visitListeners.iterator();
            while (iterator.hasNext()) {
                Listener existingListener = iterator.next().get();
                // Removes the matching listener and any cleared references in one pass.
                if (existingListener == null || existingListener == listener) {
                    iterator.remove();
                }
            }

            // Dropping the empty list keeps the map from holding ids of visits with no listeners.
            if (visitListeners.isEmpty()) {
                listeners.remove(visitId);
            }
        }
    }

    public static boolean isSearching(long visitId) {
        synchronized (lock) {
            return sessions.containsKey(visitId);
        }
    }

    public static void requestFinalization(@NonNull Context context, long visitId) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (visitId <= 0) {
            throw new IllegalArgumentException("Visit ID must be greater than zero. VisitId=" + visitId);
        }

        Context appContext = context.getApplicationContext();

        // The session check runs on the main thread, the same thread that creates and ends
        // sessions, so it is not interleaved with a session being set up.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestFinalizationOnMain(appContext, visitId);
            return;
        }

        mainHandler.post(() -> requestFinalizationOnMain(appContext, visitId));
    }

    /**
     * Has effect only while the session is still in the map; once finishSession has removed it,
     * the flag has already been read for the queued write job, and this returns without change.
     */
    public static void cancelFinalization(long visitId) {
        if (visitId <= 0) return;

        boolean cancelled = false;

        synchronized (lock) {
            GpsSession session = sessions.get(visitId);
            if (session != null && session.finalizeRequested) {
                session.finalizeRequested = false;
                cancelled = true;
            }
        }

        if (cancelled) {
            AppUtils.logDebug(
                    TAG,
                    "Pending Visit finalization cancelled because Visit was reopened. VisitId=" + visitId
            );
        }
    }

    /**
     * With an active session, finalization is deferred and run by the job that saves the GPS
     * outcome; otherwise it is queued immediately.
     */
    private static void requestFinalizationOnMain(@NonNull Context appContext, long visitId) {
        synchronized (lock) {
            GpsSession session = sessions.get(visitId);
            if (session != null) {
                session.finalizeRequested = true;
                AppUtils.logDebug(
                        TAG,
                        "Visit finalization postponed until GPS finishes. VisitId=" + visitId
                );
                return;
            }
        }

        AppUtils.logDebug(TAG, "No active GPS search. Finalizing Visit now. VisitId=" + visitId);
        enqueueFinalization(appContext, visitId);
    }

    // ==================== GPS REQUEST ====================

    public static void request(@NonNull Context context, long visitId, long clientId) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (visitId <= 0) {
            throw new IllegalArgumentException("Visit ID must be greater than zero. VisitId=" + visitId);
        }

        Context appContext = context.getApplicationContext();

        // Already on the main thread the request runs inline; otherwise it is posted, so the
        // caller returns before any session exists.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestOnMainThread(appContext, visitId, clientId);
            return;
        }

        mainHandler.post(() -> requestOnMainThread(appContext, visitId, clientId));
    }

    private static void requestOnMainThread(
            @NonNull Context appContext,
            long visitId,
            long clientId
    ) {
        synchronized (lock) {
            // A repeat request for a running search only re-announces the start; the new clientId
            // is ignored and the first session keeps its own.
            if (sessions.containsKey(visitId)) {
                AppUtils.logDebug(TAG, "GPS search already active. VisitId=" + visitId);
                notifySearchStarted(visitId);
                return;
            }
        }

        LocationManager locationManager =
                (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        // Each early failure below queues a status write and notifies listeners without creating a
        // session, so isSearching stays false for the visit.
        if (locationManager == null) {
            saveFailureStatusAsync(appContext, visitId, ERROR);
            notifyFailure(
                    visitId,
                    FailureReason.LOCATION_MANAGER_UNAVAILABLE,
                    "LocationManager is unavailable"
            );
            return;
        }

        try {
            if (!LocationUtils.hasFineLocationPermission(appContext)) {
                saveFailureStatusAsync(appContext, visitId, PERMISSION_DENIED);
                notifyFailure(
                        visitId,
                        FailureReason.PERMISSION_DENIED,
                        "Precise location permission is not granted"
                );
                return;
            }

            // Either provider alone is enough; only when both are off is the search refused.
            boolean gpsEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gpsEnabled && !networkEnabled) {
                saveFailureStatusAsync(appContext, visitId, LOCATION_DISABLED);
                notifyFailure(
                        visitId,
                        FailureReason.PROVIDERS_DISABLED,
                        "GPS and Network providers are disabled"
                );
                return;
            }

            GpsSession session = new GpsSession(appContext, visitId, clientId, locationManager);

            // Seeding with a fix no older than 60 s lets the timeout save something even if no
            // update arrives; the seed alone does not end the search, because only an incoming
            // fresh update triggers the good-accuracy check.
            Location lastKnownLocation = LocationUtils.getLastKnownLocation(appContext);
            if (isFreshLocation(lastKnownLocation)) {
                session.bestLocation = new Location(lastKnownLocation);
            }

            // Updates are delivered on the main looper; provider enable and disable events are
            // ignored, and the timeout still ends the search.
            session.locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    handleLocationCandidate(session, location);
                }

                @Override
                public void onProviderDisabled(@NonNull String provider) {
                }

                @Override
                public void onProviderEnabled(@NonNull String provider) {
                }
            };

            session.timeoutRunnable = () -> handleTimeout(session);

            // Checked again because the lock was released while the session was built; on a race
            // the new session is dropped before any updates are requested, so nothing needs
            // cleanup.
            synchronized (lock) {
                if (sessions.containsKey(visitId)) {
                    AppUtils.logDebug(TAG, "GPS search became active concurrently. VisitId=" + visitId);
                    return;
                }
                sessions.put(visitId, session);
            }

            AppUtils.logDebug(TAG, "GPS search started. VisitId=" + visitId);
            notifySearchStarted(visitId);

            if (session.bestLocation != null) {
                notifyCachedLocation(
                        visitId,
                        session.bestLocation.getLatitude(),
                        session.bestLocation.getLongitude()
                );
            }

            // Each enabled provider is asked for updates every 1000 ms or 1 m, into the same
            // listener, so candidates from both compete in isBetterLocation.
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000L,
                        1f,
                        session.locationListener,
                        Looper.getMainLooper()
                );
            }

            if (networkEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1000L,
                        1f,
                        session.locationListener,
                        Looper.getMainLooper()
                );
            }

            // The timeout is scheduled last; if a request above throws, the catch blocks remove
            // the session along with any callbacks and updates.
            mainHandler.postDelayed(session.timeoutRunnable, GPS_TIMEOUT_MS);

        } catch (SecurityException e) {
            AppUtils.logException(TAG, "GPS permission error. VisitId=" + visitId, e);
            saveFailureStatusAsync(appContext, visitId, PERMISSION_DENIED);
            // A no-op when the failure happened before the session was put into the map.
            removeSession(visitId);
            notifyFailure(visitId, FailureReason.PERMISSION_DENIED, e.getMessage());

        } catch (Exception e) {
            AppUtils.logException(TAG, "GPS request failed. VisitId=" + visitId, e);
            saveFailureStatusAsync(appContext, visitId, ERROR);
            removeSession(visitId);
            notifyFailure(visitId, FailureReason.REQUEST_FAILED, e.getMessage());
        }
    }

    /**
     * Called on the main looper for every update; stale fixes are dropped before they can replace
     * the best one.
     */
    private static void handleLocationCandidate(
            @NonNull GpsSession session,
            @NonNull Location location
    ) {
        if (!isFreshLocation(location)) {
            AppUtils.logDebug(
                    TAG,
                    "Old GPS candidate ignored. VisitId=" + session.visitId
                            + ", Time=" + location.getTime()
            );
            return;
        }

        if (isBetterLocation(location, session.bestLocation)) {
            session.bestLocation = new Location(location);

            AppUtils.logDebug(
                    TAG,
                    "Better GPS candidate. VisitId=" + session.visitId
                            + ", Provider=" + location.getProvider()
                            + ", Accuracy=" + getAccuracy(location)
                            + ", Lat=" + location.getLatitude()
                            + ", Lon=" + location.getLongitude()
            );
        }

        // Checks the best fix rather than the candidate, so a seeded 40 m fix completes on the
        // first fresh update even if that update is a worse 120 m one.
        Location bestLocation = session.bestLocation;
        if (isGoodLocation(bestLocation)) {
            completeWithLocation(session, bestLocation);
        }
    }

    /**
     * Both the update path and the timeout can reach this; finishSession lets only the first
     * through, and the location values are read on the calling thread before the job is queued.
     */
    private static void completeWithLocation(@NonNull GpsSession session, @NonNull Location location) {
        if (!finishSession(session)) return;

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        long recordedAt = location.getTime();
        float accuracy = getAccuracy(location);
        // Read after finishSession removed the session, so a later cancelFinalization cannot
        // change what this job does.
        boolean finalizeRequested = session.finalizeRequested;

        // The distance lookup, status decision, save and optional finalization all run in one
        // queued job, so finalization follows the GPS write.
        DocumentWriteCoordinator.enqueue(() -> {
            VisitRepository repository = new VisitRepository(session.appContext);

            try {
                float distance = repository.getDistanceToClient(
                        session.clientId,
                        latitude,
                        longitude
                );

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(session.appContext);

                // With the preference unset or false, the fix is saved as CAPTURED and the
                // distance is only reported, not judged.
                boolean checkCoordinate =
                        preferences.getBoolean("check_coordinate", false);

                int status = resolveGpsStatus(checkCoordinate, distance, accuracy);

                repository.saveVisitGps(
                        session.visitId,
                        latitude,
                        longitude,
                        status,
                        recordedAt
                );

                // Only a definite outside result marks the distance invalid; inside, uncertain and
                // a client without coordinates all count as valid.
                boolean distanceValid = status != VERIFIED_OUTSIDE;

                notifyLocationSaved(new GpsResult(
                        session.visitId,
                        latitude,
                        longitude,
                        status,
                        accuracy,
                        distance,
                        distanceValid
                ));

            } catch (Exception e) {
                AppUtils.logException(TAG, "Failed to persist GPS. VisitId=" + session.visitId, e);
                notifyFailure(
                        session.visitId,
                        FailureReason.SAVE_FAILED,
                        e.getMessage()
                );
            }

            // Runs whether or not the save above succeeded, so a SAVE_FAILED visit is still
            // finalized when finalization was requested.
            if (finalizeRequested) {
                finalizeAndSchedule(repository, session.appContext, session.visitId);
            }
        });
    }

    /**
     * Rejects missing or zero times and fixes from the future. The age is measured on the elapsed
     * realtime clock, so a wrong wall clock does not matter. For example, an age of 60000 ms
     * passes and 60001 ms fails.
     */
    private static boolean isFreshLocation(@Nullable Location location) {
        if (location == null) return false;

        long locationTime = location.getTime();
        if (locationTime <= 0L) return false;

        // Integer division truncates, so 60 000 999 999 ns becomes 60000 ms and passes.
        long age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        return age >= 0L && age <= MAX_LOCATION_AGE_MS;
    }

    /**
     * A fix without accuracy counts as Float.MAX_VALUE, so it is never good or usable and loses to
     * any fix that reports accuracy.
     */
    private static float getAccuracy(@Nullable Location location) {
        if (location == null || !location.hasAccuracy()) {
            return Float.MAX_VALUE;
        }
        return location.getAccuracy();
    }

    private static boolean isGoodLocation(@Nullable Location location) {
        return location != null && getAccuracy(location) <= GOOD_ACCURACY_METERS;
    }

    private static boolean isUsableLocation(@Nullable Location location) {
        return location != null && getAccuracy(location) <= MAX_USABLE_ACCURACY_METERS;
    }

    /**
     * A smaller accuracy radius wins; on equal radii only a strictly newer time wins, so a second
     * 30 m fix with the same time keeps the current one.
     */
    private static boolean isBetterLocation(
            @Nullable Location candidate,
            @Nullable Location currentBest
    ) {
        if (candidate == null) return false;
        if (currentBest == null) return true;

        float candidateAccuracy = getAccuracy(candidate);
        float currentAccuracy = getAccuracy(currentBest);

        if (candidateAccuracy < currentAccuracy) {
            return true;
        }

        if (candidateAccuracy > currentAccuracy) {
            return false;
        }

        return candidate.getTime() > currentBest.getTime();
    }

    /**
     * Runs on the main thread from the posted runnable; freshness is not rechecked here, since the
     * best fix was fresh when stored.
     */
    private static void handleTimeout(@NonNull GpsSession session) {
        Location bestLocation = session.bestLocation;

        // A best fix of, for example, 150 m is saved as a normal result through
        // completeWithLocation, which performs finishSession itself.
        if (isUsableLocation(bestLocation)) {
            AppUtils.logDebug(
                    TAG,
                    "GPS timeout reached. Best usable location will be saved. VisitId="
                            + session.visitId
                            + ", Accuracy=" + getAccuracy(bestLocation)
            );

            completeWithLocation(session, bestLocation);
            return;
        }

        // Stops if an update completed the session first.
        if (!finishSession(session)) return;

        // A best fix worse than 200 m, such as 350 m, gives LOW_ACCURACY; no fix at all gives
        // NO_FIX.
        int status = bestLocation != null ? LOW_ACCURACY : NO_FIX;

        AppUtils.logDebug(
                TAG,
                "GPS search finished without usable location. VisitId=" + session.visitId
                        + ", Status=" + status
                        + ", BestAccuracy=" + getAccuracy(bestLocation)
        );

        notifyTimeout(session.visitId);
        persistFailureStatus(session, status, session.finalizeRequested);
    }

    /**
     * Saves the given status and then, if finalization was requested, finalizes in the same queued
     * job; a failed save is logged and does not stop finalization.
     */
    private static void persistFailureStatus(
            @NonNull GpsSession session,
            int status,
            boolean finalizeRequested
    ) {
        DocumentWriteCoordinator.enqueue(() -> {
            VisitRepository repository = new VisitRepository(session.appContext);

            try {
                repository.saveVisitGpsStatusIfMissing(session.visitId, status);
            } catch (Exception e) {
                AppUtils.logException(
                        TAG,
                        "Failed to save GPS status. VisitId=" + session.visitId,
                        e
                );
            }

            if (finalizeRequested) {
                finalizeAndSchedule(repository, session.appContext, session.visitId);
            }
        });
    }

    /**
     * Used when no search is active, so the visit is finalized without waiting for GPS.
     */
    private static void enqueueFinalization(@NonNull Context appContext, long visitId) {
        DocumentWriteCoordinator.enqueue(() ->
                finalizeAndSchedule(new VisitRepository(appContext), appContext, visitId)
        );
    }

    /**
     * An upload is scheduled only when the repository reports documents to send; the scheduled
     * finalization work for this visit is cancelled in both cases.
     */
    private static void finalizeAndSchedule(
            @NonNull VisitRepository repository,
            @NonNull Context appContext,
            long visitId
    ) {
        boolean uploadRequired = repository.finalizeVisitAggregate(visitId);

        if (uploadRequired) {
            AppUtils.logDebug(
                    TAG,
                    "Visit finalized. Upload scheduled. VisitId=" + visitId
            );
            SyncWorkScheduler.enqueueUpload(appContext);
        } else {
            AppUtils.logDebug(
                    TAG,
                    "Visit finalized. No documents require upload. VisitId=" + visitId
            );
        }

        SyncWorkScheduler.cancelVisitFinalization(appContext, visitId);
    }

    /**
     * Removes the session only if the map still holds this exact instance, so a second call, or
     * one for a session already replaced, returns false and does nothing.
     */
    private static boolean finishSession(@NonNull GpsSession session) {
        synchronized (lock) {
            GpsSession activeSession = sessions.get(session.visitId);
            if (activeSession != session) return false;

            sessions.remove(session.visitId);
        }

        // Cleanup runs outside the lock; removing the timeout and updates stops further callbacks
        // for a session that is no longer in the map.
        if (session.timeoutRunnable != null) {
            mainHandler.removeCallbacks(session.timeoutRunnable);
        }

        if (session.locationListener != null) {
            try {
                session.locationManager.removeUpdates(session.locationListener);
            } catch (Exception e) {
                AppUtils.logException(
                        TAG,
                        "Failed to remove GPS listener. VisitId=" + session.visitId,
                        e
                );
            }
        }

        return true;
    }

    /**
     * Removes by id rather than by instance; used from the request failure paths, where a new
     * session may or may not have been stored.
     */
    private static void removeSession(long visitId) {
        GpsSession session;

        synchronized (lock) {
            session = sessions.remove(visitId);
        }

        if (session == null) return;

        if (session.timeoutRunnable != null) {
            mainHandler.removeCallbacks(session.timeoutRunnable);
        }

        if (session.locationListener != null) {
            try {
                session.locationManager.removeUpdates(session.locationListener);
            } catch (Exception e) {
                AppUtils.logException(TAG, "Failed to remove GPS listener. VisitId=" + visitId, e);
            }
        }
    }

    /**
     * Returns a copy so callbacks run outside the lock and may attach or detach listeners without
     * disturbing the iteration.
     */
    @NonNull
    private static List<Listener> getListeners(long visitId) {
        List<Listener> result = new ArrayList<>();

        synchronized (lock) {
            List<WeakReference<Listener>> visitListeners = listeners.get(visitId);
            if (visitListeners == null) return result;

            Iterator<WeakReference<Listener>> iterator = visitListeners.iterator();
            while (iterator.hasNext()) {
                Listener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    result.add(listener);
                }
            }

            if (visitListeners.isEmpty()) {
                listeners.remove(visitId);
            }
        }

        return result;
    }

    /**
     * Also prunes cleared references; stops at the first match, so entries after it are left for a
     * later pass.
     */
    private static boolean isListenerAttached(long visitId, @Nullable Listener requestedListener) {
        synchronized (lock) {
            List<WeakReference<Listener>> visitListeners = listeners.get(visitId);
            if (visitListeners == null) return false;

            Iterator<WeakReference<Listener>> iterator = visitListeners.iterator();
            while (iterator.hasNext()) {
                Listener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else if (listener == requestedListener) {
                    return true;
                }
            }

            if (visitListeners.isEmpty()) {
                listeners.remove(visitId);
            }
            return false;
        }
    }

    /**
     * Queued so the database write happens off the main thread; any exception is logged and not
     * reported to listeners.
     */
    private static void saveFailureStatusAsync(
            @NonNull Context appContext,
            long visitId,
            int gpsStatus
    ) {
        DocumentWriteCoordinator.enqueue(() -> {
            try {
                new VisitRepository(appContext)
                        .saveVisitGpsStatusIfMissing(visitId, gpsStatus);
            } catch (Exception e) {
                AppUtils.logException(
                        TAG,
                        "Failed to save GPS failure status. VisitId=" + visitId,
                        e
                );
            }
        });
    }

    /**
     * On the main thread the action runs inline before the caller continues; from other threads,
     * such as the write queue, it is posted.
     */
    private static void runOnMainThread(@NonNull Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    private static void notifySearchStarted(long visitId) {
        runOnMainThread(() -> {
            for (Listener listener : getListeners(visitId)) {
                listener.onSearchStarted(visitId);
            }
        });
    }

    private static void notifyCachedLocation(
            long visitId,
            double latitude,
            double longitude
    ) {
        runOnMainThread(() -> {
            for (Listener listener : getListeners(visitId)) {
                listener.onCachedLocation(visitId, latitude, longitude);
            }
        });
    }

    private static void notifyLocationSaved(@NonNull GpsResult result) {
        runOnMainThread(() -> {
            for (Listener listener : getListeners(result.visitId)) {
                listener.onLocationSaved(result);
            }
        });
    }

    private static void notifyTimeout(long visitId) {
        runOnMainThread(() -> {
            for (Listener listener : getListeners(visitId)) {
                listener.onTimeout(visitId);
            }
        });
    }

    private static void notifyFailure(
            long visitId,
            @NonNull FailureReason reason,
            @Nullable String errorMessage
    ) {
        runOnMainThread(() -> {
            for (Listener listener : getListeners(visitId)) {
                listener.onFailure(visitId, reason, errorMessage);
            }
        });
    }

    /**
     * Treats the accuracy as a circle around the fix: with distance 300 and accuracy 50, 350 ≤ 400
     * gives VERIFIED_INSIDE; with distance 500, 450 > 400 gives VERIFIED_OUTSIDE; with distance
     * 380, the circle spans 330 to 430, giving CHECK_UNCERTAIN.
     */
    private static int resolveGpsStatus(
            boolean checkCoordinate,
            float distance,
            float accuracy
    ) {
        if (!checkCoordinate) {
            return CAPTURED;
        }

        // A negative distance from the repository is mapped to CLIENT_COORDINATE_MISSING, and only
        // when checking is enabled.
        if (distance < 0f) {
            return CLIENT_COORDINATE_MISSING;
        }

        if (distance + accuracy <= WARNING_DISTANCE_METERS) {
            return VERIFIED_INSIDE;
        }

        if (distance - accuracy > WARNING_DISTANCE_METERS) {
            return VERIFIED_OUTSIDE;
        }

        return CHECK_UNCERTAIN;
    }
}
