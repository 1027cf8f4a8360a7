package ua.a5.voice.remover.view.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

/**
 * The long-press action list of a track; each row of the given layout is one action's text.
 */
public class OnLongClickAdapter extends ArrayAdapter<String> {

	public OnLongClickAdapter(Activity activity, int resource, String[] actions) {
		super(activity, resource, actions);
	}
}
