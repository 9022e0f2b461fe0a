/*
 * Tests AI's card-choice helpers on hand-built positions. jogo() gives seat 1 exactly the listed
 * ids and lays each table id on row id / 13, so each test decides what is playable.
 */
package sevens;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AITest {

    /** A game whose seat 1 holds exactly these card ids, with these ids on the table. */
    private static Jogo jogo(int[] mao, int... mesa) {
        Jogo jogo = new Jogo(new boolean[]{false, true, true, true}, 0, 1, null, false);
        jogo.getMao(1).getCartas().clear();
        for (int id : mao) jogo.getMao(1).getCartas().add(new Carta(id));
        for (int id : mesa) jogo.getMesa().get(id / 13).addCarta(new Carta(id));
        return jogo;
    }

    @Test
    public void aCardGoesOnlyNextToItsSuitOrAsASeven() {
        // With 6 on row 0 and 18 on row 1: 5 and 17 touch a laid card and 32 has id % 13 of 6,
        // like 6, so all three are accepted. 4, 13 and 12 touch no laid card and are not sevens,
        // so they are refused.
        Jogo jogo = jogo(new int[]{}, 6, 18);
        assertTrue(AI.isPodeColocar(jogo, new Carta(32)));
        assertTrue(AI.isPodeColocar(jogo, new Carta(5)));
        assertTrue(AI.isPodeColocar(jogo, new Carta(17)));
        assertFalse(AI.isPodeColocar(jogo, new Carta(4)));
        assertFalse(AI.isPodeColocar(jogo, new Carta(13)));
        assertFalse(AI.isPodeColocar(jogo, new Carta(12)));
    }

    @Test
    public void robotsPlayTheFarthestCardAndReportTheClosest() {
        Jogo jogo = jogo(new int[]{5, 7, 19, 1, 4}, 6, 3, 2);
        // The same position gives 1 as the card to play and 19 as the worst; getListColocaveis
        // keeps every playable card in hand order.
        assertEquals(1, AI.getDescarte(jogo, 1).getId());
        assertEquals(19, AI.getWorstDescarte(jogo, 1).getId());
        assertEquals(Arrays.asList(5, 7, 19, 1, 4), ids(AI.getListColocaveis(jogo, jogo.getMao(1).getCartas())));
        // An empty table and a hand with no seven (0, 14 and 51 have id % 13 of 0, 1 and 12) give
        // null from both choices.
        Jogo nada = jogo(new int[]{0, 14, 51});
        assertNull(AI.getDescarte(nada, 1));
        assertNull(AI.getWorstDescarte(nada, 1));
        // With only 6 laid, the first of 5 and 7 is returned.
        assertEquals(5, AI.getDescarte(jogo(new int[]{5, 7}, 6), 1).getId());
    }

    private static java.util.List<Integer> ids(java.util.List<Carta> cartas) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (Carta c : cartas) out.add(c.getId());
        return out;
    }
}
