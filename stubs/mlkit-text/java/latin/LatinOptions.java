package latin;

import ocr.RecognizerOptions;

/**
 * Stand-in for ML Kit's Latin-script recognizer options (TextRecognizerOptions): tesseract-ocr
 * reads with its English data (package tesseract-ocr-eng), which covers the Latin script.
 */
public class LatinOptions extends RecognizerOptions {
    public static final LatinOptions DEFAULT_OPTIONS = new LatinOptions();

    private LatinOptions() {
        super("eng");
    }
}
