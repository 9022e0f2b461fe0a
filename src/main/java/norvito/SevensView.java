/*
 * Builds and runs the Android table view for a four-seat card game. It lays out player photos,
 * names, chip counts, timer bars and chat bubbles, creates one ImageView per card, and animates
 * those views toward the position and angle each Carta holds. Touches select, play or pass cards:
 * in a local game the move is applied to jogo at once, while online it is pushed to the Firebase
 * Realtime Database and jogo reloads when the write completes. The constructor starts a drawing
 * thread in every game, an AI pacing thread when partida_id is null and a turn timer thread when
 * it is not, and each loops while jogo.isRunning holds. View changes from these threads are posted
 * to handler, and finish stops the loops.
 */
package norvito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.selvitor.sevens.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import sevens.AI;
import sevens.Carta;
import sevens.Jogo;
import sevens.JogoDimens;
import sevens.Mao;

import garrilin.ImageLoader;
import garrilin.Tools;

public class SevensView extends JogoDimens {

    public static boolean[] players = new boolean[]{false, true, true, true};
    /**
     * One list per screen seat of the views that refresh shows or hides together: photo, name and
     * chip count, plus the timer bar track and bar online.
     */
    List<List<View>> players_visu = new ArrayList<>();
    MediaPlayer mPlayerBate;
    private TextView toff[] = new TextView[4];
    private TextView tpass[] = new TextView[4];
    /**
     * Per-player flags; a true entry makes setTextochat drop that player's messages.
     */
    private boolean[] silenciados = new boolean[]{false, false, false, false};
    /**
     * Player index to username, filled by setJogador.
     */
    public HashMap<Integer, String> mapnomes = new HashMap<>();

    /**
     * Game speed multiplier read from the games preference by the drawing thread; it scales card
     * speed and the AI wait of 1300 / rate ms.
     */
    float rate = 1f;
    private LinearLayout leu;
    private boolean chatVisible = false;
    private String chatStr;
    private TextView[] t_pontos = new TextView[4];
    /**
     * Index of the current match; it names the child under the game's node where moves are pushed,
     * and online it gives the remaining match count in the pot label.
     */
    private int partida_ativa = 0;
    /**
     * Server clock offset in ms from Firebase's .info/serverTimeOffset, added to the local clock
     * so it can be compared with server timestamps; -1 means it has not been read yet.
     */
    private double timeOffSet = -1;

    private Thread threadTimer;

