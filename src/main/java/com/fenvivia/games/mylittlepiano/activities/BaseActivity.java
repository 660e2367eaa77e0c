/*
 * Base class for the app's full-screen activities. Each gets a window with no title bar, and two
 * flags record whether it is resumed and whether it is visible. onCreate and onResume set both
 * flags; onPause clears only the resumed flag, while onStop and a back press clear both. Activity
 * results are routed by request code to the billing and sign-in singletons.
 */
package com.fenvivia.games.mylittlepiano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.fenvivia.games.mylittlepiano.services.AuthManager;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;

public abstract class BaseActivity extends AppCompatActivity {

	// Are we currently resumed?
	private boolean mResumed;

	/**
	 * Unlike mResumed, this flag survives onPause, so a paused activity that is still on screen
	 * reads true until onStop or a back press.
	 */
	protected boolean visible;

	public boolean getVisible() {
		return visible;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request codes other than 65, 100 and 9001 get only the superclass handling.
		switch (requestCode) {
		case 65:
			if (resultCode == RESULT_OK) {
				// Get the invitation IDs of all sent messages
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
				for (String id : ids) {
					Log.d("", "onActivityResult: sent invitation " + id);
				}
			}
			// For code 65 this runs whatever the result code, so billing still receives the result
			// when the invitation step does not return RESULT_OK.
			BillingManager.getInstance().handleActivityResult(
					requestCode, resultCode, data);
			break;

		case 100:
			BillingManager.getInstance().handleActivityResult(
					requestCode, resultCode, data);
			break;

		case 9001:
			AuthManager.getInstance().handleSignInResult(
					data);
			break;

		default:
			break;
		}
	}

	public boolean getResumed() {
		return mResumed;
	}

	@Override
	public void onBackPressed() {

		this.visible = false;
		this.mResumed = false;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Turn off the title bar to regain more screen real estate
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set the screen to be full screen, removing the clock and battery
		// display
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window feature and flags are set first because a title feature can only be requested
		// before content is added, and subclasses add content after this call returns.
		super.onCreate(savedInstanceState);
		mResumed = true;
		visible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.visible = true;
		mResumed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.visible = false;
		mResumed = false;
	}
}
