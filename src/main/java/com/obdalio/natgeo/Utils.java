/*
 * Gathers the static helpers that the rest of the app shares. It builds image-service URLs and
 * request headers for photos, picks cache file names and Glide cache keys, formats and parses
 * dates, reads preferences such as language and photo sources, checks network state, and measures
 * the screen. The URL builders and the cache keys both take the type code and the count from a
 * Photo, so a photo is named the same way in requests and in the cache. Cache file names and image
 * signatures also include a randomizer read from the default preferences, so changing that stored
 * value makes every earlier cache entry unreachable.
 */
package com.obdalio.natgeo;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.signature.ObjectKey;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.Constants;
import com.obdalio.natgeo.constant.ImageType;
import com.obdalio.natgeo.constant.Language;
import com.obdalio.natgeo.constant.PhotoType;
import com.obdalio.natgeo.constant.UserAgent;
import com.obdalio.natgeo.loader.DataParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

@SuppressWarnings("SameParameterValue")
public class Utils {
    private static final String TAG = "Utils";


    /**
     * The imgservice.url system property points the image service URLs at another server.
     */
    private static String getImgServiceUrl() {
        // The built-in host is used when the property is unset, and every URL builder below calls
        // this on each use, so a changed property takes effect on the next URL built.
        return System.getProperty("imgservice.url", "https://imgservice.example");
    }

    /**
     * Both values are in milliseconds; getConnection applies them to the connect phase and the
     * read phase.
     */
    private static final int CONN_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 6000;

