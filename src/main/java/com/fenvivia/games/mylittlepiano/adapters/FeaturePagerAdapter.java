package com.fenvivia.games.mylittlepiano.adapters;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fenvivia.games.mylittlepiano.fragments.FeatureFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the pages built by setFeatures. Both getItem and getCount need setFeatures to have run
 * first.
 */
public class FeaturePagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    String currentSong;
    Activity activity;

    public FeaturePagerAdapter(FragmentManager fm, String currentSong, Activity activity) {
        super(fm);
        this.currentSong =  currentSong;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    // Splits the features into pages of at most six, one fragment per page
    public void setFeatures(List<String> features, View.OnClickListener onClickListener) {
        List<Fragment> fragmentList = new ArrayList<>();
        // remaining counts the features still left and drops by six for each page. For example, 13
        // features give pages of 6, 6 and 1, and an empty list gives no pages.
        int remaining = features.size();
        int i = 0;
        while (remaining > 0) {
            List<String> page = new ArrayList<>();
            int j = 0;
            while (j < 6 && i < features.size()) {
                page.add(features.get(i));
                j++;
                i++;
            }
            remaining -= 6;
            fragmentList.add(FeatureFragment.newInstance(page, onClickListener, activity ,currentSong));
        }
        fragments = fragmentList;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
