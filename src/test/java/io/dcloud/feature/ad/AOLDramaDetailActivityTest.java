/*
 * Robolectric tests for the drama detail activity: AOLDramaDetailActivity.open starts it for a
 * DCDramaPage, and the activity shows the page's fragment full screen. The Intent is taken from
 * the application shadow and then driven through a real activity lifecycle with
 * ActivityController. The tests check the start flags for activity and non-activity callers,
 * immersive window settings, survival across recreation, and that the session ends after back,
 * after finish and destroy, or when no page is present, so relaunching the same Intent finishes at
 * once.
 */
package io.dcloud.feature.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import io.dcloud.sdk.core.v3.drama.DCDramaAdListener;
import io.dcloud.sdk.core.v3.drama.DCDramaPage;
import io.dcloud.sdk.core.v3.drama.DCDramaPageLoaderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AOLDramaDetailActivityTest {
    /**
     * The id under which the activity's fragment manager is expected to hold the page fragment.
     */
    private static final int CONTAINER_ID = 230755586;

    private static DCDramaPage page(Fragment fragment) {
        // The fragment is the only part these tests use; the two listener setters ignore their
        // arguments.
        return new DCDramaPage() {
            public Fragment getFragment() { return fragment; }
            public void setLoadListener(DCDramaPageLoaderListener listener) { }
            public void setDramaAdListener(DCDramaAdListener listener) { }
        };
    }

    /** Opens the page from the given context and returns the Intent it started. */
    private static Intent open(Context context, DCDramaPage page) {
        AOLDramaDetailActivity.open(context, page);
        // open() returns nothing, so the started Intent is read back from the application's
        // shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ActivityController<AOLDramaDetailActivity> start(Intent intent) {
        // setup() drives create, start, post-create, resume and visible, so the window and
        // fragment are in place for the checks.
        return Robolectric.buildActivity(AOLDramaDetailActivity.class, intent).setup();
    }

    @Test
    public void openShowsPageFragmentFullScreen() {
        // Opened from an Activity, the Intent needs no FLAG_ACTIVITY_NEW_TASK; the next test
        // expects it when the caller is the Application.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fragment fragment = new Fragment();
        Intent intent = open(host, page(fragment));
        assertEquals(AOLDramaDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityController<AOLDramaDetailActivity> controller = start(intent);
        AOLDramaDetailActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertSame(fragment, activity.getFragmentManager().findFragmentById(CONTAINER_ID));
        // Navigation bar hidden and content laid out into the short-edge display cutout.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // a configuration change keeps the session: the new instance shows the page again
        controller.recreate();
        assertSame(fragment, controller.get().getFragmentManager().findFragmentById(CONTAINER_ID));
    }

    @Test
    public void backFinishingAndMissingPagesEndTheSession() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = open(app, page(new Fragment()));
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        AOLDramaDetailActivity activity = start(intent).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(start(intent).get().isFinishing());

        intent = open(app, page(new Fragment()));
        ActivityController<AOLDramaDetailActivity> controller = start(intent);
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(start(intent).get().isFinishing());

        assertTrue(start(open(app, page(null))).get().isFinishing());
        assertTrue(start(new Intent(app, AOLDramaDetailActivity.class)).get().isFinishing());
    }
}
