package ocr;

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
public class MlResult {
    private static final Pattern ITEM = Pattern.compile(
            "class='(ocr_carea|ocr_line|ocr_caption|ocr_header|ocr_textfloat|ocrx_word|ocrx_cinfo)'"
                    + "[^>]*?title=['\"]([^'\"]*)['\"][^>]*>([^<]*)");
    private static final Pattern BOX = Pattern.compile("bboxe?s? (\\d+) (\\d+) (\\d+) (\\d+)");
    private static final Pattern CONFIDENCE = Pattern.compile("x_conf ([\\d.]+)");

    private final List<MlBlock> blocks = new ArrayList<>();

    public List<MlBlock> getBlocks() {
        return blocks;
    }

    static MlResult parseHocr(String hocr) {
        MlResult result = new MlResult();
        MlBlock block = null;
        MlLine line = null;
        MlElement element = null;
        Matcher item = ITEM.matcher(hocr);
        while (item.find()) {
            String kind = item.group(1);
            String title = item.group(2);
            if (kind.equals("ocr_carea")) {
                result.blocks.add(block = new MlBlock());
            } else if (kind.startsWith("ocr_")) {
                if (block == null) {
                    result.blocks.add(block = new MlBlock());
                }
                block.lines.add(line = new MlLine(box(title)));
            } else if (kind.equals("ocrx_word") && line != null) {
                line.elements.add(element = new MlElement(box(title)));
            } else if (element != null) {
                Matcher confidence = CONFIDENCE.matcher(title);
                float value = confidence.find() ? Float.parseFloat(confidence.group(1)) / 100 : 0;
                element.symbols.add(new MlSymbol(unescape(item.group(3)), value));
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

    public static class MlBlock {
        private final List<MlLine> lines = new ArrayList<>();

        public List<MlLine> getLines() {
            return lines;
        }
    }

    public static class MlLine {
        private final Rect box;
        private final List<MlElement> elements = new ArrayList<>();

        MlLine(Rect box) {
            this.box = box;
        }

        /** The line's words, separated by spaces. */
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (MlElement element : elements) {
                text.append(text.length() == 0 ? "" : " ").append(element.getText());
            }
            return text.toString();
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<MlElement> getElements() {
            return elements;
        }
    }

    public static class MlElement {
        private final Rect box;
        private final List<MlSymbol> symbols = new ArrayList<>();

        MlElement(Rect box) {
            this.box = box;
        }

        /** The word's characters. */
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (MlSymbol symbol : symbols) {
                text.append(symbol.getText());
            }
            return text.toString();
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<MlSymbol> getSymbols() {
            return symbols;
        }
    }

    public static class MlSymbol {
        private final String text;
        private final float confidence;

        MlSymbol(String text, float confidence) {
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
