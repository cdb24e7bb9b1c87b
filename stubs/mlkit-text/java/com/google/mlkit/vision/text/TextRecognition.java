package com.google.mlkit.vision.text;

/**
 * Stand-in for ML Kit's TextRecognition: gives a recognizer for the options' script, which hands
 * each image to Debian's tesseract-ocr (see TextRecognizer).
 */
public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.language);
    }
}
