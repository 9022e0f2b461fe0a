/*
 * Shared UI helpers for card sorting, avatar display, unit conversion and e-mail checks. An avatar
 * is either one of fifteen bundled drawables chosen by index or, when the index equals PP_URL, a
 * stored photo. The five-argument getPP first draws the local avatar and then looks up the user's
 * record in the Realtime Database. From there it either loads a sized PNG from Firebase Storage
 * through Glide, or falls back to bundled avatar 0 through a handler of the calling thread. The
 * remaining helpers are stateless conversions.
 */
package garrilin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.ImageView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.selvitor.sevens.MainActivity;
import com.selvitor.sevens.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sevens.Carta;

import util.GlideApp;

public class Tools {

    /**
     * Photo widths in pixels, in ascending order; the lookup picks the first one at least as large
     * as the requested size.
     */
    public static int[] ppsizes = {48,96,192,384};
    /**
     * Avatar index meaning the user's stored photo rather than a bundled drawable.
     */
    public static int PP_URL = 20;
    public static int MAX_PP = 14;

    /**
     * Sorts in place, ascending by getValor; Collections.sort is stable, so cards with equal
     * values keep their order.
     */
    public static void orderCardByValue(List<Carta> cards){
        Collections.sort(cards, new Comparator<Carta>() {
            @Override
            public int compare(Carta carta1, Carta carta2) {
                return Integer.compare(carta1.getValor(), carta2.getValor());
            }
        });
    }

    public static void getPP(final int pp, final String url, final int size, final ImageView im, final Context c){

        // Draws the bundled avatar for pp at once; PP_URL has no matching case, so for it nothing
        // is drawn until the remote lookup answers.
        getPP(pp,size,im,c);

        // Bound to the calling thread's looper, so the fallback below is posted back to the thread
        // that called getPP.
        Handler uiThread = new Handler();

        // The remote lookup happens only when pp is PP_URL and a user key is given; otherwise the
        // local avatar above is final.
        if(pp == PP_URL && url!=null){

            FirebaseDatabase.getInstance().getReference().child("users").child(url).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot values) {

                    // A missing user record leaves the image as it was.
                    if(values.exists()) {
                        if(values.hasChild("photo") && values.child("photo").getValue(Boolean.class)){

                            // Picks the smallest listed width not below size and defaults to the
                            // largest; e.g. size 100 gives 192, and size 500 gives 384.
                            int ssize = ppsizes[ppsizes.length-1];
                            for(int i:ppsizes){
                                if(size <= i) {
                                    ssize = i;
                                    break;
                                }
                            }

                            // The photo is stored at pp/<url>/<width>.png in Firebase Storage.
                            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("pp/" + url + "/" + ssize + ".png");

                            // The ObjectKey signature ties Glide's cache entry to
                            // MainActivity.strKey, so a new key makes Glide fetch the photo again
                            // instead of reusing the cached copy.
                            GlideApp
                                    .with(c.getApplicationContext())
                                    .load(storageRef)
                                    .signature(new ObjectKey(MainActivity.strKey))
                                    .into(im);
                        }else{
                            // With no photo flag set, bundled avatar 0 is shown instead.
                            uiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    getPP(0, size,im,c);
                                }
                            });
                        }
                    }

                }
                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });
        }

    }

    public static void getPP(int pp, int size, ImageView im, Context c){

        // Non-positive sizes return early, since createScaledBitmap needs positive dimensions.
        if(size <= 0) return;

        // Indices 0..14 map to drawables a1..a15, each decoded and scaled to a size-by-size square
        // without filtering; any other index, PP_URL included, leaves the image unchanged.
        switch (pp){
            case 0:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a1), size,size,false));
                break;
            case 1:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a2), size,size,false));
                break;
            case 2:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a3), size,size,false));
                break;
            case 3:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a4), size,size,false));
                break;
            case 4:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a5), size,size,false));
                break;
            case 5:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a6), size,size,false));
                break;
            case 6:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a7), size,size,false));
                break;
            case 7:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a8), size,size,false));
                break;
            case 8:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a9), size,size,false));
                break;
            case 9:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a10), size,size,false));
                break;
            case 10:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a11), size,size,false));
                break;
            case 11:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a12), size,size,false));
                break;
            case 12:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a13), size,size,false));
                break;
            case 13:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a14), size,size,false));
                break;
            case 14:
                im.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.a15), size,size,false));
                break;
        }

    }

    public static int dip2px(Context context, float dipValue) {
        float m = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. 5 dp at density 1.5 is
        // 7.5 + 0.5, which gives 8 px.
        return (int) (dipValue * m + 0.5f);
    }

    public static int spToPx(float sp, Context context) {
        // Applies the user's font scale as well as the screen density; the result is truncated,
        // not rounded.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, context.getResources().getDisplayMetrics());
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before being matched against Android's e-mail pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
