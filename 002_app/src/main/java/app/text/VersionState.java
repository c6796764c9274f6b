package app.text;

public class VersionState {
    public int flags = 0;

    public int level = 1;


    /**
     * Initializes a new VersionState object.
     *
     * @param levelParam the level
     */
    public VersionState(int levelParam) {
        // Level 1 is stored as 3. Any other argument leaves level at 1.
        if (levelParam == 1) {
            this.level = 3;
        }
    }
}
