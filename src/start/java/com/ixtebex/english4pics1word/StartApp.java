/*
 * Launches the app from its launcher entry under Robolectric and saves two screenshots: the home
 * screen, and the play screen once its first picture has loaded. The PNGs come from drawing each
 * activity's decor view into a bitmap. Play supplies the server setup and the launch and open
 * steps.
 */
package com.ixtebex.english4pics1word;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the game server stand-in, then the app from its
 * launcher entry under Robolectric, and saves what the screen shows to target/screen-home.png,
 * then play's screen to target/screen-play.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends Play {

    @Test
    public void start() throws Exception {
        HomeActivity home = launch();
        save(home, "target/screen-home.png");
        MainActivity game = open(home, R.id.play);
        // The picture is set by work off the main thread, so this waits in real time until image1
        // has a drawable.
        until(() -> ((android.widget.ImageView) game.findViewById(R.id.image1)).getDrawable() != null);
        // Lets 100 ms of frames run so timers and animations have drawn before the capture.
        pass(100);
        save(game, "target/screen-play.png");
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view. The class's native graphics mode gives the
        // draw call real pixels to produce.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // Quality 100 is ignored for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
