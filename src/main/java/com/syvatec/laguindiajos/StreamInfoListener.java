package com.syvatec.laguindiajos;

// Receives the stream metadata of a track and shows its info
final class StreamInfoListener implements StreamStatusTask.ResolveListener {
	final Audio279953 activity;
	final AudioItem item;

	StreamInfoListener(Audio279953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamMetadata metadata) {
		// Runs on the main thread; metadata is never null, StreamMetadata.empty() after a failure.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only an HTTP error page or a page without a status line keeps the message for later
		// display; every other code is ignored.
		switch (code) {
			case StreamStatusTask.ERROR_HTTP:
			case StreamStatusTask.ERROR_NOT_PARSED:
				// Written from the task's worker thread, not the main thread.
				activity.lastBadStatusUrl = message;
				break;
			default:
				break;
		}
	}
}