    private TextView pote;
    private RelativeLayout view;
    /**
     * Online turn timer, ticking about every 300 ms: it works out how much of the current player's
     * time is left, draws it on their bar and, once time has run out, may push a skip-turn move
     * for that player.
     */
    Runnable threadTime = new Runnable() {
        @Override
        public void run() {
            int counter = 0;
            int contaPass = 0;
            while (jogo.isRunning) {
                // Each tick runs inside a try, so an exception ends only that tick and the loop
                // goes on.
                try {
                    // Reads the offset on the first pass (counter 0), then every 500 passes, about
                    // every 150 s at 300 ms a pass, and on any pass while it is still unknown.
                    if (timeOffSet == -1 || counter % 500 == 0)
                        FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                timeOffSet = snapshot.getValue(Double.class);
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                            }
                        });
                    counter++;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Local time moved onto the server clock so it can be set against
                    // jogo.lastTime.
                    long offsetedTimestamp = (long) (timeOffSet + System.currentTimeMillis());

                    // Set when any seated player is marked online in jogo.status; a skip is only
                    // pushed when someone is.
                    boolean alguemOnline = false;
                    if (jogo.getMaos().size() > 0) {
                        for (Mao m : jogo.getMaos()) {
                            int idx = jogo.getMaos().indexOf(m);
                            if (!(idx < 0 || idx > 4)) {
                                if (jogo.status[idx])
                                    alguemOnline = true;
                            }
                        }
                    }

                    // A player on turn who is online gets timeToPlay, an offline one gets timeOff.
                    double time = (jogo.status[jogo.getVez()]) ? Jogo.timeToPlay : Jogo.timeOff;

                    // Share of the turn time left: with time 20000 ms and 5000 ms elapsed since
                    // jogo.lastTime this gives (20000 - 5000) * 100 / 20000 = 75; past the limit
                    // it goes negative.
                    int percentage = (int) ((time - offsetedTimestamp + jogo.lastTime) * 100 / time);
                    // While the hand is still open, the bar shows the share left, clamped at 0.
                    if (!jogo.bateu) {
                        setTimePlayer((jogo.bateu) ? 0 : Math.max(0,percentage), jogo.getVez());
                    }

                    // Apenas a partir daqui, faz sentido denunciar off line
                    if (percentage < 0 && !jogo.bateu && alguemOnline && jogo.getVez() != jogo.getEu() &&
                            jogo.status[jogo.getEu()]) {
                        // Counts ticks spent past the limit while this device's player is online
                        // and someone else holds the turn.
                        contaPass++;
                        // The wait grows with (vez - eu) mod n, the number of turns from this
                        // player to the one on turn. With 4 hands, eu 0 and vez 1 give 1 * 2 <
                        // contaPass, so the push fires on the third tick past the limit; eu 2 with
                        // vez 1 gives 3 * 2 and fires on the seventh. Reports from different
                        // clients are therefore spread out over time.
                        if (jogo.getMaos().size() > 0 &&
                                ((jogo.getVez() - jogo.getEu() + jogo.getMaos().size()) %
                                        jogo.getMaos().size()) * 2 < contaPass) {

                            // Restarting at -5 means a further push for the same turn needs five
                            // more ticks on top of the usual wait.
                            contaPass = -5;

                            // Skip-turn move for the player on turn, carrying the card chosen by
                            // AI.getWorstDescarte, or 999 when it returns null; the server fills
                            // in t.
                            HashMap<String, Object> timeOut = new HashMap<>();
                            timeOut.put("j", Jogo.PULA_VEZ);
                            timeOut.put("t", ServerValue.TIMESTAMP);
                            timeOut.put("quem", jogo.getVez());
                            Carta c = AI.getWorstDescarte(jogo, jogo.getVez());
                            timeOut.put("c", (c == null) ? 999 : c.getId());

                            DatabaseReference dref = FirebaseDatabase.getInstance().getReference().child("partidas")
                                    .child("ativas").child(partida_id).child("" + partida_ativa).child("j").push();
                            // last_push_id makes the drawing loop pause and show the sending
                            // indicator until this write completes; last_off_id keeps the key of
                            // this skip.
                            jogo.last_push_id = dref.getKey();
                            jogo.last_off_id = dref.getKey();
                            dref.setValue(timeOut, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError error, DatabaseReference ref) {
                                    // Only the completion of the newest push clears the pause and
                                    // reloads the game from the server; an older write that
                                    // finishes after a newer push is ignored.
                                    if (dref.getKey().equals(jogo.last_push_id)) {
                                        jogo.last_push_id = null;
                                        jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                                        refresh();
                                    }
                                }
                            });
                        }
                    } else if (percentage < 0 && jogo.bateu && jogo.status[jogo.getEu()]) {
                        // After the hand ends, ticks past the limit still count up, but nothing is
                        // pushed.
                        contaPass++;
                    } else {
                        // Fora do tempo esgotado, a contagem recomeça
                        contaPass = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Activity context;
    /**
     * Full card size in px, scaled by the cards preference; cartaWS and cartaHS hold the smaller
     * size passed to ImageLoader.
     */
    private int cartaW;
    private int cartaH;
    private TextView textochat[] = new TextView[4];
    /**
     * How long a chat bubble stays up after the latest message, in ms.
     */
    private int timeChat = 10000;

    private ImageView[] im_player = new ImageView[4];
    /**
     * Time of the latest chat message; every hiding thread started by setTextochat waits on this
     * shared value.
     */
    private long lastTimeChat;
    private TextView[] tnome_player = new TextView[4];
    private LinearLayout baras[] = new LinearLayout[4];

    private int cartaWS;
    private int cartaHS;
    private int apostas;
    private String partida_id;
    SharedPreferences prefs;
    private ImageView im_next;

    // * - * - * - * - * - * - * DESENHO PARTE * - * - * - * - * - * - *
    //   - * - * - * - * - * - * - * - * - * - * - * - * - * - * - * -
    Map<Carta, ImageView> map;
    /**
     * Created in the constructor, so posts run on the thread that built the view; the background
     * loops post all their view changes here.
     */
    Handler handler;
    RelativeLayout base;
    private int cartaWM;
    private int cartaHM;
    ImageLoader images;

    // Hora do último clique, para reconhecer o duplo clique
    private long lastClick = 0;

    /**
     * True while jogo.play runs on its worker thread; the AI pacing loop stops counting time then.
     */
    boolean isCalculating = false;
    public Runnable runAcabaOnline = null;
    public boolean startouRunOnline = false;

    MediaPlayer mPlayerPassa, mPlayerJoga, mPlayerDistribui;

    /**
     * usernames and fotos need four entries, one per screen seat. A null partida_id means a local
     * game with AI hands; otherwise the game is stored online under that id.
     */
    public SevensView(Activity activity, Jogo jogoNovo, int width, int height, int apostas, String[] usernames, int[] fotos, final String partida_id) {
        super(jogoNovo);
        this.width = width;
        this.height = height;
        this.context = activity;
        this.apostas = apostas;
        this.partida_id = partida_id;

        Typeface typeseg = Typeface.createFromAsset(
                activity.getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", "seguisb.ttf"));

        // Mostrar tela de como jogar
        prefs = activity.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        // Shows the how-to-play dialog once, on the first local game, and clears the flag so it
        // stays hidden afterwards.
        if (partida_id == null && prefs.getBoolean("primeirarummy", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("primeirarummy", false);
            editor.apply();
            showHowToPlay();
        }

        im_next = new ImageView(activity);
        im_next.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // * - * - * - * - * - * - - * DESENHO PARTE * - * - * - * - * - * - - * - * - * - * - * - * - * - * - *
        map = new HashMap<>();
        handler = new Handler();

        view = new RelativeLayout(activity);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        base = new RelativeLayout(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Negative right and bottom margins let base reach 1000 px past the right and bottom edges
        // of view.
        lp.setMargins(0, 0, -1000, -1000);
        base.setLayoutParams(lp);
        // A touch on the table itself reaches getClickCarta with a null card, which handles double
        // taps to pass and taps to play the selected card.
        base.setOnTouchListener(getClickCarta(null));
        view.addView(base);

        TextView tDica = new TextView(activity);
        tDica.setText(activity.getResources().getString(R.string.dcliquespassar));
        tDica.setTextColor(Color.WHITE);
        tDica.setTextSize(16);
        tDica.setAlpha(.3f);
        tDica.setTypeface(typeseg, Typeface.BOLD);
        RelativeLayout.LayoutParams trr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        trr.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        tDica.setLayoutParams(trr);
        view.addView(tDica);

        leu = new LinearLayout(activity);
        RelativeLayout.LayoutParams lr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 10);
        lr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        leu.setLayoutParams(lr);
        view.addView(leu);

        cartaW = (int) (width / 6.3f);
        // Height is width divided by the same ratio for all three sizes: with width 1080, cartaW
        // is 171 and cartaH 239.
        cartaH = (int) (cartaW / .7134146341f);

        // With width 1080 the small size is 120 x 168.
        cartaWS = (int) (width / 9f);
        cartaHS = (int) (cartaWS / .7134146341f);

        cartaWM = (int) (width / 10f);
        cartaHM = (int) (cartaWM / .7134146341f);

        // Shrinks only the full-size cards by the cards preference, whose default of 3 gives 0.93:
        // with width 1080, 171 x 239 becomes 159 x 222, truncated by the int compound assignment.
        float diminui = 1f;
        switch (prefs.getInt("cards", 3)) {
            case 0:
                diminui = 0.7f;
                break;
            case 1:
                diminui = 0.78f;
                break;
            case 2:
                diminui = 0.86f;
                break;
            case 3:
                diminui = 0.93f;
                break;
        }

        cartaW *= diminui;
        cartaH *= diminui;

        // setDimens receives the scaled full size, while ImageLoader also receives the small size.
        setDimens(width, height, cartaW, cartaH);
        images = new ImageLoader();
        images.load(width, cartaW, cartaH, cartaWS, cartaHS, context);

        // Builds screen seat i: 0 at the bottom above the hand, 1 on the left, 2 centred at the
        // top and 3 on the right. Each seat has a photo with off-line and pass labels laid over
        // it, then a name and chip count.
        for (int i = 0; i < 4; i++) {
            players_visu.add(new ArrayList<View>());
            im_player[i] = new ImageView(activity);
            players_visu.get(i).add(im_player[i]);

            Tools.getPP(fotos[i], width / 12, im_player[i], activity);
            // In a local game, when fotos[0] asks for a URL, the player's own photo is loaded with
            // the signed-in Firebase user's uid; any failure, such as no signed-in user, leaves
            // the photo loaded just above.
            if (partida_id == null && fotos[0] == Tools.PP_URL && i == 0) {
                try {
                    Tools.getPP(Tools.PP_URL, FirebaseAuth.getInstance().getCurrentUser().getUid(), width / 12, im_player[0], activity);
                } catch (Exception e) {
                }
            }

            // Local AI seats get one of 14 random photos.
            if (partida_id == null && i != 0) {
                Tools.getPP(new Random().nextInt(14), "", width / 12, im_player[i], activity);
            }

            im_player[i].setAdjustViewBounds(true);
            im_player[i].setMaxWidth(width / 12);

            LinearLayout lvs = new LinearLayout(activity);
            lvs.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams lv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The margins place the seat: with width 1080 the photo slot is 90 px, so seat 0 sits
            // 22 px from the left and cartaH + 135 px above the bottom.
            if (i == 0) {
                lv.setMargins((width / 12) / 4, height - cartaH - ((width / 12) * 3) / 2, 0, 0);
            }
            if (i == 1) {
                lv.setMargins((width / 12) / 4, height - cartaH * 2 - (width * 8) / 9, 0, 0);
            } else if (i == 2) {
                lv.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                lv.setMargins(0, (width / 12) * 4 / 3, 0, 0);
            } else if (i == 3) {
                lv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                lv.setMargins(0, height - cartaH * 2 - (width * 8) / 9, (width / 12) / 4, 0);
            }
            lvs.setLayoutParams(lv);

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            width / 12
                    )
            );
            lvs.addView(linearLayout);

            RelativeLayout layout = new RelativeLayout(activity);
            layout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            width / 12,
                            width / 12
                    )
            );
            layout.setGravity(Gravity.CENTER);
            layout.addView(im_player[i]);

            view.addView(lvs);

            toff[i] = new TextView(activity);
            toff[i].setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    )
            );
            // Text size is a third of the photo slot, converted from px to sp: width 1080 gives 30
            // px, which at scaledDensity 3 is 10 sp.
            toff[i].setTextSize(width / 12 / 3 / activity.getResources().getDisplayMetrics().scaledDensity);
            toff[i].setTypeface(typeseg);
            toff[i].setGravity(Gravity.CENTER);
            toff[i].setText("off\nline");
            toff[i].setBackgroundColor(Color.BLACK);
            toff[i].setTextColor(Color.RED);
            final int pixels = dip2px(activity, 1);
            toff[i].setPadding(pixels, pixels, pixels, pixels);
            toff[i].setVisibility(View.INVISIBLE);
            layout.addView(toff[i]);

            tpass[i] = new TextView(activity);
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            llp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            tpass[i].setLayoutParams(llp);
            tpass[i].setTextSize(width / 12 / 3 / activity.getResources().getDisplayMetrics().scaledDensity);
            tpass[i].setTypeface(typeseg);
            tpass[i].setGravity(Gravity.CENTER);
            tpass[i].setText(activity.getResources().getString(R.string.pass).toLowerCase());
            tpass[i].setBackgroundColor(Color.YELLOW);
            tpass[i].setTextColor(Color.BLACK);
            tpass[i].setPadding(pixels, pixels, pixels, pixels);
            tpass[i].setVisibility(View.INVISIBLE);
            layout.addView(tpass[i]);

            LinearLayout lllv = new LinearLayout(activity);
            // Seat 3 is mirrored, with its text right-aligned and the name column placed to the
            // left of the photo.
            if (i == 3) {
                lllv.setGravity(Gravity.RIGHT);
                lllv.setPadding(0, 0, (width / 12) / 5, 0);
            } else {
                lllv.setPadding((width / 12) / 5, 0, 0, 0);
            }
            lllv.setOrientation(LinearLayout.VERTICAL);

            tnome_player[i] = new TextView(activity);
            players_visu.get(i).add(tnome_player[i]);
            tnome_player[i].setText(usernames[i]);
            tnome_player[i].setTextSize(width / 12 / 3 / activity.getResources().getDisplayMetrics().scaledDensity);
            tnome_player[i].setIncludeFontPadding(false);
            tnome_player[i].setTextColor(Color.WHITE);
            LinearLayout.LayoutParams llts = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tnome_player[i].setLayoutParams(llts);
            tnome_player[i].setGravity(Gravity.TOP);
            tnome_player[i].setTypeface(typeseg);
            lllv.addView(tnome_player[i]);

            t_pontos[i] = new TextView(activity);
            players_visu.get(i).add(t_pontos[i]);
            t_pontos[i].setText(jogo.fichas[i] + " " + activity.getResources().getString(R.string.chips).toLowerCase());
            t_pontos[i].setTextSize(width / 12 / 3 / activity.getResources().getDisplayMetrics().scaledDensity);
            t_pontos[i].setIncludeFontPadding(false);
            t_pontos[i].setTextColor(Color.WHITE);
            LinearLayout.LayoutParams lltg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            t_pontos[i].setGravity(Gravity.BOTTOM);
            t_pontos[i].setLayoutParams(lltg);
            t_pontos[i].setGravity(Gravity.TOP);
            t_pontos[i].setTypeface(typeseg);
            lllv.addView(t_pontos[i]);

            if (i == 3) {
                linearLayout.addView(lllv);
                linearLayout.addView(layout);
            } else {
                linearLayout.addView(layout);
                linearLayout.addView(lllv);
            }

            // The timer bar and chat bubble exist only online, so baras and textochat stay null in
            // local games.
            if (partida_id != null) {
                LinearLayout lleu = new LinearLayout(activity);
                players_visu.get(i).add(lleu);
                // The track has weightSum 100, so setTimePlayer's weight on the yellow bar reads
                // as a percentage of the track width.
                lleu.setWeightSum(100);
                lleu.setOrientation(LinearLayout.HORIZONTAL);

                lr = new RelativeLayout.LayoutParams((int) ((width / 12) * 2.5), dip2px(activity, 2));
                lr.setMargins(0, dip2px(activity, 2), 0, 0);
                lleu.setBackgroundColor(Color.argb(100, 255, 255, 255));
                lleu.setLayoutParams(lr);
                lvs.addView(lleu);


                LinearLayout lleu2 = new LinearLayout(activity);
                lleu2.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                0
                        )
                );
                lleu2.setBackgroundColor(Color.YELLOW);
                lleu.addView(lleu2);
                baras[i] = lleu2;
                players_visu.get(i).add(baras[i]);


                textochat[i] = new TextView(activity);
                textochat[i].setMaxWidth(width / 2);
                textochat[i].setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
                textochat[i].setPadding(dip2px(activity, 8), dip2px(activity, 4), dip2px(activity, 8), dip2px(activity, 4));
                textochat[i].setBackground(activity.getResources().getDrawable(R.drawable.chat_partida));
                RelativeLayout.LayoutParams lcs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (i < 2) {
                    lcs.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    lcs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                // The bubble copies the seat's margins, so it opens over that seat.
                lcs.setMargins(lv.leftMargin, lv.topMargin, lv.rightMargin, lv.bottomMargin);
                textochat[i].setLayoutParams(lcs);
                textochat[i].setVisibility(View.INVISIBLE);
                view.addView(textochat[i]);
            }
        }

        // Pote
        pote = new TextView(activity);
        pote.setTextSize(width / 12 / 3 / activity.getResources().getDisplayMetrics().scaledDensity);
        pote.setTextColor(Color.WHITE);
        pote.setTypeface(typeseg);
        lr = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The pot label is centred horizontally; its top is set from the screen height minus two
        // card heights and the width.
        lr.setMargins(0, height - cartaH * 2 - width, 0, 0);
        lr.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        pote.setLayoutParams(lr);
        pote.setText(activity.getResources().getString(R.string.pote) + ": $" + jogo.pote + " ");
        pote.setGravity(Gravity.CENTER);
        view.addView(pote);

        ImageView im_ajuda = new ImageView(activity);
        im_ajuda.setImageResource(R.drawable.info);
        im_ajuda.setAdjustViewBounds(true);
        im_ajuda.setMaxWidth(width / 15);
        lr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lr.leftMargin = (width * 15) / 16 - width / 15;
        lr.topMargin = width / 16;
        im_ajuda.setLayoutParams(lr);
        im_ajuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHowToPlay();
            }
        });
        base.addView(im_ajuda);

        // Sets seat visibility and labels before the card views are added.
        refresh();

        // One face-down ImageView per card, rotated 90 degrees until the drawing loop turns it
        // toward its Carta's angle; each view has its own touch listener bound to that card.
        for (Carta car : getCartas()) {
            ImageView im = new ImageView(activity);
            im.setImageBitmap(images.carta_fundo);
            im.setRotation(90);
            im.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            im.setOnTouchListener(getClickCarta(car));
            base.addView(im);
            map.put(car, im);
        }

        // PARTE DO RUN
        Runnable runDesenha = new Runnable() {
            // Card speed in px per ms: width 1080 gives 1.08 before the rate is applied.
            float ppms = width / 1000f;
            volatile boolean pode = false;
            long lastTime;

            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                jogo.runDistribui();

                // The default of 0 gives rate 0.8, the slowest setting.
                switch (prefs.getInt("games", 0)) {
                    case 0:
                        rate = 0.8f;
                        break;
                    case 1:
                        rate = 1f;
                        break;
                    case 2:
                        rate = 1.2f;
                        break;
                    case 3:
                        rate = 1.4f;
                        break;
                    case 4:
                        rate = 1.6f;
                        break;
                }
                ppms *= rate;

                lastTime = System.currentTimeMillis();

                while (jogo.isRunning) {
                    pode = false;

                    // While a move push is unconfirmed, no frames are drawn, the sending indicator
                    // shows and lastTime keeps up with the clock, so cards do not jump by the
                    // paused time when drawing resumes.
                    if (jogo.last_push_id != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                context.findViewById(R.id.sevens_sending).setVisibility(View.VISIBLE);
                            }
                        });
                        try {
                            Thread.sleep(33);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        lastTime = System.currentTimeMillis();
                        continue;
                    }

                    // A pending refresh runs jogo.play on its own thread so the loop keeps
                    // drawing; isCalculating covers that work for the AI pacing loop.
                    if (jogo.isRefresh()) {
                        jogo.setRefresh(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                isCalculating = true;
                                jogo.play();
                                refresh();
                                isCalculating = false;
                            }
                        }).start();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            context.findViewById(R.id.sevens_sending).setVisibility(View.INVISIBLE);
                            Carta cartaMexendo = null;
                            long now = System.currentTimeMillis();

                            // Copies of getCartas are iterated, so changes made to the list
                            // elsewhere do not disturb the loops of this frame.
                            for (Carta cartas : new ArrayList<>(getCartas())) {
                                cartas.setColor(Color.WHITE);
                            }

                            for (Carta car : new ArrayList<>(getCartas())) {
                                if (car == null)
                                    continue;
                                // The selected card is tinted cyan at alpha 60; every other card
                                // has its tint removed.
                                if (cartaMarcada == car) {
                                    car.setColor(Color.argb(60, 0, 255, 255));
                                } else {
                                    car.setColor(Color.WHITE);
                                }

                                if (car.getColor() != Color.WHITE)
                                    map.get(car).setColorFilter(car.getColor(), PorterDuff.Mode.SRC_ATOP);
                                else
                                    map.get(car).clearColorFilter();


                                // Picks the small or full image and the face or the back; the
                                // bitmap is set only when it differs from the one shown, which
                                // avoids resetting an unchanged image every frame.
                                if (car.isSmall()) {
                                    if (car.isMostra()) {
                                        final Bitmap smallCard = images.cartasSmall[car.getValor()];
                                        if (!isTheSame(map.get(car), smallCard))
                                            map.get(car).setImageBitmap(smallCard);
                                    } else {
                                        final Bitmap cb = images.carta_fundo_small;
                                        if (!isTheSame(map.get(car), cb))
                                            map.get(car).setImageBitmap(cb);
                                    }
                                } else {
                                    if (car.isMostra()) {
                                        final Bitmap normalCard = images.cartas[car.getValor()];
                                        if (!isTheSame(map.get(car), normalCard))
                                            map.get(car).setImageBitmap(normalCard);
                                    } else {
                                        final Bitmap cb = images.carta_fundo;
                                        if (!isTheSame(map.get(car), cb))
                                            map.get(car).setImageBitmap(cb);
                                    }
                                }

                                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) map.get(car).getLayoutParams();
                                // Cards flagged as moving are left where they are; the rest step
                                // toward the Carta's x, y and angle by ppms times the time since
                                // the last frame.
                                if (!car.isMoving() && (rlp.leftMargin != car.getX() || rlp.topMargin != car.getY())) {
                                    double deltaX = Math.abs(car.getX() - rlp.leftMargin);
                                    double deltaY = Math.abs(car.getY() - rlp.topMargin);
                                    double dist = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));

                                    int newX, newY;
                                    float newAngle;
                                    // Snaps to the target when the remaining distance fits in this
                                    // frame's step; otherwise it covers that fraction of the way.
                                    // With ppms 1.08 and 16 ms, the step is 17.28 px, so a card
                                    // 100 px away covers 17.28% of both its offset and its angle
                                    // difference.
                                    if (dist < ppms * (now - lastTime)) {
                                        newX = car.getX();
                                        newY = car.getY();
                                        newAngle = car.getAngle();
                                    } else {
                                        newX = (int) (rlp.leftMargin + (car.getX() - rlp.leftMargin) / (dist / (ppms * (now - lastTime))));
                                        newY = (int) (rlp.topMargin + (car.getY() - rlp.topMargin) / (dist / (ppms * (now - lastTime))));

                                        double angle = map.get(car).getRotation();
                                        double deltaAngle = car.getAngle() - map.get(car).getRotation();

                                        newAngle = (float) (angle + deltaAngle / (dist / (ppms * (now - lastTime))));
                                    }

                                    rlp.setMargins(newX, newY, 0, 0);
                                    map.get(car).setRotation(newAngle);
                                }

                                // Coloca uma em cima da outra
                                if (car.isMoving())
                                    cartaMexendo = car;
                                else {
                                    base.removeView(map.get(car));
                                    base.addView(map.get(car));
                                }
                            }

                            if (cartaMexendo != null)
                                base.bringChildToFront(map.get(cartaMexendo));

                            // lastTime advances only here, after a frame is drawn, so the next
                            // step covers exactly the time since this one.
                            lastTime = now;
                            pode = true;
                        }
                    });

                    // Espera terminar
                    while (!pode) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        new Thread(runDesenha).start();
        // * - * - * - * - * - * - * DESENHO PARTE * - * - * - * - * - * - *
        //   - * - * - * - * - * - * - * - * - * - * - * - * - * - * - * -

        RelativeLayout.LayoutParams lsen = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lsen.setMargins(width / 8, width / 8, 0, 0);

        // Local games only: paces AI turns by setting jogo.refresh once the AI on turn has waited
        // 1300 / rate ms, about 929 ms at rate 1.4; the drawing loop then runs jogo.play.
        if (partida_id == null) {
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long last = System.currentTimeMillis();
                    int desde_ultimo_lance = 0;
                    while (jogo.isRunning) {
                        if (!jogo.bateu && jogo.getMao(jogo.getVez()).isAi()) {
                            if (desde_ultimo_lance > 1300f / rate) {
                                jogo.refresh = true;
                                desde_ultimo_lance = 0;
                            }
                        } else {
                            // A human turn or a finished hand resets the wait.
                            desde_ultimo_lance = 0;
                        }

                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        long agora = System.currentTimeMillis();
                        // Não deixa ligar o tempo enquanto estiver calculando
                        if (!isCalculating)
                            desde_ultimo_lance += (agora - last);
                        last = agora;
                    }
                }
            };
            new Thread(run).start();
        }

        // Online games get the turn timer instead of AI pacing.
        if (partida_id != null) {
            threadTimer = new Thread(threadTime);
            threadTimer.start();
        }

        mPlayerPassa = MediaPlayer.create(context, R.raw.passa);
        mPlayerJoga = MediaPlayer.create(context, R.raw.descarta);
        mPlayerDistribui = MediaPlayer.create(context, R.raw.distribui);
        // Runs when jogo reports a pass: it shows the pass label on that player's seat for 1.5 s
        // and plays the pass sound while the game runs.
        jogo.setRunPassa(new Runnable() {
            @Override
            public void run() {
                // vez is read before posting, so the label goes to the player who passed even if
                // the turn moves on before the post runs.
                final int vez = jogo.getVez();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int ou = 2;
                        // With two hands the opponent sits at seat 2; otherwise the seat is (vez -
                        // eu + 4) % 4, so eu 1 and vez 0 give seat 3.
                        if (jogo.getMaos() == null || jogo.getMaos().size() != 2 || (vez == jogo.getEu())) {
                            ou = (vez - jogo.getEu() + 4) % 4;
                        }

                        tpass[ou].setVisibility(View.VISIBLE);
                        final int ndx = ou;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tpass[ndx].setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }).start();
                        if (jogo.isRunning)
                            mPlayerPassa.start();
                    }
                });
            }
        });

        // Sounds start on the main thread and only while the game runs; finish clears isRunning as
        // it releases the players.
        jogo.setRunJoga(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (jogo.isRunning)
                            mPlayerJoga.start();
                    }
                });
            }
        });

        jogo.setRunDistribui(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (jogo.isRunning)
                            mPlayerDistribui.start();
                    }
                });
            }
        });
    }

    /**
     * Every push path includes this index, so it has to be set before moves are sent.
     */
    public void setPartida_ativa(int partida_ativa) {
        this.partida_ativa = partida_ativa;
    }

    /**
     * Plays card c for this device's player, or passes when c is null.
     */
    private void descarta(final Carta c) {
        // Local game: the move is applied to jogo at once; an emptied hand sets bateu, otherwise
        // the turn advances.
        if (partida_id == null) {
            jogo.descarta(jogo.getEu(), c);
            if (c == null)
                jogo.runPassa();
            else
                jogo.runJoga();

            if (jogo.getMao(jogo.getEu()).getCartas().size() == 0) {
                jogo.bateu = true;
                refresh();
            } else {
                jogo.next();
                refresh();
            }
        } else {

            // Online: the move goes to the server as a DESCARTA entry, with 999 for a pass, and
            // jogo changes only when setDataOnlineGame reloads it after the write.
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("j", Jogo.DESCARTA);
            hm.put("quem", jogo.getEu());
            hm.put("t", ServerValue.TIMESTAMP);
            hm.put("c", (c == null) ? 999 : c.getId());

            DatabaseReference dref = FirebaseDatabase.getInstance().getReference().child("partidas")
                    .child("ativas").child(partida_id).child("" + partida_ativa).child("j").push();
            // Pauses the drawing loop until this write completes; the completion check ignores
            // writes that a newer push has superseded.
            jogo.last_push_id = dref.getKey();

            dref.setValue(hm, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    if (dref.getKey().equals(jogo.last_push_id)) {
                        jogo.last_push_id = null;
                        jogo.setDataOnlineGame(jogo.getMaos().size(), partida_id, partida_ativa);
                        refresh();
                    }
                }
            });
        }
    }

    /**
     * Sets each listed player's timer bar to porcentagem and empties every other bar; in this
     * class only the online timer thread calls it, and only online games have bars.
     */
    private void setTimePlayer(final int porcentagem, final Integer... quem) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Integer> desenhar = new ArrayList<>();
                // Player index to seat: with two hands a player is seat 0 when it is eu and seat 2
                // otherwise; with more hands, eu 2 and player 1 give (1 + 4 - 2) % 4 = 3.
                for (int i = 0; i < quem.length; i++)
                    desenhar.add((jogo.getMaos().size() == 2) ? ((quem[i] == jogo.getEu()) ? 0 : 2) : ((quem[i] + 4 - jogo.getEu()) % 4));

                for (int i = 0; i < 4; i++) {
                    baras[i].setBackgroundColor(Color.YELLOW);
                    ((LinearLayout.LayoutParams) (baras[i].getLayoutParams())).weight = (desenhar.contains(i)) ? porcentagem : 0;
                    // A value of 0 or less draws the bar full width in red to show the time is up.
                    if (desenhar.contains(i) && porcentagem <= 0) {
                        baras[i].setBackgroundColor(Color.RED);
                        ((LinearLayout.LayoutParams) (baras[i].getLayoutParams())).weight = 100;
                    }
                    ((LinearLayout) baras[i].getParent()).updateViewLayout(baras[i], baras[i].getLayoutParams());
                }
            }
        });
    }

    /**
     * Tells whether iv already shows the given bitmap, comparing by reference; no drawable gives
     * false, and a drawable that is not a BitmapDrawable gives true.
     */
    final boolean isTheSame(ImageView iv, Bitmap drawable) {
        boolean sameAsRequested = false;
        Drawable currentDrawable = iv.getDrawable();
        if (currentDrawable != null) sameAsRequested = true;
        if (sameAsRequested) {
            if (currentDrawable instanceof BitmapDrawable) {
                sameAsRequested = ((BitmapDrawable) iv.getDrawable()).getBitmap() == drawable;
            }
        }
        return sameAsRequested;
    }


    /**
     * Touch handler for card car, or for the table when car is null; it acts only on ACTION_DOWN
     * and consumes every event.
     */
    public View.OnTouchListener getClickCarta(final Carta car) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // If this player is marked offline, any touch announces the return with a
                    // VOLTOU move and sets the player's online flag on the server.
                    if (!jogo.status[jogo.getEu()]) {
                        HashMap<String, Object> hm = new HashMap<>();
                        hm.put("j", Jogo.VOLTOU);
                        hm.put("t", ServerValue.TIMESTAMP);
                        hm.put("quem", jogo.getEu());

                        DatabaseReference dref = FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas")
                                .child(partida_id).child("" + partida_ativa).child("j").push();

                        dref.setValue(hm);
                        FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(partida_id)
                                .child("d").child("users").child("" + jogo.getEu()).child("online").setValue(true);
                    }

                    // A tap on one of this player's own cards toggles it as the selected card.
                    if (car != null && jogo.getMaos().get(jogo.getEu()).getCartas().contains(car)) {
                        if (jogo.getMao(jogo.getEu()).getCartas().contains(car)) {
                            if (cartaMarcada == car)
                                cartaMarcada = null;
                            else
                                cartaMarcada = car;
                        } else if (cartaMarcada != null && jogo.getVez() == jogo.getEu() && (
                                jogo.getMesa().get(0).getCartas().contains(car) ||
                                        jogo.getMesa().get(1).getCartas().contains(car) ||
                                        jogo.getMesa().get(2).getCartas().contains(car) ||
                                        jogo.getMesa().get(3).getCartas().contains(car))) {

                            if (AI.isPodeColocar(jogo, cartaMarcada)) {
                                descarta(cartaMarcada);
                                cartaMarcada = null;
                            }

                        }
                    } else {
                        // Cards from the hand that AI.getListColocaveis finds playable now.
                        List<Carta> podeDescarta = AI.getListColocaveis(jogo, jogo.getMao(jogo.getEu()).getCartas());
                        if (jogo.getVez() == jogo.getEu()) {
                            // A second tap within 500 ms counts as a double tap: it passes only
                            // when no card can be played; otherwise it selects the first playable
                            // card and shows a toast.
                            if (System.currentTimeMillis() - lastClick < 500) {
                                if (podeDescarta.size() > 0) {
                                    Toast.makeText(context, context.getResources().getString(R.string.ifyoucan), Toast.LENGTH_SHORT).show();
                                    cartaMarcada = podeDescarta.get(0);
                                } else {
                                    descarta(null);
                                    cartaMarcada = null;
                                }
                            } else if (cartaMarcada != null && AI.isPodeColocar(jogo, cartaMarcada)) {
                                descarta(cartaMarcada);
                                cartaMarcada = null;
                            } else if (cartaMarcada != null)
                                Toast.makeText(context, context.getResources().getString(R.string.naopode), Toast.LENGTH_SHORT).show();
                        }
                        // lastClick updates on every tap that misses this player's own cards, on
                        // turn or not, so double taps are timed from the previous such tap.
                        lastClick = System.currentTimeMillis();
                    }
                }
                return true;
            }
        };
    }


    /**
     * Card currently selected by touch, null when none; the drawing loop tints it.
     */
    Carta cartaMarcada = null;

    public View.OnClickListener getClickTela() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
    }

    @Override
    public void reset() {
        jogo.runDistribui();

        super.reset();
        refresh();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Posts a UI update of seat visibility, chip counts, the pot and off-line labels, then calls
     * the base refresh with false on the calling thread.
     */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    // Local games first write chip counts by seat index; the loop below then
                    // overwrites each seat that holds a hand using the player index.
                    if (partida_id == null)
                        t_pontos[i].setText(jogo.fichas[i] + " " + context.getResources().getString(R.string.chips).toLowerCase());

                    // Seat 0 always shows, and with two hands seat 2 shows too; otherwise seat i
                    // shows when (eu + i) % 4 is a hand index. With 3 hands and eu 1, seats 1 and
                    // 3 show and seat 2 is hidden.
                    if ((jogo.getMaos().size() == 2 && i == 2) || i == 0 || (jogo.getMaos().size() != 2 && jogo.getMaos().size() > (jogo.getEu() + i) % 4)) {
                        for (View v : players_visu.get(i)) {
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        for (View v2 : players_visu.get(i)) {
                            v2.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                for (int i = 0; i < jogo.getMaos().size(); i++) {
                    int ou = (jogo.getMaos().size() == 2 && i != jogo.getEu()) ? 2 : ((i - jogo.getEu() + 4) % 4);
                    t_pontos[ou].setText(jogo.fichas[i] + " " + context.getResources().getString(R.string.chips).toLowerCase());
                }

                // The second line counts the matches left before MAX_PARTIDAS, from jogo.partidas
                // in a local game or from partida_ativa online.
                pote.setText(context.getResources().getString(R.string.pote) + ": $" + jogo.pote + "\n" + ((partida_id == null ? Jogo.MAX_PARTIDAS - jogo.partidas : Jogo.MAX_PARTIDAS - partida_ativa)) + " " + context.getResources().getString(R.string.partidasparaacabar));

                for (int i = 0; i < jogo.getMaos().size(); i++) {
                    int ou = (jogo.getMaos() != null && jogo.getMaos().size() == 2 && i != jogo.getEu()) ? 2 : ((i - jogo.getEu() + 4) % 4);
                    if (!jogo.status[i]) {
                        toff[ou].setVisibility(View.VISIBLE);
                    } else {
                        toff[ou].setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        super.refresh(false);
    }

    /**
     * Records player m's status and name at once, then sets that seat's photo and name on the main
     * thread; total is the number of hands, used for the two-hand seat rule.
     */
    public void setJogador(final int m, final String username, final int pic, int monte, final int total, final String mId, final boolean onlineStatus) {
        jogo.status[m] = onlineStatus;
        mapnomes.put(m, username);

        handler.post(new Runnable() {
            @Override
            public void run() {
                int ou = (total == 2 && m != jogo.getEu()) ? 2 : ((m - jogo.getEu() + 4) % 4);
                Tools.getPP(pic, mId, width / 12, im_player[ou], context);
                tnome_player[ou].setText(username);
            }
        });
    }

    /**
     * Shows mensagem in the bubble at player quem's seat until timeChat ms after the latest
     * message. It sets views directly, so it must be called on the main thread, and the bubbles
     * exist only online.
     */
    public void setTextochat(String mensagem, final int quem) {
        if (silenciados[quem])
            return;
        if (jogo.getMaos().size() <= 0)
            return;

        final int ou = (jogo.getMaos().size() == 2 && (quem != jogo.getEu())) ? 2 : ((quem - jogo.getEu() + 4) % 4);
        textochat[ou].setText(mensagem);
        textochat[ou].setVisibility(View.VISIBLE);
        lastTimeChat = System.currentTimeMillis();
        // Each call starts a thread that waits until 10 s pass with no newer message and then
        // hides all bubbles; earlier threads see the updated lastTimeChat and keep waiting as
        // well.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (System.currentTimeMillis() - lastTimeChat < timeChat) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 4; i++)
                            textochat[i].setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();
    }


    /**
     * Root layout to add to the activity; it holds base, the seat views and the labels.
     */
    public RelativeLayout getView() {
        return view;
    }

    /**
     * Stores the pot in jogo at once and shows it on the main thread, on two lines and without the
     * remaining-match count that refresh adds.
     */
    public void setPote(int p) {

        final int pot = p;
        jogo.pote = p;

        handler.post(new Runnable() {
            @Override
            public void run() {
                pote.setText(context.getResources().getString(R.string.pote) + ":\n$" + pot);
            }
        });
    }

    public void setChatStr(String chatStr) {
        this.chatStr = chatStr;
    }

    /**
     * Ends the timer, drawing and AI pacing loops at their next check of isRunning, and releases
     * the sounds. Call it on the main thread, where the sounds are played.
     */
    public void finish() {
        jogo.isRunning = false;
        mPlayerPassa.release();
        mPlayerJoga.release();
        mPlayerDistribui.release();
    }

    /**
     * Shows the how-to-play title and text with a single Ok button that only dismisses the dialog.
     */
    private void showHowToPlay() {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
        dialogo.setTitle(context.getResources().getString(R.string.howrummyin));
        dialogo.setMessage(context.getResources().getString(R.string.howrummyin2));
        dialogo.setPositiveButton("Ok", null);
        dialogo.show();
    }


    /**
     * Converts dp to px, rounding to the nearest pixel: 1 dp at density 2.625 gives (int) 3.125 =
     * 3 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
