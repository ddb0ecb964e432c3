// Stand-in for Play services' ConnectionResult (the result codes of a connection).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
