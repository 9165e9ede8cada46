/*
 * Floating overlays for a Weex page are driven from here. show copies the page's options into the
 * Constants statics, binds the static Activity, pushes that data to the web view, and then opens
 * the float session, either directly or after an overlay-permission dialog. It also starts a
 * sensor listener that moves the icon and web floats about one second after each rotation.
 * setDialogPosition turns the icon's Y and the static isheng into Constants.dialogX, dialogY and
 * viewWidth. The float toggle, drag, orientation and dialog code all share the fields x, y and
 * isheng.
 */
package com.example.athree_easyFloat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.athree_easyFloatWXModule.R;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.core.FloatingWindowHelper;
import com.lzf.easyfloat.core.FloatingWindowManager;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnTouchRangeListener;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.lzf.easyfloat.utils.DisplayUtils;
import com.lzf.easyfloat.utils.DragUtils;
import com.lzf.easyfloat.widget.BaseSwitchView;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.test.moveicons.Constants;
import com.test.moveicons.FloatSession;
import com.test.moveicons.ScreenUtils;
import com.test.moveicons.WebEasyFloats;
import com.test.moveicons.WebViewUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Weex module that shows a draggable EasyFloat window tagged "MainActivity" and toggles a second
 * float, "WebEasyFloat", from that window's close button. mContext and Mainactivity are static, so
 * every instance shares the Activity set by the last show, hide, seturl or onActivityResume call.
 */
public class easyFloatWXModule extends WXSDKEngine.DestroyableModule {
    public static Context mContext;
    public static Activity Mainactivity;
    /**
     * Obtained in show and dereferenced by setVibrator, so show must run before any drag reaches
     * the close zone.
     */
    private Vibrator vibrator;
    /**
     * True while a buzz has been started and not cancelled, so repeated in-range events during one
     * drag give a single 100 ms buzz.
     */
    private boolean vibrating=false;
    /**
     * Flips on every close-button click; true means the next click passes true to EasyFloatweb,
     * false means it passes false.
     */
    private boolean isShow = true;
    private int isBackGround = 0; //判断app是前后台
    /**
     * Overwritten by every show call, so it holds the callback of the most recent call only.
     */
    public static JSCallback callback;


