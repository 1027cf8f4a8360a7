/*
 * Splash screen that prepares the application folder and settings file on external storage, hands
 * the folder to AppManager, then after five seconds opens AcPlayer and finishes itself. The wait
 * runs on a plain background thread, and the Handler created on the main thread brings the switch
 * back to the UI thread. If the user has already left the splash screen, the switch is skipped.
 */
package ua.a5.voice.remover.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ua.a5.voice.remover.R;
import ua.a5.voice.remover.constants.Constants;
import ua.a5.voice.remover.soundprocessor.utils.AppManager;

public class AcSplash extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_splash);

        init();

        final Handler handler = new Handler();
        final Runnable doNextActivity = new Runnable() {

            @Override
            public void run() {
                // A splash screen that the user has already left with back opens nothing.
                if (isFinishing()) {
                    return;
                }
            	 Intent intent = new Intent(AcSplash.this.getApplicationContext(), AcPlayer.class);
                 startActivity(intent);
                 // close this Activity
                 finish();
            }
        };

        new Thread() {

            @Override
            public void run() {
                // Keep the splash screen visible for a while
                SystemClock.sleep(5000);
                // post runs doNextActivity on the main thread that created the handler, where
                // startActivity and finish belong.
                handler.post(doNextActivity);
            }
        }.start();
    }

    /**
     * Creates the application folder and settings file
     */
    private void init() {
    	File appFolder = new File(Environment.getExternalStorageDirectory() + File.separator + Constants.FileSystem.APP_FILES_DIR);
    	boolean madeFolder = false;
    	if (!appFolder.exists()) {
    		// The mkdirs result is only logged, so init goes on and registers the folder even if
    		// creation failed.
    		madeFolder = appFolder.mkdirs();
    		Log.d("##", "App folderName created: " + madeFolder);
    	}
        File settingsFile = new File(Environment.getExternalStorageDirectory() + File.separator + Constants.FileSystem.APP_FILES_DIR + "ddd.txt");
        if (!settingsFile.exists()) {
        	boolean madeFile = false;
        	try {
        		madeFile = settingsFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	Log.d("##", "App folderName created: " + madeFile);
        }
        Log.d("##", "Absolute path to app dir:" + appFolder.getAbsolutePath());
        AppManager.getInstance().setAppFolder(appFolder);
    }

}
