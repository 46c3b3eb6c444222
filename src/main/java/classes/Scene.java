/*
 * Scene contract: the active screen gets stage messages, key presses and releases, an entry call,
 * a blocking query and painting.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public interface Scene
{
   // Method definitions
   public abstract void onMessage(byte message, Actor sender, Object parameter);
   public abstract void onKey(KeyInput keyState);
   public abstract void onKeyReleased(KeyInput keyState);
   public abstract void onEnter();
   public abstract boolean isBlocking();
   public abstract void paint(Graphics graphics);
}
