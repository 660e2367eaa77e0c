/*
 * Runs a full-screen piano keyboard that plays, teaches and records songs, with a separate
 * recorder keyboard mode. onCreate reads the song id and keyboard type from the intent and, only
 * in landscape, calls initialize, which registers the activity with the shared singletons on a
 * background executor and binds the key, verse and toggle listeners. It then fetches the song,
 * keeps a copy in the song field and sets up the feature buttons. The learn toggle and the play
 * toggle move GameState between modes and drive the learn and playback services, and each disables
 * the other while it is on. loadSong swaps songs by setting song to null and using a lock, so an
 * interstitial-ad callback can wait for the new song before pressing play.
 */
package com.fenvivia.games.mylittlepiano.admin_activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.activities.BaseActivity;
import com.fenvivia.games.mylittlepiano.billing.purchase.PurchaseFlow;
import com.fenvivia.games.mylittlepiano.core.FeatureKey;
import com.fenvivia.games.mylittlepiano.core.KeyboardMode;
import com.fenvivia.games.mylittlepiano.core.PianoButtons;
import com.fenvivia.games.mylittlepiano.core.PlayMode;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.core.SongStatus;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.dialogs.DialogListeners;
import com.fenvivia.games.mylittlepiano.dialogs.PianoViewUtils;
import com.fenvivia.games.mylittlepiano.dialogs.SongDialogs;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.listeners.KeyTouchListener;
import com.fenvivia.games.mylittlepiano.listeners.PianoDisplay;
import com.fenvivia.games.mylittlepiano.models.Feature;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.models.Song;
import com.fenvivia.games.mylittlepiano.models.Type;
import com.fenvivia.games.mylittlepiano.services.BackgroundExecutor;
import com.fenvivia.games.mylittlepiano.services.LearnModeService;
import com.fenvivia.games.mylittlepiano.services.MidiPlayer;
import com.fenvivia.games.mylittlepiano.services.NotePlayer;
import com.fenvivia.games.mylittlepiano.services.RecordService;
import com.fenvivia.games.mylittlepiano.services.SongPlaybackService;
import com.fenvivia.games.mylittlepiano.services.VersePlayer;
import com.fenvivia.games.mylittlepiano.services.sync.FeatureSync;
import com.fenvivia.games.mylittlepiano.services.tasks.StatisticsTask;
import com.fenvivia.games.mylittlepiano.state.Flags;
import com.fenvivia.games.mylittlepiano.state.GameState;

public class PianoActivityAdmin extends BaseActivity {
	
