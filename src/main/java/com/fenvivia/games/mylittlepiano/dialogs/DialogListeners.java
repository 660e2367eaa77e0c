/*
 * Builds the click and rating-bar listeners that dialogs attach to buttons for opening the
 * tutorial video, rating a song and sharing a song. Each click listener dismisses the given dialog
 * if it is showing and stops playback in both LearnModeService and SongPlaybackService. It then
 * waits on an asynchronous lookup through a DoneCallback before acting, and any activity finish
 * happens inside a callback, so the activity stays open until that callback runs. The rating flow
 * combines ratingChangeListener and ratingLabel to keep the star bar and its text label in step.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.data.PropertyDao;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.models.Property;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.services.AuthManager;
import com.fenvivia.games.mylittlepiano.services.LearnModeService;
import com.fenvivia.games.mylittlepiano.services.SongPlaybackService;

public class DialogListeners {
  /**
   * When finishActivity is true, the activity is finished once the tutorial_url lookup answers,
   * even if no property came back and so no video was opened.
   */
  public static View.OnClickListener tutorialClickListener(final Dialog dialog,
      final Activity activity,
      final boolean finishActivity) {
    return new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        LearnModeService.getInstance().stopPlayback();
        SongPlaybackService.getInstance().stopPlayback();
        PropertyDao.getInstance().getProperty("tutorial_url", new DoneCallback<Property>() {
          @Override
          public void done(final Property property) {
            if (property != null) {
              AppUtils.getInstance().openVideo(property.getValue());
            }
            if (finishActivity) {
              activity.finish();
            }
          }
        });
      }
    };
  }

  /**
   * The Song passed to the lookup callback is not read; the rating dialog is built only once the
   * lookup answers. Sign-in is checked inside that callback, and a signed-out user gets only a
   * toast: no dialog, and no activity finish even when finishActivity is true.
   */
  public static View.OnClickListener rateSongClickListener(final Dialog dialog,
      final String songId,
      final Activity activity,
      final boolean finishActivity) {
    return new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        SongPlaybackService.getInstance().stopPlayback();
        LearnModeService.getInstance().stopPlayback();
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
        SongRepository.getInstance().getSong(songId, new DoneCallback<Song>() {
          @Override
          public void done(final Song song) {
            if (!AuthManager.getInstance().isSignedIn()
                || UserSession.getInstance().getUser() == null) {
              Toast.makeText(activity, "You're not Signed In !!", Toast.LENGTH_SHORT).show();
              return;
            }

            final View layout = activity.getLayoutInflater().inflate(R.layout.rate_song, null);
            // The Holo theme wrapper styles only this dialog, and setView with four zero spacings
            // at the next step drops the default padding around the inflated layout.
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            builder.setCancelable(true);
            final AlertDialog rateSongDialog = builder.create();
            rateSongDialog.setView(layout, 0, 0, 0, 0);
            rateSongDialog.show();

            final Button submitRating = layout.findViewById(R.id.submit);

            final RatingBar ratingBar = layout.findViewById(R.id.ratingBar);
            // The rating stays 0.0f when no stored rating exists or it fails to parse, so the
            // label below gets "0.0", which ratingLabel maps to an empty string; a stored "4.0"
            // instead shows four stars and "Liked It.".
            float rating = 0.0f;
            try {
              rating = Float.parseFloat(UserSession.getInstance().getRating(songId));
              ratingBar.setRating(rating);
            } catch (Exception e) {
              // we dont have any old rating
            }

            submitRating.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                // Zero means no star was picked: the bar starts at zero when there is no old
                // rating, and once the change listener is attached, any change is raised to at
                // least one star.
                if (ratingBar.getRating() == 0) {
                  Toast.makeText(activity, "Please select the rating by clicking on stars.",
                      Toast.LENGTH_SHORT).show();
                }
                else {
                  StatisticsRepository.getInstance().logRating(songId,
                      String.valueOf(ratingBar.getRating()), new DoneCallback<String>() {
                        @Override public void done(final String response) {
                          Toast.makeText(activity, "Thank you for your rating!!", Toast.LENGTH_SHORT).show();
                          if (finishActivity) {
                            activity.finish();
                          }
                        }
                      });
                  // The dialog closes at once without waiting for logRating; the thank-you toast
                  // and the optional finish come later from its callback.
                  rateSongDialog.cancel();
                }
              }
            });
            final TextView ratingMessage = layout.findViewById(R.id.ratingStatus);
            ratingMessage.setText(ratingLabel(String.valueOf(rating)));
            ratingBar.setOnRatingBarChangeListener(
                ratingChangeListener(new DoneCallback<Float>() {
                  @Override
                  public void done(final Float currentRating) {
                    ratingMessage.setText(ratingLabel(String.valueOf(currentRating)));
                  }
                }));
          }

        });
      }
    };
  }

  /**
   * Forwards each change, from the user or from code alike (fromUser is ignored), to the callback,
   * which may be null.
   */
  public static RatingBar.OnRatingBarChangeListener ratingChangeListener(final DoneCallback<Float> callback) {
    return new RatingBar.OnRatingBarChangeListener() {
      @Override
      public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
        // A rating of zero stars is raised to one star
        if (rating == 0) {
          rating = 1.0f;
          ratingBar.setRating(1.0f);
        }
        if (callback != null) {
          callback.done(rating);
        }
      }
    };
  }

  /**
   * Matches exact strings such as String.valueOf(4.0f), which gives "4.0"; null is treated as
   * "5.0" and gives "Loved It.", while half stars like "3.5" or "0.0" fall to the default and give
   * an empty label.
   */
  public static final String ratingLabel(String rating) {
    if (rating == null) {
      rating = "5.0";
    }
    String ratingLabel = "";
    switch (rating) {
    case "1.0":
      ratingLabel = "Hated It.";
      break;
    case "2.0":
      ratingLabel = "Disliked It.";
      break;
    case "3.0":
      ratingLabel = "Its OK.";
      break;
    case "4.0":
      ratingLabel = "Liked It.";
      break;
    case "5.0":
      ratingLabel = "Loved It.";
      break;
    default:
      ratingLabel = "";
      break;
    }
    return ratingLabel;
  }

  /**
   * Unlike the other listeners, this one stops playback only after the song lookup answers. A
   * found song shares the deeplink property value, or R.string.deepLink as the default, with every
   * "$currentSong" replaced by the song id, and the share is logged. If the lookup gives null, a
   * generic app invite with R.string.pianoguruweb is shared instead, and nothing is logged.
   */
  public static View.OnClickListener shareSongClickListener(final Dialog dialog,
      final String songId,
      final Activity activity,
      final boolean finishActivity) {
    return new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }

        SongRepository.getInstance().getSong(songId, new DoneCallback<Song>() {
          @Override public void done(final Song song) {
            LearnModeService.getInstance().stopPlayback();
            SongPlaybackService.getInstance().stopPlayback();
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            if (song != null) {
              PropertyDao.getInstance().getPropertyOrDefault("deeplink", new DoneCallback<Property>() {
                    @Override public void done(final Property property) {
                      shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                          "Hey check out this Piano Tutorial of: '" + song.getName()
                              + "' on Piano Guru");
                      final String link = property.getValue().replace("$currentSong", song.getId());
                      shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                      StatisticsRepository.getInstance().logShareOut(song.getId());
                      // The chooser is started before the optional finish, so the share sheet
                      // opens over whatever screen remains.
                      activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
                      if (finishActivity) {
                        activity.finish();
                      }
                    }
                  }, activity.getString(R.string.deepLink));
            }
            else {
              shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                  "Check out this amazing app to learn Piano !!");
              shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.pianoguruweb));
              activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
              if (finishActivity) {
                activity.finish();
              }
            }
          }
        });
      }
    };
  }
}
