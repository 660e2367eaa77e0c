// Stand-in for the YouTube player's initialization error (the stand-in player always initializes).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
