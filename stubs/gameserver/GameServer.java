/*
 * Stand-in for the game's server (Cloud code that is not in the project and can't be had here).
 * It works on the database stand-in as ONLINE.md says: every few seconds it seats the players
 * waiting in each queue into a new match, deals the next round once a round has its result "b",
 * and after Jogo.MAX_PARTIDAS rounds ends the match and settles the users' fichas and pontos.
 */
package gameserver;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sevens.Jogo;

@SuppressWarnings("unchecked")
public class GameServer {

    private ScheduledExecutorService timer;

    public void start() {
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(this::step, 2, 2, TimeUnit.SECONDS);
    }

    public void stop() {
        timer.shutdownNow();
    }

    /** One pass over the whole database, as one transaction. */
    public void step() {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                Map<String, Object> root = copy(data.getValue(Map.class));
                seat(root, ref);
                advance(root, ref);
                data.setValue(root);
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
            }
        });
    }

    /** Each queue with two or more entries without a match: up to four of them, in key order, into a new match. */
    private static void seat(Map<String, Object> root, DatabaseReference ref) {
        for (Object fila : node(root, "partidas", "espera").values()) {
            Map<String, Object> entradas = node((Map<String, Object>) fila, "u");
            List<String> livres = new ArrayList<>();
            for (Map.Entry<String, Object> e : entradas.entrySet()) {
                if (!((Map<String, Object>) e.getValue()).containsKey("p") && livres.size() < 4) livres.add(e.getKey());
            }
            if (livres.size() < 2) continue;
            String id = ref.push().getKey();
            Map<String, Object> users = new LinkedHashMap<>();
            for (int seat = 0; seat < livres.size(); seat++) {
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", livres.get(seat));
                Object pontos = node(root, "users", livres.get(seat)).get("pontos");
                user.put("pts", pontos == null ? 0 : pontos);
                user.put("online", true);
                users.put("" + seat, user);
            }
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("chat", ref.push().getKey());
            d.put("pa", 0);
            d.put("aposta", ((Map<String, Object>) entradas.get(livres.get(0))).get("a"));
            d.put("users", users);
            Map<String, Object> partida = node(root, "partidas", "ativas", id);
            partida.put("d", d);
            partida.put("0", round(ref, null));
            for (String uid : livres) ((Map<String, Object>) entradas.get(uid)).put("p", id);
        }
    }

    /** Each match whose current round has its result: the next round, or the end and the settlement. */
    private static void advance(Map<String, Object> root, DatabaseReference ref) {
        for (Object o : node(root, "partidas", "ativas").values()) {
            Map<String, Object> partida = (Map<String, Object>) o;
            Map<String, Object> d = node(partida, "d");
            int pa = ((Number) d.get("pa")).intValue();
            Map<String, Object> b = node(partida, "" + pa, "b");
            if (d.containsKey("acabou") || b.isEmpty()) continue;
            Map<String, Object> p = node(b, "p");
            if (pa + 1 < Jogo.MAX_PARTIDAS) {
                partida.put("" + (pa + 1), round(ref, p));
                d.put("pa", pa + 1);
                continue;
            }
            d.put("acabou", true);
            int aposta = ((Number) d.get("aposta")).intValue();
            String melhor = "0";
            for (String seat : p.keySet()) {
                if (((Number) p.get(seat)).intValue() > ((Number) p.get(melhor)).intValue()) melhor = seat;
            }
            for (Map.Entry<String, Object> e : node(d, "users").entrySet()) {
                int fichas = ((Number) p.get(e.getKey())).intValue();
                Map<String, Object> user = node(root, "users", (String) ((Map<String, Object>) e.getValue()).get("id"));
                user.put("fichas", number(user.get("fichas")) + fichas - 50 * aposta);
                user.put("pontos", number(user.get("pontos")) + fichas + (e.getKey().equals(melhor) ? 50 * aposta : 0));
            }
        }
    }

    /** A round: a fresh shuffle of the ids 0..51 and its deal move, with the chips p carried over. */
    private static Map<String, Object> round(DatabaseReference ref, Map<String, Object> p) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 52; i++) ids.add("" + i);
        Collections.shuffle(ids);
        Map<String, Object> deal = new LinkedHashMap<>();
        deal.put("j", 999);
        deal.put("t", ServerValue.TIMESTAMP);
        if (p != null) deal.put("p", p);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put(ref.push().getKey(), deal);
        Map<String, Object> round = new LinkedHashMap<>();
        round.put("baralho", String.join(",", ids));
        round.put("j", j);
        return round;
    }

    private static long number(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    /** The map at that path below node, made where it is missing. */
    private static Map<String, Object> node(Map<String, Object> node, String... path) {
        for (String key : path) {
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        return node;
    }

    private static Map<String, Object> copy(Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), e.getValue() instanceof Map ? copy(e.getValue()) : e.getValue());
            }
        }
        return out;
    }
}
