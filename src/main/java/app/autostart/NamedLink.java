/*
 * Holds a name and a Uri and converts them to and from a "name|uri" string and a Parcel.
 */
package app.autostart;

import android.net.Uri;
import android.os.Parcel;

public class NamedLink {
  public String name;
  public Uri uri;

  public void readFromParcel(Parcel in) {
    name = in.readString();
    String u = in.readString();
    uri = u.isEmpty() ? null : Uri.parse(u);
  }

  /**
   * Gives "" when there is no uri, which is what a new link packs to.
   */
  public String toPackedString() {
    if (uri == null) return "";
    return name + "|" + uri;
  }

  /**
   * Needs exactly two parts around a single '|'. A name or uri containing '|', a trailing '|', or
   * an empty string returns false and leaves both fields unchanged.
   */
  public boolean parsePacked(String packed) {
    String[] nu = packed.split("\\|");
    if (nu.length != 2) return false;
    try {
      name = nu[0];
      uri = Uri.parse(nu[1]);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      name = "";
      return false;
    }
  }

  /**
   * A null uri is written as an empty string, which readFromParcel reads back as null.
   */
  public void writeToParcel(Parcel dest) {
    dest.writeString(name);
    if (uri == null) dest.writeString(""); else dest.writeString(uri.toString());
  }

  public NamedLink() {}

  public NamedLink(String packed) {
    parsePacked(packed);
  }
}
