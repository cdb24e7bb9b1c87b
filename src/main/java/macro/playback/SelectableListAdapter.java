/*
 * Binds a list of ActionGroup items to an ExpandableListView: each group row draws the group's
 * trigger MacroAction, and only groups whose trigger is a plain action expand, their children
 * being the entries of the group's actions list, each cast to ActionGroup and drawn from its own
 * trigger. Group and child rows are filled in the same order: thumbnail, numbered title, all
 * detail views hidden, the details for the action type revealed, then the enable checkbox, badges
 * and delay and pause labels. Checkbox listeners write the enabled flag back into the shared items
 * list and then tell the optional CheckListener. Delay, pause and script references become row
 * labels through formatLabel, which searches items first and fallbackItems second, using
 * groupNumberBase as a prefix.
 */
package macro.playback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.core.content.ContextCompat;

import app.autostart.ActionGroup;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.touch.macro.BitmapCache;
import app.touch.macro.Logger;

import java.util.List;

public class SelectableListAdapter extends BaseExpandableListAdapter {

    /**
     * Created in each constructor and read by both row builders; clearCache recycles what it
     * holds.
     */
    private final BitmapCache imageCache;
    /**
     * Group list whose positions are the group indexes used in titles, view tags and listener
     * callbacks; the checkbox listeners change its elements' enabled flags in place.
     */
    private List items;
    /**
     * Set only by the five-argument constructor; formatLabel searches it when items has no match.
     */
    private List fallbackItems;
    /**
     * -1 means group titles get no prefix and formatLabel passes an empty number; any other value
     * n adds "n+1-" to titles and passes n+1 as the number.
     */
    private int groupNumberBase;
    public Activity activity;
    public ExpandableListView listView;
    public LayoutInflater inflater;

    /**
     * Stays null until setCheckListener is called; every callback site checks for null first.
     */
    CheckListener checkListener;
    /**
     * Shared by all group rows; reads the Integer group position that getGroupView stores as the
     * expand icon's tag.
     */
    View.OnClickListener expandToggleListener;
    /**
     * Listener for group checkboxes, which carry an Integer group position as their tag.
     */
    CompoundButton.OnCheckedChangeListener mCheckChangeListener;
    /**
     * Listener for child checkboxes, which carry a ChildPosition tag holding both indexes.
     */
    CompoundButton.OnCheckedChangeListener mCheckChildChangeListener;

