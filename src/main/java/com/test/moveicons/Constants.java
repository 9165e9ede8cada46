package com.test.moveicons;

import android.net.Uri;

/** Options the uni-app page hands to the float plugin, shared by the icon, the web panel and recognition. */
public final class Constants {
    /** The panel page; the options below travel to it as query parameters. */
    public static final String BASE_URL = "https://static.tftplay.com/tft/float/index.html";

    public static boolean nameShow;
    public static String season;
    public static String gamePlatform;
    public static String myTeamStr;
    public static String collectTeamStr;
    public static String app = "tft";
    public static String inputMode;
    public static String dataObj;
    public static String teams;
    public static String teamMapWithFunc;
    public static String augmentData;
    public static String hex;
    public static int viewWidth;
    public static int dialogX;
    public static int dialogY;

    private Constants() {
    }

    public static String getUrl() {
        Uri.Builder builder = Uri.parse(BASE_URL).buildUpon()
                .appendQueryParameter("app", app)
                .appendQueryParameter("nameShow", String.valueOf(nameShow));
        if (season != null) builder.appendQueryParameter("season", season);
        if (gamePlatform != null) builder.appendQueryParameter("gamePlatform", gamePlatform);
        if (inputMode != null) builder.appendQueryParameter("inputMode", inputMode);
        return builder.build().toString();
    }
}
