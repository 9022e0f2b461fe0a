/*
 * Drives the Mural screen through Robolectric against the test database. The first test seeds 55
 * wall messages, opens the wall from the main menu and checks which of them are listed. It then
 * sends messages and checks the stored count, the listed text and the toast shown when a second
 * message follows too quickly. The second test checks that the screen finishes when fresh gets no
 * user.
 */
package com.selvitor.sevens;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MuralTest {

    /**
     * Reads row i of the message list, taking the second child of that row's LinearLayout; the
     * asserts expect the name, a newline, then the message.
     */
    private static String text(LinearLayout mural, int i) {
        return ((TextView) ((LinearLayout) mural.getChildAt(i)).getChildAt(1)).getText().toString();
    }

    @Test
    public void muralShowsLastFiftyAndSends() throws Exception {
        DatabaseReference db = fresh("ana");
        put("users/ana", "{id: 'ana', nome: 'Ana', pp: 2, pontos: 0, fichas: 100}");
        for (int i = 0; i < 55; i++) {
            Map<String, Object> m = new HashMap<>();
            // pp cycles through 0 to 14 over the 55 messages; only the last message has markup in
            // its name, and the row 49 assert expects it as literal characters.
            m.put("pp", i % 15);
            m.put("n", i == 54 ? "<b>Bia</b>" : "Bia");
            m.put("id", "bia");
            m.put("t", "msg " + i);
            db.child("mural").push().setValue(m);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_mural).performClick();
        Mural mural = Robolectric.buildActivity(Mural.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(0);
        LinearLayout txt = mural.findViewById(R.id.mural_txt);
        // 55 are seeded but 50 rows show, starting at msg 5, so the five oldest are left out and
        // msg 54 comes last.
        assertEquals(50, txt.getChildCount());
        assertEquals("Bia\nmsg 5", text(txt, 0));
        assertEquals("<b>Bia</b>\nmsg 54", text(txt, 49));

        EditText edit = mural.findViewById(R.id.mural_edit);
        // Sending with the box empty stores nothing: the count stays at 55.
        mural.findViewById(R.id.mural_enviar).performClick();
        idle(0);
        assertEquals(55, snapshot("mural").getChildrenCount());
        edit.setText("Olá");
        mural.findViewById(R.id.mural_enviar).performClick();
        idle(0);
        // A send that is accepted clears the box and adds a last row under the signed-in user's
        // name, Ana.
        assertEquals("", edit.getText().toString());
        assertEquals("Ana\nOlá", text(txt, 49));
        edit.setText("de novo");
        mural.findViewById(R.id.mural_enviar).performClick();
        idle(0);
        // 55 plus Olá makes 56, so the immediate second send was refused, and the toast below says
        // why.
        assertEquals(56, snapshot("mural").getChildrenCount());
        assertEquals("Você não pode enviar mensagens tão seguidas", ShadowToast.getTextOfLatestToast());

        mural.findViewById(R.id.mural_back).performClick();
        assertTrue(mural.isFinishing());
    }

    @Test
    public void muralClosesWithoutUser() throws Exception {
        // fresh(null) leaves no signed-in user, and Mural is already finishing once setup returns.
        fresh(null);
        assertTrue(Robolectric.buildActivity(Mural.class).setup().get().isFinishing());
    }
}
