/*
 * Holds one step of a macro and converts it between three forms: a CSV line, a 45-slot string
 * array and an Android Parcel. parseLine reads the first CSV record and passes it to parseFields,
 * which fills fields by position, finds image files in the label's image folder and upgrades two
 * older encodings; toFields and serialize write the same positions back. The flags word links the
 * parser and the writer: a leading tab on the command stands for a subtype in bits 4-7, and
 * isPlainAction decides whether fields from 25 on are read. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package app.autostart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import au.com.bytecode.opencsv.CSVReader;

import com.welrovio.touchmacro.pro.R;

public class MacroAction implements Parcelable {

  /**
   * Sub-fields of slot 33, split by MacroCsvManager.splitFields on read and joined again for CSV
   * and Parcel output.
   */
  public String[] parts;

  public String command;
  public String label; // macro name, used to locate its image folder
  public int startX;
  public int startY;
  public int endX;
  public int endY;
  public float interval;
  public int tolerance;
  public int threshold;
  public int actionType;
  public boolean inverted;
  /**
   * Defaults to true, but parseFields sets it from bit 0x1 of slot 11 whenever that slot is
   * non-empty.
   */
  public boolean active = true;
  public boolean imageFound;
  public String imageName = null; // name of image file
  public String imagePath = null; // path to full image file
  public String extra = null;
  // general purpose flags; bits 4-7 hold the subtype
  public int flags;
  public int keyCode;
  public int modifiers;
  public float zoom;

  public int delay;
  public int holdTime;
  public int volume = 100;
  public boolean loop;
  public int moveType;
  public int moveCount;
  public float moveOffset;
  public int targetIndex = -1;
  public int repeat = 1;
  public boolean autoRepeat;
  public int pauseTime;
  public String secondaryImage;
  public String secondaryImagePath; // path to 2nd image file
  public boolean autoRepeatEnabled;
  public boolean doubleTap;
  public int swipeX;
  public int swipeY;
  public int pressType;
  public String tag;
  public String text = "";
  public int count = 1;
  /**
   * These composite fields start as empty objects, so toFields and writeToParcel can call them
   * directly; parseFields replaces them only when their slot is present and non-empty.
   */
  public ScreenRegion condition = new ScreenRegion();
  public float weight = 0f;
  public NamedLink shortcut = new NamedLink();
  public ConditionTable script = new ConditionTable();
  public LabelPattern labelPattern = new LabelPattern(0, 0, 0, 0);
  public FloatRange range = new FloatRange(0.0f, 0.0f);
  public DecimalRange amount = new DecimalRange(BigDecimal.ZERO, BigDecimal.ZERO);
  /**
   * -1 means unset; for actions that are not plain, parseFields replaces a negative value with
   * AppSettings.imageSearchPeriod.
   */
  public int groupId = -1;

  public MacroAction(String label) {
    this.label = label;
  }

  /**
   * Tests bit 0x2 of a given flags word, the same bit that isFlagBitSet tests on this action.
   */
  public static boolean hasFlagBit(int f) {
    return ((f & 0x2) != 0);
  }

  /**
   * True when the first byte of the first field is a tab, and false when that field is empty; an
   * empty array throws.
   */
  public static boolean startsWithTab(String[] f) {
    return f[0].isEmpty() ? false : f[0].getBytes()[0] == '\t';
  }

  /**
   * Removes every comma, parses the rest as a BigDecimal and formats it with the default locale's
   * symbols, grouping thousands and keeping up to five fraction digits. Empty input or a lone "."
   * formats as zero; unparsable input prints the stack trace and returns "". Example in an English
   * locale: "1,234.567891" becomes 1234.567891 and then "1,234.56789".
   */
  public static String formatNumber(String p) {
    Locale L = Locale.getDefault();
    DecimalFormatSymbols ld = new DecimalFormatSymbols(L);
    DecimalFormat s = new DecimalFormat("#,##0.##", ld);

    s.setDecimalFormatSymbols(ld);
    s.setGroupingUsed(true);
    s.setMaximumFractionDigits(5);
    s.setMinimumFractionDigits(0);
    s.setParseBigDecimal(true);
    var comma = Character.toString(',');
    p = p.replace(comma, "");
    var point = Character.toString('.');
    p = p.replace(point, ".");
    var ret = "";
    BigDecimal n;
    try {
      if (p.isEmpty() || p.equals(".")) {
        n = BigDecimal.ZERO;
      } else {
        n = new BigDecimal(p);
      }
      ret = s.format(n);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Maps an action type to its drawable; any type not listed, including 0, 1 and 2, gets the plain
   * tap icon.
   */
  public static int getIconRes(int a) {
    var resId = R.drawable.ic_action_tap;
    switch (a) {
      case 3:
        resId = R.drawable.ic_action_tap_point;
        break;
      case 10:
        resId = R.drawable.ic_action_goto;
        break;
      case 11:
        resId = R.drawable.ic_action_counter;
        break;
      case 12:
        resId = R.drawable.ic_action_separator;
        break;
      case 13:
        resId = R.drawable.ic_action_macro_file;
        break;
      case 14:
        resId = R.drawable.ic_action_shortcut;
        break;
      case 15:
        resId = R.drawable.ic_action_key;
        break;
      case 16:
        resId = R.drawable.ic_action_capture;
        break;
      case 17:
        resId = R.drawable.ic_action_text;
        break;
      case 18:
        resId = R.drawable.ic_action_counter_reset;
        break;
      case 19:
        resId = R.drawable.ic_action_image_change;
        break;
    }
    return resId;
  }

  /**
   * Builds a new anonymous HashMap subclass on each call and returns the label for one of four key
   * codes; any other code gives null.
   */
  public static String getTypeName(Context c, int a) {
    return (String) new HashMap<>() {
      {
        put(3, c.getString(R.string.key_home));
        put(4, c.getString(R.string.key_back));
        put(187, c.getString(R.string.key_recents));
        put(120, c.getString(R.string.key_screenshot));
      }
    }.get(a);
  }

  public boolean isFlagBitSet() {
    return (flags & 0x0002) != 0;
  }

  /**
   * Parses s as CSV, which undoes the quoting and doubled quotes written by serialize, and uses
   * only the first record. Empty input leaves the action unchanged; IOException comes from
   * CSVReader.readAll.
   */
  public void parseLine(String s) throws IOException {
    var cr = new CSVReader(new StringReader(s));
    List<String[]> data = cr.readAll();
    if (data.isEmpty()) return;

    parseFields(data.get(0));
  }

  /**
   * Replaces flags with f in the low bits and ac shifted into bits 4-7, so ac must be 0-15 to stay
   * in those bits. Example: setFlags(1, 1) gives 0x11, which hasSubtype reports as true.
   */
  public int setFlags(int f, int ac) {
    this.flags = (f | (ac << 4));
    return this.flags;
  }

  // -----------------------------------------------------------------
  @SuppressWarnings({"WeakerAccess", "CallToSuspiciousStringMethod"})
  public void parseFields(String[] f) {
    // Reads fields by position. Slots 1-4 and 13-15 are read without a length check, so f needs at
    // least 16 entries, and a non-number in a numeric slot outside the try blocks throws
    // NumberFormatException out of this method.
    this.command = f[0];
    // A leading tab stands for a subtype: setFlags(1, 1) sets flags to 0x11, and the tab is
    // stripped. This step must run before slot 13 is ORed in, because setFlags overwrites flags.
    if (this.command.length() > 0 && f[0].startsWith("\t")) {
      this.setFlags(1, 1);
      this.command = this.command.substring(1);
    }
    this.startX = Integer.parseInt(f[1]);
    this.startY = Integer.parseInt(f[2]);
    this.interval = Float.parseFloat(f[3]);
    this.threshold = Integer.parseInt(f[4]);
    // fields 5 and 6 are not read
    this.actionType = 0;
    // Type and end point need at least 11 fields. Types 1, 4 and 5 read an explicit end point,
    // type 2 ends where it starts, and other types keep the current endX and endY.
    if (f.length >= 11) {
      this.actionType = Integer.parseInt(f[7]);
      switch (this.actionType) {
        case 1, 4, 5:
          this.endX = Integer.parseInt(f[8]);
          this.endY = Integer.parseInt(f[9]);
          break;
        case 2:
          this.endX = this.startX;
          this.endY = this.startY;
          break;
      }
      this.tolerance = Integer.parseInt(f[10]);
    }
    if (f.length > 12) {
      String flg = f[11];
      // Bit 0x1 is active and 0x2 is inverted, so a non-empty slot clears active when bit 0x1 is
      // absent, while an empty slot keeps the default true.
      if (flg != null && flg.length() > 0) {
        var flag = Integer.parseInt(f[11]);
        this.inverted = (flag & 0x0002) > 0;
        this.active = (flag & 0x0001) > 0;
      }
      this.imageFound = false;
      // imageFound and imagePath are set only when the file exists in the label's image folder;
      // otherwise imagePath keeps its earlier value.
      if (f[12].length() > 0) {
        this.imageName = f[12];
        var p = MacroCsvManager.imageDirFor(label) + "/" + this.imageName;
        if (new File(p).exists()) {
          this.imageFound = true;
          this.imagePath = p;
        }
      } else {
        this.imageName = "";
      }
    } // length > 12
    // Slot 13 is hexadecimal, as toFields writes it. It is ORed in so that the bits set from the
    // tab prefix are kept.
    if (f[13].length() > 0) this.flags |= Integer.parseInt(f[13], 16);
    if (f[14].length() > 0) this.keyCode = Integer.parseInt(f[14]);
    if (f[15].length() > 0) this.modifiers = Integer.parseInt(f[15]);
    // A bad number here skips the remaining assignments in this block but keeps those already
    // made.
    try {
      if (f.length > 16) this.zoom = Float.parseFloat(f[16]);
      if (f.length > 17) this.delay = Integer.parseInt(f[17]);
      if (f.length > 18) this.holdTime = Integer.parseInt(f[18]);
      if (f.length > 19) this.volume = Integer.parseInt(f[19]);
      if (f.length > 20 && f[20].length() > 0) this.loop = Integer.parseInt(f[20]) > 0;
    } catch (NumberFormatException ignored) {
    }
    // Move data needs at least 24 fields; count and offset are read only for a non-zero move type.
    if (f.length > 23) {
      try {
        this.moveType = Integer.parseInt(f[21]);
        if (this.moveType > 0) {
          this.moveCount = Integer.parseInt(f[22]);
          this.moveOffset = Float.parseFloat(f[23]);
        }
      } catch (NumberFormatException ignored) {
      }
    }
    if (f.length > 24) this.targetIndex = Integer.parseInt(f[24]);
    // plain actions carry no further fields
    if (this.isPlainAction()) return;
    if (f.length > 27) {
      // A missing secondary file clears secondaryImage but leaves secondaryImagePath as it was; an
      // empty slot changes neither.
      if (!f[25].isEmpty()) {
        var p2 = MacroCsvManager.imageDirFor(label) + "/" + f[25];
        if (new File(p2).exists()) {
          this.secondaryImagePath = p2;
          this.secondaryImage = f[25];
        } else {
          this.secondaryImage = null;
        }
      }
      try {
        this.repeat = Integer.parseInt(f[26]);
        // Both flags take the same value here, but toFields writes only autoRepeat.
        boolean b = Integer.parseInt(f[27]) > 0;
        this.autoRepeat = b;
        this.autoRepeatEnabled = b;
      } catch (NumberFormatException ignored) {
      }
    }
    if (f.length > 28 && !f[28].isEmpty()) this.pauseTime = Integer.parseInt(f[28]);
    if (f.length > 29) this.tag = (f[29].isEmpty() ? null : f[29]);
    if (f.length > 30 && !f[30].isEmpty()) this.doubleTap = Integer.parseInt(f[30]) > 0;
    if (f.length > 31 && !f[31].isEmpty()) this.swipeX = Integer.parseInt(f[31]);
    if (f.length > 32 && !f[32].isEmpty()) this.swipeY = Integer.parseInt(f[32]);
    if (f.length > 33) this.parts = MacroCsvManager.splitFields(f[33]);
    if (f.length > 34 && !f[34].isEmpty()) this.pressType = Integer.parseInt(f[34]);
    if (f.length > 35) this.text = f[35];
    if (f.length > 36 && !f[36].isEmpty()) this.labelPattern = new LabelPattern(f[36]);
    if (f.length > 37 && !f[37].isEmpty()) this.range = new FloatRange(f[37]);
    if (f.length > 38 && !f[38].isEmpty()) this.count = Integer.parseInt(f[38]);
    if (f.length > 39 && !f[39].isEmpty()) this.amount = new DecimalRange(f[39]);
    if (f.length > 40 && !f[40].isEmpty()) this.groupId = Integer.parseInt(f[40]);
    // Runs even when slot 40 is absent, so an unset group falls back to
    // AppSettings.imageSearchPeriod.
    if (this.groupId < 0) this.groupId = AppSettings.imageSearchPeriod;
    if (f.length > 41 && !f[41].isEmpty()) this.condition = new ScreenRegion(f[41]);
    if (f.length > 42 && !f[42].isEmpty()) this.weight = Float.parseFloat(f[42]);
    if (f.length > 43 && !f[43].isEmpty()) this.shortcut = new NamedLink(f[43]);
    if (f.length > 44 && !f[44].isEmpty()) this.script.parseConditions(f[44]);
    // turn a legacy offset into a range
    if (this.moveType == 1 && this.moveOffset != 0.0f && !range.isValid()) {
      // Runs only when no valid range was read. The new range runs from interval minus offset,
      // clamped at 0, to interval plus offset, both truncated to int: interval 2.5 and offset 1.0
      // give 1 to 3. The offset is then cleared, and a non-zero moveCount switches moveType to 3.
      float r1 = this.interval;
      this.range = new FloatRange((int) ((r1 - this.moveOffset) < 0.0 ? 0.0f : r1 - this.moveOffset), (int) (r1 + this.moveOffset));
      this.moveOffset = 0.0f;
      if (this.moveCount != 0.0) this.moveType = 3;
      else this.moveType = 1;
    }
    // A counter action with no conditions but a delay uses the older layout. keyCode and delay
    // become the condition "keyCode:delay", holdTime moves into delay, and holdTime is cleared.
    // Example: keyCode 5, delay 3 and holdTime 200 give condition "5:3" and delay 200.
    if (this.actionType == 11 && this.script.size() == 0 && this.delay != 0) {
      // convert older method
      String condition = this.keyCode + ":" + this.delay;
      this.script.parseConditions(condition);
      this.delay = this.holdTime;
      this.holdTime = 0;
    }
  } // parse macro action tokens

  /**
   * Writes all 45 slots in the positions parseFields reads. Slots 5 and 6 are fixed and flags are
   * written in hex. A subtype in flags puts a tab before the command, which parseFields turns back
   * into 0x11 before ORing in the hex value.
   */
  public String[] toFields() {
    var f = new String[45];
    f[0] = "";
    if (this.hasSubtype()) f[0] += "\t";
    f[0] += this.command;
    f[1] = Integer.toString(this.startX);
    f[2] = Integer.toString(this.startY);
    f[3] = Float.toString(this.interval);
    f[4] = Integer.toString(this.threshold);
    f[5] = "0";
    f[6] = "";
    f[7] = Integer.toString(this.actionType);
    f[8] = Integer.toString(this.endX);
    f[9] = Integer.toString(this.endY);
    f[10] = Integer.toString(this.tolerance);
    // Packs active into bit 0x1 and inverted into bit 0x2, the layout that parseFields decodes.
    var flag = this.active ? 0x0001 : 0;
    f[11] = Integer.toString(this.inverted ? flag | 0x0002 : flag);
    if (this.imageName != null) f[12] = this.imageName;
    else f[12] = "";
    f[13] = Integer.toString(this.flags, 16);
    f[14] = Integer.toString(this.keyCode);
    f[15] = Integer.toString(this.modifiers);
    f[16] = Float.toString(this.zoom);
    f[17] = Integer.toString(this.delay);
    f[18] = Integer.toString(this.holdTime);
    f[19] = Integer.toString(this.volume);
    f[20] = this.loop ? "1" : "0";
    f[21] = Integer.toString(this.moveType);
    f[22] = Integer.toString(this.moveCount);
    f[23] = Float.toString(this.moveOffset);
    f[24] = Integer.toString(this.targetIndex);
    if (this.secondaryImage != null) f[25] = this.secondaryImage;
    else f[25] = "";
    f[26] = Integer.toString(this.repeat);
    f[27] = this.autoRepeat ? "1" : "0";
    f[28] = Integer.toString(this.pauseTime);
    f[29] = this.tag == null ? "" : this.tag;
    f[30] = this.doubleTap ? "1" : "0";
    f[31] = Integer.toString(this.swipeX);
    f[32] = Integer.toString(this.swipeY);
    if (this.parts != null) f[33] = MacroCsvManager.joinFields(this.parts);
    else f[33] = "";
    f[34] = Integer.toString(this.pressType);
    f[35] = this.text;
    f[36] = this.labelPattern.toPackedString();
    f[37] = this.range.toRangeString();
    f[38] = Integer.toString(this.count);
    f[39] = this.amount.toRangeString();
    f[40] = Integer.toString(this.groupId);
    f[41] = this.condition.serialize();
    f[42] = Float.toString(this.weight);
    f[43] = this.shortcut.toPackedString();
    f[44] = this.script.serialize();
    return f;
  }

  /**
   * Fields are joined with DELIMITER between them and no trailing delimiter. Every field is
   * quoted, with its quotes doubled, as CSVWriter writes them, so parseLine reads it back whole.
   */
  public String serialize() {
    // j advances inside the append, so the check that follows asks whether another field remains;
    // 45 fields get 44 delimiters.
    var f = toFields();
    var sb = new StringBuilder();
    int j = 0;
    while (true) {
      sb.append('\"').append(f[j++].replace("\"", "\"\"")).append('\"');
      if (j < f.length) sb.append(MacroCsvManager.DELIMITER);
      else break;
    }
    return sb.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String[] getFields() {
    return toFields();
  }

  /**
   * isPlainAction and hasSubtype split non-zero flags by bits 4-7: 0x02 is plain, 0x11 has subtype
   * 1, and 0 is neither.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isPlainAction() {
    return this.flags != 0 && ((this.flags >> 4) & 0x0f) == 0;
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean hasSubtype() {
    return this.flags != 0 && ((this.flags >> 4) & 0x0f) != 0;
  }

  public boolean isRecordable() {
    return (this.actionType != 16);
  }

  /**
   * Writes fields in the exact order the Parcel constructor reads them, so adding or moving a
   * field needs the same change in both. Booleans are written as single bytes, and each composite
   * field writes its own state.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(this.label);
    out.writeString(this.command);
    out.writeInt(this.startX);
    out.writeInt(this.startY);
    out.writeInt(this.endX);
    out.writeInt(this.endY);
    out.writeFloat(this.interval);
    out.writeInt(this.tolerance);
    out.writeInt(this.threshold);
    out.writeInt(this.actionType);
    out.writeByte((byte) (this.inverted ? 1 : 0));
    out.writeByte((byte) (this.active ? 1 : 0));
    out.writeByte((byte) (this.imageFound ? 1 : 0));
    out.writeString(this.imageName);
    out.writeString(this.imagePath);
    out.writeInt(this.flags);
    out.writeInt(this.keyCode);
    out.writeInt(this.modifiers);
    out.writeFloat(this.zoom);
    out.writeInt(this.delay);
    out.writeInt(this.holdTime);
    out.writeInt(this.volume);
    out.writeByte((byte) (this.loop ? 1 : 0));
    out.writeInt(this.moveType);
    out.writeInt(this.moveCount);
    out.writeFloat(this.moveOffset);
    out.writeInt(this.targetIndex);
    out.writeString(this.secondaryImage);
    out.writeString(this.secondaryImagePath);
    out.writeInt(this.repeat);
    out.writeByte((byte) (this.autoRepeat ? 1 : 0));
    out.writeByte((byte) (this.autoRepeatEnabled ? 1 : 0));
    out.writeInt(this.pauseTime);
    out.writeString(this.tag);
    out.writeByte((byte) (this.doubleTap ? 1 : 0));
    out.writeInt(this.swipeX);
    out.writeInt(this.swipeY);
    out.writeString(MacroCsvManager.joinFields(this.parts));
    out.writeInt(this.pressType);
    out.writeString(this.text);
    this.labelPattern.writeToParcel(out);
    this.range.writeToParcel(out);
    out.writeInt(this.count);
    this.amount.writeToParcel(out);
    out.writeInt(this.groupId);
    this.condition.writeToParcel(out);
    out.writeFloat(this.weight);
    this.shortcut.writeToParcel(out);
    this.script.writeToParcel(out);
  }

  /**
   * The composite objects already exist from their initializers and read their own state in place.
   */
  @SuppressWarnings("BooleanArgumentComparison")
  protected MacroAction(Parcel in) {
    this.label = in.readString();
    this.command = in.readString();
    this.startX = in.readInt();
    this.startY = in.readInt();
    this.endX = in.readInt();
    this.endY = in.readInt();
    this.interval = in.readFloat();
    this.tolerance = in.readInt();
    this.threshold = in.readInt();
    this.actionType = in.readInt();
    this.inverted = in.readByte() != 0;
    this.active = in.readByte() != 0;
    this.imageFound = in.readByte() != 0;
    this.imageName = in.readString();
    this.imagePath = in.readString();
    this.flags = in.readInt();
    this.keyCode = in.readInt();
    this.modifiers = in.readInt();
    this.zoom = in.readFloat();
    this.delay = in.readInt();
    this.holdTime = in.readInt();
    this.volume = in.readInt();
    this.loop = in.readByte() != 0;
    this.moveType = in.readInt();
    this.moveCount = in.readInt();
    this.moveOffset = in.readFloat();
    this.targetIndex = in.readInt();
    this.secondaryImage = in.readString();
    this.secondaryImagePath = in.readString();
    this.repeat = in.readInt();
    this.autoRepeat = in.readByte() != 0;
    this.autoRepeatEnabled = in.readByte() != 0;
    this.pauseTime = in.readInt();
    this.tag = in.readString();
    this.doubleTap = in.readByte() != 0;
    this.swipeX = in.readInt();
    this.swipeY = in.readInt();
    this.parts = MacroCsvManager.splitFields(in.readString());
    this.pressType = in.readInt();
    this.text = in.readString();
    this.labelPattern.readFromParcel(in);
    this.range.readFromParcel(in);
    this.count = in.readInt();
    this.amount.readFromParcel(in);
    this.groupId = in.readInt();
    this.condition.readFromParcel(in);
    this.weight = in.readFloat();
    this.shortcut.readFromParcel(in);
    this.script.readFromParcel(in);
  }

  public static final Creator<MacroAction> CREATOR =
      new Creator<>() {
        @Override
        public MacroAction createFromParcel(Parcel in) {
          return new MacroAction(in);
        }

        @Override
        public MacroAction[] newArray(int size) {
          return new MacroAction[size];
        }
      };
} // MacroAction
