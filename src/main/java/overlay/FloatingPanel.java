/*
 * Draws a draggable floating control panel for recording and playing macros, and attaches it to
 * the window manager as soon as it is constructed. setState chooses which buttons are visible
 * through showOnly; onClick and onTouch receive events from every button. onClick cycles the mode
 * button, passes each click to the outside listener, then handles the settings, expand and
 * schedule buttons itself. onTouch passes each touch on, then moves the window once the finger
 * passes the slop. The schedule toggle runs startSchedule, which checks exact-alarm permission and
 * stored alarms before showing a confirmation dialog; every answer in that dialog unchecks the
 * toggle.
 */
package overlay;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrovio.alarm.AlarmScheduler;
import com.welrovio.alarm.AlarmStorage;
import com.welrovio.touchmacro.TouchMacroService;
import com.welrovio.touchmacro.pro.AlarmSettingActivity;
import com.welrovio.touchmacro.pro.MyAccessibilityService;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.ScreenRecordPermissionActivity;
import com.welrovio.touchmacro.pro.overlay_view.OverlaySettingsActivity;

import app.autostart.AppSettings;
import app.macro.MacroState;
import app.touch.macro.AndroidUiUtils;
import app.touch.macro.AndroidUiUtils.MacroEvent;

import java.util.Locale;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;

/**
 * One instance is the click and touch listener for the root view and every panel button.
 */
public class FloatingPanel implements View.OnTouchListener , View.OnClickListener {

    /**
     * The params built in setupLayoutParams; setAlpha and refreshAlpha change this object, while
     * onTouch and setFocusable read the params back from rootView.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Drag threshold in pixels, converted from 10 dp at the end of the constructor.
     */
    int touchSlop;
    Context context;
    TextView titleView;
    TextView subtitleView;
    ImageButton startButton;
    ImageButton stopButton;
    ImageButton playButton;
    ImageButton pauseRecordButton;
    ImageButton resumeButton;
    ImageButton pauseButton;
    ImageButton skipButton;
    ImageButton stopRecordButton;
    ImageView iconView;
    LinearLayout controlsLayout;
    private View topRow;
    private View bottomRow;
    TextView countView;
    private LinearLayout statusRow;
    private LinearLayout infoRow;
    /**
     * Fixed at construction; in RECORD state it decides whether the pause-record and mode buttons
     * appear beside the play button.
     */
    boolean recordMode;

    private final ToggleButton recordToggle;

    ImageButton modeButton;
    ImageButton expandButton;
    ImageButton settingsButton;
    ImageButton hideButton;
    ImageButton closeButton;
    private final ToggleButton scheduleToggle;
    View rootView;
    private WindowManager windowManager;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used as the origin for the drag distance.
     */
    private float downRawX;


    private float downRawY;
    /**
     * Window x and y at ACTION_DOWN; during a drag the new position is this value plus the
     * finger's offset.
     */
    private int startX;

    private int startY;
    /**
     * Reset on each down, set once movement passes touchSlop, and returned on up so a drag is not
     * also treated as a click.
     */
    private boolean dragging;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;

    /**
     * Cycles through 0 to 4 on mode-button clicks; outside code reads it through getMode.
     */
    int mode = 0;
    /**
     * Tracks the last value passed to setFocusable so that repeat calls skip the window update.
     */
    boolean focusable = false;


