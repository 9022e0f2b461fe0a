/*
 * One suit pile on the table, used as a stack: addCarta pushes, getLast peeks at the top and
 * resgata pops it; both return null on an empty pile.
 */
package sevens;

import java.util.ArrayList;
import java.util.List;

public class Descarte {
    private List<Carta> cartas = new ArrayList<>();

    public void addCarta(Carta carta) {
        this.cartas.add(carta);
    }

    public Carta getLast() {
        if (this.cartas.size() > 0) {
            return this.cartas.get(this.cartas.size() - 1);
        }
        return null;
    }

    public Carta resgata() {
        if (this.cartas.size() > 0) {
            // The top card's noDescarte flag is cleared before it leaves the pile.
            this.cartas.get(this.cartas.size() - 1).setNoDescarte(false);
            return this.cartas.remove(this.cartas.size() - 1);
        }
        return null;
    }

    public List<Carta> getCartas() {
        return this.cartas;
    }
}
