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
    private final byte difficulty;
    private final byte enemyCount;
    private final short startSeconds;
    private static byte power = 30;
    /**
     * Static, so the aim carries into the next battle. It stays even and within 0..90, so
     * angle / 5 indexes sinePercent at 0..18.
     */
    private static byte angle = 30;
    private Actor aimMark;
    private Actor powerMark;
    private byte state;
    private Image powerBarImage;
    private byte powerStep;
    private short maxPower;
    /**
     * Indexed by difficulty. Each row: random range for enemy shot speed, starting seconds divided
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
    private Creature playerShip;
    private Actor windSprite;
    private byte stageIndex;
    private final byte windRanges[] = {
        3, 5, 5, 7, 7
    };
    /**
     * Percentages. The entry at angle/5 scales horizontal parts and the entry at
     * (90-angle)/5 scales vertical ones, so the two swap as angle crosses 0..90.
     */
    private static final byte sinePercent[] = {
        0, 8, 17, 25, 34, 42, 50, 57, 64, 70,
        76, 81, 86, 90, 93, 96, 98, 99, 100
    };
    private short offsetX;
    private short offsetY;
    private byte hits;
    private long lastTickTime;
    private long timeLeft;
    private boolean lost;
    private byte endCode;
    private Vector enemyHitMarks;
    private Vector playerHitMarks;
    private short fireTimer;
    private Bullet enemies[];
    private byte windTimer;
    private byte endCounter;
    private byte moveCounter;
    private boolean introPending;

    public BattleScreen(DataInputStream stream)
    {
        game = GameController.instance.level;
        // Chapters 1..5 give rows 0..4 of waveLayout and windRanges; other chapters index outside
        // them.
        difficulty = (byte)(GameController.instance.chapter - 1);
        aimMark = null;
        powerMark = null;
        state = 0;
        powerBarImage = null;
        playerShip = null;
        windSprite = null;
        stageIndex = 0;
        hits = 0;
        lost = true;
        endCode = 0;
        enemyHitMarks = new Vector(8);
        playerHitMarks = new Vector(4);
        fireTimer = 50;
        enemies = null;
        windTimer = 80;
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
        enemyCount = waveLayout[difficulty][2];
        startSeconds = (short)(waveLayout[difficulty][1] * 10);
    }

    /**
     * Once every enemy is down, any requested state becomes 4 and lost is cleared, so the end
     * sequence closes with menu message 9. Message 66 sent here does nothing, because state is
     * already 4.
     */
    private void setState(byte newState)
    {
        powerMark.visible = false;
        if(hits >= enemyCount)
        {
            state = 4;
            lost = false;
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
            powerMark.visible = true;
            // The power bar restarts from the left each time aiming begins.
            power = 0;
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
        aimMark = game.actorsById[1];
        powerMark = game.actorsById[26];
        powerMark.visible = false;
        playerShip = (Creature)game.actorsById[3];
        // setState moves the actor, so its position is restored afterwards
        short savedX = playerShip.posX;
        short savedY = playerShip.posY;
        playerShip.setState((byte) 1);
        playerShip.posX = savedX;
        playerShip.posY = savedY;
        playerShip.getKind();
        // Message 88 increments this before matching, so the first hit is checked against kind 0.
        playerShip.hitCount = -1;
        windSprite = game.findByType((byte) 28);
        changeWind();
        enemies = new Bullet[enemyCount];
        for(byte index = 0; index < enemyCount; index++)
        {
            enemies[index] = (Bullet)game.actorsById[(short)(index + 4)];
            // Each enemy takes three hits; soundData[0] holds the hits it has left.
            enemies[index].soundData = (new byte[] {
                3
            });
        }

        // If the image fails to load, powerBarImage stays null and maxPower stays 0.
        try
        {
            powerBarImage = RandomUtil.loadImages("/dec.fpi", new short[] {
                9
            })[0][9];
            maxPower = (short)(powerBarImage.getWidth() - powerMark.width);
        }
        catch(IOException ignore) { }
        placeAimMark();
        lastTickTime =  Calendar.getInstance().getTime().getTime();
        timeLeft = startSeconds;
        // Only the first chapter shows the intro, once, on the first key release.
        introPending = difficulty == 0;
    }

    private void changeWind()
    {
        // State 0 hides the wind mark. The state chosen here later sets the shot's step direction and
        // interval.
        byte windState = (byte)RandomUtil.nextInt(windRanges[difficulty]);
        windSprite.setState(windState);
        windSprite.visible = true;
        if(windState == 0)
            windSprite.visible = false;
    }

    public final boolean isBlocking()
    {
        return false;
    }

    private void placeAimMark()
    {
        // Example: angle 30 gives entries 50 and 86, so offsetX 15 and offsetY 25, which puts
        // the player's centre at (45, 93).
        offsetX = (short)((30 * sinePercent[angle / 5]) / 100);
        offsetY = (short)((30 * sinePercent[(90 - angle) / 5]) / 100);
        aimMark.posX = (short)((30 + offsetX) - (aimMark.width >> 1));
        aimMark.posY = (short)((118 - offsetY) - (aimMark.height >> 1));
    }

    public final void onKey(KeyInput keys)
    {
        if(state == 0)
        {
            if(keys.upPressed() || keys.leftPressed())
            {
                if(angle > 0)
                    angle -= 2;
                placeAimMark();
                return;
            }
            if(keys.downPressed() || keys.rightPressed())
            {
                if(angle < 90)
                    angle += 2;
                placeAimMark();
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
            // Shot speed is two thirds of the power bar, split by angle. Example:
            // power 30 and angle 30 give speed 20, dx 10, dy -17.
            int velocity = (power<<1) /3;
            projectile.speedX = (byte)((velocity * sinePercent[angle / 5]) / 100);
            projectile.speedY = (byte)-((velocity * sinePercent[(90 - angle) / 5]) / 100);
            byte wind = windSprite.state;
            if(wind == 0)
                projectile.stepSize = 0;
            else
                projectile.stepSize = (byte)(projectile.windToRight[wind] ? 1 : -1);
            projectile.stepInterval = projectile.windIntervals[wind];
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
            // Running out of time ends as a loss, with code 3.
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
            graphics.drawImage(powerBarImage, 20, 25, 0);
        GameController.instance.font.drawText(graphics, game.scrollX + 88, 142, GameController.strings[37]);
    }

    /**
     * Hides the aiming sprites and hands the result to the menu: message 10 with the end code on a
     * loss, 9 on a win.
     */
    private void endLevel(boolean lost, byte code)
    {
        powerMark.visible = false;
        windSprite.visible = false;
        state = 4;
        if(lost)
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
                candidate.hitCount++;
                // A match sinks the player's ship and ends the battle as a loss with code 4. Setting
                // state directly lets onKeyReleased run the closing effects first.
                if(candidate.isSunk())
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

                    lost = true;
                    state = 4;
                    endCode = 4;
                } else
                {
                    byte kind = candidate.getKind();
                    // Marks the spot. Kind 1 centres the marker; otherwise it steps across the
                    // creature in width/kind slices by hitCount.
                    Bullet placed = (Bullet)game.actorsByType[12].spawn((short)(candidate.posX + (kind != 1 ? (candidate.width / kind) * candidate.hitCount : (candidate. width >> 1) - 3)), (short)((candidate.posY + (candidate.height >> 1)) - 5), (byte)0);
                    playerHitMarks.addElement(placed);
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
                        short enemyId = enemy.id;
                        Vector retained = new Vector(8);
                        int total = enemyHitMarks.size();
                        for(byte q = 0; q < total; q++)
                        {
                            Bullet hitMark = (Bullet)enemyHitMarks.elementAt(q);
                            if(enemyId == hitMark.soundData[0])
                                game.removeActor(hitMark);
                            else
                                retained.addElement(hitMark);
                        }

                        enemyHitMarks = retained;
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
                        enemyHitMarks.addElement(indicator);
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
     * Drives the timed parts of the battle: the end sequence, the power bar, enemy fire and wind
     * changes.
     */
    public final void onKeyReleased(KeyInput keys)
    {
        if(introPending)
        {
            introPending = false;
            GameController.instance.level.menu.onMessage((byte)5, null, new Byte((byte)34));
        }
        if(state == 4)
        {
            // The end sequence lasts 25 calls. Pending markers and the playerShip are removed before
            // the result is reported.
            if(--endCounter == 0)
            {
                int total = playerHitMarks.size();
                for(byte p = 0; p < total; p++) {
                    Bullet obj = (Bullet)playerHitMarks.elementAt(p);
					game.removeActor(obj);
				}
                game.removeActor(playerShip);
                endLevel(lost, endCode);
                return;
            }
            // Every fifth call, except in the last five, bursts within half the playerShip's width and
            // height of its position.
            if(--moveCounter == 0 && endCounter > 5)
            {
                moveCounter = 5;
                short x = (short)(playerShip.posX + RandomUtil.nextInt(playerShip.width >> 1));
                short y = (short)(playerShip.posY + RandomUtil.nextInt(playerShip.height >> 1));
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
            // powerStep starts at 0, so the first call finds power at 0 and sets powerStep to 2;
            // after that the bar bounces between 0 and maxPower.
            if((power += powerStep) >= maxPower)
                powerStep = -2;
            else
            if(power <= 0)
                powerStep = 2;
            powerMark.posX = (short)(20 + power);
        }
        // Enemies first fire after 50 calls, then every 150.
        if(--fireTimer == 0)
        {
            fireTimer = 150;
            for(byte k = 0; k < enemyCount; k++)
            {
                if(enemies[k] == null)
                    continue;
                Actor enemy = enemies[k];
                Walker shell = (Walker)((Walker)game.actorsByType[25]).spawnOwned((short)(enemy.posX - 6), (short)(enemy.posY - 6), true, this);
                // Example: an enemy 60 pixels right of the playerShip with random value 10 gives (5 +
                // 10) * 70 / 100 = 10, so dx and dy are both -10. The random range shrinks as
                // enemies fall.
                shell.speedX = shell.speedY = (byte)-(((((enemy.posX - playerShip.posX) / 12) + RandomUtil.nextInt(waveLayout[difficulty][0] + enemyCount - hits)) * sinePercent[9]) / 100);
            }

        }
        if(--windTimer == 0)
        {
            // The wind is rerolled after a random 80 or more calls, but not while the power bar
            // runs.
            windTimer = (byte)(80 + RandomUtil.nextInt(80));
            if(state != 1)
                changeWind();
        }
    }
}
