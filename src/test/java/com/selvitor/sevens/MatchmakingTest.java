/*
 * Covers the waiting queue from both ends. On one side, Modo_online enters and leaves a bet queue
 * and a table queue. On the other, GameServer.step seats waiting users into matches and, over
 * later passes, advances rounds until the match ends and chips and points are settled. Values read
 * back are compared as Longs, because the database returns whole numbers as Long.
 */
package com.selvitor.sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import gameserver.GameServer;
import sevens.Jogo;

@RunWith(RobolectricTestRunner.class)
public class MatchmakingTest {

    @After
    public void tearDown() {
        // MAX_PARTIDAS is static and is lowered to 2 in one test, so it is restored to 8 after
        // each test.
        Jogo.MAX_PARTIDAS = 8;
    }

    private static Object value(String path) throws InterruptedException {
        return snapshot(path).getValue();
    }

    @Test
    public void waitingJoinsAndLeavesTheQueue() throws Exception {
        fresh("ana");
        put("users/ana", "{id: 'ana', nome: 'Ana'}");
        put("mesas/m1", "{nome: 'Amigos', aposta: 1, c: 2}");
        // The class name is set so that new Intent(bet) can reuse this intent for the table case.
        Intent bet = new Intent().putExtra("apostas", 10).setClassName("com.selvitor.sevens", Modo_online.class.getName());
        Modo_online modo = Robolectric.buildActivity(Modo_online.class, bet).setup().get();
        idle(0);
        // conta(1) took the counter from nothing to 1, and the entry holds a: 10.
        assertEquals(1L, value("partidas/espera/10/c"));
        assertEquals(10L, value("partidas/espera/10/u/ana/a"));
        modo.onBackPressed();
        idle(0);
        assertTrue(modo.isFinishing());
        // Back ran sai: the counter returned to 0, and deleting the only entry left u empty.
        assertEquals(0L, value("partidas/espera/10/c"));
        assertNull(value("partidas/espera/10/u"));

        Intent table = new Intent(bet).putExtra("apostas", 1).putExtra("id", "m1");
        Robolectric.buildActivity(Modo_online.class, table).setup();
        idle(0);
        // A table queue counts under mesas/m1/c, here from 2 to 3, while the entry goes under
        // partidas/espera/m1.
        assertEquals(3L, value("mesas/m1/c"));
        assertEquals(1L, value("partidas/espera/m1/u/ana/a"));
    }

    @Test
    public void serverSeatsQueuesAndPlaysRoundsToTheEnd() throws Exception {
        fresh(null);
        // Five players wait at bet 10, three at table m1 and one at bet 5. Nobody is signed in.
        put("partidas/espera", "{'10': {u: {a1: {a: 10}, a2: {a: 10}, a3: {a: 10}, a4: {a: 10}, a5: {a: 10}}}, m1: {u: {b1: {a: 1}, b2: {a: 1}, b3: {a: 1}}}, '5': {u: {c1: {a: 5}}}}");
        put("users", "{b1: {pontos: 7, fichas: 100}, b2: {fichas: 100}, b3: {pontos: 1, fichas: 100}}");
        new GameServer().step();
        idle(0);
        // Bet 10 seats four players, so a5 keeps waiting. c1 alone at bet 5 is not seated.
        assertNull(value("partidas/espera/10/u/a5/p"));
        assertNull(value("partidas/espera/5/u/c1/p"));
        String quatro = (String) value("partidas/espera/10/u/a1/p");
        for (String a : new String[]{"a2", "a3", "a4"}) assertEquals(quatro, value("partidas/espera/10/u/" + a + "/p"));
        assertEquals(4, snapshot("partidas/ativas/" + quatro + "/d/users").getChildrenCount());
        // Seats keep the queue order, so a4 sits at index 3.
        assertEquals("a4", value("partidas/ativas/" + quatro + "/d/users/3/id"));

        String id = (String) value("partidas/espera/m1/u/b3/p");
        String partida = "partidas/ativas/" + id;
        assertEquals(id, value("partidas/espera/m1/u/b1/p"));
        DataSnapshot d = snapshot(partida + "/d");
        assertEquals(3, d.child("users").getChildrenCount());
        // b1's 7 points appear as seat 0's pts.
        assertEquals(7L, d.child("users/0/pts").getValue());
        assertEquals(true, d.child("users/2/online").getValue());
        assertEquals(0L, d.child("pa").getValue());
        assertNotNull(d.child("chat").getValue());
        // The round's deck is a comma-separated list of 52 distinct card ids.
        Set<String> ids = new HashSet<>(Arrays.asList(((String) value(partida + "/0/baralho")).split(",")));
        assertEquals(52, ids.size());
        DataSnapshot deal = snapshot(partida + "/0/j").getChildren().iterator().next();
        // The first j entry of round 0 has j equal to 999 and no p.
        assertEquals(999L, deal.child("j").getValue());
        assertFalse(deal.hasChild("p"));

        // Two rounds make a full match from here on.
        Jogo.MAX_PARTIDAS = 2;
        put(partida + "/0/b", "{quem: 0, p: [60, 40, 50]}");
        new GameServer().step();
        idle(0);
        assertEquals(1L, value(partida + "/d/pa"));
        deal = snapshot(partida + "/1/j").getChildren().iterator().next();
        // Round 0's result, 60 for seat 0, appears at p/0 in round 1's first j entry.
        assertEquals(60L, deal.child("p/0").getValue());
        assertNull(value(partida + "/d/acabou"));

        put(partida + "/1/b", "{quem: 1, p: [30, 80, 40]}");
        new GameServer().step();
        // Two server passes run before the final checks.
        new GameServer().step();
        idle(0);
        assertEquals(true, value(partida + "/d/acabou"));
        // Example: b1 ends with 100 + 30 − 50 = 80 chips and 7 + 30 = 37 points, b2 with 130 chips
        // and 130 points, and b3 with 41 points.
        assertEquals(100L + 30 - 50, value("users/b1/fichas"));
        assertEquals(100L + 80 - 50, value("users/b2/fichas"));
        assertEquals(7L + 30, value("users/b1/pontos"));
        assertEquals(80L + 50, value("users/b2/pontos"));
        assertEquals(1L + 40, value("users/b3/pontos"));
    }
}
