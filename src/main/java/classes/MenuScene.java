/*
 * Blocking overlay that opens as two marker ships slide apart, offers a three-item Picker built
 * from strings 19 to 21, and closes by sliding the markers back together. Message 3 opens it in
 * mode 2, soft key 2 closes it in mode 3, and mode 1 is the open, selectable state. onKeyReleased
 * steps the slide while input is locked and switches mode at either end. Messages 11 and 22 lock
 * and unlock input. Message 4 resets everything and clears the stage's inMenu flag.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class MenuScene implements Scene {

	private Ship leftButton;
	private Ship rightButton;
	private Picker menu;
	private final Ship topMarker;
	private final Ship bottomMarker;
	private boolean inputLocked;
	private short offset;
	private short targetY;
	private byte mode;
	private byte selectedIndex;

	/**
	 * The type-44 actor is taken off the stage and handed to the Picker. The two markers come from
	 * the type-42 template in states 0 and 1. The buttons are centred on the 128-px width.
	 */
	MenuScene() {
		this.selectedIndex = 0;
		Stage stage = GameController.instance.level;
		this.leftButton = (Ship) stage.findByType((byte) 40);
		this.rightButton = (Ship) stage.findByType((byte) 41);
		Ship menuButton = (Ship) stage.findByType((byte) 44);
		stage.removeActor(menuButton);
		String[] labels = new String[3];
		System.arraycopy(GameController.strings, 19, labels, 0, 3);
		this.menu = new Picker(this, labels, new boolean[]{true, true, true}, leftButton, rightButton, menuButton);
		Actor marker = stage.actorsByType[42];
		this.topMarker = (Ship) marker.spawn((short) 0, (short) 0, (byte) 0);
		this.topMarker.setState((byte) 0);
		this.bottomMarker = (Ship) marker.spawn((short) 0, (short) 0, (byte) 0);
		this.bottomMarker.setState((byte) 1);
		short buttonX = (short) (128 - this.leftButton.width >> 1);
		this.leftButton.posX = buttonX;
		this.rightButton.posX = buttonX;
		this.topMarker.visible = false;
		this.bottomMarker.visible = false;
	}

	public final void onEnter() {}

	/**
	 * Mode 2 places both markers at targetY 80 and moves them apart at 3 px per update. Mode 3
	 * hides the buttons and items and moves the markers back together. Both modes lock input
	 * through message 11. Mode 1 unlocks through message 22 and stops the markers.
	 */
	private void setMode(byte newMode) {
		this.mode = newMode;
		if (this.mode == 2) {
			onMessage((byte) 11, null, null);
			targetY = (short) 80;
			offset = 0;
			bottomMarker.speedY = 3;
			topMarker.speedY = (byte) -bottomMarker.speedY;
			layoutMarkers();
		} else if (this.mode == 3) {
			rightButton.visible = false;
			leftButton.visible = false;
			menu.hideItems();
			onMessage((byte) 11, null, null);
			topMarker.speedY = 3;
			bottomMarker.speedY = (byte) -topMarker.speedY;
			layoutMarkers();
		} else if (this.mode == 1) {
			onMessage((byte) 22, null, null);
			byte reset = (byte) 0;
			topMarker.speedY = reset;
			bottomMarker.speedY = reset;
		}
	}

	private void layoutMarkers() {
		this.topMarker.posY = (short) (this.targetY - this.topMarker.height);
		this.bottomMarker.posY = (short) (this.targetY + this.offset);
	}

	public final boolean isBlocking() {
		return true;
	}

	public final void onKey(KeyInput input) {
		if (inputLocked) return;
		if (input.upPressed() && input.upTicks() == 0) {
			menu.handleKey(input);
		} else if (input.downPressed() && input.downTicks() == 0) {
			menu.handleKey(input);
		} else if ((!input.firePressed() || input.fireTicks() != 0)
				&& (!input.softPressed[1] || input.softTicks[1] != 0)) {
			if (input.softPressed[2] && input.softTicks[2] == 0) {
				setMode((byte) 3);
			}
		} else {
			// Reached on a fresh press of fire or soft key 1. Only in mode 1 do choices 0 to 2 set
			// subChapter 1 to 3 and request load plan 4 to 6.
			byte choice = menu.selectedIndex;
			if (mode == 1) {
				if (choice == 0) {
					GameController.instance.subChapter = (byte) 1;
					GameController.instance.setLoadPlan(new byte[]{7}, new byte[]{4}, (byte) 4);
				} else if (choice == 1) {
					GameController.instance.subChapter = (byte) 2;
					GameController.instance.setLoadPlan(new byte[]{7}, new byte[]{5}, (byte) 5);
				} else if (choice == 2) {
					GameController.instance.subChapter = (byte) 3;
					GameController.instance.setLoadPlan(new byte[]{7}, new byte[]{6}, (byte) 6);
				}
			}
		}
	}

	public final void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setColor(0);
		// Black band between the two markers. The clip saved above is restored afterwards, so
		// drawing after this scene gets the same clip.
		g.fillRect(0, topMarker.posY, 128, bottomMarker.posY - topMarker.posY);
		if (mode == 1) {
			menu.paint(g);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void onMessage(byte type, Actor source, Object payload) {
		if (type == 3) {
			this.selectedIndex = ((byte[]) payload)[0];
			setMode((byte) 2);
			GameController.instance.level.inMenu = true;
			topMarker.visible = true;
			bottomMarker.visible = true;
		} else if (type == 11) {
			inputLocked = true;
		} else if (type == 22) {
			inputLocked = false;
		} else if (type == 4) {
			byte reset = (byte) 0;
			topMarker.speedY = reset;
			bottomMarker.speedY = reset;
			setMode((byte) 0);
			GameController.instance.level.inMenu = false;
			topMarker.visible = false;
			bottomMarker.visible = false;
		}
	}

	public final void onKeyReleased(KeyInput input) {
		if (!inputLocked) return;
		if (mode == 1) {
			menu.animate();
			return;
		}
		// Mode 2 lowers targetY by 4 (-7 >> 1) and raises offset by 7, so offset passes 90 after
		// 13 updates (91) and the menu opens. Mode 3 reverses this by 3 and 7 until offset reaches
		// 0 and message 4 closes the menu.
		if (mode == 2 || mode == 3) {
			int step;
			if (mode == 2) {
				step = -7;
			} else {
				step = 7;
			}
			targetY = (short) (targetY + (step >> 1));
			offset = (short) (offset - step);
			if (offset >= 90) {
				menu.layoutItems();
				setMode((byte) 1);
				byte count = (byte) menu.optionSprites.length;
				for (byte i = 0; i < count; i++) {
					Ship option = menu.optionSprites[i];
					// options[i + 3] is the flag LevelScene sets for subChapter i + 1. An
					// unflagged item is hidden when selectedIndex is at or beyond options[2].
					if (GameController.options[i + 3] == 0 && selectedIndex >= GameController.options[2]) {
						option.visible = false;
					} else {
						option.setState((byte) 1);
						option.visible = true;
					}
				}
			} else if (offset <= 0) {
				onMessage((byte) 4, null, null);
			}
		}
	}
}
