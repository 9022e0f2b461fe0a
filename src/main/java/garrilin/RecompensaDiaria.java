/*
 * Grants a daily reward that grows over consecutive days. The constructor reads the last reward
 * time and the streak level from private preferences, decides whether a reward is due, and stores
 * the new state. It then shows the dialog and credits the coins. The streak level indexes
 * recompensas, and subscribers get four times each amount, both in the credited sum and in the
 * dialog labels. showDialog starts a background loop that posts a countdown through the shared
 * handler once a second while isOpen is true. increase adds the amount to the user's balance with
 * a Firebase transaction.
 */
package garrilin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.selvitor.sevens.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RecompensaDiaria{

    /**
     * Reward for each streak level 0..3; the level is clamped to the last index, so streaks longer
     * than four days keep paying 250.
     */
    private static int[] recompensas = {100,150,200,250};
    /**
     * Epoch milliseconds of the last granted reward, stored as recompensa_last; it reads 0 on
     * first run, which sends the first check into the over-48-hours branch and sets the level to
     * 0.
     */
    private long lastRecompensa;
    private int level = 0;
    /**
     * True only when this construction found a reward due; it gates both the dialog and the
     * credit.
     */
    private boolean premiou = false;
    private Activity context;
    private SharedPreferences prefs;
    private String user_id;
    private boolean subs;
    /**
     * Set true after the dialog is shown and false on dismiss or on OK; the countdown thread keeps
     * running only while it is true.
     */
    private boolean isOpen = false;

    public RecompensaDiaria(Activity context, String uid, boolean subscription){

        this.subs = subscription;
        this.context = context;
        this.user_id = uid;

        prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        lastRecompensa = prefs.getLong("recompensa_last",0);
        level = prefs.getInt("recompensa_level",0);

        // A reward is due once more than 24 hours (86,400,000 ms) have passed since the last one;
        // otherwise nothing is stored, shown or credited.
        if(System.currentTimeMillis() > lastRecompensa + 1000 * 3600 * 24) {

            premiou = true;

            // A reward claimed between 24 and 48 hours after the previous one advances the streak,
            // e.g. level 2 becomes 3 and level 3 stays 3; a later claim restarts it at 0.
            if(System.currentTimeMillis() < lastRecompensa + 1000 * 3600 * 48){
                // 24 a 48 hrs sem receber
                level ++;
                if(level >= recompensas.length) level = recompensas.length-1;

            }else{
                // mais que 48 hrs sem receber
                level = 0;
            }

            // The new level and the current time are written together with apply, so the next
            // construction measures from this reward.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("recompensa_level", level);
            if(premiou){
                edit.putLong("recompensa_last", System.currentTimeMillis());
                lastRecompensa = System.currentTimeMillis();
                edit.apply();
            }
        }

        if(premiou){
            // Any exception from the dialog is swallowed, so the credit below still runs.
            try {
                showDialog();
            }catch (Exception e){}

            // Subscribers get four times the table value, e.g. level 2 gives 200, or 800 with a
            // subscription.
            increase(subscription? (recompensas[level] * 4):recompensas[level]);
        }
    }

    /**
     * Created together with the object, so the runnables it receives run on the looper of the
     * thread that built the object; the countdown uses it to touch views.
     */
    Handler handler = new Handler();

    public void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogView = context.getLayoutInflater().inflate(R.layout.layout_recompensas, null);

        // Highlights the tile of the current streak level with the button_play background and
        // white text; a level outside 0..3 highlights nothing.
        switch (level){
            case 0:
                dialogView.findViewById(R.id.recompensa_l1).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView)dialogView.findViewById(R.id.d1)).setTextColor(Color.WHITE);
                ((TextView)dialogView.findViewById(R.id.v1)).setTextColor(Color.WHITE);
                break;
            case 1:
                dialogView.findViewById(R.id.recompensa_l2).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView)dialogView.findViewById(R.id.d2)).setTextColor(Color.WHITE);
                ((TextView)dialogView.findViewById(R.id.v2)).setTextColor(Color.WHITE);
                break;
            case 2:
                dialogView.findViewById(R.id.recompensa_l3).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView)dialogView.findViewById(R.id.d3)).setTextColor(Color.WHITE);
                ((TextView)dialogView.findViewById(R.id.v3)).setTextColor(Color.WHITE);
                break;
            case 3:
                dialogView.findViewById(R.id.recompensa_l4).setBackground(context.getResources().getDrawable(R.drawable.button_play));
                ((TextView)dialogView.findViewById(R.id.d4)).setTextColor(Color.WHITE);
                ((TextView)dialogView.findViewById(R.id.v4)).setTextColor(Color.WHITE);
                break;
        }

        // Rewrites the four amount labels with the quadrupled subscriber values, so the dialog
        // matches what increase credits.
        if(subs) {
            ((TextView) dialogView.findViewById(R.id.v1)).setText("$" + recompensas[0] * 4);
            ((TextView) dialogView.findViewById(R.id.v2)).setText("$" + recompensas[1] * 4);
            ((TextView) dialogView.findViewById(R.id.v3)).setText("$" + recompensas[2] * 4);
            ((TextView) dialogView.findViewById(R.id.v4)).setText("$" + recompensas[3] * 4);
        }

        builder.setView(dialogView);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isOpen = false;
            }
        });

        final AlertDialog dialog = builder.create();

        // A transparent window background lets only the inflated layout's own shape show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        isOpen = true;

        dialogView.findViewById(R.id.recompensa_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isOpen = false;
            }
        });


        // Polls every second until isOpen is cleared; the view update is posted to handler because
        // this loop does not run on the thread that owns the views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isOpen){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Time left until the next reward, formatted as HH:mm:ss in UTC so the
                            // duration shows without a zone offset; e.g. 3,661,000 ms left
                            // displays 01:01:01.
                            long r = lastRecompensa +86400000 - System.currentTimeMillis();
                            Date date = new Date(r);
                            DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String dateFormatted = formatter.format(date);
                            ((TextView)dialogView.findViewById(R.id.recompensas_time)).setText(
                                    context.getResources().getString(R.string.proximaen)+":\n"+dateFormatted);
                        }
                    });
                }
            }
        }).start();

    }

    public void increase(final int qnt){

        // A transaction on users/<user_id>/fichas, so a concurrent change to the balance makes
        // Firebase retry the handler instead of being overwritten.
        FirebaseDatabase.getInstance().getReference().child("users").child(user_id)
                .child("fichas").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                Integer value = mutableData.getValue(Integer.class);

                // When no value is read, the data is committed unchanged and no balance is
                // created.
                if(value == null) return Transaction.success(mutableData);

                value += qnt;

                mutableData.setValue(value);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) { }
        });
    }

}
