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
        final Bitmap bitmap = BitmapFactory.decodeFile(reference.getFile().getPath());
        if (bitmap == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setImageBitmap(bitmap);
            }
        });
    }
}
