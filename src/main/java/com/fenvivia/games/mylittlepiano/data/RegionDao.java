/*
 * Holds the current region's settings, read from the Firebase "regions" node, and offers typed
 * getters that return the caller's default until a region is loaded. loadRegion returns the
 * current region when its enum matches; otherwise it reads that region once and makes it current.
 * observeRegions detects the region through AppUtils and attaches regionListener, which replaces
 * the current region on each change and calls regionCallback. init must run before either method.
 * regionListener calls regionCallback without a null check, so setRegionCallback must run before
 * regionListener's first event.
 */
package com.fenvivia.games.mylittlepiano.data;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fenvivia.games.mylittlepiano.listeners.DoneCallback;
import com.fenvivia.games.mylittlepiano.dialogs.AppUtils;
import com.fenvivia.games.mylittlepiano.models.Region;

public class RegionDao {
    private static RegionDao instance = new RegionDao();

    private Firebase regionsRef = null;

    private Region currentRegion;
    private DoneCallback<Region> regionCallback;
    private Firebase observedRegionRef;


    private RegionDao() {
    }

    public static RegionDao getInstance() {
        return instance;
    }

    /**
     * The default is returned when no region is loaded, when the key is missing, or when the value
     * won't parse. "12" gives 12; "abc" throws NumberFormatException, which is caught, so the
     * default is returned.
     */
    public int getIntProperty(String key, int defaultValue) {
        try {
            if (currentRegion != null && currentRegion.getProperties().containsKey(key))
                return Integer.parseInt(currentRegion.getProperties().get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Same fallback as getIntProperty, without parsing.
     */
    public String getStringProperty(String key, String defaultValue) {
        if (null != currentRegion && currentRegion.getProperties().containsKey(key))
            return currentRegion.getProperties().get(key);
        return defaultValue;
    }

    public void loadRegion(RegionEnum region, final DoneCallback<Region> callback) {
        // A match is answered synchronously from memory; a mismatch reads the server.
        if (this.currentRegion != null && region.equals(currentRegion.getRegionEnum())) {
            callback.done(currentRegion);
        } else {
            Firebase ref = regionsRef.child(region.toString());
            // A one-shot read; observeRegions keeps the observed region up to date.
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Region loadedRegion = dataSnapshot.getValue(Region.class);
                    // The node key, the enum's name such as "IN", becomes the region id.
                    loadedRegion.setRegionId(dataSnapshot.getKey());
                    // Whatever region loads here becomes current and is used by later property
                    // getters and loadRegion calls.
                    setCurrentRegion(loadedRegion);
                    callback.done(loadedRegion);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    Log.e("", firebaseError.getMessage());
                }
            });
        }
    }

    public void setRegionCallback(DoneCallback<Region> regionCallback) {
        this.regionCallback = regionCallback;
    }

    public void setCurrentRegion(Region currentRegion) {
        this.currentRegion = currentRegion;
    }

    public void init(String url) {
        regionsRef = new Firebase(url + "/regions/");
    }

    public Region getCurrentRegion() {
        return currentRegion;
    }

    private ValueEventListener regionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Each change replaces the current region wholesale and then notifies regionCallback.
            Region loadedRegion = dataSnapshot.getValue(Region.class);
            loadedRegion.setRegionId(dataSnapshot.getKey());
            setCurrentRegion(loadedRegion);
            regionCallback.done(loadedRegion);
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // do nothing.

        }
    };

    public void observeRegions() {
        AppUtils.getInstance().detectRegion(new DoneCallback<RegionEnum>() {
            @Override
            public void done(RegionEnum result) {
                // The reference is kept so stopObservingRegion can detach from the same node.
                observedRegionRef = regionsRef.child(result.toString());
                observedRegionRef.addValueEventListener(regionListener);
            }
        });
    }

    public void stopObservingRegion() {
        // The child observeRegions attached to, whichever region loadRegion made current since.
        if (observedRegionRef != null)
            observedRegionRef.removeEventListener(regionListener);
    }

    public enum RegionEnum {
        /**
         * Each constant's name, through toString, is the child key read under "regions".
         */
        IN, US;
    }

}
