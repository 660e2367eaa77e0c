/*
 * Shows a grid of song ids for one of several list modes chosen from the launching intent: a
 * category, the approval queue, shared songs, the user's recordings or downloads. onCreate picks
 * the mode, installs a SongListAdapter and a touch listener, then calls the matching loader.
 * Category and approval modes page on scroll: the scroll listener spends the canLoadMore flag on
 * one request, only an upward swipe sets it again, and a null song result sets reachedEnd. The
 * other three modes fetch everything once from UserSession. Every loader adds ids and refreshes
 * the adapter on the UI thread, then hides the loading panel.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.adapters.SongListAdapter;
import com.fenvivia.games.mylittlepiano.billing.purchase.PurchaseFlow;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.fenvivia.games.mylittlepiano.core.FeatureKey;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.CategoryDao;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.UserSession;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.dialogs.SongDialogs;
import com.fenvivia.games.mylittlepiano.models.Category;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.services.ApprovalListRepository;
import com.fenvivia.games.mylittlepiano.services.LearnModeService;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;
import com.fenvivia.games.mylittlepiano.services.SongPlaybackService;

import java.util.ArrayList;
import java.util.List;

/**
 * The paging flags are shared by the touch listener and whichever scroll listener the active mode
 * installs; the adapter exists only after onCreate gets past mode selection.
 */
public class SongListActivityAdmin extends BaseActivity {
  private CategoryDao categoryRepository = CategoryDao.getInstance();
  private ApprovalListRepository approvalRepository = ApprovalListRepository.getInstance();
  /**
   * Starts true so the first onScroll call, made with an empty grid, can request page one; each
   * request clears it, and only an upward swipe longer than the touch threshold sets it again.
   */
  private boolean canLoadMore = true;
  /**
   * Set once a page fetch returns null songs; after that neither scroll listener requests more
   * until refreshList clears it.
   */
  private boolean reachedEnd = false;
  private SongListAdapter adapter;
  private RelativeLayout loadingPanel;
  private String categoryId;
  /**
   * Read from the myRecording extra; it selects MY_SONGS unless the mode extra asks for shared
   * songs.
   */
  boolean myRecording;
  /**
   * Stays DEFAULT when onCreate returns early for an unrecognised intent.
   */
  ListMode mode = ListMode.DEFAULT;

