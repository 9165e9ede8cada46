/*
 * A Weex component that embeds a short-drama page's fragment in its RelativeLayout host view.
 * Setting adpid reads the lock, free and url-callback attributes into a DCloudAOLSlot. A task
 * posted on the host view then removes any earlier page and starts a DCDramaLoader. When the
 * service arrives, the component requests the home page, attaches that page's fragment to the host
 * view and fires "load". Failures from the loader, page and ad listener become "error" events
 * carrying a code and message; ad callbacks become show, click and close events posted through a
 * main-looper handler. destroy removes the fragment and clears the handler.
 */
package io.dcloud.feature.ad.drama;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.CSSConstants;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.layout.ContentBoxMeasurement;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.v3.drama.DCDramaAdListener;
import io.dcloud.sdk.core.v3.drama.DCDramaLoader;
import io.dcloud.sdk.core.v3.drama.DCDramaPage;
import io.dcloud.sdk.core.v3.drama.DCDramaPageLoadListener;
import io.dcloud.sdk.core.v3.drama.DCDramaPageLoaderListener;
import io.dcloud.sdk.core.v3.drama.DCDramaService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于加载短剧落地页组件
 */
public class AdDramaPageComponent extends WXComponent<RelativeLayout> implements DCDramaAdListener {

    /**
     * Cleared on each show and set by onReward; onClose reports it as isEnded.
     */
    private boolean isRewardArrived = false;

    /**
     * Loader for the latest adpid; replaced on each setAdPid and cleared in destroy.
     */
    private DCDramaLoader dramaPageLoader;

    /**
     * Fragment currently in the host view, tracked so that the next adpid or destroy can remove
     * it.
     */
    private Fragment dramaPageFragment;

    /**
     * Set to null in destroy; after that the error, show, click and close paths post nothing.
     */
    private Handler mainHandler;

