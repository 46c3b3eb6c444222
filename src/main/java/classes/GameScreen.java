/*
 * Runs an overlay drawn as a black band between two marker sprites. The band holds a four-entry
 * Picker, or hands its space to a ListMenu for wrapped messages. State 2 grows the band, 1 shows
 * the picker, 3 shrinks the band back to state 0, and 4, 8 and 9 belong to the ListMenu.
 * onKeyReleased advances the animations and onKey routes input. onMessage is both the entry point
 * for callers and the channel that setState and the ListMenu use to pause and resume input with
 * messages 11 and 22.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class GameScreen implements Scene {
	private byte state;

	private short baseY;

	private short span;

	/**
	 * Set to 20 by showMessage and counted down once per onKeyReleased call in ListMenu states;
	 * keys for the list are ignored until it runs out.
	 */
	private byte timer;

	private Ship topBar;

	private Ship bottomBar;

	private Picker menu;

	private ListMenu listMenu;

	private final Ship lowerMarker;

	private final Ship upperMarker;

	/**
	 * Static, so the same flags are shared by every GameScreen. onMessage never clears entry 3, so
	 * the fourth option stays enabled.
	 */
	private static boolean[] optionFlags;

	/**
	 * Set by message 11 and cleared by 22. While it is set, every key is swallowed and
	 * onKeyReleased runs the band animation.
	 */
	private boolean paused;

	private boolean timerExpired;

	GameScreen() {
		this.timer = 0;
		this.listMenu = null;
		this.timerExpired = false;
		final Stage level = GameController.instance.level;
		this.topBar = (Ship)level.findByType((byte)40);
		this.bottomBar = (Ship)level.findByType((byte)41);
		final Ship ship = (Ship)level.findByType((byte)44);
		// The type-44 ship is taken out of the level and handed to the Picker instead.
		level.removeActor(ship);

		final String[] items = new String[GameScreen.optionFlags.length];
		// Option labels are the strings starting at index 23, one for each entry of optionFlags.
		System.arraycopy(GameController.strings, 23, items, 0, GameScreen.optionFlags.length);
		this.menu = new Picker(this, (short)55, (short)50, (byte)GameScreen.optionFlags.length, items, null, GameScreen.optionFlags, true, (byte)0, this.topBar, this.bottomBar, ship);
		final Actor actor = level.actorsByType[42];
		// Both markers are spawned from the type-42 template; only the lower one is then put in
		// state 1.
		this.upperMarker = (Ship)actor.spawn((short)0, (short)0, (byte)0);
		this.lowerMarker = (Ship)actor.spawn((short)0, (short)0, (byte)0);
		this.lowerMarker.setState((byte)1);
		// Centres both bars in the 128-pixel width; for example, a 100-pixel bar gets posX 14.
		this.topBar.posX = (this.bottomBar.posX = (short)(128 - this.topBar.width >> 1));
		this.lowerMarker.visible = (this.upperMarker.visible = false);
		this.listMenu = new ListMenu(this, this.bottomBar, this.topBar, this.lowerMarker, this.upperMarker);
	}

	private void showMessage(final byte b, final byte state) {
		this.timerExpired = false;
		this.timer = 20;
		this.menu.cursorSprite.visible = false;
		String[] paginate;
		try {
			// Text is wrapped to 118 pixels. If wrapping throws, null is passed on to the list
			// menu.
			paginate = RandomUtil.wrapText(GameController.strings[b], 118, GameController.instance.font);
		}
		catch (final Exception ex) {
			paginate = null;
		}
		this.listMenu.updateOrigin();
		// Opens in static-page mode, showing text rather than icons, with each line centred.
		this.listMenu.open(paginate, true, false, true);
		this.setState(state);
	}

	// States in which the list menu owns input and drawing.
	private static boolean isMenuState(final byte b) {
		switch (b) {
			default: {
				return false;
			}
			case 4:
			case 8:
			case 9: {
				return true;
			}
		}
	}

	public final void onKey(final KeyInput keyInput) {
		if (this.paused) {
			keyInput.consume();
			return;
		}
		if (isMenuState(this.state)) {
			// Dropping keys until the 20-call timer has expired keeps each message on screen for
			// at least that many calls.
			if (!this.timerExpired) {
				keyInput.consume();
				return;
			}
			this.listMenu.handleKey(keyInput);
		}
		else if ((keyInput.upPressed() && keyInput.upTicks() == 0) || (keyInput.downPressed() && keyInput.downTicks() == 0)) {
			// Only a fresh press (tick count 0) of up or down reaches the picker.
			this.menu.handleKey(keyInput);
		}
		else if (((keyInput.firePressed() && keyInput.fireTicks() == 0) || (keyInput.softPressed[1] && keyInput.softTicks[1] == 0) || (keyInput.softPressed[2] && keyInput.softTicks[2] == 0)) && this.state == 1) {
			// Confirm acts only in state 1. Index 0 closes the band, 3 goes to the main menu, 1
			// passes the controller's current state as every argument of setLoadPlan, and 2 opens
			// level select.
			final byte selectedIndex = this.menu.selectedIndex;
			if (selectedIndex == 0) {
				this.setState((byte)3);
			}
			else if (selectedIndex == 3) {
				GameController.instance.enterMainMenu();
				GameController.playMusic(true);
			}
			else if (selectedIndex == 1) {
				final byte state = GameController.instance.state;
				GameController.instance.setLoadPlan(new byte[] { state }, new byte[] { state }, state);
			}
			else if (selectedIndex == 2) {
				GameController.instance.enterLevelSelect();
				GameController.playMusic(true);
			}
		}
	}

	private void updateMarkers() {
		this.upperMarker.posY = (short)(this.baseY - this.upperMarker.height);
		this.lowerMarker.posY = (short)(this.baseY + this.span);
	}

	public final void onKeyReleased(final KeyInput keyInput) {
		if (isMenuState(this.state)) {
			// In ListMenu states, each call ticks the list and counts down the key-block timer.
			this.listMenu.tick();
			--this.timer;
			if (this.timer <= 0) {
				this.timerExpired = true;
			}
			return;
		}
		if (this.paused) {
			if (this.state == 1) {
				this.menu.animate();
				return;
			}
			if (this.state == 2 || this.state == 3) {
				// Opening uses -7: since -7 >> 1 is -4, baseY rises 4 while span grows 7. Closing
				// uses 7, which lowers baseY by 3 and shrinks span by 7. From span 0 the band is
				// open after 13 calls (span 91), and closing from 91 reaches 0 after 13 more.
				final short n = (short)((this.state == 2) ? -7 : 7);
				this.baseY += n >> 1;
				this.span -= n;
				if (this.span >= 90) {
					// Rows are laid out only once the band is fully open; state 1 then resumes
					// input.
					this.menu.layoutItems();
					this.setState((byte)1);
					return;
				}
				if (this.span <= 0) {
					// Message 4 returns the screen to state 0 and hides the markers.
					this.onMessage((byte)4, null, null);
				}
			}
		}
	}

	private void setState(final byte state) {
		// Entering states 2 and 3 sends message 11 to pause, so onKeyReleased animates. State 1
		// sends 22 to resume input and stops both markers.
		if ((this.state = state) == 2) {
			this.onMessage((byte)11, null, null);
			// The band starts as a zero-height line at y 80, with the markers given opposite
			// vertical speeds of 3.
			this.baseY = 80;
			this.span = 0;
			this.lowerMarker.speedY = 3;
			this.upperMarker.speedY = (byte)-this.lowerMarker.speedY;
			this.updateMarkers();
		}
		else if (this.state == 3) {
			// Closing keeps the current baseY and span, so the band shrinks from wherever opening
			// left it.
			this.bottomBar.visible = false;
			this.topBar.visible = false;
			this.menu.hideItems();
			this.onMessage((byte)11, null, null);
			this.upperMarker.speedY = 3;
			this.lowerMarker.speedY = (byte)-this.upperMarker.speedY;
			this.updateMarkers();
		}
		else if (this.state == 1) {
			this.onMessage((byte)22, null, null);
			this.upperMarker.speedY = (byte)(this.lowerMarker.speedY = 0);
		}
	}

	public final void onEnter() {
	}

	public final boolean isBlocking() {
		return true;
	}

	public final void paint(final Graphics graphics) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setColor(0);
		// Fills the full 128-pixel width from the upper marker's top down to the lower marker's
		// top.
		graphics.fillRect(this.upperMarker.posX, this.upperMarker.posY, 128, this.lowerMarker.posY - this.upperMarker.posY);
		if (this.state == 1) {
			this.menu.paint(graphics);
		}
		else if (isMenuState(this.state)) {
			this.listMenu.paint(graphics);
		}
		// Restores the clip saved on entry, because ListMenu.paint narrows it while
		// auto-scrolling.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void onMessage(final byte b, final Actor actor, final Object o) {
		if (b == 3) {
			if (o != null) {
				// The Byte picks which of the first three options are enabled, and any other value
				// leaves the flags unchanged. Example: 4 enables options 0 and 1 and disables 2.
				switch ((Byte)o) {
					case 5: {
						GameScreen.optionFlags[0] = false;
						GameScreen.optionFlags[1] = true;
						GameScreen.optionFlags[2] = false;
						break;
					}
					case 3: {
						GameScreen.optionFlags[0] = true;
						GameScreen.optionFlags[1] = true;
						GameScreen.optionFlags[2] = true;
						break;
					}
					case 4: {
						GameScreen.optionFlags[0] = true;
						GameScreen.optionFlags[1] = true;
						GameScreen.optionFlags[2] = false;
						break;
					}
					case 2: {
						GameScreen.optionFlags[0] = false;
						GameScreen.optionFlags[1] = true;
						GameScreen.optionFlags[2] = true;
						break;
					}
				}
				// When a value is given, the picker is recentred at the current scroll position
				// and its visible rows are capped at its item count. Its selection is then set to
				// the first enabled entry.
				this.listMenu.updateOrigin();
				final Picker menu = this.menu;
				menu.clipX = GameController.instance.level.scrollX;
				menu.visibleCount = (menu.visibleCount > menu.itemCount) ? menu.itemCount : menu.visibleCount;
				menu.leftSprite.posX = (menu.rightSprite.posX = (short)(menu.clipX + (128 - menu.leftSprite.width >> 1)));
				menu.cursorSprite.posX = (short)(menu.clipX + (128 - menu.cursorSprite.width >> 1));
				menu.selectedIndex = menu.nextEnabledIndex((byte)-1, false);
				menu.focusIndex = menu.selectedIndex;
				// Scroll back so the selection sits in the middle of the visible rows.
				for (int i = 0; i < menu.visibleCount >> 1; i++) {
					menu.focusIndex = menu.nextEnabledIndex(menu.focusIndex, true);
				}
			}
			// The band opens whether or not a value was given.
			this.setState((byte)2);
			GameController.instance.level.inMenu = true;
			this.lowerMarker.visible = (this.upperMarker.visible = true);
		}
		else if (b == 11) {
			this.paused = true;
		}
		else if (b == 22) {
			this.paused = false;
		}
		else if (b == 4) {
			this.lowerMarker.speedY = (this.upperMarker.speedY = 0);
			this.setState((byte)0);
			GameController.instance.level.inMenu = false;
			this.lowerMarker.visible = (this.upperMarker.visible = false);
		}
		else if (b == 5) {
			GameController.instance.level.inMenu = true;
			// Message 5 shows the string whose index is the Byte argument. Messages 9 and 10 below
			// show fixed strings in states 8 and 9.
			this.showMessage((byte)o, (byte)4);
		}
		else if (b == 9) {
			GameController.instance.level.inMenu = true;
			this.showMessage((byte)38, (byte)8);
		}
		else if (b == 10) {
			GameController.instance.level.inMenu = true;
			// String 36 is the default. Byte values 2, 1, 3 and 4 pick strings 61, 62, 63 and 64.
			byte b2 = 36;
			if (o != null) {
				switch ((Byte)o) {
					case 2: {
						b2 = 61;
						break;
					}
					case 1: {
						b2 = 62;
						break;
					}
					case 3: {
						b2 = 63;
						break;
					}
					case 4: {
						b2 = 64;
						break;
					}
				}
			}
			this.showMessage(b2, (byte)9);
		}
		else if (b == 66) {
			// ListMenu sends message 66 once its close animation has shrunk to zero height.
			switch (this.state) {
				case 8: {
					// State 8 passes control to the HUD with message 33 and leaves this screen in
					// state 8.
					GameController.instance.level.inMenu = false;
					this.upperMarker.visible = (this.lowerMarker.visible = false);
					GameController.instance.level.hud.onMessage((byte)33, null, null);
					return;
				}
				case 4: {
					this.onMessage((byte)4, null, null);
					return;
				}
				case 9: {
					GameController.instance.level.hud.onMessage((byte)44, null, null);
					break;
				}
			}
		}
	}

	static {
		GameScreen.optionFlags = new boolean[] { true, true, true, true };
	}
}
