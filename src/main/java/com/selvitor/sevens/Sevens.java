/*
 * Runs one Sevens card table, either against three local robots or as a seat in an online match
 * stored in Firebase Realtime Database. Offline, onCreate builds the SevensView and Jogo and
 * installs runBate, which settles chips after each round, shows the result and passes through
 * showAd and adListener to closeAd, which starts the next round or a new match. Online, changeData
 * watches the match's "d" node and moves the changeJ listener to the current round node and the
 * childChat listener to the current chat, while changeJ feeds each round snapshot into Jogo.
 * runBateOnline shows the final online result. onStart and onStop attach and detach the signed-in
 * user's profile listener, and its cached state gates score updates.
 */
package com.selvitor.sevens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import sevens.Jogo;

import garrilin.Ads;
import garrilin.Tools;
import garrilin.User;

import norvito.SevensView;

public class Sevens extends AppCompatActivity{

    SevensView view;

    /**
     * Container that receives the game view; in online mode the view is added here only when the
     * first round snapshot arrives.
     */
    RelativeLayout b;
    private View mDecorView;

    private String meuNome = "";
    private int pp = 0;

    /**
     * Chip stake multiplier, taken from the intent when online and fixed at 1 offline; every chip
     * and bonus amount below scales by it.
     */
    private int apostas;

    private String partida_id;
    private String meu_id;
    private String chat_str;

    Handler handler;

    /**
     * Number of the round node that changeJ listens to, or -1 before any round. Volatile because
     * the background thread started in changeData writes it while the main thread reads it.
     */
    private volatile int partidaAtiva = -1;
    /**
     * Last round number seen in the "pa" field, so each new value starts only one listener switch.
     */
    private int partidaPedida = -1;
    /**
     * Seat count from the "users" node, or -1 until it is first read; the listener-switching
     * thread polls it, so it is volatile.
     */
    private volatile int users = -1;

    private boolean online;

    DatabaseReference mDatabase;

    SharedPreferences prefs;

    /**
     * Per-seat win counters for offline matches, persisted under the preference keys "vri0" to
     * "vri3".
     */
    int[] vitorias = new int[SevensView.players.length];

    private Ads ads;

    /**
     * Counts calls to getDialogAvalia, so the rating prompt appears on every third call.
     */
    int n_games;

    private FirebaseUser fUser;
    private User user;
    private ValueEventListener userListener;

