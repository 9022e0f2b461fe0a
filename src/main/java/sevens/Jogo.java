/*
 * Keeps the state of one sevens table for up to four seats: a hand per seat, four suit piles in
 * mesa, each seat's chips and a shared pot. The constructor and reset deal the whole deck, play()
 * makes one move for an AI seat, and setDataOnlineGame rebuilds everything from an online snapshot
 * by re-dealing and replaying moves in time order. Every move goes through descarta; then the
 * round ends (bateu) if the mover's hand is empty, and otherwise next() passes the turn. The
 * runJoga, runPassa and runDistribui callbacks, set by the caller, fire after moves and deals.
 */
package sevens;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import garrilin.Util;

public class Jogo {
    public static final int AJEITA = 6;
    public static final int BATE = 5;
    public static final int DESCARTA = 1;
    /**
     * Number of rounds acabou() counts to; it is a mutable static, so a change applies to every
     * game.
     */
    public static int MAX_PARTIDAS = 8;
    public static final int OFF = -2;
    public static final int PEGA = 2;
    public static final int PESCA = 0;
    public static final int PESCA_DESCARTA = 12;
    public static final int PULA_VEZ = -3;
    public static final int VOLTA = -1;
    public static final int VOLTOU = 483;
    /**
     * Limits compared against the gap between move timestamps "t": a skip counts for an online
     * seat after timeToPlay and for a seat marked offline after timeOff.
     */
    public static int timeOff = 1200;
    public static int timeToPlay = 25000;
    private int aposta;
    private boolean aberta;
    private Baralho baralho;
    public boolean bateu;
    /**
     * Snapshot held back while last_push_id is set; the three-argument setDataOnlineGame replays
     * it.
     */
    private DataSnapshot last_data;
    public String last_off_id;
    public String last_push_id;
    private int eu;
    /**
     * fichas and status have four slots, one per seat; status[i] true means seat i is treated as
     * online.
     */
    public int[] fichas;
    public boolean[] status;
    public boolean isRunning;
    public int partidas;
    public int pote;
    /**
     * Seat that started the previous deal, so reset can move the start one seat on.
     */
    private int lastvez;
    public boolean refresh;
    public long lastTime;
    /**
     * Seat that emptied its hand; 999 until a winner is found.
     */
    public int quemBateu;
    public String lastJogadaValida;
    public List<String> jogadas;
    /**
     * Copy of the full deck taken at construction, used to map card ids back to the same Carta
     * objects when rebuilding online.
     */
    private List<Carta> cartas;
    private Runnable runDistribui;
    private Runnable runJoga;
    private Runnable runPassa;
    private boolean[] players;
    private List<Mao> maos;
    private List<Descarte> mesa;
    private int vez;

    public Jogo(boolean[] players, int eu, int aposta, Context context, boolean online) {
        this.maos = new ArrayList<>();
        this.mesa = new ArrayList<>();
        this.partidas = 0;
        this.fichas = new int[4];
        this.status = new boolean[]{true, true, true, true};
        this.isRunning = true;
        this.pote = 0;
        this.bateu = false;
        this.refresh = false;
        this.aberta = false;
        this.lastTime = 0;
        this.jogadas = new ArrayList<>();
        this.lastJogadaValida = "";
        this.quemBateu = 999;
        this.players = players;
        this.eu = eu;
        this.aposta = aposta;
        // Each seat antes aposta into the pot and starts with 50 antes minus that one; e.g. aposta
        // 10 with four seats gives pote 40 and 490 chips each.
        for (int i = 0; i < players.length; i++) {
            this.pote += this.aposta;
            this.fichas[i] = (this.aposta * 50) - this.aposta;
        }
        for (int i = 0; i < players.length; i++) {
            this.maos.add(new Mao(players[i]));
        }
        this.baralho = new Baralho();
        this.baralho.povoa();
        this.cartas = new ArrayList<>(this.baralho.getCartas());
        // The starting seat is random; lastvez remembers it for the rotation in reset.
        this.vez = new Random().nextInt(players.length);
        this.lastvez = this.vez;
        // Deals the whole deck, starting with the player whose turn it is.
        for (int i = 0; i < 52; i++) {
            // With four seats each hand gets 13 cards; with three, 52 = 3 × 17 + 1, so the
            // starting seat gets 18.
            this.maos.get((this.vez + i) % players.length).addCarta(this.baralho.pesca());
        }
        for (int i = 0; i < players.length; i++) {
            Util.orderCardByValue(this.maos.get(i).getCartas());
        }
        for (int i = 0; i < 4; i++) {
            this.mesa.add(new Descarte());
        }
    }

    public int getEu() {
        return this.eu;
    }

