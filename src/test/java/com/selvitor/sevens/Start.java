/*
 * Boots the whole app for a manual look and asserts nothing; its output is the PNG file and the
 * console lines. The media player shadow gets empty media info, the game server runs in the
 * background, and the main looper is idled several times before the window is drawn, so the first
 * screen has loaded its data.
 */
package com.selvitor.sevens;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import gameserver.GameServer;

/**
 * Starts the app as the host would (run it by name: mvn -q test -Dtest=Start): loads the database
 * seed, signs its user in, starts the game-server stand-in, launches MainActivity, writes
 * target/start.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.setProperty("firebase.database.seed", "stubs/seed.json");
        // The seed property is set before the reset, so the rebuilt database sees the seed file.
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signIn("ana");
        // Every media source gets an empty MediaInfo, because Robolectric's media player shadow
        // fails on a source that has no info registered.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        GameServer server = new GameServer();
        server.start();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ten rounds of a 100 ms sleep plus a main-looper idle give background work time to post
        // callbacks and let them run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode lets the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        printTexts(screen);
        // Stopped here because start() was called on it above.
        server.stop();
    }

    /**
     * Prints the visible TextViews depth first, in child order.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
