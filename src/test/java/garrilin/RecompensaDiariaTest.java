/*
 * Checks the daily chip reward against the hours since the last one. Each visit resets the
 * database, stores a last-reward time and level in PREFS_PRIVATE, builds a RecompensaDiaria for
 * ana and closes any dialog it shows. It then returns the stored chips and the level left in
 * preferences.
 */
package garrilin;

import static com.selvitor.sevens.Host.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvitor.sevens.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecompensaDiariaTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HORA = 3600 * 1000L;

    /** Fichas after a lobby visit hours after the last reward, taken at that level; and the level kept. */
    private static long[] visit(double horas, int level, boolean subs) throws Exception {
        fresh("ana");
        put("users/ana", "{id: 'ana', fichas: 1000}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        prefs.edit().putLong("recompensa_last", System.currentTimeMillis() - (long) (horas * HORA)).putInt("recompensa_level", level).apply();
        new RecompensaDiaria(activity, "ana", subs);
        idle(0);
        if (dialog() != null && dialog().isShowing()) closeReward(dialog());
        return new long[]{(Long) snapshot("users/ana/fichas").getValue(), prefs.getInt("recompensa_level", -1)};
    }

    @Test
    public void rewardLevelFollowsTheTimeSinceTheLast() throws Exception {
        // Under 24 h nothing is paid and level 1 stays. At 25 h level 1 pays 200 and moves to 2.
        // At 47 h level 3 pays 250 and stays at 3. Past 48 h, 100 is paid and level 0 is stored.
        // With subs, 30 h at level 0 pays 4 × 150 = 600 and stores level 1.
        assertArrayEquals(new long[]{1000, 1}, visit(23, 1, false));
        assertArrayEquals(new long[]{1200, 2}, visit(25, 1, false));
        assertArrayEquals(new long[]{1250, 3}, visit(47, 3, false));
        assertArrayEquals(new long[]{1100, 0}, visit(49, 3, false));
        assertArrayEquals(new long[]{1000 + 4 * 150, 1}, visit(30, 0, true));
    }
}
