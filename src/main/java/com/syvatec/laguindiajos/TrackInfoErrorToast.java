/*
 * Runnable that removes the waiting-for-track-info dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.syvatec.laguindiajos;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio279953 activity;

	TrackInfoErrorToast(Audio279953 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// dialog 3: waiting for track info
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
