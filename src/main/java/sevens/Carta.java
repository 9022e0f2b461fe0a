/*
 * Holds one card's identity and its on-screen state: position, rotation angle, whether its face
 * shows, whether the small image is used, the moving and noDescarte flags, and a colour code. The
 * constructor sets valor equal to id, so both index the 52-card image tables. For example, id 19
 * gives suit 19 / 13 = 1 and rank 19 % 13 = 6, a seven.
 */
package sevens;

import java.io.Serializable;

/**
 * Uma carta do baralho: id 0 a 51, naipe valor / 13 e posto valor % 13 (o sete em 6).
 */
public class Carta implements Serializable {

    /**
     * Fixed, so serialized cards stay readable while this value is unchanged.
     */
    public static final long serialVersionUID = 133457L;
    private int id;
    private int valor;
    private int x, y;
    private float angle;
    private boolean mostra = false;
    private boolean small = false;
    private boolean moving = false;
    private boolean noDescarte = false;
    /**
     * -1 until setColor is called.
     */
    private int color = -1;

    public Carta(int id) {
        this.id = id;
        this.valor = id;
    }

    public int getId() {
        return id;
    }

    public int getValor() {
        return valor;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public boolean isMostra() {
        return mostra;
    }

    public void setMostra(boolean mostra) {
        this.mostra = mostra;
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public boolean isMoving() {
        return moving;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setNoDescarte(boolean noDescarte) {
        this.noDescarte = noDescarte;
    }
}
