package ch.cyritix.pervivo;

import android.content.Context;

import java.util.ArrayList;

/**
 * The job-offer categories, in the same rows as the candidates' ones.
 */
public class CatsGListAdapter extends CatsListAdapter {

	/**
	 * Adds nothing: names and counts follow CatsListAdapter's rules.
	 */
	public CatsGListAdapter(Context context, ArrayList<String> names, ArrayList<Integer> counts) {
		super(context, names, counts);
	}
}
