/*
 * Runs a two-fleet grid battle on two 10×10 short grids. onEnter places the opponent's fleet at
 * random, and the player then places their own fleet with the cursor in state 1. After that the
 * screen cycles through scrolling (3), the player's shot (2), the computer's shot from CellChooser
 * (4), aiming a bonus piece (7) and a pause (6). A shot runs focusCell → spawned Wave → onMessage
 * 55 → attackCell → onMessage 99, which grants another shot after a hit and starts a turn change
 * after a miss. onKeyReleased advances the blink, pause, scroll and countdown timers on every
 * call, and code outside the class reaches private state through the static accessors.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen2 implements Scene {

	/**
	 * Bound to the stage current at construction; onEnter resets its scroll limits.
	 */
	private final Stage world = GameController.instance.level;
	/**
	 * Ticked instead of ticker while shipSunk is set; attackCell queues a SpriteInfo into its
	 * pending vector for each sunk ship.
	 */
	private TaskQueue2 records = new TaskQueue2(this);
	private TaskQueue ticker = new TaskQueue(this);
	/**
	 * Cell values: 0 is empty, a positive value is a ship actor id from placeShip, -1 is a miss or
	 * marked water, and -2 is a hit ship cell. The first index becomes posX in snapToCell. This
	 * grid holds the player's own fleet.
	 */
	private short[][] playerGrid;
	/**
	 * Same encoding for the opponent's fleet, which onEnter fills at random and draws 11 cells to
	 * the right.
	 */
	private short[][] opponentGrid;
	private Actor selectedPiece;
	/**
	 * Pairs each type-0 bonus shell with the ships around its cell; attackCell counts sinks
	 * against it, and onKeyReleased purges it when the countdown reaches zero.
	 */
	private ActionQueue shipGroups;
	private Vector playerMarks;
	private Vector enemyMarks;
	private Creature bonusPiece;
	private Cursor cursor;
	private CellChooser ai;
	private Image backdrop;
	private byte level;
	/**
	 * One row per level (chapter - 1). Each entry is an actorsByType index for one ship, and a row
	 * holds levelSizes[level] + 1 entries. Both fleets are built from the last entry down to index
	 * 0, so level 0 spawns types 6, 6, 6, 6.
	 */
	private final static byte[][] shipLengths = new byte[][] { {  6, 6, 6, 6 },
																														{ 4, 4, 5, 5, 6, 6 },
																														{ 3, 3, 4, 4, 4, 5, 5, 6 },
																														{	3, 3, 3, 3, 4, 4, 4, 5, 5, 6 },
																														{	3, 3, 3, 3, 4, 4, 4, 5, 5, 6 } };
	/**
	 * Index of the last entry in each shipLengths row, so the fleet size is this plus one: level 2
	 * has 7 + 1 = 8 ships.
	 */
	private final static byte[] levelSizes = new byte[] { 3, 5, 7, 9, 9 };
	/**
	 * Highest bonus type per level. attackCell draws a type in 0..bonusChances[level], for example
	 * 0..3 on level 2, and each type selects a case in onMessage 55 and an entry of pieceIds.
	 */
	private final static byte[] bonusChances = new byte[] { 1, 1, 3, 4, 5 };
	/**
	 * Bonus pieces offered so far; attackCell stops offering them after four.
	 */
	private byte spawnCount;
	private byte piecesLeft;
	private byte playerPiecesLeft;
	private byte enemyPiecesLeft;
	/**
	 * Raised by focusCell when a shot starts and cleared by any hit, so onMessage 99 can tell a
	 * miss (change turns) from a hit (shoot again).
	 */
	private boolean actionPending;
	/**
	 * Blocks further player shots until a result bullet reports back through message 66.
	 */
	private boolean inputLocked;
	/**
	 * True while the computer fires at playerGrid and false while the player fires at
	 * opponentGrid. onMessage 11 flips it only after choosing the next state from it.
	 */
	private boolean playerTurn;
	/**
	 * Both flags are reset at the start of every attackCell and set from playerTurn on a hit and
	 * on a sink; CellChooser.nextTarget receives them.
	 */
	private boolean lastHitByPlayer;
	private boolean lastHitOnEnemy;
	/**
	 * Set when a ship sinks; while set, shots are refused and the state-6 pause cannot end. In
	 * this class only setShipSunk can clear it.
	 */
	private boolean shipSunk;
	private boolean countdownActive;
	/**
	 * Set by every miss in attackCell and consumed by bonus type 0 to decide whether to drop its
	 * shell.
	 */
	private boolean bonusReady;
	/**
	 * bonusDelay must run below zero before an offer, and each offer lowers bonusOdds (a
	 * percentage) by 5 from 40, so the fourth and last offer rolls at 25.
	 */
	private byte bonusDelay;
	private byte bonusOdds;
	/**
	 * 1 placing ships, 2 player aims, 3 scrolling to the other board, 4 computer shoots, 6 pause
	 * set by enterTransition, 7 aiming a bonus piece.
	 */
	private byte state;
	/**
	 * Counts calls until the piece being placed toggles visibility.
	 */
	private byte blinkTimer;
	private byte stateTimer;
	/**
	 * Counts down from resetCountdown; shipGroups is purged when it reaches zero.
	 */
	private byte countdown;
	/**
	 * -1 when no bonus is armed; otherwise it holds the bonus type, which also keeps onMessage 55
	 * from sending 99 so the screen stays in state 7.
	 */
	private byte pendingPieceType;
	/**
	 * The cell given to focusCell, which message 55 then attacks.
	 */
	private byte lastRow;
	private byte lastCol;
	/**
	 * Menu message argument per bonus type, sent the first time that type appears (tracked in
	 * options[type + 8]).
	 */
	private byte[] pieceIds;
	/**
	 * Ship and bonus actors take ids from 11 upward, so grid values for ships stay positive and
	 * apart from 0 and the negative marks.
	 */
	private byte pieceIdCounter;
	/**
	 * Set on level 0 only; the first onKeyReleased call shows the level's hint message.
	 */
	private boolean introPending;

	/**
	 * These static accessors let code outside the class read and change private fields of a given
	 * screen.
	 */
	static byte getPlayerShipsLeft(BattleScreen2 battleScreen2) {
		return battleScreen2.playerPiecesLeft;
	}

	static byte getEnemyShipsLeft(BattleScreen2 battleScreen2) {
		return battleScreen2.enemyPiecesLeft;
	}

	static short[][] getPlayerGrid(BattleScreen2 battleScreen2) {
		return battleScreen2.playerGrid;
	}

	static void explodeAt(BattleScreen2 battleScreen2, byte by, byte by2) {
		battleScreen2.addExplosion(by, by2);
	}

	static boolean isPlayerTurn(BattleScreen2 battleScreen2) {
		return battleScreen2.playerTurn;
	}

	static Stage getWorld(BattleScreen2 battleScreen2) {
		return battleScreen2.world;
	}

	/**
	 * Returns the stored value so callers can use it inline.
	 */
	static boolean setShipSunk(BattleScreen2 battleScreen2, boolean bl) {
		battleScreen2.shipSunk = bl;
		return bl;
	}

	static Vector getPlayerMarks(BattleScreen2 battleScreen2) {
		return battleScreen2.playerMarks;
	}

	static Vector getEnemyMarks(BattleScreen2 battleScreen2) {
		return battleScreen2.enemyMarks;
	}

	static TaskQueue getTicker(BattleScreen2 battleScreen2) {
		return battleScreen2.ticker;
	}

	static boolean isShipSunk(BattleScreen2 battleScreen2) {
		return battleScreen2.shipSunk;
	}

	/**
	 * Only sets defaults; the cursor, both fleets, the CellChooser and the backdrop are created in
	 * onEnter.
	 */
	public BattleScreen2(DataInputStream stream) {
		this.playerGrid = new short[10][10];
		this.opponentGrid = new short[10][10];
		this.pieceIds = new byte[] { 55, 56, 57, 58, 59, 60 };
		this.spawnCount = 0;
		this.playerTurn = true;
		this.selectedPiece = null;
		this.cursor = null;
		this.pieceIdCounter = 10;
		this.ai = null;
		this.backdrop = null;
		this.actionPending = false;
		this.inputLocked = false;
		this.pendingPieceType = -1;
		this.lastRow = 0;
		this.lastCol = 0;
		this.blinkTimer = 4;
		this.stateTimer = 20;
		this.countdownActive = false;
		this.countdown = 20;
		this.shipSunk = false;
		this.lastHitByPlayer = false;
		this.lastHitOnEnemy = false;
		this.enemyMarks = new Vector(4);
		this.playerMarks = new Vector(4);
		this.bonusPiece = null;
		this.bonusReady = false;
		this.bonusDelay = 0;
		this.bonusOdds = 40;
		// level indexes the five-entry per-level tables, so chapter has to be 1..5.
		this.level = (byte)(GameController.instance.chapter - 1);
		this.shipGroups = new ActionQueue();
		// Reads two ints and three bytes without keeping them, which moves the stream past them; a
		// read failure is swallowed and the defaults stay.
		try {
			stream.readInt();
			stream.readInt();
			stream.readByte();
			stream.readByte();
			stream.readByte();
		}
		catch (Exception exception) {
			// empty catch block
		}
	}

	@Override
	public final boolean isBlocking() {
		return false;
	}

	/**
	 * Must run before any input, since onKey and onMessage use the cursor, fleets and CellChooser
	 * built here.
	 */
	@Override
	public final void onEnter() {
		((Stage)this.world).minScrollX = 0;
		((Stage)this.world).edgeWidth = 256;
		((Stage)this.world).edgeHeight = 160;
		((Stage)this.world).setViewWidth((short)128);
		((Stage)this.world).maxScrollX = (short)(((Stage)this.world).edgeWidth - ((Stage)this.world).viewWidth + 5);
		((Stage)this.world).maxScrollY = (short)(((Stage)this.world).edgeHeight - ((Stage)this.world).viewHeight);
		// With edgeWidth 256 and a 128-wide view, the scroll limit set above is 256 - 128 + 5 =
		// 133, enough for the 132 that state 3 scrolls to.
		this.cursor = new Cursor(this);
		this.state = 1;
		this.piecesLeft = levelSizes[this.level];
		// Both sides start with piecesLeft + 1 ships.
		this.playerPiecesLeft = (byte)(this.piecesLeft + 1);
		this.enemyPiecesLeft = (byte)(this.piecesLeft + 1);
		// the opponent's fleet is placed at random; piecesLeft itself is kept for the player's fleet
		byte shipsToPlace = this.piecesLeft;
		// The first opponent ship comes from the last table entry with a random orientation. State
		// 0 lies along the second index and state 1 along the first.
		Creature ship = (Creature)((Stage)this.world).actorsByType[shipLengths[this.level][shipsToPlace]].spawn((short)0, (short)0, ++this.pieceIdCounter);
		ship.setState((byte)RandomUtil.nextInt((int)2));
		// Retries random cells until the ship fits. The orientation drawn on a successful pass
		// goes to the next ship, so a ship keeps its orientation across retries.
		while (true) {
			byte row = (byte)RandomUtil.nextInt((int)10);
			byte column = (byte)RandomUtil.nextInt((int)10);
			byte orientation = (byte)RandomUtil.nextInt((int)2);
			if (BattleScreen2.canPlaceShip(this.opponentGrid, ship, row, column)) {
				BattleScreen2.placeShip(this.opponentGrid, ship, row, column);
				// Shifted 11 cells onto the right-hand board and hidden until it sinks.
				this.snapToCell((Actor)ship, (byte)(row + 11), column);
				((Actor)ship).visible = false;
				// Once the ship at index 0 is placed, falls through to set up the player's first
				// ship.
				if (shipsToPlace != 0) {
					ship = (Creature)((Stage)this.world).actorsByType[shipLengths[this.level][--shipsToPlace]].spawn((short)0, (short)0, ++this.pieceIdCounter);
					ship.setState(orientation);
					continue;
				}
				// The player starts with the same last-entry ship; piecesLeft then counts down as
				// each ship is placed.
				this.selectedPiece = ((Creature)((Stage)this.world).actorsByType[shipLengths[this.level][this.piecesLeft]]).spawn((short)0, (short)0, ++this.pieceIdCounter);
				((Actor)((Stage)this.world).actorsById[1]).visible = false;
				this.snapToCell(this.selectedPiece, this.cursor.row, this.cursor.column);
				this.ai = new CellChooser(this, this.level);
				try {
					// Only paint in state 1 draws it, and the fire handler drops it when placement
					// ends.
					this.backdrop = RandomUtil.loadImages("/dec.fpi", new short[]{1})[0][1];
				}
				catch (IOException iOException) {
					// empty catch block
				}
				this.introPending = this.level == 0;
				return;
			}
		}
	}

	/**
	 * Starts a shot and returns false without effect if the cell was already attacked (negative).
	 * Otherwise it stores the cell for message 55 and sets owner and movingUp on the type-7
	 * prototype before spawning. Example: with playerTurn false at (2, 3), x = 4 + 24 = 28 and y =
	 * 20 + 36 = 56; with playerTurn true, x gains 128.
	 */
	private boolean focusCell(short[][] sArray, byte by, byte by2) {
		if (sArray[by][by2] < 0) {
			return false;
		}
		this.actionPending = true;
		this.lastRow = by;
		this.lastCol = by2;
		short x = (short)(4 + (this.playerTurn ? 128 : 0) + 12 * by);
		short y = (short)(20 + by2 * 12);
		Wave wave = (Wave)((Stage)this.world).actorsByType[7];
		wave.owner = this;
		wave.movingUp = !this.playerTurn;
		wave.spawn(x, y, (byte)0);
		return true;
	}

	/**
	 * onKeyReleased counts the pause down: 20 calls normally, 50 when a sink is pending.
	 */
	private void enterTransition(byte by) {
		this.stateTimer = by;
		this.state = 6;
	}

	/**
	 * Keys act only on the first tick of a press. In state 7 the bonus piece follows the cursor,
	 * in state 1 the ship moves with wraparound, and other states just move the cursor.
	 */
	@Override
	public final void onKey(KeyInput keyInput) {
		if (this.state == 7) {
			if (keyInput.upPressed() && keyInput.upTicks() == 0) {
				this.cursor.moveUp(this.selectedPiece);
				this.centerOnCell(this.bonusPiece, this.cursor.row, this.cursor.column);
			} else if (keyInput.downPressed() && keyInput.downTicks() == 0) {
				this.cursor.moveDown(this.selectedPiece);
				this.centerOnCell(this.bonusPiece, this.cursor.row, this.cursor.column);
			} else if (keyInput.leftPressed() && keyInput.leftTicks() == 0) {
				this.cursor.moveLeft(this.selectedPiece);
				this.centerOnCell(this.bonusPiece, this.cursor.row, this.cursor.column);
			} else if (keyInput.rightPressed() && keyInput.rightTicks() == 0) {
				this.cursor.moveRight(this.selectedPiece);
				this.centerOnCell(this.bonusPiece, this.cursor.row, this.cursor.column);
			} else if (keyInput.firePressed() && keyInput.fireTicks() == 0 && !this.inputLocked && !this.shipSunk) {
				this.inputLocked = this.focusCell(this.opponentGrid, this.cursor.row, this.cursor.column);
				if (this.bonusPiece != null && this.inputLocked) {
					((Stage)this.world).removeActor((Actor)this.bonusPiece);
					this.bonusPiece = null;
				}
			}
		} else if (keyInput.upPressed() && keyInput.upTicks() == 0) {
			if (this.state == 1) {
				Cursor cursor = this.cursor;
				Creature creature = (Creature)this.selectedPiece;
				cursor.row = (byte)(cursor.row - 1);
				if (cursor.row < 0) {
					// Wraps to the last row the ship fits in: a 4-cell ship in state 1 goes to 9 -
					// 3 = 6.
					cursor.row = (byte)(9 - (creature.state == 1 ? creature.getKind() - 1 : 0));
				}
				cursor.board.snapToCell((Actor)creature, cursor.row, cursor.column);
			} else {
				this.cursor.moveUp(this.selectedPiece);
			}
		} else if (keyInput.downPressed() && keyInput.downTicks() == 0) {
			if (this.state == 1) {
				Cursor cursor = this.cursor;
				Creature creature = (Creature)this.selectedPiece;
				cursor.row = (byte)(cursor.row + 1);
				// Wraps to 0 once the far end would pass 9: a 4-cell state-1 ship moving from 6 to
				// 7 needs 7 + 3 = 10.
				if (cursor.row + (creature.state == 1 ? creature.getKind() - 1 : 0) > 9) {
					cursor.row = 0;
				}
				cursor.board.snapToCell((Actor)creature, cursor.row, cursor.column);
			} else {
				this.cursor.moveDown(this.selectedPiece);
			}
		} else if (keyInput.leftPressed() && keyInput.leftTicks() == 0) {
			// Left and right wrap the same way along the second index, counting the length only
			// for state-0 ships.
			if (this.state == 1) {
				Cursor cursor = this.cursor;
				Creature creature = (Creature)this.selectedPiece;
				cursor.column = (byte)(cursor.column - 1);
				if (cursor.column < 0) {
					cursor.column = (byte)(9 - (creature.state == 0 ? creature.getKind() - 1 : 0));
				}
				cursor.board.snapToCell((Actor)creature, cursor.row, cursor.column);
			} else {
				this.cursor.moveLeft(this.selectedPiece);
			}
		} else if (keyInput.rightPressed() && keyInput.rightTicks() == 0) {
			if (this.state == 1) {
				Cursor cursor = this.cursor;
				Creature creature = (Creature)this.selectedPiece;
				cursor.column = (byte)(cursor.column + 1);
				if (cursor.column + (creature.state == 0 ? creature.getKind() - 1 : 0) > 9) {
					cursor.column = 0;
				}
				cursor.board.snapToCell((Actor)creature, cursor.row, cursor.column);
			} else {
				this.cursor.moveRight(this.selectedPiece);
			}
		} else if (keyInput.firePressed() && keyInput.fireTicks() == 0) {
			if (this.state == 1) {
				// An invalid position is ignored and the player keeps moving the ship.
				if (!BattleScreen2.canPlaceShip(this.playerGrid, (Creature)this.selectedPiece, this.cursor.row, this.cursor.column)) {
					return;
				}
				BattleScreen2.placeShip(this.playerGrid, (Creature)this.selectedPiece, this.cursor.row, this.cursor.column);
				// After the last ship, the shooting cursor replaces it and the pause leads into
				// the first scroll.
				if (this.piecesLeft == 0) {
					this.selectedPiece = ((Stage)this.world).findByType((byte)1);
					this.enterTransition((byte)20);
					this.backdrop = null;
				} else {
					Creature creature = (Creature)((Stage)this.world).actorsByType[shipLengths[this.level][--this.piecesLeft]];
					// The next ship keeps the orientation of the previous one.
					byte by = this.selectedPiece.state;
					this.selectedPiece = creature.spawn((short)0, (short)0, ++this.pieceIdCounter);
					this.selectedPiece.setState(by);
					this.snapToCell(this.selectedPiece, this.cursor.row, this.cursor.column);
				}
			} else if (this.state == 2) {
				// Only one shot at a time: none while a result is pending, a sink is playing or a
				// bonus piece waits.
				if (!this.inputLocked && !this.shipSunk && this.bonusPiece == null) {
					this.inputLocked = this.focusCell(this.playerTurn ? this.playerGrid : this.opponentGrid, this.cursor.row, this.cursor.column);
				}
			}
		} else if (keyInput.softPressed[1] && keyInput.softTicks[1] == 0 && this.state == 1) {
			// After rotating, each index is clamped to 10 - kind when index + kind > 9, on both
			// axes whatever the orientation; a 4-cell ship at row 7 moves to row 6.
			this.selectedPiece.setState(this.selectedPiece.state == 0 ? (byte)1 : 0);
			Creature creature = (Creature)this.selectedPiece;
			if (this.cursor.row + creature.getKind() > 9) {
				this.cursor.row = (byte)(9 - creature.getKind() + 1);
			}
			if (this.cursor.column + creature.getKind() > 9) {
				this.cursor.column = (byte)(9 - creature.getKind() + 1);
			}
			this.snapToCell(this.selectedPiece, this.cursor.row, this.cursor.column);
		}
		// Soft key 2 opens the menu message in every state except scrolling.
		if (keyInput.softPressed[2] && keyInput.softTicks[2] == 0 && this.state != 3) {
			BattleScreen2.sendMessage((byte)3);
		}
	}

	/**
	 * The caller's code travels as the payload of menu message 3.
	 */
	private static void sendMessage(byte by) {
		GameController.instance.level.menu.onMessage((byte)3, null, new Byte(by));
	}

	/**
	 * Accepts a position only if every ship cell is on the grid and zero, and so is each cell one
	 * step around it, corners included. Border probes that fall off the grid are skipped by the
	 * empty catches, but an off-grid ship cell throws in the loop and returns false. A 3-cell
	 * state-0 ship fits at (2, 7) but not at (2, 8), which would need column 10.
	 */
	private static boolean canPlaceShip(short[][] sArray, Creature creature, byte by, byte by2) {
		byte by3 = creature.getKind();
		if (creature.state == 0) {
			try {
				if (sArray[by][by2 - 1] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by - 1][by2 - 1] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by + 1][by2 - 1] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
		} else {
			try {
				if (sArray[by - 1][by2] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by - 1][by2 - 1] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by - 1][by2 + 1] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
		}
		for (byte by4 = 0; by4 < by3; ++by4) {
			try {
				byte by5;
				byte by6;
				if (creature.state == 0) {
					// Clamping keeps the side probes in range; at an edge they re-check the ship's
					// own line.
					by5 = (byte)(by - 1 >= 0 ? by - 1 : 0);
					by6 = (byte)(by + 1 <= 9 ? by + 1 : 9);
					if (sArray[by][by2 + by4] == 0) {
						if (sArray[by5][by2 + by4] == 0) {
							if (sArray[by6][by2 + by4] == 0) continue;
						}
					}
					return false;
				} else {
					by5 = (byte)(by2 - 1 >= 0 ? by2 - 1 : 0);
					by6 = (byte)(by2 + 1 <= 9 ? by2 + 1 : 9);
					if (sArray[by + by4][by2] == 0) {
						if (sArray[by + by4][by6] == 0) {
							if (sArray[by + by4][by5] == 0) continue;
						}
					}
					return false;
				}
			}
			catch (Exception exception) {
				return false;
			}
		}
		// Cells just past the far end; off the grid they are skipped.
		if (creature.state == 0) {
			try {
				if (sArray[by][by2 + by3] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by - 1][by2 + by3] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by + 1][by2 + by3] != 0) return false;
			}
			catch (Exception exception) {
				return true;
			}
		} else {
			try {
				if (sArray[by + by3][by2] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by + by3][by2 - 1] != 0) return false;
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				if (sArray[by + by3][by2 + 1] != 0) return false;
			}
			catch (Exception exception) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Call canPlaceShip first, since nothing here is bounds-checked. Each cell gets the actor's
	 * id, which attackCell uses as an actorsById index, so it must be above 0. The start
	 * cell is kept in startRow and startColumn for the sunk record and markNeighbors.
	 */
	private static void placeShip(short[][] sArray, Creature creature, byte by, byte by2) {
		creature.visible = true;
		creature.startRow = by;
		creature.startColumn = by2;
		--((Actor)creature).layer;
		byte by3 = creature.getKind();
		for (byte by4 = 0; by4 < by3; ++by4) {
			if (creature.state == 0) {
				// State 0 fills along the second index and state 1 along the first, matching
				// canPlaceShip.
				sArray[by][by2 + by4] = creature.id;
				continue;
			}
			sArray[by + by4][by2] = creature.id;
		}
	}

	/**
	 * Placement shows the backdrop and two labels; afterwards the label is "x" plus the ships left
	 * in the fleet whose grid is under attack.
	 */
	@Override
	public final void paint(Graphics graphics) {
		if (this.state == 1) {
			graphics.drawImage(this.backdrop, 0, 160 - this.backdrop.getHeight(), 0);
			GameController.instance.font.drawText(graphics, ((Stage)this.world).scrollX + 2, 142, GameController.strings[28]);
			GameController.instance.font.drawText(graphics, ((Stage)this.world).scrollX + 128 - 40, 142, GameController.strings[37]);
		} else {
			GameController.instance.font.drawText(graphics, ((Stage)this.world).scrollX + 36, 142, new StringBuffer().append("x").append(this.playerTurn ? (int)this.playerPiecesLeft : (int)this.enemyPiecesLeft).toString());
			GameController.instance.font.drawText(graphics, ((Stage)this.world).scrollX + 128 - 40, 142, GameController.strings[37]);
		}
	}

	/**
	 * Arms the shipGroups purge for 20 onKeyReleased calls later.
	 */
	private void resetCountdown() {
		this.countdown = 20;
		this.countdownActive = true;
	}

	/**
	 * Each call advances the timer for the current state; the countdown runs on its own in every
	 * state.
	 */
	@Override
	public final void onKeyReleased(KeyInput keyInput) {
		if (this.introPending) {
			this.introPending = false;
			GameController.instance.level.menu.onMessage((byte)5, null, new Byte((byte)33));
		}
		if (this.state == 1) {
			BattleScreen2 battleScreen2 = this;
			battleScreen2.blinkTimer = (byte)(battleScreen2.blinkTimer - 1);
			// The piece stays visible for 16 calls and hidden for 4.
			if (this.blinkTimer == 0) {
				this.selectedPiece.visible = !this.selectedPiece.visible;
				this.blinkTimer = this.selectedPiece.visible ? (byte)16 : 4;
			}
		} else if (this.state == 6) {
			// While a sink record plays, the pause cannot end, because moving to state 3 needs
			// shipSunk to be false.
			if (this.shipSunk) {
				((TaskQueue2)this.records).tick();
			}
			this.ticker.update();
			BattleScreen2 battleScreen2 = this;
			battleScreen2.stateTimer = (byte)(battleScreen2.stateTimer - 1);
			if (this.stateTimer <= 0 && !this.shipSunk) {
				this.state = 3;
			}
		} else {
			if (this.state == 3) {
				// Scrolls 9 pixels per call toward the board about to be attacked. From 0 it takes
				// 15 calls (135, clamped to 132) before message 11.
				if (this.playerTurn) {
					BattleScreen2 battleScreen2 = this;
					((Stage)battleScreen2.world).scrollX = (short)(((Stage)battleScreen2.world).scrollX + 9);
					if (((Stage)this.world).scrollX >= 132) {
						((Stage)this.world).scrollX = 132;
						this.onMessage((byte)11, null, null);
					}
				} else {
					BattleScreen2 battleScreen2 = this;
					((Stage)battleScreen2.world).scrollX = (short)(((Stage)battleScreen2.world).scrollX - 9);
					if (((Stage)this.world).scrollX <= 0) {
						((Stage)this.world).scrollX = 0;
						this.onMessage((byte)11, null, null);
					}
				}
			} else if ((this.state != 4) && (this.state != 2) && (this.state != 7)
					|| !this.shipSunk) {
				this.ticker.update();
			} else {
				((TaskQueue2)this.records).tick();
			}
		}
		// Fires the purge on the 20th call after resetCountdown.
		if (this.countdownActive) {
			BattleScreen2 battleScreen2 = this;
			battleScreen2.countdown = (byte)(battleScreen2.countdown - 1);
			if (this.countdown == 0) {
				this.shipGroups.purge();
			}
		}
	}

	/**
	 * Centres a sprite larger than the 12-pixel cell on that cell. A 20-pixel-wide actor on cell 2
	 * with scrollX 0 gets posX = 4 + 24 - 4 = 24. A null actor is ignored because bonusPiece may
	 * be absent.
	 */
	public final void centerOnCell(Actor actor, byte by, byte by2) {
		if (actor == null) {
			return;
		}
		actor.posX = (short)(4 + by * 12 + ((Stage)this.world).scrollX - (actor.width - 12) / 2);
		actor.posY = (short)(20 + by2 * 12 - (actor.height - 12) / 2);
	}

	/**
	 * Aligns a ship's first cell with the given cell. State 0 centres the width on the cell and
	 * centres the spare height beyond kind × 12; state 1 does the reverse on x and lifts the
	 * sprite by its full spare height. Example: state 0 with width 16 gives an offset of 2, so
	 * posX = 4 + scrollX + 12·row - 2.
	 */
	public final void snapToCell(Actor actor, byte by, byte by2) {
		byte by3 = 0;
		byte by4 = 0;
		if (actor.state == 0) {
			if (actor.width > 12) {
				by3 = (byte)(actor.width - 12 >> 1);
			}
			if (actor.height > 12) {
				by4 = (byte)(actor.height - ((Creature)actor).getKind() * 12 >> 1);
			}
			actor.posX = (short)(4 + ((Stage)this.world).scrollX + by * 12 - by3);
			actor.posY = (short)(20 + by2 * 12 - by4);
		} else {
			if (actor.width > 12) {
				by4 = (byte)(actor.width - ((Creature)actor).getKind() * 12 >> 1);
			}
			if (actor.height > 12) {
				by3 = (byte)(actor.height - 12);
			}
			actor.posX = (short)(4 + ((Stage)this.world).scrollX + by * 12 - by4);
			actor.posY = (short)(20 + by2 * 12 - by3);
		}
	}

	/**
	 * Codes: 11 ends a scroll, 55 means a shot landed at lastRow/lastCol, 99 resolves the shot, 66
	 * is a result bullet reporting {row, column, flag}, 33 leaves the screen, and 44 is forwarded
	 * to the menu.
	 */
	@Override
	public final void onMessage(byte by, Actor actor, Object object) {
		byte by2;
		if (by == 11) {
			this.snapToCell(this.selectedPiece, this.cursor.row, this.cursor.column);
			this.selectedPiece.visible = this.playerTurn;
			// true leads to the player's shot (2) and false to the computer's (4); the flip
			// follows.
			this.state = this.playerTurn ? (byte)2 : 4;
			this.playerTurn = !this.playerTurn;
			if (this.state == 4) {
				byte[] byArray = this.ai.nextTarget(this.lastHitByPlayer, this.lastHitOnEnemy);
				this.focusCell(this.playerGrid, byArray[0], byArray[1]);
			}
		} else if (by == 55) {
			// playerTurn true means the computer's shot at playerGrid.
			if (this.playerTurn) {
				this.attackCell(this.playerGrid, this.lastRow, this.lastCol);
			} else if (this.state == 7) {
				// Raised again so that only a hit among the pattern's cells grants another shot.
				this.actionPending = true;
				byte row = this.lastRow;
				byte column = this.lastCol;
				switch (this.pendingPieceType) {
					case 0: {
						this.attackCell(this.opponentGrid, row, column);
						// A shell drops only when bonusReady is set, which every miss does.
						if (this.bonusReady) {
							this.bonusReady = false;
							byte shipCount = 0;
							Vector ships = new Vector(4);
							for (int dy = -1; dy <= 1; ++dy) {
								for (int dx = -1; dx <= 1; ++dx) {
									byte cellRow = (byte)(row + dx);
									byte cellColumn = (byte)(column + dy);
									// Counts distinct ships in the 3×3 block whose setIndex is
									// 3..6, the range of shipLengths types. The shell's state
									// holds that count so attackCell can decrement it as they
									// sink.
									if (BattleScreen2.inBounds(cellRow, cellColumn) && this.opponentGrid[cellRow][cellColumn] > 0) {
										Creature ship = (Creature)((Stage)this.world).actorsById[this.opponentGrid[cellRow][cellColumn]];
										if (ship.setIndex >= 3 && ship.setIndex <= 6 && !ships.contains(ship)) {
											shipCount++;
											ships.addElement(ship);
										}
									}
								}
							}
							Bullet bullet = (Bullet)((Stage)this.world).actorsByType[22].spawn((short)0, (short)0, (byte)0);
							bullet.setState(shipCount);
							this.centerOnCell((Actor)bullet, row, column);
							bullet.soundData = new byte[]{row, column};
							int size = ships.size();
							// With ships around, marking waits until all of them sink in
							// attackCell; with none, the eight cells around the shell are marked
							// at once.
							if (size > 0) {
								Creature[] creatureArray = new Creature[size];
								for (int i = 0; i < size; ++i) {
									creatureArray[i] = (Creature)ships.elementAt(i);
								}
								this.shipGroups.addEntry(bullet, creatureArray);
								break;
							}
							this.shipGroups.addEntry(bullet, null);
							this.markNeighbors(this.opponentGrid, bullet.soundData, (byte)1, false);
							this.resetCountdown();
						}
						break;
					}
					case 1: {
						this.attackCell(this.opponentGrid, row, column);
						break;
					}
					// Type 2 strikes three cells along the second index, type 3 along the first,
					// type 4 both, and type 5 the 3×3 block, skipping off-grid cells. In type 4
					// the second call on the centre finds it negative and fires nothing.
					case 2: {
						for (int n = -1; n <= 1; ++n) {
							byte cellColumn = (byte)(column + n);
							if (!BattleScreen2.inBounds(row, cellColumn)) continue;
							this.attackCell(this.opponentGrid, row, cellColumn);
						}
						break;
					}
					case 3: {
						for (int n = -1; n <= 1; ++n) {
							byte cellRow = (byte)(row + n);
							if (!BattleScreen2.inBounds(cellRow, column)) continue;
							this.attackCell(this.opponentGrid, cellRow, column);
						}
						break;
					}
					case 4: {
						for (int n = -1; n <= 1; ++n) {
							byte cellColumn = (byte)(column + n);
							if (!BattleScreen2.inBounds(row, cellColumn)) continue;
							this.attackCell(this.opponentGrid, row, cellColumn);
						}
						for (int n = -1; n <= 1; ++n) {
							byte cellRow = (byte)(row + n);
							if (!BattleScreen2.inBounds(cellRow, column)) continue;
							this.attackCell(this.opponentGrid, cellRow, column);
						}
						break;
					}
					case 5: {
						for (int n = -1; n <= 1; ++n) {
							for (int k = -1; k <= 1; ++k) {
								byte cellRow = (byte)(row + k);
								byte cellColumn = (byte)(column + n);
								if (!BattleScreen2.inBounds(cellRow, cellColumn)) continue;
								this.attackCell(this.opponentGrid, cellRow, cellColumn);
							}
						}
						break;
					}
					default:
						break;
				}
				this.pendingPieceType = -1;
			} else {
				this.attackCell(this.opponentGrid, this.lastRow, this.lastCol);
			}
			// A bonus armed by this shot keeps the screen in state 7 for aiming instead of
			// resolving now.
			if (this.pendingPieceType == -1) {
				this.onMessage((byte)99, null, null);
			}
			GameController.vibrate();
		} else if (by == 99) {
			// When actionPending is still set (no hit), the screen pauses and then changes turns;
			// after a hit the same side fires again.
			if (this.actionPending) {
				this.selectedPiece.visible = false;
				this.enterTransition(this.shipSunk ? (byte)50 : 20);
				this.actionPending = false;
			} else if (this.state == 4) {
				byte[] byArray = this.ai.nextTarget(this.lastHitByPlayer, this.lastHitOnEnemy);
				this.focusCell(this.playerGrid, byArray[0], byArray[1]);
			} else {
				this.state = 2;
				this.selectedPiece.visible = true;
			}
		} else if (by == 66) {
			// Only a miss report (flag 0) paints water and an explosion; a hit report just unlocks
			// input.
			if (object != null && ((byte[])object)[2] == 0) {
				by2 = ((byte[])object)[0];
				byte by10 = ((byte[])object)[1];
				this.markWater(by2, by10);
				this.addExplosion(by2, by10);
			}
			this.inputLocked = false;
		} else if (by == 33) {
			// Sets options[2 + subChapter] when chapter exceeds options[2]. Once options[3..5] are
			// all 1, they are cleared, options[2] grows by one and enterBabe follows; otherwise
			// the game returns to level select.
			if (GameController.instance.chapter > GameController.options[2]) {
				GameController.options[2 + GameController.instance.subChapter] = 1;
				if (GameController.options[3] == 1 && GameController.options[4] == 1 && GameController.options[5] == 1) {
					GameController.options[2] = (byte)(GameController.options[2] + 1);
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
		} else if (by == 44) {
			BattleScreen2.sendMessage((byte)2);
		}
	}

	/**
	 * Changes the layer-0 tile of a cell, indexed [second][first + offset], where the offset is 11
	 * tiles when playerTurn is false. A tile of 34 is left as is and any other tile becomes 33.
	 */
	private void markWater(byte by, byte by2) {
		byte[][] byArray;
		if ((byArray = ((Stage)this.world).getLayerData((byte)0))[by2][by + (this.playerTurn ? 0 : 11)] != 34) {
			byArray[by2][by + (this.playerTurn ? 0 : 11)] = 33;
		}
	}

	/**
	 * Spawns a type-9 bullet centred on the cell and starts it moving with speedY 2.
	 */
	private void addExplosion(byte by, byte by2) {
		Bullet bullet = (Bullet)((Stage)this.world).actorsByType[9].spawn((short)0, (short)0, (byte)0);
		this.centerOnCell((Actor)bullet, by, by2);
		bullet.active = true;
		bullet.speedY = 2;
	}

	private static boolean inBounds(byte by, byte by2) {
		return by >= 0 && by <= 9 && by2 >= 0 && by2 <= 9;
	}

	/**
	 * Resolves one cell. A ship id becomes -2, spawns a hit marker and may sink the ship; 0
	 * becomes -1, spawns a miss bullet and may offer a bonus; a negative cell changes only the
	 * last-hit flags.
	 */
	private void attackCell(short[][] sArray, byte by, byte by2) {
		this.lastHitOnEnemy = false;
		this.lastHitByPlayer = false;
		if (sArray[by][by2] > 0) {
			Creature creature = (Creature)((Stage)this.world).actorsById[sArray[by][by2]];
			this.lastHitByPlayer = this.playerTurn;
			Bullet bullet = (Bullet)((Stage)this.world).actorsByType[12].spawn((short)0, (short)0, (byte)0);
			this.centerOnCell((Actor)bullet, by, by2);
			bullet.soundData = new byte[]{(byte)creature.id};
			// Hit markers are kept per side so outside code can read them through getPlayerMarks
			// and getEnemyMarks.
			Vector vector = this.playerTurn ? this.playerMarks : this.enemyMarks;
			vector.addElement(bullet);
			creature.hitCount++;
			// -2 makes focusCell refuse this cell from now on.
			sArray[by][by2] = -2;
			if (creature.isSunk()) {
				// count the sunk ship off every group that lists it and collect the groups now fully sunk
				ActionQueue groups = this.shipGroups;
				Vector finishedGroups = null;
				if (groups.entries != null) {
					Vector cleared = new Vector(8);
					for (int i = 0; i < groups.entries.size(); ++i) {
						Spawn group = (Spawn)groups.entries.elementAt(i);
						Creature[] parts = group.parts;
						Bullet head = group.head;
						// Read once per group before scanning parts; the type-0 bonus builds parts
						// with contains, so a ship appears at most once.
						byte remaining = head.state;
						if (remaining > 0) {
							for (int j = 0; j < parts.length; ++j) {
								if (parts[j] != creature) continue;
								byte left = (byte)(remaining - 1);
								group.head.setState(left);
								if (left != 0) continue;
								cleared.addElement(head.soundData);
							}
						}
					}
					if (cleared.size() > 0) {
						finishedGroups = cleared;
					}
				}
				if (finishedGroups != null) {
					for (int i = 0; i < finishedGroups.size(); ++i) {
						// Each finished shell gets its eight surrounding cells marked on
						// opponentGrid.
						this.markNeighbors(this.opponentGrid, (byte[])finishedGroups.elementAt(i), (byte)1, false);
					}
					this.resetCountdown();
				}
				this.lastHitOnEnemy = this.playerTurn;
				this.shipSunk = true;
				((TaskQueue2)this.records).pending.addElement(new SpriteInfo((byte)creature.id, creature.getKind(), creature.startRow, creature.startColumn, creature.state == 0));
				creature.visible = true;
				// A count reaching zero ends the battle through menu message 10 (player's fleet
				// gone) or 9 (opponent's).
				if (this.playerTurn) {
					if (--this.playerPiecesLeft <= 0) {
						GameController.instance.level.menu.onMessage((byte)10, null, null);
					}
				} else if (--this.enemyPiecesLeft <= 0) {
					GameController.instance.level.menu.onMessage((byte)9, null, null);
				}
				// Marks the border of the whole sunk ship on its own grid; placement kept that
				// border empty.
				this.markNeighbors(this.playerTurn ? this.playerGrid : this.opponentGrid, new byte[]{creature.startRow, creature.startColumn}, creature.getKind(), creature.state == 0);
			} else {
				// A hit that does not sink spawns a result bullet with flag 1, which message 66
				// treats as a hit.
				bullet = (Bullet)((Stage)this.world).actorsByType[8].spawn((short)0, (short)0, (byte)0);
				this.centerOnCell((Actor)bullet, by, by2);
				bullet.active = true;
				bullet.fromPlayer = true;
				bullet.soundData = new byte[]{by, by2, 1};
			}
			// Any hit clears actionPending so onMessage 99 grants another shot.
			this.actionPending = false;
		} else if (sArray[by][by2] == 0) {
			// A miss arms bonusReady and reports flag 0 through the spawned bullet.
			this.bonusReady = true;
			Bullet bullet = (Bullet)((Stage)this.world).actorsByType[10].spawn((short)0, (short)0, (byte)0);
			this.centerOnCell((Actor)bullet, by, by2);
			bullet.active = true;
			bullet.soundData = new byte[]{by, by2, 0};
			sArray[by][by2] = -1;
			// A bonus is offered only on the player's own miss outside state 7, at most four
			// times, once bonusDelay has fallen below zero and the percentage roll succeeds.
			// Short-circuiting means bonusDelay is decremented only when the earlier tests pass.
			if (!this.playerTurn && this.state != 7 && this.spawnCount < 4
					&& --this.bonusDelay < 0 && RandomUtil.nextInt(100) < this.bonusOdds) {
				this.bonusDelay = (byte)RandomUtil.randomRange((int)1, (int)3);
				this.bonusOdds = (byte)(this.bonusOdds - 5);
				this.actionPending = false;
				this.selectedPiece.visible = false;
				this.state = 7;
				by = (byte)RandomUtil.nextInt((int)(bonusChances[this.level] + 1));
				Creature creature = (Creature)((Stage)this.world).actorsByType[13].spawn((short)0, (short)0, ++this.pieceIdCounter);
				creature.setState(by);
				creature.visible = true;
				this.centerOnCell((Actor)creature, this.cursor.row, this.cursor.column);
				this.bonusPiece = creature;
				this.pendingPieceType = this.bonusPiece.state;
				// Shows the notice for this bonus type the first time it appears.
				if (GameController.options[this.pendingPieceType + 8] == 0) {
					GameController.options[this.pendingPieceType + 8] = 1;
					GameController.instance.level.menu.onMessage((byte)5, null, new Byte(this.pieceIds[this.pendingPieceType]));
				}
				// A type-23 bullet is centred in the 128×160 view and started.
				Bullet bullet2 = (Bullet)((Stage)this.world).actorsByType[23].spawn((short)0, (short)0, (byte)0);
				bullet2.setState((byte)0);
				bullet2.posX = (short)(((Stage)this.world).scrollX + (128 - bullet2.width >> 1));
				bullet2.posY = (short)(160 - bullet2.height >> 1);
				bullet2.visible = true;
				bullet2.active = true;
				this.spawnCount = (byte)(this.spawnCount + 1);
			}
		}
	}

	/**
	 * Sets the border of a line of by cells starting at byArray to -1 and paints it as water. With
	 * bl true the line runs along the second index, otherwise along the first; both ends and
	 * corners are included, and off-grid cells are skipped by the catches. With length 1 and bl
	 * false it covers the eight cells around a single cell, as the bonus shells use it.
	 */
	private void markNeighbors(short[][] sArray, byte[] byArray, byte by, boolean bl) {
		byte by2 = byArray[0];
		byte by3 = byArray[1];
		if (bl) {
			try {
				sArray[by2 - 1][by3 - 1] = -1;
				this.markWater((byte)(by2 - 1), (byte)(by3 - 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2][by3 - 1] = -1;
				this.markWater((byte)(by2), (byte)(by3 - 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2 + 1][by3 - 1] = -1;
				this.markWater((byte)(by2 + 1), (byte)(by3 - 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
		} else {
			try {
				sArray[by2 - 1][by3 - 1] = -1;
				this.markWater((byte)(by2 - 1), (byte)(by3 - 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2 - 1][by3] = -1;
				this.markWater((byte)(by2 - 1), (byte)(by3));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2 - 1][by3 + 1] = -1;
				sArray[by2 - 1][by3 + 1] = -1;
				this.markWater((byte)(by2 - 1), (byte)(by3 + 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
		}
		for (byte by4 = 0; by4 < by; ++by4) {
			if (bl) {
				try {
					sArray[by2 - 1][by3 + by4] = -1;
					this.markWater((byte)(by2 - 1), (byte)(by3 + by4));
				}
				catch (Exception exception) {
					// empty catch block
				}
				try {
					sArray[by2 + 1][by3 + by4] = -1;
					this.markWater((byte)(by2 + 1), (byte)(by3 + by4));
				}
				catch (Exception exception) {
					// empty catch block
				}
				continue;
			}
			try {
				sArray[by2 + by4][by3 - 1] = -1;
				this.markWater((byte)(by2 + by4), (byte)(by3 - 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2 + by4][by3 + 1] = -1;
				this.markWater((byte)(by2 + by4), (byte)(by3 + 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
		}
		if (bl) {
			try {
				sArray[by2 - 1][by3 + by] = -1;
				this.markWater((byte)(by2 - 1), (byte)(by3 + by));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2][by3 + by] = -1;
				sArray[by2][by3 + by] = -1;
				this.markWater((byte)(by2), (byte)(by3 + by));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2 + 1][by3 + by] = -1;
				this.markWater((byte)(by2 + 1), (byte)(by3 + by));
			}
			catch (Exception exception) {
				// empty catch block
			}
		} else {
			try {
				sArray[by2 + by][by3 - 1] = -1;
				this.markWater((byte)(by2 + by), (byte)(by3 - 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2 + by][by3] = -1;
				this.markWater((byte)(by2 + by), (byte)(by3));
			}
			catch (Exception exception) {
				// empty catch block
			}
			try {
				sArray[by2 + by][by3 + 1] = -1;
				this.markWater((byte)(by2 + by), (byte)(by3 + 1));
			}
			catch (Exception exception) {
				// empty catch block
			}
		}
	}

}
