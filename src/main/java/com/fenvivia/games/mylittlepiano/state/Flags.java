/*
 * Process-wide mutable flags; validationPassed is a boxed Boolean that starts as null, so it has
 * three states.
 */
package com.fenvivia.games.mylittlepiano.state;

public class Flags {

    public static boolean regionShown = false;
    public static boolean stopRequested = false;
    public static boolean repeatVerseRequested = false;

    public static Boolean validationPassed = null;

}
