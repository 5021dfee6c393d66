/*
 * Shows a menu as one band of a vertical image strip, where the strip's height is split evenly
 * among the item strings and band i stands for item i. Left and right move currentIndex with
 * wraparound and request a repaint, and paintMenu clips to one band and offsets the image so the
 * current band shows. Fire or key -6 passes the menu to the controller's onMenuAction; key -7
 * returns 1 and every other path returns 0. releaseResources nulls the items, image and
 * controller, so no other method may run after it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.core.BaseScreen;
import app.ui.core.ScreenListener;

public class ImageMenu extends BaseScreen implements ScreenListener
{
    protected int itemHeight;
    protected int itemWidth;

    // 当前选中项（本对话框正显示在屏幕上的菜单项）
    protected volatile int currentIndex = 0;

    // 菜单元素的位置
    protected int originX;
    protected int originY;

    // 菜单状态
    protected volatile int state;

    // 菜单元素
    protected String[] items;
    protected Image itemImage;

    // 是否可见
    protected boolean visible;
    
    private Battle controller;

    public ImageMenu(int x, int y, Image imageData, String[] itemText, Battle ctrl)
    {
    	super("menu", 3, "ImageMenu", 0, 0, 0x00FFFFF1, false);
        originX = x; originY = y;
        controller = ctrl;
        visible = true;
        itemImage = imageData;
        items = itemText;
        itemWidth = imageData.getWidth();
        // Band height is the image height divided by the item count, truncated: a 62-pixel strip
        // with 3 items gives 20. With a null or empty item array it stays 0.
        if (items != null && items.length > 0)
            itemHeight = imageData.getHeight() / items.length;
        state = 0;
    }

    // 返回当前选中的菜单元素
    public final String getSelectedItem()
    {
        synchronized (items)
        {
            // handleInput keeps currentIndex within 0 to items.length-1, so this lookup stays in
            // range while the same array is in use.
            return items[currentIndex].toString();
        }
    }

    // 设置菜单状态
    public final void setState(int s)
    {
        state = s;
    }


    public void paintMenu(Graphics g)
    {
        if (visible && items != null)
        {
            int x = originX;
            int y = originY;

            g.setClip(x, originY, itemWidth, itemHeight);
            // The strip is shifted up so that band currentIndex lands in the clip. With band
            // height 20, item 2 is drawn at originY-40.
            g.drawImage(itemImage, x, originY - currentIndex*itemHeight, Graphics.TOP | Graphics.LEFT);
        }

    }

    public void releaseResources()
    {
        items = null;
        itemImage = null;
        controller = null;
        System.gc();
    }
    
    /**
     * Keys -6 and -7 are tested on key before keyCode is looked at, so they never reach the
     * direction switch.
     */
    public int handleInput(int key, int keyCode)
    {
        // left soft key 左功能键
        if (key == -6)
        {
        	controller.onMenuAction(this);
        	return 0;
        }

        // right soft key 右功能键
        if (key == -7)
        	return 1;

        switch(keyCode)
        {
            // 左
            case Canvas.LEFT:
                // At index 0, Left wraps to the last item; at the last item, Right wraps to 0.
                // With 3 items, Left from 0 gives 2.
                if(currentIndex>0)
                    currentIndex--;
                else
                    currentIndex = items.length - 1;
                requestRepaint(true, 1);
                break;

            // 右
            case Canvas.RIGHT:
                if(currentIndex< items.length-1)
                    currentIndex++;
                else
                    currentIndex = 0;
                requestRepaint(true, 1);
                break;

            case Canvas.FIRE:
            	controller.onMenuAction(this);
                break;
        }

        requestRepaint(true, 1);
        return 0;
    }

}
