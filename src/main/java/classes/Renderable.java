/*
 * Contract for objects the game updates with key input, draws, starts and stops.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public interface Renderable
{
    public void update(KeyInput keyInput);
    
    public void draw(Graphics graphics);
    
    public void onStop();
    
    public void onStart();
}
