/*
 * Loads images from URLs with a disk cache and a weak in-memory cache, and merges concurrent
 * requests for the same image. Each URL plus optional prefix maps to an MD5-derived file in the
 * context's cache directory, and files older than CACHE_TIMEOUT are deleted and fetched again.
 * loadAsync registers callbacks in _callbacks under _lock, so while a load for a hash is in
 * flight, later requests only queue their callback. The first request serves from cache or
 * downloads on a new thread, then updateDrawable empties the queue and calls each callback. The
 * ImageView variant adds a placeholder, a tag check and a switch to the UI thread.
 */
package com.talrivel.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.evrevex.njsw.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ImageCache
{
    /**
     * Called once per request with the drawable (null if the download failed), the requested url
     * and the cache file for it.
     */
    public interface ImageCallback
    {
        void onImageLoaded(Drawable image, String url, File file);
    }

    // The timeout value for the disk cached image.
    // 10分钟
    private static final long CACHE_TIMEOUT        = 10 * 60 * 1000L;
    /**
     * Resource ids shown while loading and when no image arrives; 0 means none, and they are set
     * through the static setters.
     */
    private static int        loadingImageId       = 0;
    private static int        leakImageId          = 0;

    private static ImageCache _instance            = null;

    // 声明为final保证_lock不会被替换，也不为null
    private final Object      _lock                = new Object();

    /**
     * Weak references let the system reclaim drawables; a cleared entry is dropped on the next
     * lookup and the image is decoded again from disk.
     */
    private HashMap<String, WeakReference<Drawable>> _cache = new HashMap<String, WeakReference<Drawable>>();
    /**
     * A present key means a load for that hash is in progress, and its list holds the callbacks
     * waiting for it.
     */
    private HashMap<String, List<ImageCallback>>     _callbacks = new HashMap<String, List<ImageCallback>>();

    /**
     * Lazy singleton; synchronized so two threads cannot each create an instance.
     */
    public synchronized static ImageCache getInstance()
    {
        if (_instance == null)
        {
            _instance = new ImageCache();
        }

        return _instance;
    }

    private ImageCache()
    {
    }

    private String getHash(String url)
    {
        // MD5加密保证文件名合法
        return getHash(url, null);
    }

    private String getHash(String url, String prefix)
    {
        // MD5加密保证文件名合法
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update((url).getBytes());
            // The digest is read as a signed BigInteger, so the hex text may start with '-' and
            // has no leading zeros, but it is still a fixed function of url and prefix. With
            // prefix "cover" the name is "cover_" followed by the hex. If MD5 is unavailable, the
            // raw url is returned.
            url = (prefix == null ? "" : prefix + "_") + new BigInteger(digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e)
        {
        }

        return url;
    }

    // 从缓存里读图片
    private Pair<Drawable, Boolean> drawableFromCache(String url, String hash, Context context)
    {

        // 先检查文件是否过期（文件不存在时也视为过期）
        File file = getImageFile(hash, context);
        // A missing file has lastModified 0, so it always counts as expired. Example: a file
        // written at T passes a lookup at T+9 min, and a lookup at T+11 min deletes it.
        boolean expired = file.lastModified() + CACHE_TIMEOUT < new Date().getTime();

        if (expired)
        {
            file.delete();
            // A false second value tells loadAsync to download the image.
            return new Pair<Drawable, Boolean>(null, false);
        }

        Drawable result = null;

        // 尝试从缓存中取
        synchronized (_lock)
        {
            WeakReference<Drawable> cached = _cache.get(hash);
            if (cached != null)
            {
                result = cached.get();
                if (result == null)
                {
                    _cache.remove(hash);
                }
            }
        }

        // 有可能缓存中已经没有了这个图片，因为被回收了
        if (result == null)
        {
            // Decoding happens outside the lock, and whatever createFromPath returns, including
            // null, is stored.
            result = Drawable.createFromPath(file.getAbsolutePath());

            // 存到缓存中去
            synchronized (_lock)
            {
                _cache.put(hash, new WeakReference<Drawable>(result));
            }
        }

        return new Pair<Drawable, Boolean>(result, true);
    }

    private Drawable loadSync(String url, String hash, Context context)
    {
        File file = null;
        InputStream response = null;
        FileOutputStream out = null;
        boolean success = true;

        try
        {
            file = getImageFile(hash, context);
            if (file.exists())
            {
                file.delete();
            }

            String re;
            if (url.indexOf('?') >= 0)
            {
                re = "&rand=";
            }
            else
            {
                re = "?rand=";
            }
            URL realUrl = new URL(url + re + new Random().nextInt());
            response = realUrl.openConnection().getInputStream();
            // If the file cannot be created, nothing is written, yet success stays true and
            // decoding below is still attempted on that path.
            if (file.createNewFile())
            {
                out = new FileOutputStream(file);
                byte[] buf = new byte[256];
                int size;
                // Copies the response in 256-byte chunks until read returns 0 or -1.
                while ((size = response.read(buf)) > 0)
                {
                    out.write(buf, 0, size);
                }
                response.close();
            }
        } catch (Exception e)
        {
            Log.e("ImageCache", e.getMessage(), e);
            success = false;
        } finally
        {
            if (out != null)
            {
                try
                {
                    out.flush();
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (response != null)
            {
                try
                {
                    response.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // On failure the partial file is removed, so a later drawableFromCache sees it as
            // missing and therefore expired.
            if (!success && file != null)
            {
                file.delete();
            }
        }

        Drawable result = null;
        if (success)
        {
            result = Drawable.createFromPath(file.getAbsolutePath());
        }

        // 加入缓存
        synchronized (_lock)
        {
            // The reference is stored even when the result is null; a null or cleared reference
            // makes drawableFromCache decode from disk again.
            _cache.put(hash, new WeakReference<Drawable>(result));
        }

        return result;
    }

    public void loadAsync(String url, String prefix, ImageCallback callback, Context context)
    {
        loadAsync(url, prefix, callback, context, false);
    }

    public void loadAsync(String url, String prefix, ImageCallback callback, Context context, boolean forceReload)
    {
        // Requests that differ only in prefix get separate files and separate queues.
        String hash = getHash(url, prefix);

        // 下面搞加锁管理回调
        synchronized (_lock)
        {
            // A present list means a load is in flight, so this call only adds its callback and
            // returns; its forceReload has no effect.
            List<ImageCallback> callbacks = _callbacks.get(hash);

            // 如果已经在加载了，则把回调加入等待队列
            if (callbacks != null)
            {
                if (callback != null)
                {
                    callbacks.add(callback);
                }

                // 提前返回
                return;
            }

            // 如果没加载，则创建该队列并记住该队列哈希值
            callbacks = new ArrayList<ImageCallback>();
            if (callback != null)
            {
                callbacks.add(callback);
            }
            // The queue is registered before any loading starts, so requests arriving from now on
            // join it instead of starting a duplicate load.
            _callbacks.put(hash, callbacks);
        }

        // 如果没超时，尝试从缓存取
        Pair<Drawable, Boolean> cached = forceReload ? null : drawableFromCache(url, hash, context);

        // 如果缓存不可用，就异步加载，否则就直接调用callbacks了
        if (cached == null || !cached.second)
        {
            // Reached when forceReload skipped the cache or the cache file was expired. Each
            // download gets its own thread, and callbacks then run on that thread, not the
            // caller's.
            new Thread("ImageCache loader: " + url)
            {
                @Override
                public void run()
                {
                    // 从网络获取图片
                    Drawable d = loadSync(url, hash, context);

                    // 取出并移除等待队列中的回调，依次调用
                    updateDrawable(url, hash, d, context);
                }
            }.start();
        }
        else
        {
            // On a cache hit, callbacks run synchronously on the calling thread before loadAsync
            // returns.
            updateDrawable(url, hash, cached.first, context);
        }
    }

    public void loadAsync(final String url, String prefix, final ImageView vImage, final int tagId, final Activity activity)
    {
        loadAsync(url, prefix, vImage, tagId, activity, false);
    }

    public void loadAsync(String url, String prefix, ImageView vImage, int tagId, Activity activity, boolean forceReload)
    {
        loadAsync(url, prefix, vImage, tagId, activity, forceReload, null);
    }

    public void loadAsync(final String url, String prefix, final ImageView vImage, final int tagId, final Activity activity, boolean forceReload, final ImageCallback extraCallback)
    {
        if (loadingImageId != 0)
        {
            vImage.setImageResource(loadingImageId);
        }
        // Tagging the view with the url lets the callback skip views that were reused for another
        // url before the load finished.
        vImage.setTag(tagId, url);
        loadAsync(url, prefix, new ImageCallback()
        {
            @Override
            public void onImageLoaded(final Drawable image, final String url1, final File file)
            {
                // The callback may fire on a loader thread, so view updates are posted to the
                // activity's UI thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Drawable img = image;
                        if (!url.equals(url1))
                            img = null;

                        // 只在ImageView仍然对应该url时更新
                        if (url.equals(vImage.getTag(tagId)))
                        {
                            // When no drawable arrived and a leak image id is set, that resource
                            // is shown instead.
                            if (img == null && leakImageId != 0)
                            {
                                vImage.setImageResource(leakImageId);
                            }
                            else
                            {
                                vImage.setImageDrawable(image);
                            }

                            // 保存封面
                            String bookId[] = url.split("book_id=");
                            // For a url such as "...?book_id=42&size=s", the id "42" names the
                            // file Constants.BOOK_DOWNLOAD_PATH + "42.epub" that is passed to
                            // BitmapUtil.saveImage. The cast requires the drawable to be a
                            // BitmapDrawable.
                            if(bookId.length>1&&image!=null){
                            	bookId =bookId[1].split("\\&");
                            	String bookPath=Constants.BOOK_DOWNLOAD_PATH+bookId[0]+".epub";
                             	BitmapUtil.saveImage(((BitmapDrawable)image).getBitmap(), bookPath, Constants.BOOK_COVER_PATH);
                            }
                            

                            // 回调
                            if (extraCallback != null)
                            {
                                // extraCallback runs on the UI thread and only while the view
                                // still matches the url.
                                extraCallback.onImageLoaded(image, url1, file);
                            }
                        }
                    }
                });
            }
        }, activity, forceReload);
    }

    private void updateDrawable(String url, String hash, Drawable d, Context context)
    {
        List<ImageCallback> callbacks;

        synchronized (_lock)
        {
            // Removing the queue under the lock ends the in-flight phase, so any later loadAsync
            // for this hash starts a fresh load. Every callback queued before this point is called
            // below, outside the lock.
            callbacks = _callbacks.remove(hash);
        }

        // 然后依次运行每个回调
        for (ImageCallback callback : callbacks)
        {
            callback.onImageLoaded(d, url, getImageFile(hash, context));
        }
    }

    private File getImageFile(String hash, Context context)
    {
        // The path depends only on the hash, so all requests with the same url and prefix share
        // one cache file.
        return new File(context.getCacheDir(), hash);
    }

    public static void setLoadingImageResourceId(int id)
    {
        loadingImageId = id;
    }

    public static void setLeakImageResourceId(int id)
    {
        leakImageId = id;
    }
}
