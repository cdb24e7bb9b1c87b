/*
 * Edits a touch macro as an expandable list of ActionGroup rows. At depth 0 it edits the whole
 * macro; at depth 1 it edits one group's children, and onGroupClick starts that nested screen. At
 * depth 0 the macro is opened into Registry and parsed on a worker thread into macroItems. Backup
 * saves it with a rotating set of copies. At depth 1 the parent list and the group's children
 * arrive as parcel files. On leaving, the edited children and any rows moved out are written back
 * to parcel files, which the parent's childEditLauncher reads. The enabled flag of a row marks it
 * as selected, and the bulk actions work on that selection. Single rows, group headers and bulk
 * settings are edited in other activities, whose results return through the ActivityResultLauncher
 * fields.
 */
package com.welrovio.touchmacro.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.utils.widget.ImageFilterView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrovio.touchmacro.MacroFileManagerActivity;
import com.welrovio.touchmacro.TouchEditSelectedActivity;
import com.welrovio.touchmacro.TouchPosEditActivity;

import app.autostart.ActionGroup;
import app.autostart.ActionGroupList;
import app.autostart.AppSettings;
import app.autostart.LabelPattern;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.autostart.Registry;

import app.touch.macro.FileUtils;
import app.touch.macro.Logger;

import util.ParcelUtils;

import macro.playback.SelectableListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnTouchListener only so that the floating add button can be dragged and tapped; see
 * onTouch.
 */