    /**
     * Returns null when the group's trigger is not a plain action or childPosition is past the end
     * of actions, and getChildView returns early on null; the log line reads the group before
     * these checks, so groupPosition must be valid.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Logger.logInfo("ExpandableListAdapter", "getChild = " + groupPosition + "," + ((ActionGroup)items.get(groupPosition)).trigger.command);
        if (!((ActionGroup)this.items.get(groupPosition)).trigger.isPlainAction()) {
            return null;
        }
        if(childPosition >= ((ActionGroup)this.items.get(groupPosition)).actions.size())
            return null;
        else
        return ((ActionGroup)this.items.get(groupPosition)).actions.get(childPosition);
    }

    /**
     * Every child gets id 0; with hasStableIds returning false the list does not rely on these
     * ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Logger.logInfo("ExpandableListAdapter", "getChildId = " + groupPosition + "," + ((ActionGroup)items.get(groupPosition)).trigger.command);
        return 0;
    }

    /**
     * Builds a child row from the nested ActionGroup at (groupPosition, childPosition); the drawn
     * action is that group's trigger and the checkbox shows that group's enabled flag.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Logger.logInfo("ExpandableListAdapter", "getChildView = " + groupPosition + "," + ((ActionGroup)items.get(groupPosition)).trigger.command + " child cnt=" + ((ActionGroup)items.get(groupPosition)).actions.size());
        View v = convertView;
        // Elements of actions are cast to ActionGroup here, so the actions list must hold
        // ActionGroup objects.
        ActionGroup actionGroup = (ActionGroup)getChild(groupPosition, childPosition);

        // With no child at this position, the recycled view, or null, is returned unchanged.
        if (actionGroup == null) {
            return v;
        }
        MacroAction action = actionGroup.trigger;
        if (v == null) {
            // Only a null convertView is inflated; a recycled row keeps whatever its previous bind
            // left, which is why every view below is set on each path.
            v = this.inflater.inflate(R.layout.row_child, null);
        }
        if (action != null) {
            ImageView thumbnail = (ImageView)v.findViewById(R.id.list_image);
            // An action with a found image shows the cached bitmap untinted; if the cache returns
            // null the not-found icon is shown, also untinted.
            if (action.imageFound) {
                Bitmap foundImage = this.imageCache.loadBitmap(action.imagePath);
                if (foundImage != null) {
                    thumbnail.setImageBitmap(this.imageCache.loadBitmap(action.imagePath));
                    thumbnail.clearColorFilter();
                } else {
                    thumbnail.setImageResource(R.drawable.ic_image_not_found);
                    thumbnail.clearColorFilter();
                }
            } else if (action.isPlainAction()) {
                // For child rows the key up or key down icon follows the inverted flag, whereas
                // group rows use isFlagBitSet.
                if (action.inverted) {
                    thumbnail.setImageResource(R.drawable.ic_key_up_bg);
                } else {
                    thumbnail.setImageResource(R.drawable.ic_key_down_bg);
                }
                // SRC_IN paints the icon's shape in the lite_primary colour; image thumbnails
                // clear this filter so a recycled row does not keep the tint.
                thumbnail.setColorFilter(ContextCompat.getColor(this.activity, R.color.lite_primary), PorterDuff.Mode.SRC_IN);
            } else {
                thumbnail.setImageResource(MacroAction.getIconRes(action.actionType));
                thumbnail.setColorFilter(ContextCompat.getColor(this.activity, R.color.lite_primary), PorterDuff.Mode.SRC_IN);
            }

            TextView title = (TextView)v.findViewById(R.id.action_title);
            // Title is group number, child number, then the command; groupPosition 0 and
            // childPosition 2 give "1-3. " followed by the command.
            title.setText((groupPosition+1) + "-" + ((childPosition+1) + ". ") + action.command);

            // Every detail view is hidden first, then the branch chosen by action type reveals
            // only its own views, so a recycled row shows nothing left from a different type.
            v.findViewById(R.id.ly_range).setVisibility(View.GONE);
            v.findViewById(R.id.command_info).setVisibility(View.GONE);
            v.findViewById(R.id.ly_swipe_duration).setVisibility(View.GONE);
            v.findViewById(R.id.tv_duration).setVisibility(View.GONE);
            v.findViewById(R.id.iv_direction).setVisibility(View.GONE);
            v.findViewById(R.id.tv_swipe_duration).setVisibility(View.GONE);
            v.findViewById(R.id.tv_move_type).setVisibility(View.GONE);

            // Action types are tested in this order, and the plain action and default branches are
            // reached only by types not listed before them.
            if (action.actionType == 13) {
                // The tag is shown when MacroFiles reports that macro file exists; otherwise the
                // error_found_macro string is shown.
                v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.command_info)).setText(MacroFiles.macroFileExists(action.tag)?action.tag:this.activity.getString(R.string.error_found_macro));
            } else if (action.actionType == 12) {
                // no details are shown for this type
            } else if (action.actionType == 11) {
                v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
                // describe receives formatLabel as a callback, so references inside the script are
                // shown as row labels, and values of zero or below as empty text.
                String scriptCaption = action.script.describe(this::formatLabel);
                ((TextView)v.findViewById(R.id.command_info)).setText(scriptCaption);
            } else if (action.actionType == 18) {
                // pressType goes through formatLabel, so a value with no matching row or of zero
                // or less shows empty text.
                v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.command_info)).setText(formatLabel(action.pressType));
            } else if (action.actionType == 14) {
                // swipeX 1 picks the up arrow, 2 the down arrow, and any other value the up-down
                // arrow.
                ImageFilterView direction = (ImageFilterView)v.findViewById(R.id.iv_direction);
                if (action.swipeX == 1) {
                    direction.setImageResource(R.drawable.go_up);
                } else if (action.swipeX == 2) {
                    direction.setImageResource(R.drawable.go_down);
                } else {
                    direction.setImageResource(R.drawable.go_up_down);
                }
                v.findViewById(R.id.iv_direction).setVisibility(View.VISIBLE);
                // tolerance is passed to formatDuration as milliseconds as it stands, while
                // interval and zoom below are scaled from seconds.
                v.findViewById(R.id.tv_swipe_duration).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tv_move_type).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.tv_swipe_duration)).setText(formatDuration(action.tolerance, false));
                ((TextView)v.findViewById(R.id.tv_move_type)).setText(action.shortcut.uri == null ? this.activity.getString(R.string.movement_shortcut) : action.shortcut.name);
            } else if (action.actionType == 15) {
                // interval is scaled from seconds to milliseconds and truncated; 0.75 becomes 750
                // and shows as "0.75s".
                v.findViewById(R.id.ly_range).setVisibility(View.VISIBLE);
                v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tv_move_type).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.command_info)).setText(formatDuration((int)(action.interval * 1000), false));
                ((TextView)v.findViewById(R.id.tv_move_type)).setText(MacroAction.getTypeName(activity, action.swipeY));
            } else if (action.actionType == 17) {
                // zoom is passed with the zoom flag set, so a zero value shows the zoom_not_move
                // string instead of "0.0s"; with count 1 the joined parts are shown with '|'
                // replaced by ','; any other count shows amount.
                String durationText = formatDuration((int)(action.zoom * 1000), true);
                v.findViewById(R.id.ly_swipe_duration).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tv_duration).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tv_move_type).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.tv_duration)).setText(durationText);
                if (action.count == 1) {
                    ((TextView)v.findViewById(R.id.tv_move_type)).setText(MacroCsvManager.joinFields(action.parts).replace('|', ','));
                } else {
                    ((TextView)v.findViewById(R.id.tv_move_type)).setText(action.amount.toString());
                }
            }
                else if (action.isPlainAction() && !action.isFlagBitSet()){
                // A plain action without the flag bit shows the real_key_info string formatted
                // with its keyCode.
                v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.command_info)).setText(String.format(this.activity.getString(R.string.real_key_info), action.keyCode));
            } else {
                // Only an active action shows its interval; the inverted check below runs whether
                // or not the action is active.
                if (action.active) {
                    v.findViewById(R.id.ly_range).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);

                    // bit 1 of the move type selects a random interval range
                    if ((action.moveType & 1) > 0 && action.range.isValid())
                    {
                        // Only the upper bound is shown, with "~" marking a range. range.max 2.5
                        // becomes "2.5s~".
                        int highInterval =  (int)(action.range.max * 1000);
                        ((TextView)v.findViewById(R.id.command_info)).setText(formatDuration(highInterval, false) + "~");

                    } else {
                        // Fixed interval in seconds is scaled to milliseconds and truncated; 1.5
                        // becomes 1500 and shows as "1.5s".
                        int base_interval = (int) (action.interval * 1000);
                        ((TextView) v.findViewById(R.id.command_info)).setText(formatDuration(base_interval, false));
                    }

                }
                // Inverted actions also show their zoom value as a duration, with zero shown as
                // the zoom_not_move string.
                if (action.inverted) {
                    String zoom_duration = formatDuration((int)(action.zoom * 1000), true);
                    v.findViewById(R.id.ly_swipe_duration).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_duration).setVisibility(View.VISIBLE);
                    ((TextView)v.findViewById(R.id.tv_duration)).setText(zoom_duration);
                }
            }

            // A new ChildPosition is built on each bind, so a recycled checkbox always points at
            // the row it now shows.
            CheckBox chk = (CheckBox)v.findViewById(R.id.action_enabled);
            ChildPosition tag = new ChildPosition();
            tag.groupIndex = groupPosition;
            tag.childIndex = childPosition;
            chk.setTag(tag);

            // The tag is set before setChecked, so a listener still attached from an earlier bind
            // reads this row's indexes if the change fires it.
            chk.setChecked(actionGroup.enabled);
            chk.setOnCheckedChangeListener(this.mCheckChildChangeListener);

            // The modifiers badge appears only when modifiers equals exactly 1.
            if (action.modifiers == 1) {
                v.findViewById(R.id.modifiers).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.modifiers).setVisibility(View.GONE);
            }

            // Loop badge visibility is set both ways on each bind so recycled rows never keep it.
            if (action.loop) {
                v.findViewById(R.id.loop_lock).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.loop_lock).setVisibility(View.GONE);
            }

            // Delay and pause labels are considered only for inverted actions and types 10, 11 and
            // 17.
            boolean showTimeIcon = action.inverted || action.actionType == 10 || action.actionType == 11 || action.actionType == 17;
            // formatLabel returns an empty string when no row matches, so a positive delay can
            // still end up hidden.
            String delayTime = (showTimeIcon && action.delay >0)?(formatLabel(action.delay)):null;
            String pauseTime = (showTimeIcon && action.holdTime > 0)?(formatLabel(action.holdTime)):null;

            // Null and empty both hide the layout, and the text is cleared so a recycled row keeps
            // no old label.
            if (delayTime == null || delayTime.length() <= 0) {
                v.findViewById(R.id.iv_time_layout).setVisibility(View.GONE);
                ((TextView)v.findViewById(R.id.tv_time_info)).setText("");
            } else {
                v.findViewById(R.id.iv_time_layout).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.tv_time_info)).setText(delayTime);
            }

            // Same rule as the delay label, applied to holdTime.
            if (pauseTime == null || pauseTime.length() <= 0) {
                v.findViewById(R.id.iv_pause_layout).setVisibility(View.GONE);
                ((TextView)v.findViewById(R.id.tv_pause_info)).setText("");
            } else {
                v.findViewById(R.id.iv_pause_layout).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.tv_pause_info)).setText(pauseTime);
            }
        }
        // Returns the filled row, or the untouched recycled view when action is null.
        return v;
    }

    /**
     * A group whose trigger is not a plain action reports zero children, matching getChild, so
     * only plain action groups expand; otherwise the count is the size of actions.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (!((ActionGroup)this.items.get(groupPosition)).trigger.isPlainAction()) {
            Logger.logInfo("ExpandableListAdapter", "getChildrenCount = " + groupPosition + "," + ((ActionGroup) items.get(groupPosition)).trigger.command + "cnt=0");
            return 0;
        } else {
            Logger.logInfo("ExpandableListAdapter", "getChildrenCount = " + groupPosition + "," + ((ActionGroup) items.get(groupPosition)).trigger.command + "cnt=" + ((ActionGroup) items.get(groupPosition)).actions.size());
            return ((ActionGroup) this.items.get(groupPosition)).actions.size();
        }
    }

    /**
     * Returns the list element as it stands; callers cast it to ActionGroup.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return this.items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.items.size();
    }

    /**
     * Every group gets id 0; the log line requires groupPosition to be a valid index.
     */
    @Override
    public long getGroupId(int groupPosition) {
        Logger.logInfo("ExpandableListAdapter", "getGroupId = " + groupPosition + "," + ((ActionGroup)this.items.get(groupPosition)).trigger.command);
        return 0;
    }

