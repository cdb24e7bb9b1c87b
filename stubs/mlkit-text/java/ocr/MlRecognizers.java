package ocr;

/**
 * Stand-in for ML Kit's TextRecognition: gives a recognizer for the options' script, which hands
 * each image to Debian's tesseract-ocr (see Recognizer).
 */
public class MlRecognizers {
    public static Recognizer create(RecognizerOptions options) {
        return new Recognizer(options.language);
    }
}
