/*
 * Lists macro files in a directory under AppSettings.storageDir, creating that directory on first
 * use, and counts them. A listing keeps names that contain ".tmc" and are not in an exclusion
 * list, sorted by name.
 */
package app.autostart;

import java.io.File;
import java.util.Arrays;

public abstract class MacroFiles {

  /**
   * Counts the listed files only when the first one exists. A missing directory lists a single
   * empty name, and an empty listing has no first entry, so both give 0.
   */
  public static int countSavedMacros() {
    String[] mfl = listMacroFiles();
    if (mfl.length > 0 && macroFileExists(mfl[0])) return mfl.length;
    return 0;
  }

  public static String getImageDir() {
    return AppSettings.storageDir + "/TouchMacroPro/image/";
  }

  public static String getMacroDir() {
    return AppSettings.storageDir + "/TouchMacroPro/";
  }

  public static boolean macroFileExists(String p) {
    if (p == null) return false;
    return new File(getMacroDir(), p).exists();
  }

  /**
   * Rejects any name found in s, then accepts names that contain ".tmc" anywhere, not only at the
   * end.
   */
  private static boolean isNewMacroFile(String[] s, File d, String p) {
    if (s != null) {
      for (String x : s) if (p.equals(x)) return false;
    }
    return p.contains(".tmc");
  }

  public static String[] listMacroFiles() {
    return listMacroFilesExcluding(null);
  }

  public static String[] listMacroFilesExcluding(String[] s) {
    File dirMacros = new File(getMacroDir());
    try {
      dirMacros.mkdirs();
    } catch (SecurityException se) {
    }
    if (dirMacros.exists()) {
      String[] ret = dirMacros.list((d, p) -> isNewMacroFile(s, d, p));
      // null when the path can't be listed (a plain file, no access, an I/O error)
      if (ret == null) return new String[0];
      Arrays.sort(ret);
      return ret;
    }
    return new String[] {""};
  }
}
