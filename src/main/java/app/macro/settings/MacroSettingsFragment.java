/*
 * Edits one MacroAction on a preference screen through the default SharedPreferences. onAttach
 * caches the preferences and the area arrays. onCreate writes the action under fixed keys,
 * inflates pref_text_recognition, then wires list entries, click handlers and language detection;
 * readMacroFromPreferences rebuilds the fields from the same keys. Two entries open selection
 * activities through launchers registered at construction, and their results are committed before
 * the orientation recorded at launch is applied. ML Kit language identification runs
 * asynchronously and stores the detected code, or English, under the language key.
 */
package app.macro.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.Surface;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.autostart.LanguageNames;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.ScreenRegion;
import app.dialog.NumberPreferenceDialog;

import com.welrovio.touchmacro.pro.CustomAreaSelectionActivity;
import com.welrovio.touchmacro.pro.DeviationSelectionActivity;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreference;
import com.welrovio.touchmacro.pro.adapter.InputLimitedNumberPreferenceDialog;
import com.welrovio.touchmacro.pro.adapter.NumberPickerDialogPreference;
import com.welrovio.touchmacro.pro.editor.CoordinatePreference;
import com.welrovio.touchmacro.pro.editor.InputLimitedNumberPreferenceV2;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;

/**
 * Seeds SharedPreferences from a MacroAction in onCreate and converts them back in
 * readMacroFromPreferences. The change listener keeps summaries and the paired switches in step.
 */
