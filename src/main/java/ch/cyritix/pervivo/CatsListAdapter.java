/*
 * Shows one list row per category: its name, then the entry count at the same index in
 * parentheses.
 */
package ch.cyritix.pervivo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per category: its name and how many entries it holds.
 */
public class CatsListAdapter extends ArrayAdapter<String> {
	private final ArrayList<Integer> counts;

	public CatsListAdapter(Context context, ArrayList<String> names, ArrayList<Integer> counts) {
		super(context, R.layout.rowlayout, R.id.tv_label, names);
		this.counts = counts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		TextView label = (TextView) row.findViewById(R.id.tv_label);
		// position indexes both lists, so counts needs an entry per name; name "INFORMATIK" with
		// count 1 reads "INFORMATIK (1)".
		label.setText(getItem(position) + " (" + counts.get(position) + ")");
		return row;
	}
}
