package com.fenvivia.games.mylittlepiano.state;

public class Flags {

    public static boolean recordEnabled = false;
    public static boolean learnEnabled = false;
    public static boolean soundEnabled = false;

    /**
     * Three states: null is distinct from true and false, so check for null before unboxing.
     */
    public static Boolean validationPassed = null;

}
