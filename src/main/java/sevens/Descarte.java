package sevens;

import java.util.ArrayList;
import java.util.List;

public class Descarte {
    private List<Carta> cartas = new ArrayList();

    public void addCarta(Carta carta) {
        this.cartas.add(carta);
    }

    /**
     * Returns the top of the pile, or null when the pile is empty.
     */
    public Carta getLast() {
        List<Carta> list;
        Carta carta = null;
        if (this.cartas.size() > 0) {
            list = this.cartas;
            carta = list.get(list.size() - 1);
        }
        return carta;
    }

    public Carta resgata() {
        if (this.cartas.size() > 0) {
            List<Carta> list = this.cartas;
            // The card leaving the pile has its noDescarte flag cleared before it is removed.
            list.get(list.size() - 1).setNoDescarte(false);
            List<Carta> restantes = this.cartas;
            return restantes.remove(restantes.size() - 1);
        }
        return null;
    }

    public List<Carta> getCartas() {
        return this.cartas;
    }
}
