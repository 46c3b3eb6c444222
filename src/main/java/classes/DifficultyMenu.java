/*
 * Shows a "{ n/5 }" counter and lets up/down move an index through 1 to 5, reloading the stage
 * through enterBabe for each index no greater than options[2]. Moving onto a higher index loads
 * entry 0 only once, with lockedShown suppressing repeat loads. Fire or either soft key leaves to
 * the main menu or to level select, depending on how the menu was entered. The state is static
 * because every enterBabe reload builds a new DifficultyMenu through readHud.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class DifficultyMenu implements Scene {
	
	private static byte index = 1;
	private static boolean lockedShown = false;
	private static boolean fromMainScreen = true;
	
	/**
	 * Derived from font spacing on a 128x160 screen; with spacing 8, x is 128-40=88 and y is
	 * 160-8-4=148.
	 */
	private final short origin_x = (short) (128 - GameController.instance.font.spacing*5);
	private final short origin_y = (short) ((160 - GameController.instance.font.spacing) - (GameController.instance.font.spacing >> 1));
	
	DifficultyMenu() {
	}
	
	/**
	 * A reload started from this menu leaves prev_state at 8, so neither branch runs and the
	 * static index carries over.
	 */
	public void onEnter() {
		if (GameController.instance.prev_state >= 4 && GameController.instance.prev_state <= 6) {
			fromMainScreen = false;
			index = GameController.instance.babe;
			lockedShown = false;
		} else if (GameController.instance.prev_state == 3) {
				fromMainScreen = true;
				index = 1;
			if (GameController.instance.babe == 0) {
				lockedShown = true;
			} else {
				lockedShown = false;
			}
		}
	}
	
	public boolean isBlocking() {
		return false;
	}

	public void onKey(KeyInput input) {
		if ((input.firePressed() && input.fireTicks()==0) ||
			(input.softPressed[2] && input.softTicks[2]==0) ||
			(input.softPressed[1] && input.softTicks[1]==0)
			) {
			// pendingIntro forces the main menu even when the menu was entered from a level.
			if (fromMainScreen || GameController.pendingIntro) {
			GameController.instance.enterMainMenu();
			} else {
				GameController.instance.enterLevelSelect();
			}
		} else if (input.upPressed() && input.upTicks()==0) {
			// Wraps from 1 to 5. With options[2]=3, pressing up from 5 only sets index 4, with no
			// reload.
			if (index - 1 > 0) {
				if (index - 1 <= GameController.options[2]) {
					index -= 1;
					GameController.instance.enterBabe(index);
					lockedShown = false;
				} else {
					--index;
				}
			}	else {
				index = 5;
				if (index <= GameController.options[2]) {
					GameController.instance.enterBabe(index);
					lockedShown = false;
				} else if (!lockedShown) {
					GameController.instance.enterBabe((byte) 0);
					lockedShown = true;
				}
			}
		} else if (input.downPressed() && input.downTicks()==0) {
			// With options[2]=3, pressing down from 3 sets index 4 and loads entry 0 unless
			// lockedShown is already set.
			if (index + 1 <= 5) {
				if (index + 1 <= GameController.options[2]) {
					index += 1;
					GameController.instance.enterBabe(index);
					lockedShown = false;
				} else {
					++index;
				if (!lockedShown) {
					GameController.instance.enterBabe((byte) 0);
					lockedShown = true;
				}
				}
			}	else {
				// Wraps to 1, but reloads only when options[2] is at least 1.
				index = 1;
				if (index <= GameController.options[2]) {
					GameController.instance.enterBabe(index);
					lockedShown = false;
				}
			}
		}
	}

	public void onKeyReleased(KeyInput input) {
		
	}

	public void paint(Graphics g) {
		GameController.instance.font.drawText(g, origin_x, origin_y, " { " + index + "/5 }");
	}

	public void onMessage(byte type, Actor a, Object o) {
	}
}
