/*
 * Fills a feature panel laid out as two rows of three tiles, one tile per title, either from a
 * product looked up by that title or, when none comes back, from a built-in Share, Help, Rate or
 * Play action. newInstance keeps the titles, click listener, activity and song on the new
 * fragment. onCreateView inflates the layout and passes it to bindFeatures, which asks ProductDao
 * for each title and binds a tile when that lookup's callback fires. Product tiles share the
 * caller's click listener and carry their product id as the view tag. Built-in tiles get their own
 * listeners built from currentSong and the activity.
 */
package com.fenvivia.games.mylittlepiano.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.data.ProductDao;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.dialogs.DialogListeners;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.models.Feature;
import com.fenvivia.games.mylittlepiano.models.Product;
import com.fenvivia.games.mylittlepiano.services.DeepLinkRouter;

import java.util.List;

public class FeatureFragment extends Fragment {
    /**
     * Order matters: a title's index picks its tile, with indexes 0 to 2 in the first row and
     * higher ones in the second row at index modulo 3.
     */
    private List<String> titles;
    private View.OnClickListener clickListener;
    /**
     * Song name passed to the share and rate listeners and put into the Play deep link.
     */
    private String currentSong;
    Activity activity;
    int startIndex = 1;

    /**
     * The values are kept only in fields set here, not in the arguments bundle, so they exist only
     * on an instance built through this method.
     */
    public final static FeatureFragment newInstance(List<String> titles, View.OnClickListener clickListener, Activity activity, String currentSong) {
        FeatureFragment fragment = new FeatureFragment();
        fragment.titles = titles;
        fragment.clickListener = clickListener;
        fragment.currentSong = currentSong;
        fragment.activity = activity;

        return fragment;
    }

    /**
     * Expects the inflated layout to already hold the tile children in both rows; this method
     * fills existing tiles and adds none.
     */
    private void bindFeatures(final View view, final LayoutInflater inflater) {
        final LinearLayout firstRow = view.findViewById(R.id.firstRow);
        final LinearLayout secondRow = view.findViewById(R.id.secondRow);
        firstRow.setWeightSum(3);
        firstRow.setWeightSum(3);

        for (int index = 0; index < titles.size(); index++) {
            // Each callback captures its own copy of the index, so lookups that finish in any
            // order still bind to the right tile.
            final int position = index;
            ProductDao.getInstance().getProduct(titles.get(position), new DoneCallback() {
                @Override
                public void done(Object result) {
                    bindProduct((Product) result);
                }

                private void bindProduct(Product result) {
                    if (result != null) {
                        // Any non-null product for these titles is cast to Feature; another
                        // Product subtype would throw ClassCastException here.
                        Feature feature = (Feature) result;
                        // Example: position 4 is not below 3, so it goes to secondRow child 4 % 3
                        // = 1, the middle tile of the second row.
                        View rowitem = position < 3 ? firstRow.getChildAt(position) : secondRow.getChildAt(position % 3);

                        ((TextView) rowitem.findViewById(R.id.pagerFeatureTitle)).setText(feature.getTitle());
                        // Glide.with(this fragment) ties the image request to the fragment's
                        // lifecycle.
                        Glide.with(FeatureFragment.this).load(feature.getImgUrl()).into(((ImageView) rowitem.findViewById(R.id.pagerFeatureImage)));
                        rowitem.setOnClickListener(clickListener);
                        // The product id as tag is how the shared clickListener can tell which
                        // product tile was tapped.
                        rowitem.setTag(feature.getProductId());
                    } else {
                        // No product for this title: fall back to a built-in action tile
                        LinearLayout parentLayout = position < 3 ? firstRow : secondRow;
                        View rowitem = parentLayout.getChildAt(position < 3 ? position : (position % 3));
                        View.OnClickListener listener = null;
                        // Matching is exact and case-sensitive against the title string.
                        switch (titles.get(position)) {
                            case "Share":
                                ((TextView) rowitem.findViewById(R.id.pagerFeatureTitle)).setText("Share");
                                ImageView shareImage = rowitem.findViewById(R.id.pagerFeatureImage);
                                shareImage.setImageResource(R.drawable.share);
                                shareImage.setColorFilter(Color.parseColor("#2683c2"), PorterDuff.Mode.SRC_ATOP);
                                listener = DialogListeners.shareSongClickListener(null, currentSong, activity, true);
                                break;
                            case "Help":
                                ((TextView) rowitem.findViewById(R.id.pagerFeatureTitle)).setText("Help");
                                ImageView helpImage = rowitem.findViewById(R.id.pagerFeatureImage);
                                helpImage.setImageResource(R.drawable.help);
                                helpImage.setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_ATOP);
                                listener = DialogListeners.tutorialClickListener(null, activity, true);
                                break;
                            case "Rate":
                                ((TextView) rowitem.findViewById(R.id.pagerFeatureTitle)).setText("Rate");
                                ImageView rateImage = rowitem.findViewById(R.id.pagerFeatureImage);
                                rateImage.setImageResource(R.drawable.star);
                                rateImage.setColorFilter(Color.parseColor("#79c226"), PorterDuff.Mode.SRC_ATOP);
                                listener = DialogListeners.rateSongClickListener(null, currentSong, activity, true);
                                break;
                            case "Play":
                                ((TextView) rowitem.findViewById(R.id.pagerFeatureTitle)).setText("Play");
                                ImageView playImage = rowitem.findViewById(R.id.pagerFeatureImage);
                                playImage.setImageResource(R.drawable.play);
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The progress dialog stays up while the deep link is
                                        // routed and is closed in the routing callback.
                                        final Dialog dialog = AppUtils.getInstance().showProgress("Loading...", activity, false);
                                        String linkText = activity.getString(R.string.deepLink);
                                        // The string resource holds a link template; each
                                        // "$currentSong" placeholder is replaced with the song
                                        // name.
                                        linkText = linkText.replace("$currentSong", currentSong);
                                        Uri linkUri = AppUtils.getInstance().toUri(linkText);
                                        // Navigation runs only when the link text turns into a
                                        // Uri.
                                        if (linkUri != null) {
                                            DeepLinkRouter.getInstance().navigate(linkUri, new DoneCallback<Boolean>() {
                                                @Override
                                                public void done(Boolean linkHandled) {
                                                    // The activity finishes whatever linkHandled says;
                                                    // the dialog is dismissed first only if it is still
                                                    // showing.
                                                    if (dialog.isShowing()) dialog.dismiss();
                                                    activity.finish();
                                                }
                                            }, null);
                                        }
                                    }
                                };
                                break;
                            default:
                                // Unknown title: the tile keeps the layout's default content and
                                // no listener is set.
                                return;
                        }
                        rowitem.setOnClickListener(listener);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.feature_fragment, container, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Tiles are bound before the view is returned, but product lookups may complete later and
        // fill tiles afterwards.
        bindFeatures(view, inflater);
        return view;
    }
}
