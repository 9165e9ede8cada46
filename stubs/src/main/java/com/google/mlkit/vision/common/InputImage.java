/* Stand-in for ML Kit's InputImage (on-device model, no served package): not the real SDK. */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** The frame handed to the recognizer; the stand-in reads no pixels from it. */
public final class InputImage {
    private InputImage() {
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage();
    }
}
