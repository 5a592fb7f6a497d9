/*
 * Checks DataLoader.loadData, run off the main thread, against the image service's request counts
 * per path prefix. The first test shows that data and image are fetched once and reused from cache
 * for the same type and count. It also shows that a new locale fetches only the data again, with
 * its lang parameter, and that changing cache_random_key invalidates both. The second test covers
 * the medium image for a wide photo, falling back to the data's image URL when the service URL
 * fails, and a null result for a count with no record.
 */
package com.obdalio.natgeo.loader;

import static com.obdalio.natgeo.loader.SummaryDataLoaderTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.component.Photo;
import com.obdalio.natgeo.constant.PhotoType;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DataLoaderTest extends AppTestBase {
    private static final String DATA = "/api/v1/data/by-count/", IMG = "/api/v1/img/by-count/";

    private LoadedData load(Photo photo) throws Exception {
        return offMain(() -> new DataLoader<>(context, context).loadData(photo));
    }

    private int requests(String prefix) throws Exception {
        return imageService().requestCount(prefix);
    }

    @Test
    public void loadsDataAndImageThenReadsBothFromCacheUntilTheKeyChanges() throws Exception {
        photo(YS, 3, "Lanterns", "Mei").version = 2;
        Photo photo = new Photo(PhotoType.YS, 3);
        LoadedData loaded = load(photo);
        assertEquals("Lanterns", loaded.getData().getTitle());
        // Loading writes the version from the fetched data into the Photo object that was passed
        // in.
        assertEquals(2, photo.getVersion());
        assertEquals(1200, loaded.getBmp().getWidth());
        // lastModified comes in seconds, which the JSON parser reads as an Integer.
        assertEquals(new DateTime(1600000000000L, DateTimeZone.UTC),
                new YsDataParser(photo, "{\"lastModified\":1600000000}").getLastModified());
        assertFalse(loaded.isLoadedFromCache());
        assertTrue(imageService().requests().contains(DATA + YS + "/3?lang=en"));

        // A new Photo with the same type and count still hits the cache, so the lookup does not
        // depend on the Photo instance.
        LoadedData again = load(new Photo(PhotoType.YS, 3));
        assertTrue(again.isLoadedFromCache());
        assertEquals("Mei", again.getData().getPhotographerName());
        assertEquals(1, requests(DATA));
        assertEquals(1, requests(IMG));

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            load(new Photo(PhotoType.YS, 3));
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(imageService().requests().contains(DATA + YS + "/3?lang=de"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("cache_random_key", 7).commit();
        assertFalse(load(new Photo(PhotoType.YS, 3)).isLoadedFromCache());
        // There are three data requests: the first load, the German one and the one after the key
        // change. Images count two because the German load still found its image in the cache.
        assertEquals(3, requests(DATA));
        assertEquals(2, requests(IMG));
    }

    @Test
    public void takesMediumForHugeImagesTheDataUrlFirstAndNullForMissingRecords() throws Exception {
        photo(APOD, 1, "Nebula", null).width = 4000;
        // A 4000-wide photo comes back 2000 wide, from a request for the medium image type.
        assertEquals(2000, load(new Photo(PhotoType.APOD, 1)).getBmp().getWidth());
        List<String> requests = imageService().requests();
        assertEquals(IMG + APOD + "/1?imgType=medium", requests.get(requests.size() - 1));

        // Data cached, image not, the service's own image URL unreachable: the data's URL serves.
        offMain(() -> { Glide.get(context).clearDiskCache(); return null; });
        idle(200);
        Glide.tearDown();
        System.setProperty("imgservice.url", "https://localhost:1");
        assertEquals(2000, load(new Photo(PhotoType.APOD, 1)).getBmp().getWidth());
        assertEquals(1, requests(DATA));
        assertEquals(2, requests(IMG));

        System.setProperty("imgservice.url", imageService().getBaseUrl());
        assertNull(load(new Photo(PhotoType.APOD, 9)));
    }
}
