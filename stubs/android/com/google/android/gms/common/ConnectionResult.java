// Stand-in for Play services' ConnectionResult (Play services are not here): the type the app names.
package com.google.android.gms.common;

public class ConnectionResult {
}