    /**
     * Listens to the match's "d" node and keeps the chat listener, the round listener, the seat
     * data and the end-of-match trigger in step with it.
     */
    private ValueEventListener changeData = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if(dataSnapshot.exists()){
                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                try{
                    // When the chat key differs from the one in use, the old chat listener is
                    // removed before the new one is added, so messages from the previous chat stop
                    // reaching the view.
                    if(chat_str == null || !chat_str.equals(dataSnapshot.child("chat").getValue(String.class))){
                        if(chat_str != null)
                            mDatabase.child("partidas").child("chatsp").child(chat_str).removeEventListener(childChat);
                        chat_str = dataSnapshot.child("chat").getValue(String.class);
                        mDatabase.child("partidas").child("chatsp").child(chat_str).addChildEventListener(childChat);
                        view.setChatStr(chat_str);
                    }

                    // "pa" holds the active round number. Comparing it against partidaPedida means
                    // a snapshot that changes other fields does not restart the round switch.
                    if(dataSnapshot.hasChild("pa") && dataSnapshot.child("pa").getValue(Integer.class) != partidaPedida){
                        partidaPedida = dataSnapshot.child("pa").getValue(Integer.class);
                        // The switch runs off the main thread because it may block. With no active
                        // round yet it polls every 30 ms until the seat count is known or the
                        // activity is destroyed. Otherwise it waits 2 seconds so the finished
                        // round stays on screen before the listener moves.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(partidaAtiva == -1)
                                    while (users == -1 && !isDestroyed()) {
                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                else{
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {e.printStackTrace();}
                                }
                                // Detaches from the old round node first (the "-1" node on the
                                // first switch). It reattaches only when seats are known and the
                                // activity is still alive, so a destroyed activity is left with no
                                // round listener.
                                mDatabase.child("partidas").child("ativas").child(partida_id).child(""+partidaAtiva).removeEventListener(changeJ);
                                partidaAtiva = dataSnapshot.child("pa").getValue(Integer.class);
                                if (users != -1 && !isDestroyed())
                                    mDatabase.child("partidas").child("ativas").child(partida_id).child(""+partidaAtiva).addValueEventListener(changeJ);
                            }
                        }).start();
                    }
                    // Each child key of "users" is a seat index. The loop finds the child whose id
                    // matches meu_id and uses its key as this player's seat in Jogo.
                    if(dataSnapshot.hasChild("users")){
                        users = (int)dataSnapshot.child("users").getChildrenCount();
                        boolean euai=false;

                        for(DataSnapshot us : dataSnapshot.child("users").getChildren())
                            if(us.child("id").getValue(String.class).equals(meu_id)) {
                                euai = true;
                                view.getJogo().setEu(Integer.parseInt(us.getKey()));
                            }
                        // If this player's id is in no seat, nothing below runs, including the
                        // end-of-match trigger.
                        if(!euai)
                            return;

                        // Registers a server-side write that marks this seat offline if the
                        // connection drops, unless this player has already gone out; runBateOnline
                        // cancels it when the match ends.
                        if(!view.getJogo().bateu)
                            mDatabase.child("partidas").child("ativas").child(partida_id).child("d").child("users").
                                    child(""+view.getJogo().getEu()).child("online").onDisconnect().setValue(false);
                        // For each seat, points and the online flag come from the match node,
                        // while name, "pp" (0 when absent) and id come from a one-time read of
                        // that user's profile. All of them go to view.setJogador together with the
                        // seat count.
                        for(final DataSnapshot data : dataSnapshot.child("users").getChildren()){
                            final int pontos = data.child("pts").getValue(Integer.class);
                            final boolean on = data.child("online").getValue(Boolean.class);
                            mDatabase.child("users").child(data.child("id").getValue(String.class)).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dusr) {
                                    if(dusr.exists()){
                                        String nome_rede = dusr.child("nome").getValue(String.class);
                                        int pp_rede = 0;
                                        if(dusr.hasChild("pp"))
                                            pp_rede = dusr.child("pp").getValue(Integer.class);

                                        String cheat = dusr.child("id").getValue(String.class);
                                        view.setJogador(Integer.parseInt(data.getKey()), nome_rede, pp_rede, pontos, users, cheat, on);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) { }
                            });
                        }
                    }

                    // startouRunOnline makes sure only the first snapshot that carries "acabou"
                    // schedules the end dialog. The 3-second timer runs on its own thread, so it
                    // posts runAcabaOnline to the main handler and then cancels itself.
                    if(dataSnapshot.hasChild("acabou") && !view.startouRunOnline){
                        view.startouRunOnline = true;
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(view.runAcabaOnline);
                                timer.cancel();
                            }
                        },3000);
                    }

                }catch (NullPointerException e){
                    // A missing field that is unboxed to int or boolean throws
                    // NullPointerException. The catch records the message and stack trace under a
                    // new child of "error" instead of crashing.
                    DatabaseReference push = mDatabase.child("error").push();
                    push.child("message").setValue(e.getMessage());
                    push.child("stack").setValue(Arrays.toString(e.getStackTrace()));
                }

            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    /**
     * Receives the current round node. Its key becomes the view's active round, and the whole
     * snapshot goes to Jogo along with the seat count and the match and round ids.
     */
    private ValueEventListener changeJ = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if(dataSnapshot.exists()){
                view.setPartida_ativa(Integer.parseInt(dataSnapshot.getKey()));
                view.getJogo().setDataOnlineGame(dataSnapshot, users, partida_id, partidaAtiva);
                view.refresh();

                // The first round snapshot attaches the game view to the layout and logs an
                // analytics event with the time. Later snapshots only refresh it.
                if(view.getView().getParent() == null){
                    b.addView(view.getView());
                    Bundle bundle = new Bundle();
                    bundle.putString("time", String.valueOf(System.currentTimeMillis()));
                    FirebaseAnalytics.getInstance(Sevens.this).logEvent("pa_activity_view_setado", bundle);
                }

            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    /**
     * Forwards every added chat entry, including entries already present when the listener
     * attaches, as its text "t" and sender seat "quem". Edits, removals and moves are ignored.
     */
    private ChildEventListener childChat = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
            if(dataSnapshot.exists()){
                view.setTextochat(dataSnapshot.child("t").getValue(String.class), dataSnapshot.child("quem").getValue(Integer.class));
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) { }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) { }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) { }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) { }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sevens);

        // Uses the shared background bitmap from MainActivity when one has been loaded; otherwise
        // the layout's own background stays.
        if (MainActivity.fundo!= null)
            findViewById(R.id.rummy_fundo).setBackground(new BitmapDrawable(getResources(),MainActivity.fundo));

        mDecorView = getWindow().getDecorView();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );

        // The "sending" indicator stays visible until the delayed setup below hides it.
        findViewById(R.id.sevens_sending).setVisibility(View.VISIBLE);
        handler = new Handler();

        // Setup is posted to the main thread from a background thread after 100 ms, so the layout
        // and window exist before the view is sized and built.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { e.printStackTrace();}

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        b = findViewById(R.id.base);

                        // This is the first call, so n_games becomes 1 and the prompt check stops
                        // before reading prefs, which is assigned only further down.
                        getDialogAvalia();

                        Bundle extras = getIntent().getExtras();
                        // Online mode also needs the player id, the match id and the stake.
                        // Offline the stake is 1. With no extras at all, online stays false and
                        // the stake stays 0, though Jogo is still given 1.
                        if(extras!=null){
                            meuNome = extras.getString("nome");
                            pp = extras.getInt("pp");
                            online = extras.getBoolean("online");

                            if(online){
                                meu_id = extras.getString("meuid");
                                partida_id = extras.getString("partidaid");
                                apostas = extras.getInt("apostas");
                            }
                            else
                                apostas = 1;

                        }

                        // Insere anúncios de intersticials e banners
                        ads = new Ads(Sevens.this, "jogo");
                        requestNewInterstitial();
                        AdView mAdView = findViewById(R.id.adView);
                        AdRequest adRequest = new AdRequest.Builder().addTestDevice("194BEC2E4A981455417B8DEB11B5C930").build();
                        mAdView.loadAd(adRequest);

                        // Pega valores das vitorias salvo em cache
                        prefs = getSharedPreferences( "PREFS_PRIVATE", Context.MODE_PRIVATE);
                        // Restores each seat's saved offline win count, defaulting to 0.
                        for(int i = 0; i < SevensView.players.length; i++)
                            vitorias[i] = prefs.getInt("vri"+i, 0);

                        if(online){   // vibra
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                ((Vibrator)Sevens.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            else
                                ((Vibrator)Sevens.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                        }

                        // The game area is the full physical screen height minus one standard
                        // banner height converted to pixels, which leaves room for the ad.
                        Point point  = new Point();
                        getWindowManager().getDefaultDisplay().getRealSize(point);
                        int aux = AdSize.BANNER.getHeight();
                        int bH = Tools.dip2px(Sevens.this, aux);
                        // Online, Jogo gets four false flags and the real stake. Offline it gets
                        // SevensView.players and a stake of 1. The names are the player plus three
                        // numbered robots, and the "pp" values are the player's followed by 20 for
                        // each robot.
                        view = new SevensView(Sevens.this, new Jogo(online?new boolean[]{false,false,false,false}:SevensView.players,0,(online?apostas:1), Sevens.this, online), point.x, point.y - bH, apostas, new String[]{meuNome,getResources().getString(R.string.robo)+" 1",getResources().getString(R.string.robo)+" 2",getResources().getString(R.string.robo)+" 3"}, new int[]{pp,20,20,20}, partida_id);
                        // Online, the view is shown only when changeJ receives the first round,
                        // and the end dialog comes from runBateOnline. Offline, runBate handles
                        // round results and the view is attached right away below.
                        if(online){
                            mDatabase = FirebaseDatabase.getInstance().getReference();
                            mDatabase.child("partidas").child("ativas").child(partida_id).child("d").addValueEventListener(changeData);
                            view.runAcabaOnline = runBateOnline();
                        }else{
                            view.runBate = new Runnable() {
                                @Override
                                public void run() {
                                    // The 200 ms pause on a background thread before posting back
                                    // to the main thread lets the last play draw before the result
                                    // dialog appears.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try { Thread.sleep(200); } catch (InterruptedException e) {e.printStackTrace();}
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.refresh();
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(Sevens.this);
                                                    int[] valores = new int[4];
                                                    int MELHOR = 0;
                                                    int u;

                                                    // Each seat pays one chip per card left times the
                                                    // stake, and that amount goes into the pot. With a
                                                    // stake of 1, a hand of 3 cards gives -3: fichas
                                                    // falls by 3 and pote rises by 3.
                                                    for (u = 0; u < 4; u++) {
                                                        valores[u] -= view.getJogo().getMao(u).getCartas().size() * apostas; // Atualiza VALORES
                                                        view.getJogo().fichas[u] += valores[u];
                                                        view.getJogo().pote -= valores[u];
                                                    }

                                                    String aux;

                                                    // Every seat that emptied its hand receives the
                                                    // whole pot.
                                                    for (u = 0; u < 4; u++) // Quem ficou sem cartas leva o pote
                                                        if (view.getJogo().getMao(u).getCartas().size() == 0)
                                                            view.getJogo().fichas[u] += view.getJogo().pote;

                                                    // Picks the seat with the most chips. The comparison
                                                    // is strict, so on a tie the lower seat index wins;
                                                    // a tie with seat 0 counts as the player leading.
                                                    for (u = 1; u < 4; u++)
                                                        if (view.getJogo().fichas[u] > view.getJogo().fichas[MELHOR])
                                                            MELHOR = u;

                                                    // Only at the end of a match: the leader's win
                                                    // counter is saved, and when signed in the player's
                                                    // Firebase totals grow by their chips, plus 50 for a
                                                    // win, plus one match and, for a win, one victory.
                                                    if(view.getJogo().acabou()) {
                                                        vitorias[MELHOR]++;
                                                        int pontos_personalizados = 0;

                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putInt("vri" + MELHOR, vitorias[MELHOR]);
                                                        editor.apply();

                                                        if (MELHOR == 0){
                                                            pontos_personalizados = 50; // Bônus por vencer a partida
                                                            increase(1, "vitorias");
                                                        }
                                                        increase(view.getJogo().fichas[0] + pontos_personalizados, "pontos");
                                                        increase(1, "partidas");
                                                    }

                                                    if (view.getJogo().acabou())
                                                        aux = MELHOR != 0 ? getResources().getString(R.string.robo)+" " + (MELHOR) + getResources().getString(R.string.venceu) : getResources().getString(R.string.vcvenceu);
                                                    else
                                                        aux = MELHOR != 0 ? getResources().getString(R.string.robo)+" " + (MELHOR) + getResources().getString(R.string.estalideranca) : getResources().getString(R.string.vclideranca);

                                                    dialog.setCancelable(false);
                                                    dialog.setTitle(aux);

                                                    aux = "";

                                                    // The rank-points line repeats the same
                                                    // chips-plus-50 total sent to Firebase and appears
                                                    // only when the profile is loaded. Mid-match the
                                                    // extra-points note is shown instead, and a finished
                                                    // match with no profile shows neither.
                                                    if(view.getJogo().acabou() && user != null)
                                                        aux = "<br><br><b>" + (view.getJogo().fichas[0] + (MELHOR == 0 ? 50 : 0))+ " " + getResources().getString(R.string.rankpoints).toLowerCase();
                                                    else if(!view.getJogo().acabou())
                                                        aux += ("<br><br>" + getResources().getString(R.string.extrapoints));

                                                    String msg = "<b>" + getResources().getString(R.string.chipc) + "<br><br>" +getResources().getString(R.string.voce) +": "+ view.getJogo().fichas[0] + " " + getResources().getString(R.string.chips).toLowerCase()+"</b><br>" +getResources().getString(R.string.robo)+" 1: "+ view.getJogo().fichas[1] + " " + getResources().getString(R.string.chips).toLowerCase()+"<br>" +getResources().getString(R.string.robo)+" 2: "+ view.getJogo().fichas[2] + " " + getResources().getString(R.string.chips).toLowerCase()+"<br>" +getResources().getString(R.string.robo)+" 3: "+ view.getJogo().fichas[3]+ " " + getResources().getString(R.string.chips).toLowerCase()+ aux;

                                                    dialog.setMessage(Html.fromHtml(msg));

                                                    dialog.setPositiveButton(getResources().getString(R.string.continuar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // When an interstitial is shown, its close listener
                                                            // calls closeAd. When none is ready, closeAd runs at
                                                            // once, so the game continues either way.
                                                            if (!showAd(false)) { // AD false = Show and Continue
                                                                closeAd();
                                                            }
                                                        }
                                                    });

                                                    dialog.show();
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            };
                        }


                        if(!online){
                            RelativeLayout box = findViewById(R.id.base);
                            box.removeAllViews();
                            box.addView(view.getView());
                        }

                        findViewById(R.id.sevens_sending).setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();

    }

    /**
     * Shows the interstitial only if one is loaded and returns whether it did. With terminar
     * false, closing it continues the game through closeAd. With terminar true, the ad gets a
     * listener that does nothing extra, and ads.terminate() is called before show().
     */
    public boolean showAd(final boolean terminar) {

        if(ads.interAd != null && ads.interAd.isLoaded()) {
            if(!terminar) {
                ads.interAd.setAdListener(adListener());
            }
            else{
                ads.interAd.setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }
                });
                ads.terminate();
            }
            ads.interAd.show();
            return true;
        }else
            return false;
    }

    /**
     * Adds quanto to users/<uid>/<referencia> in a transaction, which the database retries on
     * concurrent writes. A missing value starts at quanto. Nothing happens when no user is signed
     * in.
     */
    private void increase(final int quanto, final String referencia){
        // Sai se não estiver logado ainda
        if(fUser == null) return;

        FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).child(referencia).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if(currentValue != null) {
                    mutableData.setValue(currentValue + quanto);
                    return Transaction.success(mutableData);
                }

                mutableData.setValue(quanto);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) { }
        });
    }

    /**
     * Runs after the round-result dialog, with or without an ad. It first requests the next
     * interstitial.
     */
    public void closeAd() {

        requestNewInterstitial();
        if (view.getJogo().acabou()) {

            // A new match gives every seat 50 chips times the stake, so with a stake of 2 each
            // seat starts with 100. The win-statistics dialog then lets the player start it with
            // view.reset() or leave.
            view.getJogo().fichas = new int[]{50 * apostas, 50 * apostas, 50 * apostas, 50 * apostas};
            view.getJogo().partidas = -1; // reset() conta a primeira rodada da nova partida

            AlertDialog.Builder dialog = new AlertDialog.Builder(Sevens.this);
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.estatisticas));
            String msg = "<b>" + getResources().getString(R.string.vitorias)+":<br><br>" + getResources().getString(R.string.voce)+": " + vitorias[0] + "</b><br>"+ getResources().getString(R.string.jogador)+" 1: " + vitorias[1] + "<br>"+ getResources().getString(R.string.jogador)+" 2: " + vitorias[2] + "<br>"+ getResources().getString(R.string.jogador)+" 3: " + vitorias[3];
            dialog.setMessage(Html.fromHtml(msg));

            dialog.setPositiveButton(getResources().getString(R.string.jnova), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    view.reset();
                }
            });

            dialog.setNegativeButton(getResources().getString(R.string.sair), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            dialog.show();

        } else {
            // Between rounds the board is reset without touching chips, and the rating prompt gets
            // another count.
            view.reset();
            getDialogAvalia();
        }
    }

    /**
     * The immersive flags are applied again each time the window regains focus, because the system
     * can clear them, for example after a dialog.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    /**
     * The listener used by showAd(false), so that closing the ad advances the game through
     * closeAd.
     */
    public AdListener adListener() {
        return new AdListener() {
            @Override
            public void onAdClosed() {
                closeAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        };
    }

    /**
     * Shows the rating dialog on every third call until the player has chosen to rate. Rating
     * opens the store app, falls back to the store web page if no app can handle it, and saves
     * "Avalia" so the dialog never returns.
     */
    public void getDialogAvalia() {
        n_games++;
        if (n_games % 3 == 0 && !prefs.getBoolean("Avalia", false)) {
            AlertDialog.Builder dal = new AlertDialog.Builder(Sevens.this);
            dal.setTitle(getResources().getString(R.string.estagostando));
            dal.setMessage(getResources().getString(R.string.avalie));

            dal.setPositiveButton(getResources().getString(R.string.avaliar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.selvitor.sevens")));
                    } catch (ActivityNotFoundException ance) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.selvitor.sevens")));
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Avalia", true);
                    editor.apply();
                }
            });

            dal.setNeutralButton(getResources().getString(R.string.agoranao), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dal.setCancelable(false);
            dal.create().show();
        }
    }

    /**
     * Asks before leaving. The stay button only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        //open dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("");
        dialog.setMessage(getResources().getString(R.string.desejasaur));

        dialog.setPositiveButton(getResources().getString(R.string.ficar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.sair), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The view is finished and the activity closed first. If an exit ad is then shown,
                // its listener is replaced with a plain one so that closing it triggers nothing.
                view.finish();
                Sevens.super.onBackPressed();
                if (showAd(true))
                    ads.interAd.setAdListener(new AdListener());
            }
        });
        dialog.show();
    }

    private void requestNewInterstitial() {
        ads.openAd(getApplicationContext());
    }

    /**
     * Detaching all three database listeners here keeps callbacks from reaching a destroyed
     * activity. mDatabase is set only in online mode, so offline nothing is removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ads.terminate();
        if (view != null)
            view.finish();
        if (mDatabase != null) {
            mDatabase.child("partidas").child("ativas").child(partida_id).child("d").removeEventListener(changeData);
            // partidaAtiva may still be -1, in which case this removes from the "-1" node, where
            // nothing is registered.
            mDatabase.child("partidas").child("ativas").child(partida_id).child(""+partidaAtiva).removeEventListener(changeJ);
            if (chat_str != null)
                mDatabase.child("partidas").child("chatsp").child(chat_str).removeEventListener(childChat);
        }
    }

    /**
     * Pairs with onStart: the profile listener is removed while the activity is not visible and
     * added again on the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        ads.terminate();
        if (fUser != null)
            FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).removeEventListener(userListener);
    }

    /**
     * Reads the signed-in user each time the activity becomes visible. When there is one, the
     * profile listener keeps user up to date; fUser also gates increase.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Connect firebase Auth
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        if(fUser != null){
            getUserDatabase();
        }
    }

    /**
     * Builds the end-of-match dialog for online play. It logs a finish event with the match id,
     * time and stake, then cancels the pending offline-on-disconnect write for this seat.
     */
    private Runnable runBateOnline(){
        return new Runnable() {
            @Override
            public void run() {

                Bundle bundle = new Bundle();
                bundle.putString("partida_id", partida_id);
                bundle.putString("time", String.valueOf(System.currentTimeMillis()));
                bundle.putString("partida_valor", String.valueOf(apostas));
                FirebaseAnalytics.getInstance(Sevens.this).logEvent("pa_acabada", bundle);

                mDatabase.child("partidas").child("ativas").child(partida_id).child("d").
                        child("users").child(""+view.getJogo().getEu()).child("online").onDisconnect().cancel();
                android.app.AlertDialog.Builder acabou = new android.app.AlertDialog.Builder(Sevens.this);
                int venceu = 0;

                // The winner is the seat with the most chips, with ties going to the lower index.
                // The title names this player or the winner's name from view.mapnomes.
                for(int i = 0; i < view.getJogo().fichas.length; i++)
                    if(view.getJogo().fichas[i] > view.getJogo().fichas[venceu])
                        venceu = i;
                acabou.setTitle(venceu == view.getJogo().getEu()?getResources().getString(R.string.vcvenceu):view.mapnomes.get(venceu)+getResources().getString(R.string.venceu));

                // Each seat starts with 50 times the stake, so extra is the net chip change. With
                // a stake of 2: 130 chips gives +30 ("won 30"), 80 chips gives -20 ("lost 20"),
                // and 100 gives the even message. Rank points are the final chips plus 50 times
                // the stake for the winner.
                int pontos = (venceu == view.getJogo().getEu()) ? apostas*50 : 0;
                int extra = 0;
                if(view.getJogo().fichas[view.getJogo().getEu()] >= apostas*50)
                    extra = view.getJogo().fichas[view.getJogo().getEu()]-apostas*50;
                else
                    extra = -1*(apostas*50 - view.getJogo().fichas[view.getJogo().getEu()]);
                String msg = getResources().getString(R.string.voceganhou)+" " + (view.getJogo().fichas[view.getJogo().getEu()]+pontos)+" "+getResources().getString(R.string.rankpoints)+";\n\n"+getResources().getString(R.string.voce)+" "+(extra>0?getResources().getString(R.string.ganhou)+" "+extra:(extra==0)?getResources().getString(R.string.nemnem):getResources().getString(R.string.perdeu)+" "+Math.abs(extra))+" "+getResources().getString(R.string.chips);
                acabou.setMessage(msg);
                acabou.setPositiveButton(getResources().getString(R.string.sair), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing before showAd(true) means no game continues after the ad
                        // closes.
                        finish();
                        showAd(true);
                    }
                });
                acabou.setCancelable(false);
                acabou.show();
            }
        };
    }


    /**
     * Keeps user in sync with the signed-in user's profile node; until the first snapshot arrives,
     * user stays null.
     */
    private void getUserDatabase(){
        userListener = FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                user = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Adds to the cached profile's points and writes the new total back. Returns false, and writes
     * nothing, when the profile has not loaded.
     */
    private boolean increaseUserPontos(int quantidade){
        if(user != null){
            user.setPontos(user.getPontos() + quantidade);
            FirebaseDatabase.getInstance().getReference().child("users").child(user.getId()).child("pontos").setValue(user.getPontos());
            return true;
        }

        return false;
    }

    /**
     * Same as increaseUserPontos but for the "fichas" field: it updates the cached value and then
     * overwrites the stored total with it.
     */
    private boolean increaseUserFichas(int quantidade){
        if(user != null){
            user.setFichas(user.getFichas() + quantidade);
            FirebaseDatabase.getInstance().getReference().child("users").child(user.getId()).child("fichas").setValue(user.getFichas());
            return true;
        }

        return false;
    }
}
