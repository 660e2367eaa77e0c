package com.fenvivia.games.mylittlepiano.exceptions;

/**
 * Checked failure of an app service, e.g. a song that is not in the cache.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
