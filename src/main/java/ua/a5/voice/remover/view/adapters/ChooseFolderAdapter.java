/*
 * Renders a list of File entries as rows of a folder picker: a null entry is the parent directory,
 * shown as ".." with a parent icon, while directories get a folder icon and other files a file
 * icon. Rows come from the layout id passed to the constructor and are reused through a ViewHolder
 * stored in the row's tag, so the TextView lookup and its setup run once per inflated row.
 */
package ua.a5.voice.remover.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import ua.a5.voice.remover.R;

public class ChooseFolderAdapter extends ArrayAdapter<File> {
	/**
	 * Same list handed to super, so it sets the row count; it may contain null for the parent
	 * entry.
	 */
	private List<File> m_entries;
	private Activity activity;
	/**
	 * This layout must contain a TextView with id tvFolderName, or the holder setup below fails.
	 */
	private int rowLayoutId = 0;
	
	public ChooseFolderAdapter(Activity activity, int resource, List<File> entries) {
		super(activity, resource, entries);
		this.rowLayoutId = resource;
		this.activity = activity;
		this.m_entries = entries;
				
	}
	
	static class ViewHolder {
		TextView folderName;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (null == convertView) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(rowLayoutId, null);
			ViewHolder holder = new ViewHolder();
			holder.folderName = (TextView) row.findViewById(R.id.tvFolderName);
			// Padding is in pixels and set only on newly inflated rows; recycled rows keep it.
			holder.folderName.setCompoundDrawablePadding(8);
			holder.folderName.setGravity(Gravity.CENTER_VERTICAL);
			// Null is tested first, since getName and isDirectory would throw on the parent entry.
			if (m_entries.get(position) == null) {
				holder.folderName.setText("..");
				holder.folderName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.new_ic_parent), null, null, null);
			} else {
				holder.folderName.setText(m_entries.get(position).getName());
				if (m_entries.get(position).isDirectory()) {
					holder.folderName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.new_ic_folder), null, null, null);
				}
				else {
					holder.folderName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.new_ic_file), null, null, null);
				}
			}
			
			// The parent entry ("..") is stored as null and has no path
			if (m_entries.get(position) != null) {
				Log.d("##", position+" - Folder: " + m_entries.get(position).getPath());
			}
			row.setTag(holder);
		} else {
			// A recycled row still shows its previous entry, so text and icon are always reset,
			// e.g. a former ".." row now showing a file.
			ViewHolder holder = (ViewHolder) row.getTag();
			if (m_entries.get(position) == null) {
				holder.folderName.setText("..");
				holder.folderName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.new_ic_parent), null, null, null);
			} else {
				holder.folderName.setText(m_entries.get(position).getName());
				if (m_entries.get(position).isDirectory()) {
					holder.folderName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.new_ic_folder), null, null, null);
				}
				else {
					holder.folderName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.new_ic_file), null, null, null);
				}
			}
		}
		return row;
	}
}
