// Stand-in for a Play services API key, typed by its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
