/*
 * The result is built in one regular-expression pass over the hOCR. A text area starts a block,
 * any other ocr_ item starts a line, ocrx_word starts a word and ocrx_cinfo adds a character.
 * Unlike ML Kit, Text and TextBlock give no text, box or language here, only their lists.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ML Kit's recognized Text: blocks of lines of elements (words) of symbols
 * (characters), built from tesseract-ocr's hOCR (text areas, lines, words, characters with their
 * boxes and confidences).
 */
public class Text {
    private static final Pattern ITEM = Pattern.compile(
            "class='(ocr_carea|ocr_line|ocr_caption|ocr_header|ocr_textfloat|ocrx_word|ocrx_cinfo)'"
                    + "[^>]*?title=['\"]([^'\"]*)['\"][^>]*>([^<]*)");
    private static final Pattern BOX = Pattern.compile("bboxe?s? (\\d+) (\\d+) (\\d+) (\\d+)");
    private static final Pattern CONFIDENCE = Pattern.compile("x_conf ([\\d.]+)");

    private final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    static Text parseHocr(String hocr) {
        Text result = new Text();
        TextBlock block = null;
        Line line = null;
        Element element = null;
        Matcher item = ITEM.matcher(hocr);
        while (item.find()) {
            String kind = item.group(1);
            String title = item.group(2);
            if (kind.equals("ocr_carea")) {
                result.blocks.add(block = new TextBlock());
            } else if (kind.startsWith("ocr_")) {
                if (block == null) {
                    result.blocks.add(block = new TextBlock());
                }
                block.lines.add(line = new Line(box(title)));
            } else if (kind.equals("ocrx_word") && line != null) {
                line.elements.add(element = new Element(box(title)));
            } else if (element != null) {
                Matcher confidence = CONFIDENCE.matcher(title);
                // x_conf is a percentage, so x_conf 87.5 gives 0.875, and a character without one
                // gets 0.
                float value = confidence.find() ? Float.parseFloat(confidence.group(1)) / 100 : 0;
                element.symbols.add(new Symbol(unescape(item.group(3)), value));
            }
        }
        return result;
    }

    private static Rect box(String title) {
        Matcher box = BOX.matcher(title);
        if (!box.find()) {
            return new Rect();
        }
        return new Rect(Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2)),
                Integer.parseInt(box.group(3)), Integer.parseInt(box.group(4)));
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final Rect box;
        private final List<Element> elements = new ArrayList<>();

        Line(Rect box) {
            this.box = box;
        }

        /** The line's words, separated by spaces. */
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (Element element : elements) {
                text.append(text.length() == 0 ? "" : " ").append(element.getText());
            }
            return text.toString();
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final Rect box;
        private final List<Symbol> symbols = new ArrayList<>();

        Element(Rect box) {
            this.box = box;
        }

        /** The word's characters. */
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (Symbol symbol : symbols) {
                text.append(symbol.getText());
            }
            return text.toString();
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<Symbol> getSymbols() {
            return symbols;
        }
    }

    public static class Symbol {
        private final String text;
        private final float confidence;

        Symbol(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        /** 0 to 1. */
        public float getConfidence() {
            return confidence;
        }
    }
}