    public FloatingPanel(Context context, WindowManager windowManager, boolean record){


        this.context = context;
        // Both simple-view settings are read once, here; the visibility rules in setState and
        // updateControls use these copies.
        hideControls = AppSettings.controlPanelSimpleView;
        hideRecordControls = AppSettings.controlPanelSimplePlayView;
        recordMode = record;

        this.windowManager = windowManager;

        // inflate layout - root view inflation
        rootView = LayoutInflater.from(context).inflate(R.layout.view_control_panel, null);

        // keep reference for views
        titleView = rootView.findViewById(R.id.control_panel_text_title);
        subtitleView = rootView.findViewById(R.id.control_panel_status);
        startButton = rootView.findViewById(R.id.control_panel_button_play);
        stopButton = rootView.findViewById(R.id.control_panel_button_stop);
        playButton = rootView.findViewById(R.id.control_panel_button_file_play);
        pauseRecordButton = rootView.findViewById(R.id.control_panel_button_pause);
        resumeButton = rootView.findViewById(R.id.control_panel_button_resume);
        pauseButton = rootView.findViewById(R.id.control_panel_button_file_pause);
        skipButton = rootView.findViewById(R.id.control_panel_button_skip);
        stopRecordButton = rootView.findViewById(R.id.control_panel_button_file_stop);
        iconView = rootView.findViewById(R.id.control_panel_icon);

        controlsLayout = rootView.findViewById(R.id.control_panel_controls_layout);
        topRow = rootView.findViewById(R.id.control_panel_controls_top_row);
        bottomRow = rootView.findViewById(R.id.control_panel_controls_bottom_row);
        countView =rootView.findViewById(R.id.control_panel_text_count);
        statusRow = rootView.findViewById(R.id.control_panel_status_layout);
        infoRow = rootView.findViewById(R.id.control_panel_info_layout);
        recordToggle = rootView.findViewById(R.id.control_panel_start_schedule);
        modeButton = rootView.findViewById(R.id.control_panel_button_mode);
        expandButton = rootView.findViewById(R.id.control_panel_button_expand);
        // The tag holds the expanded state as a Boolean, and onClick casts it, so it must be set
        // before the first click.
        expandButton.setTag(false);
        settingsButton = rootView.findViewById(R.id.control_panel_button_setting);
        hideButton = rootView.findViewById(R.id.control_panel_button_hide);
        closeButton = rootView.findViewById(R.id.control_panel_button_close);
        scheduleToggle = rootView.findViewById(R.id.control_panel_start_schedule_2);

        // setup touch handler
        rootView.setOnTouchListener(this);

        // setup view listener
        View [] buttons = new View[]{startButton, stopButton, playButton, resumeButton, pauseButton,
                pauseRecordButton, skipButton, stopRecordButton, modeButton, expandButton,
                recordToggle, settingsButton, hideButton, closeButton, scheduleToggle};

        // Each button gets both listeners, so a drag that starts on a button still moves the
        // panel.
        for(View v :buttons) {
            v.setOnClickListener(this);
            v.setOnTouchListener(this);
        }


        //icon, 상/하단 컨트롤 행, subtitle 은 처음엔 gone 처리해놓자
        setState(MacroState.IDLE);

        // These are hidden after setState, which only changes the buttons and the info row.
        iconView.setVisibility(View.GONE);
        topRow.setVisibility(View.GONE);
        bottomRow.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);


        // In either simple view the record toggle starts hidden.
        if(hideControls ||hideRecordControls) {

            recordToggle.setVisibility(View.GONE);

        }
        else {
            recordToggle.setVisibility(View.VISIBLE);
        }


        // The params must exist before the addView call below.
        setupLayoutParams(context, windowManager);

        // add to window manager
        windowManager.addView(rootView, layoutParams);

