/*
 * Exercises the offline Sevens screen with one human seat. setUp starts the activity straight from
 * an intent, waits for its view and dismisses the help dialog if one is open. Each test then
 * changes the Jogo state by hand and checks how the screen reacts: settling chips at the end of a
 * round, tap handling on the table, the help and leave dialogs, and the rating prompt.
 */
package com.selvitor.sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import sevens.AI;
import sevens.Carta;
import sevens.Jogo;
import sevens.Mao;

@RunWith(RobolectricTestRunner.class)
public class SevensTest {

    private Sevens sevens;
    private Jogo jogo;

    @Before
    public void setUp() throws Exception {
        fresh(null);
        Intent intent = new Intent().putExtra("nome", "Você").putExtra("pp", 0).putExtra("online", false);
        intent.setClassName("com.selvitor.sevens", Sevens.class.getName());
        sevens = Robolectric.buildActivity(Sevens.class, intent).setup().get();
        waitFor(() -> sevens.view != null, 3000);
        jogo = sevens.view.getJogo();
        // The help dialog shown at start is dismissed, so each test begins with no dialog open.
        if (dialog() != null) dialog().dismiss();
    }

    @After
    public void tearDown() {
        sevens.view.finish();
    }

    @Test
    public void roundDialogSettlesChips() throws Exception {
        Mao minha = jogo.getMao(0);
        // All of seat 0's cards are laid through descarta and bateu is set, so refresh treats the
        // round as won by seat 0.
        for (Carta c : new ArrayList<>(minha.getCartas())) jogo.descarta(0, c);
        jogo.bateu = true;
        sevens.view.refresh();
        waitFor(() -> dialog() != null && dialog().isShowing(), 3000);
        assertEquals("Você está na liderança", title(dialog()));
        // Seat 0 gets 49 + the pot of 4 + 13 from each other seat, which still holds 13 cards: 49
        // + 4 + 39 = 92. Each other seat falls from 49 to 36.
        assertArrayEquals(new int[]{49 + 4 + 3 * 13, 36, 36, 36}, jogo.fichas);
        assertTrue(message(dialog()).contains("Você: 92 fichas"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming starts the next round: partidas becomes 1, a new 13-card hand is dealt, and
        // the one-chip stake takes 92 to 91.
        assertEquals(1, jogo.partidas);
        assertEquals(13, jogo.getMao(0).getCartas().size());
        assertEquals(91, jogo.fichas[0]);
    }

    @Test
    public void tapsSelectPlayAndWarn() throws Exception {
        // Builds a hand whose only playable card is the seven with id 6. The seven is taken from
        // whoever held it, and every other playable card except outra moves to seat 1. outra
        // avoids ids with id % 13 of 5 or 7, the seven's neighbours in its suit.
        jogo.setVez(0);
        Mao minha = jogo.getMao(0);
        Carta seteDeOuros = null;
        for (Mao mao : jogo.getMaos()) for (Carta c : mao.getCartas()) if (c.getId() == 6) seteDeOuros = c;
        for (Mao mao : jogo.getMaos()) mao.getCartas().remove(seteDeOuros);
        Carta outra = minha.getCartas().get(0).getId() % 13 == 5 || minha.getCartas().get(0).getId() % 13 == 7 ? minha.getCartas().get(1) : minha.getCartas().get(0);
        for (Carta c : new ArrayList<>(minha.getCartas())) if (AI.isPodeColocar(jogo, c) && c != outra) { minha.getCartas().remove(c); jogo.getMao(1).getCartas().add(c); }
        minha.getCartas().add(seteDeOuros);
        sevens.view.refresh();
        idle(100);
        assertFalse(AI.isPodeColocar(jogo, outra));

        // A tap and then a double tap on the table are refused with a toast while a card could be
        // played, and the turn stays at seat 0. One more tap lays the seven on row 0 and hands the
        // turn to seat 1.
        tapTable(sevens.view);
        doubleTapTable(sevens.view);
        assertEquals("Você tem uma carta que pode ser colocada", ShadowToast.getTextOfLatestToast());
        assertEquals(0, jogo.getVez());
        tapTable(sevens.view);
        assertSame(seteDeOuros, jogo.getMesa().get(0).getLast());
        assertEquals(1, jogo.getVez());

        // With the turn given back and a short idle, playing must not raise any toast.
        jogo.setVez(0);
        idle(600);
        ShadowToast.reset();
        play(sevens.view);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoIconShowsHowToPlayAndBackAsks() throws Exception {
        ((android.view.ViewGroup) sevens.view.getView().getChildAt(0)).getChildAt(0).performClick();
        // The first child of the game view's first child opens the help.
        assertEquals("Como jogar", title(dialog()));
        dialog().dismiss();
        // Back asks for confirmation; the positive button keeps the game running and the negative
        // button finishes it.
        sevens.onBackPressed();
        assertEquals("Deseja sair da partida?", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(sevens.isFinishing());
        sevens.onBackPressed();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sevens.isFinishing());
    }

    @Test
    public void everyThirdGameAsksForARating() throws Exception {
        // The first closeAd shows no prompt and the second shows Está gostando?. Accepting opens
        // the store page, and the three calls after that show no prompt.
        sevens.closeAd();
        assertFalse(dialog().isShowing());
        sevens.closeAd();
        assertEquals("Está gostando?", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.selvitor.sevens", shadowOf(sevens).getNextStartedActivity().getDataString());
        sevens.closeAd();
        sevens.closeAd();
        sevens.closeAd();
        assertFalse(dialog().isShowing());
    }
}
