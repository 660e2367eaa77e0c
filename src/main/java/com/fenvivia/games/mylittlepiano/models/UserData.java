/*
 * Profile of one user as mapped from JSON. It holds identity and contact fields, the song ids
 * uploaded, shared and downloaded, per-song votes and ratings, and a free-form extra-info map. The
 * collections start empty, but the setters store whatever they are given, including null. The
 * getters hand out the live collections, so changes made by callers alter this object.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.core.AccountTier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserData {

    private String id;
    private String firebaseToken, email, phone, userName, profilePic;
    private String userType;
    private List<String> songsUploaded = new ArrayList<>(), songsShared = new ArrayList<>(), songsDownloaded = new ArrayList<>();
    private Map<String,String> songsVoted = new HashMap<>(), songsRated = new HashMap<>();
    private Map<String, String> extraInfo = new HashMap<>();

    public String getEmail() {

        return email;
    }

    /**
     * Returns null for a key that is not present.
     */
    public String getExtraInfo(String key) {

        return extraInfo.get(key);
    }

    public String getFirebaseToken() {

        return firebaseToken;
    }

    public String getId() {

        return id;
    }

    public String getPhone() {

        return phone;
    }

    public String getProfilePic() {

        return profilePic;
    }

    public List<String> getSongsDownloaded() {

        return songsDownloaded;
    }

    public Map<String, String> getSongsRated() {

        return songsRated;
    }

    public List<String> getSongsShared() {

        return songsShared;
    }

    public List<String> getSongsUploaded() {

        return songsUploaded;
    }

    public Map<String, String> getSongsVoted() {

        return songsVoted;
    }

    public String getUserName() {

        return userName;
    }

    /**
     * A null or empty user type reads as the string form of AccountTier.FREE.
     */
    public String getUserType() {

        if (userType == null || userType.isEmpty())
            return AccountTier.FREE.toString();

        return userType;
    }

    /**
     * Looks only at the extra-info map, not at the song collections.
     */
    public boolean isExtraInfoEmpty() {

        return extraInfo.isEmpty();
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {

        this.extraInfo = extraInfo;
    }

    public void setFirebaseToken(String firebaseToken) {

        this.firebaseToken = firebaseToken;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setPhone(String phone) {

        this.phone = phone;
    }

    public void setProfilePic(String profilePic) {

        this.profilePic = profilePic;
    }

    public void setSongsDownloaded(List<String> songsDownloaded) {

        this.songsDownloaded = songsDownloaded;
    }

    public void setSongsRated(Map<String, String> songsRated) {

        this.songsRated = songsRated;
    }

    public void setSongsShared(List<String> songsShared) {

        this.songsShared = songsShared;
    }

    public void setSongsUploaded(List<String> songsUploaded) {

        this.songsUploaded = songsUploaded;
    }

    public void setSongsVoted(Map<String, String> songsVoted) {

        this.songsVoted = songsVoted;
    }

    public void setUserName(String userName) {

        this.userName = userName;
    }

    public void setUserType(String userType) {

        this.userType = userType;
    }
}