public class MacroSettingsFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The attaching context cast to Activity; used to build intents, to reach the window service
     * and to request the screen orientation.
     */
    Activity activity;
    String[] areaLabels;
    String[] areaSummaries;
    String[] areaValues;
    /**
     * Parallel to gotoValues, taken from the fragment arguments; both move lists get these as
     * their entries.
     */
    CharSequence[] gotoNames; //名前の配列
    CharSequence[] gotoValues; //番号の配列
    /**
     * The action from the "macro_info" argument; it is read only in onCreate to seed the
     * preferences and summaries.
     */
    MacroAction macroInfo;
    /**
     * Display rotation recorded right after either selection activity is launched;
     * applyRequestedOrientation reads it when the result returns, and it stays 0 if nothing was
     * launched.
     */
    int orientation;
    SharedPreferences preferences;
    /**
     * Registered in a field initializer so that registration happens while the fragment is being
     * constructed, before it reaches CREATED, as the Activity Result API requires.
     */
    ActivityResultLauncher customAreaLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCustomAreaResult);

    ActivityResultLauncher deviationLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onDeviationResult);

    /**
     * Success callback of detectLanguage. "und" is ML Kit's code for an undetermined language, so
     * that case stores "en" with the summary English; a found code such as "ja" is stored as is,
     * with its native name as the summary.
     */
    private void applyTextRecognitionLanguage(String languageCode) {
        // Look up the display name for the language code
        String nativeLocaleName = new LanguageNames().getNativeName(languageCode);

        SharedPreferences.Editor editor = preferences.edit();
        //テキスト認識言語の欄を取得
        Preference language = findPreference("config_text_recognition_language");
        //判定
        if (languageCode.equals("und")) {
            // キーを書き出して
            editor.putString("config_text_recognition_language", "en");
            //サマリーにも書き込む。
            language.setSummary("English");
        } else if (nativeLocaleName.equals("und")) {
            // The name lookup also yields "und" for a code it cannot name, so it falls back to
            // English the same way.
            editor.putString("config_text_recognition_language", "en");
            language.setSummary("English");
        } else {
            editor.putString("config_text_recognition_language", languageCode);
            language.setSummary(nativeLocaleName);
        }
        // The listener sees this key, but only a "config_text_recognition" change starts
        // detection, so the stored language does not trigger another detection.
        editor.apply();
    }

    // カスタムエリアのタッチイベント
    private boolean launchCustomAreaSelection(Preference preference) {
        Intent intent = new Intent(activity, CustomAreaSelectionActivity.class);
        String custom_area=preferences.getString("config_image_search_custom_area","");
        intent.putExtra("area_rect", custom_area);
        intent.putExtra("area_orientation", -1);
        customAreaLauncher.launch(intent);
        WindowManager windowMgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int rotation = windowMgr.getDefaultDisplay().getRotation();
        orientation = rotation;
        return true;
    }

    /**
     * The orientation is applied even when the result is cancelled, because the rotation was
     * recorded at launch in every case.
     */
    private void onCustomAreaResult(ActivityResult result) {
        //カスタムエリアの選択結果を受け取る
        if (result.getResultCode() == Activity.RESULT_OK) {
            String area_rect = result.getData().getStringExtra("selected.area");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("config_image_search_custom_area",area_rect);
            // commit writes synchronously; the change listener then runs refreshSummaries, which
            // sets this same summary from the stored string.
            editor.commit();
            Preference customAreaPreference = findPreference("config_image_search_custom_area");
            customAreaPreference.setSummary(area_rect);
        }
        applyRequestedOrientation();
    }

    /**
     * Missing extras read as 0. The four values go into ScreenRegion in the order deviation x,
     * deviation y, coordinate x, coordinate y, matching how launchDeviationSelection reads left,
     * top, width and height.
     */
    private void onDeviationResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            int coordinate_x = result.getData().getIntExtra("coordinate_x", 0);
            int coordinate_y = result.getData().getIntExtra("coordinate_y", 0);
            int deviation_x = result.getData().getIntExtra("deviation_x", 0);
            int deviation_y = result.getData().getIntExtra("deviation_y", 0);
            ScreenRegion condition = new ScreenRegion(deviation_x, deviation_y, coordinate_x,
                coordinate_y);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("config_coordinate_deviation", condition.serialize());
            editor.commit();
            Preference coordinatePreference = findPreference("config_coordinate_deviation");
            // Only the deviation pair is shown, in the same "X:.. Y:.." form that onCreate uses.
            coordinatePreference.setSummary("X:" +deviation_x + " "+"Y:" +deviation_y );
        }
        applyRequestedOrientation();
    }

    // Deviation setting
    private boolean launchDeviationSelection(Preference preference) {
        // An empty stored string is handed to parseFrom when no deviation was saved; the region's
        // left, top, width and height become the four extras.
        ScreenRegion condition = new ScreenRegion();
        condition.parseFrom(
            preferences.getString("config_coordinate_deviation",""));
        Intent intent = new Intent(activity, DeviationSelectionActivity.class);
        intent.putExtra("deviation_x", condition.left);
        intent.putExtra("deviation_y", condition.top);
        intent.putExtra("coordinate_x", condition.width);
        intent.putExtra("coordinate_y", condition.height);
        intent.putExtra("area_orientation", -1);
        deviationLauncher.launch(intent);
        WindowManager windowMgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int rotation = windowMgr.getDefaultDisplay().getRotation();
        orientation = rotation;
        return true;
    }

    /**
     * preferences, activity and the area arrays are assigned only here. onCreate and refreshSummaries
     * read them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        areaLabels = new String[] {
            context.getString(R.string.search_area_upper_right),
            context.getString(R.string.search_area_custom)
        };
        areaSummaries = new String[] {
            context.getString(R.string.search_area_upper_right_desc),
            context.getString(R.string.search_area_custom_desc)
        };
        // Parallel to areaLabels and areaSummaries. onCreate stores "3" when pauseTime is 3 and "1"
        // otherwise, so pauseTime 0 or 2 reads back as 1.
        areaValues = new String[] {
            "1",
            "3"
        };
        activity = (Activity) context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Called from onCreate when the action's flag bit is set; it greys out the cycle and duration
     * entries.
     */
    public void disableSearchOptions() {
        findPreference("config_image_search_cycle").setEnabled(false);
        findPreference("config_text_search_duration").setEnabled(false);
    }
    //マクロの設定をプリファレンスからリフレッシュする
    void refreshSummaries() {
        // Only these six keys get their summary rebuilt here; other entries keep whatever summary
        // they already have.
        String[] prefKeys = new String[] {
            "config_name",
            "config_text_recognition",
            "config_text_recognition_language",
            "config_image_search_area",
            "config_image_search_custom_area",
            "config_image_search_cycle"
        };
        // The duration decides whether the fail-move list is usable: "2.5" enables it, while "0",
        // "0.0" or an empty string leaves 0 and disables it.
        String text_search_duration = preferences.getString("config_text_search_duration","0.0");
        float duration_value = 0.0f;
        if(text_search_duration.length()>0){
            duration_value = Float.parseFloat(text_search_duration);
        }
        findPreference("config_image_search_fail_move").setEnabled(duration_value!=0.0);
        for (int i = 0; i < prefKeys.length; ++i) {
            String prefKey = prefKeys[i];
            Preference preference = findPreference(prefKey);
            // Only the first matching type branch runs; the area keys are then overwritten by the
            // special handling below.
            if (preference instanceof CoordinatePreference) {
                CoordinatePreference coordinatePreference = (CoordinatePreference) preference;
                preference.setSummary(coordinatePreference.getValue()+"");
            } else if (preference instanceof InputLimitedNumberPreference) {
                InputLimitedNumberPreference inputNumberPreference = (InputLimitedNumberPreference) preference;
                String hint = inputNumberPreference.getHint();
                if (hint != null) {
                    // A zero value in either spelling shows the no_delay text; otherwise the value
                    // and hint are joined, so "1.5" with hint h gives "1.5 h".
                    if (inputNumberPreference.getCurrentValue().equals("0.0")||inputNumberPreference.getCurrentValue().equals("0")) {
                        preference.setSummary(getString(R.string.no_delay));
                    } else {
                        preference.setSummary(inputNumberPreference.getCurrentValue() + " " + hint);
                    }
                } else {
                    preference.setSummary(inputNumberPreference.getCurrentValue()+"");
                }
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                String text = editTextPreference.getText();
                preference.setSummary(text);
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the stored value is not among the entry values,
                // and that case shows error_msg.
                int index = listPreference.findIndexOfValue(listPreference.getValue());
                if (index < 0) {
                    preference.setSummary(getString(R.string.error_msg));
                } else {
                    preference.setSummary(listPreference.getEntries()[index]);
                }
            }
            //エリア指定のところは特別処理が必要
            if (prefKey.equals("config_image_search_area")) {
                String areaValue = preferences.getString("config_image_search_area", areaValues[0]);
                int index = ((areaValues[0].equals(areaValue)) ? 0 : 1);
                preference.setSummary(areaLabels[index] + "\n" + areaSummaries[index]);
                Preference customAreaPreference = findPreference("config_image_search_custom_area");
                customAreaPreference.setVisible(index==1);
            } else if (prefKey.equals("config_image_search_custom_area")) {
                // The custom area summary is the raw stored rect string, the same one passed to
                // the selection activity.
                String area_value = preferences.getString("config_image_search_custom_area","");
                preference.setSummary(area_value);
            }
        }
    }
    //テキスト認識の言語自動認識
    void detectLanguage(String text) {
        // Results under the 0.3 confidence threshold come back as "und", which
        // applyTextRecognitionLanguage turns into English. Failures are ignored, so the stored
        // language stays as it was, and the success callback runs later on the main thread.
        LanguageIdentification.getClient(new LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.3f).build())
            .identifyLanguage(text)
            .addOnSuccessListener(languageCode -> applyTextRecognitionLanguage(languageCode))
            .addOnFailureListener(new OnFailureListener() { @Override public void onFailure(Exception e) {} });
    }

    /**
     * Depends on onAttach having set preferences and areaValues. The keys are written before the
     * XML is inflated so the inflated preferences start from these values, and the listener is
     * registered last, once findPreference can resolve every key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must carry "macro_info"; the goto arrays may be null, and then the move
        // lists have no entries.
        macroInfo = args.getParcelable("macro_info");//マクロの各種設定値をとりだし
        gotoNames = args.getCharSequenceArray("goto_names");//ラベル一覧を取り出し
        gotoValues = args.getCharSequenceArray("goto_values");//値一覧を取り出し
        SharedPreferences.Editor editor = preferences.edit();//プリファレンスをエディタモードに
        editor.putString("config_name", macroInfo.command);//初期値を設定
        editor.putBoolean("config_switch_delay", macroInfo.active);
        editor.putString("config_delay", macroInfo.interval+"");
        // count 1 turns on the text switch and count 2 the number switch; any other count leaves
        // both off.
        editor.putBoolean("config_switch_text_recognition", macroInfo.count==1);
        String parts_string=MacroCsvManager.joinFields(macroInfo.parts);
        // Any "|" in the joined string becomes a comma, so "a|b" is stored as "a,b";
        // readMacroFromPreferences splits that comma form with splitFields.
        parts_string=parts_string.replace("|",",");//分離記号はカンマに戻す
        editor.putString("config_text_recognition", parts_string);
        // Stored as a string because the entry holds text; readMacroFromPreferences reads it back
        // with parseInt.
        editor.putString("config_image_search_cycle", Integer.toString(macroInfo.groupId));
        editor.putString("config_text_search_duration", macroInfo.zoom+"");
        editor.putString("config_image_search_fail_move",
            macroInfo.delay+"");
        editor.putString("config_image_search_successful_move", macroInfo.holdTime + "");
        editor.putBoolean("config_switch_skip", macroInfo.loop);
        editor.putString("config_coordinate_deviation", macroInfo.condition.serialize());
        editor.putString("config_text_recognition_language", macroInfo.text);
        if (macroInfo.pauseTime != 3) {
            editor.putString("config_image_search_area", areaValues[0]);
        } else {
            editor.putString("config_image_search_area", areaValues[1]);
        }
        // An empty display string is replaced by "0,0,0,0", so the custom area summary and the
        // selection activity always get four numbers.
        String custom_area = macroInfo.labelPattern.toDisplayString();
        if (custom_area.length() <= 0) {
            custom_area = "0" + "," + "0" + "," + "0" + "," + "0";
        }
        editor.putString("config_image_search_custom_area", custom_area);
        editor.putBoolean("config_switch_number_comparison", macroInfo.count == 2);
        editor.putString("config_number_range", macroInfo.amount.toString());
        editor.putString("config_confidence_score_threshold", Float.toString(macroInfo.weight));
        editor.apply();//プリファレンスの変更を適用
        // super.onCreate already called the empty onCreatePreferences, so the hierarchy is only
        // built here, after the seeded values are in place.
        addPreferencesFromResource(R.xml.pref_text_recognition);//プリファレンスの設定リソースを指定
        Preference macroName = findPreference("config_name");
        macroName.setSummary(macroInfo.command);
        // The cast requires config_delay to be declared as InputLimitedNumberPreferenceV2; input
        // is decimal and limited to 0 through 10000.
        InputLimitedNumberPreferenceV2 delayPreference = (InputLimitedNumberPreferenceV2) findPreference("config_delay");
        delayPreference.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        delayPreference.setHint("");
        delayPreference.setHelperText(getString(R.string.summaryFloat));//入力限定クラスを利用
        delayPreference.setRange(0.0D, 10000.0D);
        ListPreference failMove = (ListPreference) findPreference("config_image_search_fail_move");
        // Both move lists take the same goto labels and values from the arguments, so a move is
        // stored as one of gotoValues.
        failMove.setEntries(gotoNames);
        failMove.setEntryValues(gotoValues);
        ListPreference successfulMove = (ListPreference) findPreference("config_image_search_successful_move");
        successfulMove.setEntries(gotoNames);
        successfulMove.setEntryValues(gotoValues);
        // Entries and values line up by index, so "1" shows the upper-right label and "3" shows
        // the custom label.
        ListPreference searchArea = (ListPreference) findPreference("config_image_search_area");
        searchArea.setEntries(areaLabels);
        searchArea.setEntryValues(areaValues);
        //偏差座標のSummaryをセットする
        Preference deviationPreference = findPreference("config_coordinate_deviation");
        deviationPreference.setSummary("X:" +macroInfo.condition.left + " "+"Y:" +macroInfo.condition.top );
        //偏差座標をクリックされたら偏差座標指定Activityを開ける。
        deviationPreference.setOnPreferenceClickListener(view->launchDeviationSelection(view));
        findPreference("config_image_search_custom_area").setOnPreferenceClickListener(view->launchCustomAreaSelection(view));

        refreshSummaries();
        // Let's discover the current language
        detectLanguage(MacroCsvManager.joinFields(macroInfo.parts));
        if (macroInfo.isFlagBitSet()) {
            disableSearchOptions();
        }
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns 0 only when the delay text parses as a float, with empty text counting as "0.0". The
     * result covers that field alone.
     */
    public int readMacroFromPreferences(MacroAction macro) {
        // 遅延値の変換に成功したら0、失敗したら1を返す
        int valueConfirm = 1;
        // SharedPreferences からオブジェクトの各フィールドを抽出して更新
        macro.command = preferences.getString("config_name", "");
        //コンマはアンダースコアに置き換え
        macro.command = macro.command.replace(",", "_");
        macro.active = preferences.getBoolean("config_switch_delay", true);
        String intervalValue = preferences.getString("config_delay", "");
        if (intervalValue.isEmpty()) {
            intervalValue = "0.0";
        }
        try {
            macro.interval = Float.parseFloat(intervalValue);
            valueConfirm = 0;
        } catch (NumberFormatException e) {
            // 文字列から数値定数への変換エラー
        }
        //コンマは分離記号
        String value = preferences.getString("config_text_recognition", "");
        // Splits the comma-separated text that onCreate stored after turning "|" into commas.
        macro.parts = MacroCsvManager.splitFields(value);
        value = preferences.getString("config_image_search_cycle", "0");
        macro.groupId = Integer.parseInt(value);
        value = preferences.getString("config_text_search_duration", "0.0");
        if(value.length()==0){
            macro.zoom = 0;
        }else {
            macro.zoom = Float.parseFloat(value);
        }
        // Values under 0.0001, including negatives, are forced to zero; for example 0.00005
        // becomes 0.
        if (macro.zoom< 0.0001F){
            macro.zoom=0.0F;//強制ゼロ
        }
        value = preferences.getString("config_image_search_fail_move", "0");
        // An empty selection in either move list gives 0 instead of being parsed.
        if(value.length()==0){
            macro.delay = 0;
        }else {
            macro.delay = Integer.parseInt(value);
        }
        value = preferences.getString("config_image_search_successful_move", "0");
        if(value.length()==0){
            macro.holdTime = 0;
        }else {
            macro.holdTime = Integer.parseInt(value);
        }
        macro.loop = preferences.getBoolean("config_switch_skip", false);
        String deviationValue = preferences.getString("config_coordinate_deviation", "");
        // The serialized string written by onDeviationResult or onCreate is parsed back by the
        // string constructor.
        macro.condition = new ScreenRegion(deviationValue);//偏差はそのまま移植
        macro.text = preferences.getString("config_text_recognition_language", "en");
        value = preferences.getString("config_image_search_area", "0");
        if(value.length()==0){
            // An empty area key gives pauseTime 0, which onCreate later maps to "1".
            macro.pauseTime = 0;//未定義時はモードは0
        }else {
            macro.pauseTime = Integer.parseInt(value);
        }
        String customArea = preferences.getString("config_image_search_custom_area", "");
        // onCreate reads this back with toDisplayString and substitutes "0,0,0,0" when that string
        // is empty.
        macro.labelPattern.setLabel(customArea);
        String range = preferences.getString("config_number_range", "");
        macro.amount.parse(range);
        // 実行モード
        if (preferences.getBoolean("config_switch_text_recognition", false)) {
            macro.count = 1;//文字列探索
        } else if (preferences.getBoolean("config_switch_number_comparison",//数値探索
            false) && macro.amount.isValid()) {
            macro.count = 2;//数値探索
        } else {
            macro.count = 1;//探索なし　文字列探索扱いにする
        }

        String confidence = preferences.getString("config_confidence_score_threshold", "0");
        // Stored by onCreate with Float.toString, so a seeded value parses back to the same float.
        macro.weight = Float.parseFloat(confidence);

        return valueConfirm;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration is done again in onResume and at the end of onCreate. SharedPreferences keeps listeners
        // keyed by instance, so a repeat registration adds nothing.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Setting the target fragment lets each dialog find its preference through this fragment.
     * Types not listed here fall through to the library dialogs.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof NumberPickerDialogPreference) {
            NumberPickerDialogPreference pref = (NumberPickerDialogPreference) preference;
            NumberPreferenceDialog dialog = NumberPreferenceDialog.newInstance(pref);
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), null);
        } else if (preference instanceof InputLimitedNumberPreference) {
            String string_value = preferences.getString(preference.getKey(),"0.0");
            // Text that does not parse leaves 0 as the dialog's starting value.
            float float_value = 0;
            try {
                float_value = Float.parseFloat(string_value);
            } catch (NumberFormatException e) {
                // 文字列から数値定数への変換エラー
            }
            InputLimitedNumberPreferenceDialog dialog = InputLimitedNumberPreferenceDialog.
                newInstance((InputLimitedNumberPreference) preference, float_value);
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), null);
        } else if (preference instanceof CoordinatePreference) {
            CoordinatePreference pref = (CoordinatePreference) preference;
            CoordinateEditDialog dialog = CoordinateEditDialog.newInstance(pref, "0,0");
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), null);
        } else super.onDisplayPreferenceDialog(preference);
    }

    /**
     * PreferenceFragmentCompat calls this from super.onCreate, before the seeding in onCreate, so
     * it stays empty and addPreferencesFromResource builds the hierarchy later.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // プリファレンスの読み込みはonCreateで行う
    }

    /**
     * Runs only while registered, from the end of onCreate or onResume until onPause.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // Sets the preference's summary to the value it already has.
        preference.setSummary(preference.getSummary());
        // Setting the other switch writes its key and calls back here. For example, turning number
        // comparison on sets the text switch off; the callback then sets number comparison to the
        // opposite of off, which it already is, so the chain stops.
        if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            if (preference.getKey().equals("config_switch_number_comparison")) {
                SwitchPreference textScan = (SwitchPreference) findPreference("config_switch_text_recognition");
                textScan.setChecked(!switchPreference.isChecked());
            } else if (preference.getKey().equals("config_switch_text_recognition")) {
                SwitchPreference numberScan = (SwitchPreference) findPreference("config_switch_number_comparison");
                numberScan.setChecked(!switchPreference.isChecked());
            }
        }
        // Runs on every key change, so area visibility and the fail-move enabled state follow the
        // latest values.
        refreshSummaries();
        // Only an edit of the recognition text starts detection again, using the new text.
        if(key.equals("config_text_recognition")){
            if(preference instanceof EditTextPreference){
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                String text = editTextPreference.getText();
                detectLanguage(text);
            }}
    }

    /**
     * Called after either selection result, cancelled or not, with the rotation recorded at
     * launch; a value outside the four rotations changes nothing.
     */
    void applyRequestedOrientation() {
        // ROTATION_0 releases the lock; the others pin the rotation seen at launch.
        switch (orientation) {
            case Surface.ROTATION_0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case Surface.ROTATION_90:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }
}
