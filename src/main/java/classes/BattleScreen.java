package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle scene. States: 0 sets the aim, 1 runs the power bar, 3 has a shot in flight, 4 is over.
 */
public final class BattleScreen
    implements Scene
{

    private final Stage game;
    private final byte maxHearts;
    private final byte enemyCount;
    private final short heartX;
    private static byte targetOffset = 30;
    /**
     * Static, so the aim carries into the next battle. It stays even and within 0..90, so
     * cursorBias / 5 indexes healthTable at 0..18.
     */
    private static byte cursorBias = 30;
    private Actor playerSprite;
    private Actor targetSprite;
    private byte state;
    private Image coinImage;
    private byte speed;
    private short coinLimitX;
    /**
     * Indexed by maxHearts. Each row: random range for enemy shot speed, starting seconds divided
     * by 10, enemy count. Row 0 gives one enemy and 80 seconds.
     */
    private byte waveLayout[][] = {
        {
            15, 8,1
        }, {
            12, 9,2
        }, {
            10, 10,3
        }, {
            10, 12,4
        }, {
            9, 15,5
        }
    };
    private Creature cursor;
    private Actor bubbleSprite;
    private byte stageIndex;
    private final byte bubbleCosts[] = {
        3, 5, 5, 7, 7
    };
    /**
     * Percentages. The entry at cursorBias/5 scales horizontal parts and the entry at
     * (90-cursorBias)/5 scales vertical ones, so the two swap as cursorBias crosses 0..90.
     */
    private static final byte healthTable[] = {
        0, 8, 17, 25, 34, 42, 50, 57, 64, 70,
        76, 81, 86, 90, 93, 96, 98, 99, 100
    };
    private short offsetX;
    private short offsetY;
    private byte hits;
    private long lastTickTime;
    private long timeLeft;
    private boolean won;
    private byte endCode;
    private Vector placedUnits;
    private Vector pendingUnits;
    private short spawnTimer;
    private Bullet enemies[];
    private byte spawnInterval;
    private byte endCounter;
    private byte moveCounter;
    private boolean introPlayed;

    public BattleScreen(DataInputStream stream)
    {
        game = GameController.instance.level;
        // Chapters 1..5 give rows 0..4 of waveLayout and bubbleCosts; other chapters index outside
        // them.
        maxHearts = (byte)(GameController.instance.chapter - 1);
        playerSprite = null;
        targetSprite = null;
        state = 0;
        coinImage = null;
        cursor = null;
        bubbleSprite = null;
        stageIndex = 0;
        hits = 0;
        won = true;
        endCode = 0;
        placedUnits = new Vector(8);
        pendingUnits = new Vector(4);
        spawnTimer = 50;
        enemies = null;
        spawnInterval = 80;
        endCounter = 25;
        moveCounter = 5;
        // Two ints and two bytes are skipped before stageIndex. A failed read is ignored, leaving
        // stageIndex 0.
        try
        {
            stream.readInt();
            stream.readInt();
            stream.readByte();
            stream.readByte();
            stageIndex = stream.readByte();
        }
        catch(Exception exception) { }
        enemyCount = waveLayout[maxHearts][2];
        heartX = (short)(waveLayout[maxHearts][1] * 10);
    }

    /**
     * Once every enemy is down, any requested state becomes 4 and won is cleared, so the end
     * sequence closes with menu message 9. Message 66 sent here does nothing, because state is
     * already 4.
     */
    private void setState(byte newState)
    {
        targetSprite.visible = false;
        if(hits >= enemyCount)
        {
            state = 4;
            won = false;
            onMessage((byte)66, null, null);
            return;
        }
        switch(newState)
        {
        case 0:
            game.setTarget(null);
            game.scrollX = 0;
            break;

        case 1:
            targetSprite.visible = true;
            // The power bar restarts from the left each time aiming begins.
            targetOffset = 0;
            break;
        }
        state = newState;
    }

    public final void onEnter()
    {
        game.minScrollX = 0;
        // The level is 12 pixels wide per stage index, and scrolling stops one view width short of
        // that.
        game.edgeWidth = (short)(12 * stageIndex);
        game.edgeHeight = 163;
        game.minScrollX = 6;
        game.setViewWidth((short)132);
        game.maxScrollX = (short)(game.edgeWidth - game.viewWidth);
        game.maxScrollY = (short)(game.edgeHeight - game.viewHeight);
        playerSprite = game.actorsById[1];
        targetSprite = game.actorsById[26];
        targetSprite.visible = false;
        cursor = (Creature)game.actorsById[3];
        // setState moves the actor, so its position is restored afterwards
        short savedX = ((Creature) (cursor)).posX;
        short savedY = ((Creature) (cursor)).posY;
        cursor.setState((byte) 1);
        cursor.posX = savedX;
        cursor.posY = savedY;
        cursor.getKind();
        // Message 88 increments this before matching, so the first hit is checked against kind 0.
        cursor.expectedKind = -1;
        bubbleSprite = game.findByType((byte) 28);
        spawnBubble();
        enemies = new Bullet[enemyCount];
        for(byte index = 0; index < enemyCount; index++)
        {
            enemies[index] = (Bullet)game.actorsById[(short)(index + 4)];
            // Each enemy takes three hits; soundData[0] holds the hits it has left.
            enemies[index].soundData = (new byte[] {
                3
            });
        }

        // If the image fails to load, coinImage stays null and coinLimitX stays 0.
        try
        {
            coinImage = RandomUtil.loadImages("/dec.fpi", new short[] {
                9
            })[0][9];
            coinLimitX = (short)(coinImage.getWidth() - targetSprite.width);
        }
        catch(IOException ignore) { }
        layoutEnemies();
        lastTickTime =  Calendar.getInstance().getTime().getTime();
        timeLeft = heartX;
        // Only the first chapter shows the intro, once, on the first key release.
        introPlayed = maxHearts == 0;
    }

    private void spawnBubble()
    {
        // State 0 hides the bubble. The state chosen here later sets the shot's step direction and
        // interval.
        byte targetHealth = (byte)RandomUtil.nextInt(bubbleCosts[maxHearts]);
        bubbleSprite.setState(targetHealth);
        bubbleSprite.visible = true;
        if(targetHealth == 0)
            bubbleSprite.visible = false;
    }

    public final boolean isBlocking()
    {
        return false;
    }

    private void layoutEnemies()
    {
        // Example: cursorBias 30 gives entries 50 and 86, so offsetX 15 and offsetY 25, which puts
        // the player's centre at (45, 93).
        offsetX = (short)((30 * healthTable[cursorBias / 5]) / 100);
        offsetY = (short)((30 * healthTable[(90 - cursorBias) / 5]) / 100);
        playerSprite.posX = (short)((30 + offsetX) - (playerSprite.width >> 1));
        playerSprite.posY = (short)((118 - offsetY) - (playerSprite.height >> 1));
    }

    public final void onKey(KeyInput keys)
    {
        if(state == 0)
        {
            if(keys.upPressed() || keys.leftPressed())
            {
                if(cursorBias > 0)
                    cursorBias -= 2;
                layoutEnemies();
                return;
            }
            if(keys.downPressed() || keys.rightPressed())
            {
                if(cursorBias < 90)
                    cursorBias += 2;
                layoutEnemies();
                return;
            }
            // Fire acts only on the frame it goes down, so holding it does not repeat.
            if(keys.firePressed() && keys.fireTicks() == 0)
            {
                setState((byte)1);
                return;
            }
            if(keys.softPressed[2] && keys.softTicks[2] == 0)
            {
                sendMessage((byte)3);
                return;
            }
        } else
        if(state == 1 && keys.firePressed() && keys.fireTicks() == 0)
        {
            Walker projectile = (Walker)((Walker)game.actorsByType[25]).spawnOwned((short)(30 + offsetX + 6), (short)(118 - offsetY - 6), false, this);
            // Shot speed is two thirds of the power bar, split by cursorBias. Example:
            // targetOffset 30 and cursorBias 30 give speed 20, dx 10, dy -17.
            int velocity = (targetOffset<<1) /3;
            projectile.speedX = (byte)((velocity * healthTable[cursorBias / 5]) / 100);
            projectile.speedY = (byte)-((velocity * healthTable[(90 - cursorBias) / 5]) / 100);
            byte imgId = bubbleSprite.state;
            if(imgId == 0)
                projectile.stepSize = 0;
            else
                projectile.stepSize = (byte)(projectile.walkable[imgId] ? 1 : -1);
            projectile.stepInterval = projectile.frameTimes[imgId];
            // The camera follows the shot; state 3 takes no keys until a message changes the
            // state.
            game.setTarget(projectile);
            setState((byte)3);
        }
    }

    public final void paint(Graphics graphics)
    {
        if(state != 4 && !GameController.instance.level.inMenu)
        {
            long now =  Calendar.getInstance().getTime().getTime();
            // Time runs only while the clock is shown. After a menu, the first check takes off at
            // most one second, however long the menu was open.
            if(now - lastTickTime > 1000L)
            {
                timeLeft--;
                lastTickTime = now;
            }
            String msg;
            // Running out of time still ends through the win path, with code 3.
            if(timeLeft > 0L)
                msg = (new StringBuffer()).append("").append(timeLeft).toString();
            else
            {
                msg = "0";
                state = 4;
                endLevel(true, (byte)3);
            }
            GameController.instance.font.drawText(graphics, game.scrollX + ((128 - GameController.instance.font.textWidth(msg)) >> 1), 2, msg);
            // Shows the enemies still standing.
            GameController.instance.font.drawText(graphics, game.scrollX + 43, 142, (new StringBuffer()).append("x").append(enemyCount - hits).toString());
        }
        if(state == 1)
            graphics.drawImage(coinImage, 20, 25, 0);
        GameController.instance.font.drawText(graphics, game.scrollX + 88, 142, GameController.strings[37]);
    }

    /**
     * Hides the aiming sprites and hands the result to the menu: message 10 with the end code on a
     * win, 9 otherwise.
     */
    private void endLevel(boolean win, byte code)
    {
        targetSprite.visible = false;
        bubbleSprite.visible = false;
        state = 4;
        if(win)
        {
            GameController.instance.level.menu.onMessage((byte)10, null, new Byte(code));
            return;
        } else
        {
            GameController.instance.level.menu.onMessage((byte)9, null, null);
            return;
        }
    }

    public final void onMessage(byte msgType, Actor sender, Object payload)
    {
        // Returns to aiming unless the battle is over.
        if(msgType == 66)
        {
            if(state != 4)
            {
                setState((byte)0);
                return;
            }
            return;
        }
        // Message 88: the sender is cast to Walker below; payload, when set, is the Creature it
        // struck.
        if(msgType == 88)
        {
            Bullet flash = (Bullet)game.actorsByType[8].spawn((short)0, (short)0, (byte)0);
            flash.posX = (short)(sender.posX - (flash.width >> 1));
            flash.posY = (short)(sender.posY - (flash.height >> 1));
            flash.active = true;
            flash.fromPlayer = false;
            if(payload != null)
            {
                Creature candidate = (Creature)payload;
                candidate.expectedKind++;
                // A match ends the battle as a win with code 4. Setting state directly lets
                // onKeyReleased run the closing effects first.
                if(candidate.matchesExpected())
                {
                    game.setTarget(candidate);
                    game.startShake();
                    Bullet burst = (Bullet)game.actorsByType[8].spawn((short)0, (short)0, (byte)0);
                    burst.posX = (short)(candidate.posX + (burst.width >> 1));
                    burst.posY = (short)(candidate.posY + (burst.height >> 1));
                    burst.active = true;
                    burst.fromPlayer = true;
                    for(byte part = 0; part <= 3; part++)
                        game.actorsByType[11].spawn(candidate.posX, candidate.posY, (byte)0);

                    won = true;
                    state = 4;
                    endCode = 4;
                } else
                {
                    byte kind = candidate.getKind();
                    // Marks the spot. Kind 1 centres the marker; otherwise it steps across the
                    // creature in width/kind slices by expectedKind.
                    Bullet placed = (Bullet)game.actorsByType[12].spawn((short)(candidate.posX + (kind != 1 ? (candidate.width / kind) * candidate.expectedKind : (candidate. width >> 1) - 3)), (short)((candidate.posY + (candidate.height >> 1)) - 5), (byte)0);
                    pendingUnits.addElement(placed);
                    // Only a non-aggressive shot hands control back to aiming.
                    if(!((Walker)sender).isAggressive)
                        setState((byte)0);
                }
            }
            GameController.vibrate();
            return;
        }
        // Message 55: payload, when set, is the enemy hit. Enemies in state 1 take no damage.
        if(msgType == 55)
        {
            Bullet impact = (Bullet)game.actorsByType[8].spawn((short)0, (short)0, (byte)0);
            impact.posX = (short)(sender.posX - (impact.width >> 1));
            impact.posY = (short)(sender.posY - (impact.height >> 1));
            impact.active = true;
            impact.fromPlayer = true;
            if(payload != null)
            {
                Bullet enemy = (Bullet)payload;
                if(enemy.state != 1)
                {
                    enemy.soundData[0]--;
                    if(state != 4)
                    {
                        game.setTarget(enemy);
                        game.startShake();
                    }
                    if(enemy.soundData[0] == 0)
                    {
                        hits++;
                        enemy.setIdle();
                        // Clearing the slot stops this enemy firing in onKeyReleased.
                        for(byte i = 0; i < enemyCount; i++)
                            if(enemies[i] == enemy)
                                enemies[i] = null;

                        impact.fromPlayer = false;
                        Bullet deathVfx = (Bullet)game.actorsByType[8].spawn((short)0, (short)0, (byte)0);
                        deathVfx.posX = (short)(enemy.posX - (deathVfx.width >> 1));
                        deathVfx.posY = (short)(enemy.posY - (deathVfx.height >> 1));
                        deathVfx.active = true;
                        deathVfx.fromPlayer = true;
                        for(byte p = 0; p <= 3; p++)
                            game.actorsByType[11].spawn(enemy.posX, enemy.posY, (byte)0);

                        // Markers are tagged with the enemy's id cast to a byte, so they
                        // match only while the id fits in a byte. Rebuilding the list avoids
                        // index shifts during removal.
                        short typeToRemove = enemy.id;
                        Vector retained = new Vector(8);
                        int total = placedUnits.size();
                        for(byte q = 0; q < total; q++)
                        {
                            Bullet fish = (Bullet)placedUnits.elementAt(q);
                            if(typeToRemove == fish.soundData[0])
                                game.removeActor(fish);
                            else
                                retained.addElement(fish);
                        }

                        placedUnits = retained;
                    } else
                    {
                        Bullet indicator = (Bullet)game.actorsByType[12].spawn((short)0, (short)0, (byte)0);
                        indicator.posX = (short)(enemy.posX + ((enemy.width - indicator.width) >> 1));
                        // Markers stack downward: after the first hit (2 left) the marker sits 4
                        // above posY, and after the second it sits one marker height lower.
                        indicator.posY = (short)((enemy.posY + indicator.height * ((3 - enemy.soundData[0]) - 1)) - 4);
                        indicator.posX += 2;
                        indicator.layer = (byte)(enemy.layer + 1);
                        indicator.soundData = new byte[] {
                            (byte)enemy.id
                        };
                        placedUnits.addElement(indicator);
                    }
                }
            }
            GameController.vibrate();
            return;
        }
        if(msgType == 33)
        {
            // Slots 3..5 mark sub-chapters done; when all three are set, options[2] advances and
            // the slots clear. Only subChapter 1..3 lands in a checked slot.
            if(GameController.instance.chapter > GameController.options[2])
            {
                GameController.options[2 + GameController.instance.subChapter] = 1;
                if(GameController.options[3] == 1 && GameController.options[4] == 1 && GameController.options[5] == 1)
                {
                    GameController.options[2]++;
                    GameController.options[3] = 0;
                    GameController.options[4] = 0;
                    GameController.options[5] = 0;
                    if(GameController.options[2] == 5)
                        GameController.pendingIntro = true;
                    GameController.playMusic(true);
                    GameController.instance.enterBabe(GameController.options[2]);
                    return;
                }
            }
            GameController.playMusic(true);
            GameController.instance.enterLevelSelect();
            return;
        }
        if(msgType == 44)
            sendMessage((byte)2);
    }

    private static void sendMessage(byte subType)
    {
        GameController.instance.level.menu.onMessage((byte)3, null, new Byte(subType));
    }

    /**
     * Drives the timed parts of the battle: the end sequence, the power bar, enemy fire and bubble
     * changes.
     */
    public final void onKeyReleased(KeyInput keys)
    {
        if(introPlayed)
        {
            introPlayed = false;
            GameController.instance.level.menu.onMessage((byte)5, null, new Byte((byte)34));
        }
        if(state == 4)
        {
            // The end sequence lasts 25 calls. Pending markers and the cursor are removed before
            // the result is reported.
            if(--endCounter == 0)
            {
                int total = pendingUnits.size();
                for(byte p = 0; p < total; p++) {
                    Bullet obj = (Bullet)pendingUnits.elementAt(p);
					game.removeActor(obj);
				}
                game.removeActor(cursor);
                endLevel(won, endCode);
                return;
            }
            // Every fifth call, except in the last five, bursts within half the cursor's width and
            // height of its position.
            if(--moveCounter == 0 && endCounter > 5)
            {
                moveCounter = 5;
                short x = (short)(cursor.posX + RandomUtil.nextInt(cursor.width >> 1));
                short y = (short)(cursor.posY + RandomUtil.nextInt(cursor.height >> 1));
                Bullet puff = (Bullet)game.actorsByType[8].spawn(x, y, (byte)0);
                puff.active = true;
                puff.fromPlayer = false;
                for(byte q = 0; q <= 3; q++)
                    game.actorsByType[11].spawn(x, y, (byte)0);

            }
            return;
        }
        if(state == 1)
        {
            // speed starts at 0, so the first call finds targetOffset at 0 and sets speed to 2;
            // after that the bar bounces between 0 and coinLimitX.
            if((targetOffset += speed) >= coinLimitX)
                speed = -2;
            else
            if(targetOffset <= 0)
                speed = 2;
            targetSprite.posX = (short)(20 + targetOffset);
        }
        // Enemies first fire after 50 calls, then every 150.
        if(--spawnTimer == 0)
        {
            spawnTimer = 150;
            for(byte k = 0; k < enemyCount; k++)
            {
                if(enemies[k] == null)
                    continue;
                Actor owner = enemies[k];
                Walker l = (Walker)((Walker)game.actorsByType[25]).spawnOwned((short)(owner.posX - 6), (short)(owner.posY - 6), true, this);
                // Example: an enemy 60 pixels right of the cursor with random value 10 gives (5 +
                // 10) * 70 / 100 = 10, so dx and dy are both -10. The random range shrinks as
                // enemies fall.
                l.speedX = l.speedY = (byte)-(((((owner.posX - cursor.posX) / 12) + RandomUtil.nextInt(waveLayout[maxHearts][0] + enemyCount - hits)) * healthTable[9]) / 100);
            }

        }
        if(--spawnInterval == 0)
        {
            // The bubble is rerolled after a random 80 or more calls, but not while the power bar
            // runs.
            spawnInterval = (byte)(80 + RandomUtil.nextInt(80));
            if(state != 1)
                spawnBubble();
        }
    }
}
