/*
 * Loads a macro CSV file into rows of string fields, builds a tree of ActionGroup nodes from them,
 * and writes a tree back to the file. load calls readRows, which separates the 10-line header from
 * data rows, validates and pads each data row, and gives it a unique id. buildTreeFromRows then
 * nests tab-led rows under the row before them and turns row-number links into target links.
 * saveAll clears links to missing rows, deletes image files that no row names, flattens the tree
 * into macroRows and calls writeFile. uniqueIds, macroRows and replayCount carry state between
 * these steps.
 */
package app.autostart;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import app.touch.macro.Logger;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class MacroCsvManager {
	public static String DELIMITER = ",";
	public final int columnCount = 6;
	/**
	 * rows holds header lines read or written, and macroRows holds data rows, each a String[] of
	 * at least 7 fields.
	 */
	public List rows = new ArrayList<>();
	public List macroRows = new ArrayList<>();
	public long fileSize = 0;
	private String fileName;
	private String tag = "CSVManager";
	private boolean exists = false;
	private boolean failed = false;
	private int errorLine;
	/**
	 * Starts at 1; it is set from the "Replay" header row and written back as the second header
	 * row.
	 */
	private int replayCount = 1;

	// Reads only the replay count from the file header.
	public MacroCsvManager(String fName, boolean headerOnly) {
		// headerOnly is not read; an instance made this way has no rows, and fileSize holds the
		// file length in bytes, which is 0 when the file is missing.
		fileName = fName;
		readReplayCount(fName);
	}

	public MacroCsvManager(String fName) {
		load(MacroFiles.getMacroDir(), fName);
	}

	public MacroCsvManager(String dir, String fName) {
		load(dir, fName);
	}

	/**
	 * {"a","b","c"} gives "a|b|c", and null gives "".
	 */
	public static String joinFields(String[] fields) {
		if(fields == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			sb.append(fields[i]);
			if (i < fields.length - 1)// insert '|' only in between
				sb.append("|");
		}
		return sb.toString();
	}

	/**
	 * A comma takes priority over bars, so "1|2,3" splits into "1|2" and "3".
	 */
	public static String[] splitFields(String string) {
		if(string == null) return null;
		if(string.contains(","))
			return string.split(",");
		else
			return string.split("\\|");
	}

	/**
	 * Always returns true; use isOk to learn whether reading succeeded.
	 */
	public boolean reload() {
		load(MacroFiles.getMacroDir(), fileName);
		return true;
	}

	private void load(String dir, String fName) {
		if (fName == null)
			return;
		fileName = fName;
		File dirFile = new File(dir, fName);
		ensureDirs();
		if (dirFile.exists()) {
			exists = true;
			failed = false;
			try {
				// The image folder is named after the macro file without its extension; imageDir
				// keeps that path with a trailing slash.
				File dir2 = new File(imageDirFor(getFileName()));
				dir2.mkdir();
				imageDir = dir2.getPath() + "/";
				readRows(new File(dir, fName));
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				// Text containing "UniqueID" comes from nextUniqueId and is rethrown as a
				// RuntimeException; any other error only sets failed.
				if(e.toString().contains("UniqueID"))
					throw new RuntimeException(e.toString());
			}
		} else {
			exists = false;
		}
	}

	private void readReplayCount(String fName) {
		File dirFile = new File(MacroFiles.getMacroDir(), fName);
		replayCount = 1;
		fileSize = dirFile.length();
		if (dirFile.exists()) {
			exists = true;
			try {
				BufferedReader br = new BufferedReader(new FileReader(dirFile));
				String line;
				int lineCount = 0;
				// only the first 10 header lines are searched
				while ((line = br.readLine()) != null && (++lineCount <= 10)) {
					String[] fields = line.split(",");
					if(fields.length > 0)
						if(fields[0].contains("Replay")) {
							try {
								// This scan splits the raw line on commas rather than parsing CSV,
								// so surrounding quotes are stripped here. A non-number is wrapped
								// and caught below, leaving replayCount at 1 or at its last parsed
								// value.
								replayCount = Integer.parseInt(fields[1].replaceAll("^\"|\"$", ""));
							} catch (NumberFormatException e) {
								throw new Exception(e);
							}
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			exists = false;
		}

	}

	/**
	 * The extension is matched anywhere in the name, so "x.png.old" also counts; the File argument
	 * is not read.
	 */
	private static boolean isImageFile(File file, String name) {
		return name.contains(".png") || name.contains(".raw") || name.contains(".cap");
	}

	HashMap uniqueIds = new HashMap();
	/**
	 * Returns false for an id already claimed, so the first row holding an id keeps it.
	 */
	public boolean claimUniqueId(int id) {
		if(uniqueIds == null) {
			return false;
		}
		if(uniqueIds.containsKey(id))
			return false;
		uniqueIds.put(id, id);
		return true;
	}

	/**
	 * holdTime and delay each pack a type in the top 4 bits and a value in the low 28 bits.
	 * Children are resolved first, against their own sibling list. Resolved values carry type 1,
	 * so a second pass leaves them unchanged.
	 */
	private void resolveLinks(List macroGroup) {
		for (int i = 0; i < macroGroup.size(); i++) {
			if (((ActionGroup) macroGroup.get(i)).actions != null) {
				resolveLinks(((ActionGroup) macroGroup.get(i)).actions);
			}

			int hiVal = 0, hiType = 0, loVal = 0, loType = 0;
			// The shift is arithmetic, so a set top bit gives a negative type; since that is not
			// 0, such a value is left as is.
			hiType = (((ActionGroup) macroGroup.get(i)).trigger.holdTime & 0xF0000000) >> 28;
			hiVal = (((ActionGroup) macroGroup.get(i)).trigger.holdTime & 0x0FFFFFFF);
			loType = (((ActionGroup) macroGroup.get(i)).trigger.delay & 0xF0000000) >> 28;
			loVal = (((ActionGroup) macroGroup.get(i)).trigger.delay & 0x0FFFFFFF);
			// an untyped value is a 1-based row number; replace it with that row's target index
			if (hiVal != 0 && hiType == 0) {
				// Example: delay 3 with type 0 points at row 3, so it becomes that row's
				// targetIndex with type 1; targetIndex 17 gives 0x10000011. A row number past the
				// end of the list clears the field to 0.
				if (hiVal - 1 < macroGroup.size()) {
					((ActionGroup) macroGroup.get(i)).trigger.holdTime = ((ActionGroup) macroGroup
							.get(hiVal - 1)).trigger.targetIndex
							| 0x10000000;
				} else {
					((ActionGroup) macroGroup.get(i)).trigger.holdTime = 0;
				}
			}
			if (loVal != 0 && loType == 0) {
				if (loVal - 1 < macroGroup.size()) {
					((ActionGroup) macroGroup.get(i)).trigger.delay = ((ActionGroup) macroGroup
							.get(loVal - 1)).trigger.targetIndex
							| 0x10000000;
				} else {
					((ActionGroup) macroGroup.get(i)).trigger.delay = 0;
				}
			}
		}
	}

	/**
	 * Looks up the low 28 bits of each link among the targetIndex values of every node in list,
	 * groups included, ignoring the type bits. A link that matches no node is reset to 0. saveAll
	 * passes the top-level list as both arguments, so a child's link may match any node in the
	 * tree.
	 */
	private void clearMissingRefs(List list, List macroGroup) {
		for (int i = 0; i < macroGroup.size(); i++) {
			if (((ActionGroup) macroGroup.get(i)).actions != null) {
				clearMissingRefs(list, ((ActionGroup) macroGroup.get(i)).actions);
			}
			int hiVal = 0, loVal = 0;
			hiVal = ((ActionGroup) macroGroup.get(i)).trigger.holdTime & 0x0FFFFFFF;
			loVal = ((ActionGroup) macroGroup.get(i)).trigger.delay & 0x0FFFFFFF;

			if (hiVal != 0) {
				String val = findRowNumber("", hiVal, list, true);
				// check for missing condition
				if (val == null || val.length() <= 0) {
					// this field goes to a non existent row, delete
					((ActionGroup) macroGroup.get(i)).trigger.holdTime = 0;
				}
			}
			if (loVal != 0) {
				String val = findRowNumber("", loVal, list, true);
				// check for missing condition
				if (val == null || val.length() <= 0) {
					// this field goes to a non existent row, delete
					((ActionGroup) macroGroup.get(i)).trigger.delay = 0;
				}
			}
		}
	}

	/**
	 * Rows A, \tB, \tC, D give A with children B and C, and D with none; top-level nodes get
	 * pendingParent. Children never collect children of their own, so the tree is at most two
	 * levels deep.
	 */
	private void buildNodes(int pendingParent, List macroRows, List macroGroup) {
		int start = -1;
		boolean headerFound = false;
		for (int i = 0; i < macroRows.size(); i++) {
			ActionGroup group = new ActionGroup();
			group.trigger = new MacroAction(fileName);
			group.groupId = pendingParent;
			group.trigger.parseFields((String[]) macroRows.get(i));
			headerFound = false;
			if (i + 1 < macroRows.size()) {
				if (MacroAction.startsWithTab((String[]) macroRows.get(i + 1))) {
					start = i;
					headerFound = true;
				}
			}
			if (headerFound) {
				// the following tab-indented rows become children of this row
				do {
					i++;
					ActionGroup group2 = new ActionGroup();
					// start is the parent's index in macroRows, not in macroGroup. For rows A,
					// \tB, C, \tD, C's child gets groupId 2, although C sits at position 1 of
					// macroGroup.
					group2.groupId = start;
					group2.trigger = new MacroAction(fileName);
					group2.trigger.parseFields((String[]) macroRows.get(i));
					group.actions.add(group2);
				} while (i + 1 < macroRows.size() && MacroAction.startsWithTab((String[]) macroRows.get(i + 1)));
			}
			macroGroup.add(group);
		}
		// Links are resolved only after every node exists, because a link may point to a later
		// row.
		resolveLinks(macroGroup);
	}

	public void buildTreeFromRows(List macroGroup) throws IOException {
		// Reads macroRows as filled by load, so call this only after a successful load.
		buildTree(macroRows, macroGroup);
	}

	private void buildTree(List macroRows, List macroGroup) {
		buildNodes(-1, macroRows, macroGroup);
	}

	public void saveAll(List macroGroup) {
		// Stale links are cleared before flattening so they are not written out; clearRows empties
		// macroRows so insertRow below appends to an empty list.
		clearMissingRefs(macroGroup, macroGroup);
		clearRows();
		// image names still referenced by the macro
		Hashtable atThisPath = new Hashtable();
		for (ActionGroup group : (List<ActionGroup>) macroGroup) {
			if (group.trigger.isPlainAction()) {
				for (ActionGroup child : group.actions) {
					MacroAction theAction = child.trigger;
					if (theAction.imageFound)
						atThisPath.put(theAction.imageName,  theAction.imagePath);
					if (theAction.secondaryImage != null)
						atThisPath.put(theAction.secondaryImage, theAction.secondaryImagePath);
				}
			}
			MacroAction theAction = group.trigger;
			if (theAction.imageFound) {
				atThisPath.put(theAction.imageName, theAction.imagePath);
			}
			if (theAction.secondaryImage != null) {
				atThisPath.put(theAction.secondaryImage, theAction.secondaryImagePath);
			}
		}
		// delete image files if they are not referenced in macro
		String imagePath = MacroCsvManager.imageDirFor(fileName);
		String[] imageNames;
		File dirFile = new File(imagePath);
		if(dirFile.exists()){
			// Only names containing .png, .raw or .cap are candidates for deletion; other files
			// stay.
			imageNames = dirFile.list((dir, name1) -> MacroCsvManager.isImageFile(dir, name1));
			// null when the folder can't be listed: no image is deleted then
			if (imageNames != null) for (String imageName : imageNames) {
				if(!atThisPath.containsKey(imageName)) {
					Logger.logInfo(tag, "Not used image: " + imageName);
					new File(dirFile, imageName).delete();
				}
				else
				{
					Logger.logInfo(tag, "--- used image: " + imageName);
				}
			}
		}
		// Each parent is emitted before its children, the order buildNodes reads.
		List entries = flatten(macroGroup);
		for (int i = 0; i < entries.size(); i++) {
            insertRow(-1, (String[]) entries.get(i));
        }
		writeFile();
		entries.clear();
	}

	/**
	 * Rows with fewer than 7 fields are rejected with -1, the same length readRows uses to tell
	 * data from header. A negative index appends. The result is the new row count.
	 */
	public int insertRow(int index, String[] fields) {
		if (fields.length < 7)
			return -1;
		if (index >= 0)
			macroRows.add(index, fields);
		else
			macroRows.add(fields);
		return macroRows.size();
	}

	public int addRow(String[] fields) {
		if (fields.length < 7)
			return -1;
		macroRows.add(fields);
		return macroRows.size();
	}

	public void writeFile() {
		try {
			// Overwrites the file from the start.
			CSVWriter cw = new CSVWriter(new FileWriter(MacroFiles.getMacroDir() + fileName), ',');
			rows.clear();
			// The header is exactly 10 rows: title, replay, seven blank rows and the column names.
			// This matches readRows, which treats the first 10 lines as header, and the 10-line
			// scan in readReplayCount.
			rows.add(new String[] { "Title", "Touch Macro" });
			rows.add(new String[] { "Replay", Integer.toString(replayCount) });
			rows.add(new String[] { "", "" });
			rows.add(new String[] { "", "" });
			rows.add(new String[] { "", "" });
			rows.add(new String[] { "", "" });
			rows.add(new String[] { "", "" });
			rows.add(new String[] { "", "" });
			rows.add(new String[] { "", "" });
			rows.add(new String[] {
					"Title", "X Start", "Y Start",
					"Delay", "Rotation", "virtual",
					"Reserved", "Action", "X End",
					"Y End", "Duration", "Condition",
					"Image Name", "Group", "Group Repeat Num",
					"Skip", "img_search_duration", "Goto(fail)",
					"Goto(Success)", "image_match_percent", "skip_action",
					"random", "random_pixels", "random_delay",
					"unique_id", "Gesture(File)", "Gesture Replay Speed",
					"Gesture Skip Delay", "Image Search Area", "Macro File",
					"Macro File(Return)", "Play/Sound", "Inject Key",
					"Text Recognition", "Repeat Counter ID", "Text Recognition-Language",
					"Image search rectangular", "Random delay(v2)", "Text Recognition Option",
					"Text Recognition Number Range", "Image Search Cycle", "Coordinate Deviation",
					"Confidence score", "Macro sound", "Execution cases"
					});
			cw.writeAll(rows);
			for (String[] fields : (List<String[]>) macroRows) {
				//if image is .cap, save a .png instead...
				String fName = fields[12];
				// Column 12 is the image name. A .cap image that exists is copied to a .png of the
				// same base name, and the row then stores the .png name; the .cap file itself is
				// kept.
				if(fName.contains(".cap")) {
					String path = MacroCsvManager.imageDirFor(this.fileName) + "/" + fName;
					File capFile = new File(path);
					if(capFile.exists()) {
						fields[12] = fName.replace(".cap", ".png");
						MacroCsvManager.copyFile(capFile, new File(MacroCsvManager.imageDirFor(this.fileName) + "/" + fields[12]));
					}
				}
				cw.writeNext(fields);
			}
			cw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String imageDir = null;
	public static String imageDirFor(String fName) {
		// Each extension is removed wherever it appears, so "farm.csv" gives the image root plus
		// "farm".
		fName = fName.replace(".txt", "").replace(".csv", "").replace(".tmc", "");
		return MacroFiles.getImageDir() + fName;
	}
	
	public String getImageDir() {
		return imageDir;
	}

	public String getFileName() {
		return fileName;
	}

	void ensureDirs() {
		// mkdir creates a single level, so AppSettings.storageDir must already exist, and the
		// project folder has to be made before its image subfolder.
		File projectDir = new File(AppSettings.storageDir + "/TouchMacroPro/");
		if (!projectDir.exists()) {
			projectDir.mkdir();
		}
		File imageDir = new File(AppSettings.storageDir + "/TouchMacroPro/image");
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
	}

	private void readRows(File file) throws Exception {
		CSVReader reader = new CSVReader(new FileReader(file), ',', '"');
		String[] f;
		// Cleared so rows and ids from an earlier load do not carry over; rows, which holds the
		// header, is not cleared here.
		macroRows.clear();
		uniqueIds.clear();
		int line = 0;
		errorLine = 0;
		List toAdd = new ArrayList();
		while ((f = reader.readNext()) != null) {
			line = line + 1;
			// the first 10 lines and short lines belong to the header
			if (f.length < 7 || line <= 10) {
				if (f.length > 0) {
					if (f[0].equals("Replay")) {
						try {
							replayCount = Integer.parseInt(f[1]);
						} catch (NumberFormatException e) {
							// replayCount is set to 3, and the rethrow makes load mark the file as
							// failed.
							replayCount = 3;
							throw new Exception(e);
						}
					}
				}
				rows.add(f);
			} else {
				f[6] = "N"; // hardcoded reserved field.
				if(f.length >= 25) {
					// This parse sits outside the validation block, so a non-numeric id ends the
					// read with errorLine still 0.
					int n = Integer.parseInt(f[24]);
					if(n != -1) {
						if(!claimUniqueId(n)) {
							Logger.logError(tag, "Unique ID Duplicated.");
							// A duplicated id becomes -1 here and gets a fresh id after the loop.
							f[24] = "-1";
						}
					}
				}
				else {
					// pad short rows to 25 columns, without a unique id
					String[] nf = new String[25];
					for(int i = 0; i < 25; i++) {
						if(i < f.length) {
							nf[i] = f[i];
						}
						else
							nf[i] = "";
						if(i == 24) nf[i] = "-1";
					}
					f = nf;
				}
				try {
					// validate entry
					boolean override = false;
					// a group row only needs a valid repeat count
					if (f.length > 14) {
						// Column 13 is the group column; when it is set, column 14 must parse and
						// the coordinate checks are skipped.
						if (f[13].length() > 0) {
							Integer.parseInt(f[14]);
							override = true;
						}
					}
					if (!override) {
						Integer.parseInt(f[1]);
						Integer.parseInt(f[2]);
						Float.parseFloat(f[3]);
						Integer.parseInt(f[4]);
						int actionType = Integer.parseInt(f[7]);
						// Action type 1 also needs end coordinates and a duration in columns 8 to
						// 10.
						if (f.length > 7 && actionType == 1) {
							Integer.parseInt(f[8]);
							Integer.parseInt(f[9]);
							Integer.parseInt(f[10]);//duration
						}
					}
				} catch (NumberFormatException e) {
					// errorLine is the 1-based line in the file, header lines included.
					errorLine = line;
					throw new Exception(e);
				}
				toAdd.add(f);
			}
		}
		// Fresh ids are handed out only after every row is read, so a new id cannot take one that
		// a later row claims. With ids 0 and 2 taken, the next row gets 1.
		for(String[] row : (List<String[]>) toAdd) {
			if(row[24].equals("-1")) {
				row[24] = nextUniqueId() + "";
			}
			addRow(row);
		}
        toAdd.clear();
		reader.close();
	}

	public void clearRows() {
		rows.clear();
		macroRows.clear();
	}

	public boolean isLoaded() {
		// This only reports that the file existed; isOk also requires that reading succeeded.
		return exists;
	}

	public boolean isOk() {
		return exists && !failed;
	}

	/**
	 * Returns the dash-joined 1-based path of the node whose targetIndex equals findRow; for
	 * example, the third child of the second row gives "2-3". When a_IncludeGroups is set, the
	 * children of a plain-action node are searched before the node itself. The result is null when
	 * nothing matches.
	 */
	public static String findRowNumber(String prefix, int findRow, List macroGroup,
			boolean a_IncludeGroups) {
		for (int i = 0; i < macroGroup.size(); i++) {
			// recurse
			if (((ActionGroup) macroGroup.get(i)).trigger.isPlainAction() && a_IncludeGroups) {
				String found = findRowNumber(prefix.isEmpty() ?
						Integer.toString(i + 1) : prefix + "-" + Integer.toString(i + 1),
						findRow,
						((ActionGroup) macroGroup.get(i)).actions,
						a_IncludeGroups);
				if (found != null) {
					return found;
				}
			}

			if (((ActionGroup) macroGroup.get(i)).trigger.targetIndex == findRow) {
				return prefix.isEmpty() ? Integer.toString(i + 1) : prefix + "-" + Integer.toString(i+1);
			}
		}
		return null;
	}

	/**
	 * Overwrites toFile, copying in 1024-byte chunks; try-with-resources closes both streams even
	 * when a copy fails.
	 */
	public static void copyFile(File fromFile, File toFile) throws IOException {
		try (InputStream in = new FileInputStream(fromFile);
				OutputStream out = new FileOutputStream(toFile)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	public static String newRawName() {
		// The name uses only the time of day to the millisecond, so names made in the same
		// millisecond, or at the same time on different days, are equal.
		SimpleDateFormat df = new SimpleDateFormat("HHmmssSSS");
		return df.format(new Date()) + ".raw";
	}
	
	public static String newPngName() {
		SimpleDateFormat df = new SimpleDateFormat("HHmmssSSS");
		return df.format(new Date()) + ".png";
	}

	public int getErrorLine() {
		return errorLine;
	}

	/**
	 * Returns the lowest non-negative id not yet in the map, and claims it before returning.
	 */
	public int nextUniqueId() {
		if(this.uniqueIds == null)
			throw new RuntimeException("UniqueID, Bank is null");
		for(int i = 0; i < Integer.MAX_VALUE; i++) {
			if(!uniqueIds.containsKey(i)) {
				uniqueIds.put(i, i);
				return i;
			}
		}
		throw new RuntimeException("UniqueID, No available bank");
	}

	public int getReplayCount() {
		return replayCount;
	}

	public void setReplay(int replayCount) {
		this.replayCount = replayCount;
	}

	public String getImagePath(Context context, String macroDir) {
		// For fileName "farm.tmc" and macroDir "m1", this gives the files dir plus
		// "/farm/m1/image".
		return context.getFilesDir().getAbsolutePath() + "/"
				+ this.fileName.replace(".tmc", "") + "/"
				+ macroDir + "/" + "image";
	}

	public String getFilesPath(Context context, String subDir) {
		// A null subDir gives the macro's folder path with a trailing slash.
		return context.getFilesDir().getAbsolutePath() + "/"
				+ this.fileName.replace(".tmc", "") + "/"
				+ (subDir == null ? "" : subDir);
	}

	public List flatten(List macroGroup) {
		List entries = new ArrayList();
		for (ActionGroup group : (List<ActionGroup>) macroGroup) {
			entries.add(group.trigger.getFields());
			// Children are emitted only for plain-action groups, the same test saveAll's image
			// scan uses.
			if (group.trigger.isPlainAction()) {
				for (ActionGroup child : group.actions) {
					entries.add(child.trigger.getFields());
				}
			}
		}
		return entries;
	}
}
