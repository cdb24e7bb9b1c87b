package ocr;

/**
 * Stand-in for ML Kit's text recognizer options (TextRecognizerOptionsInterface): which script a
 * recognizer reads. Here it names the tesseract-ocr language data that reads that script.
 */
public abstract class RecognizerOptions {
    final String language;

    protected RecognizerOptions(String language) {
        this.language = language;
    }
}
