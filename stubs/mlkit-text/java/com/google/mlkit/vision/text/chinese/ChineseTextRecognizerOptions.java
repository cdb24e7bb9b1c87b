package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/**
 * Stand-in for ML Kit's ChineseTextRecognizerOptions: tesseract-ocr reads with its "chi_sim" data
 * (Debian package tesseract-ocr-chi-sim; without it every recognition fails).
 */
public class ChineseTextRecognizerOptions extends TextRecognizerOptionsInterface {
    private ChineseTextRecognizerOptions() {
        super("chi_sim");
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
