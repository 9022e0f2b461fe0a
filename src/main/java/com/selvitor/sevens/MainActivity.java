/*
 * Runs the main menu. It loads the shared table background, registers a receiver that turns
 * buy_f1, buy_f5, buy_f10 and buy_f50 broadcasts into billing flows, and opens the offline game,
 * the online lobby or the mural from three buttons. onStart reads the signed-in Firebase user and
 * keeps the users/{uid} record in the user field through userListener. onStop removes that
 * listener, and onDestroy unregisters the receiver. When billing reports a paid product, increase
 * adds its chips to users/{uid}/fichas in a transaction, so the read and the write of the balance
 * happen as one update.
 */
package com.selvitor.sevens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import garrilin.User;

public class MainActivity extends AppCompatActivity {

    // Fundo de mesa compartilhado pelas telas do jogo
    public static Bitmap fundo;
    // Chave de assinatura das fotos de perfil
    public static String strKey;

    /**
     * Null while nobody is signed in. It is read again on every onStart and used by the purchase
     * listener and the online button.
     */
    private FirebaseUser fUser;
    /**
     * Last snapshot of users/{uid}. It stays null until the first snapshot arrives or when the
     * node is absent, and the play button then falls back to the default name and pp 0.
     */
    private User user;
    private BillingClient billing;

    /**
     * Each registered action string is handed to billing as it is, so the broadcast's action names
     * the product to buy.
     */
    private final BroadcastReceiver buyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            billing.launchBillingFlow(intent.getAction());
        }
    };

    private final ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            user = dataSnapshot.getValue(User.class);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Decoded once per creation and kept in a static field, so other screens draw the same
        // bitmap without decoding it again.
        fundo = BitmapFactory.decodeResource(getResources(), R.drawable.fundo);
        // Current time in milliseconds, so the key takes a new value each time this activity is
        // created.
        strKey = String.valueOf(System.currentTimeMillis());

        // Compra de fichas: buy_f1, buy_f5, buy_f10 e buy_f50 valem 1000, 5000, 10000 e 50000
        billing = new BillingClient(new BillingClient.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(boolean paid, String product) {
                // Only paid purchases made while a user is signed in are credited. For example,
                // "buy_f50" minus its five-letter prefix leaves "50", and 50 × 1000 adds 50000
                // chips.
                if (paid && fUser != null)
                    increase(fUser.getUid(), Integer.parseInt(product.substring("buy_f".length())) * 1000);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"buy_f1", "buy_f5", "buy_f10", "buy_f50"})
            filter.addAction(action);
        // From API 33 a runtime receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(buyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(buyReceiver, filter);

        findViewById(R.id.main_jogar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Sevens.class);
                intent.putExtra("nome", user != null ? user.getNome() : getResources().getString(R.string.voce));
                intent.putExtra("pp", user != null ? user.getPp() : 0);
                // Offline game. Modo_online starts the same screen with online true and the match
                // ids.
                intent.putExtra("online", false);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Escolhe_Online.class);
                // A null id is passed when signed out, and the lobby is left to handle that case.
                intent.putExtra("id", fUser != null ? fUser.getUid() : null);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_mural).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, Mural.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a sign-in made on another screen is picked up when the user
        // returns here.
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null)
            FirebaseDatabase.getInstance().getReference().child("users").child(fUser.getUid()).addValueEventListener(userListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseDatabase.getInstance().getReference().removeEventListener(userListener);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the activity is torn down.
        unregisterReceiver(buyReceiver);
        super.onDestroy();
    }

    private void increase(String uid, final int qnt) {
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("fichas").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Integer value = mutableData.getValue(Integer.class);
                // A user with no fichas value is left unchanged, and the transaction still
                // succeeds.
                if (value != null)
                    mutableData.setValue(value + qnt);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) { }
        });
    }
}
