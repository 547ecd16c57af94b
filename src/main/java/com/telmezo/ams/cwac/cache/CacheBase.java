package com.telmezo.ams.cwac.cache;

import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory cache of at most maxSize entries, least recently used first out, over an optional disk
 * cache directory. The disk part is the subclass's: this class only clears out, once at creation,
 * the files the disk cache policy rejects.
 *
 * @param <K>
 *            Type of key
 * @param <V>
 *            Type of cached value
 */
public class CacheBase<K, V>
{
    private static final String TAG = "CacheBase";

    /**
     * Status of a key held in memory.
     */
    private static final int STATUS_IN_MEMORY = 1;
    /**
     * Status of a key not held in memory. Subclasses may refine it (for example to "on disk").
     */
    private static final int STATUS_NOT_CACHED = 3;

    /**
     * Decides which files of the disk cache are thrown away when the cache is created.
     */
    public interface DiskCachePolicy
    {
        /**
         * @return true to delete the file
         */
        boolean eject(File _cachedFile);
    }

    private final File cacheRoot;
    private int maxSize;

    /**
     * Access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<K, V> cache = new LinkedHashMap<K, V>(16, 0.75f, true);

    /**
     * @param _cacheRoot
     *            directory of the disk cache (created if missing), or null for memory only
     * @param _diskCachePolicy
     *            which disk files to delete now, or null to keep them all
     * @param _maxSize
     *            most entries kept in memory
     */
    public CacheBase(File _cacheRoot, DiskCachePolicy _diskCachePolicy, int _maxSize)
    {
        cacheRoot = _cacheRoot;
        maxSize = _maxSize;

        if (cacheRoot != null) {
            if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
                Log.w(TAG, "Could not create cache directory " + cacheRoot);
            }
            if (_diskCachePolicy != null) {
                ejectFiles(cacheRoot, _diskCachePolicy);
            }
        }
    }

    /**
     * Deletes, on a background thread, the plain files of the directory that the policy rejects.
     */
    private static void ejectFiles(final File _root, final DiskCachePolicy _policy)
    {
        Thread cleaner = new Thread("CacheBase cleaner")
        {
            @Override
            public void run()
            {
                File[] files = _root.listFiles();
                if (files == null) {
                    return;
                }
                for (File f : files) {
                    try {
                        if (f.isFile() && _policy.eject(f) && !f.delete()) {
                            Log.w(TAG, "Could not delete cached file " + f);
                        }
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Disk cache policy failed for " + f, e);
                    }
                }
            }
        };
        cleaner.setDaemon(true);
        cleaner.start();
    }

    public File getCacheRoot()
    {
        return cacheRoot;
    }

    /**
     * The value kept in memory for the key, or null. A hit makes the entry the most recently used.
     */
    public synchronized V get(K _key)
    {
        return cache.get(_key);
    }

    /**
     * Keeps the value in memory, then drops the least recently used entries past maxSize. A null
     * value removes the key instead.
     */
    public synchronized void put(K _key, V _value)
    {
        if (_value == null) {
            remove(_key);
            return;
        }
        cache.put(_key, _value);
        shrinkToMaxSize();
    }

    /**
     * Drops the key from memory.
     *
     * @return the value that was kept, or null
     */
    public synchronized V remove(K _key)
    {
        return cache.remove(_key);
    }

    /**
     * 1 when the key is held in memory, else 3.
     */
    public synchronized int getStatus(K _key)
    {
        return cache.containsKey(_key) ? STATUS_IN_MEMORY : STATUS_NOT_CACHED;
    }

    /**
     * Read-only view of the memory cache; iterating it needs a lock on this cache.
     */
    public Map<K, V> getCache()
    {
        return Collections.unmodifiableMap(cache);
    }

    public synchronized void setMaxSize(int _maxSize)
    {
        maxSize = _maxSize;
    }

    /**
     * Removes least recently used entries, each through remove(K) so that subclasses can free
     * them, until at most maxSize are left.
     */
    public synchronized void shrinkToMaxSize()
    {
        while (cache.size() > maxSize && cache.size() > 0) {
            Iterator<K> eldest = cache.keySet().iterator();
            K key = eldest.next();
            int before = cache.size();
            remove(key);
            if (cache.size() == before) {
                // A subclass that kept the entry would make this loop endless.
                cache.remove(key);
            }
        }
    }
}
