// Stand-in for the handset's Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry
// serves. It holds only what the game calls: a canvas that asks for the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
