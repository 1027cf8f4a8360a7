package ua.a5.voice.remover.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ua.a5.voice.remover.constants.Constants;

/**
 * Base screen that can send the user to the publisher's other apps in the store. The ad network
 * itself is not part of this code.
 */
public class AdsActivity extends Activity {

	/**
	 * The publisher's name as the store lists it.
	 */
	public static final String PUBLISHER = "A5";

	/**
	 * Opens the store's list of the publisher's apps.
	 */
	public void showMoreApps() {
		if (Constants.appOnGPlay) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + PUBLISHER)));
		}
	}
}