    /**
     * Returns true only when an active network exists and is connected or connecting; the logging
     * branch is for diagnostics and does not change the result.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            Log.d(TAG, "NetInfo: null");
        } else {
            Log.d(TAG, String.format("Reason: %s", activeNetworkInfo.getReason()));
            Log.d(TAG, String.format("Extra Info: %s", activeNetworkInfo.getExtraInfo()));
            Log.d(TAG, String.format("Detailed State: %s", activeNetworkInfo.getDetailedState().toString()));
            Log.d(TAG, String.format("State: %s", activeNetworkInfo.getState()));
            Log.d(TAG, String.format("Type: %s", activeNetworkInfo.getTypeName()));
            Log.d(TAG, String.format("SubType: %s", activeNetworkInfo.getSubtypeName()));
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean testConnection(){
        try{
            // Any lookup failure, including having no network, is caught below and reported as
            // false.
            InetAddress address = InetAddress.getByName("google.com");
            return !address.equals("");

        } catch (Exception e){
            return false;
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isWifiDisconnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // Mobile data or any other non-Wi-Fi network counts as disconnected, just as having no
        // network does.
        return (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isSettingWifiOnly(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so downloads are allowed on any network until the user turns this
        // setting on.
        return prefs.getBoolean("download_wifi_key", false);
    }

    static GlideUrl getImageUrl(Photo photo){
        // A null user means no User-ID header is sent, and the image type falls back to LARGE.
        return getImageUrl(photo, null);
    }

    public static GlideUrl getImageUrl(Photo photo, String user){
        return getImageUrl(photo, user, ImageType.LARGE);
    }

    public static GlideUrl getImageUrl(Photo photo, String user, ImageType imageType){
        // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale, so a count of 42
        // always appears as /42 in the path.
        String url = String.format(Locale.ENGLISH,
                getImgServiceUrl() + "/api/v1/img/by-count/%s/%d?imgType=%s",
                photo.getType().getCode(), photo.getCount(), imageType.getCode());
        // A fresh random User-Agent is picked on every call, and App-Version carries this build's
        // version code.
        LazyHeaders.Builder builder = new LazyHeaders.Builder()
                .addHeader("User-Agent", UserAgent.getRandomAgent())
                .addHeader("App-Version", String.valueOf(BuildConfig.VERSION_CODE))
                .addHeader("Accept", "image/jpeg");
        if (user != null){
            builder.addHeader("User-ID", user);
        }
        return new GlideUrl(url, builder.build());
    }

    public static GlideUrl getThirdPartyImageUrl(Photo photo, DataParser dataParser){
        return getThirdPartyImageUrl(photo, dataParser, ImageType.LARGE);
    }

    public static GlideUrl getThirdPartyImageUrl(Photo photo, DataParser dataParser, ImageType imageSize){
        // The parser decides the URL; null means it has none for this size, and the caller then
        // gets null instead of a GlideUrl.
        String url = dataParser.getImageUrl(photo, imageSize);
        if (url == null){
            return null;
        }
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        // Only POTD requests get the User-Agent and Accept headers; other types go out with an
        // empty header set.
        if (photo.getType().equals(PhotoType.POTD)){
            builder.addHeader("User-Agent", UserAgent.getRandomAgent())
                    .addHeader("Accept", "image/jpeg");
        }
        return new GlideUrl(url, builder.build());
    }

    public static String getDataUrl(Photo photo, Language language) {
        // Uses the same path shape as the image URL but under /data/, and the language code is its
        // only query parameter.
        return String.format(Locale.ENGLISH,
                getImgServiceUrl() + "/api/v1/data/by-count/%s/%d?lang=%s",
                photo.getType().getCode(),
                photo.getCount(),
                language.getCode()
        );
    }

    public static String getDateCountUrl(PhotoType photoType, DateTime date) {
        // The date goes into the path as yyyy-MM-dd via dateToString; unlike the other builders,
        // this format call passes no locale, so the default locale applies.
        return String.format(
                getImgServiceUrl() + "/api/v1/counts/%s/%s",
                photoType.getCode(),
                dateToString(date)
        );
    }

    public static String getAvatarUrl(Photo photo) {
        return String.format(
                Locale.ENGLISH,
                getImgServiceUrl() + "/api/v1/img/%s/%d?imgType=avatar",
                photo.getType().getCode(),
                photo.getCount()
        );
    }

    public static String getExternalUrl(Photo photo) {
        // The redirect path is shared with getNatGeoPhotographerUrl; only the field parameter
        // differs, page_url here and photographer_url there.
        return String.format(
                Locale.ENGLISH,
                getImgServiceUrl() + "/api/v1/redirect/by-count/%s/%d?field=page_url",
                photo.getType().getCode(),
                photo.getCount()
        );
    }

    public static String getNatGeoPhotographerUrl(Photo photo) {
        return String.format(
                Locale.ENGLISH,
                getImgServiceUrl() + "/api/v1/redirect/by-count/%s/%d?field=photographer_url",
                photo.getType().getCode(),
                photo.getCount()
        );
    }

    public static String getSummaryDataUrl(){
        return getImgServiceUrl() + "/api/v1/summary";
    }

    // Returns the latest POTD date.
    public static DateTime getPotdLatestDate(){
        DateTime now = DateTime.now(DateTimeZone.UTC);
        // If before 5AM UTC, assume current photo was set the day before.
        int minusDay = now.getHourOfDay()<5 ? 1 : 0;
        return now.minusDays(minusDay).withTimeAtStartOfDay();
    }

    // Creates date string in device locale format.
    public static String dateToStringLocal(Context context, DateTime date){
        // Style L- means a long date with the time part omitted.
        return dateToStringLocal(context, date, "L-");
    }

    // Creates date string in device locale format.
    public static String dateToStringLocal(Context context, DateTime date, String style){
        // Null in gives null out instead of throwing.
        if (date==null){
            return null;
        }

        Language lang = getLanguage(context);
        Locale locale = Locale.getDefault();

        String pattern = DateTimeFormat.patternForStyle(style,
                // Use UK locale to get dd/mm/yyyy if using English.
                lang.equals(Language.ENGLISH) ? Locale.UK : locale);
        return date.toString(DateTimeFormat.forPattern(pattern));
    }

    // Creates date string in yyyy-MM-dd format.
    public static String dateToString(DateTime date){
        if (date==null){
            return null;
        }
        return date.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
    }

    // Parses yyyy-MM-dd date string.
    public static DateTime stringToDate(String date){
        if (date==null)
            return null;

        try{
            // Tries a plain date first and, on failure, a date-time with an offset; if both fail,
            // the second IllegalArgumentException reaches the caller. Both parsers return the
            // result in UTC.
            return DateTime.parse(date, DateTimeFormat.forPattern("yyy-MM-dd").withZoneUTC());
        } catch (IllegalArgumentException e){
            // Parse with Strict ISO 8601 format.
            return DateTime.parse(date, DateTimeFormat
                    .forPattern("yyy-MM-dd'T'HH:mm:ssZZ")
                    .withZoneUTC()
            );
        }
    }

    private static long getCacheRandomizer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when nothing is stored; the value matters only as a part of file names and
        // cache keys.
        return prefs.getLong("cache_random_key", 0);
    }

    /**
     * The cache name includes DATA_FILE_VERSION, the photo version, the type, the language, the
     * count and the preference randomizer. Changing any of these makes a new file name, so older
     * cached JSON is no longer read.
     */
    public static File getDataFile(Context context, Photo photo, Language language) {
        long version = getCacheRandomizer(context);
        // This only builds a path; nothing here creates the json directory or the file.
        String dirPath = context.getCacheDir() + "/json/";
        // With DATA_FILE_VERSION 2, photo version 1, count 42 and randomizer 0, the name is
        // 2-1-<type>-<lang>-42-0.json, so a change in any part points to a different file.
        String filename = String.format(Locale.ENGLISH,
                "%d-%d-%s-%s-%d-%d.json",
                Constants.DATA_FILE_VERSION,
                photo.getVersion(),
                photo.getType().getCode(),
                language.getCode(),
                photo.getCount(),
                version
        );
        return new File(dirPath, filename);
    }

