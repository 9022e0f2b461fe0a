/*
 * Shows a message wall: after the player's record loads once, it listens to the last 50 entries
 * under "mural" and redraws the whole list on each change, then scrolls to the bottom. Sending
 * pushes the player's picture index, name, id and text as a new child, with a 1–300 character
 * limit and at least 5 seconds between sends. The wall listener is removed only in onDestroy.
 */
package com.selvitor.sevens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import garrilin.Tools;
import garrilin.User;

public class Mural extends AppCompatActivity {

    FirebaseUser fUser;
    User user;
    /**
     * 50 random colours with green kept between 156 and 255; a message picks one by its picture
     * index modulo 50, e.g. pp 73 uses colors[23].
     */
    int[] colors = new int[50];
    Handler handler;
    /**
     * Time of the last send in milliseconds; 0 lets the first send through.
     */
    long lastTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mural);

        final View v = findViewById(R.id.mural_fundo);
        v.post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.fundo != null) {
                    v.setBackground(new BitmapDrawable(getResources(), MainActivity.fundo));
                }
            }
        });

        Random random = new Random();
        for (int i = 0; i < colors.length; i++)
            colors[i] = Color.rgb(random.nextInt(256), random.nextInt(100) + 156, random.nextInt(256));

        handler = new Handler();
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE);
        findViewById(R.id.mural_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = ((EditText) findViewById(R.id.mural_edit)).getText().toString();

                // user stays null until the record loads, so sends attempted before then, or with
                // empty or over-300-character text, are silently ignored.
                if (s.length() <= 300 && s.length() > 0 && user != null) {
                    // Sent at time t and tried again at t+3000 gives 3000 < 5000, so a toast is
                    // shown and nothing is sent.
                    if ((System.currentTimeMillis() - lastTime) >= 5000) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((EditText) findViewById(R.id.mural_edit)).setText("");
                            }
                        });

                        // Short keys are the ones vtxt reads back: "pp" picture, "n" name, "id"
                        // sender, "t" text.
                        Map<String, Object> map = new HashMap<>();
                        map.put("pp", user.getPp());
                        map.put("n", user.getNome());
                        map.put("id", user.getId());
                        map.put("t", s);

                        // push creates a time-ordered key, so orderByKey in the listener shows
                        // messages oldest to newest.
                        FirebaseDatabase.getInstance().getReference().child("mural").push().setValue(map);
                        // The timer restarts when the write is issued, whether or not it later
                        // succeeds.
                        lastTime = System.currentTimeMillis();
                    } else
                        Toast.makeText(getApplicationContext(), "Você não pode enviar mensagens tão seguidas", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.mural_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null) {
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            mDatabase.child("users").child(fUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Skips the work if the activity was destroyed before the read returned.
                    if (dataSnapshot.exists() && !isDestroyed()) {
                        user = dataSnapshot.getValue(User.class);
                        // Removing first stops repeated onStart calls from stacking extra
                        // registrations of vtxt on the same query.
                        mDatabase.child("mural").orderByKey().limitToLast(50).removeEventListener(vtxt);
                        mDatabase.child("mural").orderByKey().limitToLast(50).addValueEventListener(vtxt);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else finish();
    }

    /**
     * Redraws every row from the snapshot, so rows are never updated in place.
     */
    ValueEventListener vtxt = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) findViewById(R.id.mural_txt)).removeAllViews();
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            LinearLayout linearLayout = new LinearLayout(getApplicationContext());
                            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearLayoutParams.setMargins(dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4), dip2px(getApplicationContext(), 4));
                            linearLayout.setLayoutParams(linearLayoutParams);

                            ImageView imageView = new ImageView(getApplicationContext());
                            imageView.setMaxWidth(dip2px(getApplicationContext(), 36));
                            imageView.setAdjustViewBounds(true);

                            // Messages without an "id" child pass null for the sender id.
                            String id = data.hasChild("id") ? data.child("id").getValue(String.class) : null;
                            Tools.getPP(data.child("pp").getValue(Integer.class), id, dip2px(Mural.this, 36), imageView, Mural.this);

                            linearLayout.addView(imageView);

                            TextView textView = new TextView(getApplicationContext());
                            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                            textView.setBackground(getResources().getDrawable(R.drawable.chat_balao));
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                            int paddingDip = dip2px(getApplicationContext(), 4);
                            textView.setPadding(paddingDip, 0, paddingDip, paddingDip);
                            // Name and message come from other users, so they are escaped before being parsed as HTML
                            String text = "<font color=\"" + String.format("#%06X", (0xFFFFFF & colors[data.child("pp").getValue(Integer.class) % colors.length])) + "\"" + "><b>" + TextUtils.htmlEncode(String.valueOf(data.child("n").getValue(String.class))) + "</font></b>" + "<br>" + TextUtils.htmlEncode(String.valueOf(data.child("t").getValue(String.class)));
                            // FROM_HTML_MODE_LEGACY exists from API 24; older versions use the
                            // single-argument form.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY),
                                        TextView.BufferType.SPANNABLE);
                            } else {
                                textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                            }
                            textView.setTextSize(14);

                            linearLayout.addView(textView);
                            ((LinearLayout) findViewById(R.id.mural_txt)).addView(linearLayout);
                        }

                        // Posted so the scroll runs after the new rows are laid out; scrolling at
                        // once would stop short of the newest message.
                        findViewById(R.id.mural_scroll).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) findViewById(R.id.mural_scroll)).fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    /**
     * Rounds to the nearest pixel: at density 2.0, 36 dp gives 36 * 2 + 0.5 = 72.5, truncated to
     * 72.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void onDestroy() {
        // onStop does not detach vtxt, so the wall keeps updating in the background until the
        // activity is destroyed.
        FirebaseDatabase.getInstance().getReference().child("mural").orderByKey().limitToLast(50).removeEventListener(vtxt);
        super.onDestroy();
    }
}
