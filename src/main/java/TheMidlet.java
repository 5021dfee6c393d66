/*
 * Runs the game as a MIDlet whose only screen is a Battle canvas. The constructor starts that
 * canvas's thread. destroyApp destroys the canvas and drops it, and exit uses destroyApp before
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet
{
    private Battle mainCanvas;
    
    public TheMidlet()
    {
        mainCanvas = new Battle(this);
        mainCanvas.startThread();
    }

    //退出游戏
    public void exit()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    protected void destroyApp(boolean condition){
        if(mainCanvas!=null){
            mainCanvas.destroy();
        }
        mainCanvas = null;
    }

    protected void pauseApp(){
    }

    protected void startApp(){
        final Display display = Display.getDisplay(this);
        final Displayable nextDisplayable = display.getCurrent();
        // On the first start nothing is shown yet, so the canvas is installed. Later starts
        // re-show whatever screen is current.
        if (nextDisplayable == null) {
            display.setCurrent(mainCanvas);
        } else {
            display.setCurrent(nextDisplayable);
        }
    }
}
