/*
 * The player loads a file, calls advance at the start of each cycle, and after each node moves on
 * with stepNext, stepPrevious, nextOfGroup or jumpTo, which all set current and return it. Group
 * run counts live in each header's state, and entry resets them whenever it enters a group. load
 * adds rows under the existing root, so clear must run before another file is loaded.
 */
package playback;

import android.os.SystemClock;

import app.autostart.ActionGroup;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.TreeNode;
import app.autostart.TreeNodeImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's cursor over one macro file. The rows are a tree of TreeNodeImpl: a root without an
 * action, the rows of the file below it, and the rows of each group below the group's header.
 * A node's position is its place among its siblings (0 is the first). The walk visits the rows,
 * and the rows of a group in place of its header: a group runs again from its first row until it
 * has run keyCode times ("Group Repeat Num"; 0 = until a goto or its timer takes the walk out).
 * The header counts the group's runs in its state.
 */
public class MacroScript {
    /** The file name, ".tmc" included. */
    public String macroName;
    /** The folder of the macro files; the player logs when "sessionId/debug" exists. */
    public String sessionId;

    /**
     * Its action is null, which is how the movers tell a top-level row (parent is root) from a row
     * inside a group.
     */
    private TreeNodeImpl root = new TreeNodeImpl(0, 0, null);
    /**
     * The node to play; null before advance and after a move falls off either end.
     */
    private TreeNode current;
    private int index;
    private int loopCount;
    private final HashMap labels = new HashMap();
    private final DelayTimer timer = new DelayTimer();

    /** Copies the rows of the file, so that the caller may clear them afterwards. */
    public void load(MacroCsvManager macroFile) throws IOException {
        macroName = macroFile.getFileName();
        sessionId = MacroFiles.getMacroDir();
        loopCount = macroFile.getReplayCount();
        List<ActionGroup> rows = new ArrayList<>();
        macroFile.buildTreeFromRows(rows);
        for (int i = 0; i < rows.size(); i++) {
            ActionGroup row = rows.get(i);
            // The node joins root through the parent argument, at position i; nothing else
            // attaches it.
            TreeNodeImpl node = new TreeNodeImpl(i, i, 0, row.trigger, true, true, root, false);
            // only groups of plain actions hold rows (as MacroCsvManager saves them)
            for (int j = 0; row.trigger.isPlainAction() && j < row.actions.size(); j++) {
                new TreeNodeImpl(j, j, 0, row.actions.get(j).trigger, true, true, node, false);
            }
        }
        current = null;
    }

    /** The node to play, or null before the first advance. */
    public TreeNode getCurrent() {
        return current;
    }

    /** Back to the first row for the next cycle; false when the file has no row to play. */
    public boolean advance() {
        current = entry(0);
        return current != null;
    }

    /** Moves to the node after the given one; null (and no current node) past the last row. */
    public TreeNode stepNext(TreeNode node) {
        TreeNode parent = node.getParent();
        if (parent.getAction() == null) {
            // A top-level row: go on from the next row, entering it if it is a group.
            return current = entry(node.getPosition() + 1);
        }
        ArrayList rows = parent.getChildren();
        if (node.getPosition() + 1 < rows.size()) {
            return current = (TreeNode) rows.get(node.getPosition() + 1);
        }
        int repeat = parent.getAction().keyCode;
        // The header's keyCode is the repeat count, and setState's return is compared, so it
        // reports the new count. With keyCode 3, the state goes to 1 after the first run and to 2
        // after the second; both are below 3, so the group reruns. After the third run it reaches
        // 3 and the walk leaves, three runs in all. With 0 or less the state is not touched and
        // the group reruns without end.
        if (repeat <= 0 || parent.setState(parent.getState() + 1) < repeat) {
            return current = (TreeNode) rows.get(0);
        }
        // After the last run, go on from the row after the header.
        return current = entry(parent.getPosition() + 1);
    }

    /** Moves to the node before the given one; null (and no current node) before the first row. */
    public TreeNode stepPrevious(TreeNode node) {
        TreeNode parent = node.getParent();
        // Inside a group and not at its first row: one row back, with the group's count untouched.
        if (parent.getAction() != null && node.getPosition() > 0) {
            return current = (TreeNode) parent.getChildren().get(node.getPosition() - 1);
        }
        ArrayList rows = root.getChildren();
        // At top level the search starts before the node itself; from a group's first row it
        // starts before the header, so stepping back from a group's first row leaves the group.
        for (int i = (parent.getAction() == null ? node : parent).getPosition() - 1; i >= 0; i--) {
            TreeNode row = (TreeNode) rows.get(i);
            if (!row.getAction().isPlainAction()) {
                return current = row;
            }
            // A group found on the way back is entered at its last row with its count reset; empty
            // groups are passed over.
            if (!row.getChildren().isEmpty()) {
                row.setState(0);
                return current = (TreeNode) row.getChildren().get(row.getChildren().size() - 1);
            }
        }
        return current = null;
    }

