package image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stand-in for ML Kit's InputImage: a bitmap to read, turned upright by its rotation (degrees).
 */
public class ImageInput {
    private final Bitmap bitmap;

    private ImageInput(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ImageInput fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees == 0) {
            return new ImageInput(bitmap);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return new ImageInput(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
