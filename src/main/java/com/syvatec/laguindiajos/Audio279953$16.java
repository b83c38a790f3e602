package com.syvatec.laguindiajos;

// Receives the stream metadata of a track and shows its info
final class Audio279953$16 implements CacheStatusTask.ResolveListener {
	final Audio279953 activity;
	final AudioItem item;

	Audio279953$16(Audio279953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the message for later display; every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				activity.lastTrackInfoHtml = message;
				break;
			default:
				break;
		}
	}
}
