/*
 * Feeds an ExpandableListView from a list of ActionGroup objects. Each group row shows the group's
 * trigger action. Child rows exist only when that trigger is a plain action, one row per entry of
 * the group's actions list, and each drawn from that entry's own trigger. getGroupView and
 * getChildView follow the same steps: reuse or inflate the row, set icon and numbered title, hide
 * every optional detail view, reveal the ones the action type needs, then fill the delay, hold and
 * loop indicators. formatDuration and formatLabel turn stored times and label ids into text.
 * removeItem edits the same list the adapter reads without notifying the view.
 */
package macro.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;

import app.autostart.ActionGroup;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.touch.macro.BitmapCache;
import app.touch.macro.Logger;

import java.util.List;

public class MacroListAdapter extends BaseExpandableListAdapter {

    private static String TAG = "ExpandableListAdapter";

    /**
     * Raw list that every access casts to ActionGroup. It is the caller's list, not a copy, so
     * outside changes show up on the next redraw.
     */
    private final List items;

    public LayoutInflater inflater;
    public Context context;
    public ExpandableListView listView;

    /**
     * One cache serves both row kinds; icons with imageFound are loaded from imagePath through it.
     */
    private final BitmapCache iconCache = new BitmapCache();

    public MacroListAdapter(Context context, ExpandableListView listview, List items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.listView = listview;
    }

