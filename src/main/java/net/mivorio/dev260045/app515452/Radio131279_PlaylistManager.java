/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD restores a
 * playlist from a file and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist out. Each outcome goes out as a
 * local broadcast and as a status that setStatus keeps in a field and in private shared
 * preferences, where the static helpers read it. The loaded or expanded playlist lives in a static
 * field reached through getCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or builder through volatile fields.
 */
package net.mivorio.dev260045.app515452;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131279_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and read by other classes; LOAD and EXPAND replace it just before
    * broadcasting, so a receiver calling getCurrentPlaylist sees the new playlist.
    */
   private static Playlist currentPlaylist = null; //static so the playlist is globally available
   /**
    * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
    * the main thread; broadcasts carry its name as the status extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcaster;
   /**
    * Holds the loader of the latest load or save, since savePlaylist reuses this field; a cancel
    * or onDestroy sets its state to CANCELLED from the main thread.
    */
   private volatile Playlist.PlaylistLoader loader; //store global reference for cancellation
   private volatile Playlist.PlaylistBuilder expander; //store global reference for cancellation
   /**
    * Set by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
    */
   private volatile boolean cancelled;

   public Radio131279_PlaylistManager() {
      super("Radio131279_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches a
      // job still running in onHandleIntent instead of waiting behind it.
      if (intent != null) {
         String action = intent.getAction();
         if ("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
         }
      }
      // The CANCEL intent is still queued here; onHandleIntent does nothing with it when its turn
      // comes.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      //if not saving - cancel loading so it isn't left running
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
          // A save also uses the loader field, so the SAVING check keeps onDestroy from cutting a
          // write short.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      //cancel the expander if it is still running
      if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         // LOAD moves the status from LOADING to CANCELLED_LOADING, ERROR_LOADING, NOT_FOUND,
         // STALE or FRESH, depending on how loadPlaylist and the cancel checks end.
         if ("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.action.LOAD".equals(action)) { //playlist (load)
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
            // Without the extra the data may be at most one day old (86400000 ms);
            // createLoadIntent sends 0 instead, which turns the age check off.
            long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS",  86400000L);
            if ((filename == null) || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return; // ===========>
            }
            Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation is checked before the null result, so a cancelled load reports ERROR
            // with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
               //cancelled
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return; // ===========>
            }
            // The status extra tells receivers why nothing was loaded, such as NOT_FOUND, STALE or
            // ERROR_LOADING as set inside loadPlaylist.
            if (playlistLoaded == null) {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
               notLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(notLoadedIntent);
               return;
            }
            if (playlistLoaded != null) {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               setCurrentPlaylist(playlistLoaded);
               loadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
               loadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
               broadcaster.sendBroadcast(loadedIntent);
            }
         } else if ("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.action.EXPAND".equals(action)) { //playlist (expand)
            // EXPAND works on whatever playlist the static field holds, so a LOAD must have
            // succeeded earlier in this process.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Radio131279_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return; // ===========>
            }
            String playlistId = playlist.id;
            // Each resource id falls back to 0 when its extra is missing; the four arrays are
            // handed to addTracks side by side.
            int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",  0);
            int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",  0);
            int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0);
            int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Saving needs the extra set to true and a filename other than the empty string;
            // savePlaylist itself turns away a null name with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) saveAfterExpanding = true;
            Playlist expandedPlaylist = null;
            if (cancelled) {
               //cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return; // ===========>
            }
            if (playlist != null) {
               Resources r = this.getResources();
               if (r == null) {
                  expandedPlaylist = null;
               } else { //playlist has been loaded and resources have been obtained
                  // The builder takes only id and title, so the other playlist settings are copied
                  // onto it before tracks are added.
                  expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                  if (expander != null) {
                     String[] files = r.getStringArray(filesResId);
                     String[] titles = r.getStringArray(titlesResId);
                     String[] descriptions = r.getStringArray(descriptionsResId);
                     String[] trackTypes = r.getStringArray(trackTypesResId);
                     //prime expander to copy the settings for the playlist first
                     expander.description = playlist.description;
                     expander.infoUrl = playlist.infoUrl;
                     expander.imageUrl = playlist.imageUrl;
                     expander.author = playlist.author;
                     //expand the playlist
                     expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  } else { //expander == null
                     expandedPlaylist = null;
                  }
               }
            } else { //playlist == null
               expandedPlaylist = null;
            }
            // A cancel that lands during addTracks is seen here, after the build, and no expanded
            // playlist is published.
            if ((expander != null) && expander.isCancelled()) {
               //cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return; // ===========>
            }
            //notify client & save if requested
            if (expandedPlaylist != null) {
               // AudioService is told before the current playlist is replaced and the broadcast
               // sent; a requested save comes last and moves the status on to SAVING, then SAVED
               // or ERROR_SAVING.
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is passed the expanded playlist.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  setCurrentPlaylist(expandedPlaylist);
                  expandedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  broadcaster.sendBroadcast(expandedIntent);
               }
               if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
               return; // ===========>
            }
         } else if ("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.action.SAVE".equals(action)) { //playlist (save)
            // SAVE writes whatever the static current playlist is; when none is set, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
            Playlist playlist = Radio131279_PlaylistManager.getCurrentPlaylist();
            savePlaylist(playlist, filename);
         } else if ("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.action.CANCEL".equals(action)) { //playlist (cancel)
            //cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Restores a playlist through a fresh PlaylistLoader kept in the loader field so it can be
    * cancelled; returns null on cancel, failure, missing file, I/O error or stale data, setting
    * ERROR_LOADING, NOT_FOUND or STALE for the last four.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before loading, so time spent loading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename); //load as in load-from/restore-from
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return null; //restore/load was cancelled or failed
            //check age of data
            long age = now - loader.timestamp;
            // With maxAge 86400000, a timestamp 25 hours old gives age 90000000, over the limit,
            // so STALE; a timestamp in the future gives a negative age and is stale too; maxAge 0
            // skips the check.
            if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
               setStatus(PlaylistStatus.STALE);
               return null; //fail if data is too old
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException fnfe) {
            // A missing file is caught before the broader IOException so it gets NOT_FOUND instead
            // of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Writes through a PlaylistLoader wrapped around the playlist, which replaces the loader field;
    * a null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
    * ERROR broadcast, while success sends PLAYLIST_SAVED.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      if ((playlist != null) && (filename != null) && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) return;
         try {
            loader.save(this, filename); //save as in save-to
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(savedIntent);
            return;
         } catch (IOException ioe) {
            ioe.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Every ERROR broadcast carries the current status name, which is how receivers tell load,
    * expand, cancel and save failures apart; filename and playlist id are added only when given.
    */
   private void broadcastError(final String filename, final String playlistId) {
      //notify client of the failure
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.broadcast.ERROR");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) notLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null) notLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcaster.sendBroadcast(notLoadedIntent);
   }

   /**
    * The status is written with commit, which blocks until stored, so readStatus in another
    * component sees it once this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      //store in prefs
      SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager", Activity.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the last status stored by setStatus; UNKNOWN when none has been stored yet.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      //read from prefs
      SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager", Activity.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      status = PlaylistStatus.UNKNOWN;
      return status;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(final ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isExpanding(final ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Holds the prefix of the action and broadcast names; the extra keys start with a different
    * prefix, without the class part.
    */
   public static String getActionPrefix() {
      return "net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.";
   }

   /**
    * Builds an explicit LOAD intent aimed at this service, with a max age of 0 so a file of any
    * age is accepted.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      Intent loadIntent = new Intent("net.mivorio.dev260045.app515452.Radio131279.PlaylistManager.action.LOAD", null, context, Radio131279_PlaylistManager.class);
      loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
      loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //0 = no age limit
      return loadIntent;
   }

   static void setCurrentPlaylist(Playlist playlist) { //static so the playlist is globally available
      Radio131279_PlaylistManager.currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() { //static so the playlist is globally available
      return Radio131279_PlaylistManager.currentPlaylist;
   }

} //PlaylistManager
