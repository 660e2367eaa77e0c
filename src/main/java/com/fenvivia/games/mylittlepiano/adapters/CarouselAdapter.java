/*
 * Feeds a ViewPager with one banner page per top listing. setListings copies the listings into the
 * adapter's own list and notifies the pager. instantiateItem inflates a carousel_image page, loads
 * the listing image with Glide and adds the page to the container. Each page carries its deeplink
 * as its view tag, and a click reads the tag back and routes it through DeepLinkRouter with the
 * CAROUSEL screen tag.
 */
package com.fenvivia.games.mylittlepiano.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.core.ScreenTag;
import com.fenvivia.games.mylittlepiano.models.TopListing;
import com.fenvivia.games.mylittlepiano.services.DeepLinkRouter;

import java.util.ArrayList;
import java.util.List;

public class CarouselAdapter extends PagerAdapter {

    private List<TopListing> listings = new ArrayList<>();
    private Activity activity;

    public CarouselAdapter(Activity context) {
        super();
        activity = context;
    }

    @Override
    public int getCount() {
        return listings.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own views, since instantiateItem returns the inflated view as
        // the page object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.carousel_image, null);

        // The deeplink travels with the view so the click handler can route it
        itemView.setTag(listings.get(position).getDeeplink());

        TopListing topListing = listings.get(position);
        ImageView imageView = itemView.findViewById(R.id.listingBanner);
        imageView.setImageURI(null);

        Glide.with(activity).load(topListing.getImgUrl()).into(imageView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag set in instantiateItem is cast to Uri here, so getDeeplink must yield a
                // Uri or the cast fails when the page is clicked.
                Uri uri = (Uri) view.getTag();
                DeepLinkRouter deepLinkRouter = DeepLinkRouter.getInstance();
                deepLinkRouter.navigate(uri, new DoneCallback<Boolean>() {
                    @Override
                    public void done(Boolean success) {

                    }
                }, ScreenTag.CAROUSEL);
            }
        });

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so removing it from the container is
        // all the teardown a page needs.
        container.removeView((View) object);

    }

    /**
     * Copies rather than keeps the caller's list, so later changes to that list do not reach the
     * pager until setListings is called again.
     */
    public void setListings(List<TopListing> list) {
        listings.clear();
        listings.addAll(list);
        notifyDataSetChanged();
    }
}
