/*
 * Lets the user browse the file system and return a chosen folder path as the activity result.
 * Browsing starts at the last saved folder if it still exists, otherwise at the external storage
 * root. Each tap on a directory changes m_currentDir, then updatePath and listDirs refresh the
 * shown path and the shared m_entries list, and a new adapter is set. The Add button returns the
 * shown path with RESULT_OK; Cancel finishes without setting a result.
 */
package ua.a5.voice.remover.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ua.a5.voice.remover.R;
import ua.a5.voice.remover.constants.Constants;
import ua.a5.voice.remover.soundprocessor.utils.StringUtils;
import ua.a5.voice.remover.soundprocessor.utils.UserPreferences;
import ua.a5.voice.remover.view.adapters.ChooseFolderAdapter;

public class AcChooseFolder extends Activity implements View.OnClickListener {

	private File m_currentDir;
	private List<File> m_entries = new ArrayList<File>();
	private TextView path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.ac_choose_folder);

		m_currentDir = Environment.getExternalStorageDirectory();
		UserPreferences up = new UserPreferences(this);
        // A null, empty or no longer existing saved path leaves the start at the external storage
        // root.
        String firstFolderPath = up.getStringPreference(Constants.Prefs.LAST_FOLDER);
        if (!StringUtils.isNullOrEmpty(firstFolderPath)) {
            File path = new File(firstFolderPath);
            if (path.exists())
            	m_currentDir = path;
        }

		m_entries = listDirs();
		
		path = (TextView) findViewById(R.id.tvPath);
		path.setText(m_currentDir.getPath());
		
		Button btnAdd = (Button) findViewById(R.id.btnAddFolder);
		btnAdd.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		final ListView listView = (ListView) this.findViewById(R.id.lvChooseFolder);
		ChooseFolderAdapter adapter = new ChooseFolderAdapter(this, R.layout.ad_folder_list_item_row, m_entries);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View parent, int position,
					long id) {
				// Taps on plain files are ignored; only directories, including the ".." entry,
				// change the current folder.
				if (m_entries.get(position).isDirectory()) {
					if (m_entries.get(position).getName().equals("..")) {
						m_currentDir = m_currentDir.getParentFile();
					} else {
						m_currentDir = m_entries.get(position);
					}
					AcChooseFolder.this.updatePath();
					m_entries = AcChooseFolder.this.listDirs();
					ChooseFolderAdapter adapter = new ChooseFolderAdapter(AcChooseFolder.this, R.layout.ad_folder_list_item_row, m_entries);
					listView.setAdapter(adapter);
				}
			}
		});
	}
	
	private void updatePath() {
		path.setText(m_currentDir.getPath());
    }

    private List<File> listDirs() {
        // listDirs refills and returns the same list object, so m_entries keeps one identity
        // across navigation.
        m_entries.clear();
        // listFiles gives null for an unreadable or non-directory path; then the list holds at
        // most the ".." entry.
        File[] files = m_currentDir.listFiles();
        // The file system root has no parent, so no ".." entry is offered there.
        if (m_currentDir.getParent() != null) {
            m_entries.add(new File(".."));
        }
        if (files != null) {
            for (File file : files) {
            	m_entries.add(file);
            }
        }
        Collections.sort(m_entries, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2) {
            	// Names are compared in lower case, so "alpha" comes before "Beta"; a plain
            	// compareTo would put "Beta" first because uppercase letters have lower codes.
            	return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
        });
        return m_entries;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddFolder: {
			Intent data = new Intent();
			// The returned path is the TextView text, which updatePath keeps equal to
			// m_currentDir.getPath() after every move.
			data.putExtra(Constants.Intent.AC_RESULT_PATH, path.getText().toString());
			setResult(RESULT_OK, data);
			
			finish();
			break;
		}
		case R.id.btnCancel: {
			finish();
			break;
		}
		default:
			break;
		}
	}
}
