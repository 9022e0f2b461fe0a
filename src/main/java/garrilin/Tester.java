/*
 * Holds only a constructor, which accepts a Context and ignores it.
 */
package garrilin;

import android.content.Context;

public class Tester {

    public Tester(Context context){
    }

}
