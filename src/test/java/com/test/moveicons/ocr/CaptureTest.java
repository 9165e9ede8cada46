/*
 * Robolectric tests following the capture entry from the panel: show with ratings, tap the icon,
 * click the entry, answer the consent request of CapturePermissionActivity, then start
 * CaptureService with the granted result. The helpers chain in that order, entry then consent then
 * granted, each leaving the next started activity or service for the step after it. After each
 * test the float session is closed.
 */
package com.test.moveicons.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.example.athree_easyFloat.easyFloatWXModule;
import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.taobao.weex.WXSDKInstance;
import com.test.moveicons.FloatSession;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** From the panel's capture entry through consent to the capture service, as far as Robolectric carries it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void permit() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void close() {
        FloatSession.close(app);
    }

    /** The panel's capture entry, after the page's show(options) and a tap on the icon. */
    private View entry(String ratings) throws InterruptedException {
        easyFloatWXModule module = new easyFloatWXModule();
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // Options carry one host hex, k1, plus whatever ratings text the test appends; the
        // callback is null because no answer is checked.
        module.show(JSON.parseObject("{\"season\":\"S15\",\"gamePlatform\":\"jcc\",\"hex\":[[\"k1\",\"珠光莲花\"]]" + ratings + "}"), null);
        // Polls up to 250 rounds of 20 ms for the icon, because it may appear only after the
        // session file thread posts back.
        for (int i = 0; i < 250 && EasyFloat.getFloatView("MainActivity") == null; i++) { Thread.sleep(20); idle(); }
        EasyFloat.getFloatView("MainActivity").findViewById(R.id.ivClose).performClick();
        idle();
        // Drains these starts so a later getNextStartedService sees only what the capture entry
        // starts.
        while (shadowOf(app).getNextStartedService() != null) { } // the session's keep-alive service
        return RecognitionTest.find("强化实时推荐").get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the entry and answers the consent screen it opens. */
    private Activity consent(int result, Intent data) throws InterruptedException {
        // Non-blank ratings make the entry visible, so the click opens the consent screen.
        entry(",\"augmentData\":\"{}\"").performClick();
        ActivityController<CapturePermissionActivity> controller =
                Robolectric.buildActivity(CapturePermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity activity = controller.get();
        // Answers the activity's request for result with the given code; it must finish whether
        // consent was given or refused.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
        assertTrue(activity.isFinishing());
        controller.destroy();
        return activity;
    }

    private ServiceController<CaptureService> granted() throws InterruptedException {
        consent(Activity.RESULT_OK, HostExample.grant());
        // The service is started from the intent the granted consent left, as start id 1.
        return Robolectric.buildService(CaptureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test public void entryStartsConsentThenForegroundCapture() throws Exception {
        CaptureService service = granted().get();
        assertEquals("强化识别已就绪", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(CaptureService.isRunning());
        boolean mirrored = false;
        // A virtual display with this name shows the screen mirror was set up.
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) mirrored |= display.getName().equals("augment-local");
        assertTrue(mirrored);
        // The first capture: the reader is attached to the mirror, and no frame comes under Robolectric.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5800));
        assertEquals(1, RecognitionTest.find("没有取得截图，请确认系统录屏授权仍有效。受保护画面可能无法截取。").size());
        assertTrue(EasyFloat.isShow("MainActivity"));
    }

    @Test public void refusedConsentLeavesToastAndNoService() throws Exception {
        consent(Activity.RESULT_CANCELED, null);
        assertEquals("未开启截图；悬浮窗仍可正常使用", ShadowToast.getTextOfLatestToast());
        // A refusal must leave only the toast, with no capture service started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void noRatingsNoEntryNoService() throws Exception {
        // With no ratings the entry is hidden, and clicking it anyway starts neither consent nor
        // service.
        View entry = entry("");
        assertEquals(View.GONE, entry.getVisibility());
        entry.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void notificationStopEndsService() throws Exception {
        ServiceController<CaptureService> controller = granted();
        assertTrue(CaptureService.isRunning());
        Notification.Action stop = shadowOf(controller.get()).getLastForegroundNotification().actions[0];
        assertEquals("停止截图", stop.title.toString());
        // The notification's first action carries the stop intent; delivering it as start 2 makes
        // the service stop itself, and destroying it clears isRunning and leaves the foreground
        // state.
        controller.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(CaptureService.isRunning());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
