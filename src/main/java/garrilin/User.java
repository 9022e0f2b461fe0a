/*
 * Data holder that Firebase fills from users/{uid} with getValue(User.class), using the empty
 * constructor and the setters. Each getter and setter pair maps to the child key of the same name.
 * Keys missing from the record keep Java defaults: null, 0 or false.
 */
package garrilin;

/**
 * O registro de users/{uid} no banco de dados.
 */
public class User {

    private String id;
    private String nome;
    private int pp;
    private int pontos;
    private int fichas;
    private boolean subs;

    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public int getPp() {
        return pp;
    }

    public void setPp(int pp) {
        this.pp = pp;
    }

    public int getPontos() {
        return pontos;
    }

    public void setPontos(int pontos) {
        this.pontos = pontos;
    }

    public int getFichas() {
        return fichas;
    }

    public void setFichas(int fichas) {
        this.fichas = fichas;
    }

    public boolean isSubs() {
        return subs;
    }

    public void setSubs(boolean subs) {
        this.subs = subs;
    }
}
