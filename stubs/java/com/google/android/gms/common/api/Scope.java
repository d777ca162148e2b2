// Stand-in for com.google.android.gms.common.api.Scope of Google Play services (served only as AARs).
package com.google.android.gms.common.api;

/**
 * An OAuth scope that a client asks for. Nothing reads it here: the client never connects.
 */
public class Scope {
}
