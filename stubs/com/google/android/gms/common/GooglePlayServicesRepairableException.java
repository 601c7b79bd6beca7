/* Stand-in for the Google Play services exception thrown when the services need an update. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
