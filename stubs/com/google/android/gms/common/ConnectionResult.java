// Replacement for Google Play services' connection result, which is not served here; the
// replacement client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
