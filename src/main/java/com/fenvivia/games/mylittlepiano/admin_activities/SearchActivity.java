/*
 * Runs song searches as the user types into or submits a search field, and shows the hits in a
 * grid above a banner ad. Each query clears the grid, records itself as the latest search and
 * starts a background task. The task queries the song search service off the UI thread and posts
 * the results back, where they are shown only if their query is still the latest. A loading panel
 * is shown before each task and hidden after it, and resuming the activity stops note, learn-mode
 * and song playback.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.SearchView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.adapters.SongListAdapter;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.services.LearnModeService;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;
import com.fenvivia.games.mylittlepiano.services.SongPlaybackService;
import com.fenvivia.games.mylittlepiano.services.SongSearch;

import java.util.List;

/**
 * Searches songs and shows the results in a grid.
 */
public class SearchActivity extends BaseActivity {

	private SongListAdapter songAdapter;

	private SongSearch searchService = SongSearch.getInstance();

	// The text of the newest search; results of any other are not shown.
	private String latestSearch;

	/**
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread. The Boolean result says whether any songs were found.
	 */
	private class SearchTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... searchFilter) {
			return searchSongs(searchFilter);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideLoadingPanel(result);
		}

		@Override
		protected void onPreExecute() {
			// shows spinner
			findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
		}

		/**
		 * All arguments are passed to the search service, but only the first is compared with
		 * latestSearch. A null or empty result shows a toast and returns false without touching
		 * the grid.
		 */
		protected Boolean searchSongs(final String... searchText) {
			final List<Song> songs = searchService.search(searchText);
			if (songs == null || songs.isEmpty()) {
				AppUtils.getInstance().showToast(R.string.noResult);
				return false;
			} else {
				// The lock is held only while the runnable is posted; the runnable itself runs
				// later on the UI thread without it.
				synchronized (songAdapter) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The check happens inside the UI runnable, on the same thread that
							// writes latestSearch in the query listeners.
							if (!searchText[0].equals(latestSearch)) {
								return;
							}
							songAdapter.clear();
							if (songs != null) {
								for (Song song : songs) {
									if (song.getId() != null) {
										// Songs with a null id are skipped, and every other song
										// is added under its own id.
										songAdapter.addSong(song.getId(), song);
									}
								}
								songAdapter.notifyDataSetChanged();
							}
						}
					});

				}
				return true;
			}
		}

		protected void hideLoadingPanel(Boolean result) {
			// The panel is hidden whatever the result, so the spinner goes away after both empty
			// and non-empty searches.
			findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		}

	}

	/**
	 * Empties the adapter and asks the grid to redraw, but sends no data-change notice to the
	 * adapter.
	 */
	private void clearResults() {
		GridView grid = findViewById(R.id.songsGridView);
		grid.invalidate();
		songAdapter.clear();
	}

	/**
	 * Releases the note player and stops both playback services.
	 */
	private void stopPlayback() {
		NotePlayer.getInstance().release();
		LearnModeService.getInstance().stopPlayback();
		SongPlaybackService.getInstance().stopPlayback();
	}

	@Override
	public void onBackPressed() {
		clearResults();
		clearResults();
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);

		songAdapter = new SongListAdapter(this, SongListActivityAdmin.ListMode.SEARCH);
		// Set the adapter
		GridView gridview = findViewById(R.id.songsGridView);

		gridview.setAdapter(songAdapter);

		SearchView searchView = findViewById(R.id.searchView);

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Returning true overrides SearchView's default close handling, so the field is
				// left as it is and only the grid is emptied.
				songAdapter.clear();
				songAdapter.notifyDataSetChanged();
				return true;
			}

		});


		// show the keyboard when the search field's focus changes
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// getSystemService can return null, so the keyboard is requested only when a
				// manager is available.
				if (imm != null) {
					imm.showSoftInput(v, 0);
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String searchText) {
				songAdapter.clear();
				songAdapter.notifyDataSetChanged();
				// latestSearch is set before the task starts, so searchSongs compares its results
				// against this query.
				latestSearch = searchText;
				new SearchTask().execute(searchText);
				// Returning true tells SearchView the submit was handled, so it takes no default
				// action.
				return true; // handled
			}

			@Override
			public boolean onQueryTextChange(String searchText) {

				// Every text change clears the grid and starts a new search. Earlier tasks keep
				// running, but only the newest one's results are shown.
				songAdapter.clear();
				songAdapter.notifyDataSetChanged();
				latestSearch = searchText;
				new SearchTask().execute(searchText);

				return true; // handled
			}
		});

		loadAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Playback is stopped every time the activity comes to the foreground, not only when it is
		// first created.
		stopPlayback();
		super.onResume();
	}


	public void loadAd() {
		AdView adView = findViewById(R.id.AdView);
		// The ads SDK is initialized with an id read from a string resource, and only then is the
		// banner request built and loaded.
		MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_category_bottom));
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
	}
}