public class MacroListActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * The tag is an int read in mOnClick. When it is 1, the next press selects every recordable
     * row; when it is 0, the next press clears them. onCreate starts it at 1, and
     * selectionListener switches it as rows are checked and unchecked.
     */
    public ImageButton selectAllButton;

    final boolean enabledFlag = true;
    final boolean disabledFlag = !enabledFlag;
    private final String logTag = "List";
    private Context context;
    androidx.appcompat.app.AlertDialog loadingDialog;
    /**
     * Raw screen point of the last ACTION_DOWN on the floating button, compared on ACTION_UP to
     * tell a tap from a drag.
     */
    private float touchStartX, touchStartY;
    /**
     * Offset from the finger to the button's position, so the button keeps the same grip while it
     * follows the finger.
     */
    private float touchOffsetX, touchOffsetY;
    /**
     * At depth 0 this is created by openMacro. At depth 1 it is the instance the parent screen put
     * in Registry under the same file name.
     */
    private MacroCsvManager currentMacro = null;
    private String macroFile, macroName;
    /**
     * Rows shown on this screen: the macro's top-level groups at depth 0, or one group's children
     * at depth 1, where onCreate replaces this list with the parcel contents.
     */
    private ArrayList macroItems = new ArrayList<ActionGroup>();
    private SelectableListAdapter listAdapter;
    /**
     * Read from the "macro_depth_level" extra: 0 for the top editor, above 0 for a child editor.
     * It switches the menus, the buttons, back-press handling and the second setFlags argument of
     * new rows.
     */
    private int depthLevel;
    /**
     * True while the current selection is on top-level rows and false while it is on children;
     * selectionListener clears the other level when this changes.
     */
    private boolean topLevelOnly = true;
    /**
     * repeatCount is the macro's replay count at depth 0. parentPosition is the edited group's
     * index in parentItems, and it stays -1 at top level, where finishWithResult returns at once.
     */
    private int repeatCount, parentPosition = -1;
    /**
     * The parent screen's row list, read from a parcel file at depth 1; it stays null at depth 0.
     */
    private ArrayList parentItems;
    /**
     * Created while the activity is constructed on the main thread, so refreshList, posted here
     * from the loader thread, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Value of the "macro_group" extra. New rows take it as the first setFlags argument, and
     * MacroAction.hasFlagBit tests it to choose defaults.
     */
    private int macroGroup = 0;
    /**
     * Called by the adapter when a check box changes. It keeps the selection on one level,
     * top-level rows or children, and keeps the select-all button's tag and icon in step with it.
     */
    private final SelectableListAdapter.CheckListener selectionListener = new SelectableListAdapter.CheckListener() {
        @Override
        public void onChildChecked(int groupPosition, int playItemPosition) {
            boolean wasGroupMode = topLevelOnly;

            // A non-negative child index means a child row was checked; a negative one means a
            // top-level row.
            if (playItemPosition >= 0) {
                topLevelOnly = false;
            } else {
                topLevelOnly = true;
            }

            // Checking a top-level row sets the select-all button to clear (tag 0) on its next
            // press.
            if (playItemPosition < 0) {
                selectAllButton.setTag(0);
                selectAllButton.setImageResource(R.drawable.checkboxblank);
            }

            boolean modeChanged = false;
            // When the level switches, the rows of the other level are unchecked. modeChanged
            // records whether anything was actually unchecked, so the list is redrawn only then.
            if (wasGroupMode != topLevelOnly) {
                if (topLevelOnly == false) {
                    for (ActionGroup child : (ArrayList<ActionGroup>) macroItems) {
                        if (child.enabled == true) {
                            modeChanged = true;
                        }
                        child.enabled = false;
                    }
                } else {
                    modeChanged = false;
                    // Only plain-action groups are walked, because their actions are the child
                    // rows that can be checked here.
                    for (ActionGroup grp : (ArrayList<ActionGroup>) macroItems) {
                        if (grp.trigger.isPlainAction() == true) {
                            for (ActionGroup child : (ArrayList<ActionGroup>) grp.actions) {
                                if (child.enabled == true) {
                                    modeChanged = true;
                                }
                                child.enabled = false;
                            }
                        }
                    }
                }
            }
            if (modeChanged == true)
                listAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildUnchecked(int groupPosition, int playItemPosition) {

            // Looks for any top-level row that is still selected.
            boolean isChecked = false;
            for (int i = 0; i < macroItems.size(); i++) {
                if (((ActionGroup) macroItems.get(i)).enabled == true) {
                    isChecked = true;
                    break;
                }
            }

            // Once no top-level row is selected, the button goes back to select-all (tag 1). For
            // example, unchecking the last checked top-level row arrives with playItemPosition -1,
            // finds nothing selected and restores the check-mark icon.
            if (playItemPosition <= 0 && isChecked == false) {
                selectAllButton.setTag(1);
                selectAllButton.setImageResource(R.drawable.checkboxmark);
            }
        }
    };

    /**
     * Clears the rows of the Registry entry whose key equals file and drops that entry. Removal
     * goes through Iterator.remove, so the map can change while it is being walked without a
     * ConcurrentModificationException.
     */
    private void removeCachedMacro(String file) {
        Iterator iterator = Registry.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MacroCsvManager> entry = (Map.Entry<String, MacroCsvManager>) iterator.next();
            if (entry.getKey().equals(file)) {
                entry.getValue().clearRows();
                iterator.remove();
            }
        }
    }

    /**
     * Applies bulk-edit values to each selected top-level row whose action type is 0, 1, 2, 4, 5
     * or 20. Selected rows of other types are counted as selected but left alone. An argument
     * equal to Integer.MIN_VALUE or Float.MIN_VALUE means "not given" and keeps the current field.
     * Returns the number of rows whose serialized text changed, or -1 when no row is selected, so
     * 0 means rows were selected but nothing changed.
     */
    private int applyEditsToSelected(int active, float interval, int inverted, int searchCycle, float zoom, int volume, int pauseTime, String pattern, int holdTime, int delay, int loop) {
        int countChange = 0;
        int macroItemCount = 0;
        for (int i = macroItems.size() - 1; i >= 0; i--) {
            if (((ActionGroup) macroItems.get(i)).enabled == true) {
                macroItemCount++;
                if (((ActionGroup) macroItems.get(i)).trigger.actionType == 0 ||
                        ((ActionGroup) macroItems.get(i)).trigger.actionType == 1 ||
                        ((ActionGroup) macroItems.get(i)).trigger.actionType == 2 ||
                        ((ActionGroup) macroItems.get(i)).trigger.actionType == 4 ||
                        ((ActionGroup) macroItems.get(i)).trigger.actionType == 5 ||
                        ((ActionGroup) macroItems.get(i)).trigger.actionType == 20) {
                    // The row is serialized before editing, so a change is found by comparing the
                    // text before and after rather than field by field.
                    String org = ((ActionGroup) macroItems.get(i)).trigger.serialize();
                    MacroAction trigger = ((ActionGroup) macroItems.get(i)).trigger;
                    trigger.active = active == Integer.MIN_VALUE ? trigger.active : (active == 1);
                    // Rows whose flag bit is set keep inverted true, whatever value was passed.
                    trigger.inverted = trigger.isFlagBitSet() ? true :(inverted == Integer.MIN_VALUE ? trigger.inverted : (inverted == 1));
                    // Makes sure at least one of active and inverted is true. For example,
                    // active=0 and inverted=0 on a row without the flag bit first give false and
                    // false, and this line turns active back to true.
                    trigger.active = trigger.inverted == false && trigger.active == false ? true : trigger.active;

                    trigger.interval = interval == Float.MIN_VALUE ? trigger.interval : interval;
                    // Zoom, group id, volume, pause time, label, holdTime and delay change only on
                    // inverted rows; zoom and group id are also skipped on rows whose flag bit is
                    // set.
                    if (trigger.inverted == true) {
                        if (zoom != Float.MIN_VALUE && !trigger.isFlagBitSet())
                            trigger.zoom = zoom;
                        if (searchCycle != Integer.MIN_VALUE && !trigger.isFlagBitSet())
                            trigger.groupId = searchCycle;
                        trigger.volume = volume == Integer.MIN_VALUE ? trigger.volume : volume;
                        if (pauseTime != Integer.MIN_VALUE) {
                            trigger.pauseTime = pauseTime;
                            // The label text is used only together with a pause time, and only if
                            // LabelPattern reports it valid; otherwise the old label stays.
                            if (pattern.isEmpty() == false) {
                                LabelPattern lp = new LabelPattern(pattern);
                                if (lp.isValid()) {
                                    trigger.labelPattern.setLabel(pattern);
                                }
                            }
                        }
                        trigger.holdTime = holdTime == Integer.MIN_VALUE ? trigger.holdTime : holdTime;
                        trigger.delay = delay == Integer.MIN_VALUE ? trigger.delay : delay;
                    }
                    // Any non-zero loop value turns looping on, and 0 turns it off.
                    if (loop != Integer.MIN_VALUE)
                        trigger.loop = loop == 0 ? false : true;
                    if (org.equals(trigger.serialize()) == false)
                        countChange++;
                }
            }
        }
        if (macroItemCount == 0) {
            countChange = -1;
        }
        return countChange;
    }

    /**
     * Returns the MacroCsvManager registered for file by the top-level screen, or null if none is
     * registered.
     */
    private MacroCsvManager getCachedMacro(String file) {
        return (MacroCsvManager) Registry.entries.get(file);
    }

    /**
     * Loads the backup chosen in showBackupDialog; dates[which] is the folder name at the same
     * index as the clicked entry. If the backup parses, it becomes the current macro and the list
     * is rebuilt from it. Nothing is written to the macro file here; saveAll runs only from the
     * backup button.
     */
    private void restoreBackup(String dates[], DialogInterface dialog, int which) {
        String last = dates[which];

        MacroCsvManager lastVersion = new MacroCsvManager(currentMacro.getFilesPath(this, last), macroFile);
        // A version that fails to load keeps the current list.
        if (!lastVersion.isOk())
            return;

        // The backup's images are copied into the current image folder before the switch.
        FileUtils.copyRecursive(currentMacro.getImagePath(this, last), currentMacro.getImageDir(), false);
        currentMacro = lastVersion;
        // the group screens draw their ids from the registered macro
        Registry.entries.put(macroFile, currentMacro);
        // The old rows are cleared before rebuilding, so no rows of the replaced version remain.
        repeatCount = lastVersion.getReplayCount();
        clearItems();
        try {
            lastVersion.buildTreeFromRows(macroItems);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Receives a single row edited in TouchPosEditActivity, opened from onGroupClick. The
     * "position" extra is the row index and "value" is its new serialized text.
     */
    ActivityResultLauncher<Intent> editPosLauncher = registerForActivityResult(

            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleResult(result);
                }

                public void handleResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // A missing "error" extra reads as 1, so any result without an explicit 0
                        // is treated as invalid input.
                        if (data.getIntExtra("error", 1) == 1) {
                            showErrorDialog(getString(R.string.error), getString(R.string.invalid_input));
                            return;
                        }

                        int pos = data.getIntExtra("position", -1);
                        String actionStr = data.getStringExtra("value");
                        try {
                            // The edited row replaces the old one as a fresh ActionGroup tagged
                            // with parentPosition. A negative position changes nothing, and an
                            // out-of-range one is caught and ignored.
                            if (pos >= 0) {
                                MacroAction trigger = new MacroAction(macroFile);
                                trigger.parseLine(actionStr);
                                macroItems.set(pos, new ActionGroup(parentPosition, trigger));
                            }
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } catch (IndexOutOfBoundsException e) {
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
    );

    /**
     * Receives the result of a nested MacroListActivity. In finishWithResult the child writes
     * "child_list.parcel" with its remaining children and "child_revert.parcel" with the rows it
     * moved out. It also returns the edited header text as "group_header_csv".
     */
    ActivityResultLauncher<Intent> childEditLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleResult(result);
                }

                public void handleResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data.getIntExtra("error", 1) == 1) {
                            showErrorDialog(getString(R.string.error), getString(R.string.invalid_input));
                            return;
                        }

                        String actionStr = data.getStringExtra("group_header_csv");
                        int pos = data.getIntExtra("position", -1);

                        ArrayList modifyItems = readBundleFile("child_list.parcel").groups;
                        ArrayList newItems = readBundleFile("child_revert.parcel").groups;
                        // pos is the group index that onGroupClick sent as the "position" extra.
                        ActionGroup parent = (ActionGroup) macroItems.get(pos);
                        try {
                            parent.trigger.parseLine(actionStr);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The group's children are replaced as a whole by the list the child
                        // screen returned.
                        parent.actions.clear();
                        parent.actions.addAll(modifyItems);

                        // Rows moved out of the child become top-level rows here, selected and
                        // with flags reset. If any came back, existing selections are cleared
                        // first, so only the moved rows stay selected. For example, if two rows
                        // return while row 0 is selected, row 0 is unselected and the two are
                        // appended selected.
                        if (newItems != null) {
                            if (newItems.size() > 0) {
                                for (ActionGroup item : (ArrayList<ActionGroup>) macroItems) {
                                    item.enabled = false;
                                }
                            }
                            for (ActionGroup item : (ArrayList<ActionGroup>) newItems) {
                                item.enabled = true;
                                item.trigger.setFlags(0, 0);
                                macroItems.add(item);
                            }
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
    );

    /**
     * Gets bulk settings from TouchEditSelectedActivity, opened from the action_edit menu item.
     */
    ActivityResultLauncher<Intent> editSelectedLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        applyEditResult(result);
    });

    /**
     * Reads each bulk setting with a MIN_VALUE default, so any setting the editor does not return
     * is left unchanged by applyEditsToSelected.
     */
    private void applyEditResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            // Unlike the other launchers, this one reads "error" as a boolean that defaults to
            // false.
            boolean error = data.getBooleanExtra("error", false);
            if (error == true)
                return;
            int enableFlag = data.getIntExtra("config_switch_delay", Integer.MIN_VALUE);
            int matchImage = data.getIntExtra("config_switch_match_image", Integer.MIN_VALUE);
            float interval = data.getFloatExtra("config_delay", Float.MIN_VALUE);
            float searchDuration = data.getFloatExtra("config_image_search_duration", Float.MIN_VALUE);
            int matchRate = data.getIntExtra("image_match_rate", Integer.MIN_VALUE);
            int searchArea = data.getIntExtra("image_search_area", Integer.MIN_VALUE);
            String pattern = data.getStringExtra("image_search_area_custom");
            int searchCycle = data.getIntExtra("image_search_cycle", Integer.MIN_VALUE);
            int successGoto = data.getIntExtra("goto_on_success", Integer.MIN_VALUE);
            int failGoto = data.getIntExtra("goto_on_failure", Integer.MIN_VALUE);
            int skipAction = data.getIntExtra("action_skip", Integer.MIN_VALUE);


            // Arguments are matched by position: matchImage goes to inverted, searchDuration to
            // zoom, matchRate to volume, searchArea to pauseTime, successGoto to holdTime,
            // failGoto to delay and skipAction to loop.
            int updateCount = applyEditsToSelected(enableFlag, interval, matchImage, searchCycle, searchDuration, matchRate, searchArea, pattern, successGoto, failGoto, skipAction);

            // -1 from applyEditsToSelected means no row was selected; 0 or more is reported as the
            // count of edited rows.
            if (updateCount < 0) {
                Toast.makeText(context, R.string.log_no_selection, Toast.LENGTH_LONG).show();
            } else {

                String msgFormat = getString(R.string.bulk_edit_success);
                String msg = String.format(Locale.getDefault(), msgFormat, updateCount);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // Calls the superclass directly; calling this class's onBackPressed would show the exit
        // confirmation again.
        super.onBackPressed();
    }

    /**
     * Text that is not an integer, including empty text, is ignored and nothing changes. A count
     * of 0 is stored and shown in the title as repeating forever.
     */
    private void setRepeatFromDialog(EditText replayERT, DialogInterface dialog, int which) {
        String countStr = replayERT.getText().toString();
        try {
            int count = Integer.parseInt(countStr);
            currentMacro.setReplay(count);
            repeatCount = count;
            updateTitleBar("", Float.MIN_VALUE, count, Integer.MIN_VALUE);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Writes the group header's repeat count (keyCode) and its name from the dialog. A count of 0
     * is stored as 1, a count that does not parse keeps the old value, and an empty name keeps the
     * old name.
     */
    private void applyChildEdit(EditText replayERT, MacroAction gHeader, EditText TextERT, DialogInterface dialog, int which) {
        String countStr = replayERT.getText().toString();
        try {
            int count = Integer.parseInt(countStr);
            count = count == 0 ? 1 : count;
            gHeader.keyCode = count;
            updateTitleBar("", Float.MIN_VALUE, count, Integer.MIN_VALUE);
        } catch (NumberFormatException e) {
        }
        if (TextERT.getText().toString().length() > 0) {
            gHeader.command = TextERT.getText().toString();
            // The title becomes the macro name, an arrow, then the new group name.
            updateTitleBar(macroName + "\u2192" + gHeader.command, Float.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    /**
     * Handles clicks on the list's header view. At depth 0 it edits the macro's repeat count; at a
     * child level it edits the header of the group being edited.
     */
    private void onAddClick(View view) {


        if (depthLevel == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.number_of_repeat);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_textfield, null);
            EditText replayERT = (EditText) dialogView.findViewById(R.id.dialog_text_edit);
            replayERT.setText(Integer.toString(repeatCount));
            replayERT.setHint(R.string.infinite_repeat);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> setRepeatFromDialog(replayERT, dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
            return;
        }
        // A header whose flag bit is set is edited in TouchPosEditActivity. Only the parent list
        // is offered as goto targets, because addCurrent is false. The result goes to
        // editGotoLauncher, which parses it back into the header held in parentItems.
        if (((ActionGroup) parentItems.get(parentPosition)).trigger.isFlagBitSet()) {
            Bundle targets = new Bundle();
            putTargetLists(targets,false);

            Intent intent = new Intent(context, TouchPosEditActivity.class);
            intent.putExtra("macro_file", macroFile);
            intent.putExtra("macro_group", macroGroup);
            intent.putExtra("position", parentPosition);
            intent.putExtra("value", ((ActionGroup) parentItems.get(parentPosition)).trigger.serialize());
            intent.putExtras(targets);
            editGotoLauncher.launch(intent);
        } else {
            // Any other header is edited inline. The dialog label shows "command,keyCode", and OK
            // goes to applyChildEdit.
            MacroAction gHeader = ((ActionGroup) parentItems.get(parentPosition)).trigger;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add_new_action);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_edit_group_item, null);
            String labelStr = String.format(Locale.getDefault(), "%s,%d", gHeader.command,gHeader.keyCode);
            ((TextView) dialogView.findViewById(R.id.dialog_editgroup_label)).setText(labelStr);
            EditText TextERT = (EditText) dialogView.findViewById(R.id.dialog_editgroup_text);
            EditText replayERT = (EditText) dialogView.findViewById(R.id.dialog_text_edit);
            TextERT.setText(gHeader.command);
            replayERT.setText(Integer.toString(gHeader.keyCode));
            builder.setView(dialogView);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> applyChildEdit(replayERT, gHeader, TextERT, dialog, which));
            builder.show();

        }

    }

    /**
     * Every branch returns true, which consumes the click, so tapping a group row never expands or
     * collapses it.
     */
    private boolean onGroupClick(ExpandableListView parent, View v,
                                 int groupPosition, long id) {

        int type = ((ActionGroup) macroItems.get(groupPosition)).trigger.actionType;

        Logger.logInfo(logTag, "List Onclick " + groupPosition);
        // Rows of type 12 and 16, the types addSeparatorItem and addGroupItem give, open nothing.
        if (type == 12 || type == 16) {

            return true;
        } else if (((ActionGroup) macroItems.get(groupPosition)).trigger.isPlainAction()) {

            // The whole list and the group's children go to the nested editor through files whose
            // names are passed as the "parent_file" and "child_file" extras.
            String parentFile = getLocalClassName() + ".parent_list.parcel";
            String childFile = getLocalClassName() + ".child_list.parcel";

            ActionGroupList parent_list = new ActionGroupList();
            ActionGroupList child_list = new ActionGroupList();

            parent_list.groups = macroItems;
            child_list.groups = ((ActionGroup) parent_list.groups.get(groupPosition)).actions;

            writeBundleFile(parentFile, parent_list);
            writeBundleFile(childFile, child_list);

            Intent intent = new Intent(getApplicationContext(), MacroListActivity.class);
            intent.putExtra("macro_depth_level", 1);
            intent.putExtra("macro_file", macroFile);
            intent.putExtra("macro_name", macroName);
            // The child screen's macro_group is the group's trigger flags, so rows added inside it
            // take those flags through setFlags(macroGroup, 1).
            intent.putExtra("macro_group", ((ActionGroup) macroItems.get(groupPosition)).trigger.flags);
            intent.putExtra("child_name", ((ActionGroup) macroItems.get(groupPosition)).trigger.command);
            intent.putExtra("position", groupPosition);
            intent.putExtra("parent_file", parentFile);
            intent.putExtra("child_file", childFile);
            childEditLauncher.launch(intent);
            return true;
        } else {
            // Any other row is edited alone. Goto targets come from this list, plus the parent
            // list at depth above 0.
            Bundle targets = new Bundle();
            putTargetLists(targets, true);

            Intent intent = new Intent(context, TouchPosEditActivity.class);
            intent.putExtra("macro_file", macroFile);
            intent.putExtra("macro_group", macroGroup);
            intent.putExtra("position", groupPosition);
            intent.putExtra("value", ((ActionGroup) macroItems.get(groupPosition)).trigger.serialize());
            intent.putExtras(targets);
            editPosLauncher.launch(intent);
            return true;
        }
    }

    /**
     * The flat list position is turned into a packed group and child position. Only a group row of
     * type 13, the type addMacroItem gives, reacts: its tag names another macro file, which opens
     * in a new top-level editor if that file exists in the macro folder. Every other long click
     * returns false, so default handling continues.
     */
    private boolean onItemLongClick(ExpandableListView listView, AdapterView<?> parent, View view,
                                    int position, long id_) {
        boolean idFound = false;
        long id = listView.getExpandableListPosition(position);

        int itemLevel = ExpandableListView.getPackedPositionType(id);
        int groupPosition = ExpandableListView.getPackedPositionGroup(id);
        int childPosition = ExpandableListView.getPackedPositionChild(id);

        Logger.logInfo(logTag, "List Long Click :" + groupPosition);
        if (itemLevel == ExpandableListView.PACKED_POSITION_TYPE_GROUP &&
                ((ActionGroup) macroItems.get(groupPosition)).trigger.actionType == 13) {
            idFound = true;
            // This local variable hides the field, which keeps this screen's own file.
            String macroFile = ((ActionGroup) macroItems.get(groupPosition)).trigger.tag;
            if (macroFile == null || new File(MacroFiles.getMacroDir(), macroFile).exists() == false)
                return false;
            Intent intent = new Intent(context, MacroListActivity.class);
            intent.putExtra("macro_file", macroFile);
            intent.putExtra("macro_name", MacroFileManagerActivity.getMacroName(macroFile));
            startActivity(intent);
        }
        if (idFound)
            return true;
        return false;
    }

    private void onFinishConfirmed(DialogInterface di, int i) {
        finish();
    }

    private void removeItem(int i) {
        macroItems.remove(i);

    }

    /**
     * Runs on the main thread after the loader finishes. It dismisses the loading dialog if one is
     * shown. On a parse error it shows the failing line and finishes when OK is pressed; otherwise
     * it builds a new adapter over macroItems.
     */
    private void refreshList(ExpandableListView mActionsView) {
        if (loadingDialog != null)
            loadingDialog.dismiss();

        if (!currentMacro.isOk()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Line:" + currentMacro.getErrorLine())
                    .setTitle(getString(R.string.parse_error));
            builder.setPositiveButton(R.string.ok, (dialog, i) -> onFinishConfirmed(dialog, i));
            AlertDialog dialog = builder.create();

            dialog.show();
            return;
        }

        updateTitleBar("", Float.MIN_VALUE, repeatCount, Integer.MIN_VALUE);
        listAdapter = new SelectableListAdapter(this, mActionsView, macroItems);
        listAdapter.setCheckListener(selectionListener);
        listAdapter.notifyDataSetChanged();
        mActionsView.setAdapter(listAdapter);
    }

    /**
     * Runs on the worker thread started in onCreate. The list is rebuilt only when the reload
     * parses; otherwise macroItems stays as it was and refreshList reports the error.
     */
    private void loadMacroInBackground(ExpandableListView mActionsView) {

        {
            currentMacro.reload();
            if (currentMacro.isOk()) {
                repeatCount = currentMacro.getReplayCount();
                clearItems();
                try {
                    currentMacro.buildTreeFromRows(macroItems);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // context is null once onDestroy has run, so nothing is posted for a screen that is
        // already gone.
        if (context == null)
            return;

        // The list is shown 200 ms after loading ends, through the handler on the main thread.
        handler.postDelayed(() -> refreshList(mActionsView), 200);

    }

    /**
     * indices[which] turns the clicked title into a row index, or into -1 for the last "auto add"
     * entry. If the selection includes a type 19 row, the type addTapItem gives,
     * chooseInsertTarget passes false and the paste is refused with a toast.
     */
    private void onInsertTargetPicked(int[] indices, boolean allowCounter, List macro, DialogInterface dialog, int which) {
        int idx = indices[which];
        if (!allowCounter) {
            Toast.makeText(context, R.string.log_noinsertcounter, Toast.LENGTH_LONG).show();
        } else {
            pasteItems(idx, macro);
        }
    }

    /**
     * Reads the whole file from the app's files folder into memory and unmarshalls it with
     * ActionGroupList.CREATOR. Any exception prints a stack trace and returns null.
     */
    private ActionGroupList readBundleFile(String name) {

        ActionGroupList newGroup;
        File f = new File(getFilesDir(), name);
        try {
            FileInputStream fin = new FileInputStream(f.getPath());
            long length = fin.getChannel().size();
            byte[] data = new byte[(int) length];
            fin.read(data, 0, (int) length);
            fin.close();
            newGroup = (ActionGroupList) ParcelUtils.unmarshall(data, ActionGroupList.CREATOR);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return newGroup;
    }

    /**
     * Swaps row i with the next row and returns 1, or returns -1 when i is the last row. A group's
     * children move with it, because whole ActionGroup objects are swapped.
     */
    private int moveItemDown(int i) {
        int targetPosition = i + 1;
        if (targetPosition > macroItems.size() - 1)
            return -1;
        ActionGroup item1 = (ActionGroup) macroItems.get(i);
        ActionGroup item2 = (ActionGroup) macroItems.get(targetPosition);
        macroItems.set(i, item2);
        macroItems.set(targetPosition, item1);
        return 1;
    }

    /**
     * Swaps row i with the row above and returns 1. It refuses with -1 at the top, or when the row
     * above is not recordable, so a selected row cannot pass above a non-recordable row.
     */
    private int moveItemUp(int i) {
        if (i <= 0 || ((ActionGroup) macroItems.get(i - 1)).trigger.isRecordable() == false)
            return -1;

        ActionGroup item1 = (ActionGroup) macroItems.get(i - 1);
        ActionGroup item2 = (ActionGroup) macroItems.get(i);
        macroItems.set(i - 1, item2);
        macroItems.set(i, item1);
        return 1;
    }

    /**
     * Replaces the file with the marshalled group. Failures are only printed, and the caller is
     * not told.
     */
    private void writeBundleFile(String filename, ActionGroupList group) {
        try {
            File f = new File(getFilesDir(), filename);
            if (f.exists())
                f.delete();
            byte[] data = ParcelUtils.marshall(group);
            FileOutputStream fos = new FileOutputStream(f.getPath(), false);
            fos.write(data);
            fos.flush();
            fos.close();
            Logger.logInfo(logTag, "bundle size=" + data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the selected top-level rows as lines to paste into a group, then asks for the
     * target group. A selected plain-action group cancels the whole operation with a toast, and an
     * empty selection does too.
     */
    private void chooseInsertTarget() {
        List<String> commands = new ArrayList();    //selected items to be inserted
        boolean allowCounter = true;

        for (int i = 0; i < macroItems.size(); i++) {
            if (((ActionGroup) macroItems.get(i)).enabled == true) {
                if (((ActionGroup) macroItems.get(i)).trigger.isPlainAction()) {
                    commands.clear();
                    Toast.makeText(context, R.string.log_noinsert, Toast.LENGTH_SHORT).show();
                    return;
                }
                MacroAction trigger = ((ActionGroup) macroItems.get(i)).trigger;
                if (trigger.actionType == 19)
                    allowCounter = false;
                String item = trigger.serialize();
                commands.add(item);
            }
        }

        if (commands.isEmpty()) {
            Toast.makeText(context, R.string.log_no_selection, Toast.LENGTH_SHORT).show();
            return;
        }


        // Two passes fill parallel arrays, plus one extra slot for adding a new group. For
        // example, with plain-action groups at rows 1 and 4, positions becomes {1, 4, -1} and
        // titles becomes {command of row 1, command of row 4, auto add}.
        int count = 0;
        for (ActionGroup item : (ArrayList<ActionGroup>) macroItems) {
            if (item.trigger.isPlainAction() == true) {
                count++;
            }
        }
        int[] positions = new int[count + 1];
        String[] titles = new String[count + 1];

        count = 0;
        for (int i = 0; i < macroItems.size(); i++) {
            if (((ActionGroup) macroItems.get(i)).trigger.isPlainAction() == true) {
                positions[count] = i;
                titles[count] = ((ActionGroup) macroItems.get(i)).trigger.command;
                count++;
            }
        }

        positions[count] = -1;    //last item to add a new group
        titles[count] = getString(R.string.auto_add);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.paste_target_title);
        builder.setNegativeButton(R.string.cancel, null);
        // This copy is effectively final, so the lambda below can capture it.
        boolean counterAllowed = allowCounter;
        builder.setItems(titles, (dialog, which) -> onInsertTargetPicked(positions, counterAllowed, commands, dialog, which));
        builder.show();

    }

    /**
     * Shows a message whose OK button only closes the dialog.
     */
    private void showErrorDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setTitle(title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * For each selected row, modifiers becomes (modifiers ^ 1) & 1: bit 0 flips and every other
     * bit is cleared. For example, 3 becomes 0 and 2 becomes 1. Returns -2 when no row is selected
     * and 1 otherwise; the selection itself is kept.
     */
    private int toggleSelectedEnabled() {
        int editedItems = -2;

        for (int i = macroItems.size() - 1; i >= 0; i--) {
            if (((ActionGroup) macroItems.get(i)).enabled == true) {
                ((ActionGroup) macroItems.get(i)).trigger.modifiers = (((ActionGroup) macroItems.get(i)).trigger.modifiers ^ 0x01) & 0x01;
                editedItems = 1;
            }
        }
        return editedItems;
    }

    /**
     * Backup folders are named yyyyMMddHHmmss, and these names all have the same fixed width. A
     * reverse string sort therefore lists the newest first.
     */
    private void showBackupDialog() {
        String backupDir = currentMacro.getFilesPath(this, null);
        String[] dates = FileUtils.listSubDirectories(backupDir);
        Arrays.sort(dates, Collections.reverseOrder());

        String[] formattedDates = new String[dates.length];

        for (int i = 0; i < dates.length; i++) {
            try {

                // Each folder name is parsed with the same pattern used to create it in mOnClick,
                // then reformatted for display. A name that fails to parse leaves a null at that
                // index.
                Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(dates[i]);
                String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
                formattedDates[i] = formattedDate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backup_munu_title);
        builder.setItems(formattedDates, (dialog, which) -> restoreBackup(dates, dialog, which));
        builder.show();
    }

    /**
     * Appends a type 11 row, the type putTargetLists offers as a counter target, with keyCode 1
     * and holdTime, delay, active and inverted cleared. targetIndex comes from nextUniqueId, so
     * goto and counter references can point at it.
     */
    private void addCounterItem() {
        ActionGroup newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 11;
        newGroup.trigger.command = getString(R.string.counter_macro);
        // The second flag argument is 1 inside a child screen and 0 at top level; every add method
        // except addNewItem and addGroupItem follows this rule.
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();
        newGroup.trigger.holdTime = 0;
        newGroup.trigger.delay = 0;
        newGroup.trigger.active = false;
        newGroup.trigger.inverted = false;
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        // Scrolls to the row just appended.
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);

    }

    /**
     * Appends a type 10 row named "GOTO" with keyCode and holdTime set to 0 and a new target id.
     */
    private void addGotoItem() {
        ActionGroup newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 10;
        newGroup.trigger.command = "GOTO";
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 0;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();
        newGroup.trigger.holdTime = 0;
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);
    }


    /**
     * Appends an empty group row with flags (1, 0), keyCode 1 and extra "1", that rows can be
     * pasted into. Returns its index, which is the last index because the row was just appended.
     */
    private int addNewItem() {
        ActionGroup newMacros;



        newMacros = new ActionGroup();
        MacroAction trigger = newMacros.trigger = new MacroAction(macroFile);
        newMacros.groupId = parentPosition;

        trigger.command = getString(R.string.add_new_action);
        newMacros.trigger.setFlags(1, 0);
        trigger.inverted = false;
        trigger.keyCode = 1;
        trigger.extra = "1";
        trigger.targetIndex = currentMacro.nextUniqueId();
        macroItems.add(newMacros);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);
        return macroItems.lastIndexOf(newMacros);
    }

    /**
     * Appends a type 19 row whose region covers the middle third of the screen. For example, on a
     * 1080x2400 display x=360 and y=800, so the label rectangle is (360, 800, 720, 1600).
     */
    private void addTapItem() {
        ActionGroup newGroup;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int height = dm.heightPixels;
        int width = dm.widthPixels;
        int x = width / 3;
        int y = height / 3;

        newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 19;
        newGroup.trigger.command = getString(R.string.tap);
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();
        newGroup.trigger.inverted = true;
        newGroup.trigger.active = false;
        newGroup.trigger.tolerance = 0;
        // When macroGroup has the flag bit, zoom is 0.001 and group id 0; otherwise zoom is 0.
        if (MacroAction.hasFlagBit(macroGroup)) {
            newGroup.trigger.zoom = 0.001f;
            newGroup.trigger.groupId = 0;
        } else {
            newGroup.trigger.zoom = 0.000f;
        }
        newGroup.trigger.volume = 95;
        newGroup.trigger.pauseTime = 3;
        newGroup.trigger.labelPattern = new LabelPattern(x, y, x + x, y + y);
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);

    }

    /**
     * Builds a group header row whose actions already hold one type 16 row, then appends the
     * header. The inner row gets flags (2, 1) and a groupId equal to the header's index; the
     * header gets flags (2, 0) and inverted true.
     */
    private void addGroupItem() {

        int position = macroItems.size();
        ActionGroup actionGroup = new ActionGroup();

        MacroAction trigger = new MacroAction(macroFile);
        actionGroup.trigger = trigger;
        trigger.actionType = 16;
        actionGroup.groupId = position;

        trigger.command = getString(R.string.group_name);
        actionGroup.trigger.setFlags(2, 1);
        trigger.inverted = false;
        trigger.active = false;
        trigger.zoom = 1.00f;
        trigger.targetIndex = currentMacro.nextUniqueId();

        ActionGroup groupHeader = new ActionGroup();
        MacroAction trigger1 = groupHeader.trigger = new MacroAction(macroFile);
        groupHeader.groupId = parentPosition;

        trigger1.command = getString(R.string.group_item);
        groupHeader.trigger.setFlags(2, 0);
        trigger1.inverted = true;
        trigger1.zoom = 5.0f;
        trigger1.active = false;
        trigger1.keyCode = 0;
        trigger1.extra = "1";
        trigger1.targetIndex = currentMacro.nextUniqueId();
        groupHeader.actions.add(actionGroup);
        // position was read as the list size before the insert, so the header goes to the end and
        // groupId matches its index.
        macroItems.add(position, groupHeader);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);

    }

    /**
     * Appends a type 13 row. A long press on it opens the macro file named in its tag.
     */
    private void addMacroItem() {
        ActionGroup newGroup;


        newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 13;
        newGroup.trigger.command = getString(R.string.macro_command);
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);
    }

    /**
     * Appends a type 15 row with swipeY 4 and interval 5.0.
     */
    private void addWaitItem() {
        ActionGroup newGroup;


        newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 15;
        newGroup.trigger.command = getString(R.string.nowifi);
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();

        trigger.swipeY = 4;
        trigger.interval = 5.0f;

        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);

    }

    /**
     * Appends a type 14 row with swipeX 1, tolerance 5000, and active and inverted cleared.
     */
    private void addConditionItem() {
        ActionGroup newGroup;


        newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 14;
        newGroup.trigger.command = getString(R.string.conditional_command);
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();

        trigger.inverted = false;
        trigger.active = false;
        trigger.swipeX = 1;
        trigger.tolerance = 5000;
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);

    }

    /**
     * Appends a type 18 row with holdTime, delay and pressType set to 0.
     */
    private void addBreakItem() {
        ActionGroup newGroup;


        newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 18;
        newGroup.trigger.command = getString(R.string.break_command);
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();
        newGroup.trigger.holdTime = 0;
        newGroup.trigger.delay = 0;
        newGroup.trigger.pressType = 0;
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);

    }

    /**
     * Appends a type 12 divider row; onGroupClick ignores clicks on it.
     */
    private void addSeparatorItem() {
        ActionGroup newGroup;


        newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 12;
        newGroup.trigger.command = getString(R.string.divider_comment);
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();
        newGroup.trigger.holdTime = 0;
        newGroup.trigger.delay = 0;
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);
    }

    /**
     * Appends a type 17 row with tolerance 30, pauseTime 1, text "en" and weight 0. It follows the
     * same zoom and group-id rule as addTapItem, but without the flag bit zoom is 5.0.
     */
    private void addImageSearchItem() {
        ActionGroup newGroup;


        newGroup = new ActionGroup();
        MacroAction trigger = new MacroAction(macroFile);
        newGroup.trigger = trigger;
        newGroup.groupId = parentPosition;

        newGroup.trigger.actionType = 17;
        newGroup.trigger.command = getString(R.string.imagesearch);
        newGroup.trigger.setFlags(macroGroup, depthLevel > 0 ? 1 : 0);


        newGroup.trigger.keyCode = 1;
        newGroup.trigger.targetIndex = currentMacro.nextUniqueId();
        newGroup.trigger.inverted = true;
        newGroup.trigger.active = false;
        newGroup.trigger.tolerance = 30;
        newGroup.trigger.pauseTime = 1;
        newGroup.trigger.text = "en";
        newGroup.trigger.weight=0.0f;
        if (MacroAction.hasFlagBit(macroGroup)) {
            newGroup.trigger.zoom = 0.001f;
            newGroup.trigger.groupId = 0;
        } else {
            newGroup.trigger.zoom = 5.000f;
        }
        macroItems.add(newGroup);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);
        listView.setSelection(macroItems.size() - 1);
    }

    /**
     * Deep-copies the rows at the first count entries of indices, gives each copy and its children
     * new target ids, and maps each old id to its new one. Copies are inserted unselected after
     * the last selected row. A negative index stops the method before anything is inserted.
     */
    private void duplicateItems(int[] indices, int count) {

        List<ActionGroup> duplicated = new ArrayList<>();
        Map<Integer, Integer> targetMap = new HashMap<>();

        for (int i = 0; i < count; i++) {
            int idx = indices[i];
            if (idx < 0) {
                return;
            }
            ActionGroup grp = (ActionGroup) ActionGroup.deepCopy((ActionGroup) macroItems.get(idx));
            int targetId = currentMacro.nextUniqueId();
            targetMap.put(grp.trigger.targetIndex, targetId);
            grp.trigger.targetIndex = targetId;
            if (grp.trigger.isPlainAction() == true) {
                for (int j = 0; j < grp.actions.size(); j++) {
                    targetId = currentMacro.nextUniqueId();
                    targetMap.put(((ActionGroup) grp.actions.get(j)).trigger.targetIndex, targetId);
                    ((ActionGroup) grp.actions.get(j)).trigger.targetIndex = targetId;
                }
            }
            duplicated.add(grp);
        }

        for (int i = duplicated.size() - 1; i >= 0; i--) {
            ActionGroup item = duplicated.get(i);
            item.enabled = false;
            // References in holdTime and delay carry the 0x10000000 marker with a target id in
            // their low 28 bits, and 0 means no reference. For example, if the row with id 7 is
            // copied as id 42, a copy whose delay is 0x10000007 gets 0x1000002A. A reference to a
            // row that was not copied stays unchanged.
            Integer targetId = targetMap.get(item.trigger.holdTime & 0xFFFFFFF);
            if (item.trigger.holdTime != 0 && targetId != null) {
                item.trigger.holdTime = 0x10000000 | targetId;
            }
            targetId = targetMap.get(item.trigger.delay & 0xFFFFFFF);
            if (item.trigger.delay != 0 && targetId != null) {
                item.trigger.delay = 0x10000000 | targetId;
            }

            if (item.trigger.isPlainAction() == true) {
                for (int j = 0; j < item.actions.size(); j++) {
                    MacroAction child = ((ActionGroup) item.actions.get(j)).trigger;
                    targetId = targetMap.get(child.holdTime & 0xFFFFFFF);
                    if (child.holdTime != 0 && targetId != null) {
                        child.holdTime = 0x10000000 | targetId;
                    }
                    targetId = targetMap.get(child.delay & 0xFFFFFFF);
                    if (child.delay != 0 && targetId != null) {
                        child.delay = 0x10000000 | targetId;
                    }
                }
            }
            // Every copy is inserted at the same index, walking backwards, so the copies keep
            // their original order. For example, with rows 2 and 3 selected, B' goes to 4, then A'
            // goes to 4 and pushes B' to 5.
            macroItems.add(indices[count - 1] + 1, item);
        }
        targetMap.clear();
    }

    /**
     * Adds the serialized records as children of row targetItem, or of a new group when targetItem
     * is -1. It then removes every selected top-level row, which turns the paste into a move.
     */
    private void pasteItems(int targetItem, List records) {
        boolean onPlayScreen = false;

        if (targetItem >= 0) {
            // A target whose flag bit is set makes the pasted rows inverted, with zoom 0.001 and
            // group id 0, and gives them flags (2, 1) instead of (1, 1).
            onPlayScreen = ((ActionGroup) macroItems.get(targetItem)).trigger.isFlagBitSet();
        } else if (targetItem == -1) {
            targetItem = addNewItem();
        }

        for (int i = 0; i < records.size(); i++) {
            MacroAction trigger = new MacroAction(macroFile);

            try {
                trigger.parseLine((String) records.get(i));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Each pasted row gets a new target id, so it never shares an id with its source.
            trigger.targetIndex = currentMacro.nextUniqueId();
            trigger.setFlags(onPlayScreen ? 2 : 1, 1);
            if (onPlayScreen) {
                trigger.inverted = true;
                trigger.zoom = 0.001f;
                trigger.groupId = 0;
            }

            ActionGroup target = new ActionGroup(parentPosition, trigger);
            ((ActionGroup) macroItems.get(targetItem)).actions.add(target);
        }

        for (int i = macroItems.size() - 1; i >= 0; i--) {
            if (((ActionGroup) macroItems.get(i)).enabled == true) {
                macroItems.remove(i);
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the manager for file and registers it, so nested screens can find it with
     * getCachedMacro.
     */
    private void openMacro(String file) {

        currentMacro = new MacroCsvManager(file, false);
        Registry.entries.put(file, currentMacro);

    }

    /**
     * Clears the children of plain-action groups before clearing the list itself.
     */
    void clearItems() {
        for (ActionGroup item : (ArrayList<ActionGroup>) macroItems) {
            if (item.trigger.isPlainAction()) {
                item.actions.clear();
            }
        }
        macroItems.clear();
    }

    /**
     * Fills four parallel arrays of goto and counter targets for the editor activities. Names are
     * numbered labels, and values are the target id with the 0x10000000 marker, as decimal
     * strings. Counter lists hold only the type 11 rows of this screen.
     */
    void putTargetLists(Bundle targets, boolean addCurrent) {

        List<String> gotoList = new LinkedList<String>();
        List<String> gotovalues = new LinkedList<String>();
        List<String> counterList = new LinkedList<String>();
        List<String> countermvalues = new LinkedList<String>();
        if (addCurrent == true) {
            for (int i = 0; i < macroItems.size(); i++) {

                if (depthLevel > 0) {
                    // At a child level the label carries the parent's 1-based index. For example,
                    // parentPosition 2 and row 0 named "Tap" give "3-1. Tap".
                    gotoList.add((parentPosition + 1) + "-" + (i + 1) + ". " + ((ActionGroup) macroItems.get(i)).trigger.command);
                    if (((ActionGroup) macroItems.get(i)).trigger.actionType == 11)
                        counterList.add(gotoList.get(gotoList.size() - 1));
                } else {
                    gotoList.add((i + 1) + ". " + ((ActionGroup) macroItems.get(i)).trigger.command);
                    if (((ActionGroup) macroItems.get(i)).trigger.actionType == 11)
                        counterList.add(gotoList.get(gotoList.size() - 1));
                }
                gotovalues.add(Integer.toString(0x10000000 | ((ActionGroup) macroItems.get(i)).trigger.targetIndex));
                if (((ActionGroup) macroItems.get(i)).trigger.actionType == 11)
                    countermvalues.add(gotovalues.get(gotoList.size() - 1));
            }
        }
        // At a child level, every parent row is also offered as a goto target, numbered without a
        // prefix.
        if (parentItems != null) {

            if (depthLevel != 0) {
                for (int i = 0; i < parentItems.size(); i++) {
                    gotoList.add((i + 1) + ". " + ((ActionGroup) parentItems.get(i)).trigger.command);
                    gotovalues.add(Integer.toString(0x10000000 | ((ActionGroup) parentItems.get(i)).trigger.targetIndex));
                }
            }
        }

        targets.putStringArray("goto_names", gotoList.toArray(new String[0]));
        targets.putStringArray("goto_values", gotovalues.toArray(new String[0]));
        targets.putStringArray("counter_names", counterList.toArray(new String[0]));
        targets.putStringArray("counter_values", countermvalues.toArray(new String[0]));
    }

    /**
     * A MIN_VALUE argument, or an empty name, leaves that part of the header unchanged. interval
     * shows the duration icon and count shows the repeat icon; only one icon is visible at a time.
     * holdTime controls the goto line.
     */
    void updateTitleBar(String macroName, float interval, int count, int holdTime) {
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        ImageFilterView id_repeat = (ImageFilterView) findViewById(R.id.id_repeat);
        ImageFilterView id_duration = (ImageFilterView) findViewById(R.id.id_duration);
        TextView headerValue = (TextView) findViewById(R.id.header_value);
        if (macroName.isEmpty() == false)
            headerTitle.setText(macroName);

        if (interval != Float.MIN_VALUE) {
            id_duration.setVisibility(View.VISIBLE);
            id_repeat.setVisibility(View.GONE);
            // interval is in seconds, so 1.5 is formatted as 1500 ms.
            headerValue.setText(listAdapter.formatDuration((int) (interval * 1000), true));
        }
        if (count != Integer.MIN_VALUE) {
            id_repeat.setVisibility(View.VISIBLE);
            id_duration.setVisibility(View.GONE);

            if (count == 0) {
                headerValue.setText(R.string.repeat_forever);
            } else {
                headerValue.setText(String.format(Locale.getDefault(), "%d", count));
            }
        }
        LinearLayout gotoHeader = (LinearLayout) findViewById(R.id.goto_header);
        // Integer.MIN_VALUE or 0 hides the goto line. Any other value is looked up by its low 28
        // bits, first in this list and then in the parent list.
        if (holdTime != Integer.MIN_VALUE) {
            TextView headerMsg = (TextView) findViewById(R.id.header_message);
            if (holdTime == 0) {
                gotoHeader.setVisibility(View.GONE);
            } else {
                gotoHeader.setVisibility(View.VISIBLE);
                String label = MacroCsvManager.findRowNumber("", holdTime & 0xFFFFFFF, macroItems,true);
                if (label == null && parentItems != null) {
                    label = MacroCsvManager.findRowNumber("", holdTime & 0xFFFFFFF, parentItems,true);
                }
                headerMsg.setText(label);

            }
        } else {
            gotoHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Returns this child screen's result to the parent's childEditLauncher. The remaining children
     * go to "child_list.parcel", and list, the rows moved out, goes to "child_revert.parcel". It
     * does nothing at top level, where parentPosition is -1.
     */
    void finishWithResult(ArrayList list) {
        if (parentPosition < 0)
            return;
        MacroAction gHeader = ((ActionGroup) parentItems.get(parentPosition)).trigger;

        Intent data = new Intent();
        data.putExtra("error", 0);
        data.putExtra("position", parentPosition);
        data.putExtra("group_header_csv", gHeader.serialize());

        ActionGroupList parent = new ActionGroupList();
        parent.groups = macroItems;
        writeBundleFile("child_list.parcel", parent);

        ActionGroupList child = new ActionGroupList();
        child.groups = list;
        writeBundleFile("child_revert.parcel", child);
        writeBundleFile("child_revert.parcel", child);
        setResult(RESULT_OK, data);
    }

    /**
     * Handles the bottom tool buttons. Each branch works on the selected rows of this screen and
     * redraws the list afterwards.
     */
    public void mOnClick(View view) {
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);

        boolean checked;

        int id = view.getId();

        if (id == R.id.id_duplicate) {
            // At most 500 selected rows are duplicated; any selected rows past that are skipped.
            int[] selected = new int[500];
            int count = 0;
            for (int i = 0; i < macroItems.size(); i++) {
                if (((ActionGroup) macroItems.get(i)).enabled == true && count < 500) {
                    selected[count] = i;
                    count++;
                }
            }
            if (count > 0) {
                duplicateItems(selected, count);
            }

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.id_select_all) {
            if ((int) selectAllButton.getTag() == 1) {
                checked = true;
            } else {
                checked = false;
            }

            boolean isChecked;

            for (int i = 0; i < macroItems.size(); i++) {
                ActionGroup tmp = (ActionGroup) macroItems.get(i);
                // Non-recordable rows are always deselected, whichever way select-all goes.
                if (tmp.trigger.isRecordable()) {
                    isChecked = checked;
                    tmp.enabled = isChecked;
                } else {
                    tmp.enabled = false;
                }
            }
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.id_move_up) {
            // Every group is collapsed before rows change places.
            for (int i = 0; i < macroItems.size(); i++) {
                listView.collapseGroup(i);
            }
            // Walking forward moves a block of adjacent selected rows up together. It stops at the
            // first refused move, so rows below that point stay where they are.
            for (int i = 0; i < macroItems.size(); i++) {
                if (((ActionGroup) macroItems.get(i)).enabled == true) {
                    if (moveItemUp(i) < 0)
                        break;
                }
            }

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.id_move_down) {
            for (int i = 0; i < macroItems.size(); i++) {
                listView.collapseGroup(i);
            }
            // Walking backward moves a block down together. If the lowest selected row is already
            // last, nothing moves.
            for (int i = macroItems.size() - 1; i >= 0; i--) {
                if (((ActionGroup) macroItems.get(i)).enabled == true) {
                    if (moveItemDown(i) < 0)
                        break;
                }
            }
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.id_delete_item) {
            for (int i = 0; i < macroItems.size(); i++) {
                listView.collapseGroup(i);
            }
            // Walking backward keeps the indices not yet visited valid while rows are removed;
            // only selected recordable rows are deleted.
            for (int i = macroItems.size() - 1; i >= 0; i--) {
                Logger.logInfo(logTag, "IsChecked " + i + " :" + ((ActionGroup) macroItems.get(i)).enabled);
                if (((ActionGroup) macroItems.get(i)).enabled == true && ((ActionGroup) macroItems.get(i)).trigger.isRecordable()) {
                    removeItem(i);
                }
            }
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.id_ok_childedit) {
            ArrayList selected = new ArrayList<ActionGroup>();

            // The reverse walk with add(0, ...) keeps the taken rows in their original order.
            for (int i = macroItems.size() - 1; i >= 0; i--) {
                ActionGroup action = (ActionGroup) macroItems.get(i);
                if (action.enabled == true) {
                    selected.add(0, action);
                    macroItems.remove(i);
                }
            }
            // With nothing selected the screen stays open; otherwise the selected rows go back to
            // the parent as top-level rows.
            if (selected.size() > 0) {
                finishWithResult(selected);
                finish();
                selected.clear();
            }
        } else if (id == R.id.id_backup) {

            // Backups exist only at depth 0, where the button is shown. A folder named by the
            // current time holds a copy of the file and images as last saved; then the current
            // list is saved over the file.
            if (depthLevel == 0) {
                String strDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                File srcFile = new File(MacroFiles.getMacroDir(), macroFile);
                File filePath = new File(currentMacro.getFilesPath(this, strDate));
                filePath.mkdirs();
                String backupDir = currentMacro.getFilesPath(this, null);
                String[] dirs = FileUtils.listSubDirectories(backupDir);
                // The new folder already exists, so it is counted. Sorted newest first, any folder
                // from index 10 on is deleted; with 12 folders, the two oldest go.
                if (dirs.length > 10) {
                    Arrays.sort(dirs, Collections.reverseOrder());
                    for (int i = 0; i < dirs.length; i++) {
                        if (i < 10)
                            continue;
                        FileUtils.deleteRecursive(currentMacro.getFilesPath(this, dirs[i]));
                    }
                }
                {
                    try {
                        // The copy is made before saveAll, so the backup holds the version that
                        // was on disk before this save.
                        FileUtils.copyFile(srcFile, new File(filePath, macroFile));
                        FileUtils.copyRecursive(currentMacro.getImageDir(), currentMacro.getImagePath(this, strDate), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                currentMacro.saveAll(macroItems);
                PlayStatusStore store = new PlayStatusStore(this);
                // The counter is increased after each top-level save.
                store.incrementMacroChangeCounter();
            }
            Toast.makeText(context, R.string.macro_file_saved, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // A child screen returns its edits with an empty moved-row list and closes without asking;
        // the top screen asks before leaving.
        if (depthLevel > 0) {
            ArrayList list = new ArrayList<ActionGroup>();
            finishWithResult(list);
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.log_confirm_exit)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, (dialog, i) -> onExitConfirmed(dialog, i)).create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is set before the loader thread starts and cleared in onDestroy;
        // loadMacroInBackground uses it to tell whether the screen is still alive.
        context = this;
        setContentView(R.layout.activity_choose_alarm);


        AppSettings.loadSettings(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        View header = getLayoutInflater().inflate(R.layout.list_action_header, null, false);
        header.setOnClickListener(view -> onAddClick(view));
        selectAllButton = (ImageButton) findViewById(R.id.id_select_all);
        selectAllButton.setTag(1);

        Intent intent = getIntent();
        macroFile = intent.getStringExtra("macro_file");    //macro filename
        depthLevel = intent.getIntExtra("macro_depth_level", 0);    //check the level of macro editing
        macroName = intent.getStringExtra("macro_name");
        macroGroup = intent.getIntExtra("macro_group", 0);

        this.setTitle(R.string.log_edittitle);
        ExpandableListView mActionsView = (ExpandableListView) findViewById(R.id.expandableListView);
        mActionsView.addHeaderView(header);

        mActionsView.setGroupIndicator(null);
        mActionsView.setDivider(null);
        mActionsView.setDividerHeight(0);
        mActionsView.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(parent, v, groupPosition, id));
        mActionsView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(mActionsView, parent, view, position, id));

        if (depthLevel == 0) {

            updateTitleBar(macroName, Float.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

            View finishButton = findViewById(R.id.id_ok_childedit);
            finishButton.setVisibility(View.GONE);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.processing);
            builder.setMessage(R.string.loading_macro);
            builder.setCancelable(false);

            openMacro(macroFile);
            loadingDialog = null;
            // The loading dialog appears only when fileSize is above 20480; smaller macros load
            // without it.
            if (currentMacro.fileSize > 20480) {
                loadingDialog = builder.show();
            }

            // Parsing runs off the main thread; loadMacroInBackground posts refreshList when it is
            // done.
            new Thread(() -> loadMacroInBackground(mActionsView)).start();
        } else {
            String value = intent.getStringExtra("parent_file");

            if (value != null) {
                // The parent list and this group's children come from the files onGroupClick
                // wrote.
                parentItems = readBundleFile(value).groups;
            }
            value = intent.getStringExtra("child_file");
            if (value != null) {
                macroItems = readBundleFile(value).groups;
            }
            parentPosition = intent.getIntExtra("position", -1);

            MacroAction gHeader = ((ActionGroup) parentItems.get(parentPosition)).trigger;
            // The parent screen registered this manager in Registry.
            currentMacro = getCachedMacro(macroFile);
            if (currentMacro == null) {
                finish();
            }
            View backupButton = findViewById(R.id.id_backup);
            backupButton.setVisibility(View.GONE);

            // The child adapter also gets the parent list and the group index.
            listAdapter = new SelectableListAdapter(this, mActionsView, parentItems, parentPosition, macroItems);
            listAdapter.setCheckListener(selectionListener);
            mActionsView.setAdapter(listAdapter);
            // A header whose flag bit is set shows its zoom as a duration and its delay as a goto;
            // any other header shows keyCode as a repeat count.
            if (((ActionGroup) parentItems.get(parentPosition)).trigger.isFlagBitSet()) {
                updateTitleBar(macroName + "/" + gHeader.command, gHeader.zoom, Integer.MIN_VALUE, gHeader.delay);
            } else {
                updateTitleBar(macroName + "/" + gHeader.command, Float.MIN_VALUE, gHeader.keyCode, Integer.MIN_VALUE);
            }
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button is dragged and tapped through onTouch.
        fab.setOnTouchListener(this);
        fab.setAlpha(0.8f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Child screens use their own menu.
        if (depthLevel > 0) {
            getMenuInflater().inflate(R.menu.menu_list_child, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_list, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clears the adapter cache and the rows, and sets context to null so the loader thread
        // stops before refreshing.
        super.onDestroy();

        if (listAdapter != null)
            listAdapter.clearCache();

        if (macroItems != null)
            clearItems();

        // Only the top screen removes the Registry entry; child screens leave it for their parent.
        if (depthLevel == 0) {
            removeCachedMacro(macroFile);
        }

        context = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_edit_insert) {
            chooseInsertTarget();
            return true;
        } else if (id == R.id.action_toggle_enabled) {
            // -2 means no row was selected.
            if (toggleSelectedEnabled() == -2) {
                Toast.makeText(context, R.string.log_no_selection, Toast.LENGTH_SHORT).show();
            } else {
                listAdapter.notifyDataSetChanged();
            }
            return true;
        } else if (id == R.id.action_edit) {


            Intent intent = new Intent(context, TouchEditSelectedActivity.class);

            Bundle targets = new Bundle();
            putTargetLists(targets, true);
            intent.putExtras(targets);
            editSelectedLauncher.launch(intent);
            return true;
        } else if (id == R.id.action_restore_backup) {
            showBackupDialog();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {


        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                // The offset is taken at the press, so the button does not jump to the finger when
                // the drag starts.
                touchOffsetX = view.getX() - touchStartX;
                touchOffsetY = view.getY() - touchStartY;
                break;
            case MotionEvent.ACTION_MOVE:
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();

                View viewParent = (View) view.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();

                float newX = event.getRawX() + touchOffsetX;
                newX = Math.max(layoutParams.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
                newX = Math.min(parentWidth - viewWidth - layoutParams.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent

                float newY = event.getRawY() + touchOffsetY;
                newY = Math.max(layoutParams.topMargin, newY); // Don't allow the FAB past the top of the parent
                newY = Math.min(parentHeight - viewHeight - layoutParams.bottomMargin, newY); // Don't allow the FAB past the bottom of the parent


                // A zero-duration animation moves the button at once to the clamped point.
                view.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();
                break;
            case MotionEvent.ACTION_UP:
                float touchEndX = event.getRawX();
                float touchEndY = event.getRawY();

                float deltaX = touchEndX - touchStartX;
                float deltaY = touchEndY - touchStartY;

                final float CLICK_THRESHOLD = 10.0f;

                // Movement under 10 px on both axes counts as a tap. For example, a press at (500,
                // 900) released at (505, 906) opens the menu, while a release at (500, 915) counts
                // as a drag.
                if (Math.abs(deltaX) < CLICK_THRESHOLD && Math.abs(deltaY) < CLICK_THRESHOLD) {

                    Intent intent = new Intent(view.getContext(), AddMacroItems.class);
                    intent.putExtra("depth", depthLevel);
                    intent.putExtra("macro_group", macroGroup);
                    addItemsLauncher.launch(intent);
                }
                break;
            default:
                // Any other action is passed to the activity's onTouchEvent.
                return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Turns the "selection" code returned by AddMacroItems into one of the add methods. Codes 1 to
     * 10 and 40 are handled; 0 and any other code add nothing.
     */
    ActivityResultLauncher<Intent> addItemsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleResult(result);
                }

                public void handleResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        int selection = data.getIntExtra("selection", 0);

                        if (selection > 0) {
                            switch (selection) {
                                case 1:
                                    int newItem = addNewItem();

                                    if (newItem == -1)
                                        Toast.makeText(context, R.string.log_noinsert, Toast.LENGTH_SHORT).show();
                                    else if (newItem == -2)
                                        Toast.makeText(context, R.string.log_no_selection, Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    addGroupItem();
                                    break;
                                case 3:
                                    addGotoItem();
                                    break;
                                case 4:
                                    addCounterItem();
                                    break;
                                case 5:
                                    addSeparatorItem();
                                    break;
                                case 6:
                                    addMacroItem();
                                    break;
                                case 7:
                                    addConditionItem();
                                    break;
                                case 8:
                                    addWaitItem();
                                    break;
                                case 9:
                                    addImageSearchItem();
                                    break;
                                case 10:
                                    addTapItem();
                                    break;
                                case 40:
                                    addBreakItem();
                                    break;
                            }
                        }
                    }
                }
            }
    );

    /**
     * Receives a group header edited in TouchPosEditActivity from onAddClick. It parses the text
     * back into the header held in parentItems and shows the header's zoom and delay in the title.
     */
    ActivityResultLauncher<Intent> editGotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data.getIntExtra("error", 1) == 1) {
                showErrorDialog(getString(R.string.error), getString(R.string.invalid_input));
            } else {
                String actionStr = data.getStringExtra("value");

                try {
                    MacroAction gHeader = ((ActionGroup) parentItems.get(parentPosition)).trigger;
                    gHeader.parseLine(actionStr);
                    updateTitleBar(macroName + "" + "\u2192" + gHeader.command, gHeader.zoom, Integer.MIN_VALUE, gHeader.delay);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    });
}
