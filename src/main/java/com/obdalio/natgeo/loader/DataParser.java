package com.obdalio.natgeo.loader;

import android.graphics.Point;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.ImageType;

import java.text.DecimalFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject wrapper to represent any photo data returned by the server.
 */
public abstract class DataParser extends JSONObject {

    protected final Photo photo;

    public DataParser(Photo photo, String json) throws JSONException {
        super(json);
        this.photo = photo;
    }

    /**
     * Gets the url for the page containing the photo on the website.
     *
     * @return String URL
     */
    public String getPageUrl() {
        return getPageUrl(null);
    }

    /**
     * Gets the url for the page containing the photo on the website.
     *
     * @return String URL
     */
    public String getPageUrl(String defaultValue) {
        return (String) baseGet("pageUrl", defaultValue);
    }

    /**
     * The publish date of the photo.
     *
     * @return Date date of photo release
     */
    public DateTime getDate() {
        return getDate(null);
    }

    /**
     * The publish date of the photo.
     *
     * @return Date date of photo release
     */
    public DateTime getDate(DateTime defaultValue) {
        return baseGetDate("date", defaultValue);
    }

    /**
     * The count of the photo.
     *
     * @return int count of photo, -1 if none
     */
    public int getCount() {
        // The cast throws if "count" holds a non-integer number.
        return (int) baseGet("count", -1);
    }

    /**
     * The count of the photo.
     *
     * @return int count of photo
     */
    public int getCount(int defaultValue) {
        return (int) baseGet("count", defaultValue);
    }

    /**
     * The title of the photo
     *
     * @return String photo title
     */
    public String getTitle() {
        return getTitle(null);
    }

    /**
     * The title of the photo
     *
     * @return String photo title
     */
    public String getTitle(String defaultValue) {
        return (String) baseGet("title", defaultValue);
    }

    /**
     * The description of the photo.
     *
     * @return String photo description
     */
    public String getDesc() {
        return getDesc(null);
    }

    /**
     * The description of the photo.
     *
     * @return String photo description
     */
    public String getDesc(String defaultValue) {
        return (String) baseGet("desc", defaultValue);
    }

    /**
     * Name of photographer.
     *
     * @return String photographer name
     */
    public String getPhotographerName() {
        return getPhotographerName(null);
    }

    /**
     * Name of photographer.
     *
     * @return String photographer name
     */
    public String getPhotographerName(String defaultValue) {
        return (String) baseGet("photographerName", defaultValue);
    }

    /**
     * Location of photographer
     *
     * @return String photo location
     */
    public String getPhotographerLocation() {
        return getPhotographerLocation(null);
    }

    /**
     * Location of photographer
     *
     * @return String photo location
     */
    public String getPhotographerLocation(String defaultValue) {
        return (String) baseGet("photographerLocation", defaultValue);
    }

    /**
     * Country of photographer
     *
     * @return String photographer country
     */
    public String getPhotographerCountry() {
        return getPhotographerCountry(null);
    }

    /**
     * Country of photographer
     *
     * @return String photographer country
     */
    public String getPhotographerCountry(String defaultValue) {
        return (String) baseGet("photographerCountry", defaultValue);
    }

    /**
     * URL of photographer site
     *
     * @return String photographer url
     */
    public String getPhotographerUrl() {
        return getPhotographerUrl(null);
    }

    /**
     * URL of photographer site
     *
     * @return String photographer url
     */
    public String getPhotographerUrl(String defaultValue) {
        return (String) baseGet("photographerUrl", defaultValue);
    }

    /**
     * Date the photo was taken.
     *
     * @return DateTime date taken
     */
    public DateTime getDateTaken() {
        return getDateTaken(null);
    }

    /**
     * Date the photo was taken.
     *
     * @return DateTime date taken
     */
    public DateTime getDateTaken(DateTime defaultValue) {
        return baseGetDate("dateTaken", defaultValue);
    }

    /**
     * Date uploaded
     *
     * @return DateTime date uploaded
     */
    public DateTime getDateUploaded() {
        return getDateUploaded(null);
    }

    /**
     * Date uploaded
     *
     * @return DateTime date uploaded
     */
    public DateTime getDateUploaded(DateTime defaultValue) {
        return baseGetDate("dateUploaded", defaultValue);
    }

    /**
     * The place where the photo was taken.
     *
     * @return String location
     */
    public String getLocation() {
        return getLocation(null);
    }

    /**
     * The place where the photo was taken.
     *
     * @return String location
     */
    public String getLocation(String defaultValue) {
        return (String) baseGet("location", defaultValue);
    }

    /**
     * The camera used for the photo.
     *
     * @return String camera
     */
    public String getCamera() {
        return getCamera(null);
    }

    /**
     * The camera used for the photo.
     *
     * @return String camera
     */
    public String getCamera(String defaultValue) {
        return (String) baseGet("camera", defaultValue);
    }

    /**
     * The focal length in millimeters.
     *
     * @return Integer focal length with null for none
     */
    public Integer getFocalLength() {
        return getFocalLength(null);
    }

    /**
     * The focal length in millimeters.
     *
     * @return Integer focal length with null for none
     */
    public Integer getFocalLength(Integer defaultValue) {
        return (Integer) baseGet("focalLength", defaultValue);
    }

    /**
     * Gets the focal length String to display. Will be in the form: "%d mm"
     *
     * @param focalLength Focal length integer
     * @return String focal length, or null if none.
     */
    public String getFocalLengthDisplayString(Integer focalLength) {
        return (focalLength == null) ? null : String.format(Locale.ENGLISH, "%d mm", focalLength);
    }

