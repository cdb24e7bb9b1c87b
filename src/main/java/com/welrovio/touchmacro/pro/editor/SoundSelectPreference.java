/*
 * Lets the user pick an alarm sound from the device's ringtone list and stores it as the packed
 * string of a NamedLink holding the chosen title and URI. Opening the dialog reloads the alarm
 * sounds into ringtones, wraps them in RingtoneAdapter and marks one row. The marked row matches
 * the stored URI, else the default alarm's title, else it is row 0. Row taps and checkbox checks
 * move that single mark, and each row's button plays its sound as a preview. Dismissing the dialog
 * stops any preview, OK saves the marked row, and the summary shows the stored name or a no-sound
 * label.
 */
package com.welrovio.touchmacro.pro.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;

import com.welrovio.touchmacro.pro.R;

import app.autostart.NamedLink;

import java.util.ArrayList;

public class SoundSelectPreference extends EditTextPreference {
    /**
     * Shared with the adapter created in onClick. loadRingtones clears and refills it on every
     * open, so each dialog starts with fresh items whose selected flags are false.
     */
    ArrayList ringtones = new ArrayList();

    public SoundSelectPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SoundSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SoundSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundSelectPreference(Context context) {
        super(context);
    }

    private void loadRingtones(Context context) {
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        // TYPE_ALARM limits the cursor to alarm sounds.
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = ringtoneManager.getCursor();
        ringtones.clear();
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The URI is looked up by the cursor's current position, so it is read before the next
            // moveToNext.
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());


            RingtoneItem item = new RingtoneItem();
            item.title = title;
            item.uri = uri;
            ringtones.add(item);

            Log.d("RingTone", "Title:" + title);
            Log.d("RingTone", "Uri:" + uri.toString());

