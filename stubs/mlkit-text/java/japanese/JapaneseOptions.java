package japanese;

import ocr.RecognizerOptions;

/**
 * Stand-in for ML Kit's JapaneseTextRecognizerOptions: tesseract-ocr reads with its "jpn" data
 * (Debian package tesseract-ocr-jpn; without it every recognition fails).
 */
public class JapaneseOptions extends RecognizerOptions {
    private JapaneseOptions() {
        super("jpn");
    }

    public static class Builder {
        public JapaneseOptions build() {
            return new JapaneseOptions();
        }
    }
}