    private OrientationEventListener mOrientationListener; //屏幕翻转监听
    private MyScreenOrientReceive receive;
    class MyScreenOrientReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    //开启屏幕翻转监听
    private void startListener() {
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(Mainactivity) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // The icon's window position is re-read on every sensor event, so the delayed
                    // runnable uses the latest position and not a stale touch point; if no float
                    // has this tag, x and y keep their last values.
                    FloatingWindowHelper icon = FloatingWindowManager.INSTANCE.getHelper(tag);
                    if (icon != null) { x = icon.getParams().x; y = icon.getParams().y; }
                    // Portrait is taken as the sensor reading within 30 degrees of zero (0..30 or
                    // 330 and up), landscape as 230..310 or 50..130. isheng flips only when the
                    // reading enters the opposite band, so readings between the bands leave the
                    // state unchanged.
                    if (isheng == 1 && ((orientation >= 0 && orientation <= 30) || orientation >= 330)) {
                        isheng = 0;
                        // Run one second later on the main thread, once the screen has turned,
                        // without blocking the thread that delivers sensor events.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // isOut is half the longer screen side, e.g. 2400x1080 gives 1200. If
                            // the icon's place has either coordinate beyond it, the float is moved
                            // to (50, 30). Otherwise the one-argument update is called.
                            int isOut = Math.max(DisplayUtils.INSTANCE.getScreenHeight(Mainactivity), DisplayUtils.INSTANCE.getScreenWidth(Mainactivity));
                            isOut = isOut / 2;
                            Log.w("!!!!!", "变为横屏," + x + "," + y + "," + isOut);
                            if (x > isOut || y > isOut) {
                                EasyFloat.updateFloat(tag, 50, 30);
                            } else if (x <= isOut && y <= isOut) {
                                EasyFloat.updateFloat(tag);
                            }
                            // The web float is sent to (50, 180) after either kind of flip,
                            // whatever branch the icon took.
                            EasyFloat.updateFloat(WebEasyFloats.TAG, 50, 180);
                        }, 1000);
                    } else if (isheng == 0 && ((orientation >= 230 && orientation <= 310) || (orientation >= 50 && orientation <= 130))) {
                        // isheng is set before the delayed update is posted, so further readings
                        // in the same band during that second post nothing more.
                        isheng = 1;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            int isOut = Math.max(DisplayUtils.INSTANCE.getScreenHeight(Mainactivity), DisplayUtils.INSTANCE.getScreenWidth(Mainactivity));
                            isOut = isOut / 2;
                            if (x > isOut || y > isOut) {
                                EasyFloat.updateFloat(tag, 50, 30);
                            } else if (x <= isOut && y <= isOut) {
                                EasyFloat.updateFloat(tag);
                            }
                            Log.w("!!!!!", "变为竖屏," + x + "," + y + "," + isOut);
                            EasyFloat.updateFloat(WebEasyFloats.TAG, 50, 180);
                        }, 1000);
                    }
                }
            };
            // The listener is created and enabled only once. Later show calls reuse it because the
            // null check skips creation; destroy disables it.
            mOrientationListener.enable();
        }
    }
    /**
     * Set to 0 by the near-zero sensor band and to 1 by the side bands; static so
     * setDialogPosition can read it and swap the screen sides. Starting at 0, the first flip can
     * only come from a side-band reading.
     */
    public static int isheng = 0; //1 为竖屏，0 为横屏

    /**
     * Key under which the icon float is registered with EasyFloat and FloatingWindowManager; every
     * update and dismiss of that float goes through it.
     */
    String tag = "MainActivity";

    /**
     * x and y hold the raw screen coordinates of the last ACTION_UP on the float, or the icon's
     * window position as the orientation listener last read it. originX and originY are the fixed
     * starting position.
     */
    int x = 40;
    int y = 250;
    int originX = 40;
    int originY = 250;

    /**
     * Each non-null key is copied into the Constants statics, and absent keys keep their previous
     * values.
     */
    @JSMethod(uiThread = true)
    public void show(final JSONObject object, JSCallback jsCallback) {
        callback = jsCallback;
        Log.w("!!!!!", object.toJSONString());
        // A key that is present with a JSON null counts as absent, because getString returns null
        // for it.
        if (object.getString("nameShow") != null) {
            Constants.nameShow = object.getBooleanValue("nameShow");
        }
        if (object.getString("season") != null) {
            Constants.season = object.getString("season");
        }
        if (object.getString("gamePlatform") != null) {
            Constants.gamePlatform = object.getString("gamePlatform");
        }
        // Logged before the presence check; when the key is absent, the +"" prints the word null.
        Log.e("----> myTeamStr1 ", object.getString("myTeams")+"");
        if (object.getString("myTeams") != null) {
            Constants.myTeamStr = object.getString("myTeams");
        }
        if (object.getString("collectTeams") != null) {
            Constants.collectTeamStr = object.getString("collectTeams");
        }
        if (object.getString("app") != null) {
            Constants.app = object.getString("app");
        }
        if (object.getString("inputMode") != null) {
            Constants.inputMode = object.getString("inputMode");
        }
        if (object.getString("dataObj") != null) {
            Constants.dataObj = object.getString("dataObj");
        }
        if (object.getString("teams") != null) {
            Constants.teams = object.getString("teams");
        }
        if (object.getString("teamMapWithFunc") != null) {
            Constants.teamMapWithFunc = object.getString("teamMapWithFunc");
        }
        mContext = mWXSDKInstance.getContext();
        // The Weex instance context must be an Activity, or this cast throws ClassCastException.
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        // Runs after all Constants assignments, so the web view receives this call's values and
        // not the previous ones.
        WebViewUtils.syncDataToWebView();
        // The receiver is registered on the first show call only, and destroy unregisters it. Its
        // onReceive does nothing.
        if (receive == null) {
            receive = new MyScreenOrientReceive();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            Mainactivity.registerReceiver(receive, intentFilter);
        }
        vibrator = (Vibrator) Mainactivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Permission check and session opening come before startListener; both rely on
        // Mainactivity having been set just above.
        checkPermission(object);
        startListener();
    }


    private void checkPermission(final JSONObject options) {
        // Uses EasyFloat's overlay-permission check against the current Activity.
        if (PermissionUtils.checkPermission(Mainactivity)) {
            Log.e("----> show ", originX + "," + originY);
            FloatSession.open(Mainactivity, options);
        } else {
            // When permission is missing, this dialog is shown. Its positive button still opens
            // the float session.
            new android.app.AlertDialog.Builder(Mainactivity).setMessage("使用浮窗功能，需要您授权悬浮窗权限。")
                    .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FloatSession.open(Mainactivity, options);
                        }
                    }).setNeutralButton("取消", null).create().show();
        }
    }


    private void showAppFloat(int startX, int startY) {
        // Cleared before the icon is built, so the next setDialogPosition call does not apply the
        // extra 100 px upward shift.
        WebEasyFloats.isExist = false;
        EasyFloat.with(Mainactivity)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setTag(tag)
                .setSidePattern(SidePattern.DEFAULT)
                .setImmersionStatusBar(true)
                .setGravity(Gravity.LEFT, startX, startY) //坐标原点在左上角
                .setLayout(Constants.app.equals("tft") ? R.layout.float_app : R.layout.float_app1, view -> {
                    view.findViewById(R.id.ivClose).setOnClickListener(view1 -> {
                        // The dialog position is computed from the last ACTION_UP Y before the web
                        // float is toggled, so the web float opens relative to where the icon was
                        // dropped.
                        setDialogPosition(Mainactivity, y);
                        WebEasyFloats webEasyFloats = new WebEasyFloats();
                        if (isShow) {
                            isShow = false;
                            webEasyFloats.EasyFloatweb(Mainactivity, true);
                        } else {
                            isShow = true;
                            webEasyFloats.EasyFloatweb(Mainactivity, false);
                        }
                    });
                }).registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void show(@NotNull View view) {
                        Log.w("!!!!!", "show触发");
                    }

                    @Override
                    public void hide(@NotNull View v) {
                        Log.w("!!!!!", "hide触发");
                    }

                    @Override
                    public void dismiss() {
                        Log.w("!!!!!", "dismiss触发");
                        // Dismissing the icon float also removes the web float, so the web float
                        // is not left on screen by itself.
                        EasyFloat.dismiss(WebEasyFloats.TAG);
                    }

                    @Override
                    public void touchEvent(@NotNull View v, @NotNull MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Raw coordinates are screen-relative, not relative to the float
                            // window.
                            x = (int) event.getRawX();
                            y = (int) event.getRawY();
                        }
                    }


                    @Override
                    public void drag(@NotNull View v, @NotNull MotionEvent event) {

                        // Called on every drag event. EasyFloat shows default_close_layout and
                        // reports whether the finger is over it.
                        DragUtils.INSTANCE.registerDragClose(event, new OnTouchRangeListener() {
                            @Override
                            public void touchInRange(boolean inRange, @NotNull BaseSwitchView view) {//inRange 是否已触摸的关闭的View
                                // Entering the zone buzzes once and leaving it cancels, which
                                // resets the vibrating flag.
                                setVibrator(inRange);
                                TextView tv_delete = view.findViewById(R.id.tv_delete);
                                ImageView iv_delete = view.findViewById(R.id.iv_delete);
                                tv_delete.setText(inRange ? "松手删除" : "删除浮窗");
                                iv_delete.setImageResource(inRange ? R.drawable.icon_delete_selected : R.drawable.icon_delete_normal);
                            }

                            @Override
                            public void touchUpInRange() {
                                // Releasing inside the close zone dismisses the icon float.
                                EasyFloat.dismiss(tag, true);
                            }
                        }, R.layout.default_close_layout, ShowPattern.ALL_TIME);
                    }

                    @Override
                    public void dragEnd(@NotNull View v) {

                    }

                    @Override
                    public void createdResult(boolean b, @org.jetbrains.annotations.Nullable String s, @org.jetbrains.annotations.Nullable View view) {

                    }
                }).show();

        EasyFloat.updateFloat(tag, startX, startY);
    }


    /**
     * Places the web float for an icon whose centre is at y: sets Constants.viewWidth, dialogX and
     * dialogY.
     */
    public static void setDialogPosition(Context context, int y) {
        // Example on a 1080x2400 screen with isheng 0: viewWidth is (int)(1080*0.85f)=918, width
        // 918, height 2040, so the column branch is taken. The lower-half threshold is
        // 2400-918=1482, and y=1600 with a 120 px icon gives dialogY = 1600-60-918-100 = 522.
        int heightPixels = ScreenUtils.getScreenHeight(context);
        int widthPixels = ScreenUtils.getScreenWidth(context);
        Constants.viewWidth = (int) (Math.min(heightPixels, widthPixels) * 0.85f);
        // When isheng is 1 the two measured sides are swapped. With the same 1080x2400 reading,
        // screenWidth becomes 2400 and the centred branch gives dialogX=(2400-918)/2=741 and
        // dialogY=(1080-918)/2=81.
        int screenWidth = heightPixels, screenHeight = widthPixels;
        if (isheng != 1){
            screenWidth = widthPixels;
            screenHeight = heightPixels;
        }
        int width = (int)( screenWidth * 0.85f);
        int height = (int)( screenHeight * 0.85f);
        Log.e("----> isheng ", isheng == 1 ? "竖屏" : "横屏");
        Log.e("----> viewWidth ", Constants.viewWidth + "");
        Log.e("----> Y ", y + "");
        Log.e("----> screenWidth ", screenWidth+"");
        Log.e("----> screenHeight ", screenHeight+"");
        Log.e("----> width ", width+"");
        Log.e("----> height ", height+"");
        // Both sides are scaled by the same factor, so this test is effectively screenWidth >
        // screenHeight. The square viewWidth box is then centred on the screen.
        if( width > height){ //横屏
            Constants.dialogX = (screenWidth - Constants.viewWidth) / 2;
            Constants.dialogY = (screenHeight - Constants.viewWidth) / 2;
        } else {
            // The cast applies before the division: 1080*(1-0.85f) truncates to 161, and 161/2
            // gives a left margin of 80.
            int size = (int) (screenWidth * (1 - 0.85f)) / 2;
            Constants.dialogX = size;
            if (((screenHeight - width) < y)) { //在屏幕下半部分
                // EasyFloat.getFloatView(FloatSession.ICON_TAG) is dereferenced without a check,
                // which works because this is only called from a click inside that float.
                Constants.dialogY = y - EasyFloat.getFloatView(FloatSession.ICON_TAG).getHeight() / 2 - Constants.viewWidth - 100;
                // When a web float already exists, the computed position moves a further 100 px
                // up.
                if (WebEasyFloats.isExist) {
                    Constants.dialogY = Constants.dialogY - 100;
                }
            } else { //在屏幕上半部分
                Constants.dialogY = y +  100 + EasyFloat.getFloatView(FloatSession.ICON_TAG).getHeight() / 2;
                if (WebEasyFloats.isExist) {
                    Constants.dialogY = Constants.dialogY - 100;
                }
            }
        }
        Log.e("----> isExist ", WebEasyFloats.isExist + "");
        Log.e("----> dialogY ", Constants.dialogY  + "");
    }

    private void setVibrator(boolean vibrating) {
        // Returns early on devices without a vibrator, in which case the flag is never updated,
        // and also on a repeated true while already buzzing. A false always reaches cancel.
        if (!vibrator.hasVibrator() || (vibrating && this.vibrating)) {
            return;
        } else {
            this.vibrating = vibrating;
            if (vibrating) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)); // 震动需要控制权限
                } else {
                    vibrator.vibrate(100); // 震动需要控制权限
                }
            } else {
                vibrator.cancel();
            }
        }

    }

    @JSMethod(uiThread = true)
    public void hide() {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
    }

    @JSMethod(uiThread = true)
    public void reset() {
        // The icon gets the one-argument update, while the web float is moved to (50, 0).
        EasyFloat.updateFloat(tag);
        EasyFloat.updateFloat(WebEasyFloats.TAG, 50, 0);
    }

    @JSMethod(uiThread = true)
    public void seturl(final String urlvalue) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        // WebEasyFloats.webview is a static that must already hold a web view, or this call throws
        // NullPointerException.
        WebEasyFloats.webview.loadUrl(urlvalue);
    }


    @Override
    public void onActivityResume() {
        super.onActivityResume();
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        // The session is restored with the context rebound just above, so it follows whichever
        // Activity resumed last.
        FloatSession.restore(mContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    public static void detailData(JSCallback callback, boolean isKeepAlive, JSONObject data) {

        // data is dereferenced for logging before the callback runs, so a null data throws here.
        Log.e("#########", data.toJSONString());
        // In Weex, invokeAndKeepAlive lets the same JS callback be called again later, while
        // invoke is meant for a single, final call.
        if (isKeepAlive) {
            callback.invokeAndKeepAlive(data);
        } else {
            callback.invoke(data);
        }

    }


    public easyFloatWXModule() {

    }

    @Override
    public void destroy() {
        // Unregisters through the instance's current context, which must be the Activity show
        // registered on. Nulling the field lets a later show register again.
        if (receive != null) {
            mWXSDKInstance.getContext().unregisterReceiver(receive);
            receive = null;
        }
        if (mOrientationListener != null) {
            // The listener is disabled and dropped, so the next show call builds and enables a
            // fresh one.
            mOrientationListener.disable();
            mOrientationListener = null;
        }
    }




}
