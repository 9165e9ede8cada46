/*
 * Shows a web page in a square floating panel and pushes native data into it through generated
 * JavaScript. initIntent stores the URL and WebView in static fields, sets up the WebView,
 * installs a page client whose onPageFinished calls syncDataToWebView, registers a broadcast
 * receiver and sizes the container. syncDataToWebView takes a snapshot of the Constants strings
 * and retries the injection on the main thread until the page reports that its functions exist; a
 * generation counter drops attempts from older calls. Device and foreground-app checks turn on
 * extra image reload passes and a repeating timer, and the page calls back through an object
 * exposed as APPJS.
 */
package com.test.moveicons;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.example.athree_easyFloat.easyFloatWXModule;

public class WebViewUtils {
    /**
     * Read from Constants in initIntent; the page is loaded only when it is non-empty.
     */
    private static String url;
    /**
     * WebView last passed to initIntent; injection callbacks stop as soon as it no longer matches
     * the WebView they were started on.
     */
    private static WebView currentWebView;
    /**
     * Kept static so the receiver is registered once, until unregisterNetworkReceiver clears it.
     */
    private static BroadcastReceiver networkReceiver;
    private static final long DATA_INJECTION_RETRY_DELAY_MS = 250L;
    /**
     * A run counts as an attempt before it is tried, so there are at most 20 runs with 19 delays
     * of 250 ms, giving the page about 4.75 s plus script time to become ready.
     */
    private static final int MAX_DATA_INJECTION_ATTEMPTS = 20;
    /**
     * Bound to the main looper so retries run on the UI thread, as the first attempt does through
     * webView.post.
     */
    private static final Handler dataInjectionHandler = new Handler(Looper.getMainLooper());
    /**
     * Each syncDataToWebView call takes a new value; callbacks that see a different value belong
     * to an older call and return.
     */
    private static int dataInjectionGeneration = 0;

