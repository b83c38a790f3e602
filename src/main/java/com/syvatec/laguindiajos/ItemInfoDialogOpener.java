package com.syvatec.laguindiajos;

// Shows the track info dialog without any fetched track info
final class ItemInfoDialogOpener implements Runnable {
	final Audio279953 activity;
	final AudioItem item;

	ItemInfoDialogOpener(Audio279953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: waiting for track info
		activity.removeDialog(3);
		// The waiting dialog is removed before dialog 2 is shown, so only one of the two is up at
		// a time.
		activity.stopRefreshAnimation();
		// Unlike the track info callback, prepareTrackInfo runs here before the fields are set.
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		// All fetched fields are cleared so no values from an earlier track remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		// The description comes from the item itself, not from fetched tags.
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// The flag is set before showDialog, so it already holds while dialog 2 is being created.
		activity.showingTrackInfo = true;
		// dialog 2: track info
		activity.showDialog(2);
	}
}
