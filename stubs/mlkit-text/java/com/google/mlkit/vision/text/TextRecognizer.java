/*
 * The pixels are copied on the calling thread before the Task starts, so later changes to the
 * bitmap do not reach tesseract. Unlike ML Kit's recognizer there is no close, and every
 * recognizer shares the daemon worker threads.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's TextRecognizer: process reads the image on a worker thread with Debian's
 * tesseract-ocr (the "tesseract" program, hOCR output with a box and confidence per character)
 * and completes the Task with what it read, or fails it when tesseract cannot run or fails (for
 * instance without the language data). As with ML Kit, listeners run on the main thread.
 */
public class TextRecognizer {
    private static final Executor WORKER = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "tesseract");
        thread.setDaemon(true);
        return thread;
    });
    private final String language;

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return Tasks.call(WORKER, () -> Text.parseHocr(read(width, height, pixels)));
    }

    /** Writes the pixels as a PPM file and returns tesseract's hOCR of it. */
    private String read(int width, int height, int[] pixels) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".ppm");
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] rgb = new byte[pixels.length * 3];
                for (int i = 0; i < pixels.length; i++) {
                    rgb[3 * i] = (byte) (pixels[i] >> 16);
                    rgb[3 * i + 1] = (byte) (pixels[i] >> 8);
                    rgb[3 * i + 2] = (byte) pixels[i];
                }
                out.write(rgb);
            }
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", language,
                    "-c", "hocr_char_boxes=1", "hocr")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream hocr = new ByteArrayOutputStream();
            try (InputStream in = tesseract.getInputStream()) {
                in.transferTo(hocr);
            }
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract -l " + language + " failed");
            }
            return hocr.toString(StandardCharsets.UTF_8);
        } finally {
            file.delete();
        }
    }
}
