package app.ui.core;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of the screen. Type 0 fills its region with the Integer colour it was given, type 1
 * draws a region of its image, and type 3 is a subclass that paints itself (ScreenListener). The
 * id is the layer's key and its place in the paint order.
 */
public class BaseScreen
{
    public String name;
    public int type;
    public Object resource;
    public Image currentImage;
    public int x, y, width, height;
    private int id;
    private boolean visible = true;
    // The region set by drawRegion: source rectangle, destination and Nokia manipulation.
    public int frameX, frameY, frameWidth, frameHeight, drawOffsetX, drawOffsetY, manipulation;

    public BaseScreen(String name, int type, Object resource, int width, int height, int id, boolean flag)
    {
        this.name = name;
        this.type = type;
        this.resource = resource;
        this.width = width;
        this.height = height;
        this.id = id;
        if (resource instanceof Image)
            currentImage = (Image) resource;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int newId)
    {
        id = newId;
    }

    public void setVisible(boolean shown, int unused)
    {
        visible = shown;
    }

    public void drawRegion(int srcX, int srcY, int w, int h, int destX, int destY, int manip)
    {
        frameX = srcX;
        frameY = srcY;
        frameWidth = w;
        frameHeight = h;
        drawOffsetX = destX;
        drawOffsetY = destY;
        manipulation = manip;
    }

    /**
     * Draws the stored region of currentImage through a clip, so a source rectangle may reach past
     * the image. A flip mirrors the whole image and the source rectangle with it.
     */
    public void drawFrame(Graphics g)
    {
        if (currentImage != null)
        {
            int left = frameX;
            int top = frameY;
            if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0)
                left = currentImage.getWidth() - frameX - frameWidth;
            if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0)
                top = currentImage.getHeight() - frameY - frameHeight;
            g.setClip(drawOffsetX, drawOffsetY, frameWidth, frameHeight);
            DirectUtils.getDirectGraphics(g).drawImage(currentImage, drawOffsetX - left, drawOffsetY - top, Graphics.TOP | Graphics.LEFT, manipulation);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * One step of the layer pass; hidden layers draw nothing.
     */
    public void draw(Graphics g)
    {
        if (!visible)
            return;
        if (type == 0)
        {
            g.setClip(0, 0, 176, 208);
            g.setColor(((Integer) resource).intValue());
            g.fillRect(drawOffsetX, drawOffsetY, frameWidth, frameHeight);
        }
        else if (type == 1)
            drawFrame(g);
        else if (this instanceof ScreenListener)
            ((ScreenListener) this).paintMenu(g);
    }

    /**
     * The game loop repaints every tick, so a layer has nothing to ask for.
     */
    public void requestRepaint(boolean repaint, int unused)
    {
    }
}
