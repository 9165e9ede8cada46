package com.test.moveicons;

/** Clamp and size rules for overlay windows. */
public final class FloatBounds {
    private FloatBounds() {
    }

    /** Clamps value into [min, max]; min wins when max is below min. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    /**
     * Clamps a window size to the screen, then keeps its origin on screen.
     *
     * @return x, y, width, height
     */
    public static int[] fit(int x, int y, int width, int height,
                     int screenWidth, int screenHeight, int minWidth, int minHeight) {
        // Minimum sizes are capped to the screen, so a minimum of 400 on a 320-wide screen gives
        // width 320 and x 0.
        int safeMinWidth = Math.min(minWidth, screenWidth);
        int safeMinHeight = Math.min(minHeight, screenHeight);
        width = clamp(width, safeMinWidth, screenWidth);
        height = clamp(height, safeMinHeight, screenHeight);
        // With width 500 on a 1080 screen, x 900 becomes 580.
        return new int[]{
            clamp(x, 0, Math.max(0, screenWidth - width)),
            clamp(y, 0, Math.max(0, screenHeight - height)),
            width,
            height
        };
    }
}
