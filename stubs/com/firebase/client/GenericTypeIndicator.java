// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): subclassed
// anonymously to name a generic type to read data as.
package com.firebase.client;

public abstract class GenericTypeIndicator<T> {
}
