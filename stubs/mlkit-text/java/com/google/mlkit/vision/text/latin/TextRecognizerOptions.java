package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/**
 * Stand-in for ML Kit's Latin-script recognizer options (TextRecognizerOptions): tesseract-ocr
 * reads with its English data (package tesseract-ocr-eng), which covers the Latin script.
 */
public class TextRecognizerOptions extends TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
        super("eng");
    }
}
