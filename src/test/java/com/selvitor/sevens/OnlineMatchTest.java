/*
 * Plays a two-player online match from end to end. Two users join the same 10-chip table through
 * the menu and lobby. A GameServer whose step() is called by hand pairs them, and then one Sevens
 * activity per user plays against the shared test database. The loop moves whichever device has
 * the turn, lets seat 1 time out once and come back, and stops when both views set
 * startouRunOnline. The final dialogs, stored chips and ranking points are then checked, and the
 * test checks that a destroyed device gets no more chat. tearDown restores the static limits that
 * the test lowers.
 */
package com.selvitor.sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import gameserver.GameServer;
import norvito.SevensView;
import sevens.Carta;
import sevens.Jogo;

@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {

    /**
     * Slot 0 holds Ana's activity and slot 1 holds Bia's, which match seats 0 and 1 in the
     * asserts.
     */
    private final Sevens[] devices = new Sevens[2];
    /**
     * Controller for Ana's activity, kept so it can be paused, stopped and destroyed at the end.
     */
    private ActivityController<Sevens> leaving;
    /**
     * Never started; the test calls step() at each point where the server should act.
     */
    private final GameServer server = new GameServer();
    private DatabaseReference db;

    @After
    public void tearDown() {
        Jogo.MAX_PARTIDAS = 8;
        Jogo.timeToPlay = 25000;
        for (Sevens s : devices) if (s != null && s.view != null) s.view.finish();
    }

    private static Object read(String path) throws InterruptedException {
        return snapshot(path).getValue();
    }

    /** One device: the menu, the lobby and its first bet, as this uid. */
    private Modo_online waitForMatch(String uid) throws Exception {
        FirebaseAuth.getInstance().signIn(uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The last reward is stamped as now, so no daily reward is due when the menu opens.
        main.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().putLong("recompensa_last", System.currentTimeMillis()).apply();
        main.findViewById(R.id.main_online).performClick();
        Escolhe_Online lobby = Robolectric.buildActivity(Escolhe_Online.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // idle lets the lobby load its tables before the first button, the 10-chip table from the
        // seed, is clicked.
        idle(0);
        ((LinearLayout) lobby.findViewById(R.id.linear_online)).getChildAt(0).performClick();
        Modo_online modo = Robolectric.buildActivity(Modo_online.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
        idle(0);
        return modo;
    }

    /**
     * Depth-first search for a TextView with exactly this text; it differs from holds only in also
     * requiring isShown.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Whether a text view under v holds text, shown or not. */
    private static boolean holds(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Counts the cards laid across the four table rows, so the loop can check that both devices
     * see the same table.
     */
    private static int onTable(Jogo jogo) {
        int n = 0;
        for (int i = 0; i < 4; i++) n += jogo.getMesa().get(i).getCartas().size();
        return n;
    }

    @Test
    public void twoDevicesPlayAMatch() throws Exception {
        Jogo.MAX_PARTIDAS = 2;
        db = fresh("ana");
        // Both users start with 1000 chips; the points 100 and 50 are the bases for the ranking
        // checks at the end.
        put("users/ana", "{id: 'ana', nome: 'Ana', pp: 1, pontos: 100, fichas: 1000}");
        put("users/bia", "{id: 'bia', nome: 'Bia', pp: 2, pontos: 50, fichas: 1000}");
        put("partidas", "{data: {valores: [10]}}");

        Modo_online modoA = waitForMatch("ana");
        Modo_online modoB = waitForMatch("bia");
        // Both users have joined but the server has not stepped yet, so Bia still sees the waiting
        // text and a new lobby reports two online.
        assertTrue(shows(modoB.getWindow().getDecorView(), "Aguardando outros jogadores…"));
        Escolhe_Online lobby = Robolectric.buildActivity(Escolhe_Online.class).setup().get();
        idle(0);
        assertTrue(((Button) ((LinearLayout) lobby.findViewById(R.id.linear_online)).getChildAt(0)).getText().toString().endsWith("- 2 online"));

        // One server step pairs the two waiting players: both waiting screens finish and the
        // counter c for table 10 goes back to 0.
        server.step();
        idle(0);
        assertTrue(modoA.isFinishing() && modoB.isFinishing());
        assertEquals(0L, read("partidas/espera/10/c"));
        String partida = null;
        // Two started intents are taken from the queue, one for each user; meuid decides which
        // slot each activity goes into.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(modoA).getNextStartedActivity();
            partida = intent.getStringExtra("partidaid");
            assertEquals(10, intent.getIntExtra("apostas", 0));
            ActivityController<Sevens> device = Robolectric.buildActivity(Sevens.class, intent).setup();
            devices[intent.getStringExtra("meuid").equals("ana") ? 0 : 1] = device.get();
            if (intent.getStringExtra("meuid").equals("ana")) leaving = device;
        }
        // Waits until both views exist and are attached to a parent before checking the deal.
        waitFor(() -> devices[0].view != null && devices[1].view != null
                && devices[0].view.getView().getParent() != null && devices[1].view.getView().getParent() != null, 5000);
        idle(500);
        for (Sevens s : devices) {
            Jogo jogo = s.view.getJogo();
            // With two players the 52 cards split 26 each; each seat paid the stake of 10 out of
            // 500 brought to the table, which leaves 490 and a pot of 20.
            assertEquals(26, jogo.getMao(jogo.getEu()).getCartas().size());
            assertEquals(490, jogo.fichas[0]);
            assertEquals(490, jogo.fichas[1]);
            assertEquals(20, jogo.pote);
            assertEquals("Ana", s.view.mapnomes.get(0));
            assertEquals("Bia", s.view.mapnomes.get(1));
        }

        // The match record names its chat node; a message pushed there with quem 1 has to appear
        // on both devices.
        String chat = (String) read("partidas/ativas/" + partida + "/d/chat");
        Map<String, Object> msg = new HashMap<>();
        msg.put("t", "oi");
        msg.put("quem", 1);
        db.child("partidas/chatsp/" + chat).push().setValue(msg);
        idle(0);
        for (Sevens s : devices) assertTrue(shows(s.view.getView(), "oi"));

        boolean timedOut = false;
        long end = System.currentTimeMillis() + 300000;
        // Bounded by five minutes. Each pass steps the server, idles 20 ms, then lets a device act
        // only if the round is open, the device holds the turn and no move of its own is pending
        // in last_push_id.
        while (!devices[0].view.startouRunOnline || !devices[1].view.startouRunOnline) {
            assertTrue(System.currentTimeMillis() < end);
            server.step();
            idle(20);
            for (int d = 0; d < 2; d++) {
                SevensView view = devices[d].view;
                Jogo jogo = view.getJogo();
                if (jogo.bateu || jogo.getVez() != jogo.getEu() || jogo.last_push_id != null) continue;
                Jogo other = devices[1 - d].view.getJogo();
                // The first time seat 1 has the turn it does nothing. timeToPlay is cut to 1.5 s
                // until Ana's device marks seat 1 offline, after which seat 1 has either lost a
                // card or paid 10 and the record shows it offline. A touch on Bia's view then
                // brings seat 1 back online on both devices.
                if (d == 1 && !timedOut) {
                    int cartas = jogo.getMao(1).getCartas().size(), fichas = jogo.fichas[1];
                    Jogo.timeToPlay = 1500;
                    waitFor(() -> !other.status[1], 10000);
                    // Restored at once so that later turns use the normal limit.
                    Jogo.timeToPlay = 25000;
                    idle(300);
                    assertTrue(jogo.getMao(1).getCartas().size() == cartas - 1 || jogo.fichas[1] == fichas - 10);
                    assertEquals(false, read("partidas/ativas/" + partida + "/d/users/1/online"));
                    touch(view.getView().getChildAt(0));
                    waitFor(() -> other.status[1] && jogo.status[1], 5000);
                    timedOut = true;
                    continue;
                }
                int seat = d, fichas = jogo.fichas[d];
                Carta jogada = play(view);
                // After a move, waits until it is no longer pending and both devices agree on the
                // card count on the table and on the mover's chips.
                waitFor(() -> jogo.last_push_id == null && onTable(other) == onTable(jogo) && other.fichas[seat] == jogo.fichas[seat], 5000);
                // A pass costs the 10-chip stake.
                if (jogada == null) assertEquals(fichas - 10, jogo.fichas[d]);
            }
        }
        assertTrue(timedOut);
        idle(3500);
        int[] finais = devices[0].view.getJogo().fichas;
        // The final chips are read from device 0; the seat with more won, and a tie counts as seat
        // 0.
        int venceu = finais[1] > finais[0] ? 1 : 0;
        String[] ids = {"ana", "bia"};
        int[] pontos = {100, 50};
        int finalDialogs = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || !(d instanceof android.app.AlertDialog)) continue;
            String title = String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle());
            if (!title.endsWith("venceu!")) continue;
            finalDialogs++;
            // The winner's dialog says Você venceu! and the loser's names the winner. Stored chips
            // become 1000 plus what the seat finished with above 500. Points add the final chips
            // and, for the winner only, 500 more: Ana winning with 700 would store 1200 chips and
            // 100 + 700 + 500 = 1300 points.
            int eu = title.equals("Você venceu!") ? venceu : 1 - venceu;
            if (eu != venceu) assertEquals((venceu == 0 ? "Ana" : "Bia") + " venceu!", title);
            int extra = finais[eu] - 500;
            assertTrue(message((android.app.AlertDialog) d).startsWith("Você ganhou " + (finais[eu] + (eu == venceu ? 500 : 0)) + " pontos de ranking;"));
            assertEquals((long) (1000 + extra), read("users/" + ids[eu] + "/fichas"));
            assertEquals((long) (pontos[eu] + finais[eu] + (eu == venceu ? 500 : 0)), read("users/" + ids[eu] + "/pontos"));
        }
        // One final dialog for each device.
        assertEquals(2, finalDialogs);

        // Once Ana's activity is destroyed, a new chat message reaches only Bia's view; holds is
        // used because visibility is not the question here.
        leaving.pause().stop().destroy();
        msg.put("t", "tchau");
        db.child("partidas/chatsp/" + chat).push().setValue(msg);
        idle(0);
        assertFalse(holds(devices[0].view.getView(), "tchau"));
        assertTrue(holds(devices[1].view.getView(), "tchau"));
    }
}
