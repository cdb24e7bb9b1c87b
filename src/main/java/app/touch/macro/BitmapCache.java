/*
 * Caches decoded bitmaps by file path, so repeated loads of one path reuse the same Bitmap until
 * recycleAll recycles every stored bitmap and empties the cache. Callers must not draw a bitmap
 * handed out before that.
 */
package app.touch.macro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
    private final HashMap bitmaps = new HashMap();

    public BitmapCache() {
    }

    public void recycleAll() {
        for (Object value : this.bitmaps.entrySet()) {
            Bitmap bitmap = (Bitmap) ((Map.Entry) value).getValue();
            if (!(bitmap == null)) {
                bitmap.recycle();
            }
        }
        this.bitmaps.clear();
    }

    public Bitmap loadBitmap(String path) {
        Bitmap bitmap = (Bitmap) this.bitmaps.get(path);
        // A failed decode stores null, so the next request for that path decodes again.
        if (bitmap == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(path, o);
            this.bitmaps.put(path, bitmap);
        }
        return bitmap;
    }
}