    /**
     * Shutter Speed of photo.
     *
     * @return String shutter speed with null for none
     */
    public String getShutterSpeed() {
        return getShutterSpeed(null);
    }

    /**
     * Shutter Speed of photo.
     *
     * @return String shutter speed with null for none
     */
    public String getShutterSpeed(String defaultValue) {
        return (String) baseGet("shutterSpeed", defaultValue);
    }

    /**
     * The aperture or f-stop for the photo. The x of the fStop value f/x.
     *
     * @return Double Aperture of the photo
     */
    public Double getAperture() {
        return getAperture(null);
    }

    /**
     * The aperture or f-stop for the photo. The x of the fStop value f/x.
     *
     * @return Double Aperture of the photo
     */
    public Double getAperture(Double defaultValue) {

        Object aperture = baseGet("aperture", defaultValue);

        /* Integer values are converted to Double */
        if (aperture != null && aperture instanceof Integer) {
            return (double) ((Integer) aperture);
        }
        return (Double) aperture;
    }

    /**
     * Gets the aperture String to display. Will be in the form: "f/x"
     *
     * @param aperture Aperture
     * @return Aperture String
     */
    public String getApertureDisplayString(Double aperture) {
        // At most one decimal: 5.6 shows as "f/5.6", 8.0 as "f/8".
        DecimalFormat df = new DecimalFormat("#.#");
        return (aperture == null) ? null : String.format("f/%s", df.format(aperture));
    }

    /**
     * ISO sensitivity of the photo.
     *
     * @return Integer ISO of photo
     */
    public Integer getIso() {
        return getIso(null);
    }

    /**
     * ISO sensitivity of the photo.
     *
     * @return Integer ISO of photo
     */
    public Integer getIso(Integer defaultValue) {
        return (Integer) baseGet("iso", defaultValue);
    }

    /**
     * Copyright of photo.
     *
     * @return String Copyright of photo
     */
    public String getCopyright() {
        return getCopyright(null);
    }

    /**
     * Copyright of photo.
     *
     * @return String Copyright of photo
     */
    public String getCopyright(String defaultValue) {
        return (String) baseGet("copyright", defaultValue);
    }

    /* Returns -1 if the data has no version */
    public Integer getVersion() {
        return getVersion(-1);
    }

    public Integer getVersion(Integer defaultValue) {
        return (Integer) baseGet("version", defaultValue);
    }

    /**
     * Whether the photo is a Your Shot photo.
     *
     * @return boolean yourShot flag
     */
    public boolean isYourShot() {
        return isYourShot(false);
    }

    /**
     * Whether the photo is a Your Shot photo.
     *
     * @return boolean yourShot flag
     */
    public boolean isYourShot(boolean defaultValue) {
        return (boolean) baseGet("yourShot", defaultValue);
    }

    /**
     * Gets the last modified date of the photo on the server.
     *
     * @return DateTime lastModified of photo
     */
    public DateTime getLastModified() {
        // The cast picks the Long overload; a null default gives null when the key is absent.
        return getLastModified((Long) null);
    }

    /**
     * Gets the last modified date of the photo on the server.
     *
     * @return DateTime lastModified of photo
     */
    public DateTime getLastModified(Long defaultValue) {
        Number lastModified = (Number) baseGet("lastModified", defaultValue);
        if (lastModified == null) return null;

        // lastModified is in seconds; 1600000000 becomes 1600000000000 ms in UTC. The parser
        // gives an Integer for values that fit one, so any number is read as a long.
        return new DateTime(lastModified.longValue() * 1000, DateTimeZone.UTC);
    }

    /**
     * Returns the image url for the passed image type.
     *
     * @param imgType an image type representing the possible photo sizes
     * @return String representing the image url
     */
    public String getImageUrl(Photo photo, ImageType imgType) {
        JSONObject imgs = (JSONObject) baseGet("imgs", null);
        if (imgs != null) {
            JSONObject img = imgs.optJSONObject(imgType.name());
            if (img != null) {
                return img.optString("url");
            }
        }
        return null;
    }

    /**
     * Returns the size of the image for the passed image type.
     *
     * @return Image size, or -1 if none
     */
    public int getImageSize(Photo photo, ImageType imgType) {
        JSONObject imgs = (JSONObject) baseGet("imgs", null);
        if (imgs != null) {
            JSONObject img = imgs.optJSONObject(imgType.name());
            if (img != null) {
                // Returns -1 when the entry exists without a size.
                return img.optInt("size", -1);
            }
        }
        return -1;
    }

    /**
     * Returns the image dimensions for the passed image type.
     *
     * @param imgType an image type representing the possible photo sizes
     * @return Point representing the image width and height
     */
    public Point getImageDimensions(Photo photo, ImageType imgType) {
        JSONObject imgs = (JSONObject) baseGet("imgs", null);
        if (imgs != null) {
            JSONObject img = imgs.optJSONObject(imgType.name());
            if (img != null) {
                // Missing width or height becomes 0.
                return new Point(img.optInt("width"), img.optInt("height"));
            }
        }
        return null;
    }

    /* Methods to get values from the json data */
    protected Object baseGet(String key, Object defaultValue) {
        // isNull is true for an absent key or JSON null, so both give the default.
        return (isNull(key)) ? defaultValue : opt(key);
    }

    protected DateTime baseGetDate(String key, DateTime defaultValue) {
        String sDate = (String) baseGet(key, null);
        // A missing date returns the default.
        return (sDate == null) ? defaultValue : Utils.stringToDate(sDate);
    }
}
