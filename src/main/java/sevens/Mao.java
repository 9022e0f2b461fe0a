package sevens;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import garrilin.Util;

/**
 * Representa a mão de um jogador
 */
public class Mao implements Serializable{

	public static final long serialVersionUID = 133456L;
    private List<Carta> cartas = new ArrayList<Carta>();
    private boolean pescou = false;
    private Boolean isAI;
    
    public Mao(boolean ai){
        isAI = ai;
    }

    public void addCarta(Carta carta){
        cartas.add(carta);
        // Only AI hands are kept sorted. Other hands keep insertion order until orderByX is
        // called.
        if (isAi())
			Util.orderCardByValue(cartas);// Ordena a mão
    }

    /**
     * @return as cartas da mão
     */
    public List<Carta> getCartas() {
        return cartas;
    }
	
    public boolean isAi(){
        return isAI;
    }

	/**
	 * Ordena as cartas da mão pelo menor
	 * eixo x
	 */
	public void orderByX() {
		Collections.sort(cartas, new Comparator<Carta>() {
			@Override
			public int compare(Carta arg0, Carta arg1) {
				return Integer.compare(arg0.getX(), arg1.getX());
			}
		});
	}
	
	public boolean isPescou() {
		return pescou;
	}

	public void setPescou(boolean pescou) {
		this.pescou = pescou;
	}
}
