/*
 * Plays one YouTube video whose URL comes from the url intent extra. onCreate extracts the id
 * first, then initialises the player view with the API key string; once initialisation succeeds,
 * the listener loads that id.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.fenvivia.games.mylittlepiano.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoViewActivityAdmin extends YouTubeBaseActivity {
  private YouTubePlayerView player;
  private YouTubePlayer.OnInitializedListener playerListener;

  // Extracts the video id from watch, videos or embed URLs; without a URL a default video is used.
  private String extractVideoId(String url) {
    if (url == null || url.isEmpty()) {
      return "5j3CRSUreI4";
    }
    String videoId = "";
    // The lookbehind keeps the prefix out of the match, and the id stops at #, & or ?. Example: a
    // URL ending in watch?v=abc123&t=5 yields abc123; a URL with none of the prefixes yields an
    // empty string.
    String regexPattern =
        "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
    Pattern compiledPattern = Pattern.compile(regexPattern);
    Matcher matcher = compiledPattern.matcher(url);
    if (matcher.find()) {
      videoId = matcher.group();
    }
    return videoId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String url = intent.getStringExtra("url");
    // Computed before the listener is built so that the listener can capture this final value.
    final String videoId = extractVideoId(url);
    setContentView(R.layout.videoview_main);
    playerListener =
        new YouTubePlayer.OnInitializedListener() {
          @Override
          public void onInitializationSuccess(
              YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            youTubePlayer.loadVideo(videoId);
          }

          @Override
          public void onInitializationFailure(
              YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {}
        };

    player = findViewById(R.id.VideoView);
    player.initialize(getString(R.string.youtube_api_key), playerListener);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
