package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/**
 * Stand-in for ML Kit's KoreanTextRecognizerOptions: tesseract-ocr reads with its "kor" data
 * (Debian package tesseract-ocr-kor; without it every recognition fails).
 */
public class KoreanTextRecognizerOptions extends TextRecognizerOptionsInterface {
    private KoreanTextRecognizerOptions() {
        super("kor");
    }

    public static class Builder {
        public KoreanTextRecognizerOptions build() {
            return new KoreanTextRecognizerOptions();
        }
    }
}
