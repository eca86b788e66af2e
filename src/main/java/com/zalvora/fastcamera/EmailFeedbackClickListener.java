/*
 * Closes the help popup and animates the stored button. It then builds an ACTION_SEND email with a
 * fixed recipient, a subject made of "[R] " and the app name, and a body naming Build.DEVICE. The
 * email is offered through a chooser titled E-Mail, and a short toast reports when no client can
 * take it.
 */
package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.Toast;

class EmailFeedbackClickListener implements View.OnClickListener {
	final CozyCamera camera;
	private final Button button;

	EmailFeedbackClickListener(CozyCamera camera, Button button) {
		this.camera = camera;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		try {
			this.camera.helpPopup.dismiss();
		} catch (IllegalArgumentException e) {
		}
		ScaleAnimation sa = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(200);
		this.button.startAnimation(sa);
		String subject = this.camera.getString(R.string.app_name);
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email messages.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, "[R] " + subject);
		// The body is one line such as "[Device: " plus the device name plus "]", ended by a
		// newline.
		i.putExtra(Intent.EXTRA_TEXT, "[Device: " + Build.DEVICE + "]\n");

		try {
			// Wrapping the intent in a chooser lets the user pick among email apps each time.
			this.camera.startActivity(Intent.createChooser(i, "E-Mail"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this.camera.context, "No E-Mail clients.", Toast.LENGTH_SHORT).show();
		}

	}
}
