/*
 * Loads a JSON settings string from the native ServiceJNI bridge once, in the constructor, and
 * exposes its fields through getters; isUsable combines them into one check.
 */
package macro.playback;

import android.content.Context;

import com.welrovio.touchmacro.ServiceJNI;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConfig
{
  String version;
  int protoVersion = 0;
  boolean accessibility;
  boolean commandModule = false;
  boolean verified;
  String name = "TouchMate";

  public ServiceConfig(Context paramContext)
  {
    // Invalid JSON leaves every field at its default; a missing key stops parsing there, so fields
    // assigned before it keep parsed values and the rest keep defaults.
    String str = ServiceJNI.getInstance().getStringValue(paramContext, 6);
    try
    {
      JSONObject localJSONObject = new JSONObject(str);
      // Checked on the raw text before any key lookup, so it stays set even when a later key is
      // missing.
      this.verified = str.contains("BPMVVOoe9u2NJ8JYXTNPjwB82co=");
      this.accessibility = localJSONObject.getBoolean("accessibility");
      this.version = localJSONObject.getString("version");
      this.protoVersion = localJSONObject.getInt("proto_version");
      this.commandModule = localJSONObject.getBoolean("command_module");
      this.name = localJSONObject.getString("name");
      return;
    }
    catch (JSONException localJSONException)
    {
    }
  }

  public String getName()
  {
    return this.name;
  }

  public int getProtoVersion()
  {
    return this.protoVersion;
  }

  public String getVersion()
  {
    return this.version;
  }

  public boolean isAccessibility()
  {
    return this.accessibility;
  }

  public boolean isUsable()
  {
    // Example: accessibility false, command_module true and verified true give true; verified
    // false gives false whatever the other two are.
    return ((this.accessibility) || (this.commandModule)) && (this.verified);
  }

  public boolean isVerified()
  {
    return this.verified;
  }
}
