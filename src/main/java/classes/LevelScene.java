/*
 * Runs one shooting level. The player moves the selected actor within fixed bounds and fires
 * Slider shots. Enemies enter from the left, drawn from a per-difficulty wave table, and a boss
 * appears at intervals, stops and fires projectiles. Actors report leaving, hits and damage
 * through onMessage, which updates counters and the hitMarks list. onKeyReleased advances every
 * timer once per call. endLevel sets state 1 and notifies the stage menu, after which input,
 * drawing and updates stop. onEnter must run before onKey, because it assigns the selected actor.
 */
package classes;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelScene implements Scene {
    private final byte[] speedsByKind;
    /**
     * Stage taken from GameController at construction. It supplies actor templates by type and id,
     * scroll bounds, and the menu that receives this scene's events.
     */
    private final Stage board;
    private final byte difficulty;
    /**
     * The player-controlled actor, actorsById[1], assigned in onEnter. onKey dereferences it, so
     * onEnter has to come first.
     */
    private Actor selected;
    /**
     * Bound passed to RandomUtil.nextInt when placing enemies and bosses vertically, so it narrows
     * their spawn band as difficulty rises.
     */
    private final short spawnSpread;
    private byte[][] waveTable;
    private final byte sinkTarget;
    /**
     * Shot limit. It caps firing in onKey and is compared with shotsFired when a hit message
     * arrives.
     */
    private final short maxShots;
    /**
     * Updates left until the next spawn attempt. It starts at 40 and is refilled from
     * RandomUtil.randomRange(30, 40).
     */
    private byte spawnTimer;
    /**
     * Updates left until the next boss. It counts only while no boss is active, so the first boss
     * comes after 200 updates.
     */
    private short bossTimer;
    /**
     * Starts at 100 and drops by 5 per message 111. The 20th such message brings it to 0, and the
     * next update then ends the level; it also sets the width of the green bar in paint.
     */
    private byte money;
    /**
     * Border flash: flashing lasts flashTimer (40) updates and flashOn flips every flashBlink (4)
     * updates, giving ten colour changes per flash.
     */
    private boolean flashing;
    private byte flashTimer;
    private byte flashBlink;
    private boolean flashOn;
    /**
     * Bullets drawn on damaged creatures, each tagged in soundData[0] with its creature's id so
     * they can follow it and be removed when it leaves or sinks.
     */
    private Vector hitMarks;
    private short shotsFired;
    /**
     * Regular enemies on the board. Spawning is skipped while this is 2 or more, and it drops on
     * message 77 or when an enemy sinks.
     */
    private byte activeEnemies;
    private byte sunkCount;
    /**
     * Set only at difficulty 0, so the first update sends the menu message 5 with payload 32,
     * once.
     */
    private boolean firstFrame;
    /**
     * Updates left before another shot is allowed while shotCooling is set.
     */
    private byte cooldownTimer;
    private boolean shotCooling;
    private byte attackTimer;
    /**
     * False while the current boss is still moving in; true once bossCountdown has stopped it and
     * attackTimer drives its shots.
     */
    private boolean bossSpawned;
    /**
     * The current boss, null when none. Message 55 compares against it by reference to tell the
     * boss from regular enemies.
     */
    private Creature bossUnit;
    private boolean bossActive;
    /**
     * Updates a new boss keeps moving: randomRange(30, 50) when entering from the left,
     * randomRange(20, 40) from the right.
     */
    private short bossCountdown;
    /**
     * Source of the ids given to spawned enemies and bosses. It is bumped before use and reset to
     * 10 after passing 50, so from 10 the values run 11, 12, ..., 51, 10, 11 and so on.
     */
    private byte unitIdCounter;
    /**
     * 0 while playing, 1 after endLevel.
     */
    private byte state;

    /**
     * Reads the stage and chapter from GameController.instance, so both must be set beforehand.
     * difficulty is chapter - 1 and indexes waveTable's five rows, so chapters 1 to 5 are the
     * usable range.
     */
    public LevelScene(DataInputStream dataInputStream) {
        // Indexed by a creature's getKind(). Gives the speedX an enemy spawns with and the size of
        // the boss's starting speedX.
        this.speedsByKind = new byte[]{0, 3, 3, 2, 2};
        this.selected = null;
        // One row per difficulty (chapter - 1, so 0..4). Column 0 times 10 gives maxShots,
        // column 2 gives sinkTarget, and columns 3..6 hold the units left per enemy type,
        // decremented as units are destroyed. The array is built fresh for each scene, so those
        // decrements never carry into the next level.
        this.waveTable = new byte[][]{new byte[]{8, 12, 15, 5, 5, 5, 5}, new byte[]{10, 15, 20, 5, 10, 10, 5}, new byte[]{12, 18, 25, 10, 15, 10, 5}, new byte[]{14, 21, 30, 10, 20, 15, 5}, new byte[]{16, 24, 35, 20, 20, 15, 0}};
        this.spawnTimer = (byte) 40;
        this.bossTimer = (short) 200;
        this.money = (byte) 100;
        this.flashing = false;
        this.flashTimer = (byte) 40;
        this.flashBlink = (byte) 4;
        this.flashOn = true;
        this.hitMarks = new Vector(9);
        this.shotsFired = (byte) 0;
        this.activeEnemies = (byte) 0;
        this.sunkCount = (byte) 0;
        this.cooldownTimer = (byte) 10;
        this.shotCooling = false;
        this.attackTimer = (byte) 10;
        this.bossSpawned = false;
        this.bossUnit = null;
        this.bossActive = false;
        this.bossCountdown = (short) 0;
        this.unitIdCounter = (byte) 10;
        this.state = (byte) 0;
        this.board = GameController.instance.level;
        this.difficulty = (byte) (GameController.instance.chapter - 1);
        try {
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
        } catch (Exception e) {
        }
        // Difficulty 0 gives sinkTarget 15, maxShots 80 and spawnSpread 44. Difficulty 4 gives
        // 35, 160 and 24.
        this.sinkTarget = this.waveTable[this.difficulty][2];
        this.maxShots = (short) (this.waveTable[this.difficulty][0] * 10);
        this.spawnSpread = (short) (44 - (this.difficulty * 5));
    }

    public final void onEnter() {
        // Fixes the board at 180x163 with a 128-wide view, so maxScrollX is 180 - 128 = 52, and
        // the view starts at 24.
        this.board.minScrollX = (short) 0;
        this.board.edgeWidth = (short) 180;
        this.board.edgeHeight = (short) 163;
        this.board.setViewWidth((short) 128);
        this.board.maxScrollX = (short) (this.board.edgeWidth - this.board.viewWidth);
        this.board.maxScrollY = (short) (this.board.edgeHeight - this.board.viewHeight);
        this.board.scrollX = (short) 24;
        this.selected = this.board.actorsById[1];
        // Subtraction binds before the shift, so this halves the free space: edgeWidth 180 and
        // width 20 give posX 80.
        this.selected.posX = (short) (this.board.edgeWidth - this.selected.width >> 1);
        this.selected.posY = (short) (160 - this.selected.height >> 1);
        this.board.setTarget(this.selected);
        if (this.difficulty == 0) {
            this.firstFrame = true;
        } else {
            this.firstFrame = false;
        }
    }

    public final boolean isBlocking() {
        return false;
    }

    public final void onKey(KeyInput keyInput) {
        if (this.state != (byte) 0) {
            return;
        }
        // One action per call, in the order left, right, up, down, fire, soft key 2. Every branch
        // returns, so a held direction blocks firing in the same call. Moves are 6 px and are
        // refused at the bounds rather than clamped: x stops once posX is 12 or less, or edgeWidth
        // - 18 (162) or more; y stops once posY is 52 or less, or 100 or more.
        if (keyInput.leftPressed()) {
            if (this.selected.posX > 12) {
                this.selected.posX = (short) (this.selected.posX - 6);
                return;
            }
            return;
        }
        if (keyInput.rightPressed()) {
            if (this.selected.posX < this.board.edgeWidth - 18) {
                this.selected.posX = (short) (this.selected.posX + 6);
                return;
            }
            return;
        }
        if (keyInput.upPressed()) {
            if (this.selected.posY > 52) {
                this.selected.posY = (short) (this.selected.posY - 6);
                return;
            }
            return;
        }
        if (keyInput.downPressed()) {
            if (this.selected.posY < 100) {
                this.selected.posY = (short) (this.selected.posY + 6);
                return;
            }
            return;
        }
        // Fire counts only on the call where fireTicks() is 0, a fresh press. Otherwise a fresh
        // press of soft key 2 sends event 3 to the menu.
        if (!keyInput.firePressed() || keyInput.fireTicks() != 0) {
            if (keyInput.softPressed[2] && keyInput.softTicks[2] == 0) {
                sendEvent((byte) 3);
                return;
            }
            return;
        }
        // Each accepted shot counts toward maxShots and starts a 10-update cooldown. Shots stop
        // once the target is reached.
        if (!this.shotCooling && this.shotsFired < this.maxShots) {
            this.shotCooling = true;
            this.shotsFired = (short) (this.shotsFired + 1);
            // The shot copies setIndex and layer from the type-24 template. It is given 64 +
            // scrollX, the middle of the 128-px view, and the player's centre.
            Slider slider = (Slider) this.board.actorsByType[24];
            short s = (short) (64 + this.board.scrollX);
            short centerX = this.selected.centerX();
            short s2 = (short) (this.selected.posY + (this.selected.height >> 1));
            Slider slider3 = new Slider(slider.setIndex, s, centerX, s2, slider.layer);
            slider3.setState((byte) 0);
            GameController.instance.level.addActor(slider3);
            return;
        }
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn after the level ends or while the stage shows its menu. Every x is
        // offset by scrollX so the overlay stays fixed on screen as the view scrolls.
        if (this.state != (byte) 0 || GameController.instance.level.inMenu) {
            return;
        }
        short s = GameController.instance.level.scrollX;
        if (this.flashing) {
            // Four 3-px strips form a frame from x scrollX+3 to scrollX+123 and y 19 to 139, red
            // (0xFF0000) when flashOn and white otherwise.
            graphics.setColor(this.flashOn ? 16711680 : 16777215);
            graphics.fillRect(s + 3, 19, 123 - 3, 3);
            graphics.fillRect(s + 3 + 120 - 3, 19, 3, 120);
            graphics.fillRect(s + 3, 136, 123 - 3, 3);
            graphics.fillRect(s + 3, 19, 3, 120);
        }
        graphics.setColor(65280);
        // Money bar of up to 39 px: money 100 gives 39, and money 50 gives 19 after integer
        // division.
        graphics.fillRect(s + 45, 36 - 5, (39 * this.money) / 100, 3);
        // These show the shots remaining before maxShots and the ships still to sink before
        // sinkTarget.
        GameController.instance.font.drawText(graphics, this.board.scrollX + 43, 142, new StringBuffer().append("x").append(this.maxShots - this.shotsFired).toString());
        GameController.instance.font.drawText(graphics, this.board.scrollX + 100, 142, new StringBuffer().append("x").append(this.sinkTarget - this.sunkCount).toString());
    }

    public final void onMessage(byte b, Actor actor, Object obj) {
        // Message 77 takes one enemy off the active count and removes every hitMark tagged with its
        // id.
        if (b == 77) {
            this.activeEnemies = (byte) (this.activeEnemies - 1);
            Creature creature = (Creature) actor;
            short s = creature.id;
            // A new list is built rather than removing in place, so the indexes stay valid while
            // the loop walks the old one.
            Vector vector = new Vector(9);
            int size = this.hitMarks.size();
            for (byte b2 = 0; b2 < size; b2 = (byte) (b2 + 1)) {
                Bullet hitMark = (Bullet) this.hitMarks.elementAt(b2);
                if (s == hitMark.soundData[0]) {
                    this.board.removeActor(hitMark);
                } else {
                    vector.addElement(hitMark);
                }
            }
            this.hitMarks = vector;
        } else if (b == 111) {
            this.money = (byte) (this.money - 5);
            this.flashing = true;
            this.flashOn = true;
            GameController.vibrate();
        } else if (b == 55) {
            if (actor == null) {
                // With no actor, the payload is a short[] {x, y}. A type-9 bullet is centred on x
                // at that y and given speedY 2.
                short[] sArr = (short[]) obj;
                Bullet spawn = (Bullet) this.board.actorsByType[9].spawn((short) 0, (short) 0, (byte) 0);
                spawn.posX = (short) (sArr[0] - (spawn.width >> 1));
                spawn.posY = sArr[1];
                spawn.active = true;
                spawn.speedY = 2;
            } else {
                Creature creature = (Creature) actor;
                // Each hit adds to hitCount and bursts two type-11 actors at the creature's
                // centre.
                creature.hitCount = (byte) (creature.hitCount + 1);
                this.board.actorsByType[11].spawn((short) (creature.posX + (creature.width >> 1)), (short) (creature.posY + (creature.height >> 1)), (byte) 0);
                this.board.actorsByType[11].spawn((short) (creature.posX + (creature.width >> 1)), (short) (creature.posY + (creature.height >> 1)), (byte) 0);
                if (creature.isSunk()) {
                    // Destroying the boss frees the boss slot without touching activeEnemies,
                    // sunkCount or the wave table.
                    if (creature == this.bossUnit) {
                        this.bossActive = false;
                        this.bossUnit = null;
                    } else {
                        this.activeEnemies = (byte) (this.activeEnemies - 1);
                        // Every destroyed non-boss creature adds to sunkCount.
                        this.sunkCount = (byte) (this.sunkCount + 1);
                        // Lowers the unit count in the column at the creature's setIndex. The
                        // spawn loop in onKeyReleased reads these counts to skip exhausted types.
                        this.waveTable[this.difficulty][creature.setIndex] = (byte) (this.waveTable[this.difficulty][creature.setIndex] - 1);
                    }
                    short s2 = creature.id;
                    Vector vector2 = new Vector(8);
                    int size2 = this.hitMarks.size();
                    for (byte b3 = 0; b3 < size2; b3 = (byte) (b3 + 1)) {
                        Bullet hitMark = (Bullet) this.hitMarks.elementAt(b3);
                        if (s2 == hitMark.soundData[0]) {
                            this.board.removeActor(hitMark);
                        } else {
                            vector2.addElement(hitMark);
                        }
                    }
                    this.hitMarks = vector2;
                    // On a sink the board shakes and getKind() pairs of bullets are dropped. Each
                    // type-8 bullet steps right by half its width per index, so width 16 and kind
                    // 3 give offsets 0, 8 and 16. Each type-9 bullet sits centred at the bottom of
                    // its type-8 partner with speedY 2.
                    this.board.startShake();
                    byte kind = creature.getKind();
                    for (byte b4 = 0; b4 < kind; b4 = (byte) (b4 + 1)) {
                        Bullet spawn2 = (Bullet) this.board.actorsByType[8].spawn((short) 0, (short) 0, (byte) 0);
                        spawn2.posX = (short) (creature.posX + (spawn2.width >> 1) * b4);
                        spawn2.posY = (short) (creature.posY + (creature.height - spawn2.height >> 1));
                        spawn2.layer = (byte) (creature.layer + 2);
                        spawn2.active = true;
                        spawn2.fromPlayer = false;
                        Bullet spawn3 = (Bullet) this.board.actorsByType[9].spawn((short) 0, (short) 0, (byte) 0);
                        spawn3.posX = (short) (spawn2.posX + (spawn2.width - spawn3.width >> 1));
                        spawn3.posY = (short) (spawn2.posY + spawn2.height - spawn3.height);
                        spawn3.active = true;
                        spawn3.speedY = 2;
                    }
                    // Removed only after its position has been used to place the debris above.
                    this.board.removeActor(creature);
                } else {
                    if (creature.isSunk()) {
                        return;
                    }
                    int kind2 = creature.getKind();
                    // The hitMark marks the hit slice, with the creature split into getKind()
                    // slices. For example, width 48 with kind 3 puts the second hit 16 px in.
                    Bullet hitMark = (Bullet) this.board.actorsByType[12].spawn((short) (creature.posX + ((creature.width / kind2) * (creature.hitCount - 1))), (short) ((creature.posY + (creature.height >> 1)) - 7), (byte) 0);
                    hitMark.layer = (byte) (creature.layer + 1);
                    // Each non-fatal hit lowers speedX by one, never below 1, and hitMarks tagged
                    // with this creature copy it.
                    if (creature.speedX > 1) {
                        creature.speedX = (byte) (creature.speedX - 1);
                    }
                    updateHitMarks(creature);
                    hitMark.speedX = creature.speedX;
                    // Tagged with the creature's id so messages 77 and 55 and updateHitMarks
                    // can find it.
                    hitMark.soundData = new byte[]{(byte) creature.id};
                    this.hitMarks.addElement(hitMark);
                }
            }
            // Sinking is checked first, so reaching sinkTarget wins over running out of shots on
            // the same message.
            if (this.sunkCount >= this.sinkTarget) {
                endLevel(false, (byte) 0);
            } else if (this.shotsFired >= this.maxShots) {
                endLevel(true, (byte) 1);
            }
            GameController.vibrate();
        } else if (b == 33) {
            // options[2] is compared with the current chapter, and options[3..5] flag subChapters
            // 1 to 3. Only a chapter above options[2] records anything. Once all three flags are
            // 1, options[2] advances, the flags clear and enterBabe runs in place of the level
            // select; pendingIntro is set when options[2] reaches 5.
            if (GameController.instance.chapter > GameController.options[2]) {
                GameController.options[2 + GameController.instance.subChapter] = 1;
                if (GameController.options[3] == 1 && GameController.options[4] == 1 && GameController.options[5] == 1) {
                    GameController.options[2]++;
                    GameController.options[3] = 0;
                    GameController.options[4] = 0;
                    GameController.options[5] = 0;
                    if (GameController.options[2] == 5) {
                        GameController.pendingIntro = true;
                    }
                    GameController.playMusic(true);
                    GameController.instance.enterBabe(GameController.options[2]);
                    return;
                }
            }
            GameController.playMusic(true);
            GameController.instance.enterLevelSelect();
        } else if (b == 44) {
            sendEvent((byte) 2);
        }
    }

    /**
     * Copies the creature's speedX to every hitMark tagged with its id.
     */
    private void updateHitMarks(Creature creature) {
        short s = creature.id;
        int size = this.hitMarks.size();
        for (byte b = 0; b < size; b = (byte) (b + 1)) {
            Bullet hitMark = (Bullet) this.hitMarks.elementAt(b);
            Actor actor = hitMark;
            if (s == hitMark.soundData[0]) {
                actor.speedX = creature.speedX;
            }
        }
    }

    /**
     * Forwards code b to the stage's menu as message 3 with a Byte payload. This scene uses 2 for
     * message 44 and 3 for soft key 2.
     */
    private static void sendEvent(byte b) {
        GameController.instance.level.menu.onMessage((byte) 3, null, new Byte(b));
    }

    // Depth layer from the creature's bottom edge, capped at 50.
    private static byte calcLayer(Creature creature) {
        // The result is the bottom edge minus 48: bottom 80 gives 32, while bottom 100 gives 52,
        // capped to 50. Creatures lower on the board therefore get higher layer values.
        int i = 88 - (creature.posY + creature.height);
        byte b = (byte) (40 - i);
        if (b > 50) {
            b = (byte) 50;
        }
        return b;
    }

    /**
     * Acts as the scene's per-update step. Shot cooldown, the first-update message, the money
     * check, enemy spawning, the boss cycle and the flash advance here, in that order. A money
     * loss returns before the later steps.
     */
    public final void onKeyReleased(KeyInput keyInput) {
        if (this.state != (byte) 0) {
            return;
        }
        // The assignment inside the condition decrements only while shotCooling is set. After 10
        // such calls firing is allowed again and the timer refills.
        if (this.shotCooling && (this.cooldownTimer = (byte) (this.cooldownTimer - 1)) == 0) {
            this.shotCooling = false;
            this.cooldownTimer = (byte) 10;
        }
        if (this.firstFrame) {
            this.firstFrame = false;
            GameController.instance.level.menu.onMessage((byte) 5, null, new Byte((byte) 32));
        }
        // Money at 0 or below ends the level as a loss with reason 2.
        if (this.money <= 0) {
            endLevel(true, (byte) 2);
            return;
        }
        this.spawnTimer = (byte) (this.spawnTimer - 1);
        if (this.spawnTimer == 0) {
            // The timer refills even when spawning is then skipped because two enemies are active,
            // so the next attempt waits a full interval.
            this.spawnTimer = (byte) RandomUtil.randomRange(30, 40);
            if (this.activeEnemies >= 2) {
                return;
            }
            this.activeEnemies = (byte) (this.activeEnemies + 1);
            // Pick a random enemy type that still has units left, wrapping from 6 back to 3
            byte type = (byte) RandomUtil.randomRange(3, 6);
            // At difficulty 4, column 6 holds 0, so a draw of 6 wraps to type 3 and type 6 never
            // appears.
            while (this.waveTable[this.difficulty][type] <= 0) {
                type = (byte) (type + 1 > 6 ? 3 : type + 1);
            }
            byte b2 = this.unitIdCounter;
            this.unitIdCounter = (byte) (b2 + 1);
            if (b2 > 50) {
                this.unitIdCounter = (byte) 10;
            }
            // Enemies enter just off the left edge, with their centre y at 56 plus
            // RandomUtil.nextInt(spawnSpread).
            Creature spawn = (Creature) this.board.actorsByType[type].spawn((short) 0, (short) 0, this.unitIdCounter);
            spawn.setState((byte) 1);
            byte kind = spawn.getKind();
            // speedX is drawn between speedsByKind[kind] - 1 and speedsByKind[kind].
            spawn.speedX = (byte) RandomUtil.randomRange(this.speedsByKind[kind] - 1, this.speedsByKind[kind]);
            spawn.posX = (short) (0 - spawn.width);
            spawn.posY = (short) ((56 + (spawn.height >> 1) + RandomUtil.nextInt(this.spawnSpread)) - spawn.height);
            spawn.setLayer(calcLayer(spawn));
        }
        // bossTimer runs only while no boss is active. A new boss moves until bossCountdown
        // expires, then stops (speedX 0) and fires a type-21 projectile whenever attackTimer runs
        // out.
        if (this.bossActive) {
            if (this.bossSpawned) {
                this.attackTimer = (byte) (this.attackTimer - 1);
                if (this.attackTimer == 0) {
                    this.attackTimer = (byte) RandomUtil.randomRange(40, 20);
                    short s = (short) (this.bossUnit.posX + (this.bossUnit.width >> 1));
                    short s2 = (short) (this.bossUnit.posY + (this.bossUnit.height >> 1));
                    // The projectile starts at the boss's centre, moving up with the negated
                    // randomRange(1, 2) as speedY and randomRange(-1, 1) as speedX. A type-24
                    // Slider is also spawned at the same centre.
                    Bullet spawn2 = (Bullet) this.board.actorsByType[21].spawn((short) 0, (short) 0, (byte) 0);
                    spawn2.posX = s;
                    spawn2.posY = s2;
                    spawn2.active = true;
                    spawn2.speedY = (byte) (-RandomUtil.randomRange(1, 2));
                    spawn2.speedX = (byte) RandomUtil.randomRange(-1, 1);
                    ((Slider) this.board.actorsByType[24]).spawn(s, s2, (byte) 0);
                }
            } else {
                this.bossCountdown = (short) (this.bossCountdown - 1);
                if (this.bossCountdown == 0) {
                    // The boss's hitMarks get speedX 0 too, so they stay on the stopped boss.
                    this.bossUnit.speedX = 0;
                    updateHitMarks(this.bossUnit);
                    this.bossSpawned = true;
                }
            }
        } else {
            this.bossTimer = (short) (this.bossTimer - 1);
            if (this.bossTimer == 0) {
                // Refilled at spawn; it only counts down again once this boss is gone.
                this.bossTimer = (short) RandomUtil.randomRange(150, 200);
                this.bossActive = true;
                byte b3 = this.unitIdCounter;
                this.unitIdCounter = (byte) (b3 + 1);
                if (b3 > 50) {
                    this.unitIdCounter = (byte) 10;
                }
                this.bossUnit = (Creature) this.board.actorsByType[30].spawn((short) 0, (short) 0, this.unitIdCounter);
                byte side = (byte) RandomUtil.nextInt(2);
                this.bossUnit.setState(side);
                byte kind2 = this.bossUnit.getKind();
                // Side 0 enters from the left with a positive speedX, side 1 from the right edge
                // with the negated value.
                this.bossUnit.speedX = (byte) (side == 0 ? (int) this.speedsByKind[kind2] : -this.speedsByKind[kind2]);
                this.bossUnit.posX = (short) (side == 0 ? 0 - this.bossUnit.width : (int) GameController.instance.level.edgeWidth);
                this.bossUnit.posY = (short) ((56 + (this.bossUnit.height >> 1) + RandomUtil.nextInt(this.spawnSpread)) - this.bossUnit.height);
                this.bossUnit.setLayer(calcLayer(this.bossUnit));
                this.bossCountdown = (short) (side == 0 ? RandomUtil.randomRange(30, 50) : RandomUtil.randomRange(20, 40));
                this.bossSpawned = false;
            }
        }
        if (this.flashing) {
            this.flashBlink = (byte) (this.flashBlink - 1);
            if (this.flashBlink == 0) {
                this.flashBlink = (byte) 4;
                this.flashOn = !this.flashOn;
            }
            this.flashTimer = (byte) (this.flashTimer - 1);
            if (this.flashTimer == 0) {
                this.flashing = false;
                this.flashTimer = (byte) 40;
            }
        }
    }

    /**
     * State 1 freezes input, drawing and updates. A loss sends message 10 with the reason (1 for the
     * shots used up, 2 for money gone), and a win sends message 9.
     */
    private void endLevel(boolean lost, byte reason) {
        this.state = (byte) 1;
        if (lost) {
            GameController.instance.level.menu.onMessage((byte) 10, null, new Byte(reason));
        } else {
            GameController.instance.level.menu.onMessage((byte) 9, null, null);
        }
    }
}
