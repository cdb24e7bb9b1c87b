/*
 * Binds each Alarm in the caller's list to a row showing its name, a detail line (formatted start
 * time, uptime and a unit label), and either an on/off switch or a delete button. The adapter is
 * its own click and checked-change listener. Each row's switch and button carry their list
 * position as a tag, so the callbacks edit that same list in place. They then call
 * notifyDataSetChanged, which rebinds every visible row.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.welrovio.alarm.AlarmStorage;
import model.Alarm;

public class AlarmAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
   boolean deleteMode = false;
   Map checkedStates = new HashMap();
    private final Context context;
    /**
     * Held by reference, not copied, so toggles and deletions below change the caller's list
     * directly.
     */
    private List alarms;

    public AlarmAdapter(Context context, List list) {
        this.context = context;
        this.alarms = list;
    }

    /**
     * Only stores the flag. Rows swap between switch and delete button the next time getView binds
     * them, so the caller has to refresh the list.
     */
    public void setDeleteMode(boolean deleteMode) {

        this.deleteMode = deleteMode;
    }

    public int getCount() {
        return this.alarms.size();
    }

    public Object getItem(int i) {
        return this.alarms.get(i);
    }

    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when an earlier row is deleted.
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; every field is rebound below, so nothing from its
        // previous alarm carries over.
        if (view == null) {
            view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.qs_alarmitem, null);
        }
        Alarm alarm = (Alarm) this.alarms.get(i);
        Switch switchR = (Switch) view.findViewById(R.id.alarmItem_Sw);
        Button button = (Button) view.findViewById(R.id.alarmItem_btnDelete);
        TextView textView = (TextView) view.findViewById(R.id.alarmItem_tvAdName);
        TextView textView2 = (TextView) view.findViewById(R.id.alarmItem_tvDetail);
        button.setTag(i);
        switchR.setTag(i);
        // A recycled row's listener is taken off first, so binding the switch fires nothing.
        switchR.setOnCheckedChangeListener(null);
        switchR.setChecked(alarm.enabled);
        // Enabled rows use the label color for the name, while disabled rows dim both texts.
        if (alarm.enabled) {
            textView.setTextColor(view.getResources().getColor(R.color.set_labels_text_color));
            textView2.setTextColor(view.getResources().getColor(R.color.primaryTextColor));
        } else {
            textView.setTextColor(view.getResources().getColor(R.color.primaryTextColor_2));
            textView2.setTextColor(view.getResources().getColor(R.color.primaryTextColor_2));
        }
        textView.setText(alarm.name);
        textView2.setText(String.format(Locale.getDefault(), "%s, %d %s", AlarmStorage.formatTime(alarm.startTime), alarm.uptime, view.getResources().getString(R.string.regime_lbl_d)));
        // An error turns the detail text red whether or not the alarm is enabled.
        if (alarm.error) {
            textView2.setTextColor(view.getResources().getColor(R.color.colorRed, null));
        } else if (alarm.enabled) {
            textView2.setTextColor(view.getResources().getColor(R.color.primaryTextColor, null));
        }
        button.setTag(i);
        if (this.deleteMode) {
            view.findViewById(R.id.alarmItem_Sw).setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.alarmItem_Sw).setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(this);
        // Listeners are attached only after setChecked, so only a user's toggle reaches
        // onCheckedChanged.
        switchR.setOnCheckedChangeListener(this);
        return view;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The tag is the position stored in getView, for example 2 for the third row.
        int intValue = (Integer) compoundButton.getTag();
        if (compoundButton.getId() == R.id.alarmItem_Sw) {
            Alarm alarm = (Alarm) this.alarms.get(intValue);
            // Alarms without an error take the switch value as is.
            if (!alarm.error) {
                alarm.enabled = isChecked;
                this.alarms.set(intValue, alarm);
                notifyDataSetChanged();
                return;
            }
            // A locked alarm cannot be switched on
            alarm.enabled = false;
            this.alarms.set(intValue, alarm);
            // The rebind makes getView read the forced false, which puts the switch back to off.
            notifyDataSetChanged();
            Toast.makeText(compoundButton.getContext(), R.string.alarm_notify_not_to_active, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClick(View view) {
        int intValue = (Integer) view.getTag();
        if (view.getId() == R.id.alarmItem_btnDelete) {
            // Removing shifts later alarms down one index; the rebind that follows gives their
            // rows fresh position tags.
            this.alarms.remove(intValue);
            notifyDataSetChanged();
        }
    }
}
