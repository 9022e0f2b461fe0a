/*
 * Drives the online lobby, Escolhe_Online, opened from MainActivity's online button. setUp seeds
 * user ana with 600 chips, bets 1, 10 and 100, two players waiting at bet 1, an open table m1 and
 * a password table m2. The tests check the labels, which bets the balance enables, that buttons
 * wait for the user record, that tables are not listed twice after a restart, the password dialog,
 * closing with no user, the daily reward and buying chips. A rewardTaken of true stores the
 * current time under recompensa_last, which keeps the reward dialog from opening.
 */
package com.selvitor.sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    private DatabaseReference db;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        db = fresh("ana");
        put("users/ana", "{id: 'ana', nome: 'Ana', pp: 3, pontos: 120, fichas: 600, subs: false}");
        // valores lists the bets in button order, and espera/1/c gives the first button its "2
        // online".
        put("partidas", "{data: {valores: [1, 10, 100]}, espera: {'1': {c: 2}}}");
        // m2 has a senha, so its button is locked. Its aposta of 10 is what the lobby passes on
        // when m2 is chosen.
        put("mesas", "{m1: {nome: 'Amigos', aposta: 1, c: 1}, m2: {nome: 'Fechada', aposta: 10, c: 0, senha: 'sete'}}");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    @After
    public void tearDown() {
        // The paid flag is static, so it is reset here to keep a paid run from carrying into the
        // next test.
        BillingClient.setPaidForTest(false);
    }

    /** Opens the lobby from the menu, with the reward already taken today unless said. */
    private Escolhe_Online lobby(boolean rewardTaken) throws Exception {
        Escolhe_Online lobby = open(rewardTaken).get();
        idle(0);
        return lobby;
    }

    private ActivityController<Escolhe_Online> open(boolean rewardTaken) {
        if (rewardTaken)
            main.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().putLong("recompensa_last", System.currentTimeMillis()).apply();
        main.findViewById(R.id.main_online).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The menu passes the uid it read in its own onStart.
        assertEquals("ana", intent.getStringExtra("id"));
        return Robolectric.buildActivity(Escolhe_Online.class, intent).setup();
    }

    private static int fichas() throws InterruptedException {
        return snapshot("users/ana/fichas").getValue(Integer.class);
    }

    private static Button child(Escolhe_Online lobby, int list, int i) {
        return (Button) ((LinearLayout) lobby.findViewById(list)).getChildAt(i);
    }

    @Test
    public void lobbyShowsUserBetsAndTables() throws Exception {
        Escolhe_Online lobby = lobby(true);
        assertEquals("Ana", ((TextView) lobby.findViewById(R.id.headnomeo)).getText().toString());
        assertEquals("120 pontos", ((TextView) lobby.findViewById(R.id.headpontoso)).getText().toString());
        assertEquals("600 FICHAS", ((TextView) lobby.findViewById(R.id.txt_fichas_online)).getText().toString());
        // The number in brackets is 50 times the bet: bet 1 shows (50) and bet 100 shows (5000).
        assertEquals("Aposta: 1 (50) - 2 online", child(lobby, R.id.linear_online, 0).getText().toString());
        assertEquals("Aposta: 100 (5000) - 0 online", child(lobby, R.id.linear_online, 2).getText().toString());
        assertTrue(child(lobby, R.id.linear_online, 1).isEnabled());
        // With 600 chips, bet 10 (500) is enabled, but bet 100 (5000) is not.
        assertFalse(child(lobby, R.id.linear_online, 2).isEnabled());
        assertTrue(child(lobby, R.id.linear_mesas, 1).getText().toString().endsWith("\uD83D\uDD12"));

        // Raising the balance to 5000 enables bet 100 while the lobby stays open, so the lobby has
        // to follow the record as it changes.
        db.child("users/ana/fichas").setValue(5000);
        idle(0);
        assertTrue(child(lobby, R.id.linear_online, 2).isEnabled());

        child(lobby, R.id.linear_online, 1).performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Modo_online.class.getName(), intent.getComponent().getClassName());
        assertEquals(10, intent.getIntExtra("apostas", 0));
        // Choosing a bet starts Modo_online and closes the lobby.
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void betsAndTablesWaitForTheUserRecord() throws Exception {
        // The record is deleted before the lobby opens.
        db.child("users/ana").setValue(null);
        Escolhe_Online lobby = lobby(true);
        assertFalse(child(lobby, R.id.linear_online, 0).isEnabled());
        assertFalse(child(lobby, R.id.linear_mesas, 0).isEnabled());
        // put runs the looper itself, so the buttons are checked right after without a separate
        // idle.
        put("users/ana", "{id: 'ana', nome: 'Ana', pp: 3, pontos: 120, fichas: 600, subs: false}");
        assertTrue(child(lobby, R.id.linear_online, 0).isEnabled());
        assertTrue(child(lobby, R.id.linear_mesas, 0).isEnabled());
        // The record is back, but 600 chips still leave bet 100 disabled.
        assertFalse(child(lobby, R.id.linear_online, 2).isEnabled());
    }

    @Test
    public void comingBackToTheLobbyListsEachTableOnce() throws Exception {
        ActivityController<Escolhe_Online> controller = open(true);
        // A full stop and restart cycle. A later change to m1 must then update its button in
        // place, which leaves exactly two table buttons.
        controller.pause().stop().restart().resume();
        idle(0);
        db.child("mesas/m1/c").setValue(2);
        idle(0);
        assertEquals(2, ((LinearLayout) controller.get().findViewById(R.id.linear_mesas)).getChildCount());
    }

    @Test
    public void lockedTableAsksForItsPassword() throws Exception {
        Escolhe_Online lobby = lobby(true);
        child(lobby, R.id.linear_mesas, 1).performClick();
        AlertDialog senha = dialog();
        EditText campo = senha.findViewById(R.id.senha_senha);
        // With an empty field, OK starts nothing.
        senha.findViewById(R.id.senha_ok).performClick();
        assertNull(shadowOf(lobby).getNextStartedActivity());
        campo.setText("seis");
        senha.findViewById(R.id.senha_ok).performClick();
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lobby).getNextStartedActivity());
        campo.setText("sete");
        senha.findViewById(R.id.senha_ok).performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals("m2", intent.getStringExtra("id"));
        // The table's id and its aposta of 10 are passed on to the next screen.
        assertEquals(10, intent.getIntExtra("apostas", 0));
    }

    @Test
    public void lobbyClosesWithoutUser() throws Exception {
        // Signs out. A lobby built with no intent extras closes at once.
        fresh(null);
        Escolhe_Online lobby = Robolectric.buildActivity(Escolhe_Online.class).setup().get();
        assertTrue(lobby.isFinishing());
        // main read ana in its onStart during setUp, so the menu's intent still carries ana after
        // sign-out. The back button then closes this lobby.
        lobby = lobby(true);
        lobby.findViewById(R.id.voltao).performClick();
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void firstVisitOfTheDayGivesTheReward() throws Exception {
        Escolhe_Online lobby = lobby(false);
        // The first visit of the day adds 100 chips: 600 + 100 = 700.
        assertEquals(700, fichas());
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        // The first day's label is drawn in opaque white.
        assertEquals(0xFFFFFFFF, ((TextView) d.findViewById(R.id.d1)).getCurrentTextColor());
        closeReward(d);
        lobby.findViewById(R.id.recompensa_diaria).performClick();
        // Waits over a second so the countdown text has been refreshed.
        idle(1100);
        // Reopening the reward the same day adds nothing.
        assertEquals(700, fichas());
        assertTrue(((TextView) dialog().findViewById(R.id.recompensas_time)).getText().toString().startsWith("Próxima recompensa em:\n23:"));
        closeReward(dialog());
    }

    @Test
    public void buyingChipsAsksTheStore() throws Exception {
        // Both billing outcomes run in one test, and each pass opens a new lobby.
        for (boolean paid : new boolean[]{false, true}) {
            BillingClient.setPaidForTest(paid);
            Escolhe_Online lobby = lobby(true);
            lobby.findViewById(R.id.videoficha).performClick();
            dialog().findViewById(R.id.compra5).performClick();
            assertTrue(lobby.isFinishing());
            idle(0);
            // 600 + 5 × 1000 = 5600, the amount MainActivity's purchase listener adds for buy_f5.
            assertEquals(paid ? 5600 : 600, fichas());
        }
    }
}
