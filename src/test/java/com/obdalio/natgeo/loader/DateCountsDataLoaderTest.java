/*
 * Checks that a date's photo counts arrive as a list through the executor's callback. The list is
 * empty for a date with no photos, and the result is null on the main thread, on a server error or
 * offline.
 */
package com.obdalio.natgeo.loader;

import static com.obdalio.natgeo.loader.SummaryDataLoaderTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.constant.PhotoType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DateCountsDataLoaderTest extends AppTestBase {
    /**
     * A sentinel that tells a callback which has not yet run apart from one that delivered null.
     */
    private static final Object NONE = new Object();
    private static final DateTime DEC_2 = new DateTime(2026, 12, 2, 0, 0, DateTimeZone.UTC);

    /** Runs the executor and idles the main looper until its callback has run. */
    private Object counts(DateTime date) {
        AtomicReference<Object> result = new AtomicReference<>(NONE);
        new DateCountsDataLoaderExecutor(context, PhotoType.YS, date).executeAsync(result::set);
        waitFor("the counts callback", () -> result.get() != NONE);
        return result.get();
    }

    @Test
    public void executorGivesTheCountsOfADate() throws Exception {
        // Photo 2 takes photo 1's date, so both counts belong to the same day.
        photo(YS, 2, "b", "B").date = photo(YS, 1, "a", "A").date;
        assertEquals(Arrays.asList(1, 2), counts(DEC_2));
    }

    @Test
    public void noPhotosGiveAnEmptyListAndFailuresGiveNull() throws Exception {
        photo(YS, 1, "a", "A");
        assertEquals(Collections.emptyList(), counts(DEC_2.plusDays(1)));
        assertNull("main thread", new DateCountsDataLoader(context).loadData(PhotoType.YS, DEC_2));
        assertEquals(1, imageService().requestCount(""));
        imageService().setFailing(true);
        assertNull("server error", counts(DEC_2));
        imageService().setFailing(false);
        network(context, null);
        assertNull("offline", offMain(() -> new DateCountsDataLoader(context).loadData(PhotoType.YS, DEC_2)));
        // Two requests in all, for the empty date and the server error; the main-thread and
        // offline calls made none.
        assertEquals(2, imageService().requestCount(""));
    }
}
