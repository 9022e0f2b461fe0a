/*
 * Sorts card lists in place: by value, by value with a value % 13 of 0 moved after a value % 13 of
 * 12, or by value % 13 alone.
 */
package garrilin;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sevens.Carta;

public class Util {

    public static void orderCardByValue(List<Carta> cards){

        Collections.sort(cards, new Comparator<Carta>() {
            @Override
            public int compare(Carta carta1, Carta carta2) {
                return Integer.compare(carta1.getValor(), carta2.getValor());
            }
        });

    }

    public static void orderCardByValueVisual(List<Carta> cards){

        orderCardByValue(cards);

        // After sorting, if the lowest card has value % 13 of 0 and the highest has 12, the first
        // card moves to the end; e.g. values 0, 11, 12 become 11, 12, 0. Only one card is moved.
        if (cards.size() > 0 && cards.get(0).getValor() % 13 == 0 && cards.get(cards.size() - 1).getValor() % 13 == 12)
            cards.add(cards.remove(0));
    }

    public static void orderByTrinca(List<Carta> cards){

        Collections.sort(cards, new Comparator<Carta>() {
            @Override
            public int compare(Carta carta1, Carta carta2) {
                // Compares only value % 13, so cards 1 and 14 tie and keep their order under the
                // stable sort.
                return Integer.compare(carta1.getValor() % 13, carta2.getValor() % 13);
            }
        });
    }

}
