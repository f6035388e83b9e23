package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK's UMMin: a WeChat mini program card to share: the fallback web
 * URL, title, description, thumbnail, the page path inside the mini program and the mini
 * program's id (user name).
 */
public class UMMin {

    private final String url;
    private String title;
    private String description;
    private UMImage thumb;
    private String path;
    private String userName;

    public UMMin(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
