/*
 * Caches bitmaps by string key behind soft references, so the garbage collector may reclaim them
 * under memory pressure. Each reference is registered with one shared queue, and put and clear
 * drain that queue first to drop map entries whose bitmap was already collected. The single
 * instance is created eagerly and returned by getInstance.
 */
package com.garrevan.base.util;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * <ul>
 * <li>说明:图片缓存工具类</li>
 * </ul>
 */
public class BitmapCache
{
    private static BitmapCache instance = new BitmapCache();;

    private BitmapCache()
    {
    }

    public static BitmapCache getInstance()
    {
        return instance;
    }

    /**
     * Maps each key to the soft reference holding its bitmap; Hashtable synchronizes each
     * individual call.
     */
    private Hashtable<String, BitmapReference> bitmapMap = new Hashtable<String, BitmapReference>();
    private ReferenceQueue<Bitmap> referenceQueue        = new ReferenceQueue<Bitmap>();;

    public void put(Bitmap bitmap, String key)
    {
        expungeStaleEntries();
        BitmapReference srf = new BitmapReference(bitmap, referenceQueue, key);
        bitmapMap.put(key, srf);
    }

    /**
     * Returns null both when the key is absent and when the collector has already cleared the
     * bitmap; stale entries are not drained here.
     */
    public Bitmap get2(String key)
    {
        return bitmapMap.containsKey(key) ? bitmapMap.get(key).get() : null;
    }

    // 移除已被回收的图片对应的缓存项
    private void expungeStaleEntries()
    {
        BitmapReference ref;
        while ((ref = (BitmapReference) referenceQueue.poll()) != null)
        {
            bitmapMap.remove(ref.key);
        }
    }

    public void remove(String key)
    {
        if (bitmapMap.containsKey(key))
        {
            bitmapMap.remove(key);
        }
    }

    public void clear()
    {
        expungeStaleEntries();
        bitmapMap.clear();
        System.gc();
        System.runFinalization();
    }

    /**
     * Carries its key so that an entry polled from the reference queue can be matched back to its
     * map slot.
     */
    private class BitmapReference extends SoftReference<Bitmap>
    {
        public BitmapReference(Bitmap bitmap, ReferenceQueue<Bitmap> queue,
                String key)
        {
            super(bitmap, queue);
            this.key = key;
        }

        private String key;

    }
}
