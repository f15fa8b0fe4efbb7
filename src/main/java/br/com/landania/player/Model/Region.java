package br.com.landania.player.Model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one region of a layout. Annotated fields read "@"-prefixed JSON keys; the media
 * array has no annotation, so it maps by field name. Sizes and margins keep their fractions,
 * since RegionView multiplies them by MainActivity.constante.
 */
public class Region {

    @SerializedName("@id")
    private String id;

    @SerializedName("@width")
    private double width;

    @SerializedName("@height")
    private double height;

    @SerializedName("@top")
    private double top;

    @SerializedName("@left")
    private double left;

    @SerializedName("@right")
    private double right;

    @SerializedName("@bottom")
    private double bottom;

    private Media[] media;

    public String getId() {
        return id;
    }

    public Media[] getMedia() {
        return media;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getTop() {
        return top;
    }

    public double getLeft() {
        return left;
    }

    public double getRight() {
        return right;
    }

    public double getBottom() {
        return bottom;
    }
}
