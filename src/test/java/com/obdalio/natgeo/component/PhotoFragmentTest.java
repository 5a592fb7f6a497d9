/*
 * Drives YSActivity against the image service from AppTestBase, seeding photos with photo(...), to
 * check two parts of a photo page. A failing service brings up the summary-load toast with the
 * loader view hidden. A single image that cannot be drawn shows a reload panel, and that panel
 * loads the photo once the image can be served. The more-info sheet fills one field per present
 * detail and formats numbers with units. Its rows open links through the service's redirect
 * endpoint or a geo URI, and every detail field is empty for a photo with no details.
 */
package com.obdalio.natgeo.component;

import static com.obdalio.natgeo.PhotoScreensTest.loaded;
import static com.obdalio.natgeo.PhotoScreensTest.served;
import static com.obdalio.natgeo.PhotoScreensTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.obdalio.imgservice.PhotoStore;
import com.obdalio.natgeo.AppTestBase;
import com.obdalio.natgeo.R;
import com.obdalio.natgeo.YSActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoFragmentTest extends AppTestBase {

    @Test
    public void failedLoadsShowToastOrReloadPanel() throws Exception {
        imageService().setFailing(true);
        Activity failed = Robolectric.buildActivity(YSActivity.class).setup().get();
        waitFor("summary toast", () -> ShadowToast.showedToast(context.getString(R.string.sumamry_data_load_fail)));
        assertEquals(View.GONE, failed.findViewById(R.id.summary_data_loader).getVisibility());
        // Failure is switched off before the next activity is built, so that only the drawing of
        // photo 2's image fails.
        imageService().setFailing(false);

        photo(YS, 1, "Old", "Ann").desc = "Desc";
        PhotoStore.Photo broken = photo(YS, 2, "New", "Bo");
        broken.desc = "Desc";
        broken.width = 0; // the stand-in cannot draw a 0-wide image, so it answers 500
        Activity activity = Robolectric.buildActivity(YSActivity.class).setup().get();
        View page = loaded(activity, 2, R.id.loadFailPanel);
        assertEquals(context.getString(R.string.img_load_fail_msg_fail), text(page, R.id.img_load_fail_msg));

        broken.width = 1200;
        page.findViewById(R.id.reloadBtn).performClick();
        // The loading panel shows as soon as reload is clicked, before the image has arrived.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals("New", text(loaded(activity, 2), R.id.title));
    }

    /**
     * Opens the more-info sheet for the page with the given count and returns the dialog's decor
     * view, so fields can be looked up by id. The latest dialog is taken, so an earlier sheet must
     * be dismissed first.
     */
    private static View moreInfo(Activity activity, int count) {
        loaded(activity, count).findViewById(R.id.moreInfoBtn).performClick();
        idle(200);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void moreInfoShowsPresentDetailsAndOpensTheirLinks() throws Exception {
        photo(YS, 1, null, null).desc = "Bare";
        PhotoStore.Photo full = photo(YS, 2, "Fox", "Ann");
        full.desc = "Desc";
        full.photographerLocation = "Oslo";
        full.location = "Paris, France";
        full.dateTaken = LocalDate.of(2026, 5, 1);
        full.camera = "Nikon D850";
        full.focalLength = 35;
        full.shutterSpeed = "1/250";
        full.aperture = 5.6;
        full.iso = 200;
        Activity activity = Robolectric.buildActivity(YSActivity.class).setup().get();

        View sheet = moreInfo(activity, 2);
        // texts and ids are parallel arrays matched by index, so both must keep the same order.
        // The entries show the formatting, such as focal length 35 as 35 mm and aperture 5.6 as
        // f/5.6.
        String[] texts = {"Ann", "Oslo", "Paris, France", "1 May 2026", "Nikon D850", "35 mm", "1/250", "f/5.6", "200",
            context.getString(R.string.natgeo_link)};
        int[] ids = {R.id.photographerName, R.id.photographerLocation, R.id.location, R.id.dateTaken, R.id.camera,
            R.id.focalLength, R.id.shutterSpeed, R.id.aperture, R.id.iso, R.id.externalLink};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(sheet, ids[i]));
        }
        waitFor("avatar", () -> served().contains("/api/v1/img/" + YS + "/2?imgType=avatar"));

        sheet.findViewById(R.id.cameraContainer).performClick();
        assertEquals(context.getString(R.string.cameraLbl), ShadowToast.getTextOfLatestToast());
        String redirect = imageService().getBaseUrl() + "/api/v1/redirect/by-count/" + YS + "/2?field=";
        sheet.findViewById(R.id.photographerContainer).performClick();
        assertEquals(redirect + "photographer_url", shadowOf(activity).getNextStartedActivity().getDataString());
        sheet.findViewById(R.id.locationContainer).performClick();
        // The location opens as a geo URI whose query is form-encoded, with the comma as %2C and
        // the space as +.
        assertEquals("geo:0,0?q=Paris%2C+France", shadowOf(activity).getNextStartedActivity().getDataString());
        sheet.findViewById(R.id.externalLinkContainer).performClick();
        assertEquals(redirect + "page_url", shadowOf(activity).getNextStartedActivity().getDataString());
        ShadowDialog.getLatestDialog().dismiss();

        View bare = moreInfo(activity, 1);
        // The loop stops before the last id, so the external link row is not held to being empty.
        for (int i = 0; i < ids.length - 1; i++) {
            assertNull(text(bare, ids[i]));
        }
    }
}