    public static File getSummaryDataFile(Context context) {
        long randomizer = Utils.getCacheRandomizer(context);
        String dirPath = context.getCacheDir() + "/json/";
        // Unlike the per-photo files, this name depends on neither photo nor language, so a single
        // summary file is shared until the version or the randomizer changes.
        String filename = String.format(Locale.ENGLISH,
                "%d-summary-data-%d.json",
                Constants.DATA_FILE_VERSION,
                randomizer
        );
        return new File(dirPath, filename);
    }

    /**
     * IMG_CACHE_VERSION leads the Glide signature key. Changing it, the photo version or the
     * randomizer invalidates every cached image for this key.
     */
    public static ObjectKey getImgCacheSignature(Context context, Photo photo, ImageType imageType){
        // imageType goes in through %s, so the key holds its toString value, whereas the URL uses
        // getCode.
        return new ObjectKey(String.format(
                Locale.ENGLISH,
                "img-%d-%s-%d-%s-%d-%d",
                Constants.IMG_CACHE_VERSION,
                photo.getType().getCode(),
                photo.getCount(),
                imageType,
                photo.getVersion(),
                Utils.getCacheRandomizer(context)
        ));
    }

    static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static Language getLanguage(Context context) {
        // First get locale from system.
        Language l = Language.get(getSystemLanguage());

        // If couldn't find language, set to default, which is English.
        // Then return so English is not changed.
        if (l == null) {
            Log.d(TAG, String.format("Using Language: %s", Language.ENGLISH));
            return Language.ENGLISH;
        }

        // Check if user overrides to use English.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useEnglish = prefs.getBoolean("use_english", false);
        if (useEnglish) {
            Log.d(TAG, String.format("Using Language: %s", Language.ENGLISH));
            return Language.ENGLISH;
        }

        Log.d(TAG, String.format("Using Language: %s", l));
        return l;
    }

