package com.tornetor.naturesounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache, keyed by the sound's uri.
 * <p></p>
 * It holds at most capacity items: past that the least recently used item is dropped, its
 * downloaded file deleted and removalListener told.
 * <p></p>
 * Its file, in the app's private files, is a JSON array of the items, least recently used first.
 */
public class AudioCacheMap
{
    public interface FileRemovalListener
    {
        void onRemoved(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileRemovalListener removalListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if (size() <= capacity)
            {
                return false;
            }
            CacheItem item = eldest.getValue();
            if (item.flag && item.path.length() > 0)
            {
                File file = new File(item.path);
                boolean deleted = file.delete() || !file.exists();
                FileRemovalListener listener = removalListener;
                if (listener != null)
                {
                    listener.onRemoved(eldest.getKey(), item.path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileRemovalListener removalListener)
    {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /**
     * Reads the map saved in a file of the app's private files. A missing file throws
     * FileNotFoundException, an unreadable one IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try
        {
            JSONArray array = new JSONArray(StorageUtils.readPrivateFile(context, filename));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.item(o.getString("key"));
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.flag = o.getBoolean("flag");
                item.path = o.getString("path");
                item.value = o.getInt("value");
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }

    final void write(Context context, String filename) throws IOException
    {
        JSONArray array = new JSONArray();
        synchronized (this)
        {
            try
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                            .put("flag", item.flag).put("path", item.path).put("value", item.value));
                }
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }
        StorageUtils.writePrivateFile(context, filename, array.toString());
    }

    /**
     * The item of key, added if the map does not hold it
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void setStatus(String key, CacheItem item, CacheItem.Status status)
    {
        if (item.status != status)
        {
            item.status = status;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public final synchronized void setItemValue(String key, int value)
    {
        item(key).value = value;
    }

    public final synchronized void setItemValue(String key, int value, CacheItem.Status status)
    {
        CacheItem item = item(key);
        item.value = value;
        setStatus(key, item, status);
    }

    public final synchronized void setItemState(String key, CacheItem.Status status)
    {
        setStatus(key, item(key), status);
    }

    public final synchronized void setItemFlag(String key, boolean flag)
    {
        item(key).flag = flag;
    }

    public final synchronized void setItemPath(String key, String path)
    {
        item(key).path = path;
    }

    /**
     * CacheItem.empty() for a key the map does not hold
     */
    public final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized boolean containsItem(String key)
    {
        return items.containsKey(key);
    }

    public final boolean isItemFlagged(String key)
    {
        return getItem(key).flag;
    }

    public final String getItemPath(String key)
    {
        return getItem(key).path;
    }

    public final String getItemFilename(String key)
    {
        return new File(getItemPath(key)).getName();
    }

    /**
     * A path in getDirectory() named after the file name of the uri
     */
    public final String makeItemPath(String key)
    {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /**
     * The folder on external storage that holds the downloaded files
     */
    public final String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "NatureSounds").getPath();
    }

    /**
     * Puts copies of the other map's items into this one, replacing items of the same key
     */
    public final void copy(AudioCacheMap other)
    {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.status = item.status;
                copy.flag = item.flag;
                copy.path = item.path;
                copy.value = item.value;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }
}