    /** Moves to the first node after the group of the given node (after the node itself when it is in no group). */
    public TreeNode nextOfGroup(TreeNode node) {
        TreeNode parent = node.getParent();
        // From any row of the group whose header sits at position 4, the walk goes on with
        // entry(5).
        return current = entry((parent.getAction() == null ? node : parent).getPosition() + 1);
    }

    /**
     * Moves to the row whose unique id is the low 28 bits of the goto reference; a group's header
     * leads to its first row. With includeGroups the rows inside groups are targets too (as in
     * MacroCsvManager.findRowNumber). False, with the current node kept, when no row has the id.
     */
    public boolean jumpTo(int reference, boolean includeGroups) {
        // Only the low 28 bits are compared: reference 0x10000005 looks for id 5.
        int id = reference & 0x0FFFFFFF;
        ArrayList rows = root.getChildren();
        for (int i = 0; i < rows.size(); i++) {
            TreeNode row = (TreeNode) rows.get(i);
            if (row.getAction().targetIndex == id) {
                // For a group header, entry resets the count; a group with no rows is passed over
                // to the next playable row.
                TreeNode target = entry(i);
                if (target == null) {
                    return false;
                }
                current = target;
                return true;
            }
            // Only groups have rows to search, and only when includeGroups asks for it.
            if (!includeGroups || !row.getAction().isPlainAction()) {
                continue;
            }
            for (Object child : row.getChildren()) {
                if (((TreeNode) child).getAction().targetIndex == id) {
                    // a group entered from outside starts its runs anew
                    if (current == null || current.getParent() != row) {
                        row.setState(0);
                    }
                    current = (TreeNode) child;
                    return true;
                }
            }
        }
        return false;
    }

    /** The first node that the walk reaches from the i-th row on; a group entered starts its runs anew. */
    private TreeNode entry(int i) {
        ArrayList rows = root.getChildren();
        for (; i < rows.size(); i++) {
            TreeNode row = (TreeNode) rows.get(i);
            if (!row.getAction().isPlainAction()) {
                return row;
            }
            if (!row.getChildren().isEmpty()) {
                row.setState(0);
                return (TreeNode) row.getChildren().get(0);
            }
        }
        return null;
    }

    /** Completed cycles of the file. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Cycles to play (the file's Replay count); 0 repeats without end. */
    public int getLoopCount() {
        return loopCount;
    }

    /** The counters: counter id (Integer) to its value (Integer). */
    public Map getLabels() {
        return labels;
    }

    /** The timer of the timed group being played. */
    public DelayTimer getTimer() {
        return timer;
    }

    /** Stops the group timer's clock while playback is paused. */
    public void pause() {
        timer.pause();
    }

    public void resume() {
        timer.resume();
    }

    /** Drops the rows, the counters and the timer. */
    public void clear() {
        root.getChildren().clear();
        current = null;
        labels.clear();
        timer.reset();
    }

    /**
     * Times a timed group: started by its first flagged action with the group's time (seconds) and
     * its goto reference, expired once that time has passed, not counting paused time.
     */
    public static class DelayTimer {
        /**
         * 0 marks a timer not started; the elapsed-realtime clock counts from boot.
         */
        private long startTime;
        private long pausedAt;
        private float seconds;
        private int value;

        /** 0 while the timer is not started. */
        public long getStartTime() {
            return startTime;
        }

        public void start(float seconds, int value) {
            this.seconds = seconds;
            this.value = value;
            startTime = SystemClock.elapsedRealtime();
            pausedAt = 0;
        }

        public void reset() {
            startTime = 0;
            pausedAt = 0;
            value = 0;
        }

        /** Never true while the timer is not started. */
        public boolean isExpired() {
            // While paused, time stands still at the pause. Example: 2.5 seconds, started at 10000
            // ms, paused at 11000 and resumed at 15000; resume moves startTime to 14000, so the
            // timer expires at 16500.
            long now = pausedAt != 0 ? pausedAt : SystemClock.elapsedRealtime();
            return startTime != 0 && now - startTime >= seconds * 1000;
        }

        /** The goto reference given to start (0: none). */
        public int getValue() {
            return value;
        }

        void pause() {
            if (startTime != 0 && pausedAt == 0) {
                pausedAt = SystemClock.elapsedRealtime();
            }
        }

        void resume() {
            if (pausedAt != 0) {
                // Moves the start forward by the paused span, so that span does not count toward
                // the time.
                startTime += SystemClock.elapsedRealtime() - pausedAt;
                pausedAt = 0;
            }
        }
    }
}
