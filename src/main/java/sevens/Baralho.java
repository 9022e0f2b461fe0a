/*
 * Deck kept as an ordered list: povoa appends cards 0 to 51 and shuffles them, and pesca deals
 * from the front, returning null once empty.
 */
package sevens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Baralho {
    private List<Carta> cartas = new ArrayList<>();

    public void povoa() {
        for (int i = 0; i < 52; i++) {
            this.cartas.add(new Carta(i));
        }
        Collections.shuffle(this.cartas);
    }

    public Carta pesca() {
        if (this.cartas.size() > 0) {
            return this.cartas.remove(0);
        }
        return null;
    }

    public void setCartas(List<Carta> list) {
        // Copying the list keeps later shuffles and deals from reordering or emptying the caller's
        // list.
        this.cartas = new ArrayList<>(list);
    }

    public void embaralha() {
        Collections.shuffle(this.cartas);
    }

    public List<Carta> getCartas() {
        return this.cartas;
    }
}
