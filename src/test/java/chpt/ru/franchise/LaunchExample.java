/*
 * Saves a picture of the launcher's first screen to target/first-screen.png, drawn with native
 * graphics at a fixed 360x640dp xhdpi size. It starts the server, launches MainActivity as the
 * launcher would, and draws the window's decor view onto a bitmap. If a dialog is showing, the
 * picture is dimmed and the dialog's own window is drawn centred on top.
 */
package chpt.ru.franchise;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the stand-in server in-process, the app pointed at it, the launcher started
 * as Android starts it, and a picture of its first screen in target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchExample {

    @Test
    public void start() throws IOException {
        Host.server();
        Activity activity = Host.launch();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog lives in its own window, so it is absent from the activity's decor view and has
        // to be drawn separately.
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Black at alpha 150 of 255 dims the screen behind the dialog.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            // Centres the dialog: at xhdpi the screen is 720px wide, so a 600px dialog shifts
            // right by 60px.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + png.getAbsolutePath());
    }
}
