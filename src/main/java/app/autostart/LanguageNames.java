/*
 * Maps language codes to a native name, an English name and a script string, and answers lookups
 * for the native name and the script code. The table is filled once in the constructor and only
 * read after that. A code not in the table falls back to "und" for the name and "Latn" for the
 * script.
 */
package app.autostart;

import java.util.HashMap;

public class LanguageNames {

  /**
   * Raw map from language code to LanguageInfo, so each lookup casts the value back. Keys are
   * exact strings: "sr-Latn" matches only that spelling, and both "fil" and "tl" lead to equal
   * entries.
   */
  HashMap languages;

  public LanguageNames() {
    languages = new HashMap();
    languages.put("af", new LanguageInfo("Afrikaans", "Afrikaans", "Latn"));
    languages.put("sq", new LanguageInfo("shqip", "Albanian", "Latn"));
    languages.put("ca", new LanguageInfo("Català", "Catalan", "Latn"));
    // A script string may carry a note after its four-letter code, as this one does. getScriptCode
    // keeps only the first four characters, so this entry yields "Hans".
    languages.put("zh", new LanguageInfo("中文", "Chinese", "Hans/Hant; supported in v2"));
    languages.put("hr", new LanguageInfo("Hrvatski", "Croatian", "Latn"));
    languages.put("cs", new LanguageInfo("Čeština", "Czech", "Latn"));
    languages.put("da", new LanguageInfo("Dansk", "Danish", "Latn"));
    languages.put("nl", new LanguageInfo("Nederlands", "Dutch", "Latn"));
    languages.put("en", new LanguageInfo("English", "English ", "Latn; American"));
    languages.put("et", new LanguageInfo("Eesti keel", "Estonian", "Latn"));
    languages.put("fil", new LanguageInfo("Filipino", "Filipino", "Latn"));
    languages.put("tl", new LanguageInfo("Filipino", "Filipino", "Latn"));
    languages.put("fi", new LanguageInfo("Suomi", "Finnish", "Latn"));
    languages.put("fr", new LanguageInfo("Français", "French ", "Latn; European"));
    languages.put("de", new LanguageInfo("Deutsch", "German", "Latn"));
    languages.put("hi", new LanguageInfo("हिन्दी", "Hindi", "Deva; supported in v2"));
    languages.put("hu", new LanguageInfo("Magyar", "Hungarian", "Latn"));
    languages.put("is", new LanguageInfo("Íslenska", "Icelandic", "Latn"));
    languages.put("id", new LanguageInfo("Bahasa Indonesia", "Indonesian", "Latn"));
    languages.put("it", new LanguageInfo("Italiano", "Italian", "Latn"));
    languages.put("ja", new LanguageInfo("日本語", "Japanese", "Jpan; supported in v2"));
    languages.put("ko", new LanguageInfo("한국어", "Korean", "Kore; supported in v2"));
    languages.put("lv", new LanguageInfo("Latviešu", "Latvian", "Latn"));
    languages.put("lt", new LanguageInfo("Lietuvių", "Lithuanian", "Latn"));
    languages.put("ms", new LanguageInfo("Bahasa Melayu", "Malay", "Latn"));
    languages.put("mr", new LanguageInfo("मराठी", "Marathi", "Deva; supported in v2"));
    languages.put("ne", new LanguageInfo("नेपाली", "Nepali", "Deva; supported in v2"));
    languages.put("no", new LanguageInfo("Norsk", "Norwegian", "Latn; Bokmål"));
    languages.put("pl", new LanguageInfo("Polski", "Polish", "Latn"));
    languages.put("pt", new LanguageInfo("Português", "Portuguese", "Latn; Brazilian"));
    languages.put("ro", new LanguageInfo("Română", "Romanian", "Latn"));
    languages.put("sr-Latn", new LanguageInfo("Српски (латиница)", "Serbian", "Latn"));
    languages.put("sk", new LanguageInfo("Slovenčina", "Slovak", "Latn"));
    languages.put("sl", new LanguageInfo("Slovenščina", "Slovenian", "Latn"));
    languages.put("es", new LanguageInfo("Español", "Spanish", "Latn; European"));
    languages.put("sv", new LanguageInfo("Svenska", "Swedish", "Latn"));
    languages.put("tr", new LanguageInfo("Türkçe", "Turkish", "Latn"));
    languages.put("vi", new LanguageInfo("Tiếng Việt", "Vietnamese", "Latn"));
  }

  /**
   * Looks the code up in the table. An unknown code gives "und", and so does null, because
   * HashMap.get accepts a null key and finds no entry for it.
   */
  public String getNativeName(String languageCode) {
    LanguageInfo li = (LanguageInfo) languages.get(languageCode);
    if (li != null) return li.nativeName;
    else return "und"; // undetermined
  }

  /**
   * Returns the first four characters of the script string, e.g. "Latn; Bokmål" gives "Latn"; an
   * unknown code gives "Latn". Every script string in the table is at least four characters long,
   * which substring(0, 4) needs.
   */
  public String getScriptCode(String languageCode) {
    LanguageInfo li = (LanguageInfo) languages.get(languageCode);
    if (li != null) return li.script.substring(0, 4); else return "Latn";
  }

  /**
   * Holds one table row; the lookups in this class never read englishName.
   */
  static class LanguageInfo {
    String nativeName;
    String englishName;
    String script;

    LanguageInfo(String nativeName, String englishName, String script) {
      this.nativeName = nativeName;
      this.englishName = englishName;
      this.script = script;
    }
  }
}
