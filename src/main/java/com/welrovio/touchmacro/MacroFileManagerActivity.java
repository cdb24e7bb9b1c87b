/*
 * Lists the macro files returned by MacroFiles.listMacroFiles() in a single-choice list, and runs
 * the options-menu actions on the row held in selectedIndex. The actions are create, delete,
 * duplicate, rename, copy into another macro, edit in MacroListActivity, and export as a zip
 * through the system document picker. Each macro file has an image folder from
 * MacroCsvManager.imageDirFor that is deleted, renamed or copied along with it. PlayStatusStore
 * keeps the current macro name. It is pointed at the new file after create, duplicate and copy,
 * and it follows a rename or delete of the current file. refreshMacroList rebuilds the list from
 * disk and clears the selection, so a row must be chosen again before the next action.
 */
package com.welrovio.touchmacro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ZipBackup;

import com.welrovio.touchmacro.pro.MacroListActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;

import app.touch.macro.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MacroFileManagerActivity extends AppCompatActivity {
	private Context context;
	/**
	 * Backing list of the ArrayAdapter built in refreshMacroList. deleteMacroFile edits it in
	 * place and then only notifies the adapter, so it must stay the same object the adapter holds.
	 */
	private List macroFiles = new ArrayList();
	/**
	 * Position of the tapped row in macroFiles, or -1 after each rebuild or delete. Menu actions
	 * check it against macroFiles.size() before use.
	 */
	private int selectedIndex;
	/**
	 * Index into the options array shown by showMacroChooser, not into macroFiles. It is reset to
	 * -1 before each chooser, so pressing OK without a pick copies nothing.
	 */
	private int chosenIndex;
	/**
	 * Created in onCreate after the first refreshMacroList, which does not touch it. The later
	 * handlers rely on it being set.
	 */
	private PlayStatusStore macroManager = null;
	/**
	 * Registered in onCreate. It is launched from the backup menu item with an
	 * ACTION_CREATE_DOCUMENT intent.
	 */
	ActivityResultLauncher exportLauncher;
	ActivityResultLauncher importLauncher;

	/**
	 * Receives the name, extension included, of a macro file that showNewMacroDialog has just
	 * created.
	 */
	public static interface FileNameCallback {
		public void onFileNameChosen(String name);
	};

	/**
	 * Static so that any Activity can use it. On Create, an empty name does nothing. Otherwise
	 * name+".tmc" is created empty in the macro folder, which is made first if it is missing, and
	 * the callback gets that file name: input "walk" gives "walk.tmc". An existing file only shows
	 * a toast, and an IOException is only printed, so the callback is not called in either case.
	 */
	public static void showNewMacroDialog(final Activity activity, final FileNameCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.new_macro_title));
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_name_input, null);
		final EditText nameInput = (EditText)dialogLayout.findViewById(R.id.gensettings_input);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Pass null as the parent view because its going in the dialog layout

		builder.setView(dialogLayout);

		// Add action buttons
		builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// retrieve input
				String name = nameInput.getText().toString();

				File folderObj = new File(MacroFiles.getMacroDir());
				if (!folderObj.exists()) {
					folderObj.mkdir();
				}
				if(name.length() > 0) {
					File ff = new File(folderObj.getPath(), name+".tmc");
					if(ff.exists()) {
						android.widget.Toast.makeText(activity, R.string.macro_file_exists, android.widget.Toast.LENGTH_SHORT).show();
					} 
					else {

						try {
							ff.createNewFile();
							if(callback != null) {
								callback.onFileNameChosen(ff.getName());
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Makes the new file the current macro and reloads the list so the new row appears.
	 */
	private void onMacroCreated(String filename)
	{
		macroManager.setMacroFile(filename);
		refreshMacroList();
	}

	// a method which gets executed if the button is pressed
	public void mOnClick(View v) {
		return;
	}
	// handler is called before deleting file
	private void deleteMacroFile(String selected, DialogInterface dialog, int which)
	{
		File folderObj = new File(MacroFiles.getMacroDir());
		File ff = new File(folderObj.getPath(), selected);
		ff.delete();
		deleteRecursively(new File(MacroCsvManager.imageDirFor(selected)));
		// Removes by value, so the first entry equal to the name goes. The adapter shares this
		// list, which is why notifyDataSetChanged below is enough without building a new adapter.
		macroFiles.remove(selected);
		selectedIndex = -1;

		// change the current file if neccessary
		if(macroManager.getMacroFile().equals(selected)) {

			String [] existingFiles = MacroFiles.listMacroFiles();
			if(existingFiles.length > 0) {
				macroManager.setMacroFile(existingFiles[0]);
			}
		}
		// uncheck the item
		ListView lv = (ListView)findViewById(R.id.macrosListView);
		// Clears the single-choice check so that no row looks selected while selectedIndex is -1.
		lv.setItemChecked(lv.getCheckedItemPosition(), false);
		// update gui
		ArrayAdapter a = (ArrayAdapter)lv.getAdapter();
		a.notifyDataSetChanged();

	} 
	/**
	 * Rename confirmation handler. Input "run2" targets "run2.tmc". If that file exists, only a
	 * toast is shown. Otherwise the macro file and its image folder are renamed, the list is
	 * reloaded, and the current macro follows the rename when it was the renamed file.
	 */
	private void renameMacroFile(EditText nameInput, String selected, DialogInterface dialog, int which)
	{
		if(nameInput.getText().toString().isEmpty()) {
			return;
		}
		String mName = nameInput.getText().toString()+".tmc";

		File folderObj = new File(MacroFiles.getMacroDir());
		if (!folderObj.exists()) {
			folderObj.mkdir();
		}
		File ff = new File(folderObj.getPath(), mName);
		if(ff.exists()) {
			android.widget.Toast.makeText(context, R.string.macro_file_exists, android.widget.Toast.LENGTH_SHORT).show();
		} 
		else {
			ff = new File(folderObj.getPath(), selected);
			File newName = new File(folderObj.getPath(), mName);
			ff.renameTo(newName);
			new File(MacroCsvManager.imageDirFor(selected))
				.renameTo(new File(MacroCsvManager.imageDirFor(mName)));
			refreshMacroList();
			String selectedMacro = macroManager.getMacroFile();
			if (!selectedMacro.isEmpty() && selectedMacro.equals(selected)) {
				macroManager.setMacroFile(mName);
			}
		}
	} 
	private static void cancelDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	} 
	private void onMacroItemClicked(AdapterView<?> parent, final View view,
		int position, long id) 
	{
		// Only records the tapped row; the menu actions read it later through selectedIndex.
		selectedIndex = position;
	}
	private void onChosenIndexSelected(DialogInterface dialog, int which)
	{
		chosenIndex = which;
	} 
	/**
	 * OK handler of the chooser. It copies the selected macro into names[chosenIndex], makes that
	 * target the current macro, and opens it in MacroListActivity with its file and display name.
	 * If no entry was picked, chosenIndex is still -1 and nothing happens.
	 */
	private void openChosenMacro(String[] names, DialogInterface dialog, int which)
	{
		if(chosenIndex >= 0) {
			copyMacroContents((String)macroFiles.get(selectedIndex),
					names[chosenIndex]);

			// Set the new macro so it's selected when you return to the previous activity.
			macroManager.setMacroFile(names[chosenIndex]);

			// Now we open the new macro for editing.

			String macroFile = (String)names[chosenIndex];

			Intent myIntent = new Intent(getApplicationContext(), MacroListActivity.class);
			myIntent.putExtra("macro_file", macroFile);
			myIntent.putExtra("macro_name", MacroFileManagerActivity.getMacroName(macroFile));
			startActivity(myIntent);
		}
	}
	/**
	 * Reloads the names from disk into the same macroFiles object and sets a fresh adapter and
	 * click listener. It clears selectedIndex because old positions may no longer match the rows.
	 */
	private void refreshMacroList()
	{
		macroFiles.clear();
		Collections.addAll(macroFiles, MacroFiles.listMacroFiles());
		selectedIndex = -1;

		ListView lv = (ListView)findViewById(R.id.macrosListView);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, macroFiles);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener((parent, view, position, id) -> onMacroItemClicked(parent, view, position, id));
	}
	// get the name of the macro from its path/filename
	public static String getMacroName(String filename)
	{
		// Strips any leading path up to the last system file separator, then the last extension.
		// "macros/farm.tmc" gives "farm", "farm" stays "farm", and null gives an empty string.
		String sep = System.getProperty("file.separator");
		String s;
		if (filename != null) {
			s = filename;
		} else {
			return "";
		}
		final int dot = s.lastIndexOf(sep);
		if (dot != -1)
		{
			s = s.substring(dot + 1);
		}
		final int dot2 = s.lastIndexOf(".");
		if (dot2 == -1)
		{
			return s;
		} else {
			return s.substring(0, dot2);
		}
	}


	/**
	 * Depth-first: children are deleted before their folder because File.delete() does not remove
	 * a folder that still has entries. A plain file goes straight to the final delete.
	 */
	void deleteRecursively(File f)
	{
		if(f.isDirectory()) {
			File[] files = f.listFiles();
			for(File file : files) {
				deleteRecursively(file);
			}
		}
		f.delete();
	}

	/**
	 * Pre-fills the name with .txt, .csv and .tmc removed wherever they appear, and appends .tmc
	 * to the input. If that name is free, the file and its image folder are copied, the copy
	 * becomes the current macro and the list reloads. An existing name only shows a toast.
	 */
	void showDuplicateMacroDialog(final String selected)
	{ 
		AlertDialog.Builder builder = new AlertDialog.Builder(MacroFileManagerActivity.this);
		builder.setTitle(getString(R.string.duplicate_macro_title));
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_name_input, null);
		final EditText nameInput = (EditText)dialogLayout.findViewById(R.id.gensettings_input);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setText(selected.replace(".txt", "").replace(".csv", "").replace(".tmc", ""));
		// Pass null as the parent view because its going in the dialog layout

		builder.setView(dialogLayout);


		// Add action buttons
		builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// retrieve input
				String name = nameInput.getText().toString()+".tmc";

				File folderObj = new File(MacroFiles.getMacroDir());
				if (!folderObj.exists()) {
					folderObj.mkdir();
				}
				boolean validInputs =  (name != null);
				validInputs &= (name.length() > 0);
				if(validInputs) {
					File ff = new File(folderObj.getPath(), name);
					if(ff.exists()) {
						android.widget.Toast.makeText(context, R.string.macro_file_exists, android.widget.Toast.LENGTH_SHORT).show();
					} 

					else {
						try {
							FileUtils.copyFile(new File(folderObj.getPath(), selected), ff);
							FileUtils.copyRecursive(MacroCsvManager.imageDirFor(selected), MacroCsvManager.imageDirFor(name), false);
							macroManager.setMacroFile(name);
							refreshMacroList();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	} 

	void confirmDeleteMacro(final String selected)
	{
		// Deletion runs only from the Delete button; Cancel has a null listener and just closes
		// the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_macro_confirm)
		.setPositiveButton(R.string.delete, (dialog, which) -> deleteMacroFile(selected, dialog, which))
		.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	} 


	/**
	 * Uses the same name dialog as duplicate, pre-filled the same way. The Rename button hands the
	 * EditText to renameMacroFile, which reads the text when the button is pressed.
	 */
	void showRenameMacroDialog(final String selected)
	{
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_name_input, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.rename_macro_title));
		final EditText nameInput = (EditText)dialogLayout.findViewById(R.id.gensettings_input);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setText(selected.replace(".txt", "").replace(".csv", "").replace(".tmc", ""));


		builder.setView(dialogLayout);

		// Add action buttons
		builder.setPositiveButton(R.string.rename, (dialog, which) -> renameMacroFile(nameInput, selected, dialog, which));
		builder.setNegativeButton(R.string.cancel, (dialog, which) -> cancelDialog(dialog, which));
		builder.show();

	}

	/**
	 * Reads the source macro's groups and gives each group, and each action inside a plain-action
	 * group, a fresh id from the destination's nextUniqueId, recording old to new ids in map. A
	 * second pass rewrites the holdTime and delay goto references through that map. The rows are
	 * then flattened and inserted through the destination manager, the image folder is copied
	 * without removing existing files, and the destination is written. Any IOException is rethrown
	 * unchecked.
	 */
	void copyMacroContents(final String selected, final String dest)
	{
		HashMap<Integer, Integer> map = new HashMap<>();

		MacroCsvManager manager1 = new MacroCsvManager(selected);
		MacroCsvManager manager2 = new MacroCsvManager(dest);
		try {
			List<ActionGroup> groupList = new ArrayList<>();
			manager1.buildTreeFromRows(groupList);

			// Map the references to the old ids to the new ids.
			for (ActionGroup g : groupList) {
				int updated = manager2.nextUniqueId();
				map.put(g.trigger.targetIndex, updated);
				g.trigger.targetIndex = updated;
				if (g.trigger.isPlainAction()) {
					for (ActionGroup h : g.actions) {
						int updated2 = manager2.nextUniqueId();
						map.put(h.trigger.targetIndex, updated2);
						h.trigger.targetIndex = updated2;
					}
				}
			}

			// Update the goto references used in the actions so they point to the new ids.
			for (ActionGroup g : groupList) {
				// The lookup uses the low 28 bits, and a hit is stored back with 0x10000000 set.
				// If map sends 5 to 12, 0x10000005 becomes 0x1000000C. A zero value, or one whose
				// key is not in map, is left as it is.
				Integer updated = map.get(g.trigger.holdTime & 0xfffffff);
				if (g.trigger.holdTime != 0 && updated != null) {
					g.trigger.holdTime = updated | 0x10000000;
				}

				Integer updated2 = map.get(g.trigger.delay & 0xfffffff);
				if (g.trigger.delay != 0 && updated2 != null) {
					g.trigger.delay = updated2 | 0x10000000;
				}

				if (g.trigger.isPlainAction()) {
					for (ActionGroup h : g.actions) {
						Integer updated3 = map.get(h.trigger.holdTime & 0xfffffff);
						if (h.trigger.holdTime != 0 && updated3 != null) {
							h.trigger.holdTime = updated3 | 0x10000000;
						}

						Integer updated4 = map.get(h.trigger.delay & 0xfffffff);
						if (h.trigger.delay != 0 && updated4 != null) {
							h.trigger.delay = updated4 | 0x10000000;
						}
					}
				}
			}

			// Copy over the group data.
			List<String[]> rows = manager1.flatten(groupList);
			for (int i = 0; i < rows.size(); i++) {
				manager2.insertRow(-1, rows.get(i));
			}

			// Copy over image recognition data.
			FileUtils.copyRecursive(MacroCsvManager.imageDirFor(selected), 
					MacroCsvManager.imageDirFor(dest), /* eliminateExisting = */ false);

			manager2.writeFile();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the targets from macroFiles without the selected row, so positions shift. With [a, b,
	 * c] and b selected, the options are [a, c], and picking the second one targets c.
	 */
	void showMacroChooser()
	{
		// Copy the macros to a new list, leaving out the selected one so it isn't copied into itself.
		ArrayList<String> availableMacros = new ArrayList<>();
		for (int i = 0; i < macroFiles.size(); ++i)
		{
			if (i != selectedIndex) {
				availableMacros.add((String)macroFiles.get(i));
			}
		}
		final String [] options = new String[availableMacros.size()];
		availableMacros.toArray(options);
		chosenIndex = -1;
		new AlertDialog.Builder(this)
		.setTitle(R.string.copy_into_macro_title)
		.setSingleChoiceItems(options, -1, (dialog, which) -> onChosenIndexSelected(dialog, which))
		.setPositiveButton(R.string.ok, (dialog, which) -> openChosenMacro(options, dialog, which))
		.setNegativeButton(R.string.cancel, null)
		.show();
	}
	/**
	 * A null title, as the menu handlers pass, shows only the message. The empty OK listener lets
	 * the button just close the dialog.
	 */
	void showMessageDialog(final String title, final String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg)
		.setTitle(title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Both result launchers are registered here, before the activity starts, as the Activity
	 * Result API requires. context is set before any dialog can use it.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback() {
					@Override
					public void onActivityResult(Object obj) {
						onExportResult((ActivityResult) obj);
					}

					public void onExportResult(ActivityResult result) {
						// On RESULT_OK, the selected macro is zipped from the backup folder under
						// AppSettings.storageDir into backup_tmp.zip in the app's external files
						// folder. That zip is then copied in 1 KB chunks to the document the user
						// created. Nothing is written when the backup folder is missing, and the
						// temporary zip is deleted in every RESULT_OK case.
						if (result.getResultCode() == RESULT_OK) {
							// There are no request codes
							Intent resultData = result.getData();
							Uri uri = resultData.getData();
							
							String backup_dir = getExternalFilesDir(null).getAbsolutePath();
							String TEMP_ZIP = backup_dir+"/backup_tmp.zip";
							
							File backupDir = new File(AppSettings.storageDir+"/TouchMacroPro");
							ZipBackup zb = new ZipBackup();
							if(backupDir.exists()) {
								OutputStream out = null;
								try {
									// Reads the row that was selected when backup was chosen; the
									// picker result arrives later.
									String fname = (String)macroFiles.get(selectedIndex);
									
									zb.zipMacros(new String[] { fname }, backupDir.getAbsolutePath(), TEMP_ZIP);
									
									ParcelFileDescriptor pf = getContentResolver().openFileDescriptor(uri, "w");
									out = new FileOutputStream(pf.getFileDescriptor());
							        InputStream in = new FileInputStream(TEMP_ZIP);
							        byte[] buf = new byte[1024];
							        int len;
							        while ((len = in.read(buf)) != -1) 					            out.write(buf, 0, len);
							        in.close();
							        out.flush();
									((java.io.FileOutputStream) out).close();
									pf.close();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							File tempBackup = new File(TEMP_ZIP);
							tempBackup.delete();
						}
						return;
					}									
				});
				
		importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback() {
					// Unzips into storageDir and deletes the zip only on success. If the failure
					// text contains "No backup folder", a non-cancelable message says the macro
					// was not found; other failures are only printed.
					private void restoreBackup(ZipBackup zb, String zipFile, DialogInterface dialog, int which) {
					try {
						ZipBackup.unzip( new File ( zipFile ), new File(AppSettings.storageDir) );
						android.widget.Toast.makeText(context,R.string.restore_done,android.widget.Toast.LENGTH_LONG).show();	
						new File(zipFile).delete();
					} catch (Exception e) {
						if(e.toString().contains("No backup folder")) {
							Builder builder2 = new Builder(context);
							builder2.setCancelable(false);	
							builder2.setMessage(R.string.macro_not_found);
							builder2.setPositiveButton(R.string.ok,null);
							Dialog dialog2 = builder2.create();
							dialog2.show();
						}
						e.printStackTrace();
					}
				}					
				@Override
					public void onActivityResult(Object obj) {
						onImportResult((ActivityResult) obj);
					}
					public void onImportResult(ActivityResult result) {
						if (result.getResultCode() == RESULT_OK) {
							// There are no request codes
							Intent resultData = result.getData();
							ZipBackup zb = new ZipBackup();
							Uri uri = resultData.getData();
							// The picked document is first copied to storageDir/temp.zip. It is
							// unzipped into storageDir only after the user confirms, and the zip
							// is deleted after a successful restore. A failed copy offers no restore.
							String zipFile = AppSettings.storageDir+"/temp.zip";
							try (InputStream in = getContentResolver().openInputStream(uri);
									OutputStream out = new FileOutputStream(zipFile)) {
								byte[] buf = new byte[1024];
								int len;
								while ((len = in.read(buf)) != -1) {
									out.write(buf, 0, len);
								}
							} catch (IOException e) {
								e.printStackTrace();
								return;
							}
							// Nothing is unzipped until the user confirms. The dialog is not
							// cancelable, so one of its two buttons must be used.
							Builder builder = new Builder(context);
							builder.setCancelable(false);	
							builder.setTitle(R.string.restore_macro_title);
							builder.setMessage(R.string.restore_macro_message);
							builder.setNegativeButton(R.string.cancel,null);
							builder.setPositiveButton(R.string.restore,(dialog, which) -> restoreBackup(zb, zipFile, dialog, which)										
							);
							Dialog dialog = builder.create();
							dialog.show();								
						}
						return;
					}
				});
		// Inflate the layout into this activity's view, making it the
		// content.
		setContentView(R.layout.activity_macro_files);
		setTitle(R.string.macro_files_title);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// refreshMacroList runs before macroManager exists because it only reads the disk and the
		// list view.
		context = this;
		refreshMacroList();
		if(macroManager == null) {
			macroManager = new PlayStatusStore(this);
		}
	}
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu. this adds items to the action bar if it
		// is present.
		getMenuInflater().inflate(R.menu.menu_macro_files, menu);
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Each macro action below first checks that selectedIndex points at an existing row.
		// Otherwise it shows the select-first message and still reports the item as handled.
		if (id == R.id.action_new_macro) {
			showNewMacroDialog(this, (name) -> onMacroCreated(name));
			return true;
		}
		else 	
		if (id == R.id.action_delete_macro) {
			if(selectedIndex >= 0 && macroFiles.size() > selectedIndex) {
				confirmDeleteMacro((String)macroFiles.get(selectedIndex));
				return true;
			}
			else {
				showMessageDialog(null, getString(R.string.select_macro_first));
				return true;
			}
		}
		else	
		if (id == R.id.action_duplicate_macro) {
			if(selectedIndex >= 0 && macroFiles.size() > selectedIndex) {
				showDuplicateMacroDialog((String)macroFiles.get(selectedIndex));
				return true;
			}
			else {
				showMessageDialog(null, getString(R.string.select_macro_first));
				return true;
			}
		}
		else 
		if (id == R.id.action_copy_macro) {
			if(selectedIndex >= 0 && macroFiles.size() > selectedIndex) {
				showMacroChooser();
				return true;
			}
			else {
				showMessageDialog(null, getString(R.string.select_macro_first));
				return true;
			}
		}
		else 	if (id == R.id.action_rename_macro) {
			if(selectedIndex >= 0 && macroFiles.size() > selectedIndex) {
				showRenameMacroDialog((String)macroFiles.get(selectedIndex));
				return true;
			}
			else {
				showMessageDialog(null, getString(R.string.select_macro_first));
				return true;
			}
		}
		else 	if (id == R.id.action_edit_macro) {
			if(selectedIndex >= 0 && macroFiles.size() > selectedIndex) {
				String macroFile = (String)macroFiles.get(selectedIndex);

				Intent myIntent = new Intent(getApplicationContext(), MacroListActivity.class);
				myIntent.putExtra("macro_file", macroFile);
				myIntent.putExtra("macro_name", MacroFileManagerActivity.getMacroName(macroFile));
				startActivity(myIntent);
				return true;
			}
			else {
				showMessageDialog(null, getString(R.string.select_macro_first));
				return true;
			}
		}
		else if (id == R.id.action_backup_macro) {
			if(selectedIndex >= 0 && macroFiles.size() > selectedIndex) {
				String macroFile = (String)macroFiles.get(selectedIndex);

				Intent shareIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				shareIntent.addCategory(Intent.CATEGORY_OPENABLE);
				shareIntent.setType("application/zip");
				// The suggested name keeps the macro's extension: farm.tmc becomes farm.tmc.zip.
				shareIntent.putExtra(Intent.EXTRA_TITLE,macroFile+".zip");
				exportLauncher.launch(shareIntent);
				return true;
			}
			else {
				showMessageDialog(null, getString(R.string.select_macro_first));
				return true;
			}
		}
		else if (id == android.R.id.home) {
			// The Up arrow behaves like Back.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override protected void onResume()
	{
		super.onResume();
	}


}
