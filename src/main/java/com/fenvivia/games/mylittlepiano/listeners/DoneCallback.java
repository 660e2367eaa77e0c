/*
 * Single-method callback that hands over the result of an asynchronous operation.
 */
package com.fenvivia.games.mylittlepiano.listeners;

public interface DoneCallback<T> {
    void done(T result);
}
