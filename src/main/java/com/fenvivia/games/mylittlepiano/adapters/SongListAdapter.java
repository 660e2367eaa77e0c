/*
 * Builds the rows of a song list for a ListView. Row order lives in the synchronized ids list, and
 * each song comes from SongRepository's cache by id; in search mode it falls back to the songs
 * passed through addSong. getView inflates a fresh song_bar row on every call, and bindSongBar
 * fills it with the name, album and artist, play count, creator, rating and a menu. The menu's
 * lock state is decided on a background thread and applied on the UI thread. Tapping a row opens
 * the song's video if it has one, otherwise the admin piano screen for that song and category.
 */
package com.fenvivia.games.mylittlepiano.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.ToDoActivity;
import com.fenvivia.games.mylittlepiano.admin_activities.PianoActivityAdmin;
import com.fenvivia.games.mylittlepiano.admin_activities.SongListActivityAdmin;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Type;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;
import com.fenvivia.games.mylittlepiano.services.sync.FeatureSync;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SongListAdapter extends BaseAdapter {


    /**
     * One optional decimal: a rating of 3.86 shows as 3.9, and 4.0 shows as 4.
     */
    private static final DecimalFormat ratingFormat = new DecimalFormat("#.#");
    private Activity activity;
    /**
     * Holds the row order and sets getCount; each id appears at most once because addId and
     * addSong skip ids already present.
     */
    private List<String> ids = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds songs supplied along with their ids and is used only as the search-mode fallback; as a
     * ConcurrentHashMap it cannot hold a null song.
     */
    private Map<String, Song> songs = new ConcurrentHashMap<>();
    /**
     * Chooses the binding branch in getView.
     */
    private SongListActivityAdmin.ListMode mode;
    /**
     * Passed to the piano screen as currentCategoryId; stays null when the two-argument
     * constructor is used.
     */
    private String categoryId;

    public SongListAdapter(Activity context, SongListActivityAdmin.ListMode mode) {
        this.activity = context;
        this.mode = mode;
    }

    public SongListAdapter(Activity context, SongListActivityAdmin.ListMode mode, String categoryId) {
        this.activity = context;
        this.mode = mode;
        this.categoryId = categoryId;
    }

    // Shortens a play count to K / M / B notation
    private String formatCount(long n) {
        // Counts below 1000, including negatives, print as they are. Larger counts are divided by
        // 1000, 1000000 or 1000000000 in long arithmetic, which truncates before rounding: 1500
        // shows as 1K, 999999 as 999K, 2999999 as 2M and 1000000000 as 1B.
        return n < 1000 ? String.valueOf(n) : n >= 1000 && n < 10000 ? Math.round(n / 1000) + "K" :
                n >= 10000 && n < 100000 ? Math.round(n / 1000) + "K" :
                        n >= 100000 && n < 1000000 ? Math.round(n / 1000) + "K" :
                                n >= 1000000 && n < 1000000000 ? Math.round(n / 1000000) + "M" :
                                        n >= 1000000000 ? Math.round(n / 1000000000) + "B" : String.valueOf(0);
    }

    private void bindCreator(LinearLayout linearLayout, Song song) {
        // The row's first child is the RelativeLayout holding the creator views.
        RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(0);
        ImageView imageView = relativeLayout.findViewById(R.id.userImage);
        // Admin-created songs get the mini guru image with 10dp of negative padding on both sides;
        // all other songs get the generic account icon.
        if (UserSession.getInstance().isAdminUser(song.getCreatedByUserId())) {
            imageView.setImageResource(R.drawable.pianogurumini);
            imageView.setPadding(AppUtils.getInstance().dpToPx(activity, 10) * -1, 0, AppUtils.getInstance().dpToPx(activity, 10) * -1, 0);
        } else
            imageView.setImageResource(R.drawable.ic_account_circle_white_18dp);
        TextView textView = relativeLayout.findViewById(R.id.txtCreatedBy);
        textView.setText(song.getCreatedByUserName());
    }

    private void bindMenu(RelativeLayout relativeLayout, Song song) {
        LinearLayout menuLayout = relativeLayout.findViewById(R.id.menuLayout);
        View.OnClickListener menuClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ToDoActivity.class);
                intent.putExtra("song", song.getId());
                intent.putExtra("callingActivityTag", ScreenTag.MENU_SONGLIST);
                activity.startActivity(intent);
            }
        };
        View unlock = relativeLayout.findViewById(R.id.unlockFeature);
        View menu = relativeLayout.findViewById(R.id.menu);
        // Both controls start hidden, so the row shows neither until the background lock check
        // answers.
        menu.setVisibility(View.GONE);
        unlock.setVisibility(View.GONE);

        // Locked songs show the unlock button until purchased; the menu is enabled afterwards
        checkLocked(song, new DoneCallback<Boolean>() {
            @Override
            public void done(final Boolean locked) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Locked rows drop the menu click and offer unlock instead. A successful
                        // checkAndPurchase swaps unlock for the menu, installs the menu click and
                        // syncs features for this song.
                        if (locked) {
                            menuLayout.setOnClickListener(null);
                            unlock.setVisibility(View.VISIBLE);
                            unlock.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SongRepository.getInstance().checkAndPurchase(song, activity, ScreenTag.MENU_SONGLIST, new DoneCallback<Boolean>() {
                                        @Override
                                        public void done(Boolean bool) {
                                            if (bool) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        unlock.setVisibility(View.GONE);
                                                        menu.setVisibility(View.VISIBLE);
                                                        menuLayout.setOnClickListener(menuClick);
                                                        FeatureSync.getInstance().sync(null, song.getId(), activity);

                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });

                        } else {
                            menuLayout.setOnClickListener(menuClick);
                            menu.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

    }

    private void bindSongRow(Song song, LinearLayout songLayout) {
        bindSongBar(song, songLayout);
    }

    // A premium song is locked unless there is an active subscription or the song was bought
    private void checkLocked(final Song song, final DoneCallback<Boolean> onDone) {
        // Runs the check as a BackgroundExecutor task and calls onDone from inside that task, so
        // callers post any view changes themselves, as bindMenu does with runOnUiThread.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean locked = false;
                // Only PREMIUM songs can lock; an active subscription or a cached purchase of the
                // song id unlocks them.
                if (song.getType().equals(Type.PREMIUM)) {
                    if (!ProductDao.getInstance().hasActiveSubscription() && !PurchaseCache.getInstance().hasPurchase(song.getId()))
                        locked = true;
                }
                onDone.done(locked);
            }
        });
    }

    private void bindSongInfo(LinearLayout linearLayout, Song song) {
        RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(0);

        // The song id travels on the row so the click handler in bindSongBar can read it back.
        linearLayout.setTag(song.getId());

        TextView nameTextView = relativeLayout.findViewById(R.id.songName);
        nameTextView.setText(AppUtils.toTitleCase(song.getName()));

        TextView albumTextView = relativeLayout.findViewById(R.id.albumName);
        // With both album and artist the subtitle is "Album - Artist"; with only one, it is that
        // one; with neither, it is empty. For example, album "Hits" with a blank artist shows just
        // "Hits".
        String albums = "";
        if (isBlank(song.getAlbum())) {
            if (!isBlank(song.getArtist()))
                albums = song.getArtist();
        } else {
            albums = song.getAlbum();
            if (!isBlank(song.getArtist()))
                albums = albums + " - " + song.getArtist();
        }

        albumTextView.setText(albums);

        View tvLayout = relativeLayout.findViewById(R.id.linearLayout5);
        tvLayout.setVisibility(View.VISIBLE);
    }

    private void bindSongBar(final Song song, LinearLayout songBar) {
        // Nothing is bound when there are no ids or no song, which leaves the inflated row with
        // its layout defaults.
        if (ids == null || ids.isEmpty() || song == null)
            return;

        RelativeLayout relativeLayout = (RelativeLayout) songBar.getChildAt(0);

        bindSongInfo(songBar, song);
        songBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View songRow) {
                String id = (String) songRow.getTag();

                    // Hides the soft keyboard tied to the search view's window when the current
                    // screen has a search view.
                    View searchView = activity.findViewById(R.id.searchView);
                    if (searchView != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }

                    // Songs with a video open the video instead of the piano screen
                    Intent intent = null;
                    if (song.getVideoUrl() != null && !song.getVideoUrl().isEmpty()) {
                        AppUtils.getInstance().openVideo(song.getVideoUrl());
                    } else {
                        // The piano screen gets the row's tagged id, the simple keyboard mode and
                        // this adapter's category.
                        intent = new Intent(activity, PianoActivityAdmin.class);
                        intent.putExtra("currentSongId", id);
                        intent.putExtra("keyboardType", KeyboardMode.SIMPLE.toString());
                        intent.putExtra("currentCategoryId", categoryId);

                    }
                    if (intent != null)
                        activity.startActivity(intent);


            }
        });
        TextView countTextView = relativeLayout.findViewById(R.id.songCount);

        // Shows the play count in short form, for example 12345 as 12K.
        String count = formatCount(song.getPlayCount());
        countTextView.setText(count);

        bindCreator(songBar, song);

        try {
            TextView ratingView = relativeLayout.findViewById(R.id.txtRating);
            // A positive rating is shown next to its star image; otherwise both are hidden. Any
            // exception here is caught, so the menu below is still bound.
            if (ratingView != null && song.getCurrentRating() > 0) {
                float rating = song.getCurrentRating();
                ratingView.setText(ratingFormat.format(rating));
            } else {
                ratingView.setVisibility(View.GONE);
                relativeLayout.findViewById(R.id.imageView5).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }

        bindMenu(relativeLayout, song);
    }

    private boolean isBlank(String string) {
        return string == null || string.isEmpty();
    }

    public void clear() {
        ids.clear();
        songs.clear();
    }

    /**
     * Adds an id without a song, so that row relies on SongRepository's cache to find its song.
     */
    public void addId(String id) {
        if (!ids.contains(id))
            ids.add(id);
    }

    /**
     * A repeated id is ignored entirely, so its song is not stored even if the first add came
     * through addId without one.
     */
    public void addSong(String id, Song song) {
        if (!ids.contains(id)) {
            ids.add(id);
            songs.put(id, song);
        }
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout songRow = null;
        // If the lookup throws, id stays empty and song stays null, and the bind methods below
        // then return without filling the row.
        String id = "";
        Song song = null;
        try {
            id = ids.get(position);
            song = SongRepository.getInstance().getCachedSong(id);
        } catch (Exception ex) {
        }

        // Every mode inflates a new song_bar row rather than reusing convertView; only SEARCH
        // falls back to the songs map when the cache misses.
        switch (mode) {
            case SEARCH:
                // Search results fall back to the songs handed in with their ids
                songRow = (LinearLayout) inflater.inflate(R.layout.song_bar, null);
                bindSongBar(song == null ? songs.get(id) : song, songRow);
                break;
            case DOWNLOADS:
                songRow = (LinearLayout) inflater.inflate(R.layout.song_bar, null);
                // bindSongRow only forwards to bindSongBar, so downloads bind the same way as the
                // default mode.
                bindSongRow(song, songRow);
                break;
            default:
                songRow = (LinearLayout) inflater.inflate(R.layout.song_bar, null);
                bindSongBar(song, songRow);
                break;
        }

        return songRow;
    }
}
