/*
 * Maps a count to a target through threshold rules that are kept sorted by descending threshold,
 * with one entry per threshold. parseConditions reads the text form
 * "threshold:target|threshold:target", and serialize writes it back; the Parcel methods carry that
 * same string. lookup returns the target of the highest threshold the count reaches, or -1 when
 * the count reaches none.
 */
package app.autostart;

import android.os.Parcel;

import app.dialog.StringResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ConditionTable {
	/**
	 * One rule: any count at or above threshold selects target; equality and hashing use both
	 * fields.
	 */
	public static class ConditionEntry {
	    int threshold; // minimum count for this entry to apply
	    int target; // The target to go to if the condition is met

	    public ConditionEntry(int threshold, int target) {
	        this.threshold = threshold;
	        this.target = target;
	    }
	    public int getThreshold() {
	        return this.threshold;
	    }

	    public int getTarget() {
	        return this.target;
	    }
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ConditionEntry that = (ConditionEntry) o;
			return threshold == that.threshold && target == that.target;
		}
		@Override
		public int hashCode() {
			return Objects.hash(threshold, target);
		}
		@Override
		public String toString() {
			return threshold + "|" + target;
		}
	}

	List<ConditionEntry> conditions;

	public ConditionTable() {
		conditions = new ArrayList();
	}

	/**
	 * Swapping the arguments gives descending order, so thresholds 5, 10, 2 sort to 10, 5, 2.
	 */
	private static int compareDescending(ConditionEntry a, ConditionEntry b) {
		return Integer.compare(b.getThreshold(), a.getThreshold());
	}

	// keeps the first entry for each threshold
	private void removeDuplicates() {
        if (conditions == null || conditions.isEmpty()) {
            return;
        }
        // Runs after the sort, so equal thresholds are adjacent; Collections.sort is stable, so
        // the survivor is the one written first, e.g. "5:1|5:2" keeps 5→1.
        Set<Integer> seenThresholds = new HashSet<>();
        Iterator<ConditionEntry> iterator = conditions.iterator();
        while (iterator.hasNext()) {
            ConditionEntry entry = iterator.next();
            Integer threshold = entry.getThreshold();
            if (seenThresholds.contains(threshold)) {
                iterator.remove();
            } else {
                seenThresholds.add(threshold);
            }
        }
	}
	
	/**
	 * Must follow any change to conditions, since lookup and getFirstThreshold rely on descending
	 * order with no repeated threshold.
	 */
	void sortAndDedupe() {
		Collections.sort(conditions, (a, b) -> compareDescending(a, b));
		removeDuplicates();
	}

	public int size() {
		return this.conditions.size();
	}

	// entries are sorted by descending threshold, so the first match is the highest one reached
	public int lookup(int n) {
		// With entries 10→3 and 5→2, n=12 gives 3, n=7 gives 2 and n=4 matches nothing.
		for (ConditionEntry condition : conditions) {
			if (n >= condition.getThreshold()) {
				return condition.getTarget();
			}
		}

		return -1; // Default Target
	}

	/**
	 * On a sorted table this is the highest threshold; 0 stands for an empty table.
	 */
	public int getFirstThreshold() {
		if(conditions.isEmpty()) {
			return 0;
		}
		return conditions.get(0).getThreshold();
	}
	public String describe(StringResolver labels) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < conditions.size(); i++) {
			sb.append("N")
					.append("\u2265").append(conditions.get(i).getThreshold())
					.append("\u2794");
			String label = labels.getString(conditions.get(i).getTarget());
			// An empty label is swapped for a fixed placeholder symbol, so every rule still shows
			// a target after its threshold and arrow.
			if (label.isEmpty()) {
				label = "\u2186";
			}
			sb.append(label);
			if(i < conditions.size() - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	public ConditionEntry getEntry(int idx) {
		return conditions.get(idx);
	}

	/**
	 * The format is "threshold:target" entries joined by "|". An empty source clears the table,
	 * and a non-numeric part, or one without exactly one colon, clears it entirely.
	 */
	public void parseConditions(String src) {
		String[] sourceArray = src.split("\\|");
		// split drops trailing empty strings, so input made only of bars, such as "|", returns
		// here with the old entries kept. By contrast, "" yields one empty part, which fails the
		// colon check below.
		if(sourceArray.length == 0) {
			return;
		}
		try {
			conditions.clear();
			for (String entry : sourceArray) {
				String[] parts = entry.split(":");
				if(parts.length != 2) {
					conditions.clear();
					return; //incorrect nr. of entries in this table.
				}
				conditions.add(new ConditionEntry(
						Integer.parseInt(parts[0]),
						Integer.parseInt(parts[1])
				));
			}
			this.sortAndDedupe();
		} catch (Exception e) {
			// Also catches parseInt failures, so "5:x" leaves the table empty rather than half
			// filled.
			conditions.clear();
		}
	}

	public void readFromParcel(Parcel parcel) {
		parseConditions(parcel.readString());
	}

	/**
	 * Writes the form parseConditions reads, in sorted order, e.g. 10→3 and 5→2 give "10:3|5:2".
	 */
	public String serialize() {
		StringBuilder outputString = new StringBuilder();
		for (int i = 0; i < conditions.size(); i++)
		{
			outputString.append(conditions.get(i).getThreshold()).append(":").
					append(conditions.get(i).getTarget());
			if(i < conditions.size() - 1) {
				outputString.append("|");
			}
		}
		return outputString.toString();
	}
	public void writeToParcel(Parcel parcel) {
		parcel.writeString(serialize());
	}
}
