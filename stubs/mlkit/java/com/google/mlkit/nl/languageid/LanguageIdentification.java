package com.google.mlkit.nl.languageid;

/**
 * Stand-in for ML Kit's LanguageIdentification (com.google.mlkit:language-id, which Maven Central
 * does not serve). Main-code source root stubs/mlkit/java; only the members the app calls.
 */
public final class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier(options.confidenceThreshold);
    }
}
