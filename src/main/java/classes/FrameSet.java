package classes;

/**
 * Animation data for one set, indexed by state. Only the outer arrays are sized here; the
 * per-state contents are filled in elsewhere.
 */
final class FrameSet {
    public short id;
    public short[] offsets;
    public short[] widths;
    // per state: tick count of each animation frame
    public byte[][] frames;
    // per state and frame: groups of 4 bytes (image index high, image index low, dx, dy)
    public byte[][][] frameData;
    // draw from the stage's animImages instead of effectImages
    public boolean mirrored;
    final Stage owner;

    public FrameSet(Stage owner, short id, int stateCount, boolean mirrored) {
        this.owner = owner;
        this.id = id;
        this.offsets = new short[stateCount];
        this.widths = new short[stateCount];
        this.frames = new byte[stateCount][];
        this.frameData = new byte[stateCount][][];
        this.mirrored = mirrored;
    }
}
