/*
 * Queues the signed-in user for an online match and hands over to the game once a seat is written.
 * onCreate builds a counter reference, mesas/{id}/c for a custom table or else
 * partidas/espera/{bet}/c, and the user's entry under partidas/espera/{table or bet}/u/{uid}. It
 * then raises the counter, writes the bet into the entry and listens to the entry. When the entry
 * gains a "p" child, sai leaves the queue and the user's record is read once to start Sevens in
 * online mode with the match id. Pressing back also calls sai, and the saiu flag keeps sai from
 * running twice.
 */
package com.selvitor.sevens;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Espera por uma partida online: entra na fila da aposta (ou da mesa personalizada) e abre o jogo
 * quando o servidor escreve a partida em "p".
 */
public class Modo_online extends AppCompatActivity {

    /**
     * Bet from the intent, 0 if absent. It also keys the queue when no table id is given.
     */
    private int apostas;
    private String uid;
    private DatabaseReference mDatabase;
    private DatabaseReference contador;
    private DatabaseReference entrada;
    /**
     * True once the user has left the queue or never joined it. It guards sai and the entry
     * listener.
     */
    private boolean saiu = false;

    private final ValueEventListener espera = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // The entry's own write of the bet also fires this listener; only a snapshot holding
            // "p" means the user has been seated.
            if (saiu || !dataSnapshot.hasChild("p"))
                return;
            final String partida = dataSnapshot.child("p").getValue(String.class);
            // Leaves the queue before the user's record is read: the listener is detached, the
            // counter drops and the entry is deleted right away.
            sai();
            mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot usuario) {
                    Intent intent = new Intent(Modo_online.this, Sevens.class);
                    intent.putExtra("nome", usuario.child("nome").getValue(String.class));
                    // pp defaults to 0 when the record lacks it.
                    intent.putExtra("pp", usuario.hasChild("pp") ? (int) usuario.child("pp").getValue(Integer.class) : 0);
                    intent.putExtra("online", true);
                    intent.putExtra("meuid", uid);
                    intent.putExtra("partidaid", partida);
                    intent.putExtra("apostas", apostas);
                    startActivity(intent);
                    // Finishing here keeps back from the game from returning to this waiting
                    // screen.
                    finish();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) { }
            });
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modo_online);

        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser == null) {
            // Marked as left so that onBackPressed skips sai, whose references are never built on
            // this path.
            saiu = true;
            finish();
            return;
        }
        uid = fUser.getUid();
        apostas = getIntent().getIntExtra("apostas", 0);
        String mesa = getIntent().getStringExtra("id");

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Example: table "m1" counts at mesas/m1/c, while bet 10 with no table counts at
        // partidas/espera/10/c.
        contador = mesa != null ? mDatabase.child("mesas").child(mesa).child("c") : mDatabase.child("partidas").child("espera").child(apostas + "").child("c");
        // A table id takes the queue key in place of the bet. With table m1 and bet 1 the entry is
        // partidas/espera/m1/u/{uid}.
        entrada = mDatabase.child("partidas").child("espera").child(mesa != null ? mesa : apostas + "").child("u").child(uid);

        conta(1);
        Map<String, Object> map = new HashMap<>();
        map.put("a", apostas);
        // The entry holds only the bet, for example {a: 10}. A "p" child written later next to it
        // seats the user.
        entrada.setValue(map);
        entrada.addValueEventListener(espera);
    }

    // Sai da fila: tira um da contagem e remove a entrada
    private void sai() {
        saiu = true;
        entrada.removeEventListener(espera);
        // The counter is lowered before the entry is deleted, which mirrors onCreate raising it
        // before the entry is written.
        conta(-1);
        entrada.setValue(null);
    }

    private void conta(final int quanto) {
        contador.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Integer value = mutableData.getValue(Integer.class);
                // A missing counter counts as 0, so the first user on a new queue writes 1 and
                // leaving writes 0 again.
                mutableData.setValue((value == null ? 0 : value) + quanto);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) { }
        });
    }

    @Override
    public void onBackPressed() {
        if (!saiu)
            sai();
        super.onBackPressed();
    }
}