    public AdDramaPageComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        mainHandler = new Handler(parent.getContext().getMainLooper());
        // When the style leaves width or height undefined, the component measures at full screen
        // width or full screen height.
        setContentBoxMeasurement(new ContentBoxMeasurement() {
            @Override
            public void measureInternal(float width, float height, int widthMeasureMode, int heightMeasureMode) {
                if ( CSSConstants.isUndefined(width) ) {
                    mMeasureWidth = WXViewUtils.getScreenWidth(AdDramaPageComponent.this.getInstance().getContext());
                }
                if ( CSSConstants.isUndefined(height) ) {
                    mMeasureHeight = WXViewUtils.getFullScreenHeight(AdDramaPageComponent.this.getInstance().getContext());
                }
            }

            @Override
            public void layoutBefore() {
            }

            @Override
            public void layoutAfter(float width, float height) {

            }
        });
    }

    @Override
    protected RelativeLayout initComponentHostView(@NonNull Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        // The fragment transaction finds its container by this id through getHostView().getId().
        layout.setId(View.generateViewId());
        return layout;
    }

    @WXComponentProp(name = "adpid")
    public void setAdPid(String pid) {
        // An empty adpid fires error -5001 and loads nothing.
        if (PdrUtil.isEmpty(pid)) {
            fireEvent(-5001, "广告位为空");
            return;
        }

        WXAttr attrs = getAttrs();

        DCloudAOLSlot.Builder builder = new DCloudAOLSlot.Builder().adpid(pid);
        DCloudAOLSlot.DramaConfig dramaConfig = new DCloudAOLSlot.DramaConfig();
        // Only a positive integer is applied. lock="5" gives setLockCount(5); "abc" fails to parse
        // and "0" is skipped, so the config keeps its default.
        if (attrs.containsKey("lock")) {
            try {
                int lockCount = Integer.parseInt(attrs.get("lock").toString());
                if (lockCount > 0) {
                    dramaConfig.setLockCount(lockCount);
                }
            } catch (Exception e) {

            }
        }

        if (attrs.containsKey("free")) {
            try {
                int freeCount = Integer.parseInt(attrs.get("free").toString());
                if (freeCount > 0) {
                    dramaConfig.setFreeCount(freeCount);
                }
            } catch (Exception e) {

            }
        }

        String urlCallbackJson = null;
        // If both spellings are present, "url-callback" wins.
        if (attrs.containsKey("url-callback")) {
            urlCallbackJson = attrs.get("url-callback").toString();
        } else if (attrs.containsKey("urlCallback")) {
            urlCallbackJson = attrs.get("urlCallback").toString();
        }

        // Stays empty when there is no callback attribute or its JSON fails to parse.
        Map<String, String> parsedCallbackMap = Collections.emptyMap();
        if (urlCallbackJson != null) {
            try {
                JSONObject json = new JSONObject(urlCallbackJson);
                // The map always gets both keys, with "" for absent ones, while the builder gets
                // only keys present. {"userId":"u1"} gives map {userId:u1, extra:""} and calls
                // only builder.userId("u1").
                Map<String, String> map = new HashMap<>(json.length());
                map.put("userId", json.optString("userId"));
                map.put("extra", json.optString("extra"));
                parsedCallbackMap = map;

                if (json.has("userId")) {
                    builder.userId(json.optString("userId"));
                }
                if (json.has("extra")) {
                    builder.extra(json.optString("extra"));
                }
            } catch (Exception e) {
                // ignore
            }
        }
        final Map<String, String> callbackMap = parsedCallbackMap;


        builder.setDramaConfig(dramaConfig);

        if (getHostView() != null) {
            // Runs later on the host view's queue, so the host view is checked again: the
            // component may be destroyed in between.
            getHostView().post( () -> {
                if (getHostView() != null) {

                    // Removes the previous page first, so only one page fragment occupies the
                    // host.
                    removeDramaPageFragment();
                    getHostView().removeAllViews();
                    // getContext() must be an Activity here and a FragmentActivity when the
                    // fragment is attached; otherwise the casts throw ClassCastException.
                    dramaPageLoader = new DCDramaLoader((Activity) getContext());
                    dramaPageLoader.load(builder.build(), new DCDramaPageLoadListener() {

                        @Override
                        public void onDramaPageLoad(@NonNull DCDramaService dramaService) {
                            // Destroyed while the page loaded: there is nothing to show it in,
                            // here or in the post below.
                            if (getHostView() == null) {
                                return;
                            }
                            // Free and lock counts come from the config, which holds defaults when
                            // the attributes were absent or invalid.
                            DCDramaPage dramaPage = dramaService.getDramaHomePage(dramaConfig.getFreeCount(), dramaConfig.getLockCount(), callbackMap);
                            dramaPage.setLoadListener(new DCDramaPageLoaderListener() {
                                @Override
                                public void onError(int code, String message) {
                                    fireEvent(code, message);
                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                            dramaPage.setDramaAdListener(AdDramaPageComponent.this);
                            Fragment pageFragment = dramaPage.getFragment();
                            if (pageFragment!=null){
                                // Attaching is posted again and rechecks the host view, because
                                // the component may be destroyed before it runs.
                                getHostView().post( () -> {
                                    if (getHostView() == null) {
                                        return;
                                    }
                                    // Recorded before the commit, so a following setAdPid or
                                    // destroy removes this fragment.
                                    dramaPageFragment = pageFragment;
                                    ((FragmentActivity) getContext())
                                            .getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(
                                                    getHostView().getId(), pageFragment
                                            )
                                            .commitAllowingStateLoss();
                                    // Fired directly rather than through mainHandler, and right
                                    // after the asynchronous commit is queued, so it can precede
                                    // the fragment's actual attachment.
                                    fireEvent("load");
                                });
                            } else {
                                // A page that has no fragment fires error -5051.
                                fireEvent(-5051, "广告加载异常，请稍后重试");
                            }
                        }

                        @Override
                        public void onError(int code, String message, JSONArray dramaPageInfoJson) {
                            fireEvent(code, message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds {detail:{code, message}} and posts it as an "error" event on the main looper; nothing
     * is posted once destroy has cleared the handler.
     */
    private void fireEvent(int code, String message) {

        Map<String, Object> params = new HashMap<>();
        Map<String, Object> details = new HashMap<>();
        details.put("code", code);
        details.put("message", message);
        params.put("detail", details);


        if (mainHandler != null) {
            mainHandler.post(() -> {
                AdDramaPageComponent.this.fireEvent("error", params);
            });
        }
    }

    /** Removes the page added for the previous adpid from the activity, so it stops running. */
    private void removeDramaPageFragment() {
        if (dramaPageFragment != null) {
            ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .remove(dramaPageFragment).commitAllowingStateLoss();
            dramaPageFragment = null;
        }
    }

    @Override
    public void destroy() {
        // Removes the embedded page before the component itself is torn down.
        removeDramaPageFragment();
        super.destroy();
        dramaPageLoader = null;
        mainHandler = null;
    }

    @Override
    public void onSkip() {

    }

    @Override
    public void onReward(JSONObject verify) {
        isRewardArrived = true;
    }

    @Override
    public void onVideoPlayEnd() {

    }

    @Override
    public void onShow() {
        // The reward flag is reset for each show, so a close reports only a reward earned during
        // this showing.
        isRewardArrived = false;
        if (mainHandler != null) {
            mainHandler.post(() -> {
                AdDramaPageComponent.this.fireEvent("show");
            });
        }
    }

    @Override
    public void onClick() {
        if (mainHandler != null) {
            mainHandler.post(() -> {
                AdDramaPageComponent.this.fireEvent("click");
            });
        }
    }

    @Override
    public void onClose() {
        if (mainHandler != null) {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> details = new HashMap<>();
            // The flag is read when onClose runs, not when the posted event fires.
            details.put("isEnded", isRewardArrived);
            params.put("detail", details);

            mainHandler.post(() -> {
                AdDramaPageComponent.this.fireEvent("close", params);
            });
        }
    }

    @Override
    public void onShowError(int code, String message) {
        // Show failures surface as the same "error" event as load failures.
        fireEvent(code, message);
    }

    @Override
    public void onLoadSuccess() {

    }

    @Override
    public void onLoadFail(int code, String message, JSONObject dramaInfo) {
        // Load failures fire "error"; the dramaInfo argument is not passed to the event.
        fireEvent(code, message);
    }
}
