package garrilin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Guarda o anúncio intersticial de uma tela ("jogo"): openAd pede um novo e terminate o descarta.
 */
public class Ads {

    public InterstitialAd interAd;

    public Ads(Activity activity, String local) {
    }

    public void openAd(Context context) {
        interAd = new InterstitialAd(context);
        interAd.loadAd(new AdRequest.Builder().build());
    }

    public void terminate() {
        interAd = null;
    }
}
