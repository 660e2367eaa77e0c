/*
 * Delivers a whole list of items of type T in one call.
 */
package com.fenvivia.games.mylittlepiano.listeners;

import java.util.List;

public interface ListCallback<T> {
    void onItems(List<T> items);
}
