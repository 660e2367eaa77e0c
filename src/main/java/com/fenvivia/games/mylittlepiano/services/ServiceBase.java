/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.fenvivia.games.mylittlepiano.services;

public abstract class ServiceBase {
}
