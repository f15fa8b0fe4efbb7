/*
 * Describes one media item as Gson reads it from @-prefixed keys: its id, type, duration, link id,
 * owner, size, change stamp and cache flag. It also carries an Options object that holds scaling,
 * transparency and the source used to build the download address.
 */
package br.com.landania.player.Model;

import com.google.gson.annotations.SerializedName;

public class Media {

    @SerializedName("@userId")
    int userId;
    @SerializedName("@id")
    String id;
    @SerializedName("@type")
    String type;
    @SerializedName("@duration")
    int duration;
    @SerializedName("@lkid")
    int lkid;
    /**
     * When the JSON omits them, filesize and lastchange stay 0 and isCached stays 1, because Gson
     * keeps the initializers of the implicit no-argument constructor.
     */
    @SerializedName("@filesize")
    int filesize=0;
    @SerializedName("@lastchange")
    int lastchange=0;
    @SerializedName("@isCached")
    int isCached=1;

    Options options;

    /**
     * These are values to compare against getType(). The type field is a plain string and is not
     * limited to them.
     */
    public final static String TYPE_IMAGE = "image";
    public final static String TYPE_VIDEO = "video";
    public final static String TYPE_WEB = "webpage";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getLkid() {
        return lkid;
    }

    public void setLkid(int lkid) {
        this.lkid = lkid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Calls options.toString() directly, so options must be set before this runs. isCached is
        // not printed.
        return "Media{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                ", lkid=" + lkid +
                ", userId=" + userId +
                ", filesize=" + getFilesize() +
                ", lastchange=" + lastchange +
                ", options=" + options.toString() +
                '}';
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    /**
     * Returns the stored int flag as is, which starts at 1.
     */
    public int isCached() {
        return isCached;
    }

    public void setCached(int cached) {
        isCached = cached;
    }
}
