/*
 * Static entry point that passes setup and price lookups straight to the single shared
 * PricePathManager.
 */
package io.dcloud.sdk.poly.adapter.csj.pricing;

import android.content.Context;

/**
 * 价格助手
 */
public final class PriceHelper {

    private PriceHelper() {
    }

    /**
     * 初始化路径管理器
     */
    public static void initialize(Context context) {
        PricePathManager.initialize(context);
    }

    /**
     * 返回价格评估结果
     */
    public static PriceResult evaluatePrice(Object ecpmInfoObj, String currencyName) {
        return PricePathManager.getInstance().evaluatePrice(ecpmInfoObj, currencyName);
    }
}
