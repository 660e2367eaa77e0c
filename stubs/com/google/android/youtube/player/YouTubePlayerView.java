// Stand-in for the YouTube player view: an empty view whose player initializes at once.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
    private YouTubePlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        player = new YouTubePlayer();
        listener.onInitializationSuccess(this, player, false);
    }

    // For tests: the player handed out by initialize, null before.
    public YouTubePlayer getPlayer() {
        return player;
    }
}
