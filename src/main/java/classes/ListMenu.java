/*
 * Shows a list of text lines or item icons inside a black panel bounded by two marker actors.
 * Header and footer sprites react to scrolling. open lays out the rows and starts an opening
 * animation. tick then grows the panel until it is full and settles into either a static page that
 * handleKey scrolls (mode 2) or an automatic scroll (mode 5). requestClose starts shrinking modes
 * 3 and 6; at zero height the items are dropped and message 66 goes to the listener. Each setMode
 * sends 11 to the listener, and 22 follows once a page settles.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
	private final Ship headerSprite;
	private final Ship footerSprite;
	private final Actor topMarker;
	private final Actor bottomMarker;
	private String[] items;
	private ItemView[] itemIcons;
	/**
	 * Top row index in static mode; handleKey keeps it between 0 and items.length - visibleRows.
	 */
	private short firstIndex;
	private byte menuState;
	private short rowHeight;
	private short topY;
	private short heightLimit;
	private short listY;
	private short contentHeight;
	private short cursorY;
	private short cursorHeight;
	/**
	 * Pixels scrolled into the current row during auto-scroll. When it reaches rowHeight, the list
	 * advances one item.
	 */
	private byte scrollTimer;
	private byte scrollSpeed;
	/**
	 * Top item shown during auto-scroll.
	 */
	private byte itemIndex;
	private short visibleRows;
	/**
	 * Controls whether the header and footer sprites show in modes 2 and 5. open clears it when
	 * there are fewer than six rows.
	 */
	private boolean centerText;
	private boolean wrapsAround;
	private Scene listener;
	private short originX;
	private final ImageFont textRenderer;
	private boolean usesIcons;

	public ListMenu(final Scene listener, final Ship footerSprite, final Ship headerSprite, final Actor bottomMarker, final Actor topMarker) {
		this.firstIndex = 0;
		this.menuState = 0;
		this.rowHeight = 0;
		this.topY = 25;
		this.heightLimit = 110;
		this.listY = 0;
		this.contentHeight = 0;
		this.cursorY = 0;
		this.cursorHeight = 0;
		this.scrollTimer = 0;
		this.scrollSpeed = 0;
		this.itemIndex = 0;
		this.visibleRows = 6;
		this.centerText = false;
		this.wrapsAround = false;
		this.listener = null;
		this.usesIcons = false;
		this.originX = GameController.instance.level.scrollX;
		this.textRenderer = GameController.instance.font;
		this.footerSprite = footerSprite;
		this.headerSprite = headerSprite;
		this.listener = listener;
		this.bottomMarker = bottomMarker;
		this.topMarker = topMarker;
	}

	/**
	 * b selects the display: true opens into a static page (mode 1, then 2), false into
	 * auto-scroll (mode 4, then 5). items is read for its length below, so it must be non-null.
	 */
	public final void open(final String[] items, final boolean b, final boolean usesIcons, final boolean centerText) {
		this.centerText = centerText;
		this.wrapsAround = true;
		this.bottomMarker.visible = true;
		this.topMarker.visible = true;
		this.usesIcons = usesIcons;
		this.items = items;
		this.firstIndex = 0;
		if (usesIcons) {
			final int length = this.items.length;
			this.itemIcons = new ItemView[length];
			for (int i = 0; i < length; ++i) {
				final String s = this.items[i];
				// Entries written as "d_o:<id>" are drawn as item icons instead of text.
				byte parseByte = -127;
				// The rest of the entry must parse as a byte. Because -127 also marks a text
				// entry, an icon id of -127 is shown as text.
				if (s.length() >= 5 && s.substring(0, 4).compareTo("d_o:") == 0) {
					parseByte = Byte.parseByte(s.substring(4));
				}
				if (parseByte == -127) {
					this.itemIcons[i] = new ItemView(GameController.instance.level, (byte)(-127), this.items[i], this.textRenderer);
				}
				else {
					this.itemIcons[i] = new ItemView(GameController.instance.level, parseByte, null, null);
				}
			}
		}
		this.rowHeight = (short)this.textRenderer.spacing;
		this.visibleRows = 6;
		this.heightLimit = 110;
		this.topY = 25;
		// Fewer than six items shrink the panel to fit and centre it in the 110-pixel band.
		// Example: 3 items with 12-pixel rows give heightLimit 36 and topY 25 + 37 = 62.
		if (items.length < 6) {
			this.visibleRows = (short)items.length;
			this.heightLimit = (short)(this.visibleRows * this.rowHeight);
			this.topY += (short)(110 - this.heightLimit >> 1);
			this.wrapsAround = false;
		}
		this.contentHeight = (short)(this.visibleRows * this.rowHeight);
		final short n = this.headerSprite.height;
		// Centres the rows between header and footer. For a shrunk panel, heightLimit equals
		// contentHeight, so the offset is minus the header height and listY equals topY.
		this.listY = (short)(this.topY + n + (short)(this.heightLimit - (n << 1) - this.contentHeight >> 1));
		this.headerSprite.posY = this.topY;
		// The footer sits at the panel's bottom, positioned using the header's height.
		this.footerSprite.posY = (short)(this.topY + this.heightLimit - this.headerSprite.height);
		this.scrollTimer = 0;
		this.scrollSpeed = 2;
		this.itemIndex = 0;
		this.setMode(b ? ((byte)1) : ((byte)4));
	}

	public final boolean handleKey(final KeyInput keyInput) {
		if (keyInput.upPressed() && keyInput.upTicks() == 0) {
			if (this.menuState == 2) {
				// Up in static mode scrolls one row toward 0. In auto-scroll it stops scrolling
				// and shows the page that starts just after the current top item.
				this.firstIndex -= (short)((this.firstIndex <= 0) ? 0 : 1);
				this.headerSprite.setState((byte)1);
			}
			else if (this.menuState == 5) {
				this.firstIndex = (short)(this.itemIndex + 1);
				this.setMode((byte)2);
				this.listener.onMessage((byte)22, null, null);
				this.headerSprite.setState((byte)1);
			}
			return true;
		}
		if (keyInput.downPressed() && keyInput.downTicks() == 0) {
			if (this.menuState == 2) {
				// Down stops at items.length - visibleRows so the last page stays full. In
				// auto-scroll it raises scrollSpeed instead, up to a maximum of 9.
				this.firstIndex += (short)((this.firstIndex >= this.items.length - this.visibleRows) ? 0 : 1);
			}
			else {
				if (this.menuState != 5) {
					return true;
				}
				if (this.scrollSpeed + 1 < 10) {
					++this.scrollSpeed;
				}
			}
			this.footerSprite.setState((byte)1);
			return true;
		}
		if (keyInput.leftPressed() && keyInput.leftTicks() == 0 && this.menuState == 2) {
			// Left and right page by 6 rows, clamped at both ends. Example: with 20 items, 6
			// visible and firstIndex 12, right moves only 2, to 14.
			final short n = (short)((this.firstIndex - 6 <= 0) ? this.firstIndex : 6);
			this.firstIndex -= n;
			this.headerSprite.setState((byte)1);
		}
		else if (keyInput.rightPressed() && keyInput.rightTicks() == 0 && this.menuState == 2) {
			final short n2 = (short)((this.firstIndex + 6 > this.items.length - this.visibleRows) ? (this.items.length - this.visibleRows - this.firstIndex) : 6);
			this.firstIndex += n2;
			this.footerSprite.setState((byte)1);
		}
		else if ((keyInput.softPressed[2] && keyInput.softTicks[2] == 0) || (keyInput.firePressed() && keyInput.fireTicks() == 0)) {
			this.requestClose();
			return true;
		}
		// Left and right return false even when they scroll.
		return false;
	}

	public final void requestClose() {
		// Only the settled modes 2 and 5 close; a request during an animation is ignored.
		if (this.menuState == 2) {
			this.setMode((byte)3);
		}
		else if (this.menuState == 5) {
			this.setMode((byte)6);
		}
	}

	private void updateCursorPosition() {
		this.topMarker.posY = (short)(this.cursorY - this.topMarker.height);
		this.bottomMarker.posY = (short)(this.cursorY + this.cursorHeight);
	}

	public final void updateOrigin() {
		// Markers follow the horizontal scroll, and header and footer are centred in the 128-pixel
		// width.
		this.bottomMarker.posX = (this.topMarker.posX = (this.originX = GameController.instance.level.scrollX));
		this.headerSprite.posX = (this.footerSprite.posX = (short)(this.originX + (128 - this.headerSprite.width >> 1)));
	}

	private void drawBackground(final Graphics graphics) {
		graphics.setColor(0);
		// Fills from the top marker's top down to the bottom marker's top.
		graphics.fillRect(this.bottomMarker.posX, this.topMarker.posY, 128, this.bottomMarker.posY - this.topMarker.posY);
	}

	private void setMode(final byte menuState) {
		if (menuState == 1 || menuState == 4) {
			this.footerSprite.visible = false;
			this.headerSprite.visible = false;
			this.listener.onMessage((byte)11, null, null);
			// Opening starts as a zero-height panel at the band's middle, e.g. 25 + 55 = 80 for
			// the default band.
			this.cursorY = (short)(this.topY + (this.heightLimit >> 1));
			this.cursorHeight = 0;
			this.bottomMarker.speedY = 3;
			this.topMarker.speedY = (byte)-this.bottomMarker.speedY;
			this.updateCursorPosition();
		}
		else if (menuState == 3 || menuState == 6) {
			this.footerSprite.visible = false;
			this.headerSprite.visible = false;
			this.listener.onMessage((byte)11, null, null);
			// Closing modes leave cursorY and cursorHeight unchanged; tick shrinks them.
			this.topMarker.speedY = 3;
			this.bottomMarker.speedY = (byte)-this.topMarker.speedY;
		}
		else if (menuState == 2 || menuState == 5) {
			// Settled modes show the full panel and stop the markers. Callers send 22 after this
			// call, so the listener ends up unpaused.
			this.footerSprite.visible = this.wrapsAround;
			this.headerSprite.visible = this.wrapsAround;
			this.cursorY = this.topY;
			this.cursorHeight = this.heightLimit;
			this.listener.onMessage((byte)11, null, null);
			this.updateCursorPosition();
			this.bottomMarker.speedY = 0;
			this.topMarker.speedY = 0;
		}
		this.menuState = menuState;
	}

	public final void tick() {
		if (this.menuState == 5) {
			// Any excess over rowHeight is discarded when the timer resets.
			this.scrollTimer += this.scrollSpeed;
			if (this.scrollTimer < this.rowHeight) {
				return;
			}
			this.scrollTimer = 0;
			// Example: with 10 items and 6 rows, scrolling stops at itemIndex 3, leaving
			// firstIndex 4, the last full page.
			if (this.itemIndex >= this.items.length - this.visibleRows - 1) {
				this.firstIndex = (short)(this.itemIndex + 1);
				this.setMode((byte)2);
				this.listener.onMessage((byte)22, null, null);
				return;
			}
			++this.itemIndex;
		}
		else {
			if (this.menuState != 6 && this.menuState != 3 && this.menuState != 4 && this.menuState != 1) {
				return;
			}
			// Opening modes use -6, so cursorY moves up 3 and the height grows 6 per call; closing
			// modes reverse both. From height 0, a 110-pixel panel is full after 19 calls (114).
			final short n = (short)(((this.menuState == 4 || this.menuState == 1) ? true : false) ? -6 : 6);
			this.cursorY += n >> 1;
			this.cursorHeight -= n;
			if (this.cursorHeight >= this.heightLimit) {
				// Only opening modes can grow to full height here: mode 1 settles to 2, and mode 4
				// to 5.
				this.setMode(RandomUtil.inRange((short)this.menuState, (short)1, (short)3) ? ((byte)2) : ((byte)5));
				this.listener.onMessage((byte)22, null, null);
				return;
			}
			if (this.cursorHeight <= 0) {
				// With items cleared, open must be called again before the list can be shown.
				this.items = null;
				this.itemIcons = null;
				this.cursorHeight = 0;
				this.listener.onMessage((byte)66, null, null);
			}
		}
	}

	public final void paint(final Graphics graphics) {
		// Re-anchors the sprites if the level has scrolled since the last layout.
		if (this.originX != GameController.instance.level.scrollX) {
			this.updateOrigin();
		}
		switch (this.menuState) {
			case 1:
			case 3:
			case 4:
			case 6: {
				this.drawBackground(graphics);
				break;
			}
			case 2: {
				this.drawBackground(graphics);
				if (this.usesIcons) {
					// Indices past the end throw and are skipped by the empty catch, so only rows
					// that exist are drawn.
					for (int i = this.visibleRows - 1; i >= 0; --i) {
						try {
							this.itemIcons[this.firstIndex + i].draw(graphics, (short)(this.listY + i * this.rowHeight));
						}
						catch (final Exception ex) {}
					}
				}
				else {
					for (int j = this.visibleRows - 1; j >= 0; --j) {
						try {
							if (this.centerText) {
								// Centred text starts at half the leftover width; otherwise a
								// 5-pixel left margin is used.
								this.textRenderer.drawText(graphics, this.originX + (128 - this.textRenderer.textWidth(this.items[this.firstIndex + j]) >> 1), this.listY + j * this.rowHeight, this.items[this.firstIndex + j]);
							}
							else {
								this.textRenderer.drawText(graphics, this.originX + 5, this.listY + j * this.rowHeight, this.items[this.firstIndex + j]);
							}
						}
						catch (final Exception ex2) {}
					}
				}
				break;
			}
			case 5: {
				this.drawBackground(graphics);
				if (this.usesIcons) {
					// Auto-scroll draws one extra row and shifts every row up by scrollTimer,
					// clipped to the content area, so the next item slides in from below. The clip
					// is left set for the caller to restore.
					graphics.setClip(this.originX, this.listY, 128, this.contentHeight);
					for (int k = this.visibleRows; k >= 0; --k) {
						try {
							this.itemIcons[this.itemIndex + k].draw(graphics, (short)(this.listY + k * this.rowHeight - this.scrollTimer));
						}
						catch (final Exception ex3) {}
					}
				}
				else {
					graphics.setClip(this.originX, this.listY, 128, this.contentHeight);
					for (int l = this.visibleRows; l >= 0; --l) {
						try {
							this.textRenderer.drawText(graphics, this.originX + 5, this.listY + l * this.rowHeight - this.scrollTimer, this.items[this.itemIndex + l]);
						}
						catch (final Exception ex4) {}
					}
				}
				break;
			}
		}
	}
}
