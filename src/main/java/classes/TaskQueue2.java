/*
 * Plays out pending SpriteInfo entries for a BattleScreen2, one cell per step. Each entry counts
 * down 10 ticks per step. Each step drops a Bullet and four Wanderers on the entry's cell, writes
 * tile 34 there, queues a Move on the screen's ticker and moves on to the next cell. On an entry's
 * last step, its actor and that actor's marks are removed. tick also keeps the screen's ship-sunk
 * flag true while any entry is unfinished.
 */
package classes;

import java.util.Vector;

// queue of tasks
final class TaskQueue2 {
    /**
     * SpriteInfo fields are reused here: state is the tick countdown, startY the steps left,
     * startX the actor id, originX/originY the current cell, and hidden selects a vertical walk.
     */
    Vector pending;
    private final BattleScreen2 owner;

    TaskQueue2(BattleScreen2 owner) {
        this.owner = owner;
        this.pending = new Vector(6);
    }

    public final synchronized void tick() {
        int size = this.pending.size();
        BattleScreen2.setShipSunk(this.owner, false);

        // the flag is set while any entry is still running
        for (byte i = 0; i < size; ++i) {
            SpriteInfo spriteInfo = (SpriteInfo) this.pending.elementAt(i);
            if (!spriteInfo.active) {
                BattleScreen2.setShipSunk(this.owner, true);
                break;
            }
        }

        for (byte i = 0; i < size; ++i) {
            SpriteInfo spriteInfo = null;
            // Countdown to the next step; after a step fires it restarts at 10, so steps are 10
            // ticks apart.
            if ((spriteInfo = (SpriteInfo) this.pending.elementAt(i)) != null && !spriteInfo.active && --spriteInfo.state == 0) {
                spriteInfo.state = 10;
                // Last step: the entry is marked done and the actor with id startX is removed.
                // With startY 3, this happens on the third step.
                if (--spriteInfo.startY == 0) {
                    spriteInfo.active = true;
                    short id = (short) spriteInfo.startX;
                    Creature creature = (Creature) BattleScreen2.getWorld(this.owner).actorsById[id];
                    if (creature != null) {
                        BattleScreen2.getWorld(this.owner).removeActor(creature);

                        // remove the marks that belong to the sunk ship
                        Vector shadedMap = BattleScreen2.isPlayerTurn(this.owner) ? BattleScreen2.getPlayerMarks(this.owner) : BattleScreen2.getEnemyMarks(this.owner);

                        // store marks which do not belong to the sunk ship
                        Vector notAroundKilledShip = new Vector(4);

                        int len = shadedMap.size();
                        for (byte j = 0; j < len; j++) {
                            Bullet cellV = (Bullet) shadedMap.elementAt(j);
                            // Marks are tied to the actor through soundData[0].
                            if (id == cellV.soundData[0]) {
                                BattleScreen2.getWorld(this.owner).removeActor(cellV);
                            } else {
                                notAroundKilledShip.addElement(cellV);
                            }
                        }
                        // Refilled in place, so the Vector held by BattleScreen2 ends up holding
                        // only the kept marks.
                        shadedMap.removeAllElements();
                        for (int j = 0; j < notAroundKilledShip.size(); j++) shadedMap.addElement(notAroundKilledShip.elementAt(j));
                    }
                }

                byte cellX = spriteInfo.originX;
                byte cellY = spriteInfo.originY;
                Bullet bullet = (Bullet) BattleScreen2.getWorld(this.owner).actorsByType[8].spawn((short) 0, (short) 0, (byte) (0));
                this.owner.centerOnCell(bullet, cellX, cellY);
                bullet.active = true;
                // set on the last step
                bullet.fromPlayer = (spriteInfo.startY == 0);

                // spawn wanderers around
                for (byte j = 0; j <= 3; ++j) {
                    Wanderer wanderer = (Wanderer) BattleScreen2.getWorld(this.owner).actorsByType[11].spawn((short) 0, (short) 0, (byte) 0);
                    this.owner.centerOnCell(wanderer, cellX, cellY);
                }

                // Writes tile 34 at the cell in layer 0; on the enemy's turn the column is shifted
                // 11 to the right.
                BattleScreen2.getWorld(this.owner).getLayerData((byte) 0)[cellY][cellX + (BattleScreen2.isPlayerTurn(this.owner) ? 0 : 11)] = 34;
                TaskQueue ticker = BattleScreen2.getTicker(this.owner);
                ticker.tasks.addElement(new Move(cellX, cellY, BattleScreen2.isPlayerTurn(ticker.owner)));

                // hidden walks down a column; otherwise the walk goes along a row.
                if (spriteInfo.hidden) {
                    ++spriteInfo.originY;
                } else {
                    ++spriteInfo.originX;
                }
            }
        }

        // The flag reflects the state before this tick's steps, so entries that finish now are
        // cleared on the next call.
        if (!BattleScreen2.isShipSunk(this.owner)) {
            this.pending.removeAllElements();
        }

    }
}
