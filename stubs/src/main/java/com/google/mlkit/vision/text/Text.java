/*
 * Stand-in for ML Kit's recognised Text (on-device model, no served package): not the real SDK.
 * Whoever plays the screen builds it from blocks of lines, each line with its bounding box in the
 * frame's pixels, and puts it on the recognizer with TextRecognizer.put.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    public Text(TextBlock... blocks) {
        this.blocks = Collections.unmodifiableList(Arrays.asList(blocks));
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        public TextBlock(Line... lines) {
            this.lines = Collections.unmodifiableList(Arrays.asList(lines));
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        public Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
