package ch.cyritix.pervivo;

import android.content.Context;

import java.util.ArrayList;

/**
 * The candidates' entries, in the same rows as the job offers' ones.
 */
public class AngeboteListAdapter extends GesucheListAdapter {

	/**
	 * Adds nothing: titles and fontColors follow GesucheListAdapter's rules.
	 */
	public AngeboteListAdapter(Context context, ArrayList<String> titles, ArrayList<String> fontColors) {
		super(context, titles, fontColors);
	}
}
