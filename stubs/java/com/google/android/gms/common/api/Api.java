// Stand-in for com.google.android.gms.common.api.Api of Google Play services (served only as AARs).
package com.google.android.gms.common.api;

/**
 * A Google API that a client can be built with. Nothing reads it here: no API can be reached.
 */
public class Api {
}