  /**
   * Approval mode: the approval repository returns a page of ids, and their count advances its
   * start index before the songs are fetched and added.
   */
  private void loadApprovalSongs(GridView grid) {
    // Restarts the approval cursor so the screen begins at the first pending song.
    approvalRepository.setStartIndex(0);
    TextView titleView = findViewById(R.id.catName);
    titleView.setText("Approve Songs");
    DoneCallback callback =
        new DoneCallback() {
          public void onIds(List<String> result) {
            // Example: a start of 0 with 20 ids received gives a next start of 20, so the
            // following request continues after them.
            int startIndex = approvalRepository.getStartIndex();
            int endIndex = startIndex + result.size();
            approvalRepository.setStartIndex(endIndex);
            SongRepository.getInstance()
                .getSongs(
                    result,
                    new DoneCallback() {
                      public void onSongs(final List<Song> songs) {
                        // A null list ends paging; an empty list adds nothing but does not stop
                        // later requests.
                        if (songs != null) {
                          runOnUiThread(
                              new Runnable() {
                                @Override
                                public void run() {
                                  // Songs without an id are skipped because the adapter only
                                  // stores ids.
                                  for (Song song : songs) {
                                    if (song.getId() != null) {
                                      adapter.addId(song.getId());
                                    }
                                  }
                                }
                              });
                        } else {
                          reachedEnd = true;
                        }
                        // The callback thread is not guaranteed to be the UI thread, so adapter
                        // changes, its refresh and view changes are posted there.
                        runOnUiThread(
                            new Runnable() {
                              @Override
                              public void run() {
                                // Both runnables are queued in order from the same thread, so the
                                // ids are added before this refresh; it also runs after reachedEnd
                                // is set, so the panel is hidden either way.
                                adapter.notifyDataSetChanged();
                                loadingPanel.setVisibility(View.GONE);
                              }
                            });
                      }

                      @Override
                      public void done(Object o) {
                        onSongs((List<Song>) o);
                      }
                    });
          }

          @Override
          public void done(Object o) {
            onIds((List<String>) o);
          }
        };
    grid.setOnScrollListener(
        new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {}

          @Override
          public void onScroll(
              AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: first item 5, 10 visible and 20 in total gives 15 >= 15, so a page is
            // requested; with an empty grid 0 >= 0 also holds.
            if (!reachedEnd && canLoadMore) {
              // Load the next page once three quarters of the items have been reached.
              if (firstVisibleItem + visibleItemCount >= totalItemCount * 0.75) {
                AppUtils.getInstance().hideIfOffline(loadingPanel);
                approvalRepository.loadApprovalList(callback);
                // Cleared right after the request so further scroll events cannot queue duplicates
                // while it is in flight; the touch listener sets it again.
                canLoadMore = false;
              }
            }
          }
        });
  }

    /**
     * Category mode pages through the category's own song id list, loading ids in batches of
     * AppConfig.getPageSize().
     */
    private void loadCategorySongs(GridView grid) {
    categoryRepository.getCategory(
        categoryId,
        new DoneCallback() {
          public void onCategory(final Category category) {
            // For an unknown category nothing is shown and no scroll listener is installed, so the
            // grid stays empty.
            if (category == null) {
              return;
            }
            // Resets the paging state held on the category object so loading starts at its first
            // id with an empty id list.
            category.setStartIndex(0);
            category.getSongIds().clear();
            TextView titleView = findViewById(R.id.catName);
            titleView.setText(category.getCategoryName());
            DoneCallback callback =
                new DoneCallback() {
                  public void onPage(Category result) {
                    List<String> songIds = new ArrayList<String>();
                    // The ids come from the category captured above, while the cursor comes from
                    // the returned result.
                    List<String> all = category.getSongIds();
                    int startIndex = result.getStartIndex();
                    int endIndex = startIndex + AppConfig.getPageSize();
                    // Copies at most one page from the cursor and stops at the list end. Example:
                    // page size 10, cursor 10 and 15 ids copy indices 10 to 14 and leave the
                    // cursor at 15; a cursor already at 15 copies nothing.
                    while (startIndex < endIndex && startIndex <= all.size() - 1) {
                      songIds.add(all.get(startIndex));
                      startIndex++;
                      // Written back on each step so the result's cursor always points just after
                      // the last copied id.
                      result.setStartIndex(startIndex);
                    }
                    SongRepository.getInstance()
                        .getSongs(
                            songIds,
                            new DoneCallback() {
                              public void onSongs(final List<Song> songs) {
                                if (songs != null) {
                                  runOnUiThread(
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          for (Song song : songs) {
                                            if (song.getId() != null) {
                                              adapter.addId(song.getId());
                                            }
                                          }
                                        }
                                      });
                                } else {
                                  reachedEnd = true;
                                }
                                runOnUiThread(
                                    new Runnable() {
                                      @Override
                                      public void run() {
                                        adapter.notifyDataSetChanged();
                                        loadingPanel.setVisibility(View.GONE);
                                      }
                                    });
                              }

                              @Override
                              public void done(Object o) {
                                onSongs((List<Song>) o);
                              }
                            });
                  }

                  @Override
                  public void done(Object o) {
                    onPage((Category) o);
                  }
                };
            grid.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                  @Override
                  public void onScrollStateChanged(AbsListView view, int scrollState) {}

                  @Override
                  public void onScroll(
                      AbsListView view,
                      int firstVisibleItem,
                      int visibleItemCount,
                      int totalItemCount) {
                    if (!reachedEnd && canLoadMore) {
                      // Load the next page once three quarters of the items have been reached.
                      if (firstVisibleItem + visibleItemCount >= totalItemCount * 0.75) {
                        AppUtils.getInstance().hideIfOffline(loadingPanel);
                        // Asks for up to one page of ids; the reply goes to onPage, which slices
                        // them and fetches the songs.
                        categoryRepository.loadSongIds(
                            category, AppConfig.getPageSize(), callback);
                        canLoadMore = false;
                      }
                    }
                  }
                });
          }

          @Override
          public void done(Object o) {
            onCategory((Category) o);
          }
        });
  }

  /**
   * Prepares for a fresh load: clearing reachedEnd lets paging resume, and any ids the adapter
   * holds are dropped.
   */
  private void refreshList() {
    GridView grid = findViewById(R.id.songsGridView);
    grid.invalidate();
    reachedEnd = false;
    // Unrecognised mode extras leave the screen without an adapter.
    if (adapter != null) {
      adapter.clear();
    }
  }

  /**
   * Stops the note player and both playback services so nothing keeps sounding while this list is
   * in front.
   */
  private void stopPlayback() {
    NotePlayer.getInstance().release();
    LearnModeService.getInstance().stopPlayback();
    SongPlaybackService.getInstance().stopPlayback();
  }

  @Override
  public void onBackPressed() {
    // The list is cleared before finishing, then the default back handling still runs.
    refreshList();
    finish();
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.song_list_layout);
    // The add-song button is hidden below and shown again only in MY_SONGS mode.
    FloatingActionButton addSongFab = findViewById(R.id.add_song_float_button_1);
    loadingPanel = findViewById(R.id.songsLoadingPanel);
    addSongFab.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            SongDialogs.openSongDialog(
                SongListActivityAdmin.this,
                null,
                new DoneCallback() {
                  // A song created from the dialog is added by id and shown at once, without a
                  // reload.
                  public void onSongAdded(Song result) {
                    adapter.addId(result.getId());
                    adapter.notifyDataSetChanged();
                  }

                  @Override
                  public void done(Object o) {
                    onSongAdded((Song) o);
                  }
                });
          }
        });
    addSongFab.setVisibility(View.GONE);
    categoryId = getIntent().getStringExtra("currentCatId");
    myRecording = getIntent().getBooleanExtra("myRecording", false);
    // Order matters: the shared mode extra wins over myRecording, which wins over a category id;
    // the approval and downloads extras are checked only when neither the flag nor an id is set.
    if (ListMode.SHARED_SONG
        .toString()
        .equalsIgnoreCase(getIntent().getStringExtra("mode"))) {
      mode = ListMode.SHARED_SONG;
      TextView titleView = findViewById(R.id.catName);
      titleView.setText("Shared Songs");
    } else if (myRecording) {
      mode = ListMode.MY_SONGS;
    } else if (categoryId != null) {
      mode = ListMode.DEFAULT;
    } else if (ListMode.APPROVAL.toString().equalsIgnoreCase(getIntent().getStringExtra("mode"))) {
      mode = ListMode.APPROVAL;
    } else if (ListMode.DOWNLOADS.toString().equalsIgnoreCase(getIntent().getStringExtra("mode"))) {
      mode = ListMode.DOWNLOADS;
    } else {
      // Returns before the adapter, the listeners, the loaders and the banner ad are set up.
      return;
    }
    adapter = new SongListAdapter(this, mode, categoryId);
    final GridView grid = findViewById(R.id.songsGridView);
    grid.setAdapter(adapter);
    // Loading more is only allowed after an upward swipe longer than the threshold.
    grid.setOnTouchListener(
        new View.OnTouchListener() {
          // Y of the first MOVE of the current gesture; zero means none has been seen yet.
          float downY = 0;
          float upY = 0;
          // Minimum upward travel, in pixels, for a swipe to count.
          float threshold = 50;

          @Override
          public boolean onTouch(View v, MotionEvent motionEvent) {
            // Every touch event first clears the flag, so a tap or a downward drag leaves loading
            // off.
            canLoadMore = false;
            if (v == grid) {
              switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                  if (downY == 0) {
                    downY = motionEvent.getY();
                  }
                  break;
                case MotionEvent.ACTION_UP:
                  {
                    upY = motionEvent.getY();
                    // Positive when the finger moved up. Example: a first MOVE at 400 and an UP at
                    // 320 give 80, above 50, so loading is allowed again.
                    float change = downY - upY;
                    if (change > threshold) {
                      canLoadMore = true;
                    }
                    // Every gesture starts from its own first MOVE.
                    downY = 0;
                    upY = 0;
                    break;
                  }
              }
            }
            // Returning false leaves the event to the grid, so scrolling still works.
            return false;
          }
        });
    // Only DEFAULT and APPROVAL page on scroll; the other modes load once.
    switch (mode) {
      case DEFAULT:
        loadCategorySongs(grid);
        break;
      case SHARED_SONG:
        loadSharedSongs();
        break;
      case MY_SONGS:
        addSongFab.setVisibility(View.VISIBLE);
        loadMyRecordings();
        break;
      case DOWNLOADS:
        loadDownloadedSongs();
        break;
      case APPROVAL:
        loadApprovalSongs(grid);
        break;
    }
    loadBannerAd();
  }
    /**
     * Shared, recordings and downloads modes follow one pattern: one UserSession call returns the
     * full list, ids are added on the UI thread, and the adapter refresh and panel hide always
     * follow.
     */
    private void loadSharedSongs() {
    AppUtils.getInstance().hideIfOffline(loadingPanel);
    TextView titleView = findViewById(R.id.catName);
    titleView.setText(getString(R.string.sharedSongs));
    UserSession.getInstance()
        .loadSharedSongs(
            new DoneCallback() {
              public void onSongs(final List<Song> songs) {
                // A null or empty result shows a no-result toast, yet the refresh below still
                // runs, so the loading panel is hidden.
                if (songs == null || songs.isEmpty()) {
                  AppUtils.getInstance().showToast(R.string.noResult);
                } else {
                  runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          for (Song song : songs) {
                            if (song.getId() != null) {
                              adapter.addId(song.getId());
                            }
                          }
                        }
                      });
                }
                runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        adapter.notifyDataSetChanged();
                        loadingPanel.setVisibility(View.GONE);
                      }
                    });
              }

              @Override
              public void done(Object o) {
                onSongs((List<Song>) o);
              }
            });
  }

  /**
   * Same flow as loadSharedSongs, fed by the user's uploaded songs; in this mode the add button is
   * visible.
   */
  private void loadMyRecordings() {
    AppUtils.getInstance().hideIfOffline(loadingPanel);
    TextView titleView = findViewById(R.id.catName);
    titleView.setText(getString(R.string.myRecordings));
    UserSession.getInstance()
        .loadUploadedSongs(
            new DoneCallback() {
              public void onSongs(final List<Song> songs) {
                if (songs == null || songs.isEmpty()) {
                  AppUtils.getInstance().showToast(R.string.noResult);
                } else {
                  runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          for (Song song : songs) {
                            if (song.getId() != null) {
                              adapter.addId(song.getId());
                            }
                          }
                        }
                      });
                }
                runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        adapter.notifyDataSetChanged();
                        loadingPanel.setVisibility(View.GONE);
                      }
                    });
              }

              @Override
              public void done(Object o) {
                onSongs((List<Song>) o);
              }
            });
  }

  /**
   * Same flow as loadSharedSongs, except that an empty list also offers the download feature for
   * purchase.
   */
  private void loadDownloadedSongs() {
    AppUtils.getInstance().hideIfOffline(loadingPanel);
    TextView titleView = findViewById(R.id.catName);
    titleView.setText(getString(R.string.downloadedSongs));
    UserSession.getInstance()
        .loadDownloadedSongs(
            new DoneCallback() {
              public void onSongs(final List<Song> songs) {
                if (songs == null || songs.isEmpty()) {
                  AppUtils.getInstance().showToast(R.string.noResult);
                  // Looks up the download feature's product; if one is found, its availability
                  // response goes to the purchase flow launched from this screen.
                  ProductDao.getInstance()
                      .getProduct(
                          FeatureKey.DOWNLOAD_SONG_FEATURE.getKey(),
                          new DoneCallback() {
                            public void onProduct(final Product product) {
                              if (product != null) {
                                product.isAvailable(
                                    new DoneCallback() {
                                      public void onResponse(Response response) {
                                        response.setListingDialog(false);
                                        PurchaseFlow.getInstance()
                                            .startPurchase(
                                                SongListActivityAdmin.this,
                                                ScreenTag.DOWNLOAD_SONG_LIST,
                                                response,
                                                product,
                                                new DoneCallback() {
                                                  public void onResult(Boolean result) {}

                                                  @Override
                                                  public void done(Object o) {
                                                    onResult((Boolean) o);
                                                  }
                                                });
                                      }

                                      @Override
                                      public void done(Object o) {
                                        onResponse((Response) o);
                                      }
                                    });
                              }
                            }

                            @Override
                            public void done(Object o) {
                              onProduct((Product) o);
                            }
                          });
                } else {
                  runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          for (Song song : songs) {
                            if (song.getId() != null) {
                              adapter.addId(song.getId());
                            }
                          }
                        }
                      });
                }
                runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        adapter.notifyDataSetChanged();
                        loadingPanel.setVisibility(View.GONE);
                      }
                    });
              }

              @Override
              public void done(Object o) {
                onSongs((List<Song>) o);
              }
            });
  }

  @Override
  protected void onDestroy() {
    // Checked for null before the panel is hidden, ahead of the base class teardown.
    if (loadingPanel != null) {
      loadingPanel.setVisibility(View.GONE);
    }
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    // Playback is stopped each time the screen comes back to the front, before the base class
    // resumes.
    stopPlayback();
    super.onResume();
  }

  /**
   * Initialises the ads SDK with a string resource, then requests one banner for the AdView in
   * this layout.
   */
  public void loadBannerAd() {
    AdView adView = findViewById(R.id.AdView);
    MobileAds.initialize(
            getApplicationContext(), getResources().getString(R.string.banner_category_bottom));
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }


  /**
   * Names are matched case-insensitively against the mode intent extra, and the chosen value is
   * passed to SongListAdapter.
   */
  public enum ListMode {
    DEFAULT,
    MY_SONGS,
    SHARED_SONG,
    APPROVAL,
    SEARCH,
    DOWNLOADS,
  }
}
