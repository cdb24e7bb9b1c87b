/*
 * Feeds a list view with rows made of a title, an icon and a key. When the provider reports an app
 * for a row's key, the row also shows a macro name and a suspension icon. Items are added one at a
 * time, can be sorted by title, and can be checked for a key.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovio.touchmacro.pro.R;

import app.autostart.AutoStartManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemListAdapter extends BaseAdapter {

	/**
	 * Sorting compares titles with String.compareTo, so the order is case-sensitive and uppercase
	 * letters come before lowercase ones.
	 */
	public class Item implements Comparable{
		public String title;
		public String key;
		Drawable icon;
		public int compareTo(Object obj) {
			Item rhs = (Item) obj;
			return title.compareTo(rhs.title);
		}
	}

	private Context context;
	private AutoStartManager labelProvider;
	private List<Item> items = new ArrayList<Item>();
	/**
	 * Holds each key's position at the time it was added. Adding a key that is already present
	 * overwrites its entry.
	 */
	Map<String, Integer> indexByKey = new HashMap<String, Integer>();

	public ItemListAdapter(Context context, AutoStartManager provider) {
		this.context = context;
		this.labelProvider = provider;
	}

	/**
	 * Returns the new count, so the third add returns 3.
	 */
	public int addItem(String title, String packageName, Drawable drawable) {
		Item newItem = new Item();
		newItem.title = title;
		newItem.key = packageName;
		newItem.icon = drawable;
		indexByKey.put(packageName, items.size());
		items.add(newItem);
		return items.size();
	}

	/**
	 * Tests only whether the key was ever added; it does not look at the stored position.
	 */
	public boolean contains(String key) {
		Integer i = indexByKey.get(key);
		return i != null;
	}

	public void sort() {
		Collections.sort(items);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup group) {
		// A recycled row view is reused, and only a missing one is inflated.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.item_view, null);
		}

		Item item = items.get(index);
		view.setTag(index);
		TextView tv = (TextView) view.findViewById(R.id.itemTitle);
		tv.setText(item.title);

		ImageView iv = (ImageView) view.findViewById(R.id.itemIcon);
		iv.setImageDrawable(item.icon);

		// The macro label and the suspension icon are shown or hidden together. GONE, rather than
		// INVISIBLE, keeps a recycled row from holding leftover space.
		if (labelProvider.hasApp(item.key)) {
			view.findViewById(R.id.itemMacro).setVisibility(View.VISIBLE);
			TextView macroText = (TextView) view.findViewById(R.id.itemMacro);
			String macroName =labelProvider.getMacroName(item.key);
			macroText.setText(macroName);
			view.findViewById(R.id.suspensionIcon).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.itemMacro).setVisibility(View.GONE);
			view.findViewById(R.id.suspensionIcon).setVisibility(View.GONE);
		}

		return view;
	}
}
