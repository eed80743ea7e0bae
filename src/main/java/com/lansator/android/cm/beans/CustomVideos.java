package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Custom Videos Java Bean Class.
 *
 */
public class CustomVideos {

    @Expose
    private String url;
    /**
     * A JSON key that is absent leaves its field null, since all three are Strings.
     */
    @SerializedName("when_shown")
    @Expose
    private String whenShown;
    @SerializedName("youtube_key")
    @Expose
    private String youtubeKey;

    /**
     *
     * @return
     * The url
     */
    public String getUrl() {
        return url;
    }

    /**
     *
     * @param url
     * The url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     *
     * @return
     * The whenShown
     */
    public String getWhenShown() {
        return whenShown;
    }

    /**
     *
     * @param whenShown
     * The when_shown
     */
    public void setWhenShown(String whenShown) {
        this.whenShown = whenShown;
    }

    /**
     *
     * @return
     * The youtubeKey
     */
    public String getYoutubeKey() {
        return youtubeKey;
    }

    /**
     *
     * @param youtubeKey
     * The youtube_key
     */
    public void setYoutubeKey(String youtubeKey) {
        this.youtubeKey = youtubeKey;
    }

}
