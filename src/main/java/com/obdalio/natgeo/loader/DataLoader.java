package com.obdalio.natgeo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.ImageType;
import com.obdalio.natgeo.constant.Language;
import com.obdalio.natgeo.constant.PhotoType;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * Data loading class that handles data and image loading.
 */
public class DataLoader<P extends DataParser> {

    private static final String TAG = "DataLoader";
    private final Context context;
    private final Context glideContext;
    private final Language language;

    private FirebaseAuth mAuth;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private boolean loadedFromCache = true;
    private boolean backgroundTask = false;

    public DataLoader(Context context, Context glideContext) {
        this.context = context;
        this.glideContext = glideContext;
        this.language = Utils.getLanguage(context);
        this.mAuth = FirebaseAuth.getInstance();
    }

    /**
     * The count comes from the photo, not from the parsed data, so the two may differ.
     */
    private LoadedData newInstance(Bitmap bitmap, DataParser dataParser, Photo photo, boolean loadedFromCache) {
        return new LoadedData(photo, bitmap, dataParser, photo.getCount(), loadedFromCache);
    }

    /**
     * Coordinates the loading of the URLs contained within the passed Photo POJO. Loads data and
     * bitmap.
     *
     * @param photo Photo POJO that represents a UNIQUE photo
     * @return LoadedData class containing data loaded from the server
     */
    public LoadedData loadData(Photo photo) {

        Log.d(TAG, String.format("Starting data load. %s", photo));
        /*
         * Load data.
         */
        DataParser dataParser = loadJson(photo);
        if (dataParser == null) {
            Log.d(TAG, "Data load failed.");
            return null;
        }

        Log.d(TAG, "Loaded data successfully.");
        // The version from the data is copied onto the photo before image loading, and defaults to
        // 1 if absent; the photo's version feeds the image cache signature through Utils.
        photo.setVersion(dataParser.getVersion(1));

        Log.d(TAG, "Loading bmp.");
        /*
         * If data was loaded successfully, load the image.
         */
        Bitmap bitmap = loadImage(photo, dataParser);
        if (bitmap == null) {
            Log.d(TAG, "Bmp load failed.");
            return null;
        }
        // loadedFromCache is an instance field, set by loadImage, so it reflects only the most
        // recent image load on this loader.
        Log.d(TAG, String.format("Loaded data and bmp successfully. LoadedFromCache: %b", loadedFromCache));

        return newInstance(bitmap, dataParser, photo, loadedFromCache);
    }

