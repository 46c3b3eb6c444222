package classes;

/**
 * Animation data for one set, indexed by state. Only the outer arrays are sized here; the
 * per-state contents are filled in elsewhere.
 */
final class FrameSet {
    public short id;
    public short[] widths;
    public short[] heights;
    // per state: tick count of each animation frame
    public byte[][] frames;
    // per state and frame: groups of 4 bytes (image index high, image index low, dx, dy)
    public byte[][][] frameData;
    // draw from the stage's menuImages instead of stageImages
    public boolean menuSet;
    final Stage owner;

    public FrameSet(Stage owner, short id, int stateCount, boolean menuSet) {
        this.owner = owner;
        this.id = id;
        this.widths = new short[stateCount];
        this.heights = new short[stateCount];
        this.frames = new byte[stateCount][];
        this.frameData = new byte[stateCount][][];
        this.menuSet = menuSet;
    }
}
