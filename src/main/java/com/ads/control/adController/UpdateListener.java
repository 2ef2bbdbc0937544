/*
 * Callbacks that report how an ad-control config update ended, as a ControllerCodes value.
 */
package com.ads.control.adController;

public interface UpdateListener {
    void updateSuccess(ControllerCodes code);

    void updateFailed(ControllerCodes code);
}
