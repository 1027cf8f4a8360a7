/*
 * Help screen closed by its cancel button, with volume keys set to music volume.
 */
package ua.a5.voice.remover.view.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import ua.a5.voice.remover.R;

public class AcHelp extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.ac_help);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Applies the show and hide animations each time the screen resumes.
		this.overridePendingTransition(R.anim.show, R.anim.hide);
	}

}
