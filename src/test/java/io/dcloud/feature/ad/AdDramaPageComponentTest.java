/*
 * Robolectric tests for AdDramaPageComponent, the Weex component that loads a drama home page for
 * an adpid. A WXSDKInstance with an event listener stands in for the page's script by recording
 * each fired event as a string, and a plain container supplies the host view. load() writes the
 * tag's attributes, calls setAdPid, runs the main looper, and reads the page back from the
 * fragment in the component's host view. The tests cover replacing the page, empty adpid, parsing
 * of lock, free and callback attributes, mapping SDK ad callbacks to script events, and silence
 * after destroy.
 */
package io.dcloud.feature.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.ad.drama.AdDramaPageComponent;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.v3.drama.DCDramaAdListener;
import io.dcloud.sdk.core.v3.drama.DCDramaHomePage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdDramaPageComponentTest {
    /**
     * Every event the component fires, in order, as "ref:type" plus its detail map when there are
     * params.
     */
    private final List<String> events = new ArrayList<>();
    private FragmentActivity activity;
    private WXSDKInstance instance;
    private WXVContainer<FrameLayout> root;
    private AdDramaPageComponent component;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        instance = new WXSDKInstance(activity);
        // The page's script: each event as ref:type and its detail.
        instance.setEventListener((ref, type, params) ->
                events.add(ref + ":" + type + (params == null ? "" : " " + params.get("detail"))));
        // A minimal container whose host view is a FrameLayout, so the component's view has a
        // parent to be added to.
        root = new WXVContainer<FrameLayout>(instance, null, new BasicComponentData("root")) {
            @Override
            protected FrameLayout initComponentHostView(Context context) {
                return new FrameLayout(context);
            }
        };
        root.createView();
        // Attaching the root's view to the activity puts the component's host view in a window,
        // which the loads in these tests wait on.
        activity.setContentView(root.getHostView());
        component = create();
    }

    private AdDramaPageComponent create() {
        // The component ref is "drama", which is why every recorded event starts with "drama:".
        AdDramaPageComponent c = new AdDramaPageComponent(instance, root, new BasicComponentData("drama"));
        c.createView();
        root.getHostView().addView(c.getHostView());
        return c;
    }

    /** Sets the tag's attributes, then adpid as the runtime does; returns the page shown in the host view. */
    @SuppressWarnings("deprecation")
    private DCDramaHomePage load(Object... attrs) {
        // Clearing first keeps attributes from an earlier load from leaking into this one.
        component.getAttrs().clear();
        // Arguments alternate name and value; values stay as given, so a test can pass a String or
        // an Integer.
        for (int i = 0; i < attrs.length; i += 2) component.getAttrs().put((String) attrs[i], attrs[i + 1]);
        // A call without an adpid attribute passes null.
        component.setAdPid((String) component.getAttrs().get("adpid"));
        idle();
        RelativeLayout host = component.getHostView();
        // No host view or no fragment gives null, which the tests read as "nothing loaded".
        android.app.Fragment fragment = host == null ? null : activity.getFragmentManager().findFragmentById(host.getId());
        return fragment == null ? null : ((DCDramaHomePage.PlaceholderFragment) fragment).getPage();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches how the detail map prints; for example detail(-5001, "广告位为空") gives "{code=-5001,
     * message=广告位为空}".
     */
    private static String detail(int code, String message) {
        return "{code=" + code + ", message=" + message + "}";
    }

    @Test
    public void adpidLoadsPageIntoHostViewAndFiresLoad() {
        DCDramaHomePage page = load("adpid", "a1");
        assertEquals("a1", page.getSlot().getAdpid());
        assertSame(component.getHostView(), page.getFragment().getView().getParent());
        assertEquals(List.of("drama:load"), events);

        // a new adpid replaces the page shown
        page = load("adpid", "a2");
        assertEquals("a2", page.getSlot().getAdpid());
        // The old page is removed rather than stacked: one child view and one fragment remain.
        assertEquals(1, component.getHostView().getChildCount());
        assertSame(component.getHostView(), page.getFragment().getView().getParent());
        assertEquals(List.of(page.getFragment()), activity.getFragmentManager().getFragments());
    }

    @Test
    public void emptyAdpidFiresErrorAndNoHostViewNeverLoads() {
        // An empty adpid loads nothing and fires one error with code -5001.
        assertNull(load("adpid", ""));
        assertEquals(List.of("drama:error " + detail(-5001, "广告位为空")), events);

        events.clear();
        // createView is never called, so there is no host view; loading then fires no event at
        // all.
        component = new AdDramaPageComponent(instance, root, new BasicComponentData("drama"));
        assertNull(load("adpid", "a1"));
        assertEquals(List.of(), events);
    }

    @Test
    public void lockAndFreeReachDramaConfig() {
        // The string "3" and the Integer 4 are both accepted.
        DCDramaHomePage page = load("adpid", "a", "lock", "3", "free", 4);
        assertEquals(3, page.getSlot().getDramaConfig().getLockCount());
        assertEquals(4, page.getSlot().getDramaConfig().getFreeCount());
        assertEquals(3, page.getLockCount());
        assertEquals(4, page.getFreeCount());

        DCloudAOLSlot.DramaConfig defaults = new DCloudAOLSlot.DramaConfig();
        // Non-numbers, zero and negatives all fall back to the DramaConfig defaults.
        page = load("adpid", "a", "lock", "abc", "free", "0");
        assertEquals(defaults.getLockCount(), page.getLockCount());
        assertEquals(defaults.getFreeCount(), page.getFreeCount());
        page = load("adpid", "a", "lock", "-2", "free", "x");
        assertEquals(defaults.getLockCount(), page.getSlot().getDramaConfig().getLockCount());
        assertEquals(defaults.getFreeCount(), page.getSlot().getDramaConfig().getFreeCount());
    }

    @Test
    public void urlCallbackGivesUserIdAndExtra() {
        // When both spellings are present, url-callback wins over urlCallback.
        DCDramaHomePage page = load("adpid", "a", "url-callback", "{\"userId\":\"u1\",\"extra\":\"e1\"}",
                "urlCallback", "{\"userId\":\"u9\"}");
        assertEquals("u1", page.getSlot().getUserId());
        assertEquals("e1", page.getSlot().getExtra());
        assertEquals(Map.of("userId", "u1", "extra", "e1"), page.getCallbackMap());

        // A missing extra is null on the slot but an empty string in the callback map.
        page = load("adpid", "a", "urlCallback", "{\"userId\":\"u2\"}");
        assertEquals("u2", page.getSlot().getUserId());
        assertNull(page.getSlot().getExtra());
        assertEquals(Map.of("userId", "u2", "extra", ""), page.getCallbackMap());

        // Text that is not JSON leaves no user id and an empty callback map.
        page = load("adpid", "a", "url-callback", "not json");
        assertNull(page.getSlot().getUserId());
        assertEquals(Map.of(), page.getCallbackMap());
    }

    @Test
    public void adCallbacksReachScriptAsEvents() throws Exception {
        DCDramaHomePage page = load("adpid", "a");
        events.clear();
        DCDramaAdListener ad = page.getDramaAdListener();
        // A close reports isEnded=true only when onReward came between its show and it; the show
        // after that starts again at false.
        ad.onShow();
        ad.onClick();
        ad.onClose();
        ad.onShow();
        ad.onReward(new JSONObject());
        ad.onClose();
        ad.onShow();
        ad.onClose();
        // Show errors, load failures and page load errors all become the same error event carrying
        // their code and message.
        ad.onShowError(7, "show failed");
        ad.onLoadFail(8, "load failed", null);
        page.getLoadListener().onError(9, "page failed");
        // Runs any main-looper tasks the events were posted as, so all of them are recorded before
        // the check.
        idle();
        assertEquals(List.of("drama:show", "drama:click", "drama:close {isEnded=false}",
                "drama:show", "drama:close {isEnded=true}", "drama:show", "drama:close {isEnded=false}",
                "drama:error " + detail(7, "show failed"), "drama:error " + detail(8, "load failed"),
                "drama:error " + detail(9, "page failed")), events);
    }

    @Test
    public void noEventAfterDestroy() {
        // destroyed while the loader's answer is pending (3 tasks: the new host view attached, its
        // post, the load), then while the page's post is pending (4)
        idle();
        for (int steps : new int[] {3, 4}) {
            AdDramaPageComponent loading = create();
            loading.setAdPid("a");
            // runOneTask advances exactly one posted task, stopping the load at the chosen point
            // before destroy.
            for (int i = 0; i < steps; i++) shadowOf(Looper.getMainLooper()).runOneTask();
            loading.destroy();
            idle();
        }
        DCDramaHomePage page = load("adpid", "a");
        component.destroy();
        idle();
        // Destroy also removes the page's fragment from the activity.
        assertEquals(List.of(), activity.getFragmentManager().getFragments());
        events.clear();
        // The page's listeners outlive the component; after destroy they must not reach the
        // script, and further loads return null and stay silent.
        page.getDramaAdListener().onShow();
        page.getDramaAdListener().onClose();
        page.getDramaAdListener().onLoadFail(8, "load failed", null);
        page.getLoadListener().onError(9, "page failed");
        assertNull(load("adpid", ""));
        assertNull(load("adpid", "b"));
        assertEquals(List.of(), events);
    }
}