            // Maps the URI back to a position and then to a URI again, only to log the round trip.
            int position = ringtoneManager.getRingtonePosition(Uri.parse(uri.toString()));
            Uri result = ringtoneManager.getRingtoneUri(position);
            Log.d("RingTone", "Uri Result:" + result.toString());
        }
        cursor.close();
    }

    @Override
    public CharSequence getSummary() {
        // NamedLink is built from the packed string saved by applySelection; a missing or empty
        // name shows the no-sound label.
        NamedLink sound = new NamedLink(getText());

        if (sound.name == null || sound.name.isEmpty())
            return getContext().getString(R.string.label_no_sound);
        else
            return sound.name;
    }

    private static void selectRingtone(SoundSelectPreference.RingtoneAdapter adapter, AdapterView<?> adapterView, View view, int i, long l) {
        // Clears the row that getSelectedIndex reports, which is row 0 when none is marked, before
        // marking row i. This keeps at most one row selected, and notifyDataSetChanged redraws the
        // checkboxes.
        adapter.setSelected(adapter.getSelectedIndex(), false);
        adapter.setSelected(i, true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves whichever item getSelectedIndex reports, which is row 0 when no row is marked. With no
     * alarm sounds the setting is left as it was.
     */
    private void applySelection(SoundSelectPreference.RingtoneAdapter adapter, DialogInterface dialog, int which) {
        if (adapter.getCount() == 0) return;
        SoundSelectPreference.RingtoneItem item = adapter.getSelectedItem();
        NamedLink row = new NamedLink();
        row.name = item.title;
        row.uri = item.uri;
        setText(row.toPackedString());
    }

    private static void stopPlayback(SoundSelectPreference.RingtoneAdapter adapter, DialogInterface dialog) {
        adapter.stopPlaying();
    }

    @Override
    protected void onClick() {
        final View view = View.inflate(getContext(), R.layout.preference_dialog_listview, null);
        ListView listView = view.findViewById(R.id.list_view);
        loadRingtones(getContext());

        final SoundSelectPreference.RingtoneAdapter adapter = new SoundSelectPreference.RingtoneAdapter(getContext(), ringtones);

        NamedLink link = new NamedLink(getText());
        // The default alarm sound's title is the fallback match. If no default ringtone is found,
        // an empty name is passed, which matches only an item with an empty title, and otherwise
        // leaves row 0.
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), defaultUri);
        adapter.selectByUri(link.uri, ringtone == null ? "" : ringtone.getTitle(getContext()));

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view1, i, l) -> selectRingtone(adapter, adapterView, view1, i, l));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.field_ok, (dialog, which) -> applySelection(adapter, dialog, which))
                .setNegativeButton(R.string.field_cancel, null);

        final AlertDialog dialog = builder.create();
        // The dismiss listener runs when the dialog closes through OK, cancel or back, so a
        // preview started in the list stops when the dialog closes.
        dialog.setOnDismissListener(dialogInterface -> stopPlayback(adapter, dialogInterface));
        dialog.setTitle(getTitle());
        dialog.show();

    }

    static class RingtoneAdapter extends ArrayAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        /**
         * getView inflates rows from this layout; the superclass is given the same layout.
         */
        int layoutResId = R.layout.listview_item_multiple_choice;
        /**
         * The one sound now previewing, shared by all rows so that starting another sound stops
         * this one first.
         */
        Ringtone playingRingtone;

        RingtoneAdapter(@NonNull Context context, ArrayList items) {
            super(context, R.layout.listview_item_multiple_choice, items);
        }

        private void onRowClick(View view) {
            // getView stores each row's position as the tag of its views.
            int position = (int) view.getTag();
            setSelected(getSelectedIndex(), false);
            setSelected(position, true);
            notifyDataSetChanged();
        }

        int getSelectedIndex() {
            // Returns 0 both when row 0 is marked and when no row is marked.
            for (int i = 0; i < getCount(); i++) {
                SoundSelectPreference.RingtoneItem item = (SoundSelectPreference.RingtoneItem) getItem(i);
                if (item.selected)
                    return i;
            }
            return 0;
        }

        public SoundSelectPreference.RingtoneItem getSelectedItem() {
            return (SoundSelectPreference.RingtoneItem) getItem(getSelectedIndex());
        }

        void setSelected(int index, boolean value) {
            ((SoundSelectPreference.RingtoneItem) getItem(index)).selected = value;
        }

        /**
         * Selects one row, in this order: matching URI string, then matching title, then row 0 if
         * there is one. It stops at the first match, so only one row is marked on a freshly loaded
         * list.
         */
        public void selectByUri(Uri uri, String name) {
            if (uri != null) {
                for (int i = 0; i < getCount(); i++) {
                    SoundSelectPreference.RingtoneItem item = (SoundSelectPreference.RingtoneItem) getItem(i);
                    // Compared as strings, so two Uri objects with equal text match.
                    if (uri.toString().equals(item.uri.toString())) {
                        item.selected = true;
                        return;
                    }
                }
            }

            for (int i = 0; i < getCount(); i++) {
                SoundSelectPreference.RingtoneItem item = (SoundSelectPreference.RingtoneItem) getItem(i);
                if (name.toString().equals(item.title)) {
                    item.selected = true;
                    return;
                }
            }

            if (getCount() > 0) ((SoundSelectPreference.RingtoneItem) getItem(0)).selected = true;
        }

        void stopPlaying() {
            if (playingRingtone != null)
                playingRingtone.stop();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final Context context = parent.getContext();
            View view = convertView;

            // convertView is reused when offered, so every part of the row below is bound again
            // for the new position, including tags and listeners.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutResId, parent, false);
            }
            TextView textView = view.findViewById(R.id.radio_button);
            RingtoneItem item = (RingtoneItem) getItem(position);
            textView.setText(item.title);

            LinearLayout rowLayout = view.findViewById(R.id.row_layout);
            rowLayout.setTag(position);
            rowLayout.setOnClickListener(v -> onRowClick(v));

            Button button = view.findViewById(R.id.button);
            button.setTag(position);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    RingtoneItem item = (RingtoneItem) getItem(position);
                    // Stops the previous preview before replacing it, so only one sound plays at a
                    // time. getRingtone may return null, and then nothing plays.
                    if (playingRingtone != null)
                        playingRingtone.stop();
                    playingRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), item.uri);
                    if (playingRingtone != null)
                        playingRingtone.play();
                }
            });

            CheckBox checkBox = view.findViewById(R.id.radioButton);
            // The tag is set before setChecked because a recycled checkbox still has this adapter
            // as its listener. setChecked may then call onCheckedChanged, which must read the new
            // position.
            checkBox.setTag(position);
            checkBox.setChecked(item.selected);
            checkBox.setOnCheckedChangeListener(this);

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            int position = (int) compoundButton.getTag();

            int previousIndex = getSelectedIndex();

            // Only a check moves the mark. Unchecking the marked row is ignored, so the model
            // keeps its selection and the box is drawn checked again at the next redraw.
            if (isChecked) {
                setSelected(previousIndex, false);
                setSelected(position, true);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
        }
    }

    static class RingtoneItem {
        String title;
        Uri uri;
        /**
         * The click and check handlers clear the old mark before setting a new one, which keeps a
         * single row marked.
         */
        boolean selected = false;
    }
}
