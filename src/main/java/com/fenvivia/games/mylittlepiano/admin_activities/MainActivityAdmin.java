/*
 * Home screen that asks AppInitializer for a region and, when the region arrives, rebuilds a list
 * of category tiles and a carousel of top listings on the UI thread. It also has a search button
 * and a bottom bar of shortcuts. onCreate starts the region load with a progress dialog;
 * showRegion resets the tile container, passes the listings to showTopListings, refills
 * CategoryDao and dismisses the dialog. Sign-in starts from onCreateOptionsMenu, and once
 * AuthManager reports a user, any deep link in the intent is opened. Each resume stops note and
 * song playback, and pause and resume stop and restart the carousel's auto-scroll.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.viewpagerindicator.CirclePageIndicator;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.adapters.CarouselAdapter;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.AppConfig;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.CategoryDao;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.models.Category;
import com.fenvivia.games.mylittlepiano.models.Region;
import com.fenvivia.games.mylittlepiano.models.TopListing;
import com.fenvivia.games.mylittlepiano.models.UserData;
import com.fenvivia.games.mylittlepiano.services.AppInitializer;
import com.fenvivia.games.mylittlepiano.services.AuthManager;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;
import com.fenvivia.games.mylittlepiano.services.DeepLinkRouter;
import com.fenvivia.games.mylittlepiano.services.LearnModeService;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;
import com.fenvivia.games.mylittlepiano.services.SongPlaybackService;
import com.fenvivia.games.mylittlepiano.services.tasks.StatisticsTask;

import java.util.List;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

public class MainActivityAdmin extends BaseActivity {

	/**
	 * Same singleton as AuthManager.getInstance(), captured when the activity is constructed.
	 */
	private AuthManager signInManager;
	/**
	 * Shown by loadRegion and dismissed by showRegion or onDestroy; linkDialog below is used only
	 * while opening a deep link.
	 */
	private Dialog loadingDialog;
	private Dialog linkDialog;
	private AppInitializer regionLoader = AppInitializer.getInstance();
	/**
	 * Both stay null until resetCategories runs, so addCategoryTile works only after it;
	 * onBackPressed sets them back to null.
	 */
	private LayoutInflater inflater = null;
	private ViewGroup categoriesContainer = null;
	/**
	 * Null until the top-listings callback builds it, which is why onPause and onResume check it.
	 */
	private AutoScrollViewPager carousel;
	private Menu optionsMenu;

	public MainActivityAdmin() {
		signInManager = AuthManager.getInstance();
	}

	private void showRegion(final Region region) {
		// Posting to the UI thread lets the region callback arrive on any thread while all view
		// and CategoryDao changes happen on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This must run first: it sets the inflater and container used by addCategoryTile
				// and clears tiles from an earlier region so they are not doubled.
				resetCategories();
				showTopListings(region.getTopListings());
				CategoryDao.getInstance().clear();
				// Every category goes into CategoryDao, but only visible ones get a tile: a region
				// with three categories, one hidden, gives three entries and two tiles.
				for (Category category : region.getCategoryInfo()) {
					CategoryDao.getInstance().putCategory(
							category.getCatId(), category);
					if (category.isVisible()) {
						addCategoryTile(category);
					}
				}
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The region is on screen; loadRegion clears this until the next one is.
				Flags.regionShown = true;

			}
		});
	}

	/**
	 * Billing is set up off the UI thread. The carousel is built on the UI thread once setup
	 * reports, whatever the result.
	 */
	private void showTopListings(final List<TopListing> topListings) {

		// Only the sign-in check runs in the background; its callback posts the view work back to
		// the UI thread.
		BackgroundExecutor.getInstance().execute(
				new Runnable() {

					@Override
					public void run() {
						AppInitializer.getInstance().checkSignIn(
								new DoneCallback<Boolean>() {
									@Override
									public void done(Boolean result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												carousel = findViewById(R.id.productCarousel);
												carousel.setInterval(10000);
												carousel
														.setScrollDurationFactor(2);
												CarouselAdapter pageAdapter = new CarouselAdapter(
														MainActivityAdmin.this);
												carousel.setAdapter(pageAdapter);

												CirclePageIndicator circlePager = findViewById(R.id.cIndicator);
												// The adapter is attached before this check, so with
												// null or empty listings the carousel keeps an empty
												// adapter, its layout is hidden, and no indicator or
												// auto-scroll is set up.
												if (topListings == null || topListings.isEmpty()) {
													findViewById(R.id.carouselLayout)
															.setVisibility(View.GONE);
													return;
												}
												findViewById(R.id.carouselLayout)
														.setVisibility(View.VISIBLE);
												pageAdapter
														.setListings(topListings);
												circlePager
														.setViewPager(carousel);
												carousel.startAutoScroll(5000);
											}
										});
									}
								});
					}
				});
	}

	private void loadRegion() {
		// Cleared before loading so it reads false until showRegion has put this region on screen.
		Flags.regionShown = false;
		// The listener is set before initialize is called, so a region that initialize reports
		// reaches showRegion.
		regionLoader
				.setRegionListener(new DoneCallback<Region>() {
					@Override
					public void done(Region region) {
						showRegion(region);
					}
				});
		regionLoader.initialize(this);
		loadingDialog = AppUtils
				.getInstance().showProgress("Loading...", MainActivityAdmin.this,
						false);
	}

	private void setupBottomBar() {
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The store tile is never tinted; other tiles drop their gray filter while pressed
				// and get it back on release.
				if (v.getId() != R.id.tbStore) {

					RelativeLayout rl = (RelativeLayout) v;

					ImageView iv = (ImageView) rl.getChildAt(0);

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						iv.clearColorFilter();
						break;
					}
					case MotionEvent.ACTION_UP: {
						iv.setColorFilter(Color.parseColor("#D3D3D3"),
								PorterDuff.Mode.SRC_ATOP);
					}
					}
				}
				// Returning false leaves the touch unconsumed, so the click listener on the same
				// tile still fires.
				return false;
			}
		};
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = null;
				// The tile id picks the target. The piano opens with an empty song id and the
				// simple keyboard, the two song lists get a mode extra, recordings get only the
				// "myRecording" flag, and the store opens ProductActivity. Any other id leaves
				// intent null and nothing starts.
				switch (view.getId()) {
				case R.id.tbPiano:
					intent = new Intent(MainActivityAdmin.this,
							PianoActivityAdmin.class);
					intent.putExtra("currentSongId", "");
					intent.putExtra("keyboardType", KeyboardMode.SIMPLE
							.toString());
					break;
				case R.id.tbDownloads:
					intent = new Intent(MainActivityAdmin.this,
							SongListActivityAdmin.class);
					intent.putExtra("mode", SongListActivityAdmin.ListMode.DOWNLOADS.toString());
					break;
				case R.id.tbShared:
					intent = new Intent(MainActivityAdmin.this,
							SongListActivityAdmin.class);
					intent.putExtra("mode", SongListActivityAdmin.ListMode.SHARED_SONG.toString());
					break;
				case R.id.tbRecordings:
					intent = new Intent(MainActivityAdmin.this,
							SongListActivityAdmin.class);
					intent.putExtra("myRecording", true);
					break;
				case R.id.tbStore:
					intent = new Intent(MainActivityAdmin.this,
							ProductActivity.class);
					break;
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
		};
		LinearLayout bb_Bar = findViewById(R.id.bb_Bar);
		bb_Bar.bringToFront();
		// Each child of the bar must be a RelativeLayout whose first child is an ImageView.
		// Non-store icons start gray, the same state the touch listener restores on release.
		for (int i = 0; i < bb_Bar.getChildCount(); i++) {
			RelativeLayout rl = (RelativeLayout) bb_Bar.getChildAt(i);
			rl.setOnClickListener(clickListener);
			if (rl.getId() != R.id.tbStore) {
				rl.setOnTouchListener(touchListener);
				ImageView iv = (ImageView) rl.getChildAt(0);

				AppUtils.tintImage(iv, "#D3D3D3");
			}
		}
	}

	private void stopPlayback() {
		// Called on each resume, so sound started on another screen stops when this one returns.
		NotePlayer.getInstance().release();
		LearnModeService.getInstance().stopPlayback();
		SongPlaybackService.getInstance().stopPlayback();
	}

	public void addCategoryTile(final Category category) {
		// Inflated against the container to get its layout params but not attached; addView below
		// attaches it once.
		View categoryButton = inflater.inflate(R.layout.tile_wide,
				categoriesContainer, false);
		TextView textView = categoryButton
				.findViewById(R.id.wideTileLabel);
		textView.setText(category.getCategoryTitle());
		final ImageView imageView = categoryButton
				.findViewById(R.id.wideTileImage);

		RequestBuilder imageLoader = Glide.with(this)
				.load(category.getImageUrl()).placeholder(R.drawable.pianogurubg);
		imageLoader.into(imageView);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		categoriesContainer.addView(categoryButton);
		// A tile click opens the category's deep link with a null screen tag and an empty
		// callback, whereas handleDeeplink passes NOTIFICATION.
		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri uri = AppUtils
						.getInstance().toUri(category.getDeeplink());
				DeepLinkRouter.getInstance().navigate(uri, new DoneCallback<Boolean>() {
					@Override
					public void done(Boolean result) {
					}
				}, null);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Region loading is shut down, and the tiles and static AppConfig references are dropped
		// before super; after this, addCategoryTile needs resetCategories to run again.
		regionLoader.shutdown();
		if (categoriesContainer != null) {
			categoriesContainer.removeAllViews();
			categoriesContainer.invalidate();
			categoriesContainer = null;
		}
		inflater = null;
		AppConfig.setSpotlightRef(null);
		AppConfig.setThumbnailRef(null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ImageView search = findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent searchActivity = new Intent(MainActivityAdmin.this,
						SearchActivity.class);
				startActivity(searchActivity);
			}
		});
		View signInButton = findViewById(R.id.sign_in_btn);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// noinspection ConstantConditions
				signInManager.signIn();
			}
		});
		if (signInManager.isSignedIn()) {
			signInButton.setVisibility(View.GONE);
		}
		Toolbar myToolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		loadRegion();
		setupBottomBar();
		final View bb_Bar = findViewById(R.id.bb_Bar);
		NestedScrollView nscroll = findViewById(R.id.mainScroll);
		nscroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
					int oldScrollX, int oldScrollY) {
				// Slide the bottom bar away once the end of the content is reached
				if (scrollY == v.getChildAt(0).getMeasuredHeight()
						- v.getMeasuredHeight()) {
					// With content 3000 px tall in an 1800 px view, the bar hides only when
					// scrollY is exactly 1200, sliding down by its own height; any other position
					// brings it back to 0.
					bb_Bar.animate()
							.translationY(bb_Bar.getHeight());
				} else {
					bb_Bar.setVisibility(View.VISIBLE);
					bb_Bar.animate().translationY(0);
				}
			}
		});

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.left_menu, menu);
		// Stored first because getMenu, passed to setMenu below, returns this field.
		this.optionsMenu = menu;
		// When AuthManager delivers user data, the callback opens any deep link in the intent and
		// sends device info.
		signInManager.init(
				this, new DoneCallback<UserData>() {
					@Override
					public void done(UserData result) {
						handleDeeplink();
						StatisticsRepository.getInstance().sendDeviceInfo();
					}
				});
		AuthManager.getInstance().signIn();
		signInManager.setMenu(getMenu());
		menu.setGroupVisible(0, false);

		// Show the "Sign in" button.
		findViewById(R.id.sign_in_btn).setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Dismissing both dialogs before destruction avoids leaking their windows.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		if (linkDialog != null && linkDialog.isShowing())
			linkDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {

		// The item's title carries the state: a title equal to the signIn string, ignoring case,
		// signs in, and any other title signs out.
		case R.id.sign_in:
			// noinspection ConstantConditions
			if (getString(R.string.signIn).equalsIgnoreCase(
					item.getTitle().toString())) {
				// noinspection ConstantConditions
				signInManager.signIn();
			} else {
				signInManager.signOut();
			}
			return true;

		case R.id.about:
			AppUtils
					.showAboutDialog(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// A new StatisticsTask is started on every pause, before auto-scroll stops.
		new StatisticsTask().execute();
		if (carousel != null)
			carousel.stopAutoScroll();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Playback is stopped before super.onResume; auto-scroll restarts only once the carousel
		// has been built.
		stopPlayback();
		if (carousel != null)
			carousel.startAutoScroll(2000);
		super.onResume();
	}

	public void resetCategories() {
		// Uses the application context's inflater. It and the container are kept for
		// addCategoryTile.
		inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		categoriesContainer = findViewById(R.id.categories);
		categoriesContainer.removeAllViews();
	}

	public Menu getMenu() {
		return optionsMenu;
	}

	public void handleDeeplink() {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Intent data takes priority. The "deeplink" string extra is used only when
					// the intent has no data Uri, and with neither, nothing happens.
					Uri data = getIntent().getData();
					if (data == null) {
						data = AppUtils
								.getInstance().toUri(
										getIntent().getStringExtra("deeplink"));
					}
					if (data != null) {
						// The progress dialog must be shown on the UI thread, while navigation
						// starts from this background thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Kept apart from loadingDialog, which showRegion dismisses; the
								// router callback dismisses this one.
								linkDialog = AppUtils
										.getInstance()
										.showProgress(
												"Opening Link...",
												MainActivityAdmin.this,
												true);
							}
						});
						// Opened with NOTIFICATION as the screen tag; the callback dismisses
						// linkDialog on the UI thread.
						DeepLinkRouter.getInstance().navigate(data,
								new DoneCallback<Boolean>() {
									@Override
									public void done(Boolean result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (linkDialog.isShowing()) {
													linkDialog.dismiss();
												}
											}
										});
									}
								}, ScreenTag.NOTIFICATION);
					}
				} catch (Exception e) {
					// Any exception here is only printed.
					e.printStackTrace();
				}
			}
		});
	}
}