    /**
     * Needs easyFloatWXModule.Mainactivity to be set, because sizing and the cache path read from
     * it. initWebView runs before initUrlWebView so settings and the APPJS bridge exist before the
     * first load.
     */
    public static void initIntent(WebView wv, LinearLayout fl_mvContainer) {
        url = Constants.getUrl();
        currentWebView = wv;
        initWebView(wv);
        if (!TextUtils.isEmpty(url)) {
            initUrlWebView(url, wv);
        }
        registerNetworkReceiver(wv.getContext());
        //初始化画布的宽高
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fl_mvContainer.getLayoutParams());
        // The panel is a square whose side is 85% of the shorter screen side minus 50 px: for
        // 1080x2340 the width is 918, so the side is 868; for 2340x1080 the height is 918, so the
        // side is also 868.
        int width = (int) (ScreenUtils.getScreenWidth(easyFloatWXModule.Mainactivity) * 0.85F);
        int height = (int) (ScreenUtils.getScreenHeight(easyFloatWXModule.Mainactivity) * 0.85F);
        if (width > height) {
            height = height - 50;
            params.width = height;
            params.height = height;
        } else {
            width = width - 50;
            params.width = width;
            params.height = width;
        }
        fl_mvContainer.setLayoutParams(params);
        fl_mvContainer.postInvalidate();
    }

    private static void initWebView(WebView wv) {
        WebSettings webSettings = wv.getSettings();
        // An object added here appears in JavaScript only from the next page load, which is why
        // this runs before loadUrl.
        wv.addJavascriptInterface(new JSInterface(), "APPJS");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        
        // 改善网络兼容性设置
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setAllowContentAccess(true);
        // Pages loaded from file URLs may not read other files or reach other origins, even though
        // file access itself is on.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        
        // 网络相关设置
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(false);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }
        
        // 检测游戏模式或MIUI设备
        if (isMiuiDevice() || isInGameMode()) {
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " GameFloatView/1.0");
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        
        // Image loading is turned on for every device, whichever branch ran above.
        wv.getSettings().setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // The cache path points into the app's own cache directory.
        webSettings.setAppCachePath(easyFloatWXModule.Mainactivity.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        // Both overrides only call super, so page progress and title changes have no extra effect.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }
    
    // 同步数据到WebView
    public static void syncDataToWebView() {
        // Read once into a local so the later checks compare against the same instance.
        WebView webView = currentWebView;
        if (webView == null) {
            // Nothing is queued; the page client calls this method again after each load finishes.
            Log.d("WebViewUtils", "WebView not created yet; data will be injected after page load");
            return;
        }

        // The values are copied now, so a later change to Constants takes effect only through a
        // new call.
        final String dataObj = Constants.dataObj;
        final String teams = Constants.teams;
        final String teamMapWithFunc = Constants.teamMapWithFunc;
        final String collectTeams = Constants.collectTeamStr;
        final String myTeams = Constants.myTeamStr;
        final int generation = ++dataInjectionGeneration;

        webView.post(new Runnable() {
            // Shared across retries because the same Runnable instance is posted again.
            private int attempts = 0;

            @Override
            public void run() {
                if (generation != dataInjectionGeneration || webView != currentWebView) {
                    return;
                }

                attempts++;
                String script = buildDataInjectionScript(dataObj, teams, teamMapWithFunc, collectTeams, myTeams);
                // The result comes back JSON-encoded, so a script returning ok arrives as the
                // string with quotes, "ok".
                webView.evaluateJavascript(script, value -> {
                    if (generation != dataInjectionGeneration || webView != currentWebView) {
                        return;
                    }
                    if ("\"ok\"".equals(value)) {
                        Log.i("WebViewUtils", "Float data injected successfully, generation=" + generation);
                    } else if ("\"waiting\"".equals(value) && attempts < MAX_DATA_INJECTION_ATTEMPTS) {
                        // Inside the lambda, this is the enclosing Runnable, so the same attempts
                        // counter carries over.
                        dataInjectionHandler.postDelayed(this, DATA_INJECTION_RETRY_DELAY_MS);
                    } else {
                        Log.e("WebViewUtils", "Float data injection failed after " + attempts + " attempts, result=" + value);
                    }
                });
            }
        });
    }

    /**
     * Builds one self-calling function: a readiness guard, then one call per non-null value. A
     * null argument drops both its guard check and its call. Values are spliced in as raw
     * JavaScript, so each must already be a valid expression; for example, with only dataObj set
     * to {a:1}, the script checks window.miplusSelf and dataUpdate, calls window.dataUpdate({a:1})
     * and returns 'ok'.
     */
    private static String buildDataInjectionScript(String dataObj, String teams, String teamMapWithFunc, String collectTeams, String myTeams) {
        StringBuilder script = new StringBuilder();
        script.append("(function(){try{");
        script.append("if(!window.miplusSelf");
        if (dataObj != null) {
            script.append("||typeof window.dataUpdate!=='function'");
        }
        if (teams != null) {
            script.append("||typeof window.initTeamsFromPlugin!=='function'");
        }
        if (collectTeams != null) {
            script.append("||typeof window.initCollect!=='function'");
        }
        if (myTeams != null) {
            script.append("||typeof window.addMyTeam!=='function'");
        }
        script.append(")return 'waiting';");

        if (dataObj != null) {
            script.append("window.dataUpdate(").append(dataObj).append(");");
        }
        if (teams != null) {
            script.append("window.__nativePluginTeams=").append(teams).append(";");
            // The wrapper is installed only once, so repeated injections do not wrap it again;
            // later calls only replace __nativePluginTeams, which the wrapper reads each time it
            // runs. It calls the page's initTeams, ignores its errors, then forces sourceTeams and
            // the first 10 teams from the plugin list when it is an array.
            script.append("if(!window.__nativeOriginalInitTeams){");
            script.append("window.__nativeOriginalInitTeams=window.miplusSelf.initTeams;");
            script.append("window.miplusSelf.initTeams=function(){");
            script.append("var r;try{r=window.__nativeOriginalInitTeams.apply(this,arguments);}catch(e){}");
            script.append("if(Array.isArray(window.__nativePluginTeams)){");
            script.append("this.sourceTeams=window.__nativePluginTeams;");
            script.append("this.teams=window.__nativePluginTeams.slice(0,10);");
            script.append("}return r;};}");
            // Besides patching future initTeams calls, the list is applied right away; if it has
            // no slice method, the outer catch returns an error.
            script.append("try{window.initTeamsFromPlugin(window.__nativePluginTeams);}catch(e){}");
            script.append("window.miplusSelf.sourceTeams=window.__nativePluginTeams;");
            script.append("window.miplusSelf.teams=window.__nativePluginTeams.slice(0,10);");
        }
        if (teamMapWithFunc != null) {
            // Inserted as raw statements between newlines, and not covered by the readiness guard.
            script.append('\n').append(teamMapWithFunc).append('\n');
        }
        if (collectTeams != null) {
            script.append("window.initCollect(").append(collectTeams).append(");");
        }
        if (myTeams != null) {
            script.append("window.addMyTeam(").append(myTeams).append(");");
        }
        // Any exception becomes 'error:' plus its message, which the Java side treats as a failure
        // without retrying.
        script.append("return 'ok';}catch(e){return 'error:'+(e&&e.message?e.message:String(e));}})();");
        return script.toString();
    }
    
    // 增强的URL WebView初始化
    private static void initUrlWebView(String url, WebView wb) {
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("WebView", "Error loading: " + failingUrl + " - " + description);
                
                // 在游戏模式下尝试重新加载
                if (isInGameMode() && failingUrl.contains("http")) {
                    Log.w("WebView", "Network error in game mode, attempting recovery");
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isNetworkAvailable()) {
                                view.reload();
                            }
                        }
                    }, 3000);
                }
                
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //强制重新加载图片
                if (wb != null) {
                    // Loading is turned back on if something switched it off.
                    if (!wb.getSettings().getLoadsImagesAutomatically()) {
                        wb.getSettings().setLoadsImagesAutomatically(true);
                    }
                }
                
                // 游戏模式下的特殊处理
                if (isInGameMode() || isMiuiDevice()) {
                    // 延迟处理，确保页面完全加载
                    wb.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 强制所有图片重新加载
                            wb.loadUrl("javascript:(function(){" +
                                    "var imgs = document.getElementsByTagName('img');" +
                                    "for(var i = 0; i < imgs.length; i++){" +
                                    "var img = imgs[i];" +
                                    "var src = img.src;" +
                                    "img.src = '';" +
                                    "img.src = src;" +
                                    "}" +
                                    "})()");
                        }
                    }, 1000);
                    
                    // 检测网络恢复并自动重新加载
                    startNetworkRecoveryTimer(wb);
                }
                
                // Runs after every finished page, in any mode, so the data reaches the page even
                // when the first sync found no WebView.
                syncDataToWebView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true without loading anything means links the user follows never
                // navigate away from the loaded page.
                return true;
            }
        });
        wb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        Log.e("---->", url);
        wb.loadUrl(url);
    }
    
    // 检测MIUI设备
    private static boolean isMiuiDevice() {
        // Matches on the manufacturer name or on the presence of a MIUI version property.
        return "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER) || 
               "Redmi".equalsIgnoreCase(android.os.Build.MANUFACTURER) ||
               !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }
    
    // 获取系统属性
    private static String getSystemProperty(String propName) {
        String line = null;
        try {
            // SystemProperties is a hidden class reached by reflection; any failure leaves null,
            // which TextUtils.isEmpty treats as empty.
            Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = c.getMethod("get", String.class);
            line = (String) get.invoke(null, propName);
        } catch (Exception e) {
            // Ignore
        }
        return line;
    }
    
    // 检测游戏模式
    private static boolean isInGameMode() {
        // 检查常见游戏包名
        try {
            // Other apps' processes are hidden from this app, so the app in front is taken from
            // the last day's usage events: the last one to come to the foreground. They are
            // empty until the user grants usage access in the system settings.
            UsageStatsManager usm = (UsageStatsManager) easyFloatWXModule.Mainactivity.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Covers the last 24 hours, ending now.
            UsageEvents events = usm.queryEvents(now - 24 * 60 * 60 * 1000L, now);
            UsageEvents.Event event = new UsageEvents.Event();
            String foregroundPackage = "";
            // Each ACTIVITY_RESUMED event overwrites the name, so the last one in the window is
            // kept; with no events the name stays empty and nothing matches.
            while (events.getNextEvent(event)) {
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    foregroundPackage = event.getPackageName().toLowerCase();
                }
            }

            // The substring game matches any package name containing it, so the earlier checks are
            // covered by it. On failure this returns false.
            if (foregroundPackage.contains("com.tencent.tmgp.sgame") ||
                foregroundPackage.contains("com.tencent.tmgp") ||
                foregroundPackage.contains("com.tencent.ig") ||
                foregroundPackage.contains("com.pubg") ||
                foregroundPackage.contains("game")) {
                return true;
            }
        } catch (Exception e) {
            // Also covers a null manager or a query that the system refuses.
            Log.e("WebViewUtils", "Error detecting game mode", e);
        }
        return false;
    }
    
    // 网络恢复定时器
    private static void startNetworkRecoveryTimer(WebView wb) {
        // Each call makes its own handler and task. The task reposts itself: the first check is
        // after 10 s, then every 30 s while the network is up and every 5 s while it is down, and
        // nothing in this class removes it.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wb != null && isNetworkAvailable()) {
                    // 重新注入JavaScript来处理图片
                    wb.loadUrl("javascript:(function(){" +
                            "var imgs = document.getElementsByTagName('img');" +
                            "for(var i = 0; i < imgs.length; i++){" +
                            "var img = imgs[i];" +
                            "if(!img.complete || img.naturalWidth === 0){" +
                            "var src = img.src;" +
                            "img.src = '';" +
                            "img.src = src;" +
                            "}" +
                            "}" +
                            "})()");
                    
                    // 继续检查
                    handler.postDelayed(this, 30000); // 30秒后再次检查
                } else {
                    // 网络未就绪，5秒后再试
                    handler.postDelayed(this, 5000);
                }
            }
        }, 10000); // 10秒后开始检查
    }
    
    // 网络可用性检测
    private static boolean isNetworkAvailable() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) 
                easyFloatWXModule.Mainactivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Counts only a network that is connected; a missing service or any exception gives
            // false.
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
    
    // 注册网络状态广播接收器
    private static void registerNetworkReceiver(Context context) {
        // The null check stops a second registration when initIntent runs again.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d("WebViewUtils", "Network state changed: " + action);
                    
                    // Only this custom action is handled; other actions are logged and ignored.
                    if ("com.test.moveicons.NETWORK_RECOVERED".equals(action)) {
                        Log.d("WebViewUtils", "Network recovered, refreshing WebView");
                        if (currentWebView != null) {
                            currentWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 重新加载图片
                                    currentWebView.loadUrl("javascript:(function(){" +
                                        "var imgs = document.getElementsByTagName('img');" +
                                        "for(var i = 0; i < imgs.length; i++){" +
                                        "var img = imgs[i];" +
                                        "var src = img.src;" +
                                        "img.src = '';" +
                                        "img.src = src + '?t=' + new Date().getTime();" +
                                        "}" +
                                        "})()");
                                }
                            });
                        }
                    }
                }
            };
            
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("com.test.moveicons.NETWORK_RECOVERED");
            context.registerReceiver(networkReceiver, filter);
            Log.d("WebViewUtils", "Network receiver registered");
        }
    }
    
    // 注销网络状态广播接收器
    public static void unregisterNetworkReceiver(Context context) {
        // The field is cleared only after a successful unregister, so a failed attempt leaves it
        // set and initIntent will not register again.
        if (networkReceiver != null) {
            try {
                context.unregisterReceiver(networkReceiver);
                networkReceiver = null;
                Log.d("WebViewUtils", "Network receiver unregistered");
            } catch (Exception e) {
                Log.e("WebViewUtils", "Error unregistering network receiver", e);
            }
        }
    }

    /**
     * Exposed to pages as APPJS, so a page can call APPJS.goRank(). The WebView runs bridge
     * methods on its own background thread, not on the UI thread.
     */
    public static class JSInterface {
        @JavascriptInterface
        public void goRank() {
            // Js回调 goRank
            if (easyFloatWXModule.callback != null) {
                JSONObject data = new JSONObject();
                data.put("type", "goRank");
                easyFloatWXModule.detailData(easyFloatWXModule.callback, true, data);
            }
        }
    }
}
