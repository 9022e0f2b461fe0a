/*
 * Plays an offline match from the main menu to the end with Robolectric. Seat 0 is moved with the
 * shared play helper, and the loop waits on the other seats. Each new round dialog is checked and
 * confirmed until the statistics dialog appears. MAX_PARTIDAS is a static shared by every test, so
 * tearDown puts it back to 8 and finishes the game view.
 */
package com.selvitor.sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sevens.Carta;
import sevens.Jogo;

@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {

    private Sevens sevens;

    @After
    public void tearDown() {
        Jogo.MAX_PARTIDAS = 8;
        if (sevens != null && sevens.view != null) sevens.view.finish();
    }

    /**
     * Opens the game as the menu's play button does, then waits up to 3 s because the Sevens view
     * may not exist yet when setup returns.
     */
    private Sevens startFromMenu() throws Exception {
        fresh(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_jogar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Você", intent.getStringExtra("nome"));
        sevens = Robolectric.buildActivity(Sevens.class, intent).setup().get();
        waitFor(() -> sevens.view != null, 3000);
        return sevens;
    }

    @Test
    public void matchPlaysToTheEndFromTheMenu() throws Exception {
        Jogo.MAX_PARTIDAS = 2;
        startFromMenu();
        Jogo jogo = sevens.view.getJogo();
        assertEquals("Como jogar", title(dialog()));
        dialog().dismiss();
        for (int i = 0; i < 4; i++) assertEquals(13, jogo.getMao(i).getCartas().size());
        // Thirteen cards in each of four hands, and a pot of 4, one chip from each seat.
        assertEquals(4, jogo.pote);

        int rounds = 0;
        // handled holds the last dialog already dealt with, so no dialog is counted twice; the
        // loop is bounded by four minutes of wall time.
        AlertDialog handled = dialog();
        long end = System.currentTimeMillis() + 240000;
        while (System.currentTimeMillis() < end) {
            idle(0);
            AlertDialog d = dialog();
            if (d != handled && d.isShowing()) {
                handled = d;
                // The statistics dialog ends the match; any other new dialog is a round result.
                if (title(d).equals("Estatísticas")) break;
                rounds++;
                assertTrue(message(d).contains("Contagem de fichas"));
                int total = 0;
                for (int f : jogo.fichas) total += f;
                // Once a round is settled, the four seats' 50 chips, 200 in all, are back with the
                // seats and none are left in the pot.
                assertEquals(4 * 50, total);
                press(d, AlertDialog.BUTTON_POSITIVE);
                continue;
            }
            // A round marked bateu is over, so nothing is played until its dialog appears.
            if (jogo.bateu) continue;
            int vez = jogo.getVez();
            if (vez == 0) {
                int fichas = jogo.fichas[0];
                Carta jogada = play(sevens.view);
                // play returns null for a pass, which costs one chip; otherwise it returns the
                // card that left the hand.
                if (jogada == null)
                    assertEquals(fichas - 1, jogo.fichas[0]);
                else
                    assertFalse(jogo.getMao(0).getCartas().contains(jogada));
            } else {
                // Robot turns: setRefresh(true) is called, then the loop waits up to 5 s for the
                // turn to move on or the round to end.
                jogo.setRefresh(true);
                waitFor(() -> jogo.getVez() != vez || jogo.bateu, 5000);
            }
        }
        // With MAX_PARTIDAS at 2 there are exactly two round dialogs before the statistics.
        assertEquals(2, rounds);
        AlertDialog stats = dialog();
        assertEquals("Estatísticas", title(stats));
        int wins = 0;
        // Together the win counters vri0 to vri3 in PREFS_PRIVATE hold one win for this match.
        for (int i = 0; i < 4; i++) wins += sevens.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).getInt("vri" + i, 0);
        assertEquals(1, wins);
        press(stats, AlertDialog.BUTTON_POSITIVE);
        // Confirming the statistics starts a new match: partidas is back to 0, and seat 0 holds
        // 49, which is 50 less the one chip put into the new pot.
        assertEquals(0, jogo.partidas);
        assertEquals(49, jogo.fichas[0]);
    }
}
