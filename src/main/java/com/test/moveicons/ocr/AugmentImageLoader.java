/*
 * Loads augment icons into ImageViews through a memory cache, then a disk cache, then the network.
 * load() answers memory hits at once on the calling thread and hands misses to one background
 * thread. That thread's read() checks the disk file named by the URL's hash, downloads on a miss,
 * downsamples, writes the file and trims the directory. The bitmap is then posted back to the main
 * thread. The view's tag carries the URL it last asked for, so a late result for a reused view is
 * dropped.
 */
package com.test.moveicons.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class AugmentImageLoader {
    /**
     * Used both as the memory cache budget in bitmap bytes and as the size cap for a disk file or
     * download.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Total size the icon directory is trimmed down to after each new file is written.
     */
    private static final long DISK_LIMIT = 8L * 1024 * 1024;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker with a queue of 24; extra tasks are dropped silently by DiscardPolicy, and their
     * spinner is left as it is.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24),
            new ThreadPoolExecutor.DiscardPolicy()
    );
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    static void load(
            Context context,
            String url,
            ImageView image,
            View progress
    ) {
        // An empty URL leaves the view and spinner untouched.
        if (url.isEmpty()) return;
        // The tag must be set before any early return or async work, because the posted callback
        // compares it to decide whether the result still belongs to this view.
        image.setTag(url);
        Bitmap cached = MEMORY.get(url);
        if (cached != null) {
            image.setImageBitmap(cached);
            progress.setVisibility(View.GONE);
            return;
        }
        File cacheDirectory = new File(context.getCacheDir(), "augment-icons");
        // Weak references let the views be collected while the download runs; a collected view
        // simply gets no update.
        WeakReference<ImageView> target = new WeakReference<>(image);
        WeakReference<View> spinner = new WeakReference<>(progress);
        IO.execute(() -> {
            Bitmap bitmap = read(cacheDirectory, url);
            if (bitmap == null) return;
            MEMORY.put(url, bitmap);
            MAIN.post(() -> {
                ImageView current = target.get();
                View wait = spinner.get();
                // If the view was asked for another URL meanwhile, this stale bitmap is not shown,
                // though it stays in the memory cache.
                if (current != null && url.equals(current.getTag())) {
                    current.setImageBitmap(bitmap);
                    if (wait != null) wait.setVisibility(View.GONE);
                }
            });
        });
    }

    private static Bitmap read(File cacheDirectory, String url) {
        try {
            // The file name is the lowercase hex SHA-256 of the URL, always 64 characters, so any
            // URL maps to a valid file name.
            StringBuilder id = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))) {
                id.append(String.format("%02x", value & 0xff));
            }
            File file = new File(cacheDirectory, id.toString());
            // An oversized or undecodable cached file is ignored. A file that fails to decode is
            // deleted, and the code falls through to download it again.
            if (file.isFile() && file.length() <= MAX_BYTES) {
                Bitmap cached = decode(file);
                if (cached != null) {
                    // Touching the file marks it as recently used, so trim() removes it later than
                    // files that have not been read.
                    file.setLastModified(System.currentTimeMillis());
                    return cached;
                }
                file.delete();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            try {
                // A missing length (-1) passes this check; the loop below still enforces the cap
                // while reading.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || connection.getContentLength() > MAX_BYTES) return null;
                byte[] bytes;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (output.size() + count > MAX_BYTES) return null;
                        output.write(buffer, 0, count);
                    }
                    bytes = output.toByteArray();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only reads the image size so prepare() can pick a sample factor
                // before any pixels are allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (!prepare(options)) return null;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return null;
                if (cacheDirectory.isDirectory() || cacheDirectory.mkdirs()) {
                    // Writing to a .tmp file and then renaming means the real cache name never
                    // points at a half-written file. If the rename fails, the temp file is
                    // removed.
                    File temporary = new File(cacheDirectory, id + ".tmp");
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        output.write(bytes);
                    }
                    if (!temporary.renameTo(file)) temporary.delete();
                    trim(cacheDirectory);
                }
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return prepare(options) ? BitmapFactory.decodeFile(file.getPath(), options) : null;
    }

    private static boolean prepare(BitmapFactory.Options options) {
        if (options.outWidth <= 0 || options.outHeight <= 0) return false;
        int scale = 1;
        while (options.outWidth / scale > 256 || options.outHeight / scale > 256) scale *= 2;
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        return true;
    }

    private static void trim(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        // Oldest last-modified first, so the least recently used files are deleted first until the
        // total is at most DISK_LIMIT.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long bytes = 0;
        for (File file : files) bytes += file.length();
        for (File file : files) {
            if (bytes <= DISK_LIMIT) break;
            long length = file.length();
            if (file.delete()) bytes -= length;
        }
    }
}
