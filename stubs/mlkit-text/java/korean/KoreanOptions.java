package korean;

import ocr.RecognizerOptions;

/**
 * Stand-in for ML Kit's KoreanTextRecognizerOptions: tesseract-ocr reads with its "kor" data
 * (Debian package tesseract-ocr-kor; without it every recognition fails).
 */
public class KoreanOptions extends RecognizerOptions {
    private KoreanOptions() {
        super("kor");
    }

    public static class Builder {
        public KoreanOptions build() {
            return new KoreanOptions();
        }
    }
}
