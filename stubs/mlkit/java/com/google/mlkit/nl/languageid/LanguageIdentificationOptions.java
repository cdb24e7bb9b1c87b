package com.google.mlkit.nl.languageid;

/**
 * Stand-in for ML Kit's LanguageIdentificationOptions (com.google.mlkit:language-id, which Maven
 * Central does not serve). Main-code source root stubs/mlkit/java; only the members the app calls.
 */
public final class LanguageIdentificationOptions {
    final float confidenceThreshold;

    private LanguageIdentificationOptions(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public static final class Builder {
        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public LanguageIdentificationOptions build() {
            return new LanguageIdentificationOptions(confidenceThreshold);
        }
    }
}