    /**
     * Does the image loading for the passed Photo POJO. Tries the Glide cache first and, if the
     * image is not cached, loads it from the server with retries.
     *
     * @param photo The Photo POJO primary key of the photo to be loaded
     * @return Bitmap of the image, or null if it could not be loaded
     */
    private Bitmap loadImage(Photo photo, DataParser parser) {
        Log.d(TAG, "Starting image load.");
        Bitmap bitmap;

        ImageType imageType = ImageType.LARGE;

        /* If image is larger than 3000px in either dimension, load the medium image instead. */
        Point imageDims = parser.getImageDimensions(photo, imageType);
        // Falls back to MEDIUM only when a MEDIUM url exists; a 4000x2000 LARGE image with no
        // MEDIUM entry still loads as LARGE.
        if (imageDims != null && (imageDims.x > 3000 || imageDims.y > 3000) && parser.getImageUrl(photo, ImageType.MEDIUM) != null) {
            imageType = ImageType.MEDIUM;
        }

        GlideUrl thirdPartyImgUrl = Utils.getThirdPartyImageUrl(photo, parser, imageType);
        // A null third-party url means the app server url is used for both the cache lookup and
        // every download.
        GlideUrl imgUrl = Utils.getImageUrl(photo, mAuth.getUid(), imageType);

        try {
            /*
             * Try to load from cache first.
             */
            try {

                // The cache signature must match the one used on download below, or cached images
                // are never found.
                RequestOptions requestOptions = new RequestOptions()
                        .onlyRetrieveFromCache(true)
                        .signature(Utils.getImgCacheSignature(context, photo, imageType))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .disallowHardwareConfig();

                /*
                 * Background tasks wait longer on the cache.
                 */
                requestOptions.apply(RequestOptions.timeoutOf(isBackgroundTask() ? 30 * 1000 : 8 * 1000));

                bitmap = Glide.with(glideContext)
                        .asBitmap()
                        .load((thirdPartyImgUrl != null) ? thirdPartyImgUrl : imgUrl)
                        .apply(requestOptions).submit()
                        .get();


            } catch (InterruptedException e) {
                // An interrupt cancels the load: nothing is downloaded, and the interrupt is kept.
                Log.d(TAG, "Image load cancelled. Interrupted Exception");
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                /* A Glide exception means the file is not cached. Anything else is rethrown. */
                if (e.getCause() != null && e.getCause().getClass().equals(GlideException.class)) {
                    Log.d(TAG, "File is not in the cache. Glide Exception");
                    bitmap = null;
                } else {
                    crashlytics.setUserId(mAuth.getUid());
                    crashlytics.recordException(e);
                    Log.e(TAG, "Caught error while attempting to load image from cache.", e);
                    throw e;
                }
            }

            if (bitmap != null) {
                Log.d(TAG, "Successfully load image from cache.");
                loadedFromCache = true;
            } else {
                // Wifi-only is checked only after a cache miss, so background tasks can still use
                // cached images off wifi.
                if (isBackgroundTask() && Utils.isWifiDisconnected(context) && Utils.isSettingWifiOnly(context)) {
                    Log.d(TAG, "Device is not connected to wifi. Skipping background load task");
                    return null;
                }
                /*
                 * Attempt to download if was not in the cache. If bitmap exists, return it.
                 */
                Log.d(TAG, String.format("Attempting to load image from server. %s", photo));

                // Up to three download attempts; the loop always ends by break on success or by
                // throwing when attempts run out.
                int retryCount = 3;
                while (retryCount > 0) {
                    long startTime = System.currentTimeMillis();

                    /* The third party url is only tried on the first attempt. */
                    GlideUrl requestImg = (thirdPartyImgUrl != null && retryCount >= 3) ? thirdPartyImgUrl : imgUrl;
                    try {

                        RequestOptions requestOptions = new RequestOptions()
                                .signature(Utils.getImgCacheSignature(context, photo, imageType))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .disallowHardwareConfig();

                        // Download timeout: 10 s per attempt for background tasks, 3 s otherwise.
                        requestOptions.apply(RequestOptions.timeoutOf(isBackgroundTask() ? 10 * 1000 : 3 * 1000));

                        bitmap = Glide.with(glideContext)
                                .asBitmap()
                                .load(requestImg)
                                .apply(requestOptions).submit()
                                .get();

                        Log.d(TAG, "Successfully loaded image from server.");
                        loadedFromCache = false;
                        break;

                    } catch (Exception e) {

                        long endTime = System.currentTimeMillis();
                        double duration = (endTime - startTime) / 1000.0;
                        Log.w(TAG, String.format("Took %f seconds", duration));

                        crashlytics.setUserId(mAuth.getUid());
                        crashlytics.setCustomKey("userAgent", requestImg.getHeaders().get("User-Agent"));
                        crashlytics.setCustomKey("userId", mAuth.getUid());
                        crashlytics.setCustomKey("retries", retryCount);
                        crashlytics.setCustomKey("duration", duration);
                        crashlytics.setCustomKey("photo", photo.toString());

                        crashlytics.recordException(e);
                        // An ExecutionException triggers a security provider update before the
                        // next attempt.
                        if (e instanceof ExecutionException) {
                            try {
                                /*
                                 * Provide an updated security provider
                                 */
                                ProviderInstaller.installIfNeeded(context);
                            } catch (Exception e1) {
                                crashlytics.setUserId(mAuth.getUid());
                                crashlytics.setCustomKey("retries", retryCount);
                                // Records the provider install failure.
                                crashlytics.recordException(e1);
                            }
                        }

                        retryCount--;
                        // On the last failure the exception is replaced when no connection is
                        // detected, so reports separate offline from server errors.
                        if (retryCount == 0) {
                            if (!Utils.testConnection()) {
                                throw new Exception("Retries exhausted. No internet detected");
                            } else {
                                throw e;
                            }

                        }
                        Log.w(TAG, "RETRYING");
                    }
                }
            }
            return bitmap;
        } catch (Exception e) {
            crashlytics.setUserId(mAuth.getUid());
            crashlytics.setCustomKey("msg", "image_load_fail");
            crashlytics.recordException(e);
            Log.e(TAG, String.format("Failed to load image from server. Exception. Photo: %s", photo), e);
            return null;
        }
    }

