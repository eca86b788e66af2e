/*
 * Builds an e-mail intent with the app name in the subject and the device name in the body, offers
 * it through a chooser, shows a toast when no mail app can take it, then sets the camera's exit
 * flag.
 */
package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

class EmailFeedbackListener implements DialogInterface.OnClickListener
{
	final CozyCamera camera;

	EmailFeedbackListener(CozyCamera main)
	{
		this.camera = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String title = this.camera.getString(R.string.app_name);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "[E] " + title);
		intent.putExtra(Intent.EXTRA_TEXT, "[Device: " + Build.DEVICE + "]\n");
		try {
			this.camera.startActivity(Intent.createChooser(intent, "E-Mail"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this.camera.activity, "No E-Mail clients.", Toast.LENGTH_SHORT).show();
		}
		
		// Set after both paths, so the exit request stands even when no mail client opened.
		this.camera.exitRequested = true;
	}
}
