/*
 * Holder for a list of card groups plus a point total and a partial point total, fixed by the
 * constructor and read back through getters; the list is stored as given, not copied.
 */
package sevens;

import java.util.List;

public class AiCalcule {
    private int duplas;
    private int pontos;
    private int pontosParciais;
    private List<List<Carta>> validos;

    public AiCalcule(List<List<Carta>> validos, int pontos, int pontosParciais) {
        this.pontos = pontos;
        this.pontosParciais = pontosParciais;
        this.validos = validos;
    }

    public int getPontos() {
        return this.pontos;
    }

    public int getPontosParciais() {
        return this.pontosParciais;
    }

    public int getDuplas() {
        return this.duplas;
    }

    public List<List<Carta>> getValidos() {
        return this.validos;
    }
}
