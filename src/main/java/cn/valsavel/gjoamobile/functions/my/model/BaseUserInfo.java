/*
 * Serializable row data for list items: a title, an optional subtitle, a drawable resource id and
 * a subtitle color string. Each constructor fills the first fields in that order, and fields it
 * skips stay null or 0.
 */
package cn.valsavel.gjoamobile.functions.my.model;

import java.io.Serializable;

public class BaseUserInfo implements Serializable {
    public String title;
    public String subtitle;
    public int imageId;
    public String subtitleColor;

    public BaseUserInfo(String title) {
        this.title = title;
    }

    public BaseUserInfo(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public BaseUserInfo(String title, String subtitle, int imageId) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageId = imageId;
    }

    public BaseUserInfo(String title, String subtitle, int imageId, String subtitleColor) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageId = imageId;
        this.subtitleColor = subtitleColor;
    }

    public BaseUserInfo() {
    }
}
