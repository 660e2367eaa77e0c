/*
 * Holds one song category read through Jackson, which skips unknown JSON keys: its ids, names, the
 * ordered song ids, a deeplink, a start position into that list, an image and a visibility flag.
 * Identity rests on catId alone, so two categories with the same id are equal whatever their songs
 * or titles.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {

    private String catId;
    private String categoryName;
    private String categoryTitle;
    /**
     * Starts empty rather than null, so setStartIndex can read its size before any song ids
     * arrive.
     */
    private List<String> songIds = new ArrayList<>();
    private String deeplink;
    private int startIndex;

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public List<String> getSongIds() {
        return songIds;
    }

    public void setSongIds(List<String> songIds) {
        this.songIds = songIds;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Clamps against the list held at call time, so the song ids need to be set first. With five
     * ids, -3 becomes 0, 9 becomes 4, and 3 stays 3.
     */
    public void setStartIndex(int startIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        } else if (startIndex > songIds.size()) {
            startIndex = songIds.size() - 1;
        }
        this.startIndex = startIndex;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private String imageUrl;


    /**
     * Defaults to true, so a category whose data carries no visible key stays visible.
     */
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        // Two null ids count as equal, matching the 0 that hashCode returns for a null id.
        return catId != null ? catId.equals(category.catId) : category.catId == null;
    }

    @Override
    public int hashCode() {
        return catId != null ? catId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Category{" +
                "catId='" + catId + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", categoryTitle='" + categoryTitle + '\'' +
                ", songIds=" + songIds +
                ", deeplink='" + deeplink + '\'' +
                ", startIndex=" + startIndex +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