    public boolean isRefresh() {
        return this.refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public void play() {
        Runtime runtime = Runtime.getRuntime();

        // Logs current heap use in bytes (total minus free) under SEVENSTAG.
        Log.d("SEVENSTAG", runtime.totalMemory() - runtime.freeMemory() + "");
        // Only an AI seat acts; on a human's turn the call does nothing and the turn does not
        // advance.
        if (this.maos.get(this.vez).isAi()) {
            Carta descarte = AI.getDescarte(this, this.vez);
            // A null pick is still passed to descarta, which charges the pass fee into the pot.
            descarta(this.vez, descarte);
            if (descarte == null) {
                runPassa();
            } else {
                runJoga();
            }
            // An empty hand ends the round and leaves vez on the winner; otherwise the turn moves
            // on.
            if (this.maos.get(this.vez).getCartas().size() == 0) {
                this.bateu = true;
            } else {
                next();
            }
        }
    }

    public Mao getMao(int i) {
        return this.maos.get(i);
    }

    public List<Mao> getMaos() {
        return this.maos;
    }

    /**
     * Starts the next round with the given cards. It clears their flags, charges antes again,
     * moves the start seat one on from the previous round, and copies, shuffles and deals the list
     * as the constructor does. Chips carry over from the previous round.
     */
    protected void reset(List<Carta> list) {
        for (Carta carta : list) {
            carta.setNoDescarte(false);
            carta.setColor(-1);
        }
        this.maos = new ArrayList<>();
        this.mesa = new ArrayList<>();
        // pote is set to one ante per seat rather than added to.
        this.pote = this.players.length * this.aposta;
        this.partidas++;
        for (int i = 0; i < this.players.length; i++) {
            this.maos.add(new Mao(this.players[i]));
            this.fichas[i] = this.fichas[i] - this.aposta;
        }
        this.vez = (this.lastvez + 1) % this.players.length;
        this.lastvez = this.vez;
        this.baralho = new Baralho();
        this.baralho.setCartas(list);
        this.baralho.embaralha();
        for (int i = 0; i < 52; i++) {
            this.maos.get((this.vez + i) % this.players.length).addCarta(this.baralho.pesca());
        }
        for (int i = 0; i < this.maos.size(); i++) {
            Util.orderCardByValue(getMao(i).getCartas());
        }
        for (int i = 0; i < 4; i++) {
            this.mesa.add(new Descarte());
        }
        this.bateu = false;
    }

    public boolean getBateu() {
        return this.bateu;
    }

    public Baralho getBaralho() {
        return this.baralho;
    }

    public int getVez() {
        return this.vez;
    }

    public boolean getAberta() {
        return this.aberta;
    }

    public void next() {
        // Wraps by the number of hands, e.g. seat 3 of 4 goes to 0.
        this.vez = (this.vez + 1) % this.maos.size();
    }

    public void setVez(int vez) {
        this.vez = vez;
    }

    // Plays the card on its suit's pile; with no card the player passes and pays the bet into the pot.
    public void descarta(int jogador, Carta carta) {
        if (carta != null) {
            this.mesa.get(carta.getValor() / 13).addCarta(carta);
            this.maos.get(jogador).getCartas().remove(carta);
            return;
        }
        // A pass deducts one ante with no lower bound on chips, e.g. 5 chips with aposta 10 leaves
        // -5.
        this.fichas[jogador] = this.fichas[jogador] - this.aposta;
        this.pote += this.aposta;
    }

    public int getAposta() {
        return this.aposta;
    }

    public void setAposta(int aposta) {
        this.aposta = aposta;
    }

    public List<Descarte> getMesa() {
        return this.mesa;
    }

    // Rebuilds the game state by replaying the online moves ordered by time.
    public void setDataOnlineGame(DataSnapshot dataSnapshot, int numJogadores, String idPartida, int rodada) {
        if (!dataSnapshot.hasChild("baralho")) {
            return;
        }
        // While a local push is pending, the snapshot is only stored, and a later call overwrites
        // it, so only the latest stored snapshot is replayed.
        if (this.last_push_id != null) {
            this.last_data = dataSnapshot;
            return;
        }
        // Moves live under child "j"; each has a type "j", a time "t", an optional seat "quem", a
        // card "c" and, on deal markers, a chip map "p".
        List<DataSnapshot> snapshots = new ArrayList<>();
        for (DataSnapshot filho : dataSnapshot.child("j").getChildren()) {
            snapshots.add(filho);
        }
        // Sorting by "t" makes the replay follow timestamp order rather than key order.
        Collections.sort(snapshots, new Comparator<DataSnapshot>() {
            @Override
            public int compare(DataSnapshot primeiro, DataSnapshot segundo) {
                return primeiro.child("t").getValue(Long.class).compareTo(segundo.child("t").getValue(Long.class));
            }
        });
        // First pass only restores chips from deal markers (type 999). A "p" map sets the listed
        // seats and skips keys that are not seat numbers; with no "p", every seat resets to 50
        // antes. Later markers overwrite earlier ones.
        for (DataSnapshot jogada : snapshots) {
            if (jogada.child("j").getValue(Integer.class) == 999) {
                if (jogada.hasChild("p")) {
                    for (DataSnapshot ficha : jogada.child("p").getChildren()) {
                        int indice;
                        try {
                            indice = Integer.parseInt(ficha.getKey());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        if (indice >= 0 && indice < this.fichas.length) {
                            this.fichas[indice] = ficha.getValue(Integer.class);
                        }
                    }
                } else {
                    for (int i = 0; i < numJogadores; i++) {
                        this.fichas[i] = this.aposta * 50;
                    }
                }
            }
        }
        // The round number picks the seat; the deal below starts one seat after it, unlike the
        // constructor's.
        setVez(rodada % numJogadores);
        this.jogadas = new ArrayList<>();
        this.bateu = false;
        this.status = new boolean[]{true, true, true, true};
        this.baralho.getCartas().clear();
        // The deck comes from a comma-separated id list, each id resolved to a Carta in the cartas
        // copy; non-numeric ids are skipped.
        for (String id : dataSnapshot.child("baralho").getValue(String.class).split(",")) {
            try {
                this.baralho.getCartas().add(getCartaById(this.cartas, Integer.parseInt(id)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        this.mesa = new ArrayList<>();
        this.maos = new ArrayList<>();
        this.pote = 0;
        for (int i = 0; i < 4; i++) {
            this.mesa.add(new Descarte());
        }
        // Each seat pays the ante again out of the restored chips, and the pot is rebuilt from
        // zero.
        for (int i = 0; i < numJogadores; i++) {
            this.maos.add(new Mao(false));
            this.pote += this.aposta;
            this.fichas[i] = this.fichas[i] - this.aposta;
        }
        for (int i = 0; i < 52; i++) {
            // Deals from the front of the rebuilt deck starting at vez + 1: with 4 seats and vez
            // 2, the first card goes to seat 3.
            this.maos.get((this.vez + i + 1) % numJogadores).addCarta(this.baralho.pesca());
        }
        // Only the local seat's hand (eu) is sorted.
        Util.orderCardByValue(this.maos.get(getEu()).getCartas());
        for (DataSnapshot jogada : snapshots) {
            // Animations only run for the most recent move.
            boolean ultima = snapshots.get(snapshots.size() - 1) == jogada;
            // 999 stands for no seat when "quem" is absent; isJogadorValido rejects it.
            int quem = jogada.hasChild("quem") ? jogada.child("quem").getValue(Integer.class) : 999;
            // A play counts only from the seat whose turn it is, and only if the card is in that
            // hand or the card id is 999. When the lookup finds no card, descarta records a pass.
            if (jogada.child("j").getValue(Integer.class) == DESCARTA && quem == this.vez && (getCartaById(this.maos.get(this.vez).getCartas(), jogada.child("c").getValue(Integer.class)) != null || jogada.child("c").getValue(Integer.class) == 999)) {
                Carta carta = getCartaById(this.maos.get(this.vez).getCartas(), jogada.child("c").getValue(Integer.class));
                descarta(this.vez, carta);
                if (ultima) {
                    if (carta == null) {
                        runPassa();
                    } else {
                        runJoga();
                    }
                }
                if (this.maos.get(this.vez).getCartas().size() == 0) {
                    this.bateu = true;
                } else {
                    next();
                }
                // lastTime is the reference point for the skip timeout.
                this.lastTime = jogada.child("t").getValue(Long.class);
            } else if (jogada.child("j").getValue(Integer.class) == 999) {
                if (ultima) {
                    runDistribui();
                }
                // After a deal the clock starts 3000 later, giving extra time before a skip can
                // count.
                this.lastTime = jogada.child("t").getValue(Long.class) + 3000;
            } else if (jogada.child("j").getValue(Integer.class) == PULA_VEZ) {
                // A skipped turn only counts once the player's time limit has passed.
                if (isJogadorValido(quem) && jogada.child("t").getValue(Long.class) - this.lastTime > (this.status[quem] ? timeToPlay : timeOff) && this.vez == quem && !this.bateu) {
                    // Only the client whose last_off_id matches this move's key writes the seat as
                    // offline in the database, and then clears last_off_id so the write happens
                    // once.
                    if (this.last_off_id != null && this.last_off_id.equals(jogada.getKey())) {
                        FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(idPartida).child("d").child("users").child("" + quem).child("online").setValue(false);
                        this.last_off_id = null;
                    }
                    // From now on this seat's skips use the shorter timeOff.
                    this.status[quem] = false;
                    // A skip may carry a card "c"; if that card is in the hand it is played,
                    // otherwise descarta charges a pass.
                    Carta carta = getCartaById(this.maos.get(this.vez).getCartas(), jogada.child("c").getValue(Integer.class));
                    descarta(this.vez, carta);
                    if (ultima) {
                        if (carta == null) {
                            runPassa();
                        } else {
                            runJoga();
                        }
                    }
                    if (this.maos.get(this.vez).getCartas().size() == 0) {
                        this.bateu = true;
                    } else {
                        next();
                    }
                    this.lastTime = jogada.child("t").getValue(Long.class);
                }
            } else if (jogada.child("j").getValue(Integer.class) == OFF) {
                // OFF and VOLTOU only flip the online flag that selects the timeout above.
                if (isJogadorValido(quem)) {
                    this.status[quem] = false;
                }
            } else if (jogada.child("j").getValue(Integer.class) == VOLTOU) {
                if (isJogadorValido(quem)) {
                    this.status[quem] = true;
                }
            }
            // Every key is recorded, including moves that were not applied.
            this.jogadas.add(jogada.getKey());
        }
        if (this.bateu) {
            // The winner is the last hand with no cards; it defaults to seat 0.
            int vencedor = 0;
            for (Mao mao : this.maos) {
                if (mao.getCartas().size() == 0) {
                    vencedor = this.maos.indexOf(mao);
                }
            }
            this.quemBateu = vencedor;
            // With no "b" result in the snapshot, this client credits the pot and writes the
            // result under the round's "b" node, then returns. The result holds the winner, a chip
            // list per seat and the server timestamp.
            if (!dataSnapshot.hasChild("b")) {
                this.fichas[vencedor] = this.fichas[vencedor] + this.pote;
                this.pote = 0;
                List<Integer> fichasList = new ArrayList<>();
                for (int i = 0; i < numJogadores; i++) {
                    fichasList.add(this.fichas[i]);
                }
                HashMap<String, Object> resultado = new HashMap<>();
                resultado.put("quem", this.quemBateu);
                resultado.put("p", fichasList);
                resultado.put("t", ServerValue.TIMESTAMP);
                FirebaseDatabase.getInstance().getReference().child("partidas").child("ativas").child(idPartida).child(rodada + "").child("b").setValue(resultado);
                return;
            }
            // When a result already exists, the pot is only credited locally.
            this.fichas[vencedor] = this.fichas[vencedor] + this.pote;
            this.pote = 0;
        }
    }

    /**
     * Replays the snapshot stored while last_push_id was set and then drops it. last_push_id must
     * be null first; otherwise the inner call stores the snapshot again and this method clears it.
     */
    public void setDataOnlineGame(int numJogadores, String idPartida, int rodada) {
        DataSnapshot dataSnapshot = this.last_data;
        if (dataSnapshot != null) {
            setDataOnlineGame(dataSnapshot, numJogadores, idPartida, rodada);
            this.last_data = null;
        }
    }

    /**
     * Bounds check for indexes into status; rejects negatives and the 999 placeholder.
     */
    private boolean isJogadorValido(int jogador) {
        return jogador >= 0 && jogador < this.status.length;
    }

    /**
     * Linear search by id; returns null when the id is absent, which descarta treats as a pass.
     */
    private Carta getCartaById(List<Carta> list, int id) {
        for (Carta carta : list) {
            if (carta.getId() == id) {
                return carta;
            }
        }
        return null;
    }

    public void setEu(int eu) {
        this.eu = eu;
    }

    public boolean acabou() {
        // True only on the round where partidas + 1 reaches MAX_PARTIDAS and someone has gone out;
        // with 8, that means partidas is 7, after seven resets.
        return this.partidas + 1 == MAX_PARTIDAS && this.bateu;
    }

    public void setRunPassa(Runnable runnable) {
        this.runPassa = runnable;
    }

    public void setRunJoga(Runnable runnable) {
        this.runJoga = runnable;
    }

    /**
     * Callbacks are optional; a null one is skipped.
     */
    public void runPassa() {
        if (this.runPassa != null) {
            this.runPassa.run();
        }
    }

    public void runJoga() {
        if (this.runJoga != null) {
            this.runJoga.run();
        }
    }

    public void setRunDistribui(Runnable runnable) {
        this.runDistribui = runnable;
    }

    public void runDistribui() {
        if (this.runDistribui != null) {
            this.runDistribui.run();
        }
    }
}
