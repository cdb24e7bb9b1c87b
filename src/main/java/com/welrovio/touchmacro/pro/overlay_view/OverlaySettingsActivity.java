package com.welrovio.touchmacro.pro.overlay_view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrovio.touchmacro.TouchMacroService;
import com.welrovio.touchmacro.pro.MyAccessibilityService;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.ScreenRecordPermissionActivity;

import app.autostart.AppSettings;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;

import app.touch.macro.AndroidUiUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

//settings of the overlay: macro name, repeat count, image size and persistent screen recording
public class OverlaySettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Only "MacroName", "RepeatCount" and "ImageSize" may be stored. refreshSummaries has no view
     * for any other key and would call setText on null.
     */
    HashMap settings=new HashMap(); //setting key (String) to its SettingValue
    SharedPreferences prefs;
    PlayStatusStore macroStore;
    AlertDialog dialog;
    Handler handler;

    //a setting value of one type (int, float, long or String), chosen by the constructor
    static class SettingValue {
        public String unit;

        public SettingValue(int value) {
            mode=1;
            intValue=value;
        }

        public SettingValue(String value) {
            mode=4;
            textValue=value;
        }
        public int intValue;
        public float floatValue;
        public long longValue;
        public String textValue;

        //what should be displayed
        String toText() {
            // Any unknown mode is formatted as a long, like case 3.
            switch (mode) {
                case 1:
                    return String.format(Locale.getDefault(),"%d", intValue);
                case 2:
                    return String.format(Locale.getDefault(),"%f", floatValue);
                case 3:
                default:
                    return String.format(Locale.getDefault(),"%d", longValue);
                case 4:
                    return textValue;
            }
        }

        //what to set based on the text from edit text
        void setFromText(String text) {
            switch (mode) {
                case 1:
                    // Nine characters is the most that always fits an int, for example 999999999
                    // or -99999999. Ten digits could overflow. Longer, empty or non-numeric text,
                    // such as a lone "-", leaves the value unchanged.
                    if(text.length()>9) return; //cannot be set
                    if(text.isEmpty()) return;

                    try {
                        intValue = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                    }
                    break;
                case 2:
                    if(text.isEmpty()) return;
                    floatValue=Float.parseFloat(text);
                    break;
                case 3:
                    if(text.isEmpty()) return;
                    longValue=Long.parseLong(text);
                    break;
                case 4:
                    textValue=text;
                    break;
            }
        }

        /**
         * Fixed by the constructor. toText and setFromText switch on it.
         */
        private int mode; //1-int 2-float 3-long 4-String
    }

    /**
     * Has the OK button's listener signature. Only the text is used, and it is written into val in
     * place.
     */
    private static void applyEditedText(TextInputEditText editText, SettingValue val, DialogInterface di, int which) {
        val.setFromText(
                Objects.requireNonNull(editText.getText()).toString()
        );
    }

    //create a dialog with 1 editable text field
    AlertDialog createEditDialog(int title_id, SettingValue current) {
        // Cancel leaves current untouched. OK parses the text into it, and the caller reads the
        // result after the dialog closes.
        ContextThemeWrapper wrapper=new ContextThemeWrapper(this, R.style.Theme_App_Dialog);
        View dialogView= View.inflate(wrapper, R.layout.preference, null);

        final TextInputEditText editText=dialogView.findViewById(R.id.editText);
        final TextInputLayout l=dialogView.findViewById(R.id.dialogEditTextLayout);
        editText.setText(current.toText());
        editText.setHint(getString(R.string.Number));
        // Negative numbers can be entered, so callers take Math.abs where needed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same nine-character limit as setFromText. Red text means OK will ignore
                // the entry.
                if(s.toString().length()<=9) {
                   editText.setTextColor(dialogView.getResources().getColor(R.color.dialogTextColor, null));//set text color
                }
                else  {
                   editText.setTextColor(dialogView.getResources().getColor(R.color.color_error, null));//set text color
                }
            }
        });
        l.setHelperText(null);
        l.setHint(null);

        //show dialog for editing
        AlertDialog ret= new AlertDialog.Builder(this, R.style.Theme_App_Dialog)
                .setView(dialogView)
                .setPositiveButton(R.string.OK, (di, which) -> applyEditedText(editText, current, di, which) )
                .setNegativeButton(R.string.Cancel, null)
                .create();
        ret.setTitle(title_id);
        return ret;
    }

    //when the user gets to select macro name
    private void onMacroNameChosen(String []macro_names, DialogInterface dialog, int which) {
        String fileName=macro_names[which];
        macroStore.setMacroFile( fileName);
        macroStore.incrementMacroChangeCounter(); //force refresh macro
        SettingValue value=(SettingValue) settings.get("MacroName");
        value.setFromText(fileName);
        // the repeat count shown and written back is the chosen macro's
        ((SettingValue) settings.get("RepeatCount")).intValue=new MacroCsvManager(fileName, true).getReplayCount();
        refreshSummaries();
    }

    /**
     * Runs after OK and after Cancel. writeRepeatCount writes nothing when the count is unchanged. For
     * example, -5 is written as 5.
     */
    private void onRepeatDialogDismissed(SettingValue value, DialogInterface dialog) {
        refreshSummaries();
        writeRepeatCount(Math.abs(value.intValue));
    }

    private void onImageSizeChosen(DialogInterface dialog, int which) {
        // which indexes image_size_values, while the dialog lists image_sizes. Both arrays must
        // keep the same order and length.
        String []sizes = getResources().getStringArray(R.array.image_size_values);
        String selectedSize=sizes[which];
        SettingValue value=(SettingValue) settings.get("ImageSize");
        value.setFromText(selectedSize);
        // ImageSize is an int setting, so a value longer than nine characters is ignored and the
        // old size is kept.
        AppSettings.imageSize=value.intValue;
        refreshSummaries();
        AppSettings.saveSettings(this);
    }


    /**
     * dialog is only assigned for large files, so it may be null.
     */
    private void dismissDialog() {
        if(dialog!=null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs on a worker thread. Dismissal is posted to handler, which belongs to the thread that
     * ran onCreate, because dialogs must be touched on the UI thread.
     */
    private void writeRepeatCountInBackground(MacroCsvManager manager, int count) {
        //set the new repeat count
        manager.setReplay(count);
        manager.writeFile(); //apply the changes
        //hide the dialog
        handler.post(this::dismissDialog);
    }

    //writes a new repeat count into the current macro file
    void writeRepeatCount(int count) {
        //reload the file
        MacroCsvManager manager=new MacroCsvManager(macroStore.getMacroFile(), false);
        if(!manager.isLoaded()) return; //could not load macro
        // An unchanged count writes nothing and shows no dialog.
        if(manager.getReplayCount()==count) {
            //repeat count is already the same, no need to update anything
            return;
        }

        manager.reload();

        //display a message to user to wait while the change is applied
        AlertDialog.Builder builder=new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle(R.string.image_size_changed);
        builder.setMessage(R.string.WaitForAppResponse);
        builder.setCancelable(false);

        // 20 × 1024 = 20,480 bytes. Smaller files are written without a wait dialog.
        if(manager.fileSize>20 * 1024) { //big files, keep dialog to signal the user to wait
            dialog=builder.show();
        }

        // The file write runs off the UI thread.
        new Thread(() -> writeRepeatCountInBackground(manager, count)).start();
    }

    void refreshSummaries() {
        //refresh view summary for every setting
        for(Object entry : settings.entrySet()) {
            TextView text=null;
            if(((Map.Entry) entry).getKey().equals("MacroName")) {
                text=findViewById(R.id.labelMacroName);
            }
            else if(((Map.Entry) entry).getKey().equals("RepeatCount")) {
                text=findViewById(R.id.text_overlay_repeat_count);
            }
            else if(((Map.Entry) entry).getKey().equals("ImageSize")) {
                text=findViewById(R.id.text_overlay_image_size);
            }

            String display =((SettingValue) ((Map.Entry) entry).getValue()).toText();
            // A unit is appended after a space, for example "64 Pixel".
            if(((SettingValue) ((Map.Entry) entry).getValue()).unit!=null && !((SettingValue) ((Map.Entry) entry).getValue()).unit.isEmpty()) {
                display+=" "+((SettingValue) ((Map.Entry) entry).getValue()).unit;
            }
            text.setText(display);
        }
    }

    //handle clicks on the setting entries and the close button
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.buttonCloseOverlayConfig) {
            finish();
        }
        else if(v.getId()==R.id.layoutMacroNameEntry) {
            // The list is read on each click, so files added since onCreate appear.
            String []macro_names=MacroFiles.listMacroFiles(); //which ones are available
            //show dialog for choosing the macro
            AlertDialog.Builder dialog=
                    (new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog))
                            .setTitle(R.string.macro_name)
                            .setNegativeButton(R.string.Cancel,null)
                            .setItems(macro_names, (di, i) -> onMacroNameChosen(macro_names, di, i) );
            dialog.show();
        }
        else if(v.getId()==R.id.layoutRepeatCountEntry) {
            //show edit dialog here for int numbers
            final SettingValue obj=(SettingValue)settings.get("RepeatCount");

            Dialog dialog=createEditDialog(R.string.RepeatXTimes, obj);
            // The OK listener runs before the dialog is dismissed, so this listener sees the
            // edited value.
            dialog.setOnDismissListener((di) -> onRepeatDialogDismissed(obj,di));
            dialog.show();
        }
        else if(v.getId()==R.id.layoutImageSizeEntry) {
            //display a dialog here
            AlertDialog.Builder dialog=
                    (new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog))
                            .setTitle(R.string.pref_image_size_of_record_title)
                            .setNegativeButton(R.string.Cancel,null)
                            .setItems(R.array.image_sizes, (di, i) -> onImageSizeChosen(di, i) );
            dialog.show();
        }
        else if(v.getId()==R.id.layoutKeepImageInRecentEntry) {
            Switch keepImage=this.findViewById(R.id.switchKeepImageInRecent);
            // The whole row is clickable, so the switch is flipped here by hand. The setting is
            // saved before the service or activity is started.
            final boolean old=keepImage.isChecked();
            keepImage.setChecked(!old);
            AppSettings.persistentScreenRecording=!old;
            AppSettings.saveSettings(this); //save changes

            if(AppSettings.persistentScreenRecording) {
                //start persistent mode
                Intent x = new Intent(this, ScreenRecordPermissionActivity.class);
                x.putExtra("command", 5);
                startActivity(x);
            }
            else {
                // The stop goes to the accessibility service when it is running, otherwise to
                // TouchMacroService.
                Intent x;
                //first try the accessibility service
                if(MyAccessibilityService.isRunning())
                    x=new Intent(this, MyAccessibilityService.class);
                else x=new Intent(this, TouchMacroService.class);

                x.setAction(AndroidUiUtils.MacroEvent.SERVICE_STOP.getValue());
                x.putExtra("command", 5);
                startService(x);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.touch_config);

        // The window is at least 90% of the visible frame width. For example, 1080 px gives 972
        // px.
        Rect displayRectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Created on the thread running onCreate, which is where background work posts the dialog
        // dismissal.
        handler=new Handler();

        View layout = findViewById(R.id.overall_window);
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));

        //open storage of macro name
        macroStore=new PlayStatusStore(this);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);

        //default macro name
        MacroCsvManager manager=new MacroCsvManager(macroStore.getMacroFile());
        int repeats=manager.getReplayCount();

        // All three keys must be set before refreshSummaries and the casts in onClick.
        settings.put("MacroName", new SettingValue(macroStore.getMacroFile()));
        settings.put("RepeatCount", new SettingValue(repeats));
        settings.put("ImageSize", new SettingValue(AppSettings.imageSize));
        ((SettingValue)settings.get("ImageSize")).unit="Pixel";

        findViewById(R.id.buttonCloseOverlayConfig).setOnClickListener(this);
        findViewById(R.id.layoutMacroNameEntry).setOnClickListener(this);
        findViewById(R.id.layoutRepeatCountEntry).setOnClickListener(this);
        findViewById(R.id.layoutImageSizeEntry).setOnClickListener(this);

        View keepImageEntry=findViewById(R.id.layoutKeepImageInRecentEntry);
        keepImageEntry.setOnClickListener(this);

        Switch keepImage=this.findViewById(R.id.switchKeepImageInRecent);
        // onClick flips from this state, so it must start in step with the saved setting.
        keepImage.setChecked( AppSettings.persistentScreenRecording );

        refreshSummaries();
    }
}
