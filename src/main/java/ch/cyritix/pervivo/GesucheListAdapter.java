package ch.cyritix.pervivo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per entry, its title in its font colour (#RRGGBB). The colours are used only when they
 * match the titles: for the single "Keine Einträge gefunden" row they are null or an earlier list's.
 */
public class GesucheListAdapter extends ArrayAdapter<String> {
	private final ArrayList<String> fontColors;

	public GesucheListAdapter(Context context, ArrayList<String> titles, ArrayList<String> fontColors) {
		super(context, R.layout.rowlayout, R.id.tv_label, titles);
		this.fontColors = fontColors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// A null list or one of another length is skipped, so the placeholder row is not coloured
		// from an earlier list.
		if (fontColors != null && fontColors.size() == getCount()) {
			TextView label = (TextView) row.findViewById(R.id.tv_label);
			// Color.parseColor throws IllegalArgumentException on a value that is not a colour
			// string, such as an empty one.
			label.setTextColor(Color.parseColor(fontColors.get(position)));
		}
		return row;
	}
}
