/*
 * Holds one mutable CacheItem per URI string and implements CacheStore over that HashMap. Readers
 * answer a missing URI with a fresh empty item without adding it, while every setter goes through
 * item() and so creates the entry. The Parcelable form is the byte format AudioCacheSaver writes
 * and AudioCacheLoader reads back, so writeToParcel and CREATOR must keep the same field order.
 */
package com.quavevik.micdropsongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by URI. A setter called on a URI the map lacks adds its entry. Every item
 * goes through the parcel; the listener does not.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private ChangeListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Get-or-create, and the only way entries are added; used by the setters and by
     * createFromParcel.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if(item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // The empty item is a new object on each call, so writing to it changes nothing in the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri)
    {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri)
    {
        return getItem(uri).filePath;
    }

    @Override
    public String getTempPath(String uri)
    {
        String filePath = getFilePath(uri);
        // For example a stored "/x/1.mp3" gives "/x/1.mp3.tmp"; with no path stored the answer is
        // "" rather than ".tmp".
        return filePath.length() > 0 ? filePath + ".tmp" : "";
    }

    /**
     * A file in the cache directory named from the URI, keeping the URI's extension.
     */
    @Override
    public String generatePath(String uri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // nameUUIDFromBytes is deterministic, so the same URI yields the same file name on every
        // call and every run.
        String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        return getCacheDirectory() + "/" + name + (extension.length() > 0 ? "." + extension : "");
    }

    @Override
    public String getCacheDirectory()
    {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.quavevik.micdropsongs/cache";
    }

    @Override
    public void setListener(ChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item = item(uri);
        // Setting the status an item already has does nothing, so the listener hears each change
        // once.
        if(item.status != status)
        {
            item.status = status;
            if(listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setStatusWithProgress(String uri, int progress, CacheItem.Status status)
    {
        // Progress is stored before the status, so a listener that reads the item on the status
        // event sees the new progress.
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    @Override
    public void setFilePath(String uri, String filePath)
    {
        item(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded)
    {
        item(uri).downloaded = downloaded;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Layout: the entry count, then for each entry its key, status name, progress, file path,
        // and the downloaded flag as 0 or 1.
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The status is stored by name, so reordering the Status constants keeps saved files
            // readable, but renaming one makes valueOf throw during loading.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap();
            int size = source.readInt();
            for(int i = 0; i < size; i++)
            {
                // Reads must mirror writeToParcel's order exactly; the listener is never written,
                // so a rebuilt map has none until setListener is called.
                CacheItem item = map.item(source.readString());
                item.status = CacheItem.Status.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