	/**
	 * Delay in milliseconds that mDelayHideTouchListener passes to scheduleHide, so each touch
	 * restarts a 3 s countdown.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	/**
	 * Set in setupScrollView, which runs only after the white key row's first layout.
	 */
	private HorizontalScrollView pianoScrollView;
	private View decorView;
	/**
	 * Category id read from the launching intent's currentCategoryId extra.
	 */
	private String categoryId;
	/**
	 * The activity's own copy of the current song, built with new Song(...) from the repository
	 * result. loadSong sets it to null while a new song is fetched, and the waiting thread in
	 * loadSong treats null as "not loaded yet".
	 */
	private Song song;
	/**
	 * Fields are set up while the activity is constructed on the main thread, so this Handler
	 * posts mHideRunnable to the main looper.
	 */
	private final Handler mHideHandler = new Handler();
	/**
	 * Posted by scheduleHide and removed again on each reschedule, so at most one hide run is
	 * pending.
	 */
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			onHideTimeout();
		}
	};
	/**
	 * Returns false so the touch is not consumed and the view still handles it normally; the only
	 * side effect is pushing the hide back by AUTO_HIDE_DELAY_MILLIS.
	 */
	private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			
			scheduleHide(AUTO_HIDE_DELAY_MILLIS);
			
			return false;
		}
	};
	/**
	 * Octave the keyboard is scrolled to. It starts at 4 to match the scrollToOctave(this, 4) call
	 * in setupScrollView, and the scroll buttons only request octaves 1 to 7 from it.
	 */
	private int scrollIndex = 4;
	/**
	 * Sets the decor view to sticky immersive full screen: the navigation and status bars are
	 * hidden, the layout is sized as if they were absent, and a swipe shows them only for a
	 * moment.
	 */
	private final Runnable mShowPart2Runnable = new Runnable() {
		@Override
		@SuppressLint("InlinedApi")
		public void run() {

			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};
	
	
	/**
	 * These singletons hold no reference to this activity until initialize calls setActivity on
	 * them from the background task.
	 */
	private SongPlaybackService songPlaybackService 	= SongPlaybackService.getInstance();
	private LearnModeService learnModeService 	= LearnModeService.getInstance();
	private NotePlayer notePlayer 				= NotePlayer.getInstance();
	private PianoDisplay pianoDisplay 					= PianoDisplay.getInstance();
	private RecordService recordingService = RecordService.getInstance();
	private VersePlayer versePlayer = VersePlayer.getInstance();
	/**
	 * SIMPLE unless onCreate reads RECORDER from the intent or loadSong switches it. It decides
	 * how the record button, back press and the last-verse step behave.
	 */
	private KeyboardMode keyboardType = KeyboardMode.SIMPLE;

	
	/**
	 * Listener for the learn toggle (toggleButton). It does nothing without a song or when
	 * GameState is in any mode other than IDLE, LEARN, RECORD or VALIDATION, so it cannot
	 * interrupt PLAY.
	 */
	private CompoundButton.OnCheckedChangeListener toggleListener =
		  new CompoundButton.OnCheckedChangeListener() {
		 
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	  if(song == null){
		    		  return;
		    	  }
		 
		    	  if(GameState.getMode() != PlayMode.IDLE &&
		    			  GameState.getMode() != PlayMode.LEARN &&
		    			  GameState.getMode() != PlayMode.RECORD &&
		    			  GameState.getMode() != PlayMode.VALIDATION)
		    	  {
		    		  return;
		    	  }
		    	  
		    	  // Any running recording is stopped first, so notes played during learning are
		    	  // not captured into the recording buffer.
		    	  if(recordingService.isRecording()){
		    		  recordingService.stopRecording();
		    	  }
		    	  
		    	  // While learn mode runs, the play toggle is disabled, so the play toggle cannot
		    	  // start playback over a lesson.
		    	  if (isChecked) {
		    		  GameState.learnSong(song);
		    		  learnModeService.startSong(song);
		    		  findViewById(R.id.playSong).setEnabled(false);
		    		  
		    		  // The learn statistic is logged at the moment learn mode starts.
		    		  StatisticsRepository.getInstance().logLearnComplete(song.getId());
		    	  } else {
		    		  // resetControls unchecks both toggles with their listeners detached, so this
		    		  // branch is not entered again by the reset itself.
		    		  resetControls();  
		    		  
		    		  GameState.setIdleMode();
		    		  learnModeService.stopPlayback();
		    		  findViewById(R.id.playSong).setEnabled(true);
		        }
		     }
	};
	
	/**
	 * Listener for the play toggle. It acts only when a song is loaded and the mode is IDLE, PLAY
	 * or RECORD, so it cannot cut into LEARN or VALIDATION.
	 */
	private CompoundButton.OnCheckedChangeListener playSongListener =
			  new CompoundButton.OnCheckedChangeListener() {
		 
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	  if(song != null && (GameState.getMode() == PlayMode.IDLE 
		    			 || GameState.getMode() == PlayMode.PLAY
		    			 || GameState.getMode() == PlayMode.RECORD)){
		    		  
		    		  if(recordingService.isRecording()){
		    			  recordingService.stopRecording();
		    		  }
		    		  
		    		  if (isChecked) {
		    			  // Playback does not start at once. GameState and the playback service
		    			  // are switched inside the callback passed to the 1500 ms fading
		    			  // song-name message.
		    			  PianoViewUtils.showTimedFadingMessage(PianoActivityAdmin.this, song.getName(), 1500,
		    					  new DoneCallback<Boolean>(){
		    				  public void done(Boolean result){
		    					  GameState.playSong(song);
		    					  songPlaybackService.playSong(song);
		    					  
		    					  StatisticsRepository.getInstance().logPlay(song.getId());
		    					  // The learn toggle is disabled only once playback has actually
		    					  // begun in the callback, not when the button is pressed.
		    					  findViewById(R.id.toggleButton).setEnabled(false);
		    				  }});
		    		  } else {
		    			  resetControls();  
		    			  GameState.setIdleMode();
		    			  songPlaybackService.stopPlayback();
		    			  // Only the simple keyboard resets GameState to idle and redraws the
		    			  // verse number here. The recorder keyboard keeps its current verse
		    			  // position so recording can continue from it.
		    			  if(keyboardType == KeyboardMode.SIMPLE){
		    				  GameState.resetIdle();
		    				  PianoViewUtils.updateVerseNumber(PianoActivityAdmin.this);
		    			  }		    		    		  
		    			  findViewById(R.id.toggleButton).setEnabled(true);
		    		  }
		    	  } else {
		    		  Log.i("", "TEMP");
		    	  }
		     }
	};
	
	/**
	 * Keeps the black-key row raised above the bottom by 40% of the white-key row height; for a
	 * 300 px white row the bottom margin is 300 * 40 / 100 = 120 px. Both listeners run the same
	 * calculation once, whichever row lays out.
	 */
	private void adjustKeyboardMargins() {
		final LinearLayout whiteLayout = findViewById(R.id.whiteButtonsLayout);
		final LinearLayout blackLayout = findViewById(R.id.blackButtonsLayout);

		whiteLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// adjust bottom margin of the black keys in proportion to the white key height
				int whiteLayoutHeight = v.getHeight();
				LinearLayout blackKeyLayout = findViewById(R.id.blackButtonsLayout);
				((FrameLayout.LayoutParams) blackKeyLayout.getLayoutParams())
						.setMargins(0, 0, 0, whiteLayoutHeight * 40 / 100);
				// Scroll setup runs here, inside the first layout pass of the white keys, so the
				// initial scroll to octave 4 happens once the keys have a size.
				setupScrollView();
				// Removing the listener makes the margin change and setupScrollView one-shot.
				// Later layouts do not add another set of scroll listeners.
				whiteLayout.removeOnLayoutChangeListener(this);
			}
		});

		blackLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {

				// The height comes from the white row, not from v, because the margin of the black
				// row depends on the white key height.
				int whiteLayoutHeight = whiteLayout.getHeight();
				LinearLayout blackKeyLayout = findViewById(R.id.blackButtonsLayout);
				((FrameLayout.LayoutParams) blackKeyLayout.getLayoutParams())
						.setMargins(0, 0, 0, whiteLayoutHeight * 40 / 100);
				blackKeyLayout.removeOnLayoutChangeListener(this);
			}
		});
	}
	
	/**
	 * Wires the left and right scroll buttons, the tap pad and the scroll view. Each button click
	 * first checks whether the full-size-keyboard product is available. If it is, the click
	 * scrolls one octave; if not, it stops playback and opens the purchase path.
	 */
	private void setupScrollView(){
		
		pianoScrollView = findViewById(R.id.hPianoScrollView);
		final Button leftButton = findViewById(R.id.leftScroll);
		final Button rightButton = findViewById(R.id.rightScroll);
		
		View pad = findViewById(R.id.scrollPad);
		
		View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	
            	// Both lookups are asynchronous, so the scroll happens in the availability
            	// callback. The callback uses the product without a null check.
            	ProductDao.getInstance().getProduct(FeatureKey.FULL_SIZE_KEYBOARD.getKey(),
            			new DoneCallback<Product>(){
							public void done(final Product product) {
								product.isAvailable(new DoneCallback<Response>(){
									
									public void done(Response response) {
										if(response.isSuccess())
										{
											// scrollIndex is only read here; it changes only
											// through setScrollIndex. For example, at 4 a left
											// click asks for octave 3, at 1 left does nothing, and
											// at 7 right does nothing.
											int octave;
											switch(view.getId()){
												case R.id.leftScroll:
													if(scrollIndex > 1){
														octave = scrollIndex - 1;
													} else {
														return;
													}
													
													break;
												case R.id.rightScroll:
													if(scrollIndex < 7){
														octave = scrollIndex + 1;
													} else {
														return;
													}
													
													break;
												default:
													return;
											}
											
											PianoViewUtils.scrollToOctave(PianoActivityAdmin.this, octave);
											
										} else {
											// When the response reports no success, playback is
											// stopped and the purchase flow starts instead of
											// scrolling.
											PianoViewUtils.stopPlaybackAndPurchase(PianoActivityAdmin.this, null);
										}
									}});
          	}});

            }};
        
		leftButton.setOnClickListener(listener);
		rightButton.setOnClickListener(listener);
		// tapping the left or right part of the pad scrolls the keyboard
		pad.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// The pad is split by width: x <= 40% acts as the left button and x >= 60% as
					// the right button, while the middle 20% does nothing. On a 500 px pad that is
					// x <= 200 and x >= 300.
					if(event.getX() <= view.getWidth() * .4){
						findViewById(R.id.leftScroll).performClick();	
					} else if(event.getX() >= view.getWidth() * .6){
						findViewById(R.id.rightScroll).performClick();
					}
				}
				// Every pad event is consumed, so only ACTION_DOWN acts and the pad passes no
				// touches to views below it.
				return true;
			}
		});
		
		// block manual scrolling of the keyboard
		pianoScrollView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}});

		// The keyboard starts at octave 4, the same value scrollIndex starts with.
		PianoViewUtils.scrollToOctave(this, 4);
	}
	
	
	private void onHideTimeout(){
		
	}

	/**
	 * Record buttons and layout listeners are set up on the calling thread. The rest runs on the
	 * background executor, and the callback is invoked from that executor task, which is why
	 * onCreate wraps its follow-up work in runOnUiThread.
	 */
	private void initialize(final DoneCallback<Boolean> callback) {
		setupRecordButtons();
		adjustKeyboardMargins();
		BackgroundExecutor.getInstance().execute(new Runnable() {
			public void run() {
		
				// The note player, MIDI player and key map are prepared before GameState is reset
				// and before any key or toggle listener is attached.
				notePlayer.init(PianoActivityAdmin.this);
				MidiPlayer.getInstance().open(PianoActivityAdmin.this);
				PianoButtons.init(PianoActivityAdmin.this);
				pianoDisplay.setActivity(PianoActivityAdmin.this);
				songPlaybackService.setActivity(PianoActivityAdmin.this);
				learnModeService.setActivity(PianoActivityAdmin.this);
				recordingService.setActivity(PianoActivityAdmin.this);
				versePlayer.setActivity(PianoActivityAdmin.this);
				GameState.resetIdle();
				// One KeyTouchListener instance serves every key, after it has been given this
				// activity.
				KeyTouchListener listener = KeyTouchListener.getInstance();
				listener.setActivity(PianoActivityAdmin.this);
		
				// bindKeyTouchListeners submits its own task to the same executor and does not
				// wait for it.
				bindKeyTouchListeners(listener);
		 
				((ToggleButton)findViewById(R.id.playSong)).setOnCheckedChangeListener(playSongListener); 
				((ToggleButton)findViewById(R.id.toggleButton)).setOnCheckedChangeListener(toggleListener); 
				// Reports TRUE unconditionally once the steps above have returned.
				callback.done(Boolean.TRUE);
			}
		});
	}
	
	/**
	 * Attaches the same touch listener to all 84 key buttons, 12 per octave across octaves 1 to 7,
	 * then sets up the verse up and down buttons. All of this runs inside a task on the background
	 * executor.
	 */
	private void bindKeyTouchListeners(final KeyTouchListener keyTouchListener){
		BackgroundExecutor.getInstance().execute(new Runnable() {
		    public void run() {
		
				((Button) findViewById(R.id.buttonC1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_CS1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonD1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_DS1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonE1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonF1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_FS1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonG1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_GS1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonA1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_AS1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonB1)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonC2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_CS2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonD2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_DS2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonE2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonF2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_FS2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonG2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_GS2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonA2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_AS2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonB2)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonC3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_CS3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonD3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_DS3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonE3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonF3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_FS3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonG3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_GS3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonA3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_AS3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonB3)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonC4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_CS4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonD4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_DS4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonE4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonF4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_FS4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonG4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_GS4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonA4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_AS4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonB4)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonC5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_CS5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonD5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_DS5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonE5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonF5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_FS5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonG5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_GS5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonA5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_AS5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonB5)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonC6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_CS6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonD6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_DS6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonE6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonF6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_FS6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonG6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_GS6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonA6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_AS6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonB6)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonC7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_CS7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonD7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_DS7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonE7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonF7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_FS7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonG7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_GS7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonA7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.button_AS7)).setOnTouchListener(keyTouchListener);
		   		((Button) findViewById(R.id.buttonB7)).setOnTouchListener(keyTouchListener);
		   		
		   		((Button)findViewById(R.id.increaseVerse)).setOnClickListener(new View.OnClickListener(){
					// Moves to the next verse in a way that depends on the mode. The counter is a
					// zero-based verse index, so with 3 verses it can go 0, 1, 2 in the
					// non-recording modes.
					public void onClick(View v) {
						Song song = GameState.getCurrentSong();
						
						if(song == null){
							return;
						}
						
						// Read once before the switch. In RECORD, both checks below compare this
						// old value, so at most one of them can fire on a single click.
						int counter = GameState.getCounter();
						switch(GameState.getMode()){			
							case IDLE:
								// At the last verse the idle simple keyboard calls
								// GameState.resetIdle, while the recorder keyboard stays where it
								// is.
								if(counter + 1 < song.getVerseList().size()){
									GameState.incrementCounter();
								} else {
									if(keyboardType == KeyboardMode.SIMPLE){
										GameState.resetIdle();
									}									
								}
								
								break;
							case LEARN:
								if(counter + 1 < song.getVerseList().size()){
									// The learn and playback services are stopped before the
									// counter moves. At the last verse these modes return without
									// redrawing anything.
									learnModeService.stopPlayback();
									GameState.incrementCounter();
								} else {
									return;
								}
								break;
							case PLAY:
								if(counter + 1 < song.getVerseList().size()){
									songPlaybackService.stopPlayback();
									GameState.incrementCounter();
								} else {
									return;
								}
								
								break;
							case VALIDATION:
								if(counter + 1 < song.getVerseList().size()){
									learnModeService.stopPlayback();
									GameState.incrementCounter();
								} else {
									return;
								}
								break;
							// Recording may move one past the last verse to start a new one. With
							// 2 saved verses, counter 1 saves any buffered notes and moves to 2.
							// Counter 2 (== total) moves to 3 only if the buffer holds notes, so
							// an empty new verse is not appended.
							case RECORD:
								int totalVerses = GameState.getSong().getVerseList().size();
								if(counter < totalVerses){
									if(!recordingService.isBufferEmpty()){
										recordingService.saveVerse();
									}
									GameState.incrementCounter();
								} 
				
								if(counter == totalVerses) {
									if(!recordingService.isBufferEmpty()){
										recordingService.saveVerse();
										GameState.incrementCounter();
									}
								}
								
								// The message shows the counter plus one, so a counter of 2 reads
								// "RECORDING VERSE: 3".
								PianoViewUtils.showFadingMessage(PianoActivityAdmin.this, "RECORDING VERSE: " + (GameState.getCounter() + 1));
								
								break;
							default:
								return;
						}
					
						// Reached by every mode that did not return early, including the case
						// where IDLE wraps through resetIdle.
						PianoViewUtils.updateVerseNumber(PianoActivityAdmin.this);
					}
				});
		  		
		  		((Button)findViewById(R.id.decreaseVerse)).setOnClickListener(new View.OnClickListener(){
					// Steps back one verse, never below 0, and does nothing when no song is loaded
					// or the song is empty.
					public void onClick(View v) {
						Song song = GameState.getCurrentSong();
						
						if(song == null){
							return;
						}
						if(song.isEmpty()){
							return;
						}
						int counter = GameState.getCounter();
						// Each mode stops its own activity before stepping back: learn and
						// validation stop the learn service, play stops playback, and record stops
						// recording. Modes not listed only redraw the verse number.
						switch(GameState.getMode()){			
							case IDLE:
								if(counter > 0){
									GameState.decrementCounter();
								}
								break;							
							case LEARN:
								if(counter > 0){
									learnModeService.stopPlayback();
									GameState.decrementCounter();
								}											
								break;
							case PLAY:
								if(counter > 0){
									songPlaybackService.stopPlayback();
									GameState.decrementCounter();
								}									
								break;
							case VALIDATION:
								if(counter > 0){
									learnModeService.stopPlayback();
									GameState.decrementCounter();
								}	
								break;
							case RECORD:
								if(counter > 0){
									recordingService.stopRecording();
									GameState.decrementCounter();
								}									
								break;
						}
						
						PianoViewUtils.updateVerseNumber(PianoActivityAdmin.this);
					}
				});
		
		    }
		});
	}

	/**
	 * Cancels any pending hide before posting a new one, so repeated calls push the single hide
	 * back instead of stacking runs.
	 */
	private void scheduleHide(int delay) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delay);
	}

	/**
	 * On the simple keyboard, playback starts at once by checking the play toggle. On the recorder
	 * keyboard with existing verses, it asks whether to continue or start over. A recorder song
	 * without verses gets neither, and the recorder branch needs song to be set.
	 */
	private void promptContinueRecording() {
		if(this.keyboardType.equals(KeyboardMode.SIMPLE)){
			checkPlaySongButton();
		} else {
			if(this.keyboardType.equals(KeyboardMode.RECORDER)){
				if(!song.isEmpty()){
					
					new AlertDialog.Builder(this)
				    .setTitle("Update Song")
				    .setMessage("Would you like to CONTINUE your previous recording?")
				    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				            // Continuing checks the play toggle, which fires playSongListener when
				            // the song has verses.
				            checkPlaySongButton();
				            dialog.dismiss();
				        }
				     })
				    .setNegativeButton("Record New", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	GameState.resetIdle();
				        	// Only the verse list of the activity's song copy is cleared, after
				        	// GameState has been reset to idle.
				        	song.getVerseList().clear();
				        	  dialog.dismiss();
				        }
				     })
				    .setCancelable(false)
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show(); 

				}
			}
		}
	}
		

	/**
	 * Shows the intro overlay once per install, with GameState in tutorial mode and both the learn
	 * and playback services stopped. Closing the overlay through its exit button clears the stop
	 * flag and continues with promptContinueRecording.
	 */
	private void showIntroIfFirstTime() {
		if(!isFirstTime()){
			return;
		}
	
		GameState.setTutorialMode();
		LearnModeService.getInstance().stopPlayback();
		SongPlaybackService.getInstance().stopPlayback();

		final View intro = findViewById(R.id.intro);
		intro.setVisibility(View.VISIBLE);
		// bringToFront keeps the overlay above the keyboard, which is added earlier in the same
		// parent.
		intro.bringToFront();
		
		
		View.OnClickListener listener = new View.OnClickListener() {
	          public void onClick(View view) {
	              
	              // The overlay and its exit button share this listener, but only the exitIntro id
	              // is handled, so taps on the overlay background do nothing.
	              switch(view.getId()){
		              case R.id.exitIntro:
	            	  	Flags.stopRequested = false;
		             	intro.setVisibility(View.GONE);
		              	 promptContinueRecording();
		              
		            	break;
	              }
	          }};
	          
	          ((Button)intro.findViewById(R.id.exitIntro)).setOnClickListener(listener);
	          intro.setOnClickListener(listener);	  
	}

	/**
	 * Returns true only on the first call. It then stores false under this key in the activity's
	 * private preferences, so later calls and later launches return false.
	 */
	private boolean isFirstTime()
	{
	    final String IS_FIRST_TIME = "IsFirstTime_3";
	    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    boolean isFirstTime = preferences.getBoolean(IS_FIRST_TIME, true);
	    if (isFirstTime)
	    {
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putBoolean(IS_FIRST_TIME, false);
	        // commit writes synchronously, so the flag is already stored when this method returns.
	        editor.commit();
	    }
	    return isFirstTime;
	}
	
	/**
	 * Sets up the feature buttons for the current song, and song must be non-null here. Download
	 * and notes share a listener that looks up a product by the key in the view's tag. Rate and
	 * share use the shared dialog listeners. Paid songs without a subscription or purchase show
	 * only the unlock button.
	 */
	private void setupFeatureButtons() {
		View.OnClickListener listener = new View.OnClickListener() {
	          public void onClick(View view) {
	              
	        	  	songPlaybackService.stopPlayback();
	        		learnModeService.stopPlayback();
	        		
	        		final String key = (String) view.getTag();
					ProductDao.getInstance().getProduct(key, 
	        				new DoneCallback<Product>(){
								public void done(final Product product) {
									// An unknown key returns nothing and the click is ignored.
									if(product == null){
										return;
									}
									// The tag keys are expected to name Feature products, since
									// the cast would fail on any other Product.
									final Feature feature = (Feature) product;

									// A song that has already been bought runs the feature
									// directly, without the availability check.
									if(PurchaseCache.getInstance().hasPurchase(song.getId())){
											
										feature.getImplClass().execute(
						                 		new DoneCallback(){
													@Override
													public void done(Object result) {} }, 
									            	song.getId(), (Activity) PianoActivityAdmin.this);

									} else {										
										// check availability
										feature.isAvailable(new DoneCallback<Response>(){
											public void done(Response response) {
												
												// When availability fails, the purchase flow starts
												// at the PIANO_BUTTON screen tag, with the
												// response's listing-dialog flag switched off.
												if(response.isSuccess())
										        {
										        	if(song != null)
										        	{
										        		final String songId = song.getId();
										                feature.getImplClass().execute(
										                		new DoneCallback(){
																	@Override
																	public void done(Object result) {} }, 
													            	songId, (Activity) PianoActivityAdmin.this);
										            }
												} else {
													response.setListingDialog(false);
													PurchaseFlow.getInstance().startPurchase((Activity)PianoActivityAdmin.this,
															ScreenTag.PIANO_BUTTON,
															response,
															feature,
															new DoneCallback<Boolean>(){
																public void done(Boolean active) {
																}});
												}}});												
									}}});}};
		
		View download = findViewById(R.id.downloadFeature);
		View notes = findViewById(R.id.notesFeature);
		View rate = findViewById(R.id.rateFeature);
		View share = findViewById(R.id.shareFeature);
		View unlock = findViewById(R.id.unlockFeature);
		
		download.setOnClickListener(listener);
		notes.setOnClickListener(listener);
		rate.setOnClickListener(DialogListeners.rateSongClickListener(null, song.getId(), PianoActivityAdmin.this, false));
		share.setOnClickListener(DialogListeners.shareSongClickListener(null, song.getId(), PianoActivityAdmin.this, false));
		
		// Locked only if all three hold: the song type is not FREE, there is no active
		// subscription, and the song is not in the purchase cache.
		if(!song.getType().equals(Type.FREE) && 
				!ProductDao.getInstance().hasActiveSubscription() && 
				!PurchaseCache.getInstance().hasPurchase(song.getId())) {
			
			showLockedFeatures();
			 
			unlock.setOnClickListener(DialogListeners.shareSongClickListener(null, song.getId(), PianoActivityAdmin.this, false));
			// This is the listener that stays on the unlock button. It stops both services, then
			// runs the repository's purchase check for this song.
			unlock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					songPlaybackService.stopPlayback();
	        		learnModeService.stopPlayback();
					SongRepository.getInstance().checkAndPurchase(
	    					song,  
	    					PianoActivityAdmin.this,
	    					ScreenTag.PIANO_BUTTON,
	    					new DoneCallback<Boolean>() {
								public void done(Boolean purchased) {
									if(purchased){
										// The purchase callback may arrive off the main thread, so
										// the view changes and the feature sync are posted to the
										// UI thread.
										runOnUiThread(new Runnable(){
											public void run() {
												showUnlockedFeatures();
												FeatureSync.getInstance().sync(null, song.getId(), PianoActivityAdmin.this);
												
											}});}}});}});
		} else {
			showUnlockedFeatures();
		}
	}

	/**
	 * Mirror of showLockedFeatures: it hides the unlock layout and shows the four feature layouts.
	 */
	private void showUnlockedFeatures() {

		View download = findViewById(R.id.downloadFeatureLayout);
		View notes = findViewById(R.id.notesFeatureLayout);
		View rate = findViewById(R.id.rateFeatureLayout);
		View share = findViewById(R.id.shareFeatureLayout);
		View unlock = findViewById(R.id.unlockFeatureLayout);

		unlock.setVisibility(View.GONE);
		download.setVisibility(View.VISIBLE);
		notes.setVisibility(View.VISIBLE);
		rate.setVisibility(View.VISIBLE);
		share.setVisibility(View.VISIBLE);
	}

