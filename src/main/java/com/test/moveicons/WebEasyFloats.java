package com.test.moveicons;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.test.moveicons.ocr.CapturePermissionActivity;

/** The web panel: an EasyFloat window tagged "WebEasyFloat" with the capture entry above the page. */
public class WebEasyFloats {
    public static final String TAG = "WebEasyFloat";
    private static final long RECOVERY_DELAY_MS = 500L;
    /** Runs the one retry after a failed creation; cancelRecovery drops it. */
    private static final Handler recovery = new Handler(Looper.getMainLooper());
    /** True from the panel's creation until it is dismissed. */
    public static boolean isExist;
    public static WebView webview;
    private static TextView captureEntry;

    /** show=true shows the panel, creating it on first use; show=false hides it. */
    public static void EasyFloatweb(Context context, boolean show) {
        // A newer request replaces a pending retry.
        cancelRecovery();
        EasyFloatweb(context, show, true);
    }

    private static void EasyFloatweb(Context context, boolean show, boolean retry) {
        if (!show) {
            EasyFloat.hide(TAG);
            return;
        }
        View panel = EasyFloat.getFloatView(TAG);
        if (panel != null) {
            EasyFloat.show(TAG);
            // Moves to the newly placed dialogX/dialogY, after layout as at creation.
            panel.post(() -> fit(panel));
            return;
        }
        EasyFloat.with(context)
                .setTag(TAG)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.DEFAULT)
                .setImmersionStatusBar(true)
                // The page scrolls under the finger, so the panel does not drag.
                .setDragEnable(false)
                .setGravity(Gravity.LEFT | Gravity.TOP, Constants.dialogX, Constants.dialogY)
                .setLayout(R.layout.float_web, view -> {
                    webview = view.findViewById(R.id.webview);
                    captureEntry = view.findViewById(R.id.tv_capture);
                    captureEntry.setOnClickListener(click -> CapturePermissionActivity.request(click.getContext(), true));
                    refreshCaptureEntry();
                    WebViewUtils.initIntent(webview, view.findViewById(R.id.ll_container));
                })
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean isCreated, String msg, View view) {
                        if (isCreated) {
                            isExist = true;
                            // After layout, when the panel has its size.
                            view.post(() -> fit(view));
                        } else if (retry) {
                            recovery.postDelayed(() -> EasyFloatweb(context, true, false), RECOVERY_DELAY_MS);
                        } else Log.e(TAG, "Panel creation failed: " + msg);
                    }

                    @Override
                    public void show(View view) {
                    }

                    @Override
                    public void hide(View view) {
                    }

                    @Override
                    public void dismiss() {
                        isExist = false;
                        webview = null;
                        captureEntry = null;
                    }

                    @Override
                    public void touchEvent(View view, MotionEvent event) {
                    }

                    @Override
                    public void drag(View view, MotionEvent event) {
                    }

                    @Override
                    public void dragEnd(View view) {
                    }
                })
                .show();
    }

    /** Keeps the panel, placed at dialogX/dialogY, on screen. */
    private static void fit(View panel) {
        int[] screen = ScreenUtils.getOverlaySize(panel);
        int[] bounds = FloatBounds.fit(Constants.dialogX, Constants.dialogY, panel.getWidth(), panel.getHeight(),
                screen[0], screen[1], 0, 0);
        EasyFloat.updateFloat(TAG, bounds[0], bounds[1]);
    }

    /** The capture entry shows only while there are augment ratings to match against. */
    public static void refreshCaptureEntry() {
        if (captureEntry != null) captureEntry.setVisibility(hasAugmentRatings() ? View.VISIBLE : View.GONE);
    }

    /** Presence, not content: a catalog whose ratings came out empty still counts. */
    public static boolean hasAugmentRatings() {
        return Constants.augmentData != null && !Constants.augmentData.trim().isEmpty();
    }

    /** Drops a pending retry, so a closed session never brings the panel back. */
    public static void cancelRecovery() {
        recovery.removeCallbacksAndMessages(null);
    }
}
