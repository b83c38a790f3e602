package com.syvatec.laguindiajos;

// Shows the track info dialog once the track info has been fetched
final class TrackInfoDialogOpener implements TrackInfoListener {
	final Audio279953 activity;
	final AudioItem item;

	TrackInfoDialogOpener(Audio279953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dialog 3: waiting for track info
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		// The title and description come from the item even when no track info was fetched.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// "" as readTags gives for a missing tag, so the views treat both cases alike.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared here, so a value set before does not carry into this dialog.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// The views are refreshed and the flag set before the dialog is shown, so it opens with
		// current values.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		// dialog 2: track info
		activity.showDialog(2);
	}
}
