package com.tornetor.naturesounds;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageUtils
{
    /**
     * External storage is mounted and can be written
     */
    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads a file of the app's private files as UTF-8 text. A missing file throws
     * FileNotFoundException.
     */
    static String readPrivateFile(Context context, String filename) throws IOException
    {
        try (InputStream in = context.openFileInput(filename))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Writes text as UTF-8 to a file of the app's private files, replacing what it held
     */
    static void writePrivateFile(Context context, String filename, String text) throws IOException
    {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
