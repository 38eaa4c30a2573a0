/*
 * Handles each load request off the main thread. It reads the named private file fully into
 * memory, rebuilds an AudioCacheMap from those bytes through the map's CREATOR, and broadcasts the
 * result. The filename is attached to every result, so AudioCacheService can tell which load
 * ended, whether it succeeded or failed.
 */
package com.quavevik.micdropsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap back from the app's private file EXTRA_FILENAME on a background thread,
 * then broadcasts LOADED with the map in EXTRA_AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The intent starts as LOADED and is switched to ERROR only in the catch, so the map extra
        // is attached only when parsing succeeded.
        Intent broadcastIntent = new Intent("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try
        {
            FileInputStream in = openFileInput(filename);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1)
                    data.write(buffer, 0, count);
            }
            finally
            {
                in.close();
            }
            // unmarshall leaves the read position at the end of the copied bytes; rewinding to 0
            // lets createFromParcel read the entry count first.
            parcel.unmarshall(data.toByteArray(), 0, data.size());
            parcel.setDataPosition(0);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        }
        catch(IOException | RuntimeException e)
        {
            // A missing file, or one that doesn't hold a map
            broadcastIntent.setAction("com.quavevik.micdropsongs.AudioCacheLoader.broadcast.ERROR");
        }
        finally
        {
            // recycle hands the pooled Parcel back on every path, errors included.
            parcel.recycle();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
