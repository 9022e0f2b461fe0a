/*
 * Tests the Jogo rules engine, both offline and in online replay. The offline tests build a
 * four-seat game and drive the deal, plays, passes, turn order and the next round by hand. The
 * online tests write a deck and a list of moves under partidas/ativas/p/0 in the test database,
 * then build a Jogo for one seat and let setDataOnlineGame replay them. round, t and move share
 * state within a test: each move raises t, so the stored times stay in order.
 */
package sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;

import com.google.firebase.database.DatabaseReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JogoTest {

    @After
    public void tearDown() {
        Jogo.MAX_PARTIDAS = 8;
    }

    /**
     * Each hand must hold 13 cards; the returned set has 52 entries only if no card was dealt
     * twice.
     */
    private static Set<Integer> dealt(Jogo jogo) {
        Set<Integer> ids = new HashSet<>();
        for (Mao mao : jogo.getMaos()) {
            assertEquals(13, mao.getCartas().size());
            for (Carta c : mao.getCartas()) ids.add(c.getId());
        }
        return ids;
    }

    @Test
    public void dealPlayPassAndNextRound() {
        Jogo jogo = new Jogo(new boolean[]{false, true, true, true}, 0, 10, null, false);
        int primeiro = jogo.getVez();
        assertEquals(52, dealt(jogo).size());
        assertArrayEquals(new int[]{490, 490, 490, 490}, jogo.fichas);
        // Each seat paid the stake of 10, leaving 490, and the pot holds 4 × 10 = 40.
        assertEquals(40, jogo.pote);

        Carta c = jogo.getMao(2).getCartas().get(0);
        jogo.descarta(2, c);
        // A laid card goes onto the table row getValor() / 13.
        assertSame(c, jogo.getMesa().get(c.getValor() / 13).getLast());
        assertFalse(jogo.getMao(2).getCartas().contains(c));
        // A null card is a pass: it costs the stake, taking 490 to 480 and the pot up to 50.
        jogo.descarta(1, null);
        assertEquals(480, jogo.fichas[1]);
        assertEquals(50, jogo.pote);

        // The turn wraps around from seat 3 to seat 0.
        jogo.setVez(3);
        jogo.next();
        assertEquals(0, jogo.getVez());

        // With MAX_PARTIDAS at 2, the first finished round does not end the match, but the second
        // does after reset.
        Jogo.MAX_PARTIDAS = 2;
        jogo.bateu = true;
        assertFalse(jogo.acabou());
        List<Carta> todas = new ArrayList<>();
        for (Mao mao : jogo.getMaos()) todas.addAll(mao.getCartas());
        for (Descarte d : jogo.getMesa()) todas.addAll(d.getCartas());
        // reset deals the 52 cards again, counts the round, clears the table and bateu, and takes
        // a new stake (480 to 470, pot back to 40). The first turn moves on one seat.
        jogo.reset(todas);
        assertEquals(52, dealt(jogo).size());
        assertEquals(1, jogo.partidas);
        assertEquals(40, jogo.pote);
        assertEquals(470, jogo.fichas[1]);
        assertFalse(jogo.bateu);
        assertTrue(jogo.getMesa().get(c.getValor() / 13).getCartas().isEmpty());
        assertEquals((primeiro + 1) % 4, jogo.getVez());
        jogo.bateu = true;
        assertTrue(jogo.acabou());
    }

    @Test
    public void robotOnTurnPlaysOrPasses() {
        // Stake 1. play() moves seat 1 and passes the turn on to 2; at seat 0, which the array
        // marks false, play() leaves the turn where it is.
        Jogo jogo = new Jogo(new boolean[]{false, true, true, true}, 0, 1, null, false);
        jogo.setVez(1);
        Carta escolhida = AI.getDescarte(jogo, 1);
        int fichas = jogo.fichas[1];
        jogo.play();
        assertEquals(2, jogo.getVez());
        if (escolhida == null) assertEquals(fichas - 1, jogo.fichas[1]);
        else assertFalse(jogo.getMao(1).getCartas().contains(escolhida));
        jogo.setVez(0);
        jogo.play();
        assertEquals(0, jogo.getVez());
        // Twenty new two-seat games with every seat marked true each run play() once without
        // throwing.
        for (int i = 0; i < 20; i++)
            new Jogo(new boolean[]{true, true}, 0, 1, null, false).play();
    }

    // Online replay: seat 0 holds suits 0 and 1, seat 1 suits 2 and 3 (the deal starts after vez 0).
    private static final String PARTIDA = "partidas/ativas/p/0";
    /**
     * Round node of the current test, set by deal().
     */
    private DatabaseReference round;
    /**
     * Move time in ms; each move adds its delay, so a large delay stands for a player who took
     * that long.
     */
    private int t = 1000;

    /**
     * Pushes one move under j with its kind j, its time, the seat quem when that is non-negative,
     * and card c; the tests pass 999 as the card for a pass.
     */
    private void move(int j, int quem, int c, int delay) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("j", j);
        m.put("t", t += delay);
        if (quem >= 0) m.put("quem", quem);
        m.put("c", c);
        round.child("j").push().setValue(m);
    }

    /**
     * Builds a new online Jogo for seat eu with a stake of 10 and replays what is stored for the
     * round; idle lets the database callbacks run.
     */
    private Jogo replay(int eu) throws InterruptedException {
        Jogo jogo = new Jogo(new boolean[]{false, false, false, false}, eu, 10, null, true);
        jogo.setDataOnlineGame(snapshot(PARTIDA), 2, "p", 0);
        idle(0);
        return jogo;
    }

    /**
     * Resets the database, writes a 52-id deck alternating 26 + i with i, and pushes an opening
     * move of kind 999 with no seat.
     */
    private void deal() {
        round = fresh(null).child(PARTIDA);
        StringBuilder baralho = new StringBuilder();
        for (int i = 0; i < 26; i++) baralho.append(26 + i).append(',').append(i).append(',');
        round.child("baralho").setValue(baralho.toString());
        move(999, -1, 0, 0);
    }

    @Test
    public void replayDealsPlaysAndPasses() throws Exception {
        deal();
        Jogo jogo = replay(1);
        assertEquals(26, jogo.getMao(0).getCartas().size());
        assertEquals(26, jogo.getMao(1).getCartas().size());
        // getValor() / 13 / 2 gives the pair of suits: 0 for suits 0 and 1, and 1 for suits 2 and
        // 3.
        assertEquals(0, jogo.getMao(0).getCartas().get(0).getValor() / 13 / 2);
        assertEquals(1, jogo.getMao(1).getCartas().get(0).getValor() / 13 / 2);
        assertEquals(490, jogo.fichas[0]);
        assertEquals(490, jogo.fichas[1]);
        assertEquals(20, jogo.pote);

        // All five moves are recorded in jogadas. The end state shows one card laid and one pass
        // by seat 1 (480 chips, pot 30) with the turn back at seat 0, so the other three moves
        // leave the game unchanged.
        move(1, 1, 32, 100);
        move(1, 0, 40, 100);
        move(1, 0, 6, 100);
        move(1, 1, 999, 100);
        move(1, 1, 32, 100);
        jogo = replay(1);
        assertEquals(1, onTable(jogo));
        assertEquals(480, jogo.fichas[1]);
        assertEquals(30, jogo.pote);
        assertEquals(0, jogo.getVez());
        assertEquals(5, jogo.jogadas.size() - 1);
    }

    @Test
    public void timeoutCountsOnlyAfterTheLimitAndPlayersComeBack() throws Exception {
        deal();
        // The first move comes after more than timeToPlay and the next only 2 s later; the replay
        // ends with one card on the table, both seats offline and the turn at seat 1.
        move(-3, 0, 6, Jogo.timeToPlay + 2000);
        move(-3, 0, 6, 2000);
        move(-2, 1, 999, 100);
        Jogo jogo = replay(1);
        assertEquals(1, onTable(jogo));
        assertFalse(jogo.status[0]);
        assertFalse(jogo.status[1]);
        assertEquals(1, jogo.getVez());
        // After a move of kind 483 from seat 1 and a -3 move more than timeOff later, a replay for
        // seat 0 shows seat 1 back online, seat 0 still offline and the turn unchanged.
        move(483, 1, 999, 100);
        move(-3, 1, 999, Jogo.timeOff + 100);
        jogo = replay(0);
        assertTrue(jogo.status[0] == false && jogo.status[1] == true);
        assertEquals(1, jogo.getVez());
    }

    @Test
    public void theWinnerIsCreditedOnceAndBIsWrittenOnlyWhenAbsent() throws Exception {
        deal();
        int[] ordem = new int[26];
        // ordem lays 6 down to 0 and then 7 to 12 in suit 0, then the same in suit 1, so every
        // card of seat 0 goes down in a playable order while seat 1 passes 25 times in between.
        for (int i = 0; i < 13; i++) ordem[i] = i < 7 ? 6 - i : i;
        for (int i = 0; i < 13; i++) ordem[13 + i] = 13 + ordem[i];
        for (int i = 0; i < 26; i++) {
            move(1, 0, ordem[i], 100);
            if (i < 25) move(1, 1, 999, 100);
        }
        Jogo jogo = replay(0);
        assertTrue(jogo.bateu);
        // Seat 1 paid 25 passes of 10 from 490, leaving 240; seat 0 took the pot of 20 + 250 =
        // 270, which makes 760.
        assertEquals(490 + 270, jogo.fichas[0]);
        assertEquals(240, jogo.fichas[1]);
        // The result is written under b: the chips for each seat, and quem 0 for the winner.
        assertEquals(760L, snapshot(PARTIDA + "/b/p/0").getValue());
        assertEquals(240L, snapshot(PARTIDA + "/b/p/1").getValue());
        assertEquals(0L, snapshot(PARTIDA + "/b/quem").getValue());

        // With b/quem already set to 7, a second replay leaves it as it is, and seat 0 still ends
        // at 760.
        round.child("b/quem").setValue(7);
        jogo = replay(1);
        assertEquals(760, jogo.fichas[0]);
        assertEquals(7L, snapshot(PARTIDA + "/b/quem").getValue());
    }

    /**
     * Total number of cards across the table rows.
     */
    private static int onTable(Jogo jogo) {
        int n = 0;
        for (Descarte d : jogo.getMesa()) n += d.getCartas().size();
        return n;
    }
}
