/*
 * Draws a grid of tile indices held as tiles[row][col], using each index to pick an image from the
 * stage's decorImages. In drawAll mode it draws every cell, shifted by the stage's scrollX.
 * Otherwise it draws only the rows firstRow..lastRow and the columns firstCol..lastCol, with no
 * scroll shift.
 */
package classes;

import javax.microedition.lcdui.Graphics;

/**
 * <p>A tile layer.</p>
 */
final class TileLayer {
	
	/**
	 * Layout of tiles in the layer.
	 */
	public byte[] tiles[];
	
	/**
	 * Tile size.
	 */
	short tileWidth;
	
	short tileHeight;
	
	/**
	 * Size in tiles.
	 */
	private final short size;
	
	private final short rows;
	
	/**
	 * Origin in pixels.
	 */
	short originX;
	
	short originY;
	
	boolean visible;
	
	/**
	 * Example: 20 columns of 16-pixel tiles give 320.
	 */
	int layerPixelWidth;
	
	int layerPixelHeight;
	
	final short totalCols;
	
	final short totalRows;

	/**
	 * These bounds are inclusive and start at 0, so until they are set only tile (0,0) is drawn.
	 */
	int firstCol;
	int firstRow;
	int lastCol;
	int lastRow;
	boolean drawAll;
	private final Stage stage;

	public TileLayer(Stage parent, short x, short y, short size, short rows, short tileWidth, short tileHeight, byte[] map[]) {
		stage = parent;
		drawAll = false;
		originX = x;
		originY = y;
		this.size = size;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		tiles = map;
		visible = true;
		totalCols = this.size;
		totalRows = this.rows;
		layerPixelWidth = totalCols * this.tileWidth;
		layerPixelHeight = totalRows * this.tileHeight;
	}

	public final void paint(Graphics g) {
		if (visible == false)
			return;
		if (drawAll) {
			int y = originY;
			for (int row = 0; row < rows; row++) {
				int x = originX;
				byte[] colTiles = tiles[row];
				for (int col = 0; col < size; col++) {
					byte tile;
					// An index of 0 or below leaves the cell empty.
					if ((tile = colTiles[col]) > 0)
						g.drawImage(stage.decorImages[tile],  x+ stage.scrollX,  y, 0);
					x += tileWidth;
				}

				y += tileHeight;
			}

			return;
		}
		// Drawing starts at the window's top-left cell, offset from the origin by whole tiles.
		int x = originX + firstCol * tileWidth;
		int y = originY + firstRow * tileHeight;
		for (int row = firstRow; row <= lastRow; row++) {
			int xPos = x;
			byte[] colTiles = tiles[row];
			for (int col = firstCol; col <= lastCol; col++) {
				byte tile;
				if ((tile = colTiles[col]) > 0)
					g.drawImage(stage.decorImages[tile], 
					 xPos,  y, 0);
				xPos += tileWidth;
			}

			y += tileHeight;
		}

	}
}
