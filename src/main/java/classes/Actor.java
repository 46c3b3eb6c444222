/*
 * Animated sprite whose size, frame timing and drawing data come from the stage's FrameSet chosen
 * by setIndex and indexed by state. setState and setIdle switch to a new state, resize from widths
 * and heights, restart the animation at frame 0 and then ask the subclass for new speeds. advance
 * steps the frame counters once per call, and drawFrame paints every image piece of the current
 * frame at posX/posY plus that piece's offset. Creating an actor or changing its layer sets the
 * stage's needsSort flag.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {


    // true when the frame advanced on the last tick
    private boolean ticked;
    // ticks left before the next frame
    private byte frameTicks;
    /**
     * Current frame within frames[state]; reset to 0 on each state change.
     */
    private byte frameIndex;

    public byte speedY;
    public boolean visible;
    public byte state;
    public byte layer;
    public boolean flipped;
    public byte speedX;
    public boolean dirty;
    public byte setIndex;
    // top left coordinates
    public short posX;

    public short posY;
    public short width;
    public short height;
    public short id;
    private final Stage owner;
    public boolean finished;

    public Actor(Stage owner, byte setIndex, short x, short y, byte layer, short id) {
        this.owner = owner;
        this.setIndex = setIndex;
        this.posX = x;
        this.posY = y;
        this.id = id;
        // -1 marks that no state is set yet, so the first setState keeps the given x and y instead
        // of centring on a previous size.
        this.state = -1;
        this.visible = (true);
        this.speedX = 0;
        this.speedY = 0;
        this.flipped = (false);
        this.dirty = (false);
        this.layer = layer;
        this.owner.needsSort = (true);

    }

    /**
     * Returns the x that keeps the centre fixed: shrinking from width 20 to 10 gives diff 10 and
     * moves posX right by 5. Before any state is set, posX is returned unchanged.
     */
    private short offsetFor(byte newState) {
        boolean unset = this.state == -1;
        int diff = (int) this.width - this.widthFor(newState);

        return (short) (unset ? (int) this.posX : this.posX + diff / 2);
    }

    /**
     * Width comes from widths[] and height from heights[], and the new frame is centred on the old
     * one. speedX and speedY are recomputed even when the state is unchanged.
     */
    public void setState(byte newState) {


        if (newState != this.state) {
            this.posX = (this.offsetFor(newState));
            boolean unset = this.state == -1;
            int diff = (int) this.height - this.heightFor(newState);
            // Vertical centring uses >> 1, which rounds odd negative differences down, while
            // offsetFor's / 2 rounds toward zero: diff -3 shifts x by -1 but y by -2.
            this.posY = (short) (unset ? (int) this.posY : this.posY + (diff >> 1));

            this.width = (this.widthFor(newState));
            this.height = (this.heightFor(newState));
            this.frameIndex = 0;
            // The countdown starts at the first frame's tick count.
            this.frameTicks = this.owner.frameSets[setIndex].frames[newState][0];
            this.finished = (false);
            this.state = newState;
        }

        this.speedX = this.computeSpeedX();
        this.speedY = this.computeSpeedY();
    }

    public final void setIdle() {
        if (1 != this.state) {
            this.posX = (this.offsetFor((byte) 1));
            // Unlike setState, y moves down by a fixed 21 instead of being centred on the old
            // height; x is still centred.
            this.posY += 21;
            this.width = (this.widthFor((byte) 1));
            this.height = (this.heightFor((byte) 1));
            this.frameIndex = 0;
            this.frameTicks = this.owner.frameSets[this.setIndex].frames[1][0];
            this.finished = (false);
            this.state = 1;
        }

        this.speedX = this.computeSpeedX();
        this.speedY = this.computeSpeedY();
    }

    protected abstract byte computeSpeedX();

    protected abstract byte computeSpeedY();

    public final short centerX() {
        return (short) (this.posX + (this.width >> 1));
    }

    private short widthFor(byte forState) {
        return this.owner.frameSets[setIndex].widths[forState];
    }

    public final short heightFor(byte forState) {
        return this.owner.frameSets[this.setIndex].heights[forState];
    }

    public final void setLayer(byte newLayer) {
        if (newLayer != this.layer) {
            this.layer = newLayer;
            this.owner.needsSort = (true);
        }
    }

    /**
     * When frameTicks has reached 0, the next frame is taken (wrapping to 0) and its tick count is
     * loaded; the counter is then decremented. With frames {2, 3}, frame 0 lasts until the third
     * call, and finished becomes true on the call where frame 1's count reaches 0. A single-frame
     * state stops updating once finished.
     */
    final void advance() {
        byte[] ticks = this.owner.frameSets[this.setIndex].frames[this.state];
        int length = ticks.length;
        boolean single = length == 1;
        if (single && this.finished) {
            return;
        }

        this.ticked = (this.frameTicks == 0);
        if (this.ticked) {
            ++this.frameIndex;
            this.frameIndex %= length;
            this.frameTicks = ticks[this.frameIndex];
        }

        --this.frameTicks;
        this.finished = this.frameIndex == length - 1 && this.frameTicks == 0;
    }

    public final void draw(Graphics graphics) {
        this.drawFrame(graphics);
    }

    protected final void drawFrame(Graphics graphics) {

        FrameSet frameSet = this.owner.frameSets[this.setIndex];
        short state = (short) this.state;
        byte frameIndex = this.frameIndex;

        short x = this.posX;
        short y = this.posY;
        byte[] graphicsData = frameSet.frameData[state][frameIndex];
        // Each image piece takes 4 bytes; any bytes left over past a multiple of 4 are ignored.
        int graphicListSize = graphicsData.length / 4;

        byte i = 0;
        while (i < graphicListSize) {
            int offset = i << 2;
            // Big-endian 16-bit image index. The low byte is masked so a negative byte does not
            // sign-extend; for example, 0x01, 0x02 gives 258.
            short index = (short) (graphicsData[offset] << 8 | graphicsData[offset + 1] & 255);
            byte dx = graphicsData[offset + 2];
            byte dy = graphicsData[offset + 3];

            // Anchor 0 counts as top-left in MIDP, so dx and dy offset the piece's top-left corner
            // from posX and posY.
            graphics.drawImage(frameSet.menuSet ? frameSet.owner.menuImages[index] : frameSet.owner.stageImages[index], x + dx, y + dy, 0);

            i++;

        }

    }



    public abstract Actor spawn(short x, short y, byte id);

    protected abstract void updateState();
}
