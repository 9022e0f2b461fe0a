/*
 * Static helpers shared by the Robolectric tests. fresh resets the database and signs a user in,
 * put and snapshot write and read paths, and idle and waitFor run the main looper while background
 * threads work. The remaining helpers send touch events to the game view and press dialog buttons.
 * Most helpers end with idle(0), so listener callbacks posted to the main looper have run before
 * the caller asserts.
 */
package com.selvitor.sevens;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import norvito.SevensView;
import sevens.AI;
import sevens.Carta;
import sevens.Jogo;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@SuppressWarnings("unchecked")
/** What the tests do as the host: a fresh database and sign-in, the main looper run, taps. */
public class Host {

    public static DatabaseReference fresh(String uid) {
        // Gives every MediaPlayer data source empty media info. Robolectric's MediaPlayer shadow
        // needs this before a source can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        System.clearProperty("firebase.database.seed");
        FirebaseDatabase.reset();
        // Tests pass null here when they need nobody signed in.
        FirebaseAuth.getInstance().signIn(uid);
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Writes a JSON object at path through the database's own API. */
    public static void put(String path, String json) throws Exception {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(toMap(new JSONObject(json)));
        idle(0);
    }

    private static Map<String, Object> toMap(JSONObject o) throws Exception {
        Map<String, Object> m = new java.util.HashMap<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            // Nested objects become maps recursively and arrays become lists, so the database
            // receives plain Java values.
            m.put(k, v instanceof JSONObject ? toMap((JSONObject) v) : v instanceof org.json.JSONArray ? toList((org.json.JSONArray) v) : v);
        }
        return m;
    }

    private static java.util.List<Object> toList(org.json.JSONArray a) throws Exception {
        java.util.List<Object> l = new java.util.ArrayList<>();
        // Elements are copied as they are; only arrays of plain values become fully plain lists.
        for (int i = 0; i < a.length(); i++) l.add(a.get(i));
        return l;
    }

    /** The value at path, as a snapshot handed to a listener. */
    public static DataSnapshot snapshot(String path) throws InterruptedException {
        // A one-slot array, because the anonymous listener can only write to an effectively final
        // local. It stays null if no callback ran during idle(0).
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) { out[0] = s; }

            @Override
            public void onCancelled(DatabaseError e) { }
        });
        idle(0);
        return out[0];
    }

    /** Lets background threads work for ms, running the main looper meanwhile. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs at least one pass. With ms = 0 the method idles once, sleeps 5 ms and
        // idles once more.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        // A final pass runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each 10 ms idle. Once the deadline passes, an
        // AssertionError fails the test instead of letting it hang.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(10);
        }
    }

    public static void touch(View view) {
        // Sends only ACTION_DOWN at (0,0), with no matching UP event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Time of the last table tap for each view, so that taps on different views do not delay each
     * other.
     */
    private static final Map<SevensView, Long> lastTableTap = new java.util.HashMap<>();

    /** A tap on the empty table, at least 550 ms after the last one so that it is not a double tap. */
    public static void tapTable(SevensView view) throws InterruptedException {
        Long last = lastTableTap.get(view);
        // Example: a last tap 200 ms ago gives a wait of 350 ms. A tap more than 550 ms ago gives
        // a negative wait, and no wait happens.
        long wait = last == null ? 0 : 550 - (System.currentTimeMillis() - last);
        if (wait > 0) idle(wait);
        // The table is the first child of the game view's root.
        touch(view.getView().getChildAt(0));
        lastTableTap.put(view, System.currentTimeMillis());
        idle(0);
    }

    public static void doubleTapTable(SevensView view) throws InterruptedException {
        tapTable(view);
        // The second touch follows at once, well inside 550 ms, so it counts as a double tap.
        touch(view.getView().getChildAt(0));
        lastTableTap.put(view, System.currentTimeMillis());
        idle(0);
    }

    /** Plays the first card that fits by tapping it and the table, or passes with a double tap. */
    public static Carta play(SevensView view) throws Exception {
        Jogo jogo = view.getJogo();
        // Lists the playable cards in the player's own hand by the same rule that AI uses.
        List<Carta> podem = AI.getListColocaveis(jogo, jogo.getMao(jogo.getEu()).getCartas());
        if (podem.isEmpty()) {
            doubleTapTable(view);
            return null;
        }
        // The view's card-to-ImageView map is private, so it is read through reflection.
        Field f = SevensView.class.getDeclaredField("map");
        f.setAccessible(true);
        touch(((Map<Carta, ImageView>) f.get(view)).get(podem.get(0)));
        tapTable(view);
        return podem.get(0);
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK on the daily reward's dialog, as a user does, and waits for its countdown thread to end. */
    public static void closeReward(AlertDialog d) throws InterruptedException {
        d.findViewById(R.id.recompensa_ok).performClick();
        // Finds every thread running code of a RecompensaDiaria inner class and waits for it to
        // end, so the countdown cannot change the dialog after the caller's checks start.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith("garrilin.RecompensaDiaria$")) t.join();
        idle(0);
    }

    public static String title(AlertDialog d) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(shadowOf(d).getTitle());
    }

    public static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    public static void press(AlertDialog d, int button) throws InterruptedException {
        d.getButton(button).performClick();
        idle(0);
    }
}
