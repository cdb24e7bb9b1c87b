/*
 * Runs ML Kit text recognition on a bitmap and reports whether it found a number within a range or
 * one of several strings, along with the text and bounding box of the match. A caller starts
 * recognizeNumber or recognizeText, which reset the shared match fields and close a
 * ConditionVariable, then calls waitForResult, which blocks until the asynchronous success or
 * failure callback opens it again. The success callbacks walk the blocks, lines and elements of
 * the result, append what they read to a capped log, and filter symbols by confidence through
 * elementText. Each recognize call overwrites the fields left by the previous one.
 */
package app.autostart;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import com.google.mlkit.vision.common.InputImage;

import app.touch.macro.Logger;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.ConditionVariable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextRecognizer {
    /**
     * Set by the scan callbacks and returned by waitForResult; reset to false at the start of each
     * recognize call.
     */
    boolean matched;
    String matchedText;
    /**
     * Not reset by either recognize call, so it keeps the previous match's box until a new match
     * is found.
     */
    Rect matchedRect;
    /**
     * Maps script code strings to recognizer clients; filled once in the constructor and looked up
     * on each call.
     */
    HashMap scriptRecognizers;
    /**
     * Closed while a recognition is in flight, opened by every callback and by early exits;
     * waitForResult blocks on it.
     */
    ConditionVariable gate;
    /**
     * Set to true by recognizeNumber and to false by recognizeText.
     */
    boolean started;
    /**
     * Range used by number mode; recognizeText sets it to null.
     */
    DecimalRange range;
    /**
     * Pipe-separated record of the text read, created on first use and cleared at each call, so
     * getTextLog shows only the latest recognition.
     */
    StringBuilder textLog;
    /**
     * Percent; 0 turns symbol filtering off.
     */
    float minConfidence;

    public TextRecognizer() {
        // Starts closed, so a waitForResult called before any recognize call waits for its full
        // timeout.
        this.gate = new ConditionVariable(false);
        this.scriptRecognizers = new HashMap();
        // Keys must equal the script codes that LanguageNames.getScriptCode returns. Both Chinese
        // scripts share the single "Hans" key, the code it gives for "zh".
        this.scriptRecognizers.put("Latn", TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS));
        this.scriptRecognizers.put("Kore", TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build()));
        this.scriptRecognizers.put("Deva", TextRecognition.getClient(new DevanagariTextRecognizerOptions.Builder().build()));
        this.scriptRecognizers.put("Hans", TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build()));
        this.scriptRecognizers.put("Jpan", TextRecognition.getClient(new JapaneseTextRecognizerOptions.Builder().build()));
    }

    /**
     * Number mode: every element of every line of every block is tested with matchesRange. Later
     * matches overwrite earlier ones, so the stored rect and text come from the last matching
     * element in the order the result lists them.
     */
    private void scanElements(final Text mlresult) {

        this.matched = false;
        for (Object block: mlresult.getTextBlocks()) {
            final Iterator lineIterator = ((Text.TextBlock) block).getLines().iterator();
            while (lineIterator.hasNext()) {
                Iterator elementIterator = ((Text.Line) lineIterator.next()).getElements().iterator();
                while (elementIterator.hasNext()) {
                    Text.Element element = (Text.Element) elementIterator.next();
                    String elementText = this.elementText(element);
                    // The check runs before appending, so the log can end somewhat past 1024
                    // characters after its last entry.
                    if (this.textLog.length() < 1024) {
                        this.textLog.append('|');
                        this.textLog.append(elementText);
                    }
                    Logger.logInfo("MLKit", "element value:" + elementText);
                    if (this.matchesRange(elementText, this.range)) {
                        this.matched = true;
                        this.matchedRect = element.getBoundingBox();
                        this.matchedText = elementText;
                        Logger.logInfo("MLKit", "element recognized:" + elementText);
                    }
                }
            }
        }
    }

    // Text with a space is matched against whole lines, otherwise against single elements.
    private void scanLines(final String s, final Text mlresult) {
        // matched is not reset here, so across the strings of one matchTexts call an exact match
        // of a later string replaces an earlier contains match, and a contains match only counts
        // while nothing has matched yet.
        boolean containsSpace = s.contains(" ");
        for (Object blockObject : mlresult.getTextBlocks()) {
            for (Object lineObject : ((Text.TextBlock) blockObject).getLines()) {
                Text.Line mlLine = (Text.Line) lineObject;
                Text.Element element;
                String elementText;
                if (containsSpace) {
                    final String text = mlLine.getText();
                    if (this.textLog.length() < 1024) {
                        this.textLog.append('|');
                        this.textLog.append(text);
                    }
                    // An exact line match always takes over the stored result; a line that merely
                    // contains s is taken only if no match exists yet.
                    if (text.equals(s)) {
                        this.matched = true;
                        this.matchedRect = mlLine.getBoundingBox();
                        this.matchedText = text;
                        Logger.logInfo("MLKit", "Line rect(Text):" + this.matchedRect);
                    } else {
                        if (text.contains(s)) {
                            if (!this.matched) {
                                this.matched = true;
                                this.matchedRect = mlLine.getBoundingBox();
                                this.matchedText = text;
                                Logger.logInfo("MLKit", "Line rect(Text Contains):" + this.matchedRect);
                            }
                        }
                    }
                } else {
                    for (Object elementObject : mlLine.getElements()) {
                        element = (Text.Element) elementObject;
                        elementText = this.elementText(element);
                        if (this.textLog.length() < 1024) {
                            this.textLog.append('|');
                            this.textLog.append(elementText);
                        }
                        Logger.logInfo("MLKit", "element value:" + elementText);
                        // Example: for s = "OK", element "OKAY" is taken first as a contains
                        // match, then a later element "OK" replaces it as an exact match.
                        if (elementText.equals(s)) {
                            this.matched = true;
                            this.matchedRect = element.getBoundingBox();
                            this.matchedText = elementText;
                            Logger.logInfo("MLKit", "Elem rect(Equal):" + elementText);
                        } else {
                            if (elementText.contains(s)) {
                                if (!this.matched) {
                                    this.matched = true;
                                    this.matchedRect = element.getBoundingBox();
                                    this.matchedText = elementText;
                                    Logger.logInfo("MLKit", "Elem rect(Contains):" + elementText);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // With a confidence threshold (in percent) only symbols above it are kept.
    private String elementText(final Text.Element mlElement) {
        // Zero skips the symbol pass and returns the element text unchanged.
        if (this.minConfidence == 0.0f) {
            return mlElement.getText();
        }
        final StringBuilder sb = new StringBuilder();
        // Example: minConfidence 80 gives threshold 0.8. A symbol at exactly 0.8 is dropped
        // because the test is strictly greater. If every symbol falls below the threshold, the
        // result is an empty string.
        final float threshold = this.minConfidence / 100.0f;
        for (final Text.Symbol mlSymbol : mlElement.getSymbols()) {
            if (mlSymbol.getConfidence() > threshold) {
                sb.append(mlSymbol.getText());
            }
        }
        return sb.toString();
    }

    /**
     * Success callback for number mode; it scans before opening the gate, so waitForResult reads
     * the final matched value.
     */
    private void handleResult(final Text mlResult) {
        scanElements(mlResult);
        gate.open();
    }

    // A failed recognition is no match; it releases waitForResult at once.
    private void ignoreError(final Exception ex) {
        gate.open();
    }

    /**
     * Success callback for text mode: each target string is scanned in array order against the
     * same result, and then the gate opens.
     */
    private void matchTexts(final String[] array, final Text mlResult) {
        for (int length = array.length, i = 0; i < length; ++i) {
            final String s = array[i];
            Logger.logInfo("MLKit", "Text matcher:" + s);
            this.scanLines(s, mlResult);
        }
        this.gate.open();
    }

    private void ignoreTextError(final Exception ex) {
        gate.open();
    }

    /**
     * Parses with US grouping and decimal rules, so "1,234.5" gives 1234.5. NumberFormat reads
     * only a leading number, so trailing text is ignored. If it fails, Double.parseDouble is
     * tried. Null, blank input, or text both parsers reject gives null.
     */
    public static Double parseNumber(final String s) {
        if (s != null) {
            if (!s.trim().isEmpty()) {
                try {
                    return Objects.requireNonNull(NumberFormat.getNumberInstance(Locale.US).parse(s.trim())).doubleValue();
                } catch (java.text.ParseException ex) {
                    try {
                        return Double.parseDouble(s.trim());
                    } catch (NumberFormatException ex2) {
                        System.err.println("Failed to parse number string: " + s + " Error: " + ex2.getMessage());
                        return null;
                    }
                }
            }
        }
        return null;
    }

    // True if any number in the text (e.g. "1,234.5") lies within the range.
    boolean matchesRange(final String s, final DecimalRange decimalRange) {
        // Digits with optional comma groups and an optional fraction; no sign is captured, so "-5"
        // is read as 5. Example: "Total 1,234.50 pts" yields "1,234.50", which parses to 1234.5.
        final Pattern pattern = Pattern.compile("\\d+(,\\d+)*(\\.\\d*)?");
        boolean inRange = false;
        final Matcher matcher = pattern.matcher(s);
        try {
            final boolean found = matcher.find();
            if (found) {
                // Stops at the first number within min..max, both bounds inclusive; numbers
                // outside the range move on to the next find.
                do {
                    final BigDecimal bigDecimal = BigDecimal.valueOf(parseNumber(matcher.group()));
                    // BigDecimal compareTo ignores scale, so 5.0 and 5 are equal at a bound.
                    if (bigDecimal.compareTo(decimalRange.min) >= 0) {
                        if (bigDecimal.compareTo(decimalRange.max) <= 0) {
                            inRange = true;
                            break;
                        }
                    }
                } while (matcher.find());
                if (inRange) {
                    return true;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        return inRange;
    }

    public String getMatchedText() {
        return this.matchedText;
    }

    public String getTextLog() {
        // Null until the first recognize call creates the log.
        if (this.textLog == null) {
            return "";
        }
        return this.textLog.toString();
    }

    public Rect getMatchedRect() {
        return this.matchedRect;
    }

    /**
     * Resets the match, its text and the log, then looks for a number within range. Numbers are always
     * read with the recognizer for the "en" script code.
     */
    public void recognizeNumber(final Bitmap bitmap, final DecimalRange range, final float minConfidence) {
        final LanguageNames languageNames = new LanguageNames();
        this.range = range;
        this.started = true;
        this.matched = false;
        this.matchedText = "";
        this.minConfidence = minConfidence;
        if (this.textLog == null) {
            this.textLog = new StringBuilder();
        }
        // Cleared rather than replaced, so the same builder is reused across calls.
        this.textLog.setLength(0);
        // An empty or null bitmap, or a missing or invalid range, opens the gate at once, so
        // waitForResult returns without waiting.
        if (bitmap != null && bitmap.getWidth() != 0) {
            if (range == null) {
                this.gate.open();
                return;
            }
            if (!range.isValid()) {
                this.gate.open();
                return;
            }
            final InputImage image = InputImage.fromBitmap(bitmap, 0);
            final com.google.mlkit.vision.text.TextRecognizer recognizer = (com.google.mlkit.vision.text.TextRecognizer) this.scriptRecognizers.get(languageNames.getScriptCode("en"));
            if (recognizer == null) {
                return;
            }
            Logger.logInfo("MLKit", "Number:" + range.toRangeString());
            this.gate.close();
            // process returns a task whose listeners run when it completes; both listeners open
            // the gate.
            recognizer.process(image).addOnSuccessListener(mlResult -> this.handleResult(mlResult)).addOnFailureListener(e -> ignoreError(e));
        } else {
            this.gate.open();
        }
    }

    /**
     * Looks for any string in array, using the recognizer for the script code that LanguageNames
     * gives for languageCode. A null or zero-width bitmap, or a null or empty array, opens the
     * gate at once, so waitForResult returns false without waiting.
     */
    public void recognizeText(final Bitmap bitmap, final String languageCode, final String[] array, final float minConfidence) {
        final LanguageNames languageNames = new LanguageNames();
        Logger.logInfo("MLKit", "Start");
        this.matched = false;
        this.started = false;
        this.range = null;
        this.minConfidence = minConfidence;
        this.matchedText = "";
        if (this.textLog == null) {
            this.textLog = new StringBuilder();
        }
        this.textLog.setLength(0);
        if (bitmap != null) {
            if (bitmap.getWidth() != 0) {
                if (array != null) {
                    if (array.length != 0) {
                        final InputImage image = InputImage.fromBitmap(bitmap, 0);
                        // A language whose script code has no key in scriptRecognizers yields null
                        // here, and no recognition starts.
                        final com.google.mlkit.vision.text.TextRecognizer recognizer = (com.google.mlkit.vision.text.TextRecognizer) this.scriptRecognizers.get(languageNames.getScriptCode(languageCode));
                        if (recognizer == null) {
                            return;
                        }
                        Logger.logInfo("MLKit", "Text:" + array.length);
                        // Closed before recognition starts, so a fast result is not lost.
                        this.gate.close();
                            recognizer.process(image).addOnSuccessListener(mlResult -> this.matchTexts(array, mlResult)).addOnFailureListener(e -> ignoreTextError(e));
                        return;
                    }
                }
            }
        }
        this.gate.open();
    }

    /**
     * Waits up to the given time for the gate, then returns matched as it stands; if the wait
     * times out, a result arriving later is not reflected here. The gate stays open after a result
     * until the next recognize call closes it.
     */
    public boolean waitForResult(final long n) {
        this.gate.block(n);
        return this.matched;
    }
}
