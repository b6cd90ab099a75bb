package com.landator.orderum.data.location;

/**
 * GPS status values saved with visits.
 *
 * Constant values are persisted, so they must not be changed.
 */
public final class VisitGpsStatus {

    /** Location was not requested or there is no diagnostic status yet. */
    public static final int NOT_REQUESTED = 0;

    /** The Visit coordinates have been saved. */
    public static final int CAPTURED = 1;

    /** Distance verification confirmed that the Visit is inside the configured radius. */
    public static final int VERIFIED_INSIDE = 2;

    /** Distance verification confirmed that the Visit is outside the configured radius. */
    public static final int VERIFIED_OUTSIDE = 3;

    /** Only a low-confidence location was found within the search window. */
    public static final int LOW_ACCURACY = 4;

    /** No acceptable location was found within the search window. */
    public static final int NO_FIX = 5;

    /** Precise location permission is missing. */
    public static final int PERMISSION_DENIED = 6;

    /** GPS and network location providers are disabled. */
    public static final int LOCATION_DISABLED = 7;

    /** The selected Client does not have saved coordinates for verification. */
    public static final int CLIENT_COORDINATE_MISSING = 8;

    /** Location search failed because of an unexpected technical error. */
    public static final int ERROR = 9;

    /**
     * The coordinate was saved, but its accuracy circle overlaps
     * with the configured radius, so the status is not definitive.
     */
    public static final int CHECK_UNCERTAIN = 10;

    /**
     * Values are not ordered by severity or flow; CLIENT_COORDINATE_MISSING sits between
     * LOCATION_DISABLED and ERROR, so never compare statuses with less-than or greater-than. Add
     * new statuses with new numbers and keep every existing number unchanged.
     */
    private VisitGpsStatus() {
        // Contract class without instances
    }
}
