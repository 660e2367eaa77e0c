/*
 * Shows one song's name, artist and verses, all taken from the launching intent, in a screen that
 * closes on a touch outside it. onCreate sets the layout and then calls populateNotes, which fills
 * the header and appends one inflated verse row for each string in the "song_notes" list.
 */
package com.fenvivia.games.mylittlepiano.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;

import java.util.ArrayList;

public class NotesDisplay extends Activity {

	private void populateNotes() {
		TextView songname = findViewById(R.id.dn_songName);
		TextView composer = findViewById(R.id.dn_songArtist);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = getIntent();

		songname.setText(intent.getStringExtra("song_name"));
		composer.setText(intent.getStringExtra("song_artist"));
		LinearLayout llNotes = findViewById(R.id.scrollNotes);

		// The extra must be a serialized list of strings, one per verse. A list of three gives
		// rows labelled "Verse 1:" to "Verse 3:" in list order.
		ArrayList<String> verses = (ArrayList<String>) intent
				.getSerializableExtra("song_notes");
		int cnt = 1;
		for (String note : verses) {
			LinearLayout verseLayout = (LinearLayout) li.inflate(R.layout.verse,
					null);
			TextView verseno = verseLayout.findViewById(R.id.verseno_dn);
			TextView vnotes = verseLayout.findViewById(R.id.notes_dn);

			verseno.setText("Verse " + cnt + ":");
			vnotes.setText(note);
			llNotes.addView(verseLayout);
			cnt++;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setFinishOnTouchOutside(true);
		setContentView(R.layout.display_notes);
		populateNotes();
	}

}
