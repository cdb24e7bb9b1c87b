package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/**
 * Stand-in for ML Kit's DevanagariTextRecognizerOptions: tesseract-ocr reads with its "hin" data
 * (Debian package tesseract-ocr-hin; without it every recognition fails).
 */
public class DevanagariTextRecognizerOptions extends TextRecognizerOptionsInterface {
    private DevanagariTextRecognizerOptions() {
        super("hin");
    }

    public static class Builder {
        public DevanagariTextRecognizerOptions build() {
            return new DevanagariTextRecognizerOptions();
        }
    }
}
