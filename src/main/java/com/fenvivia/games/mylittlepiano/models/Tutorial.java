/*
 * Plain JSON-mapped holder for a tutorial video's URL, title, thumbnail URL and description, with
 * no logic beyond getters and setters.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tutorial {

    /**
     * All four values stay null until the setters or Jackson set them.
     */
    private String videoUrl, videoTitle;
    private String thumbnailUrl;
    private String videoDescription;

    public String getThumbnailUrl() {

        return thumbnailUrl;
    }

    public String getVideoDescription() {

        return videoDescription;
    }

    public String getVideoTitle() {

        return videoTitle;
    }

    public String getVideoUrl() {

        return videoUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {

        this.thumbnailUrl = thumbnailUrl;
    }

    public void setVideoDescription(String videoDescription) {

        this.videoDescription = videoDescription;
    }

    public void setVideoTitle(String videoTitle) {

        this.videoTitle = videoTitle;
    }

    public void setVideoUrl(String videoUrl) {

        this.videoUrl = videoUrl;
    }
}
