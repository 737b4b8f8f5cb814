/*
 * A background service that loads, expands and saves playlists one request at a time on its worker
 * thread. It records each step's status in shared preferences and reports each outcome as a local
 * broadcast. LOAD reads a file through a PlaylistLoader, checks the file's age and, on success,
 * stores the result as the static current playlist. EXPAND builds a new playlist from that current
 * playlist plus four string-array resources and can save it; SAVE writes the current playlist to a
 * file. CANCEL is acted on in onStartCommand on the main thread, so it can flag a loader or
 * builder while the worker is still busy with an earlier request.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131355_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
        private volatile Playlist.PlaylistBuilder playlistExpander;
        /**
         * Set only by a CANCEL request; the LOAD and EXPAND handling check it after or before
         * their work.
         */
        private volatile boolean cancelled;
        private android.support.v4.content.LocalBroadcastManager broadcastManager;
        /**
         * In-memory copy of the status that setStatus also writes to preferences; broadcasts carry
         * its name.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Static, so it outlives a single service instance; it is set by a successful LOAD or
         * EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE, which therefore need one
         * of those to have run first.
         */
        private static Playlist currentPlaylist;

        public Radio131355_PlaylistManager() {
                super("Radio131355_PlaylistManager");
        }

        /**
         * Actions are this prefix plus "action.X" and broadcasts this prefix plus "broadcast.X";
         * the extra keys use a different prefix that lacks "Radio131355".
         */
        public static String getActionPrefix() {
                return "net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.";
        }

        /**
         * Returns null for a cancelled, failed, stale, missing or unreadable file, having set the
         * matching status except on cancellation; only a fresh file yields a playlist, status
         * FRESH and a call to AudioService.
         */
        private Playlist loadPlaylist(String targetPlaylistFile, long maxAgeMilliseconds) {
                Playlist playlist = null;
                playlistLoader = new Playlist.PlaylistLoader();
                if (playlistLoader != null) {
                        try {
                                // The time is read before loading, so the age is measured from
                                // when the request started rather than from when reading finished.
                                long now = System.currentTimeMillis();
                                playlistLoader.load(this, targetPlaylistFile);
                                // A cancelled load returns without setting a status, so the
                                // caller's cancel check decides; a failed one records ERROR_LOADING.
                                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                                        if (playlistLoader.hasFailed()) {
                                                setStatus(PlaylistStatus.ERROR_LOADING);
                                        }
                                        return playlist;
                                }
                                // A positive max age rejects files saved too long ago or with a future timestamp
                                long age = now - playlistLoader.timestamp;
                                // With the default maximum of 86400000 ms, a file stamped two days
                                // earlier gives an age of 172800000, which exceeds it and is
                                // marked STALE; a maximum of 0 or less skips this check entirely.
                                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                                        setStatus(PlaylistStatus.STALE);
                                        return null;
                                }
                                playlist = playlistLoader.getPlaylist(this);
                                setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

                                return playlist;

                        }
                        catch (FileNotFoundException e) {
                                // FileNotFoundException is a subclass of IOException, so this
                                // catch must come before the general one for a missing file to
                                // record NOT_FOUND rather than ERROR_LOADING.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                // Reached only after one of the exceptions, with playlist still null.
                return playlist;
        }

        /**
         * Sends the current status name, so callers must set the status first; the filename and id
         * extras are added only when non-null, so receivers must treat them as optional.
         */
        private void broadcastError(String targetPlaylistFile, String playlistId) {
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
                if (targetPlaylistFile != null) {
                        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", targetPlaylistFile);
                }
                if (playlistId != null) {
                        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                }
                // The manager is created in onCreate, which runs before any request reaches this
                // point.
                broadcastManager.sendBroadcast(intent);
        }

        /**
         * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an ERROR
         * broadcast; otherwise the playlist is written and PLAYLIST_SAVED carries the filename.
         */
        private void savePlaylist(Playlist playlist, String targetPlaylistFile) {
                if (playlist == null || targetPlaylistFile == null || "".equals(targetPlaylistFile)) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(targetPlaylistFile, null);
                }
                else {
                        setStatus(PlaylistStatus.SAVING);
                        // Replacing the shared loader means onDestroy sees this saving loader, and
                        // because the status is SAVING it leaves it running.
                        playlistLoader = new Playlist.PlaylistLoader(playlist);
                        if (playlistLoader != null) {
                                try {
                                        playlistLoader.save(this, targetPlaylistFile);
                                        setStatus(PlaylistStatus.SAVED);
                                        Intent intent = new Intent();
                                        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", targetPlaylistFile);
                                        broadcastManager.sendBroadcast(intent);
                                }
                                catch (IOException e) {
                                        e.printStackTrace();
                                        setStatus(PlaylistStatus.ERROR_SAVING);
                                        broadcastError(targetPlaylistFile, null);
                                }
                        }
                }
        }

        /**
         * commit writes synchronously, so once this returns, getStatus called from any component
         * sees the new value.
         */
        private void setStatus(PlaylistStatus status) {
                this.status = status;
                SharedPreferences settings = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager", 0);
                if (settings != null) {
                        SharedPreferences.Editor editor = settings.edit();
                        if (editor != null) {
                                editor.putString("STATUS", status.name());
                                editor.commit();
                        }
                }
        }

        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }

        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        /**
         * A maximum age of 0 disables the staleness check; a LOAD intent built without this extra
         * gets a one-day limit instead.
         */
        static Intent createLoadIntent(Context context, String playlistFile) {
                Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                      Radio131355_PlaylistManager.class);
                intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", playlistFile);
                intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
                return intent;
        }

        /**
         * Returns UNKNOWN when no status has been stored yet; valueOf throws
         * IllegalArgumentException if the stored text is not a constant name.
         */
        static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences settings = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager", 0);
                if (settings != null && settings.contains("STATUS"))
                        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                return status;
        }
        static boolean isExpanding(ContextWrapper contextWrapper) {
                return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }
        /**
         * Both helpers read the stored status, so they work from any component holding a context
         * without binding to the service.
         */
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = getStatus(contextWrapper);
                return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }
        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = getStatus(contextWrapper);
                return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // Must be ready before onHandleIntent runs, since every outcome is reported
                // through it.
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // A loader that is saving is deliberately skipped so a write in progress is not
                // abandoned; the loader is cancelled by setting its state, and the builder through
                // cancel().
                if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
                        playlistExpander.cancel();
                }
                super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        final String action = intent.getAction();
                        // Runs on the main thread, so it reaches work already in progress; the
                        // intent is still passed to super and queued, and its later turn in
                        // onHandleIntent does nothing.
                        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                                cancelled = true;
                                if (playlistLoader != null) {
                                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                }
                                if (playlistExpander != null) {
                                        playlistExpander.cancel();
                                }
                                // Stopping triggers onDestroy, which checks the loader and builder
                                // again.
                                stopSelf();
                        }
                }
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if ((getActionPrefix() + "action.LOAD").equals(action)) {
                                // Set first so that isLoadingOrExpanding reports true for the
                                // whole read.
                                setStatus(PlaylistStatus.LOADING);
                                Playlist playlist = null;
                                String targetPlaylistFile = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                                // Absent extra means one day (86400000 ms); createLoadIntent
                                // passes 0 to turn the check off.
                                long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                                if (targetPlaylistFile == null || "".equals(targetPlaylistFile)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(targetPlaylistFile, null);
                                }
                                else {
                                        playlist = loadPlaylist(targetPlaylistFile, maxAgeMilliseconds);
                                        // Cancellation is tested before the result, so even a
                                        // fully loaded playlist is reported as CANCELLED_LOADING
                                        // and not made current once any cancel flag is set.
                                        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(targetPlaylistFile, null);
                                        }
                                        else if (playlist == null) {
                                                // Here loadPlaylist has already set STALE, NOT_FOUND
                                                // or ERROR_LOADING, and that status is what the
                                                // broadcast carries.
                                                Intent retIntent = new Intent();
                                                retIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                                retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                retIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
                                                retIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", targetPlaylistFile);
                                                broadcastManager.sendBroadcast(retIntent);
                                        }
                                        else {
                                                if (playlist != null) {
                                                        Intent retIntent = new Intent();
                                                        retIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // Updated before the broadcast so receivers calling
                                                        // getCurrentPlaylist see the new playlist.
                                                        currentPlaylist = playlist;
                                                        retIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", targetPlaylistFile);
                                                        retIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                                        broadcastManager.sendBroadcast(retIntent);
                                                }
                                        }
                                }
                        }
                        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
                                // Taken once into a local so a setCurrentPlaylist call during the
                                // build cannot change the base.
                                Playlist basePlaylist = currentPlaylist;
                                if (basePlaylist != null) {
					playlistId = basePlaylist.id;
                                        // Each absent resource id becomes 0, which getStringArray
                                        // rejects with Resources.NotFoundException.
                                        int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String targetPlaylistFile = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(targetPlaylistFile) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any building; returning here skips the outcome branches
					// below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the base playlist's id and title, and the
							// lines below copy its remaining metadata.
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.infoUrl = basePlaylist.infoUrl;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's own cancellation wins over a built result, so a cancel
					// arriving during the build is reported as CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent retIntent = new Intent();
							retIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base, so a later SAVE or EXPAND
							// works from it.
							currentPlaylist = playlist;
							retIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(retIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(playlist, targetPlaylistFile);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when no current playlist exists, for example when no LOAD has
					// succeeded yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
                        }
                        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                                // savePlaylist sets SAVING again, or switches to ERROR_SAVING if
                                // there is no current playlist or no filename.
                                setStatus(PlaylistStatus.SAVING);
                                final String targetPlaylistFile = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, targetPlaylistFile);
                        }
                        else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                        }
                }
        }
}
