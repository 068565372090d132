// Stand-in for Google Play services' Api, for running the app here.
package com.google.android.gms.common.api;

public final class Api {
}
