package chinese;

import ocr.RecognizerOptions;

/**
 * Stand-in for ML Kit's ChineseTextRecognizerOptions: tesseract-ocr reads with its "chi_sim" data
 * (Debian package tesseract-ocr-chi-sim; without it every recognition fails).
 */
public class ChineseOptions extends RecognizerOptions {
    private ChineseOptions() {
        super("chi_sim");
    }

    public static class Builder {
        public ChineseOptions build() {
            return new ChineseOptions();
        }
    }
}
