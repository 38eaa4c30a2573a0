/*
 * Handles each save request off the main thread. It flattens the map from the intent into a
 * Parcel, writes the raw bytes over the named private file, and broadcasts SAVED or ERROR. That
 * broadcast carries the filename but never the map.
 */
package com.quavevik.micdropsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes EXTRA_AUDIO_CACHE, in its Parcelable form, to the app's private file EXTRA_FILENAME on a
 * background thread, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = "com.quavevik.micdropsongs.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try
        {
            // Writing through writeToParcel directly makes the bytes match what AudioCacheLoader
            // passes to CREATOR.createFromParcel.
            map.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier contents of the file instead of appending to it.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try
            {
                out.write(parcel.marshall());
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            action = "com.quavevik.micdropsongs.AudioCacheSaver.broadcast.ERROR";
        }
        finally
        {
            parcel.recycle();
        }
        // Every broadcast carries the filename, so the receiver can match it to the save it asked
        // for.
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
