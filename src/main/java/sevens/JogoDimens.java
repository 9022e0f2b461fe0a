/*
 * Lays out every card of a Jogo on screen. The local player's hand goes in a face-up fan at the
 * bottom, up to three other hands go in face-down fans at the sides and top, and the four table
 * rows are drawn as small cards. Every position comes from a point on a large circle or from the
 * card's value. Call setDimens before refresh, because all geometry reads its fields. After laying
 * out, refresh rebuilds the list returned by getCartas, and it runs runBate once per game when
 * jogo.bateu turns true, until reset clears that.
 */
package sevens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JogoDimens {

	protected int width, height, cartaH, cartaW;
	private List<Carta> cartas = new ArrayList<Carta>();
	/**
	 * One [x, y] anchor per seat, written by refresh in seat order starting from the local player.
	 */
	protected int[][] imp = new int[4][2];

	protected Jogo jogo;
	/**
	 * Must be set before the game reports bateu, or refresh hits a NullPointerException, which its
	 * catch only prints.
	 */
	public Runnable runBate;
	
	/**
	 * Keeps runBate from firing on every refresh after the game has ended.
	 */
	private boolean bateu = false;

	public JogoDimens(Jogo j) {
		this.jogo = j;
	}

	public void setDimens(int width, int height, int cartaW, int cartaH) {
		this.width = width;
		this.height = height;
		this.cartaH = cartaH;
		this.cartaW = cartaW;
	}

	/**
	 * Any exception stops the layout partway and is only printed, so some cards can keep their old
	 * positions.
	 */
	public void refresh(boolean bateu) {
		try {
			final int PESO = 50;
			final Jogo jogoFinal = jogo;

			// The local fan sits on a circle of radius h1 = 3*width centred at (cx, offset), so a
			// card at angle 0 has its centre at height - 2/3 cartaH.
			int weight = width / 3,
					padding = width / PESO,
					h1 = width * 3,
					offset = h1 + height - cartaH * 2 / 3,
					cx = width / 2,
					padding1 = cartaH * 2 / 3,
					x, y, qtdMao = jogoFinal.getMao(jogoFinal.getEu())
							.getCartas().size();
			// ang is the fan's total spread in degrees: 2 per card up to 8 cards, else 15. With 5
			// cards, ang is 10 and the step is 2, so the angles are -4, -2, 0, 2, 4.
			float angle, delta = 0, ang = qtdMao > 8 ? 15 : qtdMao * 2;
			imp[0][0] = padding;
			imp[0][1] = height - cartaH - padding;

			// Primeira mao (eu)
			for (Carta c : new ArrayList<Carta>(jogoFinal.getMao(jogoFinal.getEu())
					.getCartas())) {
				angle = delta
						+ (float) (jogoFinal.getMao(jogoFinal.getEu())
								.getCartas().indexOf(c) - (jogoFinal.getMao(
								jogoFinal.getEu()).getCartas().size() - 1) / (double) 2)
						* (ang / jogoFinal.getMao(jogoFinal.getEu()).getCartas()
								.size());
				c.setX((int) (cx + h1 * Math.sin(Math.toRadians(angle)) - cartaW / 2));
				c.setY((int) (offset - h1
						* Math.cos(Math.toRadians(angle)) - cartaH / 2));
				c.setAngle(angle);
				c.setMostra(true);
				c.setSmall(false);
			}
			// Segunda mao (jogador 2)
			int z = (cartaH - cartaW) / 2;
			imp[1][0] = padding;
			imp[1][1] = padding * 2 + weight;
			x = -(h1) - padding1 + z;
			y = height / 2 - cartaH / 2;
			// With only two hands, the opponent is placed in the top seat instead of at a side.
			if (jogoFinal.getMaos().size() != 2) {
				// With three hands, a seat index such as 3 may not exist, so this guard skips that
				// seat.
				if (getJogo().getMaos().size() > (jogoFinal.getEu() + 1) % 4)
					for (Carta c : new ArrayList<Carta>(jogoFinal.getMao(
							(jogoFinal.getEu() + 1) % 4).getCartas())) {
						// Side fans always spread a total of 10 degrees around 90, on a circle
						// centred far past the left edge.
						angle = 90
								+ (float) (jogoFinal.getMao(
										(jogoFinal.getEu() + 1) % 4).getCartas()
										.indexOf(c) - (jogoFinal.getMao(
										(jogoFinal.getEu() + 1) % 4)
										.getCartas().size() - 1) / (double) 2)
								* (10f / jogoFinal.getMao(
										(jogoFinal.getEu() + 1) % 4)
										.getCartas().size());
						c.setX((int) (x + h1 * Math.sin(Math.toRadians(angle))));
						c.setY((int) (y - h1
								* Math.cos(Math.toRadians(angle))));
						c.setAngle(angle);
						c.setMostra(false);
						c.setSmall(false);
					}
			}
			// Terceira mão (jogador 3)
			imp[2][0] = width - padding;
			imp[2][1] = padding * 2 + cartaH;
			h1 = width * 3;
			x = (width / 2) - (cartaW / 2);
			y = -h1 - padding1;

			if (getJogo().getMaos().size() > (jogoFinal.getEu() + 2) % 4
					|| jogoFinal.getMaos().size() == 2)
				if(jogoFinal.getMaos().size() == 2) {
					Mao maoFinal;
					if(jogoFinal.getEu() == 0)
						maoFinal = jogoFinal.getMao(1);
					else
						maoFinal = jogoFinal.getMao(0);
					for (Carta c : new ArrayList<Carta>(maoFinal.getCartas())) {
						// At -180 the card lies at the bottom of a circle centred above the
						// screen, so its y is about -padding1.
						angle = -180
								+ (float) (maoFinal.getCartas()
										.indexOf(c) - (maoFinal.getCartas()
										.size() - 1) / (double) 2)
								* (10f / maoFinal.getCartas().size());
						c.setX((int) (x + h1 * Math.sin(Math.toRadians(angle))));
						c.setY((int) (y - h1
								* Math.cos(Math.toRadians(angle))));
						c.setAngle(angle);
						c.setMostra(false);
						c.setSmall(false);
					}
				} else 
					for (Carta c : new ArrayList<Carta>(jogoFinal.getMao(
							(jogoFinal.getEu() + 2) % 4).getCartas())) {
						angle = -180
								+ (float) (jogoFinal.getMao(
										(jogoFinal.getEu() + 2) % 4).getCartas()
										.indexOf(c) - (jogoFinal.getMao(
										(jogoFinal.getEu() + 2) % 4).getCartas()
										.size() - 1) / (double) 2)
								* (10f / jogoFinal.getMao(
										(jogoFinal.getEu() + 2) % 4)
										.getCartas().size());
						c.setX((int) (x + h1 * Math.sin(Math.toRadians(angle))));
						c.setY((int) (y - h1
								* Math.cos(Math.toRadians(angle))));
						c.setAngle(angle);
						c.setMostra(false);
						c.setSmall(false);
					}
			// Quarta mão(jogador 4)
			h1 = width * 3;
			// Mirrors the left fan: the circle centre lies past the right edge and the angles
			// centre on -90.
			x = width + h1 - cartaH / 3 + z;
			y = height / 2 - cartaH / 2;
			imp[3][0] = width - padding;
			imp[3][1] = height - padding * 2 - weight - cartaH;
			if (getJogo().getMaos().size() > (jogoFinal.getEu() + 3) % 4
					&& jogoFinal.getMaos().size() != 2)
				for (Carta c : new ArrayList<Carta>(jogoFinal.getMao(
						(jogoFinal.getEu() + 3) % 4).getCartas())) {
					angle = -90
							+ (float) (jogoFinal.getMao(
									(jogoFinal.getEu() + 3) % 4).getCartas()
									.indexOf(c) - (jogoFinal.getMao(
									(jogoFinal.getEu() + 3) % 4).getCartas()
									.size() - 1) / (double) 2)
							* (10f / jogoFinal.getMao((jogoFinal.getEu() + 3) % 4)
									.getCartas().size());
					c.setX((int) (x + h1 * Math.sin(Math.toRadians(angle))));
					c.setY((int) (y - h1
							* Math.cos(Math.toRadians(angle))));
					c.setAngle(angle);
					c.setMostra(false);
					c.setSmall(false);
				}
			// Mesa
			int escala = width / 5;
			// With width 900, the column step is (900-400)/13 = 38 pixels.
			delta = (width - width * 4 / 9) / 13;
			padding = (width / 18);
			h1 = height;
			ang = width / 2 - padding;// início da mesa
			y = (int) ((h1 - cartaH * 1.7) - 4 * escala);

			for (int i = 0; i < 4; i++) {
				Iterator<Carta> it = jogoFinal.getMesa().get(i).getCartas()
						.iterator();
				while (it.hasNext()) {
					Carta c = it.next();
					// valor % 13 picks the column around centre column 6, with an extra 1.2*delta
					// gap on each side. For example, rank 8 lands 3.2*delta right of ang. valor /
					// 13 picks the row.
					x = (int) (ang + (c.getValor() % 13 - 6) * delta + Math
							.signum(c.getValor() % 13 - 6) * 1.2 * delta);
					c.setX(x);
					c.setY(escala * (c.getValor() / 13) + y);
					c.setMostra(true);
					c.setSmall(true);
					if (c.getValor() % 13 == 6)
						c.setAngle(0);
					else if (c.getValor() % 13 < 6)
						c.setAngle(90);
					else
						c.setAngle(-90);
				}
			}
			// Junta todas as cartas
			cartas = new ArrayList<Carta>();
			for (int i = 0; i < jogoFinal.getMaos().size(); i++)
				cartas.addAll(jogoFinal.getMao(i).getCartas());
			for (int i = 0; i < 4; i++)
				cartas.addAll(jogoFinal.getMesa().get(i).getCartas());
			if (jogoFinal.bateu && !this.bateu) {
				runBate.run();
				this.bateu = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Carta> getCartas() {
		return cartas;
	}

	public void reset() {
		this.bateu = false;
		// Hands over the card list from the latest refresh.
		jogo.reset(cartas);
	}

	public Jogo getJogo() {
		return jogo;
	}
}
