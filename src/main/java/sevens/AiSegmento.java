/*
 * Holds three flags, run, hascoringa and isValid, fixed once by the constructor and exposed only
 * through getters, so a segment's classification cannot change after creation.
 */
package sevens;

public class AiSegmento {
    private boolean hascoringa;
    private boolean isValid;
    private boolean run;

    public AiSegmento(boolean run, boolean hascoringa, boolean isValid) {
        this.run = run;
        this.hascoringa = hascoringa;
        this.isValid = isValid;
    }

    public boolean isRun() {
        return this.run;
    }

    public boolean isHascoringa() {
        return this.hascoringa;
    }

    public boolean isValid() {
        return this.isValid;
    }
}
