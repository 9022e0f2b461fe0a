/*
 * Decodes each card face by resource name, carta_0 to carta_51, plus carta_fundo, and scales each
 * decoded bitmap to both the large and the small card size. The results go into public fields
 * indexed by card id. Until load runs, every entry is null.
 */
package garrilin;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Carrega as imagens das 52 cartas (indexadas pelo valor) e do verso, nos tamanhos grande e
 * pequeno.
 */
public class ImageLoader {

    public Bitmap[] cartas = new Bitmap[52];
    public Bitmap[] cartasSmall = new Bitmap[52];
    public Bitmap carta_fundo;
    public Bitmap carta_fundo_small;

    public void load(int width, int cartaW, int cartaH, int cartaWS, int cartaHS, Activity activity) {
        Resources res = activity.getResources();
        for (int i = 0; i < 52; i++) {
            Bitmap b = decode(res, "carta_" + i, activity);
            cartas[i] = Bitmap.createScaledBitmap(b, cartaW, cartaH, true);
            // Both sizes are scaled from the same decoded source, so each resource is read only
            // once.
            cartasSmall[i] = Bitmap.createScaledBitmap(b, cartaWS, cartaHS, true);
        }
        Bitmap fundo = decode(res, "carta_fundo", activity);
        carta_fundo = Bitmap.createScaledBitmap(fundo, cartaW, cartaH, true);
        carta_fundo_small = Bitmap.createScaledBitmap(fundo, cartaWS, cartaHS, true);
    }

    private static Bitmap decode(Resources res, String nome, Activity activity) {
        return BitmapFactory.decodeResource(res, res.getIdentifier(nome, "drawable", activity.getPackageName()));
    }
}
