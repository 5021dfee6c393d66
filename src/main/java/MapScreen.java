/*
 * Serves two roles, chosen by the constructor: a bordered text menu whose entries a controller
 * acts on, and a scrolling tile map drawn into an off-screen image. For the map, loadMap or
 * loadMapData read tile bytes from a packed resource, and refresh paints the visible tiles from a
 * horizontal tile sheet into mapBuffer through drawTiles. handleInput then shifts that buffer and
 * redraws only the exposed strip, using selectedIndex and scrollY as the horizontal and vertical
 * pixel scroll. In menu mode the same selectedIndex is the chosen entry and mapWidth is the extra
 * gap between lines.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.core.BaseScreen;
import app.ui.core.ScreenListener;

public class MapScreen extends BaseScreen implements ScreenListener
{
    /**
     * In map mode this is the horizontal scroll in map pixels; in menu mode it is the index of the
     * highlighted entry.
     */
    public int selectedIndex = 0;
    public int scrollY = 0;
    public Image backgroundImage = null;
    public boolean isHorizontal;
    private Vector items;
    private Battle controller;
    public byte[] tiles;
    /**
     * Second layer with the same indexing as tiles; loadMap fills every entry with -10.
     */
    public byte[] revealedTiles;
    /**
     * loadMap stores the map index here for the gate lookup, and menu Left and Right overwrite it
     * with 1 and 2.
     */
    public int moveDirection;
    public int mapHeight;
    public int mapWidth;
    public byte[] gateData;
    /**
     * Static, so each loadMap call replaces the record starts seen by every instance.
     */
    public static int[] gatePositions;
    public static final int TILE_SIZE = 16;
    public static final int SLIDE_STEP = 2;
    /**
     * Row 0 gives byte offsets into map.png indexed by map number; row 1 gives offsets into
     * gate.png indexed by the same number.
     */
    public static final int[][] dataOffsets = {{0,308,776,1184,1492,1960,1960,1960,1960,1960,1960,1960,1960,1960,1960,1960,1960,1960,1960,2368,2676},{0,35,147,287,342,458,533,632,738,893,979,1103,1209,1315,1459,1608,1728,1753,1798,1873,2002,2007,2032,2205}};
    /**
     * Holds 23 strings, the same count as routeLengths.
     */
    public static final String[] placeNames = {"\u4f0f\u9b54\u5c71","\u4f0f\u9b54\u5c71\u5357","\u6728\u5b50\u6797","\u6728\u5b50\u6797\u4e1c","\u98ce\u5d16\u9547\u4e1c","\u98ce\u5d16\u9547","\u98ce\u5d16\u9547\u5357","\u4e94\u96f7\u95e8\u897f","\u4e94\u96f7\u95e8","\u4e94\u96f7\u95e8\u4e1c","\u4e94\u96f7","\u98ce\u5d16\u9547\u897f","\u64c2\u9f13\u5c71","\u767d\u6768\u6797","\u9ebb\u96c0\u5cad","\u5723\u7130\u95e8\u4e1c","\u5723\u7130\u95e8","\u4f0f\u9b54\u5c71","\u6728\u5b50\u6797","\u6728\u5b50\u6797\u4e1c","\u4e94\u96f7\u95e8\u897f","\u4e94\u96f7\u95e8\u4e1c","\u767d\u6768\u6797"};
    public static final int[] routeLengths = {3,2,4,3,2,4,3,5,2,4,3,2,4,5,3,2,6,5,1,1,4,1,1};
    /**
     * Holds 27 rows of four ints; the first two values of each row lie within 0 to 22, the index
     * range of placeNames and routeLengths.
     */
    public static final int[][] graphEdges = {
        {0,1,1245198,1245184}, {1,2,655382,655360}, {2,3,1245203,14}, {2,4,19,1245206},
        {4,5,22,1245203}, {6,7,589843,589824}, {7,8,1245203,21}, {8,9,917517,19},
        {9,10,1245184,0}, {11,12,19,1245203}, {12,13,589824,655379}, {13,14,1245184,1245206},
        {13,15,0,1245184}, {15,16,19,917523}, {17,1,1245198,1245184}, {1,18,655382,655360},
        {18,3,1245203,14}, {18,19,1245203,14}, {2,19,1245203,14}, {18,4,19,1245206},
        {6,20,589843,589824}, {20,8,1245203,21}, {8,21,917517,19}, {21,10,1245184,0},
        {12,22,589824,655379}, {22,14,1245184,1245206}, {22,15,0,1245184}
    };
    /**
     * Returned by getTile for the terrain layer when the position falls outside the tile array.
     */
    public static final byte OUT_OF_BOUNDS_TILE = 27;
    public boolean needsRedraw;
    public static final int MARGIN = 5;//普通菜单有效
    public static final int SCREEN_HEIGHT = 208;
    public static final int SCREEN_WIDTH = 176;
    private Graphics bufferGraphics = null;
    private Graphics halfBufferGraphics = null;
    private Image mapBuffer = null;
    private Image halfMapBuffer = null;
    private int[] pixelBuffer;

    public MapScreen(Battle ctrl)
    {
        // A text menu; mapWidth is set to 1 because paintMenu adds it to each line's pitch.
        super("TEXTMENU", 3, "TEXTMENU", SCREEN_WIDTH, SCREEN_HEIGHT, 4640, false);
        items = new Vector();
        controller = ctrl;
        mapWidth = 1;
    }

    public MapScreen(Image background)
    {
        super("BKMAP", 3, "BKMAP", SCREEN_WIDTH, SCREEN_HEIGHT, 1, false);
        items = new Vector();
        // Creates both the full buffer and the half-size buffer (bits 4 and 8).
        manageBuffers(4|8);
        backgroundImage = background;
    }

    /**
     * Bit 1 drops the full buffer and bit 2 drops the half buffer; bit 4 creates the full buffer
     * at width by height and bit 8 creates a half buffer. Drops run before creates, so a mask of
     * 1|4 rebuilds the full buffer. Creation is skipped when the buffer already exists. At 176 by
     * 208 the half buffer is 88 by 104.
     */
    public void manageBuffers(int mask)
    {
        if ((mask & 1) == 1)
        {
            mapBuffer = null;
            bufferGraphics = null;
            System.gc();
        }
        if ((mask & 2) == 2)
        {
            halfMapBuffer = null;
            halfBufferGraphics = null;
            System.gc();
        }
        if ((mask & 4) == 4)
        {
            if (mapBuffer == null)
            {
                mapBuffer = Image.createImage(width, height);
                bufferGraphics = mapBuffer.getGraphics();
            }
        }
        if ((mask & 8) == 8)
        {
            if (halfMapBuffer == null)
            {
                halfMapBuffer = Image.createImage(width/2, height/2);
                halfBufferGraphics = halfMapBuffer.getGraphics();
            }
        }
    }

    // 加载非移动地图数据
    public void loadMapData(boolean isSmallMap, int smallMapIndex)
    {
        // Each resource stores a 4-byte little-endian width and height in pixels, then one byte
        // per 16x16 tile in row-major order.
        InputStream is;
        if (isSmallMap)
            is = getClass().getResourceAsStream("/smallmap.png");
        else
            is = getClass().getResourceAsStream("/map.png");

        // Both sizes must start at 0 because the loops below add each byte into them.
        mapWidth = mapHeight = 0;
        tiles = null;
        System.gc();

        try
        {
            if (!isSmallMap)
            {
                // Only map.png is a pack of several maps; smallmap.png is read from its start, so
                // smallMapIndex matters only when isSmallMap is false.
                is.skip(dataOffsets[0][smallMapIndex]);
            }

            for (int i = 0; i < 4; i++)
                mapWidth += is.read() << 8*i;

            for (int i = 0; i < 4; i++)
                mapHeight += is.read() << 8*i;

            // One byte per tile: a 320 by 240 map gives 20 * 15 = 300 entries.
            tiles = new byte[mapWidth*mapHeight/TILE_SIZE/TILE_SIZE];
            is.read(tiles);
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void loadMap(int mapIndex)
    {
        // Index -1 leaves the current map and gate data as they are.
        if (mapIndex == -1)
            return;

        moveDirection = mapIndex;
        // 加载地图
        InputStream is = getClass().getResourceAsStream("/map.png");

        mapWidth = mapHeight = 0;
        tiles = null;
        revealedTiles = null;
        System.gc();

        try
        {
            is.skip(dataOffsets[0][mapIndex]);

            for (int i = 0; i < 4; i++)
                mapWidth += is.read() << 8*i;

            for (int i = 0; i < 4; i++)
                mapHeight += is.read() << 8*i;

            tiles = new byte[mapWidth*mapHeight/TILE_SIZE/TILE_SIZE];
            // Unlike loadMapData, this also allocates the revealed layer at the same size.
            revealedTiles = new byte[tiles.length];
            is.read(tiles);
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        for (int i = 0; i < revealedTiles.length; i++)
        {
        	revealedTiles[i] = -10;
        }

        // 加载连接点
        byte[] temp = new byte[5];
        int j;
        InputStream is2 = getClass().getResourceAsStream("/gate.png");
        j = 0;
        try
        {
            is2.skip(dataOffsets[1][moveDirection]);
            is2.read(temp, 0, 5);

            for (int i = 0; i < 4; i++)
            {
                int k = temp[i];
                // Java bytes are signed, so a negative byte is masked back to 0 to 255 before it
                // is shifted into place.
                if (k < 0)
                    k = temp[i]&0xff;
                j += k<<8*i;
            }
            gateData = new byte[j];
            is2.read(gateData, 0, j);

            j = temp[4]&~0;
            // Index 0 is written unconditionally, so a record count of 0 cannot go through this
            // step.
            gatePositions = new int[j];
            gatePositions[0] = 0;
            int k, l = 2;
            // Each record begins with 3 bytes and holds as many 7-byte entries as its byte at
            // offset 2 gives. If record 0 has 2 there, record 1 starts at 3 + 14 = 17 and its
            // count is read from byte 19.
            for (k = 1; k < j; k++)
            {
                gatePositions[k] = 3+7*(gateData[l]&~0) + gatePositions[k-1];
                l = gatePositions[k]+2;
            }

            is2.close();
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    // 将地图格子绘制到缓冲图像
    private void drawTiles(int offsetX, int offsetY, int x, int y, int cols, int rows)
    {   
        byte tileIndex = 0;
        // Snaps the map pixel to its tile edge and converts it back to screen space. With
        // selectedIndex 37 and offsetX 0, startX is 32 - 37 = -5, so the first column is partly
        // off screen.
        int startX = (selectedIndex+offsetX)/TILE_SIZE*TILE_SIZE - selectedIndex;
        int startY = (scrollY+offsetY)/TILE_SIZE*TILE_SIZE - scrollY;
        
        for (int row = 0; row < rows; row++)
        {
            for (int col = 0; col < cols; col++)
            {
                // Tile index from map pixels: row y/16 + row, column x/16 + col, with mapWidth/16
                // tiles per row.
                int index = (y/TILE_SIZE + row)*(mapWidth/TILE_SIZE) + x/TILE_SIZE + col;
                if (index < tiles.length)
                {
                    tileIndex = tiles[index];
                    bufferGraphics.setClip(startX+TILE_SIZE*col, startY+TILE_SIZE*row, TILE_SIZE, TILE_SIZE);
                    // The tile sheet is one row of 16-pixel tiles. Drawing it 16*tileIndex pixels
                    // left of the cell, with the clip set to the cell, puts tile tileIndex in
                    // view: tile 3 at column 0 is drawn at startX - 48.
                    bufferGraphics.drawImage(backgroundImage, startX+TILE_SIZE*(col-tileIndex), startY+TILE_SIZE*row, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void paintMenu(Graphics g)
    {
        // When getId returns 1 the prepared map buffer is copied to the screen; any other id draws
        // the text menu.
        if (getId() == 1)
        {
            g.setClip(0, 0, width, height);
            if (mapBuffer != null) g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(255);
        }
        else
        {
            g.setClip(x, y, width+1, height+1);
            
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            if (dg != null) {
                // Draws the translucent backing that setBounds filled, inset 3 pixels, with a scan
                // length equal to its width.
                dg.drawPixels(pixelBuffer, true, 0, width-(MARGIN+1), x+3, y+3, width-(MARGIN+1), height-(MARGIN+1) , 0, DirectGraphics.TYPE_INT_8888_ARGB);
            }
            g.setColor(0xffffff);
            g.drawRect(x+3, y+3, width-(MARGIN+1), height-(MARGIN+1));
            g.drawRect(x, y, width, height);

            int elems = items.size();
            if (elems > 0)
            {
                int lineHeight = g.getFont().getHeight() + 3;
                int itemOffsetX = x + 8;
                int itemOffsetY = y + 8;
                
                for (int i = 0; i < elems; i++)
                {
                	g.setColor(0xFFFFFF);
                    g.drawString(items.elementAt(i).toString(), itemOffsetX, itemOffsetY, Graphics.TOP | Graphics.LEFT);
                	// Each entry is drawn in white, then in black one pixel up and left, giving an
                	// outlined look.
                	g.setColor(0);
                    g.drawString(items.elementAt(i).toString(), itemOffsetX-1, itemOffsetY-1, Graphics.TOP | Graphics.LEFT);
                    // Line pitch is font height + 3 + mapWidth. With a 12-pixel font and mapWidth
                    // 1, entries are 16 pixels apart.
                    itemOffsetY += lineHeight + mapWidth;
                }
                
                // 画选择框
            	g.setColor(0xCCCCCC);
	            // The highlight uses the same pitch as the entries; with that 12-pixel font, entry
	            // 2 gets a bar at y + 39, 15 pixels high, since 1/2 truncates to 0.
	            g.fillRect(x+5, y+7 + selectedIndex*(mapWidth + lineHeight), width-(MARGIN*2), mapWidth/2 + lineHeight);
                g.setColor(0);
                g.drawString(items.elementAt(selectedIndex).toString(), itemOffsetX+1, y+9 + selectedIndex*(mapWidth + lineHeight), Graphics.TOP | Graphics.LEFT);
                g.setColor(0xF7B655);
                g.drawString(items.elementAt(selectedIndex).toString(), itemOffsetX, y+8 + selectedIndex*(mapWidth + lineHeight), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void releaseResources()
    {
        // Drops both off-screen buffers (bits 1 and 2) before the remaining references are
        // cleared.
        manageBuffers(1|2);
        backgroundImage = null;
        mapBuffer = null;
        bufferGraphics = null;
        revealedTiles = null;
        tiles = null;
        pixelBuffer = null;
        if (items != null)
            items.removeAllElements();
        items = null;
    }
        
    /**
     * In map mode, keyCode picks the direction and key is the scroll step in pixels. The buffer
     * content is shifted and only the strip that comes into view is redrawn with drawTiles. While
     * Battle.inFight is set, only the scroll position changes. Unknown directions return 0 without
     * a repaint; every other path repaints and returns 1.
     */
    public int handleInput(int key, int keyCode)
    {
        // 处理滚动地图的消息
        if(this.name.equals("BKMAP") || this.name.equals("smallMap"))
        {
            // 重画
            byte redrawWidth  = 1;
            byte redrawHeight = 1;
            bufferGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // 处理滚动
            switch (keyCode)
            {
                // up
                case Canvas.UP:
                    if (scrollY > 0)
                    {
                        scrollY -= key;
                        int moved;
                        if (scrollY < 0)
                        {
                            moved = -scrollY;
                            scrollY = 0;
                        }
                        else
                            moved = key;
                        
                        if (Battle.inFight)
                            break;
                        
                    	// Moves the buffer content down by key pixels, one half-width column at a
                    	// time, using halfMapBuffer to hold one quadrant copy. It then redraws the
                    	// top rows that have come into view.
                    	manageBuffers(8);
                        for (int i = 0; i < 2; i++)
                        {
                            halfBufferGraphics.drawImage(mapBuffer, - i*width/2, -height/2, Graphics.TOP | Graphics.LEFT);
                            bufferGraphics.setClip(i*width/2, height/2, width/2, height/2);
                            bufferGraphics.drawImage(mapBuffer, 0, height/2, Graphics.TOP | Graphics.LEFT);
                            bufferGraphics.setClip(i*width/2, key, width/2, height/2);
                            bufferGraphics.drawImage(mapBuffer, 0, key-height/2, Graphics.TOP | Graphics.LEFT);
                            bufferGraphics.setClip(i*width/2, height/2+key, width/2, height/2);
                            bufferGraphics.drawImage(halfMapBuffer, i*width/2, height/2+key, Graphics.TOP | Graphics.LEFT); 
                        }
                        // A step that crosses a tile edge exposes parts of two tile rows, so two
                        // rows are redrawn.
                        if (TILE_SIZE-scrollY%TILE_SIZE < moved) redrawHeight = 2;
                        drawTiles(0, 0, selectedIndex, scrollY, 12, redrawHeight);
                    }
                    break;
                // down
                case Canvas.DOWN:
                    scrollY += key;
                    // Clamps at the bottom edge and shrinks key to the distance actually moved.
                    // With mapHeight 320, scrollY 110 and key 4, scrollY becomes 112 and key 2.
                    if (scrollY + SCREEN_HEIGHT > mapHeight)
                    {
                        key += mapHeight - (scrollY + SCREEN_HEIGHT);
                        scrollY = mapHeight - SCREEN_HEIGHT;
                    }
                    
                    if (Battle.inFight)
                        break;
                    
                	// Drawing the buffer onto itself key pixels higher scrolls the picture up; the
                	// strip below the old bottom edge is drawn next.
                	bufferGraphics.drawImage(mapBuffer, 0, -key, Graphics.TOP | Graphics.LEFT);
                    // If the old bottom edge, scrollY - key + 208, is not on a tile edge, the new
                    // strip spans two tile rows.
                    if (((scrollY - key)+SCREEN_HEIGHT)%TILE_SIZE > 0) redrawHeight = 2;
                    drawTiles(0, SCREEN_HEIGHT-key, selectedIndex, scrollY-key+SCREEN_HEIGHT, 12, redrawHeight);
                    break;
                // left
                case Canvas.LEFT:
                    if (selectedIndex > 0)
                    {
                        int i = selectedIndex;
                        selectedIndex -= key;
                        int moved;
                        if(selectedIndex < 0)
                        {
                            moved = i-selectedIndex;
                            selectedIndex = 0;
                        }
                        else
                            moved = key;
                        
                        if (Battle.inFight)
                            break;

                        // Horizontal version of the Up case: the buffer moves right by key pixels
                        // in two half-height rows of quadrants, and then the left columns that
                        // have come into view are redrawn.
                        manageBuffers(8);
                        for (int j = 0; j < 2; j++) {
                            halfBufferGraphics.drawImage(mapBuffer, -width/2, -j*height/2, Graphics.TOP | Graphics.LEFT);
                            bufferGraphics.setClip(width/2, j*height/2, width/2, height/2);
                            bufferGraphics.drawImage(mapBuffer, width/2, 0, Graphics.TOP | Graphics.LEFT);
                            bufferGraphics.setClip(key, j*height/2, width/2, height/2);
                            bufferGraphics.drawImage(mapBuffer, key-width/2, 0, Graphics.TOP | Graphics.LEFT);
                            bufferGraphics.setClip(width/2+key, j*height/2, width/2, height/2);
                            bufferGraphics.drawImage(halfMapBuffer, width/2+key, j*height/2, Graphics.TOP | Graphics.LEFT);
                        }
                        if (TILE_SIZE-selectedIndex%TILE_SIZE < moved) redrawWidth = 2;
                        drawTiles(0, 0, selectedIndex, scrollY, redrawWidth, 14);
                    }
                    break;
                // right
                case Canvas.RIGHT:
                    int j;
                    j = selectedIndex;
                    selectedIndex += key;
                    // Clamps at the right edge and sets key to the distance actually moved, so the
                    // shift and the redraw below match it.
                    if(selectedIndex + SCREEN_WIDTH > mapWidth)
                    {
                        selectedIndex = mapWidth - SCREEN_WIDTH;
                        key = selectedIndex - j;
                    }
                    
                    if (Battle.inFight)
                        break;
                    
                    bufferGraphics.drawImage(mapBuffer, -key, 0, Graphics.TOP | Graphics.LEFT);
                    if ((selectedIndex-key+SCREEN_WIDTH)%TILE_SIZE > 0) redrawWidth = 2;
                    // Redraws the columns starting at the old right edge, selectedIndex - key +
                    // 176, which have just come into view.
                    drawTiles(SCREEN_WIDTH-key, 0, selectedIndex-key+SCREEN_WIDTH, scrollY, redrawWidth, 14);
                    break;
                default:
                    return 0;
            }     
        }
        // 处理选择菜单消息
        else 
        {
            switch (key)
            {
                case -7: // 右功能键
                    // Resets the selection to 0 before the controller runs, so it sees the first
                    // entry.
                    selectedIndex = 0;
                	controller.onMenuAction(this);
                    break;

                case -6: // 左功能键
                case -5:
                case Canvas.FIRE:
                	controller.onMenuAction(this);
                    break;

                // 左
                case -3:
                case Canvas.LEFT:
                    // Left and Right act only on horizontal menus and Up and Down only on vertical
                    // ones; both wrap around at the ends.
                    if (isHorizontal)
                    {
                        moveDirection = 1;
                        if(selectedIndex > 0)
                            selectedIndex--;
                        else
                            selectedIndex = items.size() - 1;
                    }
                    break;
                    
                // 右
                case -4:
                case Canvas.RIGHT:
                    if (isHorizontal)
                    {
                        moveDirection = 2;
                        if(selectedIndex < items.size()-1)
                            selectedIndex++;
                        else
                            selectedIndex = 0;
                    }
                    break;
                    
                // 上
                case -1:
                case Canvas.UP:
                    if (!isHorizontal)
                    {
                        if(selectedIndex > 0)
                            selectedIndex--;
                        else
                            selectedIndex = items.size() - 1;
                    }
                    break;
                    
                // 下
                case -2:
                case Canvas.DOWN:
                    if(!isHorizontal)
                    {
                        if(selectedIndex < items.size()-1)
                            selectedIndex++;
                        else
                            selectedIndex = 0;
                    }
                    break;
            }
        }

        requestRepaint(true, 1);
        return 1;
    }

    public void refresh(boolean repaint)
    {
        // 13 columns by 15 rows covers the 176 by 208 view, which is 11 by 13 whole tiles, even
        // when both scroll values are mid-tile.
        drawTiles(0, 0, selectedIndex, scrollY, 13, 15);
        requestRepaint(repaint, 1);
        
    }
	
    public byte getTile(int x, int y, boolean isBufferTile)
    {
        // 计算行列号
        int i, line;
        // Integer division truncates toward zero, so coordinates from -15 to -1 still land in row
        // or column 0. Example: x 40, y 20 and mapWidth 320 give 1 * 20 + 2 = 22.
        line = y / TILE_SIZE;
        int col  = x / TILE_SIZE;
         
        i = line * (mapWidth/TILE_SIZE) + col;

        if (i >= 0 && i < tiles.length)
        {
            if (isBufferTile)
                return revealedTiles[i];
            else
                return tiles[i];
        }

        // Off-map positions read as -10 on the revealed layer, the same value loadMap fills it
        // with.
        if (isBufferTile)
            return -10;
        
        return OUT_OF_BOUNDS_TILE;
    }

    public String getSelectedName()
    {
        return items.elementAt(selectedIndex).toString();
    }

    public void setBounds(int X, int Y, int W, int H)
    {
        x = X;
        y = Y;
        width = W;
        height = H;
        // Buffer for the translucent backing, inset by MARGIN + 1 on each axis: bounds of 100 by
        // 60 give 94 * 54 = 5076 pixels.
        pixelBuffer = new int[(width-(MARGIN+1))*(height-(MARGIN+1))];
        for (int f = 0; f < pixelBuffer.length; f++) {
            // The value is read as ARGB, so every pixel is a grey with alpha 0x88.
            pixelBuffer[f] = 0x88888888;
        }
    }

    // 替换地图中的格子
    public void replaceTile(int x, int y, byte oldTile, byte newTile, boolean isBufferTile)
    {
    	// While Battle.inFight is set, neither layer changes.
    	if (Battle.inFight) return;
        // 计算行列号
        int i, line;
        line = y / TILE_SIZE;
        int col  = x / TILE_SIZE;

        i = line * (mapWidth/TILE_SIZE) + col;
        
        if (i < 0 || i >= tiles.length) return;

        // Compare-and-set: the tile changes only if it still holds oldTile, so a repeated call
        // leaves the first replacement as it is.
        if (isBufferTile  && revealedTiles[i] == oldTile)
            revealedTiles[i] = newTile;
        else if (!isBufferTile && tiles[i] == oldTile)
            tiles[i] = newTile;
    }
    
    
    public void setItems(String[] s)
    {
        // A null array leaves the current entries in place; any other array replaces them all.
        if (s != null)
        {
            items.removeAllElements();
            for (int i = 0; i < s.length; i++)
                items.addElement(s[i]);
        }
    }

}