    /**
     * Loads the JSON data from the cached data file or the data URL, and returns the parsed data.
     *
     * @param photo Photo POJO that represents a unique photo downloaded
     * @return P parsed photo data
     */
    private P loadJson(Photo photo) {

        final String dataUrl = Utils.getDataUrl(photo, language);
        Log.d(TAG, String.format("Starting data load. URL: %s", dataUrl));

        /*
         * Attempt to load data from the cached data file.
         */
        File dataFile = Utils.getDataFile(context, photo, language);
        // A cached file that fails to parse falls through to a fresh download, which then
        // overwrites it.
        if (dataFile.exists()) {
            try {
                Log.d(TAG, "Parsing JSON from cached data file.");
                P dataParser = getJsonFromInputStream(photo, new FileInputStream(dataFile));
                Log.d(TAG, "Successfully parsed JSON from cached data file.");
                return dataParser;
            } catch (JSONException | IOException e) {
                crashlytics.setUserId(mAuth.getUid());
                crashlytics.recordException(e);
                Log.w(TAG, "Failed to parse JSON from file.", e);
            }
        }

        /*
         * If the file could not be loaded from the cache, download it from the web.
         */
        Log.d(TAG, "Loading data from server.");
        // Offline and wifi-only checks come only after the cache attempt, so cached data is still
        // served without a network.
        if (!Utils.isOnline(context)) {
            Log.d(TAG, "Device is not online. Can't load data.");
            return null;
        }

        if (isBackgroundTask() && Utils.isWifiDisconnected(context) && Utils.isSettingWifiOnly(context)) {
            Log.d(TAG, "Device is not connected to wifi. Skipping background load task");
            return null;
        }

        /*
         * Load data from server.
         */
        P dataParser;
        try {
            HttpsURLConnection connection = Utils.getConnection(dataUrl, mAuth.getUid());

            /*
             * Process the response code.
             */
            if (connection.getResponseCode() == 200) {
                Log.d(TAG, "Received data from data load request.");

                /*
                 * If equal to 200, it is ok.
                 */
                dataParser = getJsonFromInputStream(photo, connection.getInputStream());
                Log.d(TAG, "Parsed JSON from data load request.");

            } else {
                /*
                 * If data not found return null
                 */
                Log.w(TAG, "Failed to load data. Not found status returned. Response code invalid.");
                return null;
            }
        } catch (IOException e) {
            crashlytics.setUserId(mAuth.getUid());
            if (!Utils.testConnection()) {
                crashlytics.log("Data load failed. No internet detected");
                Log.w(TAG, "Data load failed. No internet detected");

            } else {
                crashlytics.recordException(e);
                Log.e(TAG, "An error occurred while loading/parsing JSON data. IO Exception", e);
            }
            return null;
        } catch (JSONException e) {
            crashlytics.setUserId(mAuth.getUid());
            crashlytics.recordException(e);
            Log.e(TAG, "An error occurred while loading/parsing JSON data. JSON Exception", e);
            return null;
        }

        /*
         * If data was loaded successfully, save it.
         */
        try {
            // If saving fails the loaded data is discarded and null returned, even though it
            // parsed.
            saveFile(dataFile, dataParser);
        } catch (IOException e) {
            crashlytics.setUserId(mAuth.getUid());
            crashlytics.recordException(e);
            Log.d(TAG, "Failed to save data.", e);
            return null;
        }

        Log.d(TAG, "Successfully loaded data.");
        return dataParser;
    }

    /**
     * Chooses the parser by photo type; an unknown type throws UnsupportedOperationException,
     * which loadJson does not catch.
     */
    private P getJsonFromInputStream(Photo photo, InputStream inputStream) throws IOException, JSONException {
        P dataParser;
        String data = Utils.inputStreamToString(inputStream);

        if (photo.getType() == PhotoType.POTD) {
            dataParser = (P) new PotdDataParser(photo, data);
        } else if (photo.getType() == PhotoType.YS) {
            dataParser = (P) new YsDataParser(photo, data);
        } else if (photo.getType() == PhotoType.APOD) {
            dataParser = (P) new ApodDataParser(photo, data);
        } else {
            throw new UnsupportedOperationException("Unknown photo type.");
        }
        return dataParser;
    }

    /**
     * Saves the downloaded JSON to a file.
     */
    private void saveFile(File dataFile, P dataParser) throws IOException {
        Log.d(TAG, String.format("Saving JSON file. Filename: %s", dataFile.getName()));

        //noinspection ResultOfMethodCallIgnored
        dataFile.getParentFile().mkdirs();

        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(dataFile))) {
            // JSONObject.toString writes the parsed data back as compact JSON, which the cache
            // read path parses again.
            bufferedWriter.write(dataParser.toString());
            bufferedWriter.flush();
        }

        Log.d(TAG, "Successfully saved JSON file.");
    }

    /**
     * Whether this loader runs as a background task. Background tasks use longer timeouts and
     * respect the wifi-only setting.
     */
    boolean isBackgroundTask() {
        return backgroundTask;
    }

    public void setBackgroundTask(boolean backgroundTask) {
        this.backgroundTask = backgroundTask;
    }
}
