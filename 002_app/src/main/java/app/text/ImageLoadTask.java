/*
 * Loads a bitmap from a URL off the UI thread and shows it in an ImageView. doInBackground returns
 * the cached bitmap when the URL is already in the map; otherwise it downloads and decodes the
 * image and stores it. onPostExecute then sets the result on the view if the view still exists.
 */
package app.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep a discarded view alive.
     */
    public WeakReference<ImageView> imageRef;
    public Map<String, Bitmap> bitmapCache;


    public ImageLoadTask(ImageView targetView, Map<String, Bitmap> cache) {
        this.imageRef = new WeakReference<>(targetView);
        this.bitmapCache = cache;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        if (imageRef != null) {
            ImageView view = imageRef.get();
            if (view != null) {
                view.setImageBitmap(result);
            }
        }
    }


    @Override
    public Bitmap doInBackground(String... params) {
        String urlStr = params[0];
        Bitmap bitmap = null;

        // Without a passed map, results are cached only inside this task.
        if (bitmapCache == null) bitmapCache = new HashMap<>();

        if (bitmapCache.containsKey(urlStr)) {
            bitmap = bitmapCache.get(urlStr);
            return bitmap;
        }

        try (InputStream in = new URL(urlStr).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
            bitmapCache.put(urlStr, bitmap);
        } catch (Exception e) {
            // On any failure the error is logged and null is returned, which then clears the
            // view's image.
            LoggerHolder.INSTANCE.logInfo(StringDecoder.formatTripletB(601, 30, 27) + urlStr + StringDecoder.formatTripletB(631, 3, 62) + e.getMessage());
        }

        return bitmap;
    }
}
