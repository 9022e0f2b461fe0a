/*
 * Stand-in for Glide's generated GlideApp (Glide ships only as an AAR whose dependencies are not
 * served here): load a storage file and show it in an ImageView on the main thread; nothing when
 * the file is missing.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.nio.file.Files;

public class GlideApp {

    private StorageReference reference;

    public static GlideApp with(Context context) {
        return new GlideApp();
    }

    public GlideApp load(StorageReference reference) {
        this.reference = reference;
        return this;
    }

    public GlideApp signature(ObjectKey key) {
        return this;
    }

    public void into(final ImageView view) {
        final Bitmap bitmap;
        try {
            byte[] bytes = Files.readAllBytes(reference.getFile().toPath());
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setImageBitmap(bitmap);
            }
        });
    }
}
