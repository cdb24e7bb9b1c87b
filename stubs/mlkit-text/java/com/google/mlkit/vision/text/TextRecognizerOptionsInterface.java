package com.google.mlkit.vision.text;

/**
 * Stand-in for ML Kit's TextRecognizerOptionsInterface, the options of a recognizer: which script it
 * reads. Here a class that names the tesseract-ocr language data that reads that script.
 */
public abstract class TextRecognizerOptionsInterface {
    final String language;

    protected TextRecognizerOptionsInterface(String language) {
        this.language = language;
    }
}
