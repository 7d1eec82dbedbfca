/*
 * Downloads one HTTP resource per queued request into a local file and reports each stage as a
 * local broadcast built by reply. A request moves through DOWNLOADING, then the response-code and
 * content-type checks, then streaming with PROGRESS reports, and ends with DOWNLOADED or ERROR.
 * Requests run one at a time on the service's worker thread.
 */
package com.tornetor.naturesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH
 * <p></p>
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED or ERROR
 * (ERROR_MESSAGE), each with the extras of the request
 */
public class FileDownloader extends IntentService
{
    /**
     * Minimum number of bytes between two PROGRESS broadcasts: 65,536.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
        {
            return;
        }
        final String uri = request.getStringExtra("com.tornetor.naturesounds.extra.FROM_URI");
        final File file = new File(request.getStringExtra("com.tornetor.naturesounds.extra.TO_PATH"));
        broadcast(reply(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("com.tornetor.naturesounds.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code other than 200 ends the request here, before the output file is opened, so
            // an existing file at TO_PATH is left untouched; the finally block still disconnects.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.tornetor.naturesounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before an exact, case-sensitive comparison, so "audio/mpeg;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                broadcastError(request, "Not accepted: " + type);
                return;
            }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            final long total = connection.getContentLength();
            long done = 0;
            // Starting one step below zero makes the first chunk report at once: after an
            // 8,192-byte read, 8,192 - (-65,536) >= 65,536, so reported becomes 8,192 and the next
            // report waits until done reaches 73,728.
            long reported = -PROGRESS_STEP;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP)
                    {
                        reported = done;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra("com.tornetor.naturesounds.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.tornetor.naturesounds.extra.TOTAL_BYTES", total);
                        broadcast(progress);
                    }
                }
            }
            // Sent after try-with-resources has closed the output stream, so receivers see a
            // complete, closed file.
            broadcast(reply(request, "DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Removes a partly written file so a failed download leaves nothing behind at TO_PATH.
            file.delete();
            broadcastError(request, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Prefixes what with this class's broadcast namespace.
     */
    private static Intent reply(Intent request, String what)
    {
        return AudioCacheService.reply(request, "com.tornetor.naturesounds.FileDownloader.broadcast." + what);
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = reply(request, "ERROR");
        intent.putExtra("com.tornetor.naturesounds.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