    /**
     * Expects the clicked view's tag to be the group position as an Integer; a missing or
     * non-Integer tag makes the cast throw.
     */
    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int groupPosition = (int) v.getTag();
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroup(groupPosition);
            } else {
                listView.expandGroup(groupPosition);
            }
        }
    };

    /**
     * Returns the ActionGroup at childPosition, or null when the group's trigger is not a plain
     * action or the index is past the end. getChildView treats null as nothing to draw.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Logger.logInfo(TAG, "getChild = " + groupPosition
                + "," + ((ActionGroup) items.get(groupPosition)).trigger.label);

        if (!((ActionGroup) items.get(groupPosition)).trigger.isPlainAction()) return null;
        else if (childPosition >= ((ActionGroup)items.get(groupPosition)).actions.size()) return null;

        return ((ActionGroup) items.get(groupPosition)).actions.get(childPosition);
    }

    /**
     * Every child and group id is 0, paired with hasStableIds() returning false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Logger.logInfo(TAG, "getChildId = " + groupPosition
                + "," + ((ActionGroup) items.get(groupPosition)).trigger.label);
        return 0;
    }

    /**
     * Takes milliseconds and returns minutes plus fractional seconds. 75500 gives second 75,
     * minute 1 and zoomSecond 15.5, so "1m 15.5s"; 500 gives "0.5s". A zero with isZoomInterval
     * true yields the key_interval_zero string, while zero otherwise gives "0.0s".
     */
    private String formatDuration(int interval, boolean isZoomInterval)
    {
        int second = (interval) / 1000;
        int minute = (second) / 60;

        float zoomSecond = (interval - (minute * 60000)) / 1000.0f;
        if (isZoomInterval && interval == 0) return this.context.getString(R.string.key_interval_zero);
        else return minute > 0 ? minute + "m " + zoomSecond + "s" : zoomSecond + "s";
    }

    /**
     * Masks the id to its low 28 bits before the lookup, so 0x10000005 is looked up as 5. Ids of 0
     * or below, and lookups that return null or empty, give an empty string, which callers treat
     * as no label.
     */
    private String formatLabel(int labelid)
    {
        if( labelid > 0) {
            String label = MacroCsvManager.findRowNumber("", (labelid & 0x0fffffff), items, true);
            if (label != null && !label.isEmpty()) return label;
        }
        return "";
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        View view;

        // Get Child data
        Logger.logInfo(TAG, "getChildView = " + groupPosition
                + "," + ((ActionGroup) items.get(groupPosition)).trigger.label
                + " child cnt=" +  ((ActionGroup)items.get(groupPosition)).actions.size());

        // Null here covers both a non-plain trigger and an out-of-range index; in either case the
        // passed row is returned unchanged.
        final ActionGroup data = (ActionGroup) getChild(groupPosition, childPosition);
        if (data == null) return convertView;

        // The drawn action is the child group's own trigger, not the parent's.
        MacroAction action = data.trigger;

        // Create view
        if (convertView == null) {
            view = inflater.inflate(R.layout.action, null);
        } else {
            view = convertView;
        }

        if(action != null) {

            ImageView icon = view.findViewById(R.id.action_iconview);
            // Unlike the group row, which tests isFlagBitSet, the child picks the pressing or
            // pressed icon from action.inverted.
            if (action.imageFound) {
                if (iconCache.loadBitmap(action.imagePath) != null) {
                    icon.setImageBitmap(iconCache.loadBitmap(action.imagePath));
                }
            } else {
                if (action.isPlainAction()) {
                    if (action.inverted) icon.setImageResource(R.drawable.a_key_pressing);
                    else icon.setImageResource(R.drawable.a_key_pressed);
                } else if (icon != null) icon.setImageResource(MacroAction.getIconRes(action.actionType));
            }

            TextView title = view.findViewById(R.id.action_titleview);
            // Children are numbered group-then-child from 1, so the third child of the second
            // group reads "2-3. " followed by the command.
            String title_text = String.format("%s%s",
                    (groupPosition + 1) + "-" + (childPosition + 1) + ". ", action.command);
            title.setText(title_text);
            if (data.enabled)  title.setTextColor(view.getResources().getColor(R.color.menu_enabled));
            else title.setTextColor(view.getResources().getColor(R.color.menu_disabled));

            // Rows are recycled, so all optional detail views are hidden first and each branch
            // below turns on only its own. Without this reset, a reused row would keep the
            // previous row's fields.
            view.findViewById(R.id.action_intervalview).setVisibility(View.GONE);
            view.findViewById(R.id.action_intervaltextview).setVisibility(View.GONE);
            view.findViewById(R.id.action_zoomintervalview).setVisibility(View.GONE);
            view.findViewById(R.id.action_zoomintervaltextview).setVisibility(View.GONE);
            view.findViewById(R.id.action_paramtypeview).setVisibility(View.GONE);
            view.findViewById(R.id.action_paramview).setVisibility(View.GONE);
            view.findViewById(R.id.action_paramtextview).setVisibility(View.GONE);

            // Macro file: show the file name
            if (action.actionType == 13) {
                view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
                String fileName;
                // The tag is shown as the file name only when MacroFiles.macroFileExists confirms
                // it; otherwise parser_notfound is shown.
                if( MacroFiles.macroFileExists(action.tag) ) fileName = action.tag;
                else fileName = context.getString(R.string.parser_notfound);
                ((TextView)view.findViewById(R.id.action_intervaltextview)).setText(fileName);
            }
            // Type 12 shows no extra details
            else if (action.actionType == 12) {
            }
            // Script: show the referenced labels
            else if(action.actionType == 11) {
                view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
                // describe receives formatLabel as its resolver, so each label id in the script
                // goes through the same 28-bit lookup.
                String temp = action.script.describe(label_id -> formatLabel(label_id));
                ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(temp);
            }
            // 라벨 유형
            else if(action.actionType == 18) {
                // For this type, pressType holds a label id and is resolved like the delay and
                // hold labels.
                view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.action_intervaltextview)).setText(formatLabel(action.pressType));
            }
            else if (action.actionType == 14) {

                ImageFilterView swipe_icon = (ImageFilterView) view.findViewById(R.id.action_paramtypeview);
                // swipeX 1 and 2 choose the back and forward arrows; any other value shows the up
                // arrow.
                if(action.swipeX == 1) swipe_icon.setImageResource(R.drawable.ic_arrow_back);
                else if(action.swipeX == 2) swipe_icon.setImageResource(R.drawable.ic_arrow_forward);
                else swipe_icon.setImageResource(R.drawable.ic_arrow_up);

                // tolerance goes to formatDuration as milliseconds. A shortcut with no uri shows
                // the shortcut_selectwallapp prompt instead of a name.
                view.findViewById(R.id.action_paramtypeview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_paramview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_paramtextview).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.action_paramview)).setText(formatDuration(action.tolerance, false));
                ((TextView) view.findViewById(R.id.action_paramtextview)).setText(
                        action.shortcut.uri == null ? context.getString(R.string.shortcut_selectwallapp) : action.shortcut.name);
            }
            else if (action.actionType == 15) {
                view.findViewById(R.id.action_intervalview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_paramtextview).setVisibility(View.VISIBLE);

                // interval is multiplied by 1000 and truncated to whole milliseconds, so 1.25
                // becomes 1250 and displays as "1.25s".
                int interval = (int) (action.interval * 1000);
                ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(formatDuration(interval, false));
                ((TextView) view.findViewById(R.id.action_paramtextview)).setText(
                        MacroAction.getTypeName(context, action.swipeY));
            }
            else if (action.actionType == 17) {
                // Passing true makes a zero zoom show key_interval_zero rather than "0.0s".
                int interval = (int) (action.zoom * 1000);
                String intervalString = formatDuration(interval, true);
                view.findViewById(R.id.action_zoomintervalview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_zoomintervaltextview).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.action_zoomintervaltextview)).setText(intervalString);
            } else if (action.isPlainAction() && !action.isFlagBitSet()) {
                // Key Code 원본 형태
                view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(
                        String.format(context.getString(R.string.key_intercept_ucode), action.keyCode))
                ;
            } else {

                // The interval line shows only for active actions. An inverted action additionally
                // shows its zoom time, so both can appear together.
                if (action.active) {
                    view.findViewById(R.id.action_intervalview).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);

                    // 랜덤 간격 처리
                    if ((action.moveType & 1) > 0 && action.range.isValid()) {
                        // With bit 0 of moveType set and a valid range, only the lower bound is
                        // shown, followed by "~"; range.min 0.5 reads "0.5s~".
                        int interval = (int) (action.range.min * 1000);
                        String intervalString = formatDuration(interval, false);
                        ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(String.format("%s~", intervalString));
                    } else {
                        int interval = (int) (action.interval * 1000);
                        String intervalString = formatDuration(interval, false);
                        ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(intervalString);
                    }
                }

                if (action.inverted) {
                    int interval = (int) (action.zoom * 1000);
                    String intervalString = formatDuration(interval, true);
                    view.findViewById(R.id.action_zoomintervalview).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.action_zoomintervaltextview).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.action_zoomintervaltextview)).setText(intervalString);
                }
            }

            ItemPosition pos = new ItemPosition();
            pos.groupPosition = groupPosition;
            pos.childPosition = childPosition;

            // Independent actions show no delay / hold labels
            if (action.modifiers == 1) {
                // Here the detail container is shown with both texts cleared, while the else
                // branch hides the container and still fills the texts.
                view.findViewById(R.id.action_detailview).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.action_delayview)).setText("");
                ((TextView) view.findViewById(R.id.action_holdview)).setText("");
            }
            else {
                view.findViewById(R.id.action_detailview).setVisibility(View.GONE);

                // Only inverted actions and types 10, 11 and 17 take delay and hold labels. For
                // the rest, both texts are set empty, which clears values left in a recycled row.
                boolean delayable = action.inverted == true ||
                        action.actionType == 10 ||
                        action.actionType == 11 ||
                        action.actionType == 17;

                String delayString = null;
                if(delayable && action.delay > 0) {
                    // delay and holdTime are label ids here, looked up through formatLabel; an id
                    // that resolves to nothing also leaves the text empty.
                    delayString = formatLabel(action.delay);
                }
                if (delayString != null && !delayString.isEmpty()) ((TextView) view.findViewById(R.id.action_delayview)).setText(delayString);
                else ((TextView) view.findViewById(R.id.action_delayview)).setText("");

                String holdTimeString = null;
                if(delayable && action.holdTime > 0) {
                    holdTimeString = formatLabel(action.holdTime);
                }
                if (holdTimeString != null && !holdTimeString.isEmpty()) ((TextView) view.findViewById(R.id.action_holdview)).setText(holdTimeString);
                else ((TextView) view.findViewById(R.id.action_holdview)).setText("");
            }

            if (action.loop) view.findViewById(R.id.action_loopview).setVisibility(View.VISIBLE);
            else view.findViewById(R.id.action_loopview).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Must agree with getChild: a group whose trigger is not plain reports zero children, so no
     * child rows are requested for it.
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        if(!((ActionGroup)items.get(groupPosition)).trigger.isPlainAction()) {
            Logger.logInfo(TAG, "getChildrenCount = " + groupPosition
                    + "," + ((ActionGroup) items.get(groupPosition)).trigger.label + "cnt=0");
            return 0;
        }

        Logger.logInfo(TAG, "getChildrenCount = " + groupPosition
                + "," + ((ActionGroup) items.get(groupPosition)).trigger.label + " cnt=" + ((ActionGroup)items.get(groupPosition)).actions.size());
        return ((ActionGroup)items.get(groupPosition)).actions.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        Logger.logInfo(TAG, "getGroupId = " + groupPosition + "," + ((ActionGroup) items.get(groupPosition)).trigger.label);
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View view;

        // Create view
        if (convertView == null) {
            view = inflater.inflate(R.layout.trigger, null);
        } else {
            view = convertView;
        }

        // Get Trigger data
        ActionGroup macro = (ActionGroup) getGroup(groupPosition);
        MacroAction action = macro.trigger;

        // Draw Icon
        ImageView icon = view.findViewById(R.id.action_iconview);
        if (action.imageFound) {
            if (iconCache.loadBitmap(action.imagePath) != null) {
                icon.setImageBitmap(iconCache.loadBitmap(action.imagePath));
            }
        } else {
            // Group rows choose the pressing icon from isFlagBitSet, not from inverted as child
            // rows do.
            if (action.isPlainAction()) {
                if (action.isFlagBitSet()) icon.setImageResource(R.drawable.a_key_pressing);
                else icon.setImageResource(R.drawable.a_key_pressed);
            }
            else icon.setImageResource(MacroAction.getIconRes(action.actionType));
        }

        // Draw Title
        TextView title = view.findViewById(R.id.action_titleview);
        // Group titles carry only the group number, for example "2. " followed by the command.
        String title_text = String.format("%s%s",
                (groupPosition + 1) + ". ", action.command);
        title.setText(title_text);
        // The title color follows the group's enabled flag, not a field of the action.
        if (macro.enabled) title.setTextColor(view.getResources().getColor(R.color.menu_enabled));
        else title.setTextColor(view.getResources().getColor(R.color.menu_disabled));

        // This is the same reset as in getChildView: every optional view is hidden before the type
        // branch reveals its own.
        view.findViewById(R.id.action_intervalview).setVisibility(View.GONE);
        view.findViewById(R.id.action_intervaltextview).setVisibility(View.GONE);
        view.findViewById(R.id.action_zoomintervalview).setVisibility(View.GONE);
        view.findViewById(R.id.action_zoomintervaltextview).setVisibility(View.GONE);
        view.findViewById(R.id.action_paramtypeview).setVisibility(View.GONE);
        view.findViewById(R.id.action_paramview).setVisibility(View.GONE);
        view.findViewById(R.id.action_paramtextview).setVisibility(View.GONE);

        // Macro file: show the file name
        if (action.actionType == 13) {
            view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
            String fileName;
            if( MacroFiles.macroFileExists(action.tag) ) fileName = action.tag;
            else fileName = context.getString(R.string.parser_notfound);
            ((TextView)view.findViewById(R.id.action_intervaltextview)).setText(fileName);
        }
        // Type 12 shows no extra details
        else if (action.actionType == 12) {
        }
        // Script: show the referenced labels
        else if(action.actionType == 11) {
            view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
            String temp = action.script.describe(label_id -> formatLabel(label_id));
            ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(temp);
        }
        // 라벨 유형
        else if(action.actionType == 18) {
            view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.action_intervaltextview)).setText(formatLabel(action.pressType));
        }
        else if (action.actionType == 14) {

            ImageFilterView swipe_icon = (ImageFilterView) view.findViewById(R.id.action_paramtypeview);
            if(action.swipeX == 1) swipe_icon.setImageResource(R.drawable.ic_arrow_back);
            else if(action.swipeX == 2) swipe_icon.setImageResource(R.drawable.ic_arrow_forward);
            else swipe_icon.setImageResource(R.drawable.ic_arrow_up);

            view.findViewById(R.id.action_paramtypeview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.action_paramview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.action_paramtextview).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.action_paramview)).setText(formatDuration(action.tolerance, false));
            ((TextView) view.findViewById(R.id.action_paramtextview)).setText(
                    action.shortcut.uri == null ? context.getString(R.string.shortcut_selectwallapp) : action.shortcut.name);
        }
        else if (action.actionType == 15) {
            view.findViewById(R.id.action_intervalview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.action_paramtextview).setVisibility(View.VISIBLE);

            int interval = (int) (action.interval * 1000);
            ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(formatDuration(interval, false));
            ((TextView) view.findViewById(R.id.action_paramtextview)).setText(
                    MacroAction.getTypeName(context, action.swipeY));
        }
        else if (action.actionType == 17) {
            int interval = (int) (action.zoom * 1000);
            String intervalString = formatDuration(interval, true);
            view.findViewById(R.id.action_zoomintervalview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.action_zoomintervaltextview).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.action_zoomintervaltextview)).setText(intervalString);
        } else if (action.isPlainAction() && !action.isFlagBitSet()) {
            // Key Code 원본 형태
            view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(
                    String.format(context.getString(R.string.key_intercept_ucode), action.keyCode))
            ;
        } else {

            if (action.active) {
                view.findViewById(R.id.action_intervalview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_intervaltextview).setVisibility(View.VISIBLE);

                // 랜덤 간격 처리
                if ((action.moveType & 1) > 0 && action.range.isValid()) {
                    int interval = (int) (action.range.min * 1000);
                    String intervalString = formatDuration(interval, false);
                    ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(String.format("%s~", intervalString));
                } else {
                    int interval = (int) (action.interval * 1000);
                    String intervalString = formatDuration(interval, false);
                    ((TextView) view.findViewById(R.id.action_intervaltextview)).setText(intervalString);
                }
            }

            if (action.inverted) {
                int interval = (int) (action.zoom * 1000);
                String intervalString = formatDuration(interval, true);
                view.findViewById(R.id.action_zoomintervalview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.action_zoomintervaltextview).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.action_zoomintervaltextview)).setText(intervalString);
            }
        }

        // Independent actions show no delay / hold labels
        if (action.modifiers == 1) {
            view.findViewById(R.id.action_detailview).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.action_delayview)).setText("");
            ((TextView)view.findViewById(R.id.action_holdview)).setText("");
        } else {
            view.findViewById(R.id.action_detailview).setVisibility(View.GONE);

            // The delay and hold rule matches the child rows; the two view methods keep identical
            // branch logic apart from the icon test and title format.
            boolean delayable = action.inverted == true ||
                    action.actionType == 10 ||
                    action.actionType == 11 ||
                    action.actionType == 17;

            String delayString = null;
            if(delayable && action.delay > 0) {
                delayString = formatLabel(action.delay);
            }
            if (delayString != null && !delayString.isEmpty()) ((TextView) view.findViewById(R.id.action_delayview)).setText(delayString);
            else ((TextView) view.findViewById(R.id.action_delayview)).setText("");

            String holdTimeString = null;
            if(delayable && action.holdTime > 0) {
                holdTimeString = formatLabel(action.holdTime);
            }
            if (holdTimeString != null && !holdTimeString.isEmpty()) ((TextView) view.findViewById(R.id.action_holdview)).setText(holdTimeString);
            else ((TextView)view.findViewById(R.id.action_holdview)).setText("");
        }

        if (action.loop) view.findViewById(R.id.action_loopview).setVisibility(View.VISIBLE);
        else view.findViewById(R.id.action_loopview).setVisibility(View.GONE);

        return view;
    }

    /**
     * False, matching the constant 0 ids from getGroupId and getChildId.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Compares by reference, not equals, and removes only the first match. A matching group
     * trigger removes the whole group, and a matching child trigger removes that child from its
     * group. Leaving the loop right after each remove stops the for-each iterator from advancing
     * over the modified list, which can throw ConcurrentModificationException for lists such as
     * ArrayList.
     */
    public void removeItem(MacroAction action) {
        for (ActionGroup group : (List<ActionGroup>) items) {
            if (group.trigger == action) {
                items.remove(group);
                break;
            }
            for (ActionGroup child : group.actions) {
                if (child.trigger == action) {
                    group.actions.remove(child);
                    return;
                }
            }
        }
    }

    static class ItemPosition {
        int groupPosition;
        int childPosition;
    }
}
