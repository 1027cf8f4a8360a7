/*
 * Collects every audio file with a matching extension under a folder and all its subfolders on a
 * background thread. It then passes the list to the callback on the main thread. A missing folder
 * yields an empty list, not an error.
 */
package ua.a5.voice.remover.asynctasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadFolderFilesTask extends AsyncTask<Void, Void, List<File>> {

    ProgressDialog progressDialog;
	private File path;
	private Callback callback;

	public LoadFolderFilesTask(File path, Callback callback) {
		this.path = path;
		this.callback = callback;
	}

	@Override
	protected List<File> doInBackground(Void... data) {
		ArrayList<File> tracksPaths = new ArrayList<File>();

        if (path.exists()) {
            tracksPaths.addAll(getFolderFiles(path));
        }
        return tracksPaths;
	}

    /**
     * Walks depth-first: a folder's own matching files come before those of each subfolder, in the
     * order listFiles returns them. Folders never enter the list, because the filter requires
     * isFile.
     */
    private List<File> getFolderFiles(File folder) {
        List<File> fileList = new ArrayList<File>();
        FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The match is case-sensitive, so "SONG.MP3" is left out; folders are walked below.
                return new File(dir, filename).isFile() && (filename.endsWith(".mp3") || filename.endsWith(".wav") || filename.endsWith(".ogg") || filename.endsWith(".wma"));
            }
        };

        // listFiles returns null for folders that cannot be read
        File[] matchingFiles = folder.listFiles(ff);
        if (matchingFiles != null)
            fileList.addAll(Arrays.asList(matchingFiles));

        // Listed a second time, unfiltered, because the filter above rejects folders and the walk
        // needs them.
        File[] folderItems = folder.listFiles();
        if (folderItems != null) {
            for(File file : folderItems){
                if (file.isDirectory())
                    fileList.addAll(getFolderFiles(file));
            }
        }

        return fileList;
    }

	@Override
	protected void onPostExecute(List<File> files) {
        // Runs on the main thread, and callback must not be null here.
        callback.onSuccess(files);
	}

	private void sendErrorMessage(String message) {
		if (callback != null) {
            callback.onError(message);
		}
	}

	public interface Callback {
		public void onSuccess(List<File> files);

		public void onError(String message);
	}

}
