package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/**
 * Stand-in for ML Kit's JapaneseTextRecognizerOptions: tesseract-ocr reads with its "jpn" data
 * (Debian package tesseract-ocr-jpn; without it every recognition fails).
 */
public class JapaneseTextRecognizerOptions extends TextRecognizerOptionsInterface {
    private JapaneseTextRecognizerOptions() {
        super("jpn");
    }

    public static class Builder {
        public JapaneseTextRecognizerOptions build() {
            return new JapaneseTextRecognizerOptions();
        }
    }
}
