// Stand-in for cz.fhucho.android.util.SimpleDiskCache (no registry serves it), written from the app's calls
// (CacheManager) and handing the storage on to the real com.jakewharton:disklrucache: entry value 0 holds the
// bytes, value 1 the serialized metadata map.
package cz.fhucho.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Each entry is stored as two DiskLruCache values, the image bytes and a serialized metadata map.
 * Keys reach DiskLruCache unchanged in this stub, so they must fit its lowercase key pattern. The
 * library instead hashes keys first, so any string works there.
 */
public class SimpleDiskCache {
    private final DiskLruCache cache;

    private SimpleDiskCache(File dir, int appVersion, long maxSize) throws IOException {
        cache = DiskLruCache.open(dir, appVersion, 2, maxSize);
    }

    /**
     * Opening the same directory twice works in this stub, unlike the library, which throws
     * IllegalStateException.
     */
    public static synchronized SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
        return new SimpleDiskCache(dir, appVersion, maxSize);
    }

    /** The entry, or null when the key is absent. */
    public BitmapEntry getBitmap(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) return null;
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
            return new BitmapEntry(bitmap, readMetadata(snapshot.getInputStream(1)));
        } finally {
            snapshot.close();
        }
    }

    public boolean contains(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) return false;
        snapshot.close();
        return true;
    }

    public void put(String key, InputStream is, Map<String, Serializable> metadata) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        if (editor == null) throw new IOException("entry is being edited: " + key);
        try {
            OutputStream out = editor.newOutputStream(0);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
            out.close();
            ObjectOutputStream meta = new ObjectOutputStream(editor.newOutputStream(1));
            meta.writeObject(new HashMap<String, Serializable>(metadata));
            meta.close();
            editor.commit();
        } catch (IOException e) {
            editor.abort();
            throw e;
        } finally {
            is.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Serializable> readMetadata(InputStream in) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(in);
        try {
            return (Map<String, Serializable>) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            ois.close();
        }
    }

    public static class BitmapEntry {
        private final Bitmap bitmap;
        private final Map<String, Serializable> metadata;

        public BitmapEntry(Bitmap bitmap, Map<String, Serializable> metadata) {
            this.bitmap = bitmap;
            this.metadata = metadata;
        }

        public Bitmap getBitmap() { return bitmap; }

        public Map<String, Serializable> getMetadata() { return metadata; }
    }
}
