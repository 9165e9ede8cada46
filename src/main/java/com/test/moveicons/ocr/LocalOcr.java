/*
 * Runs on-device Chinese text recognition with ML Kit on a captured bitmap and turns each
 * recognised line into an AugmentMatcher.Line whose position is relative to the image size.
 * AugmentMatcher then picks three matches from those lines, and the results or errors go to the
 * Callback. The bitmap is recycled when the task completes, so callers must not use it afterwards;
 * close releases the recognizer.
 */
package com.test.moveicons.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;

final class LocalOcr implements AutoCloseable {
    interface Callback {
        void done(AugmentMatcher.Match[] matches, List<AugmentMatcher.Line> lines, long elapsed);
        void failed(Exception error);
    }

    /**
     * One recognizer per instance, reused across calls until close.
     */
    private final TextRecognizer recognizer =
            TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());

    void recognize(Bitmap input, AugmentCatalog catalog, Callback callback) {
        // The elapsed time runs from this call through matching, not just recognition.
        long started = SystemClock.elapsedRealtime();
        // Rotation 0 means the text is read in the bitmap's own orientation.
        recognizer.process(InputImage.fromBitmap(input, 0))
                .addOnSuccessListener(text -> {
                    List<AugmentMatcher.Line> lines = new ArrayList<>();
                    for (Text.TextBlock block : text.getTextBlocks()) {
                        List<Text.Line> parts = block.getLines();
                        for (int i = 0; i < parts.size(); i++) {
                            Text.Line part = parts.get(i);
                            Rect bounds = part.getBoundingBox();
                            // Lines without a bounding box are skipped, since their position
                            // cannot be computed.
                            if (bounds == null) continue;
                            lines.add(toLine(part.getText(), bounds, input));
                            // Also offer the line joined with the one below it when they look like one wrapped text.
                            if (i + 1 < parts.size()) {
                                Text.Line next = parts.get(i + 1);
                                Rect nextBounds = next.getBoundingBox();
                                if (nextBounds != null
                                        && Math.abs(bounds.centerX() - nextBounds.centerX()) < input.getWidth() * .055f
                                        && nextBounds.top - bounds.bottom < bounds.height() * .9f
                                        && nextBounds.top >= bounds.top) {
                                    Rect joined = new Rect(bounds);
                                    joined.union(nextBounds);
                                    lines.add(toLine(part.getText() + next.getText(), joined, input));
                                }
                            }
                        }
                    }
                    AugmentMatcher.Match[] matches = new AugmentMatcher(catalog.entries).findThree(lines);
                    callback.done(matches, lines, SystemClock.elapsedRealtime() - started);
                })
                .addOnFailureListener(callback::failed)
                .addOnCompleteListener(task -> input.recycle());
    }

    /**
     * Positions and height are fractions of the image; for example, a centre at x 960 in a
     * 1920-wide image gives 0.5.
     */
    private AugmentMatcher.Line toLine(String text, Rect bounds, Bitmap input) {
        return new AugmentMatcher.Line(text,
                bounds.exactCenterX() / input.getWidth(),
                bounds.exactCenterY() / input.getHeight(),
                bounds.height() / (float) input.getHeight());
    }

    @Override public void close() {
        recognizer.close();
    }
}
