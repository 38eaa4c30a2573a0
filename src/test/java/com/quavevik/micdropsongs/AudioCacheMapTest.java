/*
 * Exercises AudioCacheMap on its own under Robolectric, which supplies Parcel and MimeTypeMap. It
 * covers lookups of unknown URIs, entry creation by setters, the listener's change-only events,
 * path generation, and the parcel round trip that saving relies on.
 */
package com.quavevik.micdropsongs;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's rules that the service's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void settersAddEntriesAndMissingOnesAnswerEmpty()
    {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.containsItem("http://a/1.mp3"));
        // None of these reads adds an entry; each answers with CacheItem.empty()'s defaults.
        assertEquals(CacheItem.Status.NONE, map.getStatus("http://a/1.mp3"));
        assertEquals("", map.getFilePath("http://a/1.mp3"));
        assertEquals("", map.getTempPath("http://a/1.mp3"));
        assertFalse(map.isCached("http://a/1.mp3"));

        // Even a setter that touches only progress creates the entry.
        map.setProgress("http://a/1.mp3", 5);
        assertTrue(map.containsItem("http://a/1.mp3"));
        map.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        assertTrue(map.containsItem("http://a/2.mp3"));
    }

    @Test
    public void cachedNeedsTheDownloadedFlag()
    {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("http://a/1.mp3", "/x/1.mp3");
        map.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
        // A stored path and a DOWNLOADED status are not enough; isCached reads only the downloaded
        // flag.
        assertFalse(map.isCached("http://a/1.mp3"));
        map.setDownloaded("http://a/1.mp3", true);
        assertTrue(map.isCached("http://a/1.mp3"));
    }

    @Test
    public void listenerHearsOnlyChanges()
    {
        AudioCacheMap map = new AudioCacheMap();
        final List<CacheItem.Status> heard = new ArrayList<CacheItem.Status>();
        map.setListener((uri, status) -> heard.add(status));
        map.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        // The repeated QUEUED is dropped, so the list ends with two events, not three.
        map.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        map.setStatusWithProgress("http://a/1.mp3", 50, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING), heard);
    }

    @Test
    public void generatedPathIsStableInTheCacheDirectoryAndKeepsTheExtension()
    {
        AudioCacheMap map = new AudioCacheMap();
        String path = map.generatePath("http://a/song.mp3");
        // The same URI gives the same path on every call; a different host gives a different name.
        assertEquals(path, map.generatePath("http://a/song.mp3"));
        assertNotEquals(path, map.generatePath("http://b/song.mp3"));
        assertTrue(path.startsWith(map.getCacheDirectory() + "/"));
        // The extension comes from the URI, here ".mp3".
        assertTrue(path.endsWith(".mp3"));
    }

    @Test
    public void parcelKeepsEveryItem()
    {
        AudioCacheMap map = new AudioCacheMap();
        // This entry has a path and the flag but no status set, so it travels with NONE.
        map.setFilePath("http://a/1.mp3", "/x/1.mp3");
        map.setDownloaded("http://a/1.mp3", true);
        map.setStatusWithProgress("http://a/2.mp3", 40, CacheItem.Status.DOWNLOADING);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding is needed because after writing, the position sits at the end of the data.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(copy.isCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", copy.getFilePath("http://a/1.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADING, copy.getStatus("http://a/2.mp3"));
        assertEquals(40, copy.getItem("http://a/2.mp3").progress);
        assertFalse(copy.isCached("http://a/2.mp3"));
    }
}
