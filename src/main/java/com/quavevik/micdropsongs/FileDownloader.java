/*
 * Handles one download per intent on its worker thread. It checks the HTTP status and the
 * response's MIME type before creating the target file, copies the body to the path, and reports
 * each stage by broadcast. Every broadcast carries the source URI, so the receiver can match it to
 * its cache item. A refused type or any IOException ends in a single ERROR broadcast and no
 * DOWNLOADED.
 */
package com.quavevik.micdropsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH on a background thread, and tells
 * AudioCacheService how it goes with DOWNLOADING, DOWNLOADED and ERROR broadcasts.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // When this list is absent, no MIME type is refused.
        ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.quavevik.micdropsongs.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.quavevik.micdropsongs.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request. Codes of 400 and above become an IOException, so
            // they take the same ERROR path as network failures, with the message from
            // e.toString().
            int responseCode = connection.getResponseCode();
            if(responseCode >= 400)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            // The MIME type is the content type without its parameters, such as the charset.
            String contentType = connection.getContentType();
            // For example "text/html; charset=utf-8" gives "text/html"; a missing header gives "",
            // which is refused only if the list holds "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if(unacceptables != null && unacceptables.contains(mimeType))
            {
                broadcastError(fromURI, "Unacceptable content type: " + mimeType);
                // Returning here skips DOWNLOADING and never opens toPath, so no file is created;
                // the finally block still disconnects.
                return;
            }

            // Sent before the body is read, so receivers learn the transfer has started even
            // during a long copy.
            Intent downloading = newBroadcast("com.quavevik.micdropsongs.FileDownloader.broadcast.DOWNLOADING", fromURI);
            downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            sendBroadcast(downloading);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toPath);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
                in.close();
            }

            Intent downloaded = newBroadcast("com.quavevik.micdropsongs.FileDownloader.broadcast.DOWNLOADED", fromURI);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            // The autoplay flag is only passed through from the request, defaulting to false.
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            sendBroadcast(downloaded);
        }
        catch(IOException e)
        {
            broadcastError(fromURI, e.toString());
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
    }

    private Intent newBroadcast(String action, String fromURI)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
        return broadcastIntent;
    }

    private void broadcastError(String fromURI, String errorMessage)
    {
        Intent broadcastIntent = newBroadcast("com.quavevik.micdropsongs.FileDownloader.broadcast.ERROR", fromURI);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }
}
