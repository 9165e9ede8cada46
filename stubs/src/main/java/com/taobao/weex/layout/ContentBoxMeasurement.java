/*
 * Stand-in for uni-app's Weex runtime (host): lets a component measure its own content box; the
 * layout reads mMeasureWidth / mMeasureHeight after measureInternal. Not the real SDK.
 */
package com.taobao.weex.layout;

public abstract class ContentBoxMeasurement {
    protected float mMeasureWidth;
    protected float mMeasureHeight;

    public abstract void measureInternal(float width, float height, int widthMeasureMode, int heightMeasureMode);

    public abstract void layoutBefore();

    public abstract void layoutAfter(float width, float height);
}
