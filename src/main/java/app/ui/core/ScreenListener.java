package app.ui.core;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of type 3 paints itself through this method when the layer pass reaches it.
 */
public interface ScreenListener
{
    void paintMenu(Graphics g);
}
