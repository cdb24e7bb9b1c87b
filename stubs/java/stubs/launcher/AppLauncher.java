package stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovio.touchmacro.TouchMacroService;
import com.google.android.material.navigation.NavigationView;
import com.welrovio.touchmacro.pro.MainActivity;
import com.welrovio.touchmacro.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.touch.macro.AndroidUiUtils.MacroEvent;

/**
 * Starts the app under Robolectric, the host that stands in for an Android device here: the
 * process's MacroApplication, then MainActivity as the launcher starts it. It prints the texts on
 * the screen (the activity, then each dialog in front of it), then starts the macro service as
 * the home page's start asks Android to, and shows its control bar over the other apps. It saves
 * screenshots under target/screenshots/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws IOException {
        // Android unpacks an installed app's native programs into its native library folder
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        File dir = new File("target/screenshots");
        dir.mkdirs();
        System.out.println("== " + activity.getTitle() + " ==");
        show(activity.getWindow().getDecorView(), new File(dir, "main.png"));
        System.out.println("== drawer ==");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println(drawer.getItem(i).getTitle());
        }
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog " + (++n) + " ==");
                show(dialog.getWindow().getDecorView(), new File(dir, "dialog" + n + ".png"));
            }
        }

        ServiceController<TouchMacroService> service = Robolectric.buildService(TouchMacroService.class,
                new Intent(activity, TouchMacroService.class).setAction(MacroEvent.SERVICE_START.getValue())).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.control_panel_button_play) != null) {
                System.out.println("== control bar ==");
                show(window, new File(dir, "control_bar.png"));
            }
        }
        service.destroy();
    }

    private static void show(View root, File png) throws IOException {
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + png.getPath() + ")");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
