/*
 * Chooses a card for a computer player in a sevens game. getListColocaveis filters a hand through
 * isPodeColocar against the four suit piles of a Jogo. getDescarte or getWorstDescarte then rank
 * those playable cards by how far their rank (valor % 13) lies from the seven at position 6. Both
 * return null when nothing can be played, and Jogo treats that as a pass.
 */
package sevens;

import java.util.ArrayList;
import java.util.List;

public class AI {

    // Picks the playable card farthest from the seven of its suit.
    public static Carta getDescarte(Jogo jogo, int jogador) {
        List<Carta> listColocaveis = getListColocaveis(jogo, jogo.getMao(jogador).getCartas());
        if (listColocaveis.size() > 0) {
            // Distance runs 0 to 6, and only a strictly greater one replaces the pick, so ties
            // keep the earlier card in hand order; e.g. valores 0 and 12 both score 6 and 0 wins.
            int maiorDistancia = 0;
            Carta melhor = listColocaveis.get(0);
            for (Carta candidata : listColocaveis) {
                int distancia = Math.abs((candidata.getValor() % 13) - 6);
                if (distancia > maiorDistancia) {
                    melhor = candidata;
                    maiorDistancia = distancia;
                }
            }
            return melhor;
        }
        return null;
    }

    // Picks the playable card closest to the seven of its suit.
    public static Carta getWorstDescarte(Jogo jogo, int jogador) {
        List<Carta> listColocaveis = getListColocaveis(jogo, jogo.getMao(jogador).getCartas());
        if (listColocaveis.size() > 0) {
            Carta pior = listColocaveis.get(0);
            // Starting above the largest possible distance (6) means the first candidate always
            // replaces the default; ties again keep the earlier card.
            int menorDistancia = 7;
            for (Carta candidata : listColocaveis) {
                int distancia = Math.abs((candidata.getValor() % 13) - 6);
                if (distancia < menorDistancia) {
                    menorDistancia = distancia;
                    pior = candidata;
                }
            }
            return pior;
        }
        return null;
    }

    // A seven can always be played; other cards need a neighbour already on the table in their suit.
    public static boolean isPodeColocar(Jogo jogo, Carta carta) {
        if (carta.getValor() % 13 == 6) {
            return true;
        }
        // valor / 13 selects the card's own suit pile, so a neighbour must differ by exactly one
        // valor within that same pile.
        for (Carta naMesa : jogo.getMesa().get(carta.getValor() / 13).getCartas()) {
            if (naMesa.getValor() + 1 == carta.getValor() || naMesa.getValor() - 1 == carta.getValor()) {
                return true;
            }
        }
        return false;
    }

    public static List<Carta> getListColocaveis(Jogo jogo, List<Carta> list) {
        List<Carta> colocaveis = new ArrayList<>();
        for (Carta carta : list) {
            if (isPodeColocar(jogo, carta)) {
                colocaveis.add(carta);
            }
        }
        return colocaveis;
    }
}
