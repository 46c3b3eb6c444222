/*
 * Runs one stage or menu screen: tile layers, overlays, background images, frame sets and a
 * fixed-size actor pool, all built by load from resource streams. The pool is padded with
 * nullActor so that addActor and removeActor swap slots in place, and actorsById mirrors each slot
 * by id. update ticks actors, moves the camera toward the target with an optional shake, and
 * re-sorts actors by layer when needsSort is set. The sort splits the pool at activeCount into
 * actors drawn under the HUD and actors drawn over it. draw uses scrollX and scrollY to pick the
 * visible tile ranges, then paints layers, overlays, lower actors, backgrounds, HUD, menu and
 * upper actors. draw reads backgroundIds, so it needs load to have run first.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage implements Renderable
{
    public Image[] backgroundImages;
    public Image[] stageImages;
    public Image[] decorImages;
    /**
     * Indexed by frame set id, with 100 slots; loadFrames fills them and loadImages reads them.
     */
    public FrameSet[] frameSets;
    public TileLayer[] layers;
    public TileLayer[] overlays;
    /**
     * Number of entries used in layers and overlays; draw loops on these counts rather than on the
     * array lengths.
     */
    private byte layerCount;
    private byte overlayCount;
    /**
     * Placeholder put in every free pool slot, so the pool loops compare against it instead of
     * testing for null.
     */
    public Actor nullActor;
    private GameController game;
    public Scene menu;
    public Scene hud;
    public boolean inMenu;
    /**
     * Indexed by setIndex, with 100 slots allocated on the first readActors call; indexByType
     * replaces the entry for that setIndex.
     */
    public Actor[] actorsByType;
    public Actor[] actorsById;
    /**
     * Pool kept in layer order by the sort in update; slots below activeCount are drawn under the
     * HUD and the rest over it.
     */
    public Actor[] actors;
    public int activeCount;
    /**
     * Length of the pool after readActors, counting nullActor slots; every pool loop is bounded by
     * it.
     */
    private int actorCount;
    /**
     * Parallel arrays filled by readBackground: image index, x and y for each background
     * placement.
     */
    private short[] backgroundIds;
    private short[] backgroundX;
    private short[] backgroundY;
    /**
     * Shell sort gaps built by readActors; sortLevel is the index of the largest gap the sort
     * uses.
     */
    private short[] sortStarts;
    private short sortLevel;
    boolean needsSort;
    public Graphics graphics;
    Image[] menuImages;
    /**
     * Scroll limits that update clamps against; setViewWidth shifts maxScrollX and maxScrollY when
     * the view size changes.
     */
    public short minScrollX;
    public short maxScrollX;
    public short maxScrollY;
    public short edgeWidth;
    public short edgeHeight;
    public short scrollX;
    public short scrollY;
    public short viewWidth;
    public short viewHeight;
    /**
     * Set only by setTarget; while false the camera aims at x 0.
     */
    private boolean followTarget;
    private Actor target;
    /**
     * Shake state: direction flags for each axis and the tick counter that ends the shake at 20.
     */
    private boolean shaking;
    private boolean shakeRight;
    private boolean shakeDown;
    private short shakeTicks;
    
    public Stage(final GameController game) {
        this.scrollX = 0;
        this.scrollY = 0;
        this.followTarget = false;
        this.game = game;
        this.nullActor = new EmptySprite(this);
        this.actors = new Actor[0];
        // The actor pool stays empty until readActors sizes it; frame sets are stored by id.
        this.frameSets = new FrameSet[100];
        this.needsSort = false;
    }
    
    /**
     * Uses the first nullActor slot it finds and flags a re-sort. If the pool has no free slot,
     * the call returns without storing the actor.
     */
    public final void addActor(final Actor actor) {
        for (short i = 0; i < this.actorCount; ++i) {
            if (this.actors[i] == this.nullActor) {
                this.actors[i] = actor;
                // actorsById has 200 entries, so ids must stay below 200.
                this.actorsById[actor.id] = actor;
                this.needsSort = true;
                return;
            }
        }
    }
    
    /**
     * Searches only the actors below activeCount, from the last one back. It returns the first
     * actor whose setIndex lies in minType..maxType inclusive and whose box overlaps the probe's
     * box, or null.
     */
    public final Actor findOverlap(final Actor probe, final byte minType, final byte maxType) {
        for (int i = this.activeCount - 1; i >= 0; --i) {
            if (this.actors[i] != this.nullActor) {
                if (this.actors[i].setIndex >= minType && this.actors[i].setIndex <= maxType) {
                    final Actor actor = this.actors[i];
                    if (RandomUtil.overlaps(probe.posX, probe.posY, probe.width, probe.height, actor.posX, actor.posY, actor.width, actor.height)) {
                        return actor;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * A later actor with the same setIndex replaces the earlier entry.
     */
    public final void indexByType(final Actor actor) {
        this.actorsByType[actor.setIndex] = actor;
    }
    
    /**
     * Clears both the pool slot and the actorsById entry to nullActor. needsSort is left alone, so
     * the order of the other actors is unchanged.
     */
    public final void removeActor(final Actor actor) {
        for (short index = 0; index < this.actorCount; ++index) {
            if (this.actors[index] == actor) {
                this.actorsById[this.actors[index].id] = (this.actors[index] = this.nullActor);
                return;
            }
        }
    }
    
    /**
     * Searches the whole pool, upper actors included, and returns the first actor in pool order
     * with this setIndex, or null.
     */
    public final Actor findByType(final byte type) {
        for (int i = 0; i < this.actorCount; ++i) {
            if (this.actors[i] != null && this.actors[i].setIndex == type) {
                return this.actors[i];
            }
        }
        return null;
    }
    
    @Override
    public final void update(final KeyInput keyInput) {
        // In menu mode the menu gets the keys, only the upper actors (activeCount onward) tick and
        // the camera does not move. Otherwise the HUD gets the keys and the lower actors tick.
        if (this.inMenu) {
            this.menu.onKey(keyInput);
            this.menu.onKeyReleased(keyInput);
            for (int i = this.activeCount; i < this.actorCount; ++i) {
                final Actor actor;
                // An actor is skipped only when both dirty and flipped are set. speedX and speedY
                // are added to the position every tick.
                if (!(actor = this.actors[i]).dirty || !actor.flipped) {
                    actor.updateState();
                    actor.advance();
                    actor.posX += actor.speedX;
                    actor.posY += actor.speedY;
                }
            }
        }
        else {
            if (this.hud != null) {
                this.hud.onKey(keyInput);
                this.hud.onKeyReleased(keyInput);
            }
            for (int j = 0; j < this.activeCount; ++j) {
                final Actor actor;
                if (!(actor = this.actors[j]).dirty || !actor.flipped) {
                    actor.updateState();
                    actor.advance();
                    actor.posX += actor.speedX;
                    actor.posY += actor.speedY;
                }
            }
            // Camera step: pick a goal, clamp it, add any shake, then move toward the goal.
            if (this.target != null) {
                int centerX = 0;
                if (this.followTarget) {
                    // Puts the target's center mid-view: center 300 with viewWidth 128 gives 236.
                    centerX = this.target.centerX() - (this.viewWidth >> 1);
                }
                final short wantedX = (short)centerX;
                int goalX;
                if (wantedX < this.minScrollX) {
                    goalX = this.minScrollX;
                }
                else if (wantedX > this.maxScrollX) {
                    goalX = this.maxScrollX;
                }
                else {
                    goalX = wantedX;
                }
                int goalY;
                // The vertical goal is 0 unless maxScrollY is negative, in which case it is
                // maxScrollY.
                if (0 > this.maxScrollY) {
                    goalY = this.maxScrollY;
                }
                else {
                    goalY = 0;
                }
                // Adds 3 pixels to the goal on each axis, with both directions flipping every
                // second tick. At tick 20 the shake ends and scrollY is reset to 0.
                if (this.shaking) {
                    if (this.shakeRight) {
                        goalX += 3;
                    }
                    else {
                        goalX -= 3;
                    }
                    if (this.shakeDown) {
                        goalY += 3;
                    }
                    else {
                        goalY -= 3;
                    }
                    ++this.shakeTicks;
                    if (this.shakeTicks % 2 == 0) {
                        this.shakeRight = !this.shakeRight;
                    }
                    if (this.shakeTicks % 2 == 0) {
                        this.shakeDown = !this.shakeDown;
                    }
                    if (this.shakeTicks == 20) {
                        this.shaking = false;
                        this.shakeTicks = 0;
                        this.scrollY = 0;
                    }
                }
                // Within 4 pixels of the goal the camera stops, unless a shake is running.
                final int deltaX = goalX - this.scrollX;
                final boolean nearX = Math.abs(deltaX) <= 4;
                if (this.shaking || !nearX) {
                    // The step is half the target's speedX, plus a tenth of the distance, plus 3
                    // toward the goal. speedX 4 and distance 100 give 2 + 10 + 3 = 15. Only a
                    // positive step is capped at 197.
                    int stepX = (this.target.speedX >> 1) + deltaX / 10 + ((deltaX > 0) ? 3 : -3);
                    if (stepX > 197) {
                        stepX = 197;
                    }
                    this.scrollX += stepX;
                }
                final int deltaY = goalY - this.scrollY;
                final boolean nearY = Math.abs(deltaY) <= 4;
                if (this.shaking || !nearY) {
                    // Same rule vertically, led by half the target's speedY.
                    int stepY = (this.target.speedY >> 1) + deltaY / 10 + ((deltaY > 0) ? 3 : -3);
                    if (stepY > 197) {
                        stepY = 197;
                    }
                    this.scrollY += stepY;
                }
            }
            // Final clamp, so the scroll limits hold even when there is no target or the step
            // overshoots.
            if (this.scrollX < this.minScrollX) {
                this.scrollX = this.minScrollX;
            }
            else if (this.scrollX > this.maxScrollX) {
                this.scrollX = this.maxScrollX;
            }
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
            else if (this.scrollY > this.maxScrollY) {
                this.scrollY = this.maxScrollY;
            }
        }
        if (this.needsSort) {
            // Shell sort of the actors by layer, using the precomputed gap sequence
            final short[] sortStarts = this.sortStarts;
            short level = this.sortLevel;
            while (level >= 0) {
                final short gap = sortStarts[level];
                --level;
                for (short index = gap; index < this.actorCount; ++index) {
                    final Actor actor = this.actors[index];
                    final byte layer = actor.layer;
                    short back;
                    // Insertion pass at this gap; the strict comparison stops at equal layers, so
                    // an actor never moves past one with the same layer.
                    for (back = (short)(index - gap); back >= 0 && this.actors[back].layer > layer; back -= gap) {
                        this.actors[back + gap] = this.actors[back];
                    }
                    this.actors[back + gap] = actor;
                }
            }
            // Actors above layer 60 are drawn on top of the HUD
            int index = 0;
            // activeCount becomes the index of the first actor above layer 60, or actorCount when
            // there is none.
            while (true) {
                if (index >= this.actorCount) {
                    this.activeCount = this.actorCount;
                    break;
                }
                if (this.actors[index].layer > 60) {
                    this.activeCount = index;
                    break;
                }
                ++index;
            }
            this.needsSort = false;
        }
    }
    
    @Override
    public final void draw(final Graphics graphics) {
        // Only the first Graphics passed in is stored; later calls leave the field as it is.
        if (this.graphics == null) {
            this.graphics = graphics;
        }
        // Sets the translation to exactly (-scrollX, -scrollY), whatever it was before, so
        // everything after this draws in world coordinates.
        graphics.translate(-this.scrollX - graphics.getTranslateX(), -this.scrollY - graphics.getTranslateY());
        for (int i = 0; i < this.layerCount; ++i) {
            final TileLayer tileLayer = this.layers[i];
            final int scrollX = this.scrollX;
            final int scrollY = this.scrollY;
            final int viewWidth = this.viewWidth;
            final int viewHeight = this.viewHeight;
            // Works out each layer's visible tile range. Leaving the block early marks the layer
            // invisible when it lies entirely outside the view.
            bounds: {
                int spanX = viewWidth;
                int left = scrollX;
                int width = viewWidth;
                // A layer at originX 0 simply uses the view's span, starting at scrollX.
                if (tileLayer.originX != 0) {
                    final short offsetX;
                    int visibleX;
                    // With originX 200, scrollX 120, a view of 128 and layerPixelWidth 300, the offset
                    // is 80 and 48 pixels show, starting at column 0.
                    if ((offsetX = (short)(tileLayer.originX - scrollX)) >= 0) {
                        visibleX = viewWidth + scrollX - tileLayer.originX;
                        spanX = tileLayer.layerPixelWidth;
                        left = 0;
                    }
                    else {
                        // The layer starts left of the view, so only its part right of scrollX can
                        // show, starting at column offset -offsetX.
                        visibleX = tileLayer.originX + tileLayer.layerPixelWidth - scrollX;
                        left = -offsetX;
                    }
                    if (visibleX < 0) {
                        tileLayer.visible = false;
                        break bounds;
                    }
                    width = (spanX < visibleX) ? spanX : visibleX;
                }
                // Integer division gives the tiles holding the first and last visible pixels.
                // lastCol and lastRow are clamped to the grid below; firstCol and firstRow are not.
                tileLayer.firstCol = left / tileLayer.tileWidth;
                tileLayer.lastCol = (left + width) / tileLayer.tileWidth;
                int top = scrollY;
                int height = viewHeight;
                // Same steps vertically, using originY, layerPixelHeight and viewHeight.
                if (tileLayer.originY != 0) {
                    final short offsetY;
                    int visibleY;
                    int spanY;
                    if ((offsetY = (short)(tileLayer.originY - scrollY)) >= 0) {
                        visibleY = viewHeight + scrollY - tileLayer.originY;
                        spanY = tileLayer.layerPixelHeight;
                        top = 0;
                    }
                    else {
                        spanY = viewHeight;
                        visibleY = tileLayer.originY + tileLayer.layerPixelHeight - scrollY;
                        top = -offsetY;
                    }
                    if (visibleY < 0) {
                        tileLayer.visible = false;
                        break bounds;
                    }
                    height = (spanY < visibleY) ? spanY : visibleY;
                }
                tileLayer.firstRow = top / tileLayer.tileHeight;
                tileLayer.lastRow = (top + height) / tileLayer.tileHeight;
                // Clamps the last column and row to the grid when the view reaches past the
                // layer's edge.
                if (tileLayer.lastCol >= tileLayer.totalCols) {
                    tileLayer.lastCol = tileLayer.totalCols - 1;
                }
                if (tileLayer.lastRow >= tileLayer.totalRows) {
                    tileLayer.lastRow = tileLayer.totalRows - 1;
                }
                tileLayer.visible = true;
            }
            // paint runs even for hidden layers; the visible flag set above is what TileLayer
            // receives.
            this.layers[i].paint(graphics);
        }
        // Overlays get no range computation here; load sets drawAll on each of them.
        for (int j = 0; j < this.overlayCount; ++j) {
            this.overlays[j].paint(graphics);
        }
        // With no layers and no overlays, the 128×160 screen area is filled with white.
        if (this.layerCount == 0 && this.overlayCount == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
        }
        int index;
        for (index = 0; index < this.activeCount; ++index) {
            final Actor actor;
            if ((actor = this.actors[index]).visible) {
                actor.drawFrame(graphics);
            }
        }
        // Backgrounds are drawn at scrollX + x, which pins them horizontally to the screen, while
        // y still scrolls with the world.
        final int length = this.backgroundIds.length;
        for (short background = 0; background < length; ++background) {
            final Image image = this.backgroundImages[this.backgroundIds[background]];
            final short x = this.backgroundX[background];
            final short y = this.backgroundY[background];
            graphics.drawImage(image, this.scrollX + x, y, 0);
        }
        if (this.hud != null) {
            this.hud.paint(graphics);
        }
        // A blocking menu is painted under the upper actors; a non-blocking one is painted last,
        // over everything.
        if (this.inMenu && this.menu.isBlocking()) {
            this.menu.paint(graphics);
        }
        // index continues from activeCount, so this pass draws only the upper actors.
        for (; index < this.actorCount; ++index) {
            final Actor actor;
            if ((actor = this.actors[index]).visible) {
                actor.drawFrame(graphics);
            }
        }
        if (this.inMenu && !this.menu.isBlocking()) {
            this.menu.paint(graphics);
        }
    }
    
    @Override
    public final void onStart() {
    }
    
    @Override
    public final void onStop() {
    }
    
    /**
     * Reads the menu file and then the stage file. Each gives frame ids, actors, background
     * placements and tile layers in that order; the stage file then gives the HUD. When both are
     * read, the stage's backgrounds and layers replace the menu's, while actors add up because
     * readActors grows the pool.
     */
    public final void load(final String stagePath, final String menuPath, final String stageFramesPath, final String menuFramesPath, final String[] stageImagePaths, final String[] menuImagePaths, final String decorImagePath, final String backgroundImagePath) throws IOException {
        try {
            short[] backgroundTiles = null;
            short[] layerTiles = null;
            if (menuPath != null) {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(menuPath));
                // Menu frame sets are flagged menuSet and stage sets are not; loadImages later
                // separates them by this flag.
                this.loadFrames(menuFramesPath, readIndexList(dataInputStream), true);
                this.readActors(dataInputStream, true);
                backgroundTiles = this.readBackground(dataInputStream);
                layerTiles = this.readLayers(dataInputStream);
                this.menu = this.game.createMenu();
                dataInputStream.close();
            }
            if (stagePath != null) {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(stagePath));
                this.loadFrames(stageFramesPath, readIndexList(dataInputStream), false);
                this.readActors(dataInputStream, false);
                backgroundTiles = this.readBackground(dataInputStream);
                layerTiles = this.readLayers(dataInputStream);
                this.hud = this.game.readHud(dataInputStream);
                dataInputStream.close();
            }
            // Tile and background image ids come from whichever file was read last.
            if (backgroundTiles.length != 0) {
                this.backgroundImages = RandomUtil.loadImages(backgroundImagePath, backgroundTiles)[0];
            }
            if (layerTiles.length != 0) {
                this.decorImages = RandomUtil.loadImages(decorImagePath, layerTiles)[0];
            }
            // Menu frame sets and stage frame sets load into separate image arrays, picked by
            // their menuSet flag.
            this.loadImages(menuImagePaths, true);
            this.loadImages(stageImagePaths, false);
            if (this.menu != null) {
                this.menu.onEnter();
            }
            if (this.hud != null) {
                this.hud.onEnter();
            }
            try {
                // Makes overlays paint in full, since draw computes no visible range for them; any
                // exception here is ignored.
                if (this.overlays != null) {
                    for (byte overlay = 0; overlay < this.overlayCount; ++overlay) {
                        this.overlays[overlay].drawAll = true;
                    }
                }
            }
            catch (Exception ex) {}
        }
        catch (Throwable thrown) {
            // The failure propagates unchanged, checked IOException included.
            throw rethrow(thrown);
        }
    }
    
    /**
     * Reads a count byte, then that many one-byte ids. Each id is a signed byte (-128..127). A
     * count of 0 returns null, which loadFrames treats as nothing to load.
     */
    private static short[] readIndexList(final DataInputStream dataInputStream) {
        try {
            final byte count;
            if ((count = dataInputStream.readByte()) == 0) {
                return null;
            }
            final short[] array = new short[count];
            for (byte index = 0; index < count; ++index) {
                array[index] = (short)dataInputStream.readByte();
            }
            return array;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Walks the frames file one record at a time, each starting with a short id. A requested id is
     * parsed into a FrameSet; any other record is skipped by its short length. Progress advances
     * once per call, even when ids is null.
     */
    private final void loadFrames(final String path, final short[] ids, final boolean menuSet) {
        try {
            GameController.addProgress100();
            if (ids == null) {
                return;
            }
            final int length = ids.length;
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            final FrameSet[] sets = new FrameSet[length];
            byte found = 0;
            // found counts matched records. If a requested id never appears, readShort hits the
            // end of the stream and throws EOFException.
            while (found < length) {
                final short id = dataInputStream.readShort();
                byte index;
                for (index = 0; index < length; ++index) {
                    if (ids[index] == id) {
                        dataInputStream.readShort();
                        ++found;
                        break;
                    }
                }
                if (index == length) {
                    dataInputStream.skip(dataInputStream.readShort());
                }
                else {
                    // Set header: animation count and type. Each animation then gives its slot,
                    // frame count, byte pairs that are read and discarded, width, height and
                    // per-frame part lists.
                    final byte animationCount = dataInputStream.readByte();
                    final byte setType = dataInputStream.readByte();
                    final FrameSet set = new FrameSet(this, ids[index], setType, menuSet);
                    for (byte animationIndex = 0; animationIndex < animationCount; ++animationIndex) {
                        final byte animation = dataInputStream.readByte();
                        final byte frameCount = dataInputStream.readByte();
                        final byte pairCount = dataInputStream.readByte();
                        for (int pair = 0; pair < pairCount; ++pair) {
                            dataInputStream.readByte();
                            dataInputStream.readByte();
                        }
                        set.widths[animation] = dataInputStream.readShort();
                        set.heights[animation] = dataInputStream.readShort();
                        set.frames[animation] = new byte[frameCount];
                        final byte[][] frameData = new byte[frameCount][];
                        for (byte frame = 0; frame < frameCount; ++frame) {
                            set.frames[animation][frame] = dataInputStream.readByte();
                            final byte partCount = dataInputStream.readByte();
                            final byte[] parts = new byte[partCount << 2];
                            // Each part is packed as image id (two bytes) followed by x and y offsets
                            for (byte part = 0; part < partCount; ++part) {
                                final short image = dataInputStream.readShort();
                                final byte offsetX = dataInputStream.readByte();
                                final byte offsetY = dataInputStream.readByte();
                                // Each part takes 4 bytes, so part 2 uses bytes 8 to 11.
                                final int base = part << 2;
                                // The image id is split high byte first; loadImages rebuilds it in
                                // the same order.
                                parts[base] = (byte)(image >> 8);
                                parts[base + 1] = (byte)image;
                                parts[base + 2] = offsetX;
                                parts[base + 3] = offsetY;
                            }
                            frameData[frame] = parts;
                        }
                        set.frameData[animation] = frameData;
                    }
                    sets[index] = set;
                }
            }
            dataInputStream.close();
            // Sets are published into frameSets by their id, which indexes the 100 slots.
            for (final FrameSet set : sets) {
                this.frameSets[set.id] = set;
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Grows the pool, rebuilds the sort gaps for the new size, then hands actorTotal + extraTotal
     * records to GameController. A later needsSort orders the new actors.
     */
    private void readActors(final DataInputStream dataInputStream, final boolean menuActors) {
        try {
            final short actorTotal = dataInputStream.readShort();
            final short extraTotal = dataInputStream.readShort();
            int size = actorTotal + 100;
            // On the first call the pool gets 100 spare slots beyond actorTotal, and actorsByType
            // (100) and actorsById (200) are created.
            if (this.actors.length == 0) {
                this.actors = new Actor[size];
                this.actorsByType = new Actor[100];
                this.actorsById = new Actor[200];
                for (int i = 0; i < size; ++i) {
                    this.actors[i] = this.nullActor;
                }
            }
            else {
                // Later calls keep the existing actors in their slots and add actorTotal new
                // nullActor slots after them.
                final Actor[] actors = this.actors;
                size = actorTotal + actors.length;
                this.actors = new Actor[size];
                System.arraycopy(actors, 0, this.actors, 0, actors.length);
                for (int j = actors.length; j < size; ++j) {
                    this.actors[j] = this.nullActor;
                }
            }
            this.actorCount = size;
            this.sortStarts = new short[size >> 2];
            // Gap sequence for the shell sort in update
            final short[] gaps = this.sortStarts;
            // The terms alternate between two formulas and begin 1, 5, 19, 41. Generation stops at
            // the first gap whose triple reaches size. For size 100 it stops at 41, so sortLevel 2
            // makes update sort with gaps 19, 5 and 1.
            short squareTerm = 1;
            short sixTerm = 1;
            short power = 1;
            short level = -1;
            do {
                final short previous = level;
                ++level;
                if (previous % 2 == 0) {
                    gaps[level] = (short)((power << 3) - sixTerm * 6 + 1);
                }
                else {
                    gaps[level] = (short)(power * 9 - squareTerm * 9 + 1);
                    sixTerm <<= 1;
                    squareTerm *= (short)(squareTerm << 1);
                }
                power <<= 1;
            } while (3 * gaps[level] < size);
            // Starts one below the gap that ended the loop; it stays 0 when only gap 1 was made.
            this.sortLevel = (short)((level > 0) ? (level - 1) : 0);
            final int readCount = actorTotal + extraTotal;
            if (menuActors) {
                for (short n = 0; n < readCount; ++n) {
                    this.game.readMenuActor(dataInputStream);
                }
            }
            else {
                for (short n = 0; n < readCount; ++n) {
                    this.game.readStageActor(dataInputStream);
                }
            }
            this.needsSort = true;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Returns the layer's own grid, indexed by row and then column, so writes to it change the
     * stage.
     */
    public final byte[][] getLayerData(final byte layer) {
        return this.layers[layer].tiles;
    }
    
    /**
     * Reads the layer and overlay counts and both sets of layers, marking each positive tile
     * value. It returns the marked values from 1 to 127 in ascending order for loading decor
     * images.
     */
    private short[] readLayers(final DataInputStream dataInputStream) {
        try {
            final boolean[] usedTiles = new boolean[128];
            this.layerCount = dataInputStream.readByte();
            this.overlayCount = dataInputStream.readByte();
            this.layers = this.readTileLayers(dataInputStream, this.layerCount, usedTiles);
            this.overlays = this.readTileLayers(dataInputStream, this.overlayCount, usedTiles);
            usedTiles[0] = false;
            int used = 0;
            for (short tile = 0; tile < 128; ++tile) {
                if (usedTiles[tile]) {
                    ++used;
                }
            }
            final short[] tiles = new short[used];
            int next = 0;
            for (short tile = 0; tile < 128; ++tile) {
                if (usedTiles[tile]) {
                    tiles[next++] = tile;
                }
            }
            return tiles;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Each record holds origin x and y, columns, rows, tile width and tile height as shorts, then
     * rows × columns tile bytes row by row. Only positive bytes are marked in usedTiles, so a
     * negative byte never indexes it.
     */
    private TileLayer[] readTileLayers(final DataInputStream dataInputStream, final byte count, final boolean[] usedTiles) {
        try {
            final TileLayer[] tileLayers = new TileLayer[count];
            for (int i = 0; i < count; ++i) {
                final short x = dataInputStream.readShort();
                final short y = dataInputStream.readShort();
                final short columns = dataInputStream.readShort();
                final short rows = dataInputStream.readShort();
                final short tileWidth = dataInputStream.readShort();
                final short tileHeight = dataInputStream.readShort();
                final byte[][] tiles = new byte[rows][columns];
                for (short row = 0; row < rows; ++row) {
                    for (short column = 0; column < columns; ++column) {
                        final byte tile = dataInputStream.readByte();
                        tiles[row][column] = tile;
                    }
                }
                for (short row = 0; row < rows; ++row) {
                    for (short column = 0; column < columns; ++column) {
                        final byte tile;
                        if ((tile = tiles[row][column]) > 0) {
                            usedTiles[tile] = true;
                        }
                    }
                }
                tileLayers[i] = new TileLayer(this, x, y, columns, rows, tileWidth, tileHeight, tiles);
            }
            return tileLayers;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Collects each distinct image id used by frame sets with this menuSet flag, in first-seen
     * order and up to 1000, then loads them.
     */
    private final void loadImages(final String[] paths, final boolean menuSet) {
        if (paths == null) {
            return;
        }
        final short[] imageIds = new short[1000];
        short imageCount = 0;
        final int length = this.frameSets.length;
        for (int i = 0; i < length; ++i) {
            if (this.frameSets[i] != null && this.frameSets[i].menuSet == menuSet) {
                final FrameSet set;
                final int animationCount = (set = this.frameSets[i]).frameData.length;
                for (int animation = 0; animation < animationCount; ++animation) {
                    if (set.frameData[animation] != null) {
                        final int frameCount = set.frames[animation].length;
                        for (byte frame = 0; frame < frameCount; ++frame) {
                            // Progress advances once per frame, whether or not its images were
                            // already seen.
                            GameController.addProgress10();
                            final byte[] parts;
                            final int partCount = (parts = set.frameData[animation][frame]).length / 4;
                            for (byte part = 0; part < partCount; ++part) {
                                final int base = part << 2;
                                // The low byte is masked so its sign cannot reach the high byte:
                                // bytes 0x01 and 0x90 give 400.
                                final short imageId = (short)(parts[base] << 8 | (parts[base + 1] & 0xFF));
                                boolean known = false;
                                // Linear search keeps the ids unique in first-seen order.
                                for (int k = 0; k < imageCount; ++k) {
                                    if (imageId == imageIds[k]) {
                                        known = true;
                                        break;
                                    }
                                }
                                if (!known) {
                                    imageIds[imageCount] = imageId;
                                    ++imageCount;
                                }
                            }
                        }
                    }
                }
            }
        }
        final Image[][] loadImages = RandomUtil.loadImages(paths, RandomUtil.copyShorts(imageIds, 0, imageCount, 1000));
        // Only the first image array of the result is kept, in menuImages or stageImages.
        if (menuSet) {
            this.menuImages = loadImages[0];
            return;
        }
        this.stageImages = loadImages[0];
    }
    
    /**
     * Reads a count, then (id, x, y) triples into the parallel background arrays used by draw. It
     * returns the ids together with the largest id seen, for loading background images.
     */
    private short[] readBackground(final DataInputStream dataInputStream) {
        try {
            final short count;
            final short[] ids = new short[count = dataInputStream.readShort()];
            final short[] xs = new short[count];
            final short[] ys = new short[count];
            short maxId = 0;
            for (short index = 0; index < count; ++index) {
                final short id = dataInputStream.readShort();
                final short x = dataInputStream.readShort();
                final short y = dataInputStream.readShort();
                if (id > maxId) {
                    maxId = id;
                }
                ids[index] = id;
                xs[index] = x;
                ys[index] = y;
            }
            this.backgroundIds = new short[count];
            System.arraycopy(ids, 0, this.backgroundIds, 0, count);
            this.backgroundX = new short[count];
            System.arraycopy(xs, 0, this.backgroundX, 0, count);
            this.backgroundY = new short[count];
            System.arraycopy(ys, 0, this.backgroundY, 0, count);
            return RandomUtil.copyShorts(this.backgroundIds, 0, count, maxId);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Keeps the far scroll edge in the same place when the view changes size: widening the view by
     * 8 lowers maxScrollX by 8. The height is always set to 160.
     */
    public final void setViewWidth(final short width) {
        this.maxScrollX += this.viewWidth - width;
        this.maxScrollY += this.viewHeight - 160;
        this.viewWidth = width;
        this.viewHeight = 160;
    }
    
    /**
     * Turns on following; update steers the camera only while a target is set.
     */
    public final void setTarget(final Actor target) {
        this.target = target;
        this.followTarget = true;
    }
    
    /**
     * Restarts a 20-tick shake from tick 0; it takes effect only while a target is set.
     */
    public final void startShake() {
        this.shaking = true;
        this.shakeTicks = 0;
    }
    
    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so callers need no throws clause.
        // The RuntimeException return type lets them write throw rethrow(...).
        throw (T) thrown;
    }
}
