/*
 * Lets the user pick an action for one song, named by the "song" extra, on swipeable pages with a
 * dot indicator. Every page shares one click listener. The listener reads a product key from the
 * clicked view's tag, fetches the product from ProductDao and runs the feature's implementation,
 * which finishes this activity when it reports back. A song already in PurchaseCache runs at once;
 * otherwise the feature's availability check decides, and its response is always shown through
 * PurchaseFlow.
 */
package com.fenvivia.games.mylittlepiano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.adapters.FeaturePagerAdapter;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.FeatureKey;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.data.PurchaseCache;
import com.fenvivia.games.mylittlepiano.data.SongRepository;
import com.fenvivia.games.mylittlepiano.exceptions.ServiceException;
import com.fenvivia.games.mylittlepiano.billing.purchase.PurchaseFlow;
import com.fenvivia.games.mylittlepiano.models.Feature;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.models.Response;
import com.fenvivia.games.mylittlepiano.services.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

public class ToDoActivity extends FragmentActivity {

	private String songName;
	private ScreenTag callingTag;

	private View.OnClickListener createActionListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The plain tag holds the product key. The calling screen is stored under the
				// R.id.placeHolder key on the same view, which leaves the plain tag intact.
				final String productKey = (String) v.getTag();
				v.setTag(R.id.placeHolder, callingTag);

				ProductDao.getInstance().getProduct(productKey, new DoneCallback<Product>() {
					@Override
					public void done(Product product) {
						// The cast assumes the key resolves to a Feature; any other Product type
						// throws ClassCastException here.
						final Feature feature = (Feature) product;
						// The purchase lookup uses the song name, not the product key, so any
						// recorded purchase of this song skips the availability check for every
						// action.
						if (!PurchaseCache.getInstance().hasPurchase(
								songName)) {
							feature.isAvailable(new DoneCallback<Response>() {
								@Override
								public void done(Response response) {
									if (response.isSuccess()) {
										feature
												.getImplClass()
												.execute(
														new DoneCallback() {
															@Override
															public void done(Object result) {
																finish();
															}
														},
														songName, ToDoActivity.this);
									}
									// This runs whether or not the check succeeded, so the user
									// always sees the response; the callback ignores its result.
									response.setListingDialog(false);
									PurchaseFlow
											.getInstance()
											.showResult(ToDoActivity.this, callingTag,
													response,
													feature,
													new DoneCallback<Boolean>() {
														@Override
														public void done(
																Boolean args) {
														}
													});
								}
							});
						} else {
							feature
									.getImplClass()
									.execute(
											new DoneCallback() {
												@Override
												public void done(Object result) {
													finish();
												}
											},
											songName, ToDoActivity.this);
						}
					}
				});
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		// Only this code is forwarded to billing; any other result gets just the superclass
		// handling.
		case 100:
			BillingManager.getInstance().handleActivityResult(
					requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.what_todo_activity);
		ViewPager actionPager = findViewById(R.id.actionsToDo);
		songName = getIntent().getStringExtra("song");
		callingTag = (ScreenTag) getIntent().getSerializableExtra(
				"callingActivityTag");
		FeaturePagerAdapter pageAdapter = new FeaturePagerAdapter(
				getSupportFragmentManager(), songName, this);
		// List order is page order. "Play", "Rate", "Share" and "Help" are plain keys, not
		// FeatureKey keys.
		List<String> keys = new ArrayList<String>();
		keys.add("Play");
		keys.add(FeatureKey.DOWNLOAD_SONG_FEATURE.getKey());
		keys.add(FeatureKey.VIEW_NOTES.getKey());
		keys.add("Rate");
		keys.add("Share");
		keys.add("Help");
		// One listener serves all pages and tells them apart only by the tag on the clicked view.
		pageAdapter.setFeatures(keys, createActionListener());
		actionPager.setAdapter(pageAdapter);
		CirclePageIndicator circlePager = findViewById(R.id.indicator);
		circlePager.setViewPager(actionPager);
		// A ServiceException from the cache lookup is printed and the screen still opens.
		try {
			SongRepository.getInstance().getCachedSong(songName);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
