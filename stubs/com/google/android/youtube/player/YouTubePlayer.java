// Stand-in for the YouTube player: remembers the video it was asked to load.
package com.google.android.youtube.player;

public class YouTubePlayer {
    private String videoId;

    public enum PlayerStyle {
        DEFAULT
    }

    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    YouTubePlayer() {
    }

    // The stand-in shows no controls to style.
    public void setPlayerStyle(PlayerStyle playerStyle) {
    }

    public void loadVideo(String videoId) {
        this.videoId = videoId;
    }

    // For tests: the id of the last video loaded, null before any.
    public String getVideoId() {
        return videoId;
    }
}
