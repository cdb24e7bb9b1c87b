package devanagari;

import ocr.RecognizerOptions;

/**
 * Stand-in for ML Kit's DevanagariTextRecognizerOptions: tesseract-ocr reads with its "hin" data
 * (Debian package tesseract-ocr-hin; without it every recognition fails).
 */
public class DevanagariOptions extends RecognizerOptions {
    private DevanagariOptions() {
        super("hin");
    }

    public static class Builder {
        public DevanagariOptions build() {
            return new DevanagariOptions();
        }
    }
}
