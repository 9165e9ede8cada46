/*
 * Stand-in for ML Kit's on-device text recognizer (a model no served package has): not the real
 * SDK, and it reads no pixels. Whoever plays the screen (a test, the host example) puts the text a
 * frame shows with put(...), one Text per coming frame. process answers asynchronously on the main
 * looper with the next Text put, and fails when none is held (or after close).
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayDeque;
import java.util.Queue;

public final class TextRecognizer implements AutoCloseable {
    private static final Queue<Text> screen = new ArrayDeque<>();
    private boolean closed;

    TextRecognizer() {
    }

    /** Puts the text lines of the next frame the recognizer will be given. */
    public static synchronized void put(Text frame) {
        screen.add(frame);
    }

    private static synchronized Text next() {
        return screen.poll();
    }

    public Task<Text> process(InputImage image) {
        return Task.onMainLooper(() -> {
            if (closed) throw new IllegalStateException("Recognizer closed");
            Text text = next();
            if (text == null) throw new IllegalStateException("No text on the frame");
            return text;
        });
    }

    @Override
    public void close() {
        closed = true;
    }
}
