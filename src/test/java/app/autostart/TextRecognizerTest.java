/*
 * Tests TextRecognizer on a rendered bitmap with one text search and two number searches, whose
 * ranges include and exclude the drawn 1,500. Each search starts and waits on a worker thread
 * while the test thread keeps the main looper turning, since the results arrive there.
 */
package app.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class TextRecognizerTest {
    /** A screen with the text drawn on it (by the JDK: Robolectric's canvas draws no pixels). */
    static Bitmap screenWith(String text) {
        BufferedImage image = new BufferedImage(420, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 420, 100);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString(text, 10, 65);
        g.dispose();
        // getRGB gives row-major ARGB ints with a scan of 420, the layout Bitmap.createBitmap
        // expects for an ARGB_8888 bitmap.
        int[] pixels = image.getRGB(0, 0, 420, 100, null, 0, 420);
        return Bitmap.createBitmap(pixels, 420, 100, Bitmap.Config.ARGB_8888);
    }

    /** Starts a recognition on a worker thread and waits there, as the player does. */
    static boolean recognize(TextRecognizer recognizer, Runnable start) throws InterruptedException {
        boolean[] found = new boolean[1];
        Thread player = new Thread(() -> {
            start.run();
            found[0] = recognizer.waitForResult(10000);
        });
        player.start();
        // the recognizer's listeners run on the main thread
        for (int i = 0; i < 1000 && player.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            player.join(20);
        }
        assertFalse("no result", player.isAlive());
        return found[0];
    }

    @Test
    public void readsTextAndNumbersDrawnIntoABitmap() throws InterruptedException {
        Bitmap screen = screenWith("Level 1,500 GOLD");
        TextRecognizer recognizer = new TextRecognizer();
        assertTrue(recognize(recognizer, () -> recognizer.recognizeText(screen, "en", new String[] {"GOLD"}, 0)));
        assertEquals("GOLD", recognizer.getMatchedText());
        // GOLD is drawn after "Level 1,500 ", so its centre lies in the right part of the
        // 420-pixel screen.
        assertTrue(recognizer.getMatchedRect().centerX() > 280);

        DecimalRange thousands = new DecimalRange(new BigDecimal(1000), new BigDecimal(2000));
        assertTrue(recognize(recognizer, () -> recognizer.recognizeNumber(screen, thousands, 0)));
        // The match keeps the comma as drawn, while its value 1500 lies in the range.
        assertEquals("1,500", recognizer.getMatchedText());
        DecimalRange units = new DecimalRange(BigDecimal.ONE, BigDecimal.TEN);
        assertFalse(recognize(recognizer, () -> recognizer.recognizeNumber(screen, units, 0)));
    }
}
