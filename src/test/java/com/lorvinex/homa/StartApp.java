package com.lorvinex.homa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README), not a test (surefire's default includes skip it): starts the
 * back-end replacement, launches the launcher activity with the app's settings on 127.0.0.1,
 * lets it start up and sync, and saves the screen it shows to target/homa-start.png.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public AppHarness mApp = new AppHarness();

    @Test
    public void start() throws Exception {
        View lScreen = mApp.Start().getWindow().getDecorView();
        Bitmap lBitmap = Bitmap.createBitmap(lScreen.getWidth(), lScreen.getHeight(), Bitmap.Config.ARGB_8888);
        lScreen.draw(new Canvas(lBitmap));
        try (FileOutputStream lOut = new FileOutputStream("target/homa-start.png")) {
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
    }
}
