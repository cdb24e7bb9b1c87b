/*
 * The language is identified at once on the calling thread and the Task is already finished when
 * returned, where ML Kit works in the background. The detector is built on first use and shared by
 * all identifiers; if its profiles fail to load, that Task fails and the next call tries again.
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for ML Kit's LanguageIdentifier (com.google.mlkit:language-id, which Maven Central does
 * not serve). Main-code source root stubs/mlkit/java. The text's language is identified by the
 * served optimaize language detector (its built-in n-gram profiles); text with kana is Japanese,
 * which those profiles miss in short words. The answer is a language code such as "de", or "und"
 * when no language reaches the confidence threshold, as ML Kit answers.
 */
public final class LanguageIdentifier {
    private static LanguageDetector detector;
    private final float confidenceThreshold;

    LanguageIdentifier(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public Task<String> identifyLanguage(String text) {
        try {
            return Tasks.forResult(identify(text));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private String identify(String text) throws IOException {
        if (text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HIRAGANA
                || Character.UnicodeScript.of(c) == Character.UnicodeScript.KATAKANA)) {
            return "ja";
        }
        List<DetectedLanguage> found = detector().getProbabilities(text);
        if (found.isEmpty() || found.get(0).getProbability() < confidenceThreshold) {
            return "und";
        }
        return found.get(0).getLocale().getLanguage();
    }

    private static synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
        }
        return detector;
    }
}
