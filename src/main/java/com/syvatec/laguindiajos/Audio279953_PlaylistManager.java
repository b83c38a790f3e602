/*
 * Runs playlist work on a background worker thread: each LOAD, EXPAND or SAVE intent is handled in
 * turn by onHandleIntent. onHandleIntent records its progress as a PlaylistStatus, and setStatus
 * mirrors that into shared preferences so other components can poll it through the static
 * getStatus helpers. Results go out as broadcasts carrying a filename or playlist id, and the
 * loaded or expanded playlist is kept in a static field shared with the rest of the app. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the worker, cancels the
 * active file or expander and stops the service.
 */
package com.syvatec.laguindiajos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279953_PlaylistManager extends IntentService
{
	public Audio279953_PlaylistManager() {
		super("Audio279953_PlaylistManager");
	}
	/**
	 * Static, so it outlives each service instance: a successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist =  null;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status that setStatus persisted to the same preferences file, so callers elsewhere
	 * see the worker's latest step. It is UNKNOWN when nothing has been written yet, and valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.syvatec.laguindiajos.Audio279953.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (prefs != null 
				&& prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			// LOAD reads the file and, unless cancelled, broadcasts PLAYLIST_LOADED on success or
			// PLAYLIST_NOT_LOADED with the status that loadPlaylist left.
			if ("com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(
						"com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				final long maxAge = workIntent.getLongExtra(
						"com.syvatec.laguindiajos.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
						);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null)
						&& !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can be seen through the CANCEL flag, the file reader or the
					// expander; any of them turns a finished load into CANCELLED_LOADING and drops
					// the result.
					if (!cancelled  
							&& ((playlistFile == null) || !playlistFile.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers can read it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
										"com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// FRESH cannot occur here because the playlist is null, so the status
							// is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the read
							// was cancelled or failed.
							broadcastIntent.putExtra(
									"com.syvatec.laguindiajos.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND takes the shared playlist, feeds a PlaylistExpander the four string
				// arrays named by resource id extras, and builds a new playlist. A missing current
				// playlist reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist toBeExpandedPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (toBeExpandedPlaylist != null) {
					playlistId = toBeExpandedPlaylist.id;
					final int filesResId = workIntent.getIntExtra(
							"com.syvatec.laguindiajos.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = workIntent.getIntExtra(
							"com.syvatec.laguindiajos.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = workIntent.getIntExtra(
							"com.syvatec.laguindiajos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = workIntent.getIntExtra(
							"com.syvatec.laguindiajos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = workIntent.getStringExtra(
							"com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the SAVE_AFTER_EXPANDING extra and a filename that
					// is not empty. A null filename passes this test, but savePlaylist then
					// reports ERROR_SAVING.
					saveAfterExpanding = 
									!"".equals(filename)
									&& 
									workIntent.getBooleanExtra(
											"com.syvatec.laguindiajos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
				
					// A cancel that arrived before expansion starts is reported here. Setting
					// CANCELLED_EXPANDING keeps the checks after expansion from reporting it a
					// second time.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpandedPlaylist.id);
					} else if (toBeExpandedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so onStartCommand or
							// onDestroy can cancel it from the main thread during the expansion.
							playlistExpander = new Playlist.PlaylistExpander(
									toBeExpandedPlaylist.id,
									toBeExpandedPlaylist.name
									);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist; only the track
								// lists come from resources.
								playlistExpander.title = toBeExpandedPlaylist.title;
								playlistExpander.description = toBeExpandedPlaylist.description;
								playlistExpander.thumbnail = toBeExpandedPlaylist.thumbnail;
								playlistExpander.channel = toBeExpandedPlaylist.channel;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if it built a playlist, and only once.
					if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, as LOAD does.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(
									"com.syvatec.laguindiajos.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs in this same worker call after the EXPANDED broadcast, so
						// the status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel before expanding was already reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the shared playlist; savePlaylist sets SAVING again when its inputs
				// are usable and reports SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = workIntent.getStringExtra(
						"com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, which lets CANCEL reach work already running
	 * in onHandleIntent. The intent is still passed to super and queued like any other, where its
	 * branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(final Intent workIntent, final int flags, final int startId) {
		if ((workIntent != null) && "com.syvatec.laguindiajos.Audio279953.PlaylistManager.action.CANCEL".equals(workIntent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(workIntent, flags, startId);
	}

	/**
	 * Uses commit, which writes synchronously, so the new status is stored before any following
	 * broadcast is sent and receivers calling getStatus see it.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.syvatec.laguindiajos.Audio279953.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",  status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends one ERROR broadcast carrying the current status, plus the filename and playlist id
	 * when given. Callers set the status first, because receivers tell the kind of failure from
	 * it.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.syvatec.laguindiajos.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.syvatec.laguindiajos.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	/**
	 * Reads into a new PlaylistFile held in the field so a cancel can mark it. With a max age of 0
	 * or less any age is accepted; otherwise the age must lie between 0 and the max, so a future
	 * timestamp counts as stale. For example, a file written 2 hours ago gives 7,200,000 ms, under
	 * the default 86,400,000, and loads as FRESH. A cancelled or failed read returns null without
	 * changing the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeOfPlaylistInMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				final long ageInMillis = now - playlistFile.timestamp;
				if (!playlistFile.isCancelled() && (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)) {
					if ((maxAgeOfPlaylistInMillis <= 0)
								|| (
										(ageInMillis >= 0)
										&&
										(ageInMillis <= maxAgeOfPlaylistInMillis)
									)) {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					} else { 
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * On stop, a file still pending or running is marked cancelled unless a save is in progress,
	 * and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) 
				&& (playlistFile != null)
				&&
				(
						(playlistFile.state == Playlist.PlaylistFile.FileState.PENDING)
						||
						(playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)
				)
				) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((playlistExpander != null)
			&& 
			(
					(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
					||
					(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
			)
			) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Writes the playlist to a private app file of the given name, replacing earlier content. ok
	 * becomes true only when write, flush and close all succeed. Any IOException, a null playlist,
	 * or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist newPlaylist, final String filename)
	{
		boolean ok = false;
		if ((newPlaylist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Held in the field; its state tracks the write: RUNNING, then FINISHED or FAILED.
			playlistFile = new Playlist.PlaylistFile(newPlaylist);
			final Playlist.PlaylistFile file = playlistFile;
			if (file != null) {
				file.state = Playlist.PlaylistFile.FileState.RUNNING;
				try {
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						file.write(stream);
						file.state = Playlist.PlaylistFile.FileState.FINISHED;
					} catch (final IOException e) {
						file.state = Playlist.PlaylistFile.FileState.FAILED;
						throw e;
					} finally {
						if (stream != null) {
							// If flush or close throws after a failed write, that exception
							// replaces the original one; the stream is closed even when flush throws.
							try {
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}
					ok = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"com.syvatec.laguindiajos.Audio279953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.syvatec.laguindiajos.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