        // Example: at a display density of 2.0, 10 dp becomes 20 px.
        touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());



    }

    boolean hideControls;
    boolean hideRecordControls;


    private void setupLayoutParams(Context context, WindowManager windowManager) {
        // O is API 26; newer releases require the application-overlay type.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE;
        int flags = FLAG_NOT_FOCUSABLE;

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                flags,
                PixelFormat.TRANSLUCENT);

        // set position
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;



        // Transparency is a percentage; 30 gives alpha 1 - 0.30 = 0.7. At 0 the default alpha is
        // kept.
        if(AppSettings.overlayTransparency > 0)
            layoutParams.alpha = (float) (1 - (AppSettings.overlayTransparency / 100.f));

        // Called last, after size, gravity and alpha are set.
        OverlayLayouts.apply(layoutParams);

    }



    /**
     * Stores the new state in the tag that onClick flips, swaps the expand/return icon, and shows
     * or hides the bottom button layout.
     */
    private void setExpanded(boolean expand) {

        expandButton.setTag(expand);
        if (expand){
            expandButton.setBackgroundResource(R.drawable.rounded_button_return_small);
            rootView.findViewById(R.id.control_panel_control_button_layout_bottom).setVisibility(View.VISIBLE);
        }
        else {
            expandButton.setBackgroundResource(R.drawable.rounded_button_expand_small);
            rootView.findViewById(R.id.control_panel_control_button_layout_bottom).setVisibility(View.GONE);
        }

    }


    /**
     * Each of the 15 panel buttons becomes VISIBLE if it is reference-equal to an entry of
     * visibleViews, and GONE otherwise, so callers must list every button they want shown.
     */
    private void showOnly(View [] visibleViews){
        View [] buttons = new View[]{startButton, stopButton, playButton, pauseRecordButton, resumeButton, recordToggle,
                pauseButton, skipButton, stopRecordButton, modeButton, expandButton, scheduleToggle, settingsButton, hideButton,
                closeButton
        };

        for(View v :buttons) {
            boolean isContained = false;
            for(View vv :visibleViews) {

                if(vv == v){
                    isContained = true;
                    break;
                }
            }

            if(isContained){

                v.setVisibility(View.VISIBLE);
            }
            else {
                v.setVisibility(View.GONE);
            }
        }

    }


    /**
     * info needs at least two entries; they are joined with a bullet. Cancel and the negative
     * button uncheck the schedule toggle, and the positive button opens the screen-record
     * permission screen.
     */
    private AlertDialog.Builder buildScheduleDialog(String [] info) {

        return new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(R.string.schedule_start)
                .setMessage(info[0] + " \u2022 " + info[1])
                .setOnCancelListener(this::onCancelDialog)
                .setNegativeButton(R.string.dialog_button_cancel, this::onNegativeDialog)
                .setPositiveButton(R.string.confirm, this::onScreenRecordConfirm);
    }


    /**
     * Shown when no alarms are stored; confirm opens the alarm setting screen, cancel only closes
     * the dialog.
     */
    private AlertDialog.Builder buildAlarmSettingDialog() {

        return  new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(R.string.schedule_title)
                .setMessage(R.string.schedule_guide)

                .setNegativeButton(R.string.dialog_button_cancel, FloatingPanel::onAlarmDismiss)
                .setPositiveButton(R.string.confirm, this::onAlarmSettingConfirm);

    }


    /**
     * Shown when exact alarms are not allowed; confirm opens the system screen where that
     * permission is granted.
     */
    private AlertDialog.Builder buildExactAlarmDialog() {

        return  new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(R.string.alarm_setup)
                .setMessage(R.string.exact_alarm_guide)
                .setNegativeButton(R.string.dialog_button_cancel, FloatingPanel::onExactAlarmDismiss)
                .setPositiveButton(R.string.confirm, this::onExactAlarmConfirm);

    }

    private void onCancelDialog(DialogInterface dialog) {
        dialog.dismiss();
        // The toggle was checked by the click that opened this dialog; dismissing it reverts the
        // toggle.
        scheduleToggle.setChecked(false);
    }

    private void onNegativeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        scheduleToggle.setChecked(false);
    }

    private void onScreenRecordConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent mIntent = new Intent(context, ScreenRecordPermissionActivity.class);
        mIntent.putExtra("command", 3);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK also
        // clears the target task.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mIntent);
        // The toggle is unchecked here too, so every answer to the schedule dialog leaves it off.
        scheduleToggle.setChecked(false);
    }

    private static void onAlarmDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onAlarmSettingConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(context, AlarmSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void onExactAlarmDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onExactAlarmConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intentAlarm = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same flags as the other launches, since the context may not be an activity.
        context.startActivity(intentAlarm);
    }

    /**
     * Overrides the settings-based alpha until refreshAlpha reapplies it.
     */
    public void setAlpha(float alpha) {
        if (rootView == null) return;
        layoutParams.alpha = alpha;
        windowManager.updateViewLayout(rootView, layoutParams);

    }

    /**
     * Null text hides the subtitle. Otherwise start is prefixed to text, for example "Step " + "3"
     * gives "Step 3". A result of 256 characters or more is not set, so the old text stays, yet
     * the view is still made visible.
     */
    public void setSubtitle(String text, String start) {

        if(text == null) {
            subtitleView.setVisibility(View.GONE);
            return;
        }
        if(start == null) {
            if (text.length() < 256)
                subtitleView.setText(text);
        }
        else {
            String result = start + text;
            if (result.length() < 256)
                subtitleView.setText(result);
        }
        subtitleView.setVisibility(View.VISIBLE);

    }

    /**
     * Must be set before any button is clicked, because onClick calls it without a null check.
     */
    public void setOnPanelClickListener (View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Optional; its return value is ignored, and onTouch still does its own drag handling.
     */
    public void setOnPanelTouchListener(View.OnTouchListener listener) {

        touchListener = listener;
    }



    public void showInfo(String info) {

        infoRow.setVisibility(View.VISIBLE);
        TextView infoText = infoRow.findViewById(R.id.control_panel_info_textview);
        infoText.setText(info);
    }

    int textColor;
    /**
     * Does nothing when rootView is null.
     */
    public void setTitle(final String text) {

        if (rootView == null) return;

        titleView.setText(text);
    }

    /**
     * Skips setTextColor when the color has not changed; textColor starts at 0.
     */
    public void setTitleColor(int color){

        if(textColor != color)
            titleView.setTextColor(color);

        textColor = color;

    }

    public void setVisible(boolean visibility){

        if(visibility){

            rootView.setVisibility(View.VISIBLE);
        }
        else {
            rootView.setVisibility(View.GONE);
        }

    }


    public void setContentVisibility(final int visibility) {
        if (rootView == null) return;
        controlsLayout.setVisibility(visibility);
    }

    /**
     * The top row and status row follow visibility. The bottom row follows it only in PLAY or
     * PAUSE, and stays GONE in either simple view.
     */
    public void updateControls(final int visibility, MacroState state) {

        topRow.setVisibility(visibility);


        if(hideControls ||hideRecordControls)
        {
            bottomRow.setVisibility(View.GONE);
        }
        else if(state == MacroState.PAUSE || state == MacroState.PLAY )
            bottomRow.setVisibility(visibility);
        else
            bottomRow.setVisibility(View.GONE);

        statusRow.setVisibility(visibility);
    }

    /**
     * Each state lists its visible buttons for showOnly. For example, IDLE with hideControls shows
     * only start and stop, and with neither simple view it shows eight buttons.
     */
    public void setState(MacroState state) {
        switch (state)
        {
            case IDLE:
                if(hideControls)
                    showOnly(new View[]{startButton, stopButton});
                else if(hideRecordControls)
                    showOnly(new View[]{startButton});
                else
                    showOnly(new View[]{startButton, stopButton, recordToggle, settingsButton,
                            expandButton, scheduleToggle, hideButton, closeButton});
                infoRow.setVisibility(View.GONE);
                break;
            case RECORD:
                if (recordMode) {
                    showOnly(new View[]{playButton, pauseRecordButton, modeButton});
                } else
                    showOnly(new View[]{playButton});
                // Recording and playing always collapse the bottom button layout.
                setExpanded(false);
                break;
            case RECORDING_PAUSE:
                showOnly(new View[]{pauseRecordButton});
                break;
            case PLAY:
                if(hideControls)
                    showOnly(new View[]{playButton});
                else
                    showOnly(new View[]{playButton, resumeButton});
                setExpanded(false);
                infoRow.setVisibility(View.GONE);
                break;
            case PAUSE:
                showOnly(new View[]{pauseButton, skipButton, stopRecordButton, recordToggle});
                break;

            case SCHEDULE:
                // setChecked does not fire onClick, so this does not start the schedule flow
                // again.
                scheduleToggle.setChecked(true);
                showOnly(new View[]{scheduleToggle});
                infoRow.setVisibility(View.VISIBLE);
                // Schedule state forces the bottom layout open, next to the info row.
                setExpanded(true);
                break;

        }
    }

    public void setCount(int count) {
        // Formats with the default locale, so digits follow the device language.
        countView.setText(String.format(Locale.getDefault(), "%d", count));
    }

    public void removeFromWindow() {
        windowManager.removeView(rootView);
    }


    /**
     * Sends the alarm-stop action to whichever service is running; TouchMacroService takes
     * priority, and nothing is sent if neither is running.
     */
    void stopSchedule() {

        Intent intent = null;
        if(TouchMacroService.isRunning())
            intent = new Intent(context, TouchMacroService.class);
        else if(MyAccessibilityService.isRunning())
            intent = new Intent(context, MyAccessibilityService.class);

        // 예약 알람 중지 요청
        if(intent != null) {
            intent.setAction(MacroEvent.ALARM_STOP.getValue());
            context.startService(intent);
        }
    }

    /**
     * Returns false after showing a prerequisite dialog, and true after showing the schedule
     * confirmation. Alarm storage is cleared right after that dialog is shown, before the user
     * answers.
     */
    boolean startSchedule() {


        AlertDialog.Builder dialogBuilder;


        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // Exact-alarm permission exists from API 31 (S) on; below that the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {

            dialogBuilder = buildExactAlarmDialog();
            AndroidUiUtils.showDialogAtWidth(context, dialogBuilder);
            return false;

        }

        AlarmStorage alarmStorage = new AlarmStorage();

        // No saved alarms means there is nothing to schedule, so the user is sent to the alarm
        // setup screen instead.
        if (alarmStorage.load(context, false).isEmpty()) {

            dialogBuilder = buildAlarmSettingDialog();
            AndroidUiUtils.showDialogAtWidth(context, dialogBuilder);
            return false;
        }

        AlarmScheduler mAlarmScheduler = new AlarmScheduler(context);
        mAlarmScheduler.load(context, true);

        String [] info = mAlarmScheduler.getNextAlarmInfo();

        // 사전 알람 설정 체크 다이얼로그
        dialogBuilder = buildScheduleDialog(info);
        AndroidUiUtils.showDialogAtWidth(context, dialogBuilder);

        // 알람 초기화
        alarmStorage.clearAlarms();

        return true;


    }

    public ToggleButton getRecordToggle(){
        return recordToggle;
    }

    /**
     * Returns {left, top, right, bottom} in screen pixels, using the layout-param size rather than
     * the measured size. Example: a location of (100, 200) and a size of 48x48 gives {100, 200,
     * 148, 248}. It returns null if playButton is null.
     */
    public int[] getPlayButtonBounds(){

        int [] theBound = new int[4];
        if( playButton != null){
            int [] l = new int[2];
            playButton.getLocationOnScreen(l);
            theBound[0] = l[0];
            theBound[1] = l[1];
            theBound[2] = l[0] + playButton.getLayoutParams().width;
            theBound[3] = l[1] + playButton.getLayoutParams().height;
            return theBound;
        }
        return null;
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.control_panel_button_mode){
            // The order is 0, 1, 2, 3, 4 and then back to 0; below API 26 the 2 to 3 step jumps to
            // 4, so mode 3 never occurs there.
            mode ++;
            if(mode > 4) mode = 0;

            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O&&mode == 3)
                mode = 4;

            switch (mode){

                case(0):
                    v.setBackgroundResource(R.drawable.selector_button_set);
                    break;

                case(1):
                    v.setBackgroundResource(R.drawable.selector_button_normal);
                    break;
                case(2):
                    v.setBackgroundResource(R.drawable.selector_button_pass);
                    break;

                case(3):
                    v.setBackgroundResource(R.drawable.selector_button_left);
                    break;

                case(4):
                    v.setBackgroundResource(R.drawable.selector_button_wifi);
                    break;

            }
        }
        // Runs after the mode update so the listener sees the new getMode value, and before the
        // panel's own handling below.
        clickListener.onClick(v);

        if(v.getId() == R.id.control_panel_button_setting){

            Intent intent = new Intent(context, OverlaySettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);

        }
        else if (v.getId() == R.id.control_panel_button_expand)
        {
            // Flips the stored Boolean tag, which the constructor sets before any click.
            setExpanded(!(boolean)v.getTag());
        }
        else if (v.getId() ==  R.id.control_panel_start_schedule_2) {

            ToggleButton button = (ToggleButton) v;

            // isChecked already reflects the state after this click.
            if(button.isChecked()){

                // startSchedule returns false when it showed a prerequisite dialog instead, so
                // the toggle is reverted to unchecked.
                if(!startSchedule()){
                    button.setChecked(false);
                }

            }
            else
                stopSchedule();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The outside listener sees every event first; its result never stops the drag handling.
        if(touchListener != null)
            touchListener.onTouch(v, event);


        // A new press resets dragging and records where both the finger and the window started.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            LayoutParams paramsT = (LayoutParams) rootView.getLayoutParams();

            //get the touch location
            downRawX = event.getRawX();
            downRawY = event.getRawY();

            startX = paramsT.x;
            startY = paramsT.y;
            dragging = false;

        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {


            LayoutParams paramsT = (LayoutParams) rootView.getLayoutParams();

            // Example: with a slop of 20 px, a finger at x=300 on down and 315 on move is not
            // dragging; at 325 dragging starts and x becomes startX + 25.
            int distX = (int) (event.getRawX() - downRawX);
            int distY = (int) (event.getRawY() - downRawY);

            if (!dragging && (distX > touchSlop || distX < -touchSlop || distY > touchSlop || distY < -touchSlop))
            {
                dragging = true;
            }

            if(dragging){


                //Calculate the X and Y coordinates of the view.
                paramsT.x = startX + distX;
                paramsT.y = startY + distY;
                //Update the layout with new X & Y coordinate
                windowManager.updateViewLayout(rootView, paramsT);
                return true;
            }
            else {

                // Returning false below the slop lets the button handle the touch as a normal
                // press.
                return false;
            }
        }

        else if (event.getAction() == MotionEvent.ACTION_UP) {

            // Returning true after a drag consumes the up event, so the button's click does not
            // fire.
            return dragging;
        }
        return false;
    }


    public int getMode() {

        return mode;
    }

    /**
     * Replaces all window flags: true sets KEEP_SCREEN_ON together with NOT_FOCUSABLE, false keeps
     * only NOT_FOCUSABLE, so the window stays non-focusable either way.
     */
    public void setFocusable(boolean b) {

        if(focusable == b) return;

        WindowManager.LayoutParams paramsT = (WindowManager.LayoutParams) rootView.getLayoutParams();

        focusable = b;
        if(focusable){
            paramsT.flags = FLAG_KEEP_SCREEN_ON | FLAG_NOT_FOCUSABLE ;
            windowManager.updateViewLayout(rootView, paramsT);
        }
        else{
            paramsT.flags = FLAG_NOT_FOCUSABLE ;
            windowManager.updateViewLayout(rootView, paramsT);
        }

    }


    /**
     * Same formula as setupLayoutParams, except that a transparency of 0 resets alpha to 1, which
     * also undoes any setAlpha value.
     */
    public void refreshAlpha() {


        if(AppSettings.overlayTransparency > 0)
            layoutParams.alpha = (float) (1 - (AppSettings.overlayTransparency / 100.f));
        else
            layoutParams.alpha = 1;

        windowManager.updateViewLayout(rootView, layoutParams);
    }

    /**
     * Returns to mode 0 and its icon, matching the first case of the cycle in onClick.
     */
    public void resetMode() {

        mode = 0;
        modeButton.setBackgroundResource(R.drawable.selector_button_set);
    }
}
