/*
 * Keeps a cache of audio items keyed by URI and runs its downloads, deletions, saves and loads as
 * an Android service. Requests come from start intents or from direct calls on the service
 * instance that onBind wraps. Most CacheRequest calls are forwarded to the cache field. Downloads,
 * saves and loads are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services,
 * whose reply broadcasts are caught by three inner receivers that update item status and send
 * AudioCache broadcasts of their own. The saving, loading and queuedLoadFile fields hold the
 * shared state that makes a load requested during a save wait until that save reports back.
 * onCreate must run before any reply arrives, since it registers the receivers and attaches the
 * status listener to the cache.
 */
package com.syvatec.laguindiajos;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheRequest method forwards to the cache field and, once onDestroy has set that field to
 * null, returns a neutral value or does nothing instead of failing.
 */
public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Replaced wholesale by the map carried in a LOADED reply, and set to null in onDestroy.
     * saveCache casts it to AudioCacheMap, so it must keep that type.
     */
    CacheRequest cache;
    /**
     * Name of the file whose contents last replaced the cache. It stays empty until a load
     * succeeds, and onDestroy saves back to it.
     */
    String loadedFile = "";
    /**
     * A load deferred while a save runs. Empty means none, and only the latest deferred name is
     * kept.
     */
    String queuedLoadFile = "";
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name passed to the running save, or empty. Saver replies that carry any other name are
     * ignored.
     */
    private String savingFile;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name passed to the running load, or empty. Loader replies that carry any other name are
     * ignored.
     */
    private String loadingFile;
    private boolean loading;
    /**
     * Receives every status change after the STATUS_CHANGE broadcast has been sent. It is read at
     * call time, so setting it after onCreate still takes effect.
     */
    private CacheListener callback;

    /**
     * The map exists from construction, so the wrappers work even before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service instance wrapped in a LocalBinder and can call its public
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        // A null cache or the EMPTY instance is replaced by a fresh map before a listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each status change reported by the cache is sent as a STATUS_CHANGE broadcast first and
        // then passed to the client callback, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status) {
                notifyStatusChange(uri, status);
                if (AudioCacheService.this.callback != null) {
                    AudioCacheService.this.callback.onStatusChanged(uri, status);
                }
            }
        });

        // The null checks keep a receiver from being registered twice. onDestroy unregisters these
        // same objects and clears the fields.
        if (downloaderReceiver == null) {

            IntentFilter broadcastIntentFilter = new IntentFilter("com.syvatec.laguindiajos.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntentFilter.addAction("com.syvatec.laguindiajos.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntentFilter.addAction("com.syvatec.laguindiajos.FileDownloader.broadcast.CANCELLED");
            broadcastIntentFilter.addAction("com.syvatec.laguindiajos.FileDownloader.broadcast.ERROR");
            // An IntentFilter matches only when it lists every category the intent carries, so
            // intents sent with CATEGORY_DEFAULT need it listed here.
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this, this.downloaderReceiver, broadcastIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.syvatec.laguindiajos.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.syvatec.laguindiajos.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.syvatec.laguindiajos.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, intentFilter2);
                // Save state starts clear once the saver reply receiver is registered.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, intentFilter3);
                loading = false;
                loadingFile = "";
            }
        }

    }

    /**
     * From Android 13 the exported flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
     * from other apps out. Older versions register without it.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START only brings the service up. Every path returns
     * START_NOT_STICKY, so the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.syvatec.laguindiajos.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.syvatec.laguindiajos.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name.
            // LOAD_CACHE below does the same.
            if (filename == null || filename.length() == 0) {
                filename = "com.syvatec.laguindiajos_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.syvatec.laguindiajos.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.syvatec.laguindiajos_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.syvatec.laguindiajos.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.syvatec.laguindiajos.AudioCache.action.DOWNLOAD")) {

            // OVERWRITE and AUTOPLAY default to false when absent. The boolean result of download
            // is dropped on this path.
            String uri = intent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syvatec.laguindiajos.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        }
        else if (action.equals("com.syvatec.laguindiajos.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
            delete(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * The receivers are unregistered first, so no replies arrive afterwards, and this includes the
     * reply to the save started below. savingFile is reset before saveCache runs, so an unfinished
     * save of the same name does not block it. The cache is nulled last, because saveCache does
     * nothing on a null cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Nothing is saved if no load has succeeded, because loadedFile is then empty.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        // Returns an empty item instead of null after onDestroy.
        return CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        if (this.cache != null) {
            return this.cache.getCacheFolder();
        }
        return "";
    }

    @Override
    public final void setListener(CacheListener cacheListener) {
        this.callback = cacheListener;
    }

    /**
     * Returns true when the file is already cached or a download was started. Returns false when
     * the cache is null, the URI is null or empty, or there is no network. Example: overwrite
     * false, the URI is cached and its file exists, so the status becomes READY, ALREADY_IN_CACHE
     * is sent and no download starts. If the file is missing, the method falls through and
     * downloads again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {

        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            if (this.cache.isCached(uri)) {
                String toPath = this.cache.getFilePath(uri);
                if (new File(toPath).exists()) {
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
        }

        // The network check comes after the cache check, so cached files are still reported while
        // offline.
        if (!NetworkState.isConnected()) {
            return false;
        }

        this.cache.setStatus(uri, CacheItem.Status.QUEUED);

        // mkdirs returns false when the folder already exists, and its result is not checked.
        File dir = new File(cache.getCacheFolder());
        dir.mkdirs();

        // A new path is generated and stored on every download, and TO_PATH is read back from the
        // cache.
        String toPath = this.cache.generateFilePath(uri);
        cache.setFilePath(uri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.syvatec.laguindiajos.extra.TO_PATH", this.cache.getFilePath(uri));
        downloadIntent.putExtra("com.syvatec.laguindiajos.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the cached copy above is skipped.
        downloadIntent.putExtra("com.syvatec.laguindiajos.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.syvatec.laguindiajos.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        return true;
    }

    /**
     * Used for saver and loader errors and for downloader errors that carry no message. The FILE
     * extra is always empty here.
     */
    final void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status goes out as its enum name, so a receiver can rebuild it with
     * CacheItem.Status.valueOf.
     */
    final void notifyStatusChange(String uri, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILE", uri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * This and the setters below drop the update silently after onDestroy.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusWithProgress(uri, progress, status);
        }
    }

    /**
     * After onDestroy the queries return false, Status.NONE or an empty string instead of failing.
     */
    @Override
    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return this.cache.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }

    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return this.cache.getFileName(uri);
        }
        return "";
    }

    @Override
    public final String generateFilePath(String uri) {
        if (cache != null) {
            return this.cache.generateFilePath(uri);
        }
        return "";
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Does nothing when the name is null or empty, when the cache is null, or when a save to the
     * same name is still running, so repeated requests collapse into one. savingFile stays set
     * until a SAVED, CANCELLED or ERROR reply for that name arrives.
     */
    final void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.savingFile)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The whole map goes to the saver as a parcelable extra, which is why the cast to
        // AudioCacheMap is needed.
        saveIntent.putExtra("com.syvatec.laguindiajos.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
        saveIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", fileName);
        this.saving = true;
        this.savingFile = fileName;
        startService(saveIntent);
    }

    /**
     * A second request for a name already loading is ignored. During a save only the latest name
     * is remembered. Example: a save to "a" is running, then loadCache("b") and loadCache("c") are
     * called, and only "c" is loaded once the save reports back.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.loadingFile)) {
            return;
        }
        // While a save runs, the load waits in queuedLoadFile; the save's reply handlers start it.
        if (this.saving) {
            this.queuedLoadFile = fileName;
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", fileName);
        this.loading = true;
        this.loadingFile = fileName;
        startService(loadIntent);
        // Clears the queue when this call is the deferred load being started, so it does not run
        // twice.
        if (fileName.equals(this.queuedLoadFile)) {
            this.queuedLoadFile = "";
        }
    }

    /**
     * Returns false when the cache is null, the URI is empty, there is no network or the item is
     * not cached. Returns true when no path is recorded, when the file is already gone (the item
     * is then marked at once), or when an asynchronous delete has been started. For that delete,
     * the outcome is reported later through the callback.
     */
    public final boolean delete(String uri) {

        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!NetworkState.isConnected() || !cache.isCached(uri)) {
            return false;
        }
        String filePath = cache.getFilePath(uri);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        if (new File(filePath).exists()) {

            DeleteFileTask.DeleteCallback deleteCallback = new DeleteFileTask.DeleteCallback() {

                @Override
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        // After deletion the entry is kept but marked not downloaded, with status
                        // READY; the guarded setters skip this once the service is destroyed.
                        AudioCacheService.this.setDownloaded(uri, false);
                        AudioCacheService.this.setStatus(uri, CacheItem.Status.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.DELETED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.TO_PATH", filePath);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // The error text comes from a string resource formatted with the file
                        // path.
                        String errorMsg = getString(R.string.unable_to_delete_file, filePath);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.ERROR_MESSAGE", errorMsg);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                }
            };

            DeleteFileTask deleteFileTask = new DeleteFileTask(deleteCallback);
            deleteFileTask.execute(filePath);
        }
        else {
            // The file is already missing, so the item is marked not downloaded and READY at once,
            // without a broadcast.
            this.cache.setDownloaded(uri, false);
            this.cache.setStatus(uri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Shared by the saver and loader receivers when their operation reports a cancel.
     */
    final void notifyCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Replies are matched to savingFile by name, so late or unrelated replies are dropped. Each
     * outcome clears the save state and then starts any deferred load. saving must be false before
     * loadCache runs, or the load would be queued again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvatec.laguindiajos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFile = "";
                    // queuedLoadFile is also cleared after the call, so a deferred load that
                    // loadCache rejects (for example because the same name is already loading) is
                    // dropped rather than retried.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.syvatec.laguindiajos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    notifyCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.syvatec.laguindiajos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    notifyError();
                    saving = false;
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Replies are matched to loadingFile by name. A successful load swaps in a new cache object,
     * so the status listener has to be attached again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFile = fileName;
                    // The loaded map replaces the in-memory one entirely. Changes made to the old
                    // map while the load ran are not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.syvatec.laguindiajos.extra.AUDIO_CACHE");
                    // A queued request for the file that just loaded is dropped, so it is not
                    // loaded again.
                    if (fileName.equals(queuedLoadFile)) {
                        queuedLoadFile = "";
                    }
                    // Same behaviour as the listener set in onCreate: broadcast first, then the
                    // client callback.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.Status status) {
                            notifyStatusChange(uri, status);
                            if (callback != null) {
                                callback.onStatusChanged(uri, status);
                            }
                        }
                    });

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    notifyCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.syvatec.laguindiajos.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.syvatec.laguindiajos.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    notifyError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Downloader replies are identified by FROM_URI. A reply is ignored when the URI is empty or
     * no longer in the cache, for example after a load has replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.syvatec.laguindiajos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (AudioCacheService.this.cache.contains(uri)) {
                        String toPath = intent.getStringExtra("com.syvatec.laguindiajos.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.TO_PATH", toPath);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // This test follows the DOWNLOADING branch without else, but the actions differ, so at
            // most one branch acts for each intent.
            if ("com.syvatec.laguindiajos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (AudioCacheService.this.cache.contains(uri)) {

                        String toPath = intent.getStringExtra("com.syvatec.laguindiajos.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so a listener
                        // reacting to that status sees the item as downloaded.
                        AudioCacheService.this.cache.setDownloaded(uri, true);
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // Autoplay travels from the original download request through the
                        // downloader and back to listeners of the DOWNLOADED broadcast.
                        boolean autoplay = intent.getBooleanExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", false);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.TO_PATH", toPath);
                        broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.syvatec.laguindiajos.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (AudioCacheService.this.cache.contains(uri)) {
                        // A cancel only changes the status and sends no AudioCache broadcast of
                        // its own.
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            }
            else if ("com.syvatec.laguindiajos.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.syvatec.laguindiajos.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (AudioCacheService.this.cache.contains(uri)) {
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.ERROR);
                        // A message from the downloader is passed on in the FILE extra of the
                        // ERROR broadcast. Without one, notifyError sends the broadcast with an
                        // empty FILE extra.
                        String errorMessage = intent.getStringExtra("com.syvatec.laguindiajos.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.syvatec.laguindiajos.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.syvatec.laguindiajos.extra.FILE", errorMessage);
                            AudioCacheService.this.sendBroadcast(broadcastIntent);
                        }
                        else {
                            notifyError();
                        }
                    }
                }
            }
        }
    }
}
