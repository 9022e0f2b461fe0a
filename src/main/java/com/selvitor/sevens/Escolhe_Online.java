/*
 * Lets a signed-in player pick an online game, either a fixed bet level or a user-created table,
 * and opens Modo_online for the choice. onStart attaches live listeners to the player's record
 * (vpa) and to "mesas" (vmesas), and reads the bet levels under "partidas/data" once. onStop
 * removes the two live listeners. vpa keeps the player's record in the user field and enables only
 * the buttons whose bet times 50 the player's chips cover; the button builders apply the same rule
 * when they create each button. A "finish_activity" broadcast closes the screen.
 */
package com.selvitor.sevens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import garrilin.RecompensaDiaria;
import garrilin.Tools;
import garrilin.User;

import norvito.SevensView;

public class Escolhe_Online extends AppCompatActivity {

    /**
     * Created on the main thread in onCreate, so runnables posted from database callbacks run on
     * the UI thread.
     */
    Handler handler;
    FirebaseUser fUser;
    /**
     * Latest player record from vpa, null until the first snapshot arrives, which is why both
     * button builders check it before reading chips.
     */
    User user;
    String my_id;
    LinearLayout linear;
    MediaPlayer mClick, mBack;
    boolean entrou = false;
    /**
     * Bet levels in the order their buttons were added to linear; vpa pairs index i here with
     * child i of linear, so the two must grow together.
     */
    List<Integer> valores = new ArrayList<>();
    private android.view.View mDecorView;
    private List<View> viewsFalse = new ArrayList<>();
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it can close this screen
     * from anywhere in that span.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escolhe__online);
        // Cached for onWindowFocusChanged, which reapplies the immersive flags on it.
        mDecorView = getWindow().getDecorView();

        // Both players are created once and released in onDestroy; the click handlers only call
        // start on them.
        mBack = MediaPlayer.create(this, R.raw.back);
        mClick = MediaPlayer.create(this, R.raw.click);

        my_id = getIntent().getStringExtra("id");

        handler = new Handler();

        final View v = findViewById(R.id.escolhe_fundo);
        // Posting to the view defers the work until the view is attached; the shared background is
        // applied only if MainActivity has already loaded one.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.fundo != null) {
                    v.setBackground(new BitmapDrawable(getResources(), MainActivity.fundo));
                }
            }
        });

        linear = findViewById(R.id.linear_online);

        findViewById(R.id.voltao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBack.start();
                finish();
            }
        });

        findViewById(R.id.videoficha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMaisFichas();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the "finish_activity" action is registered in the filter, so this check
                // matches every intent the receiver gets.
                if (intent.getAction().equals("finish_activity"))
                    finish();
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));
    }

    /**
     * Opens a user-created table: passes its bet under "apostas" and its database key under "id",
     * then closes this screen. The tables list calls this directly for open tables and after a
     * password match for locked ones.
     */
    private void entraPersonalizada(DataSnapshot data) {
        Intent intent = new Intent(this, Modo_online.class);
        intent.putExtra("apostas", data.child("aposta").getValue(Integer.class));
        intent.putExtra("id", data.getKey());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are attached here and removed in onStop, so they only run while the screen is
        // visible; with no signed-in user the screen closes at once.
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null) {
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            mDatabase.child("users").child(fUser.getUid()).addValueEventListener(vpa);
            // A single read: the bet levels are not refreshed while the screen stays open, only on
            // the next onStart.
            mDatabase.child("partidas").child("data").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull final DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // Clearing the buttons and valores together before rebuilding keeps index
                        // i of valores aligned with child i of linear.
                        linear.removeAllViews();
                        valores = new ArrayList<>();
                        for (final DataSnapshot data : snapshot.child("valores").getChildren()) {
                            // For each level this reads the count of waiting players, e.g. level 2
                            // reads "partidas/espera/2/c".
                            final DatabaseReference rf = mDatabase.child("partidas").child("espera").child(data.getValue(Integer.class) + "").child("c");
                            rf.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                                    // Buttons are added as each count read returns, so their order
                                    // follows the response order; adding to valores in the same
                                    // runnable keeps the pairing with linear intact.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            valores.add(data.getValue(Integer.class));

                                            Button button = new Button(Escolhe_Online.this);
                                            button.setBackgroundResource(R.drawable.button_mesas);

                                            // A missing count node shows as 0 online.
                                            int acc = 0;
                                            if (dataSnapshot.exists())
                                                acc = dataSnapshot.getValue(Integer.class);

                                            // With level 4 and 3 waiting players the label is the
                                            // aposta string followed by ": 4 (200) - 3 online";
                                            // the bracketed figure is the level times 50.
                                            button.setText(getResources().getString(R.string.aposta) + ": " + data.getValue(Integer.class) + " (" + data.getValue(Integer.class) * 50 + ") - " + acc + " online");
                                            // Enabled only when the player record is loaded and
                                            // the chips reach the level times 50, e.g. level 4
                                            // needs at least 200 chips.
                                            button.setEnabled(user != null && user.getFichas() >= data.getValue(Integer.class) * 50);
                                            if (!button.isEnabled()) {
                                                viewsFalse.add(button);
                                            }
                                            button.setTextColor(button.isEnabled() ? Color.WHITE : Color.BLACK);

                                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    mClick.start();
                                                    entrou = true;
                                                    // Unlike entraPersonalizada, the fixed-bet path
                                                    // passes only "apostas" and no table key.
                                                    Intent intent = new Intent(Escolhe_Online.this, Modo_online.class);
                                                    intent.putExtra("apostas", data.getValue(Integer.class));
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            // Each button gets 8 dp margins on all sides,
                                            // converted to pixels for the device density.
                                            lp.setMargins(SevensView.dip2px(Escolhe_Online.this, 8), SevensView.dip2px(Escolhe_Online.this, 8), SevensView.dip2px(Escolhe_Online.this, 8), SevensView.dip2px(Escolhe_Online.this, 8));
                                            button.setLayoutParams(lp);
                                            linear.addView(button);
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            // The tables listener stays attached until onStop and rebuilds the tables list on
            // every change under "mesas".
            mDatabase.child("mesas").addValueEventListener(vmesas);
        } else finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the two live listeners need removal; the one-shot reads started in onStart detach
        // themselves after firing.
        if (fUser != null) {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            mDatabase.child("users").child(fUser.getUid()).removeEventListener(vpa);
            mDatabase.child("mesas").removeEventListener(vmesas);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the players here means no sound can be started after this point, so the click
        // handlers must not outlive the activity.
        unregisterReceiver(broadcastReceiver);
        mBack.release();
        mClick.release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever focus returns, since dialogs or system events can bring the bars
        // back; sticky immersive lets a swipe show them briefly.
        if (hasFocus) mDecorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Adds qnt to the player's chips inside a transaction, so concurrent changes to the same node
     * are retried rather than overwritten. A null value is returned unchanged. Requires user to be
     * loaded, since its id builds the path.
     */
    public void increase(final int qnt) {
        DatabaseReference rf = FirebaseDatabase.getInstance().getReference().child("users").child(user.getId()).child("fichas");
        rf.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    return Transaction.success(mutableData);
                }

                mutableData.setValue(currentValue + qnt);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {

            }
        });
    }

    /**
     * Each of the four buttons dismisses the dialog, broadcasts an action named after its button
     * ("buy_f1", "buy_f5", "buy_f10" or "buy_f50") and closes this screen.
     */
    private void showMaisFichas() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.layout_buy, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        v.findViewById(R.id.compra1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f1");
                sendBroadcast(intent);
                finish();
            }
        });
        v.findViewById(R.id.compra5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f5");
                sendBroadcast(intent);
                finish();
            }
        });
        v.findViewById(R.id.compra10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f10");
                sendBroadcast(intent);
                finish();
            }
        });
        v.findViewById(R.id.compra50).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent("buy_f50");
                sendBroadcast(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Runs on every change to the player's record: stores it, refreshes the chip label and the
     * header, and re-evaluates which bet and table buttons are enabled.
     */
    private ValueEventListener vpa = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                user = dataSnapshot.getValue(User.class);
                // The chip count is captured before posting, so the label shows this snapshot's
                // value even if user is replaced before the runnable runs.
                final int fichas = user.getFichas();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.txt_fichas_online)).setText(fichas + " " + getResources().getString(R.string.chips).toUpperCase());
                    }

                });
                if (user != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.videoficha)).setText(("+ " + getResources().getString(R.string.chips)).toLowerCase());
                            ((TextView) findViewById(R.id.headnomeo)).setText(user.getNome());
                            ((TextView) findViewById(R.id.headpontoso)).setText(user.getPontos() + " " + getResources().getString(R.string.pontos).toLowerCase());
                            Tools.getPP(user.getPp(), user.getId(), Tools.dip2px(Escolhe_Online.this, 40), (ImageView) findViewById(R.id.headppo),  Escolhe_Online.this);
                            for (int i = 0; i < valores.size(); i++) {
                                // Same chips rule as when the buttons are built: with 150 chips,
                                // level 3 (150) is enabled and level 4 (200) is disabled.
                                linear.getChildAt(i).setEnabled(user.getFichas() >= valores.get(i) * 50);
                                ((TextView) linear.getChildAt(i)).setTextColor(linear.getChildAt(i).isEnabled() ? Color.WHITE : Color.BLACK);
                            }
                            LinearLayout mesas = findViewById(R.id.linear_mesas);
                            for (int i = 0; i < mesas.getChildCount(); i++) {
                                // Table buttons carry their bet in the tag set by vmesas, since
                                // they have no parallel list like valores.
                                mesas.getChildAt(i).setEnabled(user.getFichas() >= (Integer) mesas.getChildAt(i).getTag() * 50);
                                ((TextView) mesas.getChildAt(i)).setTextColor(mesas.getChildAt(i).isEnabled() ? Color.WHITE : Color.BLACK);
                            }
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The daily reward helper is rebuilt on each update so it uses the
                            // current subscription flag.
                            final RecompensaDiaria rd = new RecompensaDiaria(Escolhe_Online.this, fUser.getUid(), user.isSubs());
                            findViewById(R.id.recompensa_diaria).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    rd.showDialog();
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    /**
     * Rebuilds the whole tables list on every change under "mesas", one button per table.
     */
    private ValueEventListener vmesas = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull final DataSnapshot mesas) {
            ((LinearLayout) findViewById(R.id.linear_mesas)).removeAllViews();
            for (final DataSnapshot mesa : mesas.getChildren()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Button button = new Button(Escolhe_Online.this);
                        button.setBackgroundResource(R.drawable.button_mesas);

                        // The "c" child holds the table's online count.
                        int online = mesa.child("c").getValue(Integer.class);

                        // Label: the quoted table name, the bet, the bet times 50, the online
                        // count, and a lock symbol when the table has a "senha" child.
                        button.setText("\"" + mesa.child("nome").getValue(String.class) + "\": " + getResources().getString(R.string.aposta) + ": " + mesa.child("aposta").getValue(Integer.class) + " " +
                                "( " + (mesa.child("aposta").getValue(Integer.class) * 50) + ") - " + online + " online" + (mesa.hasChild("senha") ? "\uD83D\uDD12" : ""));
                        // Stored so vpa can re-check the chips rule without reading the snapshot
                        // again.
                        button.setTag(mesa.child("aposta").getValue(Integer.class));
                        // Same rule as the fixed levels: the player's chips must reach the table's
                        // bet times 50.
                        button.setEnabled(user != null && user.getFichas() >= mesa.child("aposta").getValue(Integer.class) * 50);
                        if (!button.isEnabled()) {
                            viewsFalse.add(button);
                        }
                        button.setTextColor(button.isEnabled() ? Color.WHITE : Color.BLACK);

                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mClick.start();
                                // Locked tables ask for a password first; open ones go straight to
                                // entraPersonalizada.
                                if (mesa.hasChild("senha")) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(Escolhe_Online.this);
                                    final View v = getLayoutInflater().inflate(R.layout.layout_senha, null);
                                    builder.setView(v);
                                    final AlertDialog senhaDialog = builder.create();
                                    v.findViewById(R.id.senha_ok).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            String s = ((EditText) v.findViewById(R.id.senha_senha)).getText().toString();
                                            // Empty input is ignored; a mismatch shows a toast and
                                            // leaves the dialog open for another try.
                                            if (s.length() > 0) {
                                                // The typed text must equal the stored "senha"
                                                // string exactly, including case.
                                                if (s.equals(mesa.child("senha").getValue(String.class))) {
                                                    senhaDialog.dismiss();
                                                    entraPersonalizada(mesa);
                                                } else
                                                    Toast.makeText(Escolhe_Online.this, getResources().
                                                            getString(R.string.senhainvalida), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    senhaDialog.show();
                                } else entraPersonalizada(mesa);
                            }
                        });
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(SevensView.dip2px(Escolhe_Online.this, 8), SevensView.dip2px(Escolhe_Online.this, 8), SevensView.dip2px(Escolhe_Online.this, 8), SevensView.dip2px(Escolhe_Online.this, 8));
                        button.setLayoutParams(lp);
                        ((LinearLayout) findViewById(R.id.linear_mesas)).addView(button);
                    }

                });
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    @Override
    public void onBackPressed() {
        // Plays the back sound before the default handling closes the screen, the same as the back
        // button in the layout.
        mBack.start();
        super.onBackPressed();
    }
}
