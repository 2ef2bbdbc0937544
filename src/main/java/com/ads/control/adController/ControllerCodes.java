package com.ads.control.adController;

/**
 * Results of an update of the ad-control config.
 */
public enum ControllerCodes {
    /** Less than eight hours since the last successful update: no request was sent. */
    DIFFTIMEERROR,
    /** The update thread does not exist. */
    INITFAILED,
    /**
     * Sent for any status but 200, and for any exception.
     */
    UPDATEFAILED,
    UPDATESUCCESS
}