/**
 * Shows only the unlock layout and hides the four feature layouts that showUnlockedFeatures shows.
 */
private void showLockedFeatures() {
	
		View download = findViewById(R.id.downloadFeatureLayout);
		View notes = findViewById(R.id.notesFeatureLayout);
		View rate = findViewById(R.id.rateFeatureLayout);
		View share = findViewById(R.id.shareFeatureLayout);
		View unlock = findViewById(R.id.unlockFeatureLayout);

		unlock.setVisibility(View.VISIBLE);
		download.setVisibility(View.GONE);
		notes.setVisibility(View.GONE);
		rate.setVisibility(View.GONE);
		share.setVisibility(View.GONE);

	}

/**
 * Starts playback by checking the play toggle, which triggers playSongListener. The check is
 * posted to the UI thread because loadSong calls it from a background thread. It does nothing
 * without a song or with an empty verse list.
 */
private void checkPlaySongButton() {
	if(song != null  && !song.getVerseList().isEmpty()){	
		final ToggleButton playSongButton = findViewById(R.id.playSong);
		
			 runOnUiThread(new Runnable(){
				public void run() {
					playSongButton.setChecked(true);
				}});
	}
}
	/**
	 * Gives the record button one of two behaviours depending on keyboardType, which is read when
	 * the background task runs. loadSong calls this again after changing keyboardType, so the
	 * button follows the new mode.
	 */
	private void setupRecordButtons() {
		final Button recordButton = findViewById(R.id.record);
		final Button clearButton = findViewById(R.id.clearVerse);
		recordButton.setTag(Boolean.FALSE);
		

		BackgroundExecutor.getInstance().execute(new Runnable() {
	   		public void run() {			
			
			if(keyboardType.equals(KeyboardMode.RECORDER)){
			recordButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// In recorder mode, a click while IDLE starts recording and enables the clear
					// button at full opacity. In any other mode, the click stops recording and
					// greys the clear button out to half opacity.
					if (GameState.getMode() == PlayMode.IDLE) {
						recordingService.startRecording(song);
						clearButton.setEnabled(true);
						clearButton.setAlpha(1f);
					} else {
						recordingService.stopRecording();
						clearButton.setEnabled(false);
						clearButton.setAlpha(.5f);
					}
				}
			});
		} else {
			recordButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					LearnModeService.getInstance().stopPlayback();
					SongPlaybackService.getInstance().stopPlayback();
					
					// On the simple keyboard, the record button opens the song dialog and loads
					// the chosen song into recorder mode.
					SongDialogs.openSongDialog(PianoActivityAdmin.this, null, new DoneCallback<Song>(){
						public void done(Song song) {
							loadSong(song, KeyboardMode.RECORDER);
						}});
				}
			});
		}
			
		clearButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Clear acts only in two modes: in RECORD it drops the current verse buffer, and
				// in VALIDATION it sets the shared flag asking for the verse to be repeated. Every
				// other mode ignores it.
				switch (GameState.getMode()) {
				case RECORD:
					recordingService.clearVerse();
					return;
				case VALIDATION:
					Flags.repeatVerseRequested = true;
					PianoViewUtils.showFadingMessage(PianoActivityAdmin.this, "REPEATING VERSE");
					return;
				}
			}
		}); 
	   }});	
	}
	/**
	 * Loads a song in two parallel paths that share a lock. One path shows an interstitial ad, and
	 * the other fetches the song. If the ad callback reports true, it waits until the fetch has
	 * set song, then presses play. If it reports false, playback is not started automatically.
	 */
	public void loadSong(final Song selectedSong, final KeyboardMode mode) {
		final Object lock = new Object();
		
		        	 // Clearing song first is what the ad thread waits on; until the fetch sets it
		        	 // again, song stays null.
		        	 song = null;
	        	
				     BackgroundExecutor.getInstance().execute(new Runnable() {
						public void run() {					
				     			     		
				     		AppUtils.getInstance().showInterstitialAd(new DoneCallback<Boolean>(){
								    public void done(final Boolean show) {
								    	BackgroundExecutor.getInstance().execute(new Runnable() {
											public void run() {				    	
												if(show){
													// wait until the selected song has been loaded
													synchronized(lock){		
														try {
															// The loop re-checks song on every wake-up, so a
															// notify that happens before this thread waits
															// cannot block it. If the fetch takes 2.5 s,
															// "Loading..." is shown at about 0 s, 1 s and 2 s.
															while(song == null){
																PianoViewUtils.showTimedFadingMessage(PianoActivityAdmin.this, "Loading...", 1000, null);
																lock.wait(1000);
															}
															
															checkPlaySongButton();
														} catch(Exception e){
															e.printStackTrace();
														}
													}
												}
											}
								    	});
								    }});		
				    SongRepository.getInstance().getSong(selectedSong.getId(), 
				    		new DoneCallback<Song>(){
								 public void done(final Song song) {
									 BackgroundExecutor.getInstance().execute(new Runnable() {
										 public void run() {																	
									    	synchronized(lock){
									    		// Runs under the lock, so the waiting thread cannot
									    		// see song half set up. Both services are stopped
									    		// and GameState is reset before the new song is
									    		// stored.
									    		LearnModeService.getInstance().stopPlayback();
												SongPlaybackService.getInstance().stopPlayback();
												GameState.resetIdle();
												GameState.setSong(song);
									    		// GameState receives the fetched instance, and the
									    		// activity keeps a new Song built from it.
									    		PianoActivityAdmin.this.song = new Song(song);
									    		keyboardType = mode;
									    		
										    	songPlaybackService.stopPlayback();
										   		learnModeService.stopPlayback();
										   		// Re-wiring the record button has to follow the
										   		// keyboardType change on the line above it.
										   		setupRecordButtons();
										   
										   		// Wakes the ad thread if it is waiting; it then sees
										   		// a non-null song and leaves its loop.
										   		lock.notify();
										   		runOnUiThread(new Runnable(){
													public void run() {
														// Feature buttons touch views and read song, so they
														// are set up on the UI thread once song is set.
														setupFeatureButtons();
													}});
									    	}
										 }
									 });
								 }
							});
						}
				     });
	}
		
	/**
	 * Only writer of scrollIndex after its initial value of 4.
	 */
	public void setScrollIndex(int index){
		 this.scrollIndex = index;
	}

	@Override
	public void onBackPressed() {
		// On the recorder keyboard, back marks the current GameState song as PUBLISHED, saves it
		// without waiting for a result, and finishes. Otherwise it sets the shared stop flag
		// before the default back handling.
		if(keyboardType.equals(KeyboardMode.RECORDER)){
			GameState.getCurrentSong().setStatus(SongStatus.PUBLISHED.toString());
			SongRepository.getInstance().saveSong(GameState.getCurrentSong(), null);
			finish();
		} else {
			Flags.stopRequested = true;
			super.onBackPressed();
		}
	}
	 
	public void onClickHandler(View view) {
		
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	 }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The loading dialog is dismissed only on the landscape path below, either when there is
		// no song id or after the song fetch returns.
		super.onCreate(savedInstanceState);
		final Dialog loadingDialog = AppUtils.getInstance().showProgress("Loading...", this, false);
		loadingDialog.show();
		Flags.stopRequested = false;
		Intent intent = getIntent();
		final String songId = intent.getStringExtra("currentSongId");
		categoryId = intent.getStringExtra("currentCategoryId");
		GameState.setIdleMode();
			
		// The layout, keyboard and ads are set up only in landscape, and in portrait the loading
		// dialog stays up.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.admin_piano_activity_fullscreen);
			
			// The comparison ignores case, so "recorder" selects RECORDER. A missing extra gives
			// null, the comparison fails, and the keyboard is SIMPLE.
			if(KeyboardMode.RECORDER.toString().equalsIgnoreCase(intent.getStringExtra("keyboardType"))){
	    		keyboardType = KeyboardMode.RECORDER;	    	
			} else {
				keyboardType = KeyboardMode.SIMPLE;
			}
			
			// GameState gets the keyboard mode before initialize starts its background work.
			GameState.setKeyboardMode(keyboardType);
			initialize(new DoneCallback<Boolean>(){
					public void done(Boolean result) {
						
							runOnUiThread(new Runnable(){
								
								public void run() {
									// A null or empty song id leaves an empty keyboard and only
									// closes the loading dialog.
									if(songId == null || "".equalsIgnoreCase(songId)){
										if(loadingDialog.isShowing()){
											loadingDialog.dismiss();
										}
										return;
									}
									
									SongRepository.getInstance().getSong(songId,
											new DoneCallback<Song>() {
											@Override
											public void done(final Song song) {
												
																	// The intro check runs on every fetch result, even
																	// when the song came back null.
																	showIntroIfFirstTime();
																	
																	// A null song skips the copy, the continue prompt
																	// and the feature buttons, but the loading dialog is
																	// still dismissed.
																	if(song != null){
																		
																		PianoActivityAdmin.this.song = new Song(song);
																		promptContinueRecording();
																	
																		runOnUiThread(new Runnable(){
																			public void run() {
																				setupFeatureButtons();
																			}});
																	}
																	
																	if(loadingDialog.isShowing()){
																		loadingDialog.dismiss();
																	}
															}});}});}});
				
			// Ads are set up right after initialize is called, without waiting for its background
			// work or the song fetch.
			setupAds();
		}
	}

	@Override
	protected void onPause() {
		// A new StatisticsTask is created and executed on every pause, before the superclass
		// handles onPause.
		StatisticsTask task = new StatisticsTask();
		task.execute();
		
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Schedules the first run of mHideRunnable 100 ms after creation.
		scheduleHide(100);
	}

	@Override
	protected void onResume() {
		
		Log.i("","Resume");

		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns both toggles to unchecked and enabled, and clears the main text. The listeners are
	 * removed before setChecked(false) and attached again afterwards, so the reset does not call
	 * back into playSongListener or toggleListener and re-run their stop logic.
	 */
	public void resetControls(){
		((TextView) PianoActivityAdmin.this.findViewById(R.id.txMain)).setText("");
		// The verse number is redrawn both before and after the toggles are reset.
		PianoViewUtils.updateVerseNumber(PianoActivityAdmin.this);
		((ToggleButton)findViewById(R.id.toggleButton)).setOnCheckedChangeListener(null);
		((ToggleButton)findViewById(R.id.playSong)).setOnCheckedChangeListener(null);
		((ToggleButton)findViewById(R.id.toggleButton)).setChecked(false);
		((ToggleButton)findViewById(R.id.playSong)).setChecked(false);
		findViewById(R.id.toggleButton).setEnabled(true);
		findViewById(R.id.playSong).setEnabled(true);
		((ToggleButton)findViewById(R.id.toggleButton)).setOnCheckedChangeListener(toggleListener);
		((ToggleButton)findViewById(R.id.playSong)).setOnCheckedChangeListener(playSongListener);
		PianoViewUtils.updateVerseNumber(PianoActivityAdmin.this);
	}
	
	   /**
	    * Loads a newly built default AdRequest into the top banner and the bottom banner, calling
	    * MobileAds.initialize with string resources around the loads.
	    */
	   public void setupAds(){
			AdView topAd = findViewById(R.id.AdView1);
			AdView bottomAd = findViewById(R.id.AdView2);
	     
			MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
			AdRequest topAdRequest = new AdRequest.Builder().build();
			topAd.loadAd(topAdRequest) ;
			MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.piano_bottom_ad));
			AdRequest bottomAdRequest = new AdRequest.Builder().build();
			bottomAd.loadAd(bottomAdRequest) ;
			MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_verse_complete));
		}
}
