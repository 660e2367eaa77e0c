/*
 * Shows a dialog for creating or editing a song, open only to signed-in users, and writes the
 * result through SongRepository. openSongDialog loads the current region's languages into the
 * static languages field before showSongEditor, whose language spinner adapter and
 * populateSongFields read that list. The editor fills its form from a cached song, or starts from
 * a new Song, and every button handler copies the form back into that same Song object through
 * readSongFields before saving or updating. The action spinner sets the save button's text, and
 * the save handler compares that text against string resources to decide whether saving also opens
 * the recorder screen.
 */
package com.fenvivia.games.mylittlepiano.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.adapters.SpinnerTextAdapter;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.core.SongStatus;
import com.fenvivia.games.mylittlepiano.data.RegionDao;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.exceptions.ServiceException;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.services.AuthManager;
import com.fenvivia.games.mylittlepiano.state.GameState;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SongDialogs {
  /**
   * Shared across calls: overwritten on each openSongDialog and read by the editor built right
   * after it, so showSongEditor must not run before it is set.
   */
  private static List<String> languages;

  private static String readText(final View layout, final int id) {
    return ((EditText) layout.findViewById(id)).getText().toString();
  }

  private static void populateSongFields(final Activity activity,
      final View layout,
      final Song song,
      final List<String> languages) {
    setEditText(layout, R.id.songTitle, song.getName());
    // The match ignores case; if no language matches (including a null song language), the index
    // stays 0 and the first language is selected.
    int languageIndex = 0;
    for (int i = 0; i < languages.size(); i++) {
      if (languages.get(i).equalsIgnoreCase(song.getLanguage())) {
        languageIndex = i;
        break;
      }
    }
    setSpinnerSelection(layout, R.id.language, languageIndex);
    setEditText(layout, R.id.movie, song.getAlbum());
    setEditText(layout, R.id.songArtists, song.getArtist());
    setEditText(layout, R.id.videoUrl, song.getVideoUrl());
    final TextView visibilityMessage = layout.findViewById(R.id.visibilityMessage);
    // A null visibility, or anything other than "private" in any case, is shown as public.
    if (song.getVisibility() != null && song.getVisibility().equalsIgnoreCase("private")) {
      final RadioButton privateButton = layout.findViewById(R.id.privateOption);
      privateButton.setChecked(true);
      visibilityMessage.setText(activity.getString(R.string.privateMessage));
    }
    else {
      final RadioButton publicButton = layout.findViewById(R.id.publicOption);
      publicButton.setChecked(true);
      visibilityMessage.setText(activity.getString(R.string.publicMessage));
    }
    setEditText(layout, R.id.comment, song.getComment());

    // The position in SongStatus.values() equals the spinner position, because the status adapter
    // is built from the same array. Matching uses exact toString equality, and with no match the
    // spinner keeps its default selection.
    int index = -1;
    for (final SongStatus status : SongStatus.values()) {
      index++;
      if (status.toString().equals(song.getStatus())) {
        setSpinnerSelection(layout, R.id.status, index);
        break;
      }
    }
  }

  /**
   * A null songId opens a blank form for a new song; otherwise the song is read from the
   * repository cache.
   */
  public static void openSongDialog(final Activity activity,
      final String songId,
      final DoneCallback<Song> callback) {
    if (!AuthManager.getInstance().isSignedIn()
        || UserSession.getInstance().getUser() == null) {
      Toast.makeText(activity, "You're not Signed In !!", Toast.LENGTH_SHORT).show();
      return;
    }
    languages = RegionDao.getInstance().getCurrentRegion().getLanguage();
    showSongEditor(activity, songId, callback);
  }

  private static void setSpinnerSelection(View songLayout, int spinnerId, int selection) {
    Spinner spinner = songLayout.findViewById(spinnerId);
    spinner.setSelection(selection);
  }

  private static void setEditText(final View layout, final int id, final String text) {
    final EditText editText = layout.findViewById(id);
    editText.setText(text);
  }

  private static String readSpinner(final View layout, final int id) {
    // Returns the toString of the selected adapter item, so status is stored as the enum's
    // toString, the same form populateSongFields compares against.
    return ((Spinner) layout.findViewById(id)).getSelectedItem().toString();
  }

  private static void showSongEditor(final Activity activity,
      final String songId,
      final DoneCallback<Song> callback) {

    final View layout = activity.getLayoutInflater().inflate(R.layout.song_addition_layout, null);
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setCancelable(true);
    builder.setView(layout);

    final AlertDialog dialog = builder.create();

    // Setup spinner dropdowns
    ((Spinner) layout.findViewById(R.id.language)).setAdapter(
        new SpinnerTextAdapter(activity, languages));

    ((Spinner) layout.findViewById(R.id.status)).setAdapter(
        new SpinnerTextAdapter(activity, Arrays.asList(SongStatus.values())));

    // Only admins have the status controls made visible here; for others the layout's own
    // visibility is kept.
    if (UserSession.getInstance().isAdmin()) {
      layout.findViewById(R.id.changeStatusAdmin).setVisibility(View.VISIBLE);
    }

    Song tempSong = null;
    // A new song defaults to public. On a cache miss (ServiceException) a blank Song is used and
    // the form stays unfilled, so saving would write into that new object.
    if (songId == null) {
      tempSong = new Song();
      final RadioButton publicButton = layout.findViewById(R.id.publicOption);
      publicButton.setChecked(true);
    }
    else {
      try {
        tempSong = SongRepository.getInstance().getCachedSong(songId);
        populateSongFields(activity, layout, tempSong, languages);
      } catch (final ServiceException e) {
        tempSong = new Song();
      }
    }
    // The final copy lets the button listeners share and mutate one Song instance.
    final Song song = tempSong;
    final Button saveButton = layout.findViewById(R.id.saveSong);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        readSongFields(layout, song);
        if (validateSong(activity, song)) {
          // Songs that get recorded carry no video link
          if (saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.save_and_record))) {
            song.setVideoUrl("");
          }
          // In this branch the recorder screen opens only from the save callback, so the intent
          // reads song.getId() after the save has answered; the callback and dialog close run
          // there too.
          if (saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.save_and_record))) {
            SongRepository.getInstance().saveSong(song, new DoneCallback<Song>() {
              @Override
              public void done(final Song result) {
                final Intent intent = new Intent(activity, PianoActivityAdmin.class);
                intent.putExtra("currentSongId", song.getId());
                intent.putExtra("keyboardType", KeyboardMode.RECORDER.toString());
                UserSession.getInstance().uploadSong(song.getId());
                GameState.resetIdle();
                GameState.setSong(song);
                activity.startActivity(intent);
                if (callback != null) {
                  callback.done(song);
                }
                dialog.cancel();
              }
            });
          }
          else if (saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.save))) {
            // The plain save passes no callback, so uploadSong, the caller's callback and the
            // dialog close run without waiting for the save to finish.
            SongRepository.getInstance().saveSong(song, null);
            UserSession.getInstance().uploadSong(song.getId());
            if (callback != null) {
              callback.done(song);
            }
            dialog.cancel();
          }
        }
      }
    });

    final Button updateButton = layout.findViewById(R.id.updateSong);
    updateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Updating skips validateSong and stamps createdOn with the current epoch milliseconds as
        // a decimal string before handing the song to updateSong.
        readSongFields(layout, song);
        song.setCreatedOn(String.valueOf(System.currentTimeMillis()));
        SongRepository.getInstance().updateSong(song, null);
        if (callback != null) {
          callback.done(song);
        }
        dialog.cancel();
      }
    });

    // The selected item decides the save button's text; a click whose text matches neither
    // R.string.save_and_record nor R.string.save validates the form but saves nothing.
    final Spinner actionSpinner = layout.findViewById(R.id.action);

    // Setup text
    actionSpinner.setAdapter(
        new SpinnerTextAdapter(activity, Arrays.asList("Record Song")));

    // Setup listener
    actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch(parent.getItemAtPosition(pos).toString()) {
        case "Add Video":
          layout.findViewById(R.id.videoUrl).setVisibility(View.VISIBLE);
          ((Button) layout.findViewById(R.id.saveSong)).setText(activity.getString(R.string.save));
          break;
        case "Record Song":
          layout.findViewById(R.id.videoUrl).setVisibility(View.GONE);
          ((Button) layout.findViewById(R.id.saveSong)).setText(activity.getString(R.string.save_and_record));
          break;
        default:
          // do nothing
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // no-op
      }
    });

    final TextView visibilityMessage = layout.findViewById(R.id.visibilityMessage);
    final RadioGroup visibility = layout.findViewById(R.id.visibility);
    // Keeps the message under the radio group in step with the chosen option, matching how
    // populateSongFields sets it for an existing song.
    visibility.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        if (checkedId == R.id.publicOption) {
          visibilityMessage.setText(activity.getString(R.string.publicMessage));
        }
        if (checkedId == R.id.privateOption) {
          visibilityMessage.setText(activity.getString(R.string.privateMessage));
        }
      }
    });

    dialog.show();
  }

  /**
   * Overwrites every form field on the song; the name is title-cased first, and visibility is left
   * unchanged if neither radio button is checked.
   */
  private static void readSongFields(final View layout, final Song song) {
    song.setName(AppUtils.toTitleCase(readText(layout, R.id.songTitle)));
    song.setLanguage(readSpinner(layout, R.id.language));
    song.setAlbum(readText(layout, R.id.movie));
    song.setArtist(readText(layout, R.id.songArtists));
    song.setVideoUrl(readText(layout, R.id.videoUrl));
    final RadioGroup visibility = layout.findViewById(R.id.visibility);
    if (visibility.getCheckedRadioButtonId() == R.id.publicOption) {
      song.setVisibility("public");
    }
    else if (visibility.getCheckedRadioButtonId() == R.id.privateOption) {
      song.setVisibility("private");
    }
    song.setStatus(readSpinner(layout, R.id.status));
    song.setComment(readText(layout, R.id.comment));
  }

  /**
   * Rules are checked in order, and only the first failure is toasted. For example, "Hi" fails the
   * three-character minimum, and "Tum-Hi" passes the length and language checks but fails the
   * pattern, which allows only letters, digits, parentheses and whitespace. The length test uses
   * the untrimmed name, so an all-space name is caught only by the trimmed empty check.
   */
  private static boolean validateSong(final Activity activity, final Song song) {
    String message = null;
    if ("".equalsIgnoreCase(song.getName().trim())
        || song.getName().length() < 3) {
      message = "Please add the song name of minimum 3 characters";
    }
    else if ("".equalsIgnoreCase(song.getLanguage())) {
      message = "Please select the song language";
    } else if (!Pattern.matches("[a-zA-Z0-9()\\s]+", song.getName())) {
      message = "Invalid characters in Song Name";
    }
    else {
      return true;
    }
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    return false;
  }
}
