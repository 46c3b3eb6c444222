/*
 * Moves a row and column cursor over a 10 by 10 grid, starting at cell (5, 5) and wrapping at each
 * edge. After every move it snaps the given actor onto that cell of the board.
 */
package classes;

final class Cursor {
	public byte row;
	public byte column;
	final BattleScreen2 board;

	public Cursor(final BattleScreen2 board) {
		this.board = board;
		this.row = 5;
		this.column = 5;
	}

	public final void moveLeft(final Actor actor) {
		// The cursor wraps around: column 0 moving left becomes 9, and the same rule applies to
		// each direction.
		if (--this.column < 0) {
			this.column = 9;
		}
		this.board.snapToCell(actor, this.row, this.column);
	}

	public final void moveRight(final Actor actor) {
		if (++this.column > 9) {
			this.column = 0;
		}
		this.board.snapToCell(actor, this.row, this.column);
	}

	public final void moveUp(final Actor actor) {
		if (--this.row < 0) {
			this.row = 9;
		}
		this.board.snapToCell(actor, this.row, this.column);
	}

	public final void moveDown(final Actor actor) {
		if (++this.row > 9) {
			this.row = 0;
		}
		this.board.snapToCell(actor, this.row, this.column);
	}
}
