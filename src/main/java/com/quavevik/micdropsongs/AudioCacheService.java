/*
 * Keeps a map of audio cache items keyed by source URI, answers CacheStore queries by forwarding
 * them to that map, and hands the slow work off to other services: FileDownloader for downloads,
 * AudioCacheSaver for saving the map and AudioCacheLoader for loading it. Those services report
 * back through app-private broadcasts. Three inner receivers turn those broadcasts into map
 * updates and send them on under this service's own BROADCAST_ action names. The receivers and
 * methods share cacheMap, the saving and loading flags with their file names, and pendingFileName.
 * A load asked for while a save runs is parked in pendingFileName and started once the saver
 * reports back. onCreate must register the receivers before any result arrives; onDestroy
 * unregisters them, queues a save of cacheFileName and then drops the map.
 */
package com.quavevik.micdropsongs;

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
 * Each CacheStore method forwards to cacheMap and first checks it for null, which it is after
 * onDestroy. In that case queries return CacheItem.empty(), Status.NONE, false or "", and setters
 * do nothing.
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Handles FileDownloader results only for a non-empty URI that cacheMap already contains;
	 * broadcasts for any other URI are ignored. Registered by onCreate.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// The status is recorded, then the event is sent again as BROADCAST_DOWNLOADING with
			// the same URI and target path, so listeners only need this service's action names.
			if("com.quavevik.micdropsongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromURI != null && fromURI.length() > 0 && cacheMap.containsItem(fromURI))
				{
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
					broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
					sendBroadcast(broadcastIntent);
				}
			}
			if("com.quavevik.micdropsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromURI != null && fromURI.length() > 0 && cacheMap.containsItem(fromURI))
				{
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Marks the item as downloaded as well as giving it DOWNLOADED status, then
					// announces BROADCAST_DOWNLOADED.
					cacheMap.setDownloaded(fromURI, true);
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
					// Autoplay defaults to false when the broadcast lacks the extra; startDownload
					// puts the caller's flag on the FileDownloader intent.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromURI, toPath, autoplay);
				}
			}
			else if("com.quavevik.micdropsongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromURI != null && fromURI.length() > 0 && cacheMap.containsItem(fromURI))
				{
					// A cancelled download only changes the status; nothing is sent on from here.
					cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
				}
			}
			else if("com.quavevik.micdropsongs.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromURI != null && fromURI.length() > 0 && cacheMap.containsItem(fromURI))
				{
                    // When a non-empty message is supplied, it goes out under EXTRA_FILE in
                    // BROADCAST_ERROR. Otherwise broadcastError sends an empty EXTRA_FILE.
                    cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null && errorMessage.length() > 0)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
    /**
     * Null until onCreate registers it and again after onDestroy unregisters it; the null check in
     * onCreate keeps it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reacts only to the save whose filename matches savingFileName. Every outcome (saved,
     * cancelled or error) clears the saving state and then starts any load parked in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.quavevik.micdropsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A result for another file is ignored. For example, if saveCache("b") replaced
                // savingFileName while "a" was still saving, the SAVED broadcast for "a" leaves
                // saving true until "b" reports.
                if(filename != null && filename.equals(savingFileName))
                {
                    broadcastSaved(filename);
                    // Reset status
                    saving = false;
                    savingFileName = "";
                    // Load the pending cache
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // saving was cleared just above; if it were still true, loadCache would
                        // only put the name back into pendingFileName and the load would never
                        // start.
                        loadCache(pendingFileName);
                        // loadCache clears pendingFileName itself when it starts that file. This
                        // line matters when loadCache returns early, for example because the same
                        // file is already loading, so the parked request is dropped rather than
                        // kept.
                        pendingFileName = "";
                    }
                }
            }
            else if("com.quavevik.micdropsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName))
                {
                    // Save and load cancellations both go out as BROADCAST_CANCELLED carrying only
                    // the filename.
                    broadcastCancelled(filename);
                    // Reset status
                    saving = false;
                    savingFileName = "";
                    // Load the pending cache
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.quavevik.micdropsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName))
                {
                    // The generic error broadcast carries an empty EXTRA_FILE, so it does not say
                    // which file failed.
                    broadcastError();
                    // Reset status
                    saving = false;
                    savingFileName = "";
                    // Load the pending cache
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from saveCache until the saver receiver hears back about savingFileName; while it is
     * true, loadCache parks requests instead of starting them.
     */
    private boolean saving;
    /**
     * Holds the file being saved; saveCache skips a second save of this same name while it is set.
     */
    private String savingFileName;

    /**
     * Handles AudioCacheLoader results for the file named in loadingFileName only. A successful
     * load replaces cacheMap entirely with the map carried in the broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFileName))
                {
                    // This becomes the file that onDestroy saves back to.
                    cacheFileName = filename;
                    // The previous map object, and the listener attached to it, are dropped here.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Clear this if it's the one we just loaded
                    if(cacheFileName.equals(pendingFileName))
                        pendingFileName = "";
                    // The new map gets the same listener wiring as onCreate sets up, so its status
                    // changes are still broadcast and passed on to the external listener.
                    cacheMap.setListener(new CacheStore.ChangeListener()
                    {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status status)
                        {
                            broadcastStatusChange(uri, status);
                            if(listener != null)
                            {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    // Sent only after the new map is in place and wired, so a receiver reacting to
                    // LOADED can query this service and see the loaded items.
                    broadcastLoaded(filename);
                    // Reset status
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFileName))
                {
                    // On cancel or error, cacheMap and cacheFileName keep their earlier values;
                    // only the loading state is reset.
                    broadcastCancelled(filename);
                    // Reset status
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    // Reset status
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * True from loadCache's startService call until the loader receiver hears back about
     * loadingFileName.
     */
    private boolean loading;
    /**
     * Holds the file being loaded; loadCache ignores another request for this same name while it
     * is set.
     */
    private String loadingFileName;

	/**
	 * A single external listener; setListener replaces it. It is called after each status
	 * broadcast.
	 */
	private CacheStore.ChangeListener listener;
    private final Handler handler = new Handler();

    /**
     * Starts empty and is set only by a successful load. saveCache returns at once for an empty
     * name, so onDestroy saves nothing unless a load has succeeded.
     */
    String cacheFileName = "";
    /**
     * Holds at most one parked load. If loads of "a" and then "b" are asked for during one save,
     * only "b" runs.
     */
    String pendingFileName = "";

    /**
     * Declared as CacheStore, but saveCache casts it to AudioCacheMap to put it in an intent, so
     * it must stay an AudioCacheMap at runtime.
     */
    CacheStore cacheMap = new AudioCacheMap();

    @Override
    public final CacheItem getItem(String uri)
    {
        // With no map, callers get CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String uri)
    {
        return cacheMap != null && cacheMap.containsItem(uri);
    }

    @Override
    public final boolean isCached(String uri)
    {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    @Override
    public final CacheItem.Status getStatus(String uri)
    {
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String uri)
    {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri)
    {
        return cacheMap != null ? cacheMap.getTempPath(uri) : "";
    }

    @Override
    public final String generatePath(String uri)
    {
        return cacheMap != null ? cacheMap.generatePath(uri) : "";
    }

    @Override
    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

	@Override
	public final void setListener(CacheStore.ChangeListener listener)
	{
		// Only stores the reference. The map listeners set in onCreate and on load read this field
		// each time, so a new listener takes effect at once.
		this.listener = listener;
	}

	@Override
	public final void setStatus(String uri, CacheItem.Status status)
	{
		if(cacheMap != null)
            cacheMap.setStatus(uri, status);
	}

    @Override
    public final void setStatusWithProgress(String uri, int progress, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatusWithProgress(uri, progress, status);
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

	@Override
	public final void setFilePath(String uri, String filePath)
	{
        if(cacheMap != null)
            cacheMap.setFilePath(uri, filePath);
	}

    @Override
    public final void setDownloaded(String uri, boolean downloaded)
    {
        if(cacheMap != null)
            cacheMap.setDownloaded(uri, downloaded);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands bound clients a LocalBinder holding this service instance, so they can call the
        // CacheStore methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true requests onRebind for later bindings
        return true;
    }

    @Override
    public void onCreate()
    {
        // A null map, or the AudioCacheMap.EMPTY instance, is replaced with a new map before the
        // listener is attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();
        // Each status change in the map becomes a BROADCAST_STATUS_CHANGE and is then passed to
        // the external listener, if one is set.
        cacheMap.setListener(new ChangeListener()
        {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status)
            {
                broadcastStatusChange(uri, status);
                if(listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });

        // Each receiver is registered only while its field is null; onDestroy nulls the fields
        // after unregistering.
        if(downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavevik.micdropsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quavevik.micdropsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quavevik.micdropsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quavevik.micdropsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavevik.micdropsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.quavevik.micdropsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.quavevik.micdropsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, intentFilter);
                // The saving state starts cleared whenever the saver receiver is newly registered.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, intentFilter);
                // The loading state starts cleared whenever the loader receiver is newly
                // registered.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On TIRAMISU and later, the three-argument form with RECEIVER_NOT_EXPORTED is used, so other
     * apps cannot deliver these actions to the receiver. Earlier versions have no such flag and
     * use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. Save and load fall back to DEFAULT_FILENAME when no
        // filename extra is given; an action that matches none of the branches does nothing.
        String action = intent.getAction();
        if(action.equals(ACTION_START))
        {
            // Nothing to do, the service is just started
		}
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0)
                filename = DEFAULT_FILENAME;
            saveCache(filename);
        }
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0)
                filename = DEFAULT_FILENAME;
            loadCache(filename);
        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            // The overwrite flag only decides whether startDownload skips its check for an already
            // cached file.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            startDownload(fromURI, overwrite, autoplay);
        }
        else if(action.equals(ACTION_DELETE))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteAudio(fromURI);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to run this
        // command again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Unregister the receivers
        if(downloaderReceiver != null)
        {
            // Unregistering first means results from the saver, loader or downloader that arrive
            // later no longer reach this instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here keeps the saveCache call below from being skipped by
            // its same-file guard, even if a save of that file was already running.
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save the cache
        saveCache(cacheFileName);

        // The map is detached and nulled only after saveCache has put it on the saver intent;
        // saveCache does nothing once cacheMap is null.
        if(cacheMap != null)
            cacheMap.setListener(null);
        cacheMap = null;
	}

    /**
     * Start the download in a background service.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay)
    {
        // Returns true when the file is already cached or a download was started. Returns false
        // for a null map, a null or empty URI, or no network connection.
        if(cacheMap != null && uri != null && uri.length() > 0)
        {
            // Check to see whether we don't need to
            if(!overwrite && cacheMap.isCached(uri))
            {
                String toPath = cacheMap.getFilePath(uri);
                // Being marked cached is not enough: the file must also exist on disk. If it is
                // missing, the code falls through and downloads it again.
                if(new File(toPath).exists())
                {
                    // Setting READY and broadcasting ALREADY_IN_CACHE with the autoplay flag lets
                    // the caller play the existing file without waiting for a download.
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }

            // Don't try to download unless we're connected
            if(!NetworkUtils.isConnected())
            {
                // When offline, the item's status is left unchanged.
                return false;
            }

            // QUEUED covers the gap until FileDownloader reports DOWNLOADING.
            cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
            String cacheDirectory = cacheMap.getCacheDirectory();
            // The cache directory is created before the path inside it is handed to the
            // downloader; the result of mkdirs is not checked.
            new File(cacheDirectory).mkdirs();
            // A fresh path is generated and stored on each call, so a forced re-download may point
            // the item at a new file.
            String toPath = cacheMap.generatePath(uri);
            cacheMap.setFilePath(uri, toPath);
            // startService with intent
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
            intent.putExtra("com.quavevik.micdropsongs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // FileDownloader is always told overwrite is false; the caller's flag was already used
            // for the cache check above.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptables = new ArrayList<String>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.quavevik.micdropsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(intent);
            return true;
        }
        return false;
    }

	/**
	 * Saves the cache to the given file in a background service.
	 */
	final void saveCache(final String filename)
	{
        // Returns without saving for an empty name, a null map, or a name that is already being
        // saved. A different name replaces savingFileName, so only the newest save's result is
        // handled.
        if(filename == null || filename.length() <= 0)
            return;
        if(cacheMap == null)
            return;
        if(filename.equals(savingFileName))
            return;
        // startService with intent
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast fails with a ClassCastException if cacheMap is some other CacheStore
        // implementation.
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set status
        saving = true;
        // The flag and name are set before startService, so a quick result broadcast finds them
        // already in place.
        savingFileName = filename;
        startService(intent);
	}

	/**
	 * Tries to load the cache from a serialized file.
	 */
	final void loadCache(final String filename)
	{
		if(filename == null || filename.length() <= 0)
			return;
		if(cacheMap == null)
			return;
        // A request for the file already loading is dropped, and so is one arriving while cacheMap
        // is null.
        if(filename.equals(loadingFileName))
            return;
        // While a save runs, the load waits in pendingFileName; the saver receiver starts it.
        if(saving)
        {
            pendingFileName = filename;
            return;
        }
        // startService with intent
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set status
        loading = true;
        // The file name is recorded before startService so the loader receiver can match the
        // LOADED broadcast to this request.
        loadingFileName = filename;
        startService(intent);
        // Covers the call made from the saver receiver: once the parked file has started, it is no
        // longer pending.
        if(filename.equals(pendingFileName))
            pendingFileName = "";
	}

    /**
     * Deletes the cached audio file of the given uri.
     */
    public final boolean deleteAudio(final String uri)
    {
        // Returns false for a null map, an empty URI, no network connection, or a URI that is not
        // cached. Returns true for a cached URI even when its file path is empty and nothing is
        // deleted.
        if(cacheMap == null || uri == null || uri.length() <= 0 || !NetworkUtils.isConnected())
            return false;
        // Remove audio
        if(cacheMap.isCached(uri))
        {
            final String filePath = cacheMap.getFilePath(uri);
            if(filePath != null && filePath.length() > 0)
            {
                if(new File(filePath).exists())
                {
                    // The deletion runs in DeleteFileTask, and the callback comes later. It uses
                    // this service's setDownloaded and setStatus, which check cacheMap for null,
                    // so the callback does nothing to the map if the service has been destroyed by
                    // then.
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean success)
                        {
                            if(success)
                            {
                                setDownloaded(uri, false);
                                setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filePath);
                            }
                            else
                            {
                                broadcastDeletionError(uri, filePath);
                            }
                        }
                    }).execute(filePath);
                }
                else
                {
                    // If the file is already gone, the flags are reset directly and nothing is
                    // broadcast.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent with an empty EXTRA_FILE, so listeners cannot tell which operation failed.
		broadcastIntent.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcastIntent);
	}

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Used for both save and load cancellations, which are told apart only by the filename.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(final String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

	final void broadcastStatusChange(final String from_uri, final CacheItem.Status status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name(), which Status.valueOf turns back into
		// the constant; the URI travels under EXTRA_FILE.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILE, from_uri);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(final String from_uri, final String to_path, final boolean autoplay)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, from_uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, to_path);
		broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcastIntent);
	}

    final void broadcastDeleted(final String from_uri, final String to_path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from_uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to_path);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDeletionError(final String from_uri, final String to_path)
    {
        // Builds a localized message from the string resource with the file path filled in. It is
        // sent in EXTRA_ERROR_MESSAGE, with the URI in EXTRA_FILE.
        String errorMessage = getString(R.string.unable_to_delete_file, to_path);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, from_uri);
        sendBroadcast(broadcastIntent);
    }

	/**
	 * Action names this service broadcasts; the matching receivers need CATEGORY_DEFAULT in their
	 * filters because every outgoing intent adds it.
	 */
	public final static String BROADCAST_DELETED = "com.quavevik.micdropsongs.AudioCache.broadcast.DELETED";

	public final static String BROADCAST_ALREADY_IN_CACHE = "com.quavevik.micdropsongs.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String EXTRA_AUTOPLAY = "com.quavevik.micdropsongs.extra.AUTOPLAY";
	public final static String EXTRA_ERROR_MESSAGE = "com.quavevik.micdropsongs.extra.ERROR_MESSAGE";

    public final static String BROADCAST_LOADED = "com.quavevik.micdropsongs.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_SAVED = "com.quavevik.micdropsongs.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_CANCELLED = "com.quavevik.micdropsongs.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.quavevik.micdropsongs.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_DOWNLOADING = "com.quavevik.micdropsongs.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.quavevik.micdropsongs.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_STATUS_CHANGE = "com.quavevik.micdropsongs.AudioCache.broadcast.STATUS_CHANGE";
	public final static String EXTRA_FILENAME = "com.quavevik.micdropsongs.extra.FILENAME";
	public final static String EXTRA_FILE = "com.quavevik.micdropsongs.extra.FILE";
    public final static String EXTRA_FROM_URI = "com.quavevik.micdropsongs.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.quavevik.micdropsongs.extra.TO_PATH";
	public final static String EXTRA_STATUS = "com.quavevik.micdropsongs.extra.STATUS";
	public final static String EXTRA_OVERWRITE = "com.quavevik.micdropsongs.extra.OVERWRITE";
	public final static String EXTRA_AUDIO_CACHE = "com.quavevik.micdropsongs.extra.AUDIO_CACHE";

	/**
	 * Used by onStartCommand when a save or load intent names no file.
	 */
	public final static String DEFAULT_FILENAME = "com.quavevik.micdropsongs_cache.dat";

	/**
	 * Actions that onStartCommand compares against the incoming intent's action.
	 */
	public final static String ACTION_SAVE_CACHE = "com.quavevik.micdropsongs.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.quavevik.micdropsongs.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_DOWNLOAD = "com.quavevik.micdropsongs.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.quavevik.micdropsongs.AudioCache.action.DELETE";
	public final static String ACTION_START = "com.quavevik.micdropsongs.AudioCache.action.START";
    public final static String ACTION_SET_ITEM = "com.quavevik.micdropsongs.AudioCache.action.SET_ITEM";
}
