package classes;

/**
 * Picks shots on the player's 10x10 grid. Cells above 0 are aimed at by corrections, cells below 0
 * are never chosen at random, and -2 marks cells that extend a line of hits.
 */
final class CellChooser {

    // coordinates of the first hit cell of the current series
    private byte[] savedTarget;


    // coordinates of currently firing cell
    private byte[] target;

    // number of hits in the current series
    private byte stepCount;


    // correctionThreshold [difficulty] is a number for which if random generated function returns zero, then correction applies
    private final byte[] thresholds;

    // number of corrections available per difficulty
    private final byte[] counts;
    // difficulty level, index into thresholds and counts
    private byte difficulty;

    private final BattleScreen2 field;
    // number of corrections left
    private byte remaining;


    public CellChooser(BattleScreen2 host, byte difficulty) {
        this.savedTarget = new byte[2];
        this.target = new byte[2];
        // difficulty indexes both arrays, so it must be 0..4. A lower threshold makes corrections
        // more frequent, and counts caps how many are used.
        this.thresholds = new byte[]{10, 8, 8, 7, 6};
        this.counts = new byte[]{2, 3, 3, 4, 6};
        this.field = host;
        this.stepCount = 0;
        this.difficulty = 0;
        this.remaining = 0;
        this.difficulty = difficulty;
        this.stepCount = 0;
        this.remaining = counts[this.difficulty];
    }

    /**
     * shipShot starts a new series. Otherwise, a true player adds a hit, and the first hit becomes
     * the anchor.
     */
    public final byte[] nextTarget(boolean player, boolean shipShot) {
        int bias = 0;
        if (shipShot) {
            // start a new series
            this.stepCount = 0;
        } else {
            if (player) {
                // a hit continues the series
                ++this.stepCount;
                if (this.stepCount == 1) {
                    // Later targets are always new arrays, so savedTarget keeps the first hit.
                    this.savedTarget = this.target;
                }
            }
        }

        if (this.stepCount == 0) {
            // A player lead above 2 narrows the range by 2 (at difficulty 0, 1 in 8 instead of 1
            // in 10). An enemy lead above 1 widens it by 100 (1 in 110).
            if (BattleScreen2.getPlayerShipsLeft(this.field) - BattleScreen2.getEnemyShipsLeft(this.field) > 2) {
                bias = -2;
            } else if (BattleScreen2.getEnemyShipsLeft(this.field) - BattleScreen2.getPlayerShipsLeft(this.field) > 1) {
                bias = 100;
            }

            // with a chance depending on difficulty, aim straight at a ship cell
            if (this.remaining > 0 && RandomUtil.nextInt(this.thresholds[this.difficulty] + bias) == 0) {

                --this.remaining;
                byte row = (byte) RandomUtil.nextInt(10);
                byte column = (byte) RandomUtil.nextInt(10);
                // Needs at least one cell above 0 to end.
                while (BattleScreen2.getPlayerGrid(this.field)[row][column] <= 0) {
                    row = (byte) RandomUtil.nextInt(10);
                    column = (byte) RandomUtil.nextInt(10);
                }
                this.target = new byte[]{row, column};
            } else {
                // otherwise pick any cell with a non-negative value
                byte row = (byte) RandomUtil.nextInt(10);
                byte column = (byte) RandomUtil.nextInt(10);

                // Needs at least one cell at or above 0 to end.
                while (BattleScreen2.getPlayerGrid(this.field)[row][column] < 0) {
                    row = (byte) RandomUtil.nextInt(10);
                    column = (byte) RandomUtil.nextInt(10);
                }

                this.target = new byte[]{row, column};
            }
        } else if (this.stepCount == 1) {
            // The second shot of a series tries a random open orthogonal neighbour of the first
            // hit.
            this.target = this.openNeighbors(this.savedTarget);

        } else if (this.stepCount >= 2) {
            // extend the line of hits
            if (player) {
                this.target = this.findHitNeighbor(this.target);

                try {
                    // An off-grid or null target also ends up in the catch.
                    if (BattleScreen2.getPlayerGrid(this.field)[this.target[0]][this.target[1]] < 0) {
                        throw new Exception();
                    }
                } catch (Exception e) {

                    // fall back to extending from the first hit
                    this.target = this.findHitNeighbor(this.savedTarget);
                }
            } else {

                // fall back to extending from the first hit
                this.target = this.findHitNeighbor(this.savedTarget);

            }
        }

        return this.target;
    }

    // Picks a random neighbour whose grid value is not negative
    private byte[] openNeighbors(byte[] target) {
        byte x = target[0];
        byte y = target[1];

        byte[][] liberties = new byte[4][2];
        int openCount = 0;

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x - 1][y] >= 0) {
                liberties[0][0] = (byte) (x - 1);
                liberties[0][1] = y;
                openCount = 1;
            }
        } catch (Exception e) {
        }

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x + 1][y] >= 0) {
                liberties[openCount][0] = (byte) (x + 1);
                liberties[openCount][1] = y;
                openCount++;
            }
        } catch (Exception e) {
        }

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x][y - 1] >= 0) {
                liberties[openCount][0] = x;
                liberties[openCount][1] = (byte) (y - 1);
                openCount++;
            }
        } catch (Exception e) {
        }

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x][y + 1] >= 0) {
                liberties[openCount][0] = x;
                liberties[openCount][1] = (byte) (y + 1);
                openCount++;
            }
        } catch (Exception e) {
        }

        if (openCount == 1) {
            return liberties[0];
        }

        return liberties[RandomUtil.nextInt(openCount)];

    }

    // Returns the cell across from a neighbour marked -2, or null
    private byte[] findHitNeighbor(byte[] ship) {
        byte x = ship[0];
        byte y = ship[1];

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x - 1][y] == -2) {
                return new byte[]{(byte) (x + 1), y};
            }
        } catch (Exception e) {
        }

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x + 1][y] == -2) {
                return new byte[]{(byte) (x - 1), y};
            }
        } catch (Exception e) {
        }

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x][y - 1] == -2) {
                return new byte[]{x, (byte) (y + 1)};
            }
        } catch (Exception e) {
        }

        try {
            if (BattleScreen2.getPlayerGrid(this.field)[x][y + 1] == -2) {
                return new byte[]{x, (byte) (y - 1)};
            }
        } catch (Exception e) {
        }

        return null;
    }
}
