/*
 * Asks the user for screen-capture permission in a separate activity and hands the result to
 * CaptureService. A static flag stays set from the launch until this activity is destroyed, so
 * repeated calls do not stack prompts. If the service is already running, a request just triggers
 * a capture unless a new selection is forced.
 */
package com.test.moveicons.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.test.moveicons.WebEasyFloats;

public final class CapturePermissionActivity extends Activity {

    private static final int REQUEST_CODE = 100;
    /**
     * Set before startActivity and cleared in onDestroy or when the launch throws; it lives in
     * static state shared by all callers.
     */
    private static boolean requesting;

    public static void request(Context context, boolean run) {
        request(context, run, false);
    }

    public static void reselect(Context context) {
        request(context, true, true);
    }

    private static void request(Context context, boolean run, boolean forceSelect) {
        // Nothing happens until augment ratings are present, or while a prompt is already pending.
        if (!WebEasyFloats.hasAugmentRatings() || requesting) return;
        if (!forceSelect && CaptureService.isRunning()) {
            if (run) CaptureService.capture();
            return;
        }
        // Forcing a reselect stops the running service first, so the new grant starts a fresh one.
        if (forceSelect) CaptureService.stop(context);
        Intent intent = new Intent(context, CapturePermissionActivity.class)
                .putExtra("captureNow", run)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        requesting = true;
        try {
            context.startActivity(intent);
        } catch (RuntimeException exception) {
            requesting = false;
            Toast.makeText(context, "请返回 App 重新开启强化识别", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        requesting = true;
        // A recreated activity keeps its pending result, so it does not open a second system
        // prompt.
        if (state != null) return;
        try {
            MediaProjectionManager projection =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projection.createScreenCaptureIntent(), REQUEST_CODE);
        } catch (RuntimeException exception) {
            Toast.makeText(this, "无法打开系统截图授权，请返回 App 重试", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_CODE) {
            if (result == RESULT_OK && data != null && WebEasyFloats.hasAugmentRatings()) {
                Intent intent = new Intent(this, CaptureService.class)
                        .putExtra("grant", data)
                        .putExtra("captureNow", getIntent().getBooleanExtra("captureNow", false));
                // From API 26 on, the service has to be started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else {
                Toast.makeText(this, "未开启截图；悬浮窗仍可正常使用", Toast.LENGTH_SHORT).show();
            }
            // The activity finishes whether the grant was accepted or refused, and onDestroy then
            // clears the flag.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        requesting = false;
        super.onDestroy();
    }

}
