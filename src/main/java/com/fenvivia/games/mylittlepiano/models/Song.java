/*
 * Holds one song's metadata, its statistics and its notes grouped into verses, and is read from
 * and written to JSON through Jackson getters and setters. The play count, learn count and rating
 * are kept in fields. While a field is still zero, its getter parses a value from the statistics
 * list and stores it back into the field. The statistics list becomes a key-value map on the first
 * lookup, and that map is reused afterwards. The increment methods update the stored fields, and
 * getSongNotes and toString render the verses as text.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.state.GameState;
import com.fenvivia.games.mylittlepiano.core.SongStatus;
import com.fenvivia.games.mylittlepiano.data.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Song {

    // Properties
    private String id;
    private String name;
    private String album;
    private String artist;
    private String comment;
    private String language;
    private String releaseDate;
    private String createdByUserId, createdByUserName, createdByUserEmail;
    private String createdOn;
    private double price;
    private String currency;
    /**
     * A new song is published, free and right-handed unless JSON or a setter says otherwise.
     */
    private String status = SongStatus.PUBLISHED.toString();
    private String videoUrl;
    private Type type = Type.FREE;
    private Hand hand = Hand.RIGHT;

    private String visibility;
    private String statusInfo;
    private String version;
    /**
     * Key-value statistics behind the zero fallbacks of the rating and count getters.
     */
    private List<Statistics> statistics = new ArrayList<>();
    private long playCount, learnCount, ratingCount;
    private float currentRating;

    // Notes
    private List<Verse> verseList;

    /**
     * Stamps the creator id and email from the UserSession singleton and the creation time as
     * Date.toString text. Jackson also uses this constructor, so values in the JSON then overwrite
     * these stamps through the setters.
     */
    public Song() {

        verseList = new ArrayList<>();
        createdByUserId = UserSession.getInstance().getUserId();
        createdByUserEmail = UserSession.getInstance().getUserEmail();
        createdOn = new Date().toString();
    }

    /**
     * Copies the fields one by one. Verses are rebuilt as new Verse objects holding new note
     * lists, but the Note objects and the statistics list are shared with the source, so changing
     * one of them affects both songs. statsMap starts empty in the copy and is rebuilt from the
     * shared statistics on the first lookup.
     */
    public Song(Song song){

        id = song.getId();
        name = song.getName();
        album = song.getAlbum();
        artist = song.getArtist();
        language = song.getLanguage();
        releaseDate=  song.getReleaseDate();
        createdByUserId = song.getCreatedByUserId();
        createdByUserName = song.getCreatedByUserName();
        createdByUserEmail = song.getCreatedByUserEmail();
        createdOn = song.getCreatedOn();
        price = song.getPrice();
        currency =  song.getCurrency();
        status = song.getStatus();
        comment = song.getComment();
        videoUrl = song.getVideoUrl();
        statistics = song.getStatistics();

        visibility = song.getVisibility();
        status = song.getStatus();
        statusInfo = song.getStatusInfo();
        version = song.getVersion();
        hand = song.getHand();
        type = song.getType();

        playCount = song.getPlayCount();
        learnCount = song.getLearnCount();
        ratingCount = song.getRatingCount();
        currentRating = song.getCurrentRating();

        verseList = new ArrayList<>(song.getVerseList().size());

        for (Verse verse: song.getVerseList()){

            Verse verseCopy = new Verse();
            List<Note> noteList = new ArrayList<>();

            for (Note n: verse.getNoteList()){
                noteList.add(n);
            }

            verseCopy.setNoteList(noteList);
            verseList.add(verseCopy);
        }
    }

    /**
     * Turns a suffixed count into a number, e.g. "12K" becomes 12000. The text before the first K,
     * M or B is parsed as an int and multiplied by a thousand, a million or a billion, with the
     * suffixes checked in that order. Text with no suffix, a decimal such as "1.5K", or anything
     * that cannot be parsed yields 0.
     */
    private long convertToNum(String value){

        long finalValue=0;
        try {

            if (value.indexOf('K') > -1) {

                value = value.split("K")[0];
                finalValue = Integer.parseInt(value) * 1000L;

            } else if (value.indexOf('M') > -1) {

                value = value.split("M")[0];
                finalValue = Integer.parseInt(value) * 1000000L;

            } else if (value.indexOf('B') > -1) {

                value = value.split("B")[0];
                finalValue = Integer.parseInt(value) * 1000000000L;

            }

        }catch(Exception ignored){}
        return finalValue;

    }

    /**
     * An empty or missing statistic reaches convertToNum as "" and comes back as 0.
     */
    private long getStatsValueInLong(String key){

        return convertToNum(getStatsValue(key));
    }

    /**
     * Two songs are equal when their ids are equal; no other field takes part.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Song song = (Song) o;
        return id.equals(song.id);
    }

    public String getAlbum() {

        return album;
    }

    public String getArtist() {

        return artist;
    }

    public String getComment() {

        return comment;
    }

    public String getCreatedByUserEmail() {

        return createdByUserEmail;
    }

    public String getCreatedByUserId() {

        return createdByUserId;
    }

    public String getCreatedByUserName() {

        return createdByUserName;
    }

    public String getCreatedOn() {

        return createdOn;
    }

    public String getCurrency() {

        return currency;
    }

    /**
     * Cache of the statistics keyed by their key, filled once by getStatsValue. It is never
     * rebuilt, so a list set through setStatistics after the map was filled is not seen.
     */
    private Map<String, String> statsMap = new HashMap<>();

    /**
     * Returns the stored rating. When that is exactly 0, it parses the "rating" statistic and
     * keeps the result in the field. A rating statistic that is missing, empty or unparsable
     * leaves 0, and the lookup runs again on the next call.
     */
    public float getCurrentRating() {

        try {

            if (currentRating == 0) {

                // Fall back to the rating from the statistics
                String ratingStr = getStatsValue("rating");
                if (ratingStr != null && !ratingStr.equals(""))
                    currentRating = Float.valueOf(ratingStr);
            }

        }catch(Exception ignored){}

        return currentRating;
    }

    /**
     * Falls back to RIGHT when the field was set to null, for example by a JSON null.
     */
    public Hand getHand() {

        if (hand == null)
            return Hand.RIGHT;

        return hand;
    }

    public String getId() {

        return id;
    }

    public String getLanguage() {

        return language;
    }

    /**
     * Zero means not yet known. The learn_count statistic is parsed, so "3K" gives 3000, and the
     * result is cached in the field so that later increments build on it.
     */
    public long getLearnCount() {

        if (learnCount == 0){

            learnCount = getStatsValueInLong("learn_count");
        }
        return learnCount;
    }

    public String getName() {

        return name;
    }

    /**
     * Same zero fallback as getLearnCount, using the play_count statistic.
     */
    public long getPlayCount() {

        if (playCount == 0){

            playCount = getStatsValueInLong("play_count");
        }
        return playCount;
    }

    public double getPrice() {

        return price;
    }

    public long getRatingCount() {

        return ratingCount;
    }

    public String getReleaseDate() {

        return releaseDate;
    }

    /**
     * Returns one string per verse. Each string lists the key-down notes for the hand GameState
     * currently reports, with the last character of each note dropped and two tabs after it; notes
     * "C4" and "E4" give "C\t\tE\t\t". A verse with no matching notes adds an empty string.
     * JsonIgnore keeps this getter out of written JSON.
     */
    @JsonIgnore
    public ArrayList<String> getSongNotes() {

        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<String> verseNotes = new ArrayList<>();
        String currentNote;

        for (Verse verse : getVerseList()) {

            // The builder is reused across verses, so it is cleared at the start of each one.
            stringBuilder.setLength(0);

            for (Note n : verse.getNoteList()) {

                if (n.getEvent() == KeyboardEvent.DOWN && GameState.getHand().equals(n.getHand())) {

                    currentNote = n.getNote();
                    stringBuilder.append(currentNote.substring(0, currentNote.length() - 1) + "\t\t");
                }
            }

            verseNotes.add(stringBuilder.toString());
        }

        return verseNotes;
    }

    public List<Statistics> getStatistics() {

        return statistics;
    }

    /**
     * Fills statsMap from the statistics on any call that finds the map empty; with duplicate
     * keys, the later entry wins. A key that is not present gives "" rather than null.
     */
    public String getStatsValue(String key) {

        if (statsMap.isEmpty() && statistics != null) {

            for (Statistics stats : statistics)
                statsMap.put(stats.getKey(), stats.getValue());
        }

        return statsMap.containsKey(key) ? statsMap.get(key) : "";
    }

    public String getStatus() {

        return status;
    }

    public String getStatusInfo() {

        return statusInfo;
    }

    public Type getType() {

        if (type == null)
            return Type.FREE;

        return type;
    }

    public List<Verse> getVerseList() {

        return verseList;
    }

    public String getVersion() {

        return version;
    }

    public String getVideoUrl() {

        return videoUrl;
    }

    public String getVisibility() {

        return visibility;
    }

    /**
     * Hashes by id, as equals compares, so id must be non-null.
     */
    @Override
    public int hashCode() {

        return id.hashCode();
    }

    /**
     * Increments the stored field directly. Unlike getLearnCount, it does not consult the
     * statistics first.
     */
    public long incrementLearnCount() {
        return ++learnCount;

    }

    public long incrementPlayCount() {

        return ++playCount;

    }

    /**
     * Folds a new rating into the running mean by rebuilding the old total as mean times count and
     * dividing by the incremented count. For example, a mean of 4.0 over 3 ratings plus a 5 gives
     * 17 / 4 = 4.25. With no ratings yet, the new rating becomes the mean. It reads the stored
     * field, not the statistics fallback of getCurrentRating.
     */
    public float incrementRating(float newRating) {

        float totalRatingUpToNow = currentRating * ratingCount;
        currentRating = (totalRatingUpToNow + newRating) / ++ratingCount;

        return currentRating;
    }

    /**
     * True for a null or empty verse list. JsonIgnore stops Jackson writing it as an "empty"
     * property.
     */
    @JsonIgnore
    public boolean isEmpty() {

        if (verseList == null)
            return true;

        return verseList.isEmpty();
    }

    public void setAlbum(String album) {

        this.album = album;
    }

    public void setArtist(String artist) {

        this.artist = artist;
    }

    public void setComment(String comment) {

        this.comment = comment;
    }

    public void setCreatedByUserEmail(String createdByUserEmail) {

        this.createdByUserEmail = createdByUserEmail;
    }

    public void setCreatedByUserId(String createdByUserId) {

        this.createdByUserId = createdByUserId;
    }

    public void setCreatedByUserName(String createdByUserName) {

        this.createdByUserName = createdByUserName;
    }

    public void setCreatedOn(String createdOn) {

        this.createdOn = createdOn;
    }

    public void setCurrency(String currency) {

        this.currency = currency;
    }

    public void setCurrentRating(float currentRating) {

        this.currentRating = currentRating;
    }

    public void setHand(Hand hand) {

        this.hand = hand;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setLanguage(String language) {

        this.language = language;
    }

    public void setLearnCount(long learnCount) { this.learnCount = learnCount;

    }

    public void setName(String name) {

        this.name = name;
    }

    public void setPlayCount(long playCount) { this.playCount = playCount;

    }

    public void setPrice(double price) {

        this.price = price;
    }

    public void setRatingCount(long ratingCount) {

        this.ratingCount = ratingCount;
    }

    public void setReleaseDate(String releaseDate) {

        this.releaseDate = releaseDate;
    }

    public void setStatistics(List<Statistics> statistics) {

        this.statistics = statistics;
    }

    public void setStatus(String status) {

        this.status = status;
    }

    public void setStatusInfo(String statusInfo) {

        this.statusInfo = statusInfo;
    }

    public void setType(Type type) {

        this.type = type;
    }

    public void setVerseList(List<Verse> verseList) {

        this.verseList = verseList;
    }

    public void setVersion(String version) {

        this.version = version;
    }

    public void setVideoUrl(String videoUrl) {

        this.videoUrl = videoUrl;
    }

    public void setVisibility(String visibility) {

        this.visibility = visibility;
    }

    /**
     * Builds the upper-cased name, then each verse numbered from 1 with its key-down notes
     * separated by spaces, with blank lines between the blocks.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(name.toUpperCase());
        sb.append("\n \n");

        if (verseList != null) {

            int counter = 0;

            for (Verse v : verseList) {

                counter++;

                sb.append("Verse: " + counter);
                sb.append("\n");

                for (Note n : v.getNoteList()) {

                    if (n.getEvent() == KeyboardEvent.DOWN) {

                        sb.append(n.getNote());
                        sb.append(" ");
                    }
                }

                sb.append("\n \n");
            }
        }

        return sb.toString();
    }
}
