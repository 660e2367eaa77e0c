// Stand-in for a Play services call status (the stand-in's calls all succeed).
package com.google.android.gms.common.api;

public final class Status {
}
