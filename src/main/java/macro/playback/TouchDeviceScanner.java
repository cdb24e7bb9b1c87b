/*
 * Turns a line-by-line listing of input devices into TouchDevice records held in the static
 * devices list, then answers queries over that list: which device looks like the touchscreen,
 * which reports volume keys, and whether a device could not be opened for lack of permission.
 * parseDeviceEvents must run before the finders, which read only the list it fills. The list is
 * static, so every scanner instance shares it. Axis lines fill the matching AxisInfo of a device,
 * and the X and Y axes also set the range fields that findTouchDevice filters on.
 */
package macro.playback;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.touch.macro.Logger;

public class TouchDeviceScanner
{
  public static List<TouchDevice> devices = new ArrayList<>();
  final String text;

  public TouchDeviceScanner()
  {
    this.text = "";
  }

  public boolean hasPermissionDenied()
  {
    for (TouchDevice device : devices)
    {
      // Only entries made from "could not open" lines have an errorLine; devices built from "add
      // device" blocks leave it null and are skipped.
      String str = device.errorLine;
      if ((str != null) && (str.contains("Permission denied")))
        return true;
    }
    return false;
  }

  // Reads the input device listing; a top-level call (null device) clears the list
  // and collects one entry per "add device" block, recursing for each block.
  public int parseDeviceEvents(BufferedReader reader, TouchDevice currentDevice)
    throws IOException
  {
    if (currentDevice == null)
      devices.clear();
    String defaultPath = "";
    Logger.logInfo("", "touch device:");
    boolean inEvents = false;
    while (true)
    {
      String line = reader.readLine();
      // -1 means the stream ended inside this call; recursive callers ignore the result.
      if (line == null)
        return -1;
      if (line.contains("add device"))
      {
        String[] parts = line.split(" ");
        int length = parts.length;
        String path = length > 1 ? parts[length - 1] : defaultPath;
        TouchDevice device = new TouchDevice();
        device.devicePath = path;
        // The nested call reads the rest of the stream before this device is added, so entries end
        // up in reverse listing order: blocks A, B, C are added as C, B, A. Recursion depth grows
        // by one per block.
        parseDeviceEvents(reader, device);
        devices.add(device);
        return 1;
      }
      if (line.contains("could not open"))
      {
        // Added at once, so an unreadable device lands in the list before any block still being
        // read.
        TouchDevice device = new TouchDevice();
        device.errorLine = line;
        devices.add(device);
        continue;
      }
      if (currentDevice != null)
      {
        Logger.logDebug("", "Touch device:" + currentDevice.devicePath + "LINE: " + line);
        if (line.contains("name"))
        {
          String[] parts = line.split(" ");
          int length = parts.length;
          if (length > 1)
          {
            length--;
            // The last space-separated token is kept with its surrounding quotes, which is why
            // isTouchscreenName compares some names with the quotes included.
            currentDevice.deviceName = parts[length];
          }
        }
        if (line.contains("events"))
        {
          Logger.logDebug("", "Touch device:" + currentDevice.deviceName + " event start");
          // Stays set for the rest of this block; the line that sets it is itself checked for keys
          // and axes below.
          inEvents = true;
        }
        if (inEvents)
          Logger.logDebug("", "Touch device:" + currentDevice.deviceName + " event ------------------------");
        if (inEvents)
        {
          if (line.contains("KEY"))
          {
            String[] parts = line.split(" ");
            // Only the first KEY line is parsed, and every token becomes a hex code or -1: "KEY
            // (0001): 0072 0073" gives -1, -1, 114, 115.
            if (currentDevice.keyCodes == null)
            {
              currentDevice.keyCodes = new int[parts.length];
              for (int j = 0; j < parts.length; j++)
              {
                try
                {
                  currentDevice.keyCodes[j] = Integer.parseInt(parts[j], 16);
                }
                catch (NumberFormatException e)
                {
                  currentDevice.keyCodes[j] = -1;
                }
              }
            }
            continue;
          }
          // Example: "0035  : value 0, min 0, max 1079, fuzz 0" has five fields; the first picks
          // axis 53 and each min, max or value token takes the token after it, giving value 0, min
          // 0, max 1079.
          String[] fields = line.split(",");
          if (fields.length >= 3)
          {
            AxisInfo axis = findAxis(fields[0], currentDevice.axes);
            if (axis != null)
            {
              axis.enabled = 1;
              for (int j = 0; j < fields.length; j++)
              {
                String[] tokens = fields[j].split(" ");
                for (int k = 0; k < tokens.length; k++)
                {
                  if (tokens[k].contains("max"))
                  {
                    int next = k + 1;
                    Logger.logInfo("", "touch device X max:" + tokens[next]);
                    // A keyword that ends its field, or is followed by a non-number, throws an
                    // unchecked exception that ends the whole parse.
                    axis.max = Integer.parseInt(tokens[next]);
                  }
                  else if (tokens[k].contains("min"))
                  {
                    int next = k + 1;
                    Logger.logInfo("", "touch device X min:" + tokens[next]);
                    axis.min = Integer.parseInt(tokens[next]);
                  }
                  else if (tokens[k].contains("value"))
                  {
                    int next = k + 1;
                    Logger.logInfo("", "touch device value:" + tokens[next]);
                    axis.value = Integer.parseInt(tokens[next]);
                  }
                }
              }
              // Other codes keep their values only in their AxisInfo slot.
              int code = axis.code;
              // 53 and 54 are the multi-touch X and Y position axes
              if (code == 53)
              {
                currentDevice.maxX = axis.max;
                currentDevice.minX = axis.min;
                continue;
              }
              if (code == 54)
              {
                currentDevice.maxY = axis.max;
                currentDevice.minY = axis.min;
              }
            }
          }
        }
      }
    }
  }

