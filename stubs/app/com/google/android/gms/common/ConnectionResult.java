/*
 * Stand-in for Google Play services' ConnectionResult (no registry here serves Play services):
 * the outcome of a failed GoogleApiClient connection. The app only receives it.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
