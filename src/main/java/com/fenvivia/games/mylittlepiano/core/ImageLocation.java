/*
 * Constants carry mutable, app-wide image paths; AppConfig.init sets the remote cache and local
 * files paths, and getCachePath reads the first back.
 */
package com.fenvivia.games.mylittlepiano.core;

public enum ImageLocation {
    THUMBNAIL,
    SPOTLIGHT;

    private String cachePath;

    private String filesPath;

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setFilesPath(String filesPath) {
        this.filesPath = filesPath;
    }

}