  /**
   * This matches when the four-digit hex code appears before "value", for example "0035" for code
   * 53, so a value such as 35 matches no axis. The first axis in array order wins.
   */
  AxisInfo findAxis(String line, AxisInfo[] axes)
  {
    for (int i = 0; i < axes.length; i++)
    {
      if (line.split("value")[0].contains(String.format("%04x", axes[i].code)))
        return axes[i];
    }
    return null;
  }

  // Returns the first device that reports key code 114 or 115 (volume down / up).
  public TouchDevice findVolumeKeyDevice()
  {
    // Scans in list order, which reverses listing order, so with two such devices the last listed
    // one is returned.
    for (TouchDevice device : devices)
    {
      boolean hasVolumeKey = false;
      if (device.keyCodes != null)
      {
        for (int j = 0; j < device.keyCodes.length; j++)
        {
          int k = device.keyCodes[j];
          if ((k == 114) || (k == 115))
            hasVolumeKey = true;
        }
      }
      if (hasVolumeKey)
        return device;
    }
    return null;
  }

  /**
   * Only devices with all four range values set count. A single candidate is returned as is. With
   * several candidates, the first one with a known touchscreen name is returned (a device without
   * a name line has none). Otherwise the result is null.
   */
  public TouchDevice findTouchDevice()
  {
    List<TouchDevice> candidates = new ArrayList<>();
    for (TouchDevice device : devices)
    {
      // -1 is the unset default, so a device whose axis lines never reached codes 53 and 54 is
      // skipped.
      if ((device.minX == -1) || (device.minY == -1) || (device.maxX == -1) || (device.maxY == -1))
        continue;
      candidates.add(device);
    }
    if (candidates.size() == 1)
      return candidates.get(0);
    if (candidates.size() > 1)
    {
      for (TouchDevice candidate : candidates)
      {
        if (candidate.deviceName != null && isTouchscreenName(candidate.deviceName))
          return candidate;
      }
    }
    return null;
  }

  boolean isTouchscreenName(String name)
  {
    // Any single match returns true, so check order does not matter; equals checks rely on the
    // quotes kept by parseDeviceEvents, while contains checks match anywhere in the name.
    if (name.equals("\"atmel-maxtouch\""))
      return true;
    if (name.equals("\"NVTCapacitiveTouchScreen\""))
      return true;
    if (name.contains("touchpanel"))
      return true;
    if (name.contains("hub_synaptics_touch"))
      return true;
    if (name.contains("synaptics_dsx"))
      return true;
    if (name.contains("sensor00fn11"))
      return true;
    if (name.contains("cyttsp5_mt"))
      return true;
    if (name.equals("\"ft5x46\""))
      return true;
    if (name.equals("\"Goodix-CTP\""))
      return true;
    if (name.equals("\"fts\""))
      return true;
    if (name.contains("atmel_mxt_540s"))
      return true;
    if (name.contains("shtps_rmi"))
      return true;
    if (name.contains("HDMI CEC User or Deck Control"))
      return true;
    if (name.contains("clearpad"))
      return true;
    if (name.contains("sain_touch"))
      return true;
    if (name.contains("touchscreen"))
      return true;
    if (name.contains("Touchscreen"))
      return true;
    if (name.contains("cyttsp"))
      return true;
    if (name.contains("touch_"))
      return true;
    if (name.contains("_ts_"))
      return true;
    if (name.contains("-ts"))
      return true;
    if (name.contains("_ts"))
      return true;
    return false;
  }

  /**
   * One axis slot of a device; code selects which listing line fills it, and enabled becomes 1
   * once such a line is seen.
   */
  public class AxisInfo
  {
    public int enabled;
    public int code;
    public int value;
    public int min;
    public int max;

    public AxisInfo()
    {
    }
  }

  /**
   * Inner, not static, so each instance is bound to a scanner; -1 in the range fields means not
   * yet seen.
   */
  public class TouchDevice
  {
    public String devicePath;
    public String deviceName;
    public String errorLine;
    int[] keyCodes;
    public TouchDeviceScanner.AxisInfo[] axes = new TouchDeviceScanner.AxisInfo[11];
    public int minX = -1;
    public int maxX = -1;
    public int minY = -1;
    public int maxY = -1;
    int spareA = -1;
    int spareB = -1;

    TouchDevice()
    {
      for (int i = 0; i < this.axes.length; i++)
      {
        this.axes[i] = new AxisInfo();
        this.axes[i].enabled = 0;
      }
      // findAxis looks for each code as four hex digits, for example 47 as "002f".
      this.axes[0].code = 53;
      this.axes[1].code = 54;
      this.axes[2].code = 48;
      this.axes[3].code = 49;
      this.axes[4].code = 50;
      this.axes[5].code = 51;
      this.axes[6].code = 52;
      this.axes[7].code = 58;
      this.axes[8].code = 59;
      this.axes[9].code = 57;
      this.axes[10].code = 47;
    }
  }
}
