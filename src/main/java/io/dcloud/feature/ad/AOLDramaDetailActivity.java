/*
 * Shows a short-drama page's fragment full-screen in an activity of its own. open() puts only a
 * random UUID token in the Intent and keeps the page object in a static map under that token;
 * onCreate looks the token up and places the page's fragment in a black root container. The map
 * entry is dropped on back press, when a finishing activity is destroyed, or when the page has no
 * fragment. Every access to the shared map synchronizes on the map itself. Immersive window
 * settings are applied at creation and again each time the window regains focus.
 */
package io.dcloud.feature.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.dcloud.sdk.core.v3.drama.DCDramaPage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AOLDramaDetailActivity extends FragmentActivity {

    /**
     * Intent extra key that carries the session token from open() to onCreate().
     */
    private static final String EXTRA_SESSION_ID = "aol_drama_session_id";
    /**
     * Fixed id for the root container, set before the fragment transaction that targets it.
     */
    private static final int CONTAINER_ID = 230755586;
    /**
     * Maps each token to its page. An entry, and the page it holds, stays here until removeSession
     * is called for that token.
     */
    private static final Map<String, DCDramaPage> SESSIONS = new HashMap<>();

    /**
     * Null when the launching Intent has no token; getSession and removeSession treat null as "no
     * session".
     */
    private String sessionId;

    /**
     * Does nothing if either argument is null; otherwise registers the page before starting the
     * activity, so onCreate can find it.
     */
    public static void open(Context context, DCDramaPage dramaPage) {
        if (context == null || dramaPage == null) {
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (SESSIONS) {
            SESSIONS.put(token, dramaPage);
        }
        Intent intent = new Intent(context, AOLDramaDetailActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, token);
        // Android requires FLAG_ACTIVITY_NEW_TASK when the activity is started from a context that
        // is not an Activity, such as the Application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersiveMode();

        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        container.setBackgroundColor(0xFF000000);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);

        // If the token is missing or unknown, the activity closes at once. Recreation after
        // process death is one such case, because the static map starts empty.
        sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        DCDramaPage dramaPage = getSession(sessionId);
        if (dramaPage == null) {
            finish();
            return;
        }

        Fragment fragment = dramaPage.getFragment();
        if (fragment == null) {
            // A page without a fragment can never be shown, so its entry is dropped before
            // finishing.
            removeSession(sessionId);
            finish();
            return;
        }

        // replace() swaps out any fragment already in the container, for example one the fragment
        // manager restored. commitAllowingStateLoss avoids an exception if state was already
        // saved.
        getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing() is false on a configuration-change restart, so the entry is kept for the
        // recreated instance.
        if (isFinishing()) {
            removeSession(sessionId);
        }
    }

    @Override
    public void onBackPressed() {
        // Removed before super finishes the activity; the later removal in onDestroy finds no key
        // and does nothing.
        removeSession(sessionId);
        super.onBackPressed();
    }

    private static DCDramaPage getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        synchronized (SESSIONS) {
            return SESSIONS.get(sessionId);
        }
    }

    private static void removeSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        synchronized (SESSIONS) {
            SESSIONS.remove(sessionId);
        }
    }

    /**
     * Sets up an edge-to-edge window with transparent system bars, a hidden navigation bar and a
     * visible status bar.
     */
    private void applyImmersiveMode() {
        Window window = getWindow();
        // Drops the window background so that only the black container paints behind the fragment.
        window.setBackgroundDrawable(null);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // Display cutout modes exist from API 28; SHORT_EDGES lets content extend into the cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        // Legacy visibility flags for older APIs. SYSTEM_UI_FLAG_FULLSCREEN is left out, so the
        // status bar stays visible.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // setDecorFitsSystemWindows and getInsetsController exist only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        window.setDecorFitsSystemWindows(false);
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) {
            return;
        }
        controller.show(WindowInsets.Type.statusBars());
        controller.hide(WindowInsets.Type.navigationBars());
        // With the navigation bar hidden, a swipe shows it only briefly.
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
