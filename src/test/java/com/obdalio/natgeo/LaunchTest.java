/*
 * Checks what the launcher opens. The launch intent must name an activity that ends resumed, with
 * a photo pager, a three-row navigation drawer whose first row is checked, and share and settings
 * items in the toolbar menu. Its two static helpers are also used by other tests.
 */
package com.obdalio.natgeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestBase {

    /** Starts the activity that the launcher intent names, as the launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch(android.content.Context context) throws Exception {
        // Resolves the activity from the package's launch intent instead of naming it, so the test
        // follows whichever activity is declared as the launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> klass = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(klass, intent).setup();
    }

    static Menu optionsMenu(Activity activity) {
        // The options menu is read from the toolbar that serves as the support action bar.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void launcherIntentOpensYourShotWithPagerDrawerAndMenu() throws Exception {
        Activity activity = launch(context).get();

        assertTrue(activity instanceof YSActivity);
        assertEquals(androidx.lifecycle.Lifecycle.State.RESUMED,
                ((androidx.appcompat.app.AppCompatActivity) activity).getLifecycle().getCurrentState());
        assertNotNull(activity.findViewById(R.id.pager));
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Row texts come from the nav_drawer_opts array; row 0 being checked marks the launched
        // screen as current.
        assertEquals(3, drawer.getAdapter().getCount());
        String[] rows = context.getResources().getStringArray(R.array.nav_drawer_opts);
        assertEquals(rows[0], drawer.getAdapter().getItem(0));
        assertEquals(0, drawer.getCheckedItemPosition());
        Menu menu = optionsMenu(activity);
        assertNotNull(menu.findItem(R.id.menu_share));
        assertNotNull(menu.findItem(R.id.menu_settings));
    }
}