    /**
     * Builds a group row from the group's trigger action, with the same detail rules as
     * getChildView plus the expand control and a checkbox governed by isRecordable.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = this.inflater.inflate(R.layout.row_group, null);
        }
        MacroAction action = ((ActionGroup)this.items.get(groupPosition)).trigger;
        boolean enabled = ((ActionGroup)this.items.get(groupPosition)).enabled;
        ImageView thumbnail = (ImageView)v.findViewById(R.id.list_image);
        ImageView expandAction = (ImageView)v.findViewById(R.id.action_expand_collapse);

        // The expand icon shows only for plain action triggers, the same groups getChildrenCount
        // gives children; its tag is the group position read by expandToggleListener.
        expandAction.setVisibility(action.isPlainAction()?View.VISIBLE:View.GONE);
        expandAction.setTag(groupPosition);
        expandAction.setOnClickListener(this.expandToggleListener);
        // The icon follows the list view's current expanded state for this group each time the row
        // is bound.
        expandAction.setImageResource(this.listView.isGroupExpanded(groupPosition)?R.drawable.ic_collapse:R.drawable.ic_expand);


        // Same thumbnail rules as child rows, except the key icon choice below.
        if (action.imageFound) {
            Bitmap foundImage = this.imageCache.loadBitmap(action.imagePath);
            if (foundImage != null) {
                thumbnail.setImageBitmap(this.imageCache.loadBitmap(action.imagePath));
                thumbnail.clearColorFilter();
            } else {
                thumbnail.setImageResource(R.drawable.ic_image_not_found);
                thumbnail.clearColorFilter();
            }
        } else if (action.isPlainAction()) {
            // Group rows choose the key up icon from isFlagBitSet rather than from inverted.
            if (action.isFlagBitSet()) {
                thumbnail.setImageResource(R.drawable.ic_key_up_bg);
            } else {
                thumbnail.setImageResource(R.drawable.ic_key_down_bg);
            }
            thumbnail.setColorFilter(ContextCompat.getColor(this.activity, R.color.lite_primary), PorterDuff.Mode.SRC_IN);
        } else {
            thumbnail.setImageResource(MacroAction.getIconRes(action.actionType));
            thumbnail.setColorFilter(ContextCompat.getColor(this.activity, R.color.lite_primary), PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)v.findViewById(R.id.action_title);
        // With groupNumberBase 2 and groupPosition 0 the title begins "3-1. "; with
        // groupNumberBase -1 it begins "1. ".
        title.setText((this.groupNumberBase > -1?((this.groupNumberBase+1) + "-"):"") + ((groupPosition+1) + ". ") + action.command);

        // Resets all detail views before the type branch, as in getChildView, because rows are
        // recycled.
        v.findViewById(R.id.ly_range).setVisibility(View.GONE);
        v.findViewById(R.id.command_info).setVisibility(View.GONE);
        v.findViewById(R.id.ly_swipe_duration).setVisibility(View.GONE);
        v.findViewById(R.id.tv_duration).setVisibility(View.GONE);
        v.findViewById(R.id.iv_direction).setVisibility(View.GONE);
        v.findViewById(R.id.tv_swipe_duration).setVisibility(View.GONE);
        v.findViewById(R.id.tv_move_type).setVisibility(View.GONE);

        // Type chain and detail rules match those in getChildView.
        if (action.actionType == 13) {
            v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.command_info)).setText(MacroFiles.macroFileExists(action.tag)?action.tag:this.activity.getString(R.string.error_found_macro));
        } else if (action.actionType == 12) {
            // no details are shown for this type
        } else if (action.actionType == 11) {
            v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
            String scriptCaption = action.script.describe(this::formatLabel);
            ((TextView)v.findViewById(R.id.command_info)).setText(scriptCaption);
        } else if (action.actionType == 18) {
            v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.command_info)).setText(formatLabel(action.pressType));
        } else if (action.actionType == 14) {
            ImageFilterView direction = (ImageFilterView)v.findViewById(R.id.iv_direction);
            if (action.swipeX == 1) {
                direction.setImageResource(R.drawable.go_up);
            } else if (action.swipeX == 2) {
                direction.setImageResource(R.drawable.go_down);
            } else {
                direction.setImageResource(R.drawable.go_up_down);
            }
            v.findViewById(R.id.iv_direction).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_swipe_duration).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_move_type).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.tv_swipe_duration)).setText(formatDuration(action.tolerance, false));
            ((TextView)v.findViewById(R.id.tv_move_type)).setText(action.shortcut.uri == null ? this.activity.getString(R.string.movement_shortcut) : action.shortcut.name);
        } else if (action.actionType == 15) {
            v.findViewById(R.id.ly_range).setVisibility(View.VISIBLE);
            v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_move_type).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.command_info)).setText(formatDuration((int)(action.interval * 1000), false));
            ((TextView)v.findViewById(R.id.tv_move_type)).setText(MacroAction.getTypeName(activity, action.swipeY));
        } else if (action.actionType == 17) {
            String durationText = formatDuration((int)(action.zoom * 1000), true);
            v.findViewById(R.id.ly_swipe_duration).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_duration).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_move_type).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.tv_duration)).setText(durationText);
            if (action.count == 1) {
                ((TextView)v.findViewById(R.id.tv_move_type)).setText(MacroCsvManager.joinFields(action.parts).replace('|', ','));
            } else {
                ((TextView)v.findViewById(R.id.tv_move_type)).setText(action.amount.toString());
            }
        }
            else if (action.isPlainAction() && !action.isFlagBitSet()){
            v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.command_info)).setText(String.format(this.activity.getString(R.string.real_key_info), action.keyCode));
        } else {
            // An active action shows either the upper bound of its random range or its fixed
            // interval.
            if (action.active) {
                v.findViewById(R.id.ly_range).setVisibility(View.VISIBLE);
                v.findViewById(R.id.command_info).setVisibility(View.VISIBLE);

                // bit 1 of the move type selects a random interval range
                if ((action.moveType & 1) > 0 &&  action.range.isValid())
                {
                    // Only the range maximum is shown, with "~" marking a range; range.max 2.5
                    // becomes 2500 and shows as "2.5s~".
                    int highInterval =  (int)(action.range.max * 1000);
                    ((TextView)v.findViewById(R.id.command_info)).setText(formatDuration(highInterval, false) + "~");

                } else {
                    int base_interval = (int) (action.interval * 1000);
                    ((TextView) v.findViewById(R.id.command_info)).setText(formatDuration(base_interval, false));
                }

            }
            // Inverted triggers also show their zoom duration, as in child rows.
            if (action.inverted) {
                String zoom_duration = formatDuration((int)(action.zoom * 1000), true);
                v.findViewById(R.id.ly_swipe_duration).setVisibility(View.VISIBLE);
                v.findViewById(R.id.tv_duration).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.tv_duration)).setText(zoom_duration);
            }
        }

        // Group checkboxes carry an Integer tag, unlike the ChildPosition tag on child rows.
        CheckBox chk = (CheckBox)v.findViewById(R.id.action_enabled);
        // For recordable triggers the tag and listener are in place before setChecked, so any
        // callback it triggers addresses this group's position.
        if (action.isRecordable()) {
            chk.setTag(groupPosition);
            chk.setOnCheckedChangeListener(this.mCheckChangeListener);
            chk.setChecked(enabled);
            chk.setEnabled(true);
        } else {
            // Triggers that are not recordable show an unchecked, disabled box, and their enabled
            // flag is not changed here: the listener a recycled row keeps is taken off first.
            chk.setOnCheckedChangeListener(null);
            chk.setChecked(false);
            chk.setEnabled(false);
        }

        if (action.modifiers == 1) {
            v.findViewById(R.id.modifiers).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.modifiers).setVisibility(View.GONE);
        }

        if (action.loop) {
            v.findViewById(R.id.loop_lock).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.loop_lock).setVisibility(View.GONE);
        }

        // Delay and pause labels follow the same rules as in getChildView.
        boolean showTimeIcon = action.inverted || action.actionType == 10 || action.actionType == 11 || action.actionType == 17;
        String delayTime = (showTimeIcon && action.delay >0)?(formatLabel(action.delay)):null;
        String pauseTime = (showTimeIcon && action.holdTime > 0)?(formatLabel(action.holdTime)):null;

        if (delayTime == null || delayTime.isEmpty()) {
            v.findViewById(R.id.iv_time_layout).setVisibility(View.GONE);
            ((TextView)v.findViewById(R.id.tv_time_info)).setText("");
        } else {
            v.findViewById(R.id.iv_time_layout).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.tv_time_info)).setText(delayTime);
        }

        if (pauseTime == null || pauseTime.isEmpty()) {
            v.findViewById(R.id.iv_pause_layout).setVisibility(View.GONE);
            ((TextView)v.findViewById(R.id.tv_pause_info)).setText("");
        } else {
            v.findViewById(R.id.iv_pause_layout).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.tv_pause_info)).setText(pauseTime);
        }

        return v;
    }

    /**
     * Ids are not stable, consistent with every group and child id being 0.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Child rows are not selectable; they change only through their checkboxes.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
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
     * Builds an adapter with no fallback list and groupNumberBase -1, so titles have no prefix and
     * formatLabel searches items alone with an empty number.
     */
    public SelectableListAdapter(Activity activity, ExpandableListView listView, List values) {
        this.checkListener = null;

        this.expandToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Integer position that getGroupView stored, so this listener must
                // only be set on views tagged by it.
                int position = (Integer)v.getTag();
                if (SelectableListAdapter.this.listView.isGroupExpanded(position)) {
                    SelectableListAdapter.this.listView.collapseGroup(position);
                } else {
                    SelectableListAdapter.this.listView.expandGroup(position);
                }
            }
        };

        this.mCheckChangeListener =  new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                // Writes the new state into the group's enabled flag, then notifies the
                // CheckListener with -1 as the child index to mark a group-level change.
                int index = (Integer)buttonView.getTag();
                ((ActionGroup)items.get(index)).enabled = state;

                if (state) {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildChecked(index, -1);
                    }
                } else {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildUnchecked(index, -1);
                    }
                }
                Logger.logInfo("ExpandableListAdapter", "Check " + index + " = " + ((ActionGroup)items.get(index)).enabled);
            }
        };

        this.mCheckChildChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                // Uses the ChildPosition tag to reach the nested ActionGroup in the group's
                // actions list and set its enabled flag.
                ChildPosition tag = (ChildPosition)buttonView.getTag();
                ((ActionGroup)((ActionGroup)(items.get(tag.groupIndex))).actions.get(tag.childIndex)).enabled = state;

                if (state) {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildChecked(tag.groupIndex, tag.childIndex);
                    }
                } else {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildUnchecked(tag.groupIndex, tag.childIndex);
                    }
                }
                Logger.logInfo("ExpandableListAdapter", "mCheckChildChangeListener " + tag.groupIndex + "," + tag.childIndex + " = " + ((ActionGroup)(items.get(tag.groupIndex))).enabled);
            }
        };

        // Each adapter has its own bitmap cache, released only through clearCache.
        this.imageCache = new BitmapCache();
        this.groupNumberBase = -1;
        this.activity = activity;
        this.items = values;
        this.fallbackItems = null;
        // Rows are inflated with the activity's inflater and no parent view.
        this.inflater = activity.getLayoutInflater();
        this.listView = listView;
    }

    /**
     * Same as the three-argument constructor, but also keeps a fallback list for formatLabel and a
     * group number base for title prefixes and label searches.
     */
    public SelectableListAdapter(Activity activity, ExpandableListView listView, List fallbackValues, int groupBase, List values) {
        this.checkListener = null;

        this.expandToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                if (SelectableListAdapter.this.listView.isGroupExpanded(position)) {
                    SelectableListAdapter.this.listView.collapseGroup(position);
                } else {
                    SelectableListAdapter.this.listView.expandGroup(position);
                }
            }
        };

        this.mCheckChangeListener =  new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                int index = (Integer)buttonView.getTag();
                ((ActionGroup)items.get(index)).enabled = state;

                if (state) {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildChecked(index, -1);
                    }
                } else {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildUnchecked(index, -1);
                    }
                }
                Logger.logInfo("ExpandableListAdapter", "Check " + index + " = " + ((ActionGroup)items.get(index)).enabled);
            }
        };

        this.mCheckChildChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                ChildPosition tag = (ChildPosition)buttonView.getTag();
                ((ActionGroup)((ActionGroup)(items.get(tag.groupIndex))).actions.get(tag.childIndex)).enabled = state;

                if (state) {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildChecked(tag.groupIndex, tag.childIndex);
                    }
                } else {
                    if (SelectableListAdapter.this.checkListener != null) {
                        SelectableListAdapter.this.checkListener.onChildUnchecked(tag.groupIndex, tag.childIndex);
                    }
                }
                Logger.logInfo("ExpandableListAdapter", "mCheckChildChangeListener " + tag.groupIndex + "," + tag.childIndex + " = " + ((ActionGroup)(items.get(tag.groupIndex))).enabled);
            }
        };

        // Fields are set after the listeners are built; the listeners read items only when they
        // fire, by which time it has been assigned.
        this.imageCache = new BitmapCache();
        this.fallbackItems = fallbackValues;
        this.groupNumberBase = groupBase;
        this.activity = activity;
        this.items = values;
        this.inflater = activity.getLayoutInflater();
        this.listView = listView;
    }

    /**
     * Releases the bitmaps held by this adapter's cache through recycleAll.
     */
    public void clearCache() {
        this.imageCache.recycleAll();
    }

    /**
     * Turns a stored reference into a row label; returns an empty string for zero or negative
     * values and when neither list has a match.
     */
    private String formatLabel(int value) {
        if (value <= 0) {
            return "";
        }
        // The mask keeps the low 28 bits and clears the top four; 0x10000005 becomes 5.
        value = value & 0x0fffffff;

        // The prefix is groupNumberBase + 1 as text, or empty when no base is set; base 0 gives
        // "1".
        String number = this.groupNumberBase != -1 ? "" + (this.groupNumberBase + 1) : "";

        //search in own items first
        String rowNumberString = MacroCsvManager.findRowNumber(number, value, this.items, true);
        // A null or empty result counts as no match and falls through to the fallback list.
        if (rowNumberString != null && !rowNumberString.isEmpty())
            return rowNumberString;

        //then in the fallback list
        if (this.fallbackItems != null) {
            // The fallback list is searched with an empty number and the flag false, unlike the
            // search of items.
            rowNumberString = MacroCsvManager.findRowNumber("", value, this.fallbackItems, false);
            if (rowNumberString != null && !rowNumberString.isEmpty())
                return rowNumberString;
        }

        // Callers treat the empty string as nothing to show.
        return "";
    }

    /**
     * Formats milliseconds as seconds with whole minutes split off; with zoom set, zero becomes
     * the zoom_not_move string.
     */
    public String formatDuration(int milliseconds, boolean zoom) {
        int sec = milliseconds / 1000;
        int min = sec / 60;
        // secf is what remains after whole minutes, fraction included; 75500 ms gives min 1 and
        // secf 15.5.
        float secf = (milliseconds - min * 60 * 1000) / 1000.0f;

        // Only an exact zero triggers the zoom text; without the zoom flag zero shows as "0.0s".
        if (zoom && milliseconds == 0) {
            return this.activity.getString(R.string.zoom_not_move);
        }

        // 2500 gives "2.5s" and 75500 gives "1m 15.5s"; secf is a float, so whole values keep
        // ".0", as in "1m 15.0s".
        return ((min > 0) ? (min + "m " + secf) : secf) + "s";
    }

    /**
     * Passing null stops notifications, since every callback site checks for null.
     */
    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * index1 is the group position; index2 is the child position, or -1 when a group checkbox
     * changed.
     */
    public interface CheckListener {
        public void onChildChecked(int index1, int index2);
        public void onChildUnchecked(int index1, int index2);
    }

    /**
     * Tag object on child checkboxes that lets the shared child listener find the nested
     * ActionGroup to update.
     */
    static class ChildPosition {
        int groupIndex;
        int childIndex;

        ChildPosition() {
        }
    }
}
