/*
 * Checks Tools.getPP, which puts a profile picture into an ImageView. The test writes a magenta
 * 96×96 PNG under pp/bia in a temporary directory named by the firebase.storage.dir property and
 * seeds bia, whose record has photo: true, and caio, whose record does not. It then checks one
 * pixel of each result. A first argument of 4 gives the a5 drawable at the requested 40-pixel
 * width. With 20, bia gets her stored photo, while caio falls back to the a1 drawable.
 */
package com.selvitor.sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import garrilin.Tools;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

    /**
     * Samples pixel (1,1), inside every image used, so the expected source can be told apart by
     * its colour there.
     */
    private static int pixel(ImageView im) {
        return ((BitmapDrawable) im.getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void avatarsFromDrawablesAndStoredPhotos() throws Exception {
        fresh("ana");
        File storage = Files.createTempDirectory("storage").toFile();
        System.setProperty("firebase.storage.dir", storage.getPath());
        new File(storage, "pp/bia").mkdirs();
        Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(storage, "pp/bia/96.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        put("users/bia", "{id: 'bia', nome: 'Bia', pp: 20, photo: true}");
        put("users/caio", "{id: 'caio', nome: 'Caio', pp: 20}");
        // MainActivity is built first, so getPP gets a live Activity as its context.
        MainActivity c = Robolectric.buildActivity(MainActivity.class).setup().get();

        ImageView im = new ImageView(c);
        Tools.getPP(4, "bia", 40, im, c);
        idle(0);
        assertEquals(BitmapFactory.decodeResource(c.getResources(), R.drawable.a5).getPixel(1, 1), pixel(im));
        assertEquals(40, ((BitmapDrawable) im.getDrawable()).getBitmap().getWidth());

        Tools.getPP(20, "bia", 60, im, c);
        idle(0);
        assertEquals(Color.MAGENTA, pixel(im));

        Tools.getPP(20, "caio", 60, im, c);
        idle(0);
        assertEquals(BitmapFactory.decodeResource(c.getResources(), R.drawable.a1).getPixel(1, 1), pixel(im));
        // Cleared so that later tests do not read from this temporary directory.
        System.clearProperty("firebase.storage.dir");
    }
}
