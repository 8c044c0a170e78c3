/*
 * Holds one app entry as plain fields with getters and setters. The only derived value is the
 * short title, which falls back to the full title. The class declares Parcelable and Serializable,
 * and a few parcel methods complete the type.
 */
package com.jallevex.apptray.dev.model.widget;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class App implements Parcelable, Serializable {

    String id;
    String title, openIn, vendor, imageLink, category, price, tagLine, shortTitle, trackingLink, bannerLink, impressionString;
    /**
     * Boxed Integer, so an unset grid position stays null rather than 0, unlike rating, which
     * defaults to 0.
     */
    Integer displayIndexX, displayIndexY;
    int rating;

    public String getImpressionString() { return impressionString; }
    public void setImpressionString(String impressionString) { this.impressionString = impressionString; }

    public String getBannerLink() { return bannerLink; }
    public void setBannerLink(String bannerLink) { this.bannerLink = bannerLink; }

    /**
     * StringUtils.isNotBlank counts null, empty and whitespace-only text as blank, so a shortTitle
     * of "  " returns title. If title is also null, the result is null.
     */
    public String getShortTitle() {
        if (StringUtils.isNotBlank(shortTitle))
            return shortTitle;
        return title;
    }
    public void setShortTitle(String shortTitle) { this.shortTitle = shortTitle; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }

    public String getTagLine() { return tagLine; }
    public void setTagLine(String tagLine) { this.tagLine = tagLine; }

    public String getTrackingLink() { return trackingLink; }
    public void setTrackingLink(String trackingLink) { this.trackingLink = trackingLink; }

    public int getRating() { return rating; }
    public void setRating(int rating) { this.rating = rating; }

    public String getId() { return id; }
    public void setId(String id) {
        this.id = id;
    }

    public Integer getDisplayIndexX() { return displayIndexX; }
    public void setDisplayIndexX(Integer displayIndexX) { this.displayIndexX = displayIndexX; }

    public Integer getDisplayIndexY() { return displayIndexY; }
    public void setDisplayIndexY(Integer displayIndexY) { this.displayIndexY = displayIndexY; }

    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }

    public String getOpenIn() { return openIn; }
    public void setOpenIn(String openIn) { this.openIn = openIn; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // nothing is written to the parcel
    }
}