    public static SharedPreferences getWidgetSharedPreferences(Context context, int appWidgetId){
        String name = getWidgetSharedPreferencesName(appWidgetId);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getWidgetSharedPreferencesName(int appWidgetId){
        // Each widget id gets its own preferences file; for example, id 7 gives widget_config_7.
        return String.format(Locale.getDefault(), "widget_config_%d", appWidgetId);
    }

    public static Point getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // From API 17, real metrics include the system bars; older versions try getRawWidth and
        // getRawHeight through reflection instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            size.set(metrics.widthPixels, metrics.heightPixels);
        } else {
            try{
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                int realWidth = (Integer) mGetRawW.invoke(display);
                int realHeight = (Integer) mGetRawH.invoke(display);
                size.set(realWidth, realHeight);
            } catch (Exception e){
                // Fall back to the display size without decorations.
                Log.w(TAG, "Failed to get screen dimensions.", e);
                display.getSize(size);
            }
        }
        return size;
    }

    public static Point getScaledDimension(Point source, Point bounds) {
        // Fits source inside bounds while keeping its aspect ratio: the side with the larger
        // source-to-bounds ratio is pinned to the bound. Source 4000x2000 in bounds 1000x1000
        // gives ratios 4 and 2, so the width is 1000 and the height is round(2000/4) = 500. A
        // smaller source is scaled up the same way.
        double widthRatio = source.x/(double)bounds.x;
        double heightRatio = source.y/(double)bounds.y;

        if (widthRatio > heightRatio){
            int resultX = bounds.x;
            int resultY = (int) Math.round(source.y/widthRatio);
            return new Point(resultX, resultY);
        } else {
            int resultX = (int) Math.round(source.x/heightRatio);
            int resultY = bounds.y;
            return new Point(resultX, resultY);
        }
    }

    public static Bitmap rotate(Bitmap source, int degrees) {
        // A null bitmap or zero degrees returns the same object; otherwise a new filtered bitmap
        // is made, whose width and height swap for 90 or 270 degrees.
        if (source != null && degrees != 0){
            Log.d(TAG, String.format("Rotating image. Degrees: %d", degrees));
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        return source;
    }

    public static Point getWallpaperDesiredDimensions(WallpaperManager wm) {
        // The width is at least 1.5 times the desired height. A desired 1080x1920 gives a width of
        // max(1080, 2880) = 2880 and a height of 1920.
        int w =  (int) Math.max(wm.getDesiredMinimumWidth(),  Math.round(wm.getDesiredMinimumHeight() * 1.5));
        int h = wm.getDesiredMinimumHeight();
        return new Point(w, h);
    }

    public static HttpsURLConnection getConnection(String url, String user) throws IOException {
        // A URL that is not https fails this cast with ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        if (user != null) {
            conn.setRequestProperty("User-ID", user);
        }
        conn.setRequestProperty("App-Version", String.valueOf(BuildConfig.VERSION_CODE));
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        // Connects before returning, so the caller only reads the response; a stalled server ends
        // in an IOException once a timeout passes.
        conn.connect();

        return conn;
    }

    public static String inputStreamToString(InputStream inputStream) throws IOException {
        // Decodes with the platform default charset; every line, including the last, ends with \n,
        // so CRLF input comes back with LF endings.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
        }
        reader.close();
        inputStream.close();
        return builder.toString();
    }

    static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        // Returns the theme's action bar height in pixels, or -1 when the theme does not resolve
        // actionBarSize.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data,
                    context.getResources().getDisplayMetrics());
        }
        return -1;
    }

    public static Set<PhotoType> getWidgetConfigSource(SharedPreferences prefs) {
        // A missing key gives an empty set; unknown codes and POTD are dropped, and duplicate
        // codes collapse into one type.
        Set<String> keys = prefs.getStringSet("widget_config_source", null);
        if (keys == null){
            keys = Collections.emptySet();
        }
        Set<PhotoType> photoTypes = new HashSet<>(keys.size());
        for (String s : keys) {
            PhotoType t = PhotoType.fromCode(s);
            // Exclude POTD.
            if (t != null && !t.equals(PhotoType.POTD)){
                photoTypes.add(t);
            }
        }
        return photoTypes;
    }

    public static Set<PhotoType> getWallpaperSource(SharedPreferences prefs) {
        // Filters the same way as getWidgetConfigSource, but reads the wallpaper_source key.
        Set<String> keys = prefs.getStringSet("wallpaper_source", null);
        if (keys == null){
            keys = Collections.emptySet();
        }
        Set<PhotoType> photoTypes = new HashSet<>(keys.size());
        for (String s : keys) {
            PhotoType t = PhotoType.fromCode(s);
            // Exclude POTD.
            if (t != null && !t.equals(PhotoType.POTD)){
                photoTypes.add(t);
            }
        }
        return photoTypes;
    }

}
