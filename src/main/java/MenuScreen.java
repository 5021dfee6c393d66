/*
 * Draws and drives a set of full-screen menu pages for a leader BattleUnit: a dialogue box,
 * scrolling text pages, a letter-entry keyboard, help, a small map, status, troop and sword-slot
 * setup, equipment, a shop and a quest list. paintMenu picks a draw method from the screen string.
 * onKey moves the per-column row (indices) and position (cursor), then applies the chosen action
 * to the leader's items, gold, slots or troops. tick advances blinking, text scrolling and a
 * network time-out. Panel text flows through one shared buffer: setMessage, showDialog or
 * setScreen fill text, wrapText packs line entries into lineStarts, and drawText or drawDialog
 * read them back. setScreen sets the limits that onKey clamps against, so it must run on each page
 * change before keys arrive.
 */
import app.ui.core.BaseScreen;
import app.ui.core.ScreenListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object serves every menu page. The page is chosen by the screen string, and paintMenu,
 * onKey, tick and setScreen all branch on it by exact match. The two-element arrays hold
 * per-column state, and column (0 or 1) picks the active entry. The dialog reuses cursor and
 * maxCursor to carry its image offset and speaker index.
 */
public class MenuScreen extends BaseScreen implements ScreenListener, Callback
{

    /**
     * Builds every piece of per-column state first and only then calls setScreen. setScreen writes
     * into these arrays and can reach showTradeInfo, which reads shopItems and leader.
     */
    public MenuScreen(BattleUnit leader, String name, Image mapImage, Image itemIcons, Image spriteSheet)
    {
        // 176 and 208 are the same sizes that centerMap and the map clip in paintMenu hard-code.
        super("PANEL", 3, "PANEL", 176, 208, 4641, false);
        indices = (new int[] {
            0, 0
        });
        cursor = (new int[] {
            0, 0
        });
        firstVisible = (new int[] {
            0, 0
        });
        scrollOffset = 0;
        // 64 is also the value tick falls back to once a scroll reaches its target, so the first
        // tick starts from the rest position.
        scrollY = 64;
        itemCounts = (new int[] {
            0, 0
        });
        visibleCounts = (new int[] {
            0, 0
        });
        maxCursor = (new int[] {
            0, 0
        });
        blinkPhase = 0;
        animFrame = 0;
        column = 0;
        // Fixes the most wrapped lines wrapText can record. A text that breaks more than 50 times
        // throws inside wrapText, and its catch handles that.
        lineStarts = new int[50];
        text = null;
        lineCount = 0;
        // Each entry packs an item type in the high 16 bits and a count of 1 in the low 16 bits,
        // the same layout used for leader.items. For example, 0x10001 is type 1 with count 1, and
        // 0xc90001 is type 201, inside the 201..299 range the equip row accepts.
        shopItems = (new int[] {
            0x10001, 0x20001, 0x30001, 0x40001, 0x50001, 0x60001, 0x70001, 0x80001, 0x90001, 0xa0001, 
            0xb0001, 0xc0001, 0xd0001, 0xe0001, 0xf0001, 0x100001, 0x110001, 0xc90001, 0xca0001, 0xcb0001, 
            0xcc0001, 0xcd0001, 0xce0001, 0xcf0001, 0xd00001, 0xd10001, 0xd20001, 0xd30001, 0xd40001
        });
        // setScreen reads index 0 for the ending scroller, index 2 for help and index 3 for the
        // about page.
        messages = (new String[] {
            "\u591c\u660e\u73e0\u4e3a\u4ec0\u4e48\u4f1a\u5728\u5e08\u7236\u7684\u624b\u4e0a\uff1f\n\u8fd9\u4e2a\u9ed1\u8863\u4eba\u5230\u5e95\u662f\u8c01\uff1f\n\u4e3a\u4ec0\u4e48\u4f1a\u8981\u6740\u7edd\u98ce\u7684\u5e08\u7236\uff1f\n\u8fd9\u91cc\u5230\u5e95\u57cb\u85cf\u4e86\u4ec0\u4e48\u4e0d\u53ef\u544a\u4eba\u7684\u79d8\u5bc6\u5462\uff1f\n\n\u8bf7\u7ee7\u7eed\u5173\u6ce8\u7b2c\u4e8c\u90e8\uff0c\u5f85\u7eed\u2026\u2026\u2026\u2026\n", "", "\u5728\u6e38\u620f\u753b\u9762\u754c\u9762\u4e2d\u6309\u5de6\u8f6f\u952e \u5f39\u51fa\u83dc\u5355\u4e2d\u6709\u7ee7\u7eed\u3001\u8fd4\u56de\u4e3b\u83dc\u5355\u3001\u5e2e\u52a9\u3001\u97f3\u6548\u5f00\u5173\u548c\u4fdd\u5b58\u9000\u51fa\u9009\u9879\uff0c\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u6709\u72b6\u6001\u3001\u88c5\u5907\u3001\u5251\u672f\u3001\u6c14\u672f\u3001\u4efb\u52a1\u3001\u5730\u56fe\u6c14\u672f\u914d\u7f6e\u754c\u9762\uff1a\u4e0a\u4e0b\u5149\u6807\u9009\u62e9\u5df2\u5b66\u4e60\u7684\u6c14\u672f\u540e\u786e\u5b9a\uff0c\u6218\u6597\u4e2d\u4ea6\u53ef\u968f\u65f6\u5207\u6362\u6c14\u672f\u3002\u6c14\u672f\u7684\u653b\u51fb\u529b\u8ddf\u4f7f\u7528\u6b21\u6570\u3001\u4e3b\u89d2\u7b49\u7ea7\u6709\u5173\u3002\u5251\u672f\u914d\u7f6e\u754c\u9762\uff1a\u5de6\u53f3\u9009\u62e9\u81ea\u7531\u5f55\uff0c\u786e\u8ba4\u540e\u4e0a\u4e0b\u9009\u62e9\u62db\u5f0f\uff0c\u5de6\u53f3\u9009\u62e9\u5f55\u5165\u7684\u5251\u672f\u987a\u5e8f\uff0c\u6309\u9009\u62e9\u952e\u5f55\u5165\u3002\u5251\u672f\u7684\u653b\u51fb\u529b\u8ddf\u5251\u672f\u7684\u62db\u5f0f\u3001\u4e3b\u89d2\u7b49\u7ea7\u6709\u5173\u7531\u4e8e\u662f\u7b2c\u4e00\u90e8\uff0c\u6240\u4ee5\u5728\u7b2c\u4e00\u90e8\u7684\u5267\u60c5\u4e2d\u53ea\u80fd\u5b66\u4e60\u90e8\u5206\u5251\u672f\u548c\u6c14\u672f\u3002\u8fdb\u5165\u88c5\u5907\u83dc\u5355\uff0c\u5728\u4eba\u7269\u88c5\u5907\u680f\u548c\u7269\u54c1\u680f\u4e2d\u9009\u4e2d\u9700\u914d\u5907\u7684\u88c5\u5907\u548c\u7269\u54c1\uff0c\u4e0d\u80fd\u914d\u5907\u7684\u7269\u54c1\u4e3a\u7070\u8272\u952e\u4f4d\u4f7f\u7528\uff1a\u5de6\u8f6f\u952e\u8868\u793a\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8868\u793a\u53d6\u6d88\uff0c2846\u5bf9\u5e94\u4e0a\u4e0b\u5de6\u53f3\u952e\u4e3a\u4e3b\u89d2\u7684\u884c\u8d70\uff0c1\u952e\u5207\u6362\u7269\u54c1\uff0c7\u952e\u4f7f\u7528\u8be5\u9009\u4e2d\u7269\u54c1\uff1b3\u952e\u5207\u6362\u81ea\u7531\u5f55\uff0c5\u952e\u4f7f\u7528\u8be5\u9009\u4e2d\u81ea\u7531\u5f55\uff1b\u6c14\u672f\u83dc\u5355\u5185\u5207\u6362\u6c14\u672f\uff0c0\u952e\u4f7f\u7528\u8be5\u9009\u4e2d\u6c14\u672f\n\u4e2d\u6bd2\u6548\u679c\uff1a\n\u9ebb\u75f9\uff1a\u6bcf6\u79d2\u4e2d\u540e\u67090.5\u79d2\u7684\u505c\u987f\n\u4e2d\u6bd2\uff1a\u6bcf\u79d2\u6389\u88401\uff05\uff0c\u76f4\u81f3\u6ee1\u8840\u768430\uff05\u4e3a\u6b62\n\u751f\u75c5\uff1a\u653b\u51fb\u529b\u4e0b\u964d20\uff05\n\u8bf7\u5bc6\u5207\u5173\u6ce8\u6211\u4eec\u7684\u7b2c\u4e8c\u90e8\uff0c\u7b2c\u4e00\u90e8\u7684\u6c14\u672f\u5251\u672f\u53ef\u4ee5\u4e0a\u4f20\u81f3\u7b2c\u4e8c\u90e8\n", "\n  \u300a\u98ce\u7f18\u5251\u4fa0\u300bVER 1.0.1\u8bd5\u73a9\u7248\n\n  \u9752\u79be\u8f6f\u4ef6\u8363\u8a89\u51fa\u54c1\n  \u76d1\u5236\uff1a\u5f20\u4e09\n  \u7b56\u5212\uff1a\u674e\u56db\n  \u7a0b\u5e8f\uff1a\u8d75\u516d\u3001\u5b59\u4e03\n  \u7f8e\u672f\uff1a\u5468\u516b\u3001\u5434\u4e5d\n\n"
        });
        // drawTasks draws entry i when Battle.variables[i] is 1 or 2, so entries line up
        // one-to-one with those variables.
        questTexts = (new String[] {
            "\u524d\u5f80\u4e94\u96f7\u95e8\u53c2\u52a0\u5c11\u5e74\u6b66\u6797\u5927\u4f1a\n", "\u8499\u53e4\u4eba\u5f80\u6728\u5b50\u6797\u4e1c\u65b9\u5411\u8d70\u4e86\uff0c\u8ddf\u53bb\u770b\u770b\n", "\u5728\u98ce\u5d16\u9547\u5357\u53d6\u5f97\u836f\u6750\u96ea\u7ed2\u82b110\u6735\n", "\u628a\u98ce\u5d16\u9547\u7237\u7237\u7684\u4fe1\u9001\u7ed9\u5723\u7130\u95e8\u638c\u95e8\n", "\u5e2e\u7075\u5fae\u513f\u5bfb\u56de\u591c\u660e\u73e0\n", "\u8ffd\u9ed1\u8863\u4eba\uff0c\u524d\u5f80\u4e94\u96f7\u95e8\u4e1c\n", "\u56de\u4e94\u96f7\u95e8\u6bd4\u6b66\n", "\u51c6\u5907\u597d\u4e86\u5c31\u548c\u88c1\u5224\u4ea4\u8c08\uff0c\u6bd4\u6b66\u5f00\u59cb\n", "\u5e08\u5144\u5f80\u4e94\u96f7\u95e8\u897f\u65b9\u5411\u79bb\u53bb\uff0c\u529d\u5176\u56de\u53bb\u89c1\u5e08\u7236\n", "\u56de\u4f0f\u9b54\u5c71\u89c1\u5e08\u7236\n"
        });
        // -1 means no status message. Codes 0..7 are shown by paintMenu and codes 10..17 by
        // drawSync.
        statusCode = -1;
        // drawDialog picks the speaker name as labels[maxCursor[column]], so showDialog's maxItems
        // argument must be a valid index here (0..17).
        labels = (new String[] {
            "\u7edd\u98ce", "\u65e0\u7f18", "\u4f0f\u7a7a", "\u5b98\u5175\u7532", "\u8499\u53e4\u4eba\u7532", "\u8499\u53e4\u4eba\u9996\u9886", "\u8499\u53e4\u4eba\u4e59", "\u5c0f\u59d1\u5a18", "\u7237\u7237", "\u53f8\u9a6c\u72d0", 
            "\u7384\u7a7a", "\u5973\u5b50", "\u7075\u5fae\u513f", "\u9ed1\u8863\u4eba", "\u51cc\u7a7a\u5927\u5e08", "\u8499\u9762\u4eba", "\u95e8\u6d3e\u5f1f\u5b50", "\u5b98\u5175"
        });
        // Counts consecutive ticks spent while HttpFetcher.running is set; tick resets it to 0
        // whenever that flag is clear.
        idleTicks = 0;
        this.leader = leader;
        this.mapImage = mapImage;
        this.itemIcons = itemIcons;
        this.spriteSheet = spriteSheet;
        // MIDP constants 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. wrapText measures
        // widths with this font, and the line spacing comes from its height.
        font = Font.getFont(0, 0, 8);
        setScreen(name);
    }

    /**
     * Reads length bytes as a little-endian unsigned number: the first byte is least significant.
     * For bytes {0x34, 0x12} with length 2 the result is 0x1234.
     */
    private int readLeInt(byte data[], int startIndex, int length)
    {
        int result = 0;
        for(int i = startIndex; i < length + startIndex; i++)
        {
            int val = 0;
            // Java bytes are signed, so a negative value is lifted into 0..255. For example, -1
            // becomes 255 and -128 becomes 128.
            if(data[i] < 0)
                val = 256 + data[i];
            else
                val = data[i];
            // Byte k of the run is shifted left by 8*k. With a length above 4, the shift distance
            // goes past 31 and Java masks it to 5 bits.
            result += val << (i - startIndex) * 8;
        }
        return result;
    }

    /**
     * Dispatches on exact matches of screen. An unmatched screen in the last chain draws nothing,
     * although the status line below may still appear.
     */
    public void paintMenu(Graphics g)
    {
        if(screen.equals("\u4EA4\u8C08"))
        {
            drawDialog(g);
        } else
	{
            if(screen.equals("\u5F00\u573A") || screen.equals("\u7ED3\u675F") || screen.equals("\u5173\u4E8E"))
            {
                drawCredits(g);
            } else
	    {
                if(screen.equals("\u540C\u6B65"))
                {
                    drawSync(g);
                } else
		{
                    if(screen.equals("\u5E2E\u52A9"))
                    {
                        drawHelp(g);
                    } else
		    {
                        if(screen.equals("\u5730\u56FE"))
                        {
                            // Lets the small map paint itself, then overlays the location marker
                            // for mapIndex.
                            smallMap.paintMenu(g);
                            // Resets the clip to the full 176x208 area so the marker and the label
                            // are not cut by any clip the map left behind.
                            g.setClip(0, 0, 176, 208);
                            g.setColor(0x159500);
                            // The marker sits at the mapCoords pair for mapIndex, shifted by the
                            // map's horizontal (selectedIndex) and vertical (scrollY) scroll,
                            // which centerMap set.
                            g.drawImage(itemIcons, mapCoords[mapIndex * 2] - smallMap.selectedIndex, mapCoords[mapIndex * 2 + 1] - smallMap.scrollY, Graphics.TOP | Graphics.LEFT);
                            g.drawString("\u8FD4\u56DE", 151, 208, Graphics.BOTTOM | Graphics.LEFT);
                        } else
			{
                            if(screen.equals("\u72B6\u6001"))
                            {
                                drawStatus(g);
                            } else
			    {
                                if(screen.equals("\u6C14\u672F"))
                                {
                                    drawSkills(g);
                                } else
				{
                                    if(screen.equals("\u5251\u672F"))
                                    {
                                        drawSwordSelect(g);
                                    } else
				    {
                                        if(screen.equals("\u88C5\u5907"))
                                        {
                                            drawEquip(g);
                                        } else
					{
                                            if(screen.equals("\u4E70\u5356"))
                                            {
                                                drawShop(g);
                                            } else
					    {
                                                if(screen.equals("\u4F20\u9001"))
                                                {
                                                    drawBlank(g);
                                                } else
						{
                                                    if(screen.equals("\u4EFB\u52A1"))
                                                        drawTasks(g);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        // Runs for the map page and for every page tested after it, but not for
                        // the dialog, scrolling text, sync or help pages, which return from
                        // earlier branches.
                        String message = "";
                        switch(statusCode)
                        {
                        case 0:
                            message = "\u8D2D\u4E70\u6210\u529F";
                            break;

                        case 1:
                            message = "\u7269\u54C1\u5DF2\u6EE1";
                            break;

                        case 2:
                            message = "\u7269\u54C1\u680F\u5DF2\u6EE1";
                            break;

                        case 3:
                            message = "\u65E0\u6CD5\u88C5\u5907";
                            break;

                        case 4:
                            message = "\u91D1\u94B1\u4E0D\u8DB3";
                            break;

                        case 5:
                            message = "\u88C5\u5907\u6210\u529F";
                            break;

                        case 6:
                            message = "\u88C5\u914D\u6210\u529F";
                            break;

                        case 7:
                            message = "\u5DF2\u552E\u51FA";
                            break;
                        default:
                            break;
                        }
                        // Only -1 suppresses the line. Any other code outside 0..7, such as the
                        // sync codes 10..17, draws an empty string here.
                        if(statusCode != -1)
                        {
                            g.setClip(0, 0, width, height);
                            g.setColor(0xff0000);
                            // Centre-left of the bottom edge: with width 176 the text starts at x
                            // 76, 3 pixels above the bottom.
                            g.drawString(message, width / 2 - 12, height - 3, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the references this screen holds so they can be collected. After this, screen is null
     * and the arrays are gone, so paintMenu, onKey, tick and setScreen must not be called again.
     */
    public void release()
    {
        leader = null;
        screen = null;
        shopItems = null;
        spriteSheet = null;
        itemIcons = null;
        itemIcons = null;
        cursor = null;
        indices = null;
        text = null;
        font = null;
        maxCursor = null;
        itemCounts = null;
        firstVisible = null;
        visibleCounts = null;
        // Clears each string slot before dropping the array itself; the same pattern repeats for
        // labels and messages.
        for(int i = 0; i < questTexts.length; i++)
            questTexts[i] = null;

        questTexts = null;
        for(int i = 0; i < labels.length; i++)
            labels[i] = null;

        labels = null;
        for(int i = 0; i < messages.length; i++)
            messages[i] = null;

        messages = null;
        mapImage = null;
        lineStarts = null;
    }

    /**
     * Returns 1 when the back command arrives at column 0, meaning the caller should leave this
     * screen. On a yes/no dialog it returns cmd + 10: 4 for -6 and 3 for -7. Otherwise it returns
     * 0 after a repaint request.
     */
    public int onKey(int cmd, int keyCode)
    {
        // Dialog paging: a plain dialog (itemCounts[1] == 0) steps its line index here and again
        // in case 6, so each key moves two lines, matching the two lines drawDialog shows. Trace
        // with 5 lines from index 0: a key gives 1 and then 2; the next gives 3 and then 4; the
        // next gives 5, which is at least 4, so the command becomes -7 and the dialog closes.
        if(screen.equals("\u4EA4\u8C08"))
        {
            // Yes/no dialogs do not advance: their single line stays at index 0.
            if(itemCounts[1] == 0)
                indices[column]++;
            // itemCounts[column] - 1 is the last line index, so reaching it ends a plain dialog or
            // hands the key to the yes/no choice.
            if(indices[column] >= itemCounts[column] - 1)
                if(itemCounts[1] == 1)
                {
                    // Only the two soft commands answer a yes/no dialog. Any other key returns 0
                    // without a repaint and leaves the question open.
                    if(cmd == -6 || cmd == -7)
                        return cmd + 10;
                    return 0;
                }
                else
                {
                    // Turns the key into a back command so the case -7 path returns 1 at column 0.
                    cmd = -7;
                }
            else
                cmd = 6;
        } else
        if(screen.equals("\u5173\u4E8E"))
        {
            // Any key on the about page acts as back.
            cmd = -7;
        }
        // The opening and ending pages keep their scroll position under key presses. Every other
        // page resets scrollY to half the width (88 at width 176), the target tick uses for those
        // pages.
        if(!screen.equals("\u5F00\u573A") && !screen.equals("\u7ED3\u675F"))
            scrollY = width / 2;
        switch(cmd)
        {
        // Back: at column 0 the screen asks to close; at column 1 focus returns to column 0. The
        // ending page ignores back entirely.
        case -7:
            if(!screen.equals("\u7ED3\u675F"))
            {
                if(column == 0)
                {
                    if(screen.equals("\u5730\u56FE"))
                    {
                        // The map page owns smallMap, so closing it releases the map's resources
                        // and drops the reference; setScreen builds a new MapScreen the next time.
                        smallMap.releaseResources();
                        smallMap = null;
                    }
                    return 1;
                }
                column--;
                if(leader != null)
                {
                    // Clears the leader's frame, path and offset arrays. drawSwordSelect reads
                    // this state when it calls drawFormation, so the preview starts from a reset
                    // state after focus changes.
                    leader.frame = 0;
                    leader.path = null;
                    leader.offsetX = null;
                    leader.offsetY = null;
                }
            }
            break;

        // Select: each page that handles it ends with break, so only the first matching page block
        // runs.
        case -6:
        case -5:
        {
            if(screen.equals("\u6C14\u672F"))
            {
                // Only recruited troops can become active, and switching to one empties mana.
                if(leader.troops[indices[column]].recruited)
                {
                    leader.activeTroop = indices[column];
                    leader.mana = 0;
                }
                // The break keeps the troop page from reaching the page tests below.
                break;
            }
            // Sword-slot page: at column 0, select moves focus into the learned-entry list. At
            // column 1, it stores the highlighted entry in the current slot and steps to the next
            // slot.
            if(screen.equals("\u5251\u672F"))
            {
                if(column == 0)
                {
                    column++;
                } else
                {
                    // A -1 entry in cooldowns is empty and cannot be stored into a slot.
                    if(column == 1)
                        if(leader.cooldowns[indices[1]] != -1)
                        {
                            // Each of the three slot pages (cursor[0] 0..2) owns five consecutive
                            // slotIds entries, so page 1, slot 2 writes index 7.
                            leader.slotStart = cursor[0] * 5;
                            leader.slotIds[cursor[0] * 5 + cursor[1]] = leader.cooldowns[indices[1]];
                            cursor[1]++;
                            // Wraps after the fifth slot: maxCursor[1] is 4, so slot 4 is followed
                            // by slot 0.
                            if(cursor[1] > maxCursor[1])
                                cursor[1] = 0;
                        }
                }
                if(leader != null)
                {
                    leader.frame = 0;
                    leader.path = null;
                    leader.offsetX = null;
                    leader.offsetY = null;
                }
                break;
            }
            // Equipment page: at column 0, select moves into the bag unless focus is on the first
            // equip slot (row 0, position 0). At column 1, it swaps the highlighted bag item into
            // the chosen row.
            if(screen.equals("\u88C5\u5907"))
            {
                if(column == 0)
                {
                    if(cursor[0] != 0 || indices[0] != 0)
                    {
                        column++;
                    }
                } else
                if(column == 1)
                {
                    // Bag slots are laid out in pages of 10 (two rows of five), with setIndex
                    // picking the page. Page 1, row 1, position 3 gives 5 + 10 + 3 = 18.
                    int ind = indices[1] * 5 + setIndex * 10 + cursor[1];
                    // Row 0 holds equipment and accepts only item types 201..299. The old
                    // equipment goes back into the bag through addItem after the new one is
                    // removed from it.
                    if(indices[0] == 0)
                    {
                        if(cursor[0] > 0)
                            if(leader.items[ind] != 0 && leader.items[ind] >> 16 > 200 && leader.items[ind] >> 16 < 300)
                            {
                                int eqip = leader.equips[cursor[0]];
                                leader.equips[cursor[0]] = leader.items[ind];
                                leader.removeItem(leader.items[ind] >> 16, ind);
                                leader.addItem(eqip);
                                // A successful swap returns focus to the upper rows.
                                column = 0;
                            }
                    } else
                    if(indices[0] == 1)
                        if(leader.items[ind] != 0 && leader.items[ind] >> 16 < 100)
                        {
                            int buff = leader.buffs[cursor[0]];
                            leader.buffs[cursor[0]] = leader.items[ind];
                            leader.removeItem(leader.items[ind] >> 16, 0);
                            leader.addItem(buff);
                            column = 0;
                        }
                }
                // Refreshes the info text for whatever now has focus, whether or not a swap
                // happened.
                showItemInfo();
                break;
            }
            // Sync page: row 0 of column 0 validates the two fields, and rows 1 and 2 open the
            // letter grid for that field.
            if(screen.equals("\u540C\u6B65"))
                if(column == 0)
                {
                    if(indices[0] > 0)
                        column = 1;
                    else
                    if(Battle.names[0].length() < 6)
                        statusCode = 10;
                    else
                    if(Battle.names[1].length() < 6)
                        statusCode = 11;
                    else
                        statusCode = -1;
                } else
                if(column == 1)
                {
                    // The grid is 3 rows of 9 cells, and cell row*9 + col below 26 types the
                    // letter 'A' + cell. Row 1, col 4 is cell 13, which gives 'N'. The remaining
                    // cell deletes the last character. A field holds at most 8 characters, and a
                    // letter typed on a full field also deletes one.
                    if(indices[1] * 9 + cursor[1] < 26 && Battle.names[indices[0] - 1].length() < 8)
                    {
                        Battle.names[indices[0] - 1] = (new StringBuffer()).append(Battle.names[indices[0] - 1]).append((char)(indices[1] * 9 + cursor[1] + 65)).toString();
                    } else
                    if(Battle.names[indices[0] - 1].length() > 0)
                        Battle.names[indices[0] - 1] = Battle.names[indices[0] - 1].substring(0, Battle.names[indices[0] - 1].length() - 1);
                }
            // Everything below handles only the shop page; every other page has finished.
            if(!screen.equals("\u4E70\u5356"))
                break;
            // On the shop page, left and right keep cursor[0] at 0 and cursor[1] at 1, so
            // cursor[column] == 0 means the buy column is focused.
            if(cursor[column] == 0)
            {
                // Buy price is getItemValue of the item type in the high bits of the shop entry.
                int price = leader.troops[0].getItemValue(shopItems[indices[0]] >> 16);
                if(leader.gold >= price)
                {
                    // Gold is taken only when addItem reports 0; a failed add leaves gold
                    // unchanged.
                    if(leader.addItem(shopItems[indices[0]]) == 0)
                    {
                        leader.gold -= price;
                        // Moves the bag highlight onto the stack the purchase went into.
                        selectMatchingItem();
                    }
                }
            } else
            if(leader.items[indices[1]] != 0)
            {
                // Sell: adds getSellPrice for the item type, then decrements the packed value,
                // which lowers the count in the low 16 bits. For example, 0xc90003 becomes
                // 0xc90002.
                leader.gold += leader.troops[0].getSellPrice(leader.items[indices[1]] >> 16);
                leader.items[indices[1]]--;
                // A stack whose count reaches 0 is removed from the bag, and the info text is
                // rebuilt for the slot that now holds the highlight.
                if((leader.items[indices[1]] & 0xffff) <= 0)
                {
                    leader.removeItem(leader.items[indices[1]] >> 16, indices[1]);
                    showTradeInfo();
                }
            }
            break;
        }

        // Right: moves cursor[column] one step, clamped to maxCursor[column].
        case 5:
        case -4:
            if(screen.equals("\u88C5\u5907"))
                if(cursor[1] == maxCursor[1] && setIndex < 2 && column == 1)
                {
                    setIndex++;
                    cursor[1] = -1;
                }
            // Right on the shop page always focuses the sell column.
            if(screen.equals("\u4E70\u5356"))
                column = 1;
            cursor[column]++;
            if(cursor[column] > maxCursor[column])
                cursor[column] = maxCursor[column];
            // Keeps the focused position within visibleCounts of scrollOffset. With visibleCounts
            // 3 and a cursor of 5 from an offset of 0, the offset becomes 2.
            if(cursor[column] > scrollOffset + visibleCounts[column])
                scrollOffset = cursor[column] - visibleCounts[column];
            if(screen.equals("\u4EFB\u52A1"))
                updateTaskCount();
            else
            if(screen.equals("\u4E70\u5356"))
                showTradeInfo();
            else
            if(screen.equals("\u88C5\u5907"))
                showItemInfo();
            else
            if(screen.equals("\u5251\u672F"))
            {
                // Changing the slot page updates the leader's slotStart and resets the preview
                // animation state.
                leader.slotStart = cursor[0] * 5;
                leader.frame = 0;
                leader.path = null;
                leader.offsetX = null;
                leader.offsetY = null;
            } else
            if(screen.equals("\u5730\u56FE"))
                smallMap.handleInput(16, keyCode);
            break;

        // Left: mirrors the right case, clamping cursor[column] at 0.
        case -3:
        case 2:
            if(screen.equals("\u88C5\u5907"))
            {
                // Turning back a bag page sets the cursor to maxCursor[1] + 1 so the decrement
                // below lands on the last position (4).
                if(cursor[1] == 0 && setIndex > 0 && column == 1)
                {
                    setIndex--;
                    cursor[1] = maxCursor[1] + 1;
                }
            }
            if(screen.equals("\u4E70\u5356"))
                column = 0;
            cursor[column]--;
            if(cursor[column] < 0)
                cursor[column] = 0;
            if(cursor[column] < scrollOffset)
                scrollOffset = cursor[column];
            if(screen.equals("\u4EFB\u52A1"))
                updateTaskCount();
            else
            if(screen.equals("\u4E70\u5356"))
                showTradeInfo();
            else
            if(screen.equals("\u88C5\u5907"))
                showItemInfo();
            else
            if(screen.equals("\u5251\u672F"))
            {
                leader.slotStart = cursor[0] * 5;
                leader.frame = 0;
                leader.path = null;
                leader.offsetX = null;
                leader.offsetY = null;
            } else
            if(screen.equals("\u5730\u56FE"))
                smallMap.handleInput(16, keyCode);
            break;

        // Down: the row index may reach itemCounts[column] itself, so itemCounts holds the largest
        // row, not a count. On the equipment page it is 1, allowing rows 0 and 1.
        case -2:
        case 6:
            indices[column]++;
            if(indices[column] > itemCounts[column])
                indices[column] = itemCounts[column] <= 0 ? 0 : itemCounts[column];
            // Scrolls so the focused row stays within visibleCounts rows below firstVisible. With
            // visibleCounts 3, moving to row 4 from a top of 0 sets the top to 1.
            if(indices[column] > firstVisible[column] + visibleCounts[column])
                firstVisible[column] = indices[column] - visibleCounts[column];
            if(screen.equals("\u4E70\u5356"))
                showTradeInfo();
            else
            if(screen.equals("\u88C5\u5907"))
                showItemInfo();
            else
            if(screen.equals("\u6C14\u672F"))
            {
                // Skips forward to the next recruited troop, and jumps to index 0 when none follows.
                int i =
                    indices[0];
                for(; i < leader.troops.length && !leader.troops[i].recruited; i++)
                    indices[0]++;

                // The loop ran off the end without finding a recruited troop, so focus goes back
                // to index 0.
                if(i == leader.troops.length)
                    indices[0] = 0;
            } else
            if(screen.equals("\u5251\u672F"))
            {
                if(leader != null)
                {
                    leader.frame = 0;
                    leader.path = null;
                    leader.offsetX = null;
                    leader.offsetY = null;
                }
            } else
            if(screen.equals("\u5730\u56FE"))
                smallMap.handleInput(16, keyCode);
            break;

        // Up: clamps the row at 0 and pulls firstVisible up with it.
        case -1:
        case 1:
            indices[column]--;
            if(indices[column] < 0)
                indices[column] = 0;
            if(indices[column] < firstVisible[column])
                firstVisible[column] = indices[column];
            if(screen.equals("\u4E70\u5356"))
                showTradeInfo();
            else
            if(screen.equals("\u88C5\u5907"))
                showItemInfo();
            else
            if(screen.equals("\u6C14\u672F"))
            {
                int i;
                // Searches backward for a recruited troop, and wraps to the end of the list when none
                // lies below.
                for(i = indices[0]; i >= 0 && !leader.troops[i].recruited; i--)
                    indices[0]--;

                // No recruited troop was found at or below the start, so the search restarts from
                // the last troop.
                if(i < 0)
                {
                    indices[0] = leader.troops.length - 1;
                    for(i = leader.troops.length - 1; i >= 0 && !leader.troops[i].recruited; i--)
                        indices[0]--;

                }
            } else
            if(screen.equals("\u5251\u672F"))
            {
                if(leader != null)
                {
                    leader.frame = 0;
                    leader.path = null;
                    leader.offsetX = null;
                    leader.offsetY = null;
                }
            } else
            if(screen.equals("\u5730\u56FE"))
                smallMap.handleInput(16, keyCode);
            break;
        }
        // Every handled key except those that returned earlier leads to one repaint and a return
        // of 0, which keeps the menu open.
        requestRepaint(true, 1);
        return 0;
    }

    public void onResume()
    {
    }

    /**
     * On the buy side, finds the first bag stack of the focused shop item's type, scanning only up
     * to the first empty slot. Found stacks become the sell-side highlight. No match leaves
     * indices[1] unchanged.
     */
    private void selectMatchingItem()
    {
        int type = shopItems[indices[0]] >> 16;
        if(cursor[column] == 0)
            for(int i = 0; i < leader.items.length && leader.items[i] != 0; i++)
                if(leader.items[i] >> 16 == type)
                {
                    indices[1] = i;
                    // Scrolls so a match at slot 4 or later is the last of four visible rows. Slot
                    // 6 sets firstVisible[1] to 3, showing rows 3..6.
                    if(i >= 4)
                        firstVisible[1] = i - 3;
                    return;
                }

    }

    public void onResponse(StringBuffer texts)
    {
    }

    /**
     * Draws two arrow sprites direction pixels apart. With isHorizontal 0 the pair is offset along
     * x, each clipped to 8x11 and using sprites 35 and 36. With isHorizontal 1 the pair is offset
     * along y, clipped to 11x7 and using sprites 33 and 34. drawEquip's call with startX 22 and
     * direction 125 puts the second arrow at x 147.
     */
    private void drawArrows(Graphics g, int startX, int startY, int direction, int isHorizontal)
    {
        for(int i = 0; i < 2; i++)
        {
            // Clip width is 11 - 3*(1 - isHorizontal) and height is 7 + 4*(1 - isHorizontal),
            // which gives 8x11 for 0 and 11x7 for 1.
            g.setClip(startX + i * direction * (1 - isHorizontal), startY + i * direction * isHorizontal, 11 - (1 - isHorizontal) * 3, 7 + (1 - isHorizontal) * 4);
            g.drawImage(spriteSheet, startX + i * direction * (1 - isHorizontal) - spriteX[35 + i - isHorizontal * 2], startY + i * direction * isHorizontal - spriteY[35 + i - isHorizontal * 2], Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Tiles sprite 5 in 14-pixel squares over the whole screen, then draws the border strips,
     * corners and three fixed decorations. The tile grid uses width/14 + 1 columns: 176/14 + 1 =
     * 13 columns, covering 182 pixels, so no gap is left at the right edge.
     */
    private void drawBackground(Graphics g)
    {
        for(int row = 0; row < height / 14 + 1; row++)
        {
            for(int col = 0; col < width / 14 + 1; col++)
            {
                g.setClip(col * 14, row * 14, 14, 14);
                g.drawImage(spriteSheet, col * 14 - spriteX[5], row * 14 - spriteY[5], Graphics.TOP | Graphics.LEFT);
            }

        }

        int baseX = 0;
        int baseY = 2;
        // Border positions are fixed for a 176x208 screen. The vertical strips sit at x 0 and 173
        // (176 - 3), and the horizontal strips at y 2 and 205 (2 + 203).
        for(int side = 0; side < 2; side++)
        {
            for(int row = 0; row < 25; row++)
            {
                g.setClip(baseX + 173 * side, baseY + row * 8, 3, 8);
                g.drawImage(spriteSheet, baseX + 173 * side - spriteX[4], baseY + row * 8 - spriteY[4], Graphics.TOP | Graphics.LEFT);
            }

            for(int col = 0; col < 17; col++)
            {
                g.setClip(baseX + col * 10, baseY + 203 * side, 10, 3);
                g.drawImage(spriteSheet, baseX + col * 10 - spriteX[3], baseY + 203 * side - spriteY[3], Graphics.TOP | Graphics.LEFT);
            }

            // Top corners use sprite 0 on the left and sprite 2 on the right, at x 0 and x 168.
            g.setClip(baseX + side * 168, baseY, 8, 8);
            g.drawImage(spriteSheet, baseX + side * 168 - spriteX[side * 2], baseY - spriteY[side * 2], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(73, 0, 30, 7);
        g.drawImage(spriteSheet, 73 - spriteX[1], -spriteY[1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, height - 16, 54, 16);
        g.drawImage(spriteSheet, -spriteX[6], (height - 16) - spriteY[6], Graphics.LEFT | Graphics.TOP);
        g.setClip(width - 54, height - 16, 54, 16);
        g.drawImage(spriteSheet, (width - 54) - spriteX[7], (height - 16) - spriteY[7], Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws up to numLines wrapped lines starting at line offset, one font height apart, stopping
     * at lineCount. A null text draws nothing.
     */
    private void drawText(Graphics g, int startX, int startY, int numLines, int offset)
    {
        if(text != null)
            for(int i = offset; i < offset + numLines && i < lineCount; i++)
                try
                {
                    // Precedence makes the end index ((length + packed) & 0xffff), which drops the
                    // length bits and leaves start + length. For start 10 and length 5, packed is
                    // 327690 and the end is 15. An exception on one line is caught, and drawing
                    // continues with the next line.
                    g.drawString(text.toString().substring(lineStarts[i] & 0xffff, (lineStarts[i] >> 16) + lineStarts[i] & 0xffff), startX, startY + (i - offset) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
    }

    /**
     * Builds a frame from sprite 31 for the top and bottom edges (10x2 pieces) and sprite 32 for
     * the left and right edges (2x8 pieces), with optional 8x8 corners from sprites 27..30. It
     * leaves the clip at the full screen and the color at 0xff9a32 for the caller.
     */
    private void drawFrame(Graphics g, int startX, int startY, int sizeX, int sizeY, boolean round)
    {
        int roundSize = 8;
        int adjustX = 8;
        int adjustY = 8;
        g.setColor(0xff9a32);
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < sizeX / 10; j++)
            {
                g.setClip(j * 10 + startX, startY + (sizeY - 2) * i, 10, 2);
                g.drawImage(spriteSheet, j * 10 + startX - spriteX[31], (startY + (sizeY - 2) * i) - spriteY[31], Graphics.TOP | Graphics.LEFT);
            }

            // When the width is not a multiple of 10, one extra piece is laid flush with the right
            // end and overlaps the previous one. For sizeX 54, pieces start at 0..40 and the extra
            // one starts at 44.
            if(sizeX % 10 != 0)
            {
                g.setClip((startX + sizeX) - 10, startY + (sizeY - 2) * i, 10, 2);
                g.drawImage(spriteSheet, ((startX + sizeX) - 10) - spriteX[31], (startY + (sizeY - 2) * i) - spriteY[31], Graphics.TOP | Graphics.LEFT);
            }
            for(int j = 0; j < sizeY / 8; j++)
            {
                g.setClip(startX + (sizeX - 2) * i, j * 8 + startY, 2, 8);
                g.drawImage(spriteSheet, (startX + (sizeX - 2) * i) - spriteX[32], j * 8 + startY - spriteY[32], Graphics.TOP | Graphics.LEFT);
            }

            // The same end-aligned extra piece covers a height that is not a multiple of 8.
            if(sizeY % 8 != 0)
            {
                g.setClip(startX + (sizeX - 2) * i, (startY + sizeY) - 8, 2, 8);
                g.drawImage(spriteSheet, (startX + (sizeX - 2) * i) - spriteX[32], (startY + sizeY) - 8 - spriteY[32], Graphics.TOP | Graphics.LEFT);
            }
        }

        if(round)
        {
            g.setClip(startX, startY, roundSize, roundSize);
            g.drawImage(spriteSheet, startX - spriteX[27], startY - spriteY[27], Graphics.LEFT | Graphics.TOP);
            g.setClip((startX + sizeX) - adjustX, startY, roundSize, roundSize);
            g.drawImage(spriteSheet, ((startX + sizeX) - adjustX) - spriteX[28], startY - spriteY[28], Graphics.LEFT | Graphics.TOP);
            g.setClip((startX + sizeX) - adjustX, (startY + sizeY) - adjustY, roundSize, roundSize);
            g.drawImage(spriteSheet, ((startX + sizeX) - adjustX) - spriteX[30], ((startY + sizeY) - adjustY) - spriteY[30], Graphics.LEFT | Graphics.TOP);
            g.setClip(startX, (startY + sizeY) - adjustY, roundSize, roundSize);
            g.drawImage(spriteSheet, startX - spriteX[29], ((startY + sizeY) - adjustY) - spriteY[29], Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * Covers an area with 20x20 Battle.grayImage tiles, clipping the last row and column to the
     * remainder. For sizeX 73 there are four columns, and the last is 13 pixels wide. The local
     * width and height hide the fields of the same names.
     */
    private void drawTiles(Graphics g, int startX, int startY, int sizeX, int sizeY)
    {
        for(int i = 0; i < sizeY / 20 + 1; i++)
        {
            for(int j = 0; j < sizeX / 20 + 1; j++)
            {
                // When the size is an exact multiple of 20, the extra row or column gets a
                // zero-sized clip and draws nothing.
                int height = i != sizeY / 20 ? 20 : sizeY % 20;
                int width = j != sizeX / 20 ? 20 : sizeX % 20;
                g.setClip(startX + j * 20, startY + i * 20, width, height);
                g.drawImage(Battle.grayImage, startX + j * 20, startY + i * 20, Graphics.TOP | Graphics.LEFT);
            }

        }

    }

    /**
     * Draws a 50-pixel box along the bottom, raised 16 pixels while Battle.state is 50.
     */
    private void drawDialog(Graphics g)
    {
        int dialogHeight = 50;
        int yOffset = 0;
        if(Battle.state == 50)
            yOffset = 16;
        g.setClip(0, height - dialogHeight - yOffset, width, dialogHeight);
        g.setColor(0x1a1364);
        g.fillRect(0, height - dialogHeight - yOffset, width, dialogHeight);
        g.setColor(0xffff00);
        g.drawRect(0, height - dialogHeight - yOffset, width - 1, dialogHeight - 1);
        try
        {
            g.setColor(0xffffff);
            // The speaker name comes from labels at the index showDialog stored in maxCursor.
            g.drawString(labels[maxCursor[column]], 26, (height - dialogHeight) + 3 - yOffset, Graphics.LEFT | Graphics.TOP);
            // Shows two lines for a plain dialog and one for a yes/no dialog (2 - itemCounts[1]),
            // starting at the current line index. With height 208, no raise and a 12-pixel font,
            // the first line sits at 158 + 17 + 8 = 183 and the second at 196.
            for(int i = 0; i < 2 - itemCounts[1] && indices[column] + i < itemCounts[column]; i++)
                g.drawString(text.toString().substring(lineStarts[indices[column] + i] & 0xffff, (lineStarts[indices[column] + i] >> 16) + lineStarts[indices[column] + i] & 0xffff), 26, ((height - dialogHeight) + 17 + (dialogHeight - 3 * font.getHeight() + 2) / 2 + i * (font.getHeight() + 1)) - yOffset, Graphics.LEFT | Graphics.TOP);

            if(itemCounts[1] == 1)
            {
                // Yes/no dialogs put their two choice labels in the bottom corners, one at x 26
                // and one at the right edge.
                g.drawString("\u662F", 26, height - yOffset, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("\u5426", width, height - yOffset, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // Counts paints, not ticks. The marker appears on counts 5 through 11 and is reset
            // after count 11, so it shows on 7 paints out of every 11.
            animTick++;
            if(animTick >= 5)
            {
                g.setColor(0xff00);
                // A start angle of -360 with an arc of -180 fills the lower half of a 7x6 ellipse
                // near the bottom-right corner.
                g.fillArc(width - 12, (height - 8) - yOffset, 7, 6, -360, -180);
                if(animTick > 10)
                    animTick = 0;
            }
            // The portrait is limited to a 15-pixel strip at the left. It is shifted left by the
            // offset stored in cursor and centred on the dialog's vertical middle.
            g.setClip(2, (height - dialogHeight) - 1 - yOffset, 15, dialogHeight - 2);
            g.drawImage(dialogImage, 3 - cursor[column], height - dialogHeight / 2 - yOffset, Graphics.LEFT | Graphics.VCENTER);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the message with a 36-pixel margin (lines under 140 pixels at width 176). style 0
     * makes a paged dialog of lineCount lines, and any other style makes a one-line yes/no dialog.
     * onKey and drawDialog read style back from itemCounts[1].
     */
    protected void showDialog(String message, Image dialogImage, int cursorPos, int style, int maxItems)
    {
        try
        {
            text = new StringBuffer(message);
            wrapText(36);
            if(style == 0)
                itemCounts[column] = lineCount;
            else
                itemCounts[column] = 1;
            itemCounts[1] = style;
            this.dialogImage = dialogImage;
            cursor[column] = cursorPos;
            maxCursor[column] = maxItems;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Splits text into lines that stay under width - size pixels. Each newline ends a line and is
     * turned into a space that stays in the stored length. Text after the last break gets no
     * entry, so callers end their messages with a newline.
     */
    public void wrapText(int size)
    {
        int startIndex = 0;
        boolean lineBreak = false;
        lineCount = 0;
        try
        {
            for(int i = 0; i < text.length() && text != null; i++)
            {
                if(text.charAt(i) == '\n')
                {
                    text.setCharAt(i, ' ');
                    lineBreak = true;
                } else
                if(startIndex != i && font.stringWidth(text.toString().substring(startIndex, i)) >= width - size)
                {
                    lineBreak = true;
                    i--;
                }
                if(lineBreak)
                {
                    // low 16 bits hold the line's start index, high 16 bits its length
                    lineStarts[lineCount++] = startIndex | ((i - startIndex) + 1) << 16;
                    // The next line begins right after the break: after the newline, or at the
                    // character that did not fit.
                    startIndex = i + 1;
                    lineBreak = false;
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles blinkPhase on each call. It also scrolls text and times out a running network fetch.
     * It returns 1 only when the opening or ending scroller has finished, and returns 0 without a
     * repaint on the about page.
     */
    public int tick()
    {
        int result = 0;
        blinkPhase = blinkPhase != 0 ? 0 : 1;
        int textHeight = 0;
        // For the two scrollers, the target is the text height plus half the screen height, plus
        // half the width added below. Other pages use 0 + width/2, so scrollY cycles between 64
        // and 88.
        if(screen.equals("\u5F00\u573A") || screen.equals("\u7ED3\u675F"))
            textHeight = font.getHeight() * lineCount + height / 2;
        else
        if(screen.equals("\u5173\u4E8E"))
            return result;
        int targetPos = textHeight + width / 2;
        if(scrollY < targetPos)
        {
            // animFrame stays 0 while no status is shown, so scrollY then rises by one on each
            // tick. While a status animates, it rises only on frames 0 and 5.
            if(animFrame % 5 == 0)
                scrollY++;
        } else
        {
            // Reaching the target resets scrollY to 64, and for the two scrollers signals the
            // caller with 1.
            scrollY = 64;
            if(screen.equals("\u5F00\u573A") || screen.equals("\u7ED3\u675F"))
                return 1;
        }
        if(HttpFetcher.running)
        {
            // After more than 3600 consecutive ticks of a running fetch, the connection is closed,
            // the fetcher destroyed and code 12 raised. Any exception from that teardown is
            // ignored.
            idleTicks++;
            if(idleTicks > 3600)
                try
                {
                    game.connection.close();
                    game.destroy();
                    statusCode = 12;
                }
                catch(Exception exception) { }
        } else
        {
            idleTicks = 0;
        }
        // animFrame only advances while a status is shown and wraps at 10. drawSync uses it to
        // draw 0..9 trailing dots.
        if(statusCode != -1)
            animFrame++;
        if(animFrame >= 10)
        {
            // Codes 12 and 14 are cleared when the frame wraps, so they show for at most one
            // 10-frame cycle. Other codes stay until onKey or another caller replaces them.
            if(statusCode == 12 || statusCode == 14)
                statusCode = -1;
            animFrame = 0;
        }
        requestRepaint(true, 1);
        return result;
    }

    /**
     * A null message leaves text null, so drawText draws nothing; otherwise the message is wrapped
     * with the given margin.
     */
    private void setMessage(String message, int size)
    {
        text = null;
        if(message != null)
        {
            text = new StringBuffer(message);
            wrapText(size);
        }
    }

    /**
     * Builds a "name:description" line for the equipment page's focused slot: equips in row 0,
     * buffs in row 1, or the bag slot at column 1. An empty slot clears the text. The margin of
     * 110 keeps lines under 66 pixels for the info frame drawEquip draws at x 84.
     */
    private void showItemInfo()
    {
        String message = null;
        if(column == 0)
        {
            if(indices[0] == 0)
            {
                if(leader.equips[cursor[0]] != 0)
                {
                    // speed holds the item name from getItemName.
                    String speed = leader.troops[0].getItemName(leader.equips[cursor[0]] >> 16);
                    String description = leader.troops[0].getItemDescription(leader.equips[cursor[0]] >> 16);
                    message = (new StringBuffer()).append(speed).append(":").append(description).toString();
                }
            } else
            if(indices[0] == 1 && leader.buffs[cursor[0]] != 0)
            {
                String speed = leader.troops[0].getItemName(leader.buffs[cursor[0]] >> 16);
                String description = leader.troops[0].getItemDescription(leader.buffs[cursor[0]] >> 16);
                message = (new StringBuffer()).append(speed).append(":").append(description).toString();
            }
        } else
        if(column == 1 && leader.items[cursor[1] + setIndex * 10 + indices[1] * 5] != 0)
        {
            String speed = leader.troops[0].getItemName(leader.items[cursor[1] + setIndex * 10 + indices[1] * 5] >> 16);
            String description = leader.troops[0].getItemDescription(leader.items[cursor[1] + setIndex * 10 + indices[1] * 5] >> 16);
            message = (new StringBuffer()).append(speed).append(":").append(description).toString();
        }
        setMessage(message, 110);
    }

    /**
     * Rebuilds the shop info text and the list limits. The sell side counts filled bag slots up to
     * the first empty one and keeps the largest row; four filled slots give itemCounts[1] = 3. The
     * buy side sets itemCounts[0] to the last shopItems index, 28.
     */
    private void showTradeInfo()
    {
        int price = 0;
        String message = null;
        if(cursor[column] != 0)
        {
            for(price = 0; price < leader.items.length && leader.items[price] != 0; price++);
            itemCounts[1] = price - 1 >= 0 ? price - 1 : 0;
            String description = leader.troops[0].getItemDescription(leader.items[indices[1]] >> 16);
            // The displayed sell figure is getItemValue*30/100, so a value of 50 shows 15.
            message = (new StringBuffer()).append(description).append("\u552E\u51FA\u4EF7\u683C:").append(leader.troops[0].getItemValue(leader.items[indices[1]] >> 16) * 30 / 100).toString();
        } else
        {
            itemCounts[0] = shopItems.length - 1;
            String description = leader.troops[0].getItemDescription(shopItems[indices[0]] >> 16);
            message = (new StringBuffer()).append(description).append("\u4E70\u5165\u4EF7\u683C:").append(leader.troops[0].getItemValue(shopItems[indices[0]] >> 16)).toString();
            // Keeps the sell-side highlight on the stack that matches the focused shop item.
            selectMatchingItem();
        }
        // Two positions per column: 0 and 1 are the only cursor values left and right can reach on
        // this page.
        maxCursor[0] = 1;
        maxCursor[1] = 1;
        // The appended newline makes wrapText record the last line; the margin of 50 gives lines
        // under 126 pixels.
        setMessage((new StringBuffer()).append(message).append("\n").toString(), 50);
    }

    /**
     * Counts the leading positive Battle.variables and subtracts 2, storing the result as the
     * largest first row drawTasks may start from. Five leading positive values give 3, and counts
     * of 3 or fewer give 0.
     */
    private void updateTaskCount()
    {
        int count = -2;
        for(int i = 0; i < Battle.variables.length && Battle.variables[i] > 0; i++)
            count++;

        itemCounts[0] = count > 1 ? count : 0;
    }

    /**
     * Stores the new page name and sets its limits. Pages not listed keep whatever limits the
     * previous page left.
     */
    public void setScreen(String newScreen)
    {
        screen = newScreen;
        // Five troops give rows 0..4.
        if(screen.equals("\u6C14\u672F"))
            itemCounts[column] = 4;
        else
        if(screen.equals("\u540C\u6B65"))
        {
            // Rows 0..2 in column 0 are the check row and the two fields. maxCursor[1] = 8 gives
            // the nine columns of the letter grid.
            itemCounts[1] = 2;
            itemCounts[0] = 2;
            maxCursor[1] = 8;
        } else
        if(screen.equals("\u5251\u672F"))
        {
            // Three slot pages (0..2) of five slots (0..4).
            maxCursor[0] = 2;
            maxCursor[1] = 4;
            // Adds the learned entries before the first -1 to itemCounts[1], then turns the total
            // into the largest index.
            for(int i = 0; i < leader.cooldowns.length && leader.cooldowns[i] != -1; i++)
                itemCounts[1]++;

            itemCounts[1] = itemCounts[1] > 0 ? itemCounts[1] - 1 : 0;
            // With visibleCounts 2, drawSwordSelect lists three rows, firstVisible through
            // firstVisible + 2.
            visibleCounts[1] = 2;
        } else
        if(screen.equals("\u88C5\u5907"))
        {
            // Three equip positions, five bag positions and two rows in each column.
            maxCursor[0] = 2;
            maxCursor[1] = 4;
            itemCounts[0] = 1;
            itemCounts[1] = 1;
            showItemInfo();
        } else
        if(screen.equals("\u4E70\u5356"))
        {
            showTradeInfo();
            // With visibleCounts 3, drawShop lists four rows, firstVisible + 0..3.
            visibleCounts[1] = 3;
            visibleCounts[0] = 3;
        } else
        if(screen.equals("\u4EFB\u52A1"))
            updateTaskCount();
        else
        if(screen.equals("\u5730\u56FE"))
        {
            // The map page builds its own MapScreen and centres it on the marker before the first
            // paint. case -7 in onKey releases it.
            smallMap = new MapScreen(mapImage);
            smallMap.loadMapData(true, 0);
            smallMap.name = "smallMap";
            centerMap();
        } else
        if(screen.equals("\u7ED3\u675F"))
        {
            text = new StringBuffer(messages[0]);
            wrapText(24);
        } else
        if(screen.equals("\u5173\u4E8E"))
        {
            text = new StringBuffer((new StringBuffer()).append(messages[3]).append("VER 1.0.1\u8BD5\u73A9\u7248").toString());
            wrapText(24);
            // Starts the about text at height + 50 (258 at height 208), so drawCredits puts its
            // first line at 208 + 64 - 258 = 14.
            scrollY = height + 50;
        } else
        if(screen.equals("\u5E2E\u52A9"))
        {
            text = new StringBuffer(messages[2]);
            text.append("\n\u5BA2\u670D\u7535\u8BDD\uFF1A0000-00000000\n\u5BA2\u670DEmail\uFF1Aservice@support.example\n\n\u9752\u79BE\u8F6F\u4EF6\n\n  ");
            wrapText(24);
            // Stores the largest first line as lineCount minus the lines that fit, plus 3. With 40
            // lines and a 12-pixel font, 168/12 = 14 lines fit, giving 29.
            itemCounts[column] = lineCount - (height - 40) / font.getHeight() + 3;
        }
    }

    /**
     * Places a 176x208 view so the mapIndex point is centred (88 and 104 are half those sizes),
     * clamped to the map edges. On a map 400 wide, x 290 gives 290 - 88 = 202, since 290 + 88 is
     * still inside; x 50 gives 0.
     */
    private void centerMap()
    {
        if(mapCoords[mapIndex * 2] + 88 >= smallMap.mapWidth)
            smallMap.selectedIndex = smallMap.mapWidth - 176;
        else
        if(mapCoords[mapIndex * 2] < 88)
            smallMap.selectedIndex = 0;
        else
            smallMap.selectedIndex = mapCoords[mapIndex * 2] - 88;
        if(mapCoords[mapIndex * 2 + 1] + 104 >= smallMap.mapHeight)
            smallMap.scrollY = smallMap.mapHeight - 208;
        else
        if(mapCoords[mapIndex * 2 + 1] < 104)
            smallMap.scrollY = 0;
        else
            smallMap.scrollY = mapCoords[mapIndex * 2 + 1] - 104;
    }

    private void drawStatus(Graphics g)
    {
        drawBackground(g);
        int baseX = 9;
        int baseY = 11;
        drawFrame(g, baseX, baseY, 54, 36, true);
        g.setColor(0xffea00);
        g.drawString("\u7B49\u7EA7", baseX + 4, baseY + 11, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        // The level is kept in the high 16 bits of leader.level.
        g.drawString((new StringBuffer()).append("").append(leader.level >> 16).toString(), baseX + 31, baseY + 11, Graphics.LEFT | Graphics.TOP);
        baseX = 66;
        baseY = 11;
        drawFrame(g, baseX, baseY, 102, 36, true);
        g.setColor(0xffea00);
        g.drawString("\u4E0B\u4E00\u7EA7\u7ECF\u9A8C", baseX + 15, baseY + 4, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        // Experience is in the low 16 bits; the value shown is getExpNeeded(0) minus it.
        g.drawString((new StringBuffer()).append("").append(leader.getExpNeeded(0) - (leader.level & 0xffff)).toString(), baseX + 15, baseY + 19, Graphics.LEFT | Graphics.TOP);
        baseX = 9;
        baseY = 50;
        drawFrame(g, baseX, baseY, 158, 42, true);
        g.setColor(0xffea00);
        g.drawString("\u72B6\u6001", baseX + 8, baseY + 4, Graphics.LEFT | Graphics.TOP);
        String statusNames[] = {
            "\u5FC3+20", "\u6280+20", "\u4F53+20", "\u9EBB\u75F9", "\u4E2D\u6BD2", "\u751F\u75C5"
        };
        // Bit i of statusFlags shows statusNames[i] in two rows of three, starting one 36-pixel
        // column in from the label. Bit 4 lands at x 9 + 8 + 72 = 89 on the second row (y 74).
        for(int i = 0; i < statusNames.length; i++)
            if((leader.statusFlags >> i & 1) == 1)
                g.drawString(statusNames[i], baseX + 8 + 36 * (1 + i % 3), baseY + 4 + (i / 3) * 20, Graphics.LEFT | Graphics.TOP);

        baseX = 9;
        baseY = 96;
        Object unused = null;
        drawFrame(g, baseX, baseY, 158, 92, true);
        String attrNames[] = {
            "\u5FC3", "\u6280", "\u4F53"
        };
        // The first three values are the base stats from the high 16 bits. The last three come
        // from getAttackBonus, getDefense and getAttack, capped at 120. Bar i pairs value i with
        // value i + 3.
        int attrValues[] = {
            leader.attackStat >> 16, leader.defenseStat >> 16, leader.attackPower >> 16, leader.getAttackBonus() <= 120 ? leader.getAttackBonus() : 120, leader.getDefense() <= 120 ? leader.getDefense() : 120, leader.getAttack() <= 120 ? leader.getAttack() : 120
        };
        for(int i = 0; i < 3; i++)
        {
            g.setClip(0, 0, width, height);
            g.setColor(0xffea00);
            g.drawString(attrNames[i], baseX + 27, baseY + 16, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x5b1c00);
            g.fillRect(baseX + 40, baseY + 15, 31, 11);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append("").append(attrValues[i]).toString(), baseX + 44, baseY + 15, Graphics.LEFT | Graphics.TOP);
            g.setClip(baseX + 74, baseY + 16, 77, 9);
            g.drawImage(spriteSheet, baseX + 74 - spriteX[26], baseY + 16 - spriteY[26], Graphics.LEFT | Graphics.TOP);
            g.setColor(0x59ff61);
            // A bar is value*70/120 pixels wide, so 120 fills 70 pixels and 60 fills 35. The green
            // bar for the capped value is drawn first, and the red bar for the base value is drawn
            // over it.
            g.fillRect(baseX + 76, baseY + 17, (attrValues[i + 3] * 70) / 120, 3);
            g.setColor(0xbb0d);
            g.fillRect(baseX + 76, baseY + 20, (attrValues[i + 3] * 70) / 120, 1);
            g.setColor(0xc40e);
            g.fillRect(baseX + 76, baseY + 21, (attrValues[i + 3] * 70) / 120, 3);
            g.setColor(0xeebaba);
            g.fillRect(baseX + 76, baseY + 17, (attrValues[i] * 70) / 120, 3);
            g.setColor(0xcf3838);
            g.fillRect(baseX + 76, baseY + 20, (attrValues[i] * 70) / 120, 1);
            g.setColor(0xd85e5e);
            g.fillRect(baseX + 76, baseY + 21, (attrValues[i] * 70) / 120, 3);
            baseY += 25;
        }

    }

    /**
     * Lays out gold, the two column headers, a four-row list for each column and a three-line info
     * panel. Column 0 lists shopItems and column 1 lists the leader's bag.
     */
    private void drawShop(Graphics g)
    {
        drawBackground(g);
        int baseX = 47;
        int baseY = 10;
        g.setColor(0x3e603d);
        g.fillRect(baseX, baseY, 78, 21);
        drawFrame(g, baseX, baseY, 78, 21, false);
        g.setColor(0xfcff00);
        g.drawString((new StringBuffer()).append("\u91D1\u94B1:").append(leader.gold).toString(), baseX + 6, baseY + 4, Graphics.LEFT | Graphics.TOP);
        baseX = 22;
        baseY = 33;
        String tabNames[] = {
            "\u4E70\u5165", "\u5356\u51FA"
        };
        for(int i = 0; i < 2; i++)
        {
            g.setColor(0x3e603d);
            g.fillRect(baseX + 75 * i, baseY, 53, 29);
            drawFrame(g, baseX + 75 * i, baseY, 53, 29, true);
            g.setColor(0xfcff00);
            g.drawString(tabNames[i], baseX + 10 + 75 * i, baseY + 5, Graphics.LEFT | Graphics.TOP);
        }

        Object unused = null;
        baseX = 10;
        baseY = 52;
        for(int i = 0; i < 2; i++)
        {
            g.setColor(0x3e603d);
            g.fillRect(baseX + 76 * i, baseY, 78, 80);
            drawFrame(g, baseX + 76 * i, baseY, 78, 80, false);
            for(int j = 0; j < 4; j++)
            {
                String itemText = null;
                // Row j of column i shows entry firstVisible[i] + j. Zero entries are skipped, so
                // empty bag slots draw nothing.
                int index = firstVisible[i] + j;
                if(i == 0 && shopItems[index] != 0)
                {
                    // Shop entries the leader cannot afford are drawn gray.
                    if(leader.gold < leader.troops[0].getItemValue(shopItems[index] >> 16))
                        g.setColor(0xa3a3a3);
                    else
                        g.setColor(0xfcff00);
                    itemText = leader.troops[0].getItemName(shopItems[index] >> 16);
                }
                if(i == 1)
                {
                    itemText = null;
                    if(leader.items[index] != 0)
                    {
                        g.setColor(0xfcff00);
                        itemText = (new StringBuffer()).append(leader.troops[0].getItemName(leader.items[index] >> 16)).append(" ").append(leader.items[index] & 0xffff).toString();
                    }
                }
                if(itemText != null)
                    g.drawString(itemText, baseX + 14 + 71 * i, (baseY + 18 * j) + 6, Graphics.LEFT | Graphics.TOP);
                Object unusedEntry = null;
            }

        }

        g.setColor(0xffffff);
        // The highlight moves 76 pixels for the sell column (cursor 1) and 18 pixels per row below
        // the column's top row.
        g.drawRect(baseX + 3 + 76 * cursor[column], (baseY + 4) + 18 * (indices[column] - firstVisible[column]), 70, 16);
        baseX = 10;
        baseY = 134;
        g.setColor(0);
        g.fillRect(baseX, baseY, 154, 51);
        drawFrame(g, baseX, baseY, 154, 51, false);
        g.setColor(0xfcff00);
        drawText(g, baseX + 10, baseY + 5, 3, 0);
    }

    /**
     * Draws a title bar, a picture, the help text scrolled to line indices[0] and a scroll bar.
     */
    private void drawHelp(Graphics g)
    {
        g.setClip(0, 0, width, height);
        int textHeight = font.getHeight();
        g.setColor(0xd6d3d6);
        g.fillRect(0, 0, width, 20);
        g.setColor(0);
        // The title is drawn twice, black offset by one pixel and then in blue (255), which gives
        // it a shadow.
        g.drawString("\u7528\u6237\u6307\u5357", width / 2 + 1, 11 - textHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(255);
        g.drawString("\u7528\u6237\u6307\u5357", width / 2, 10 - textHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        g.fillRect(0, height - 20, width, 20);
        g.setColor(0);
        g.drawString("\u8FD4\u56DE", width - 4, height - (20 - textHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0xefebef);
        g.fillRect(0, 20, width, height - 40);
        g.setColor(0);
        g.setClip(width / 2 - 77, 21, 154, 67);
        g.drawImage(Battle.helpImage, width / 2 - 77, 21, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, width, height - 20);
        // Fills the space below the picture with (height - 40)/fontHeight - 1 lines.
        drawText(g, 0, 92, (height - 40) / font.getHeight() - 1, indices[0]);
        int scrollBarWidth = width / 20;
        g.setColor(0);
        g.fillRect(width - width / 20, 20, scrollBarWidth, height - 40);
        g.setColor(0xff6500);
        for(int i = 20; i < height - 20; i += 2)
            g.drawLine(width - scrollBarWidth, i, width, i);

        g.setColor(0xff0000);
        int diff = lineCount - (height - 40) / font.getHeight();
        if(diff > 0)
            g.fillRect(width - scrollBarWidth, 20 + (indices[column] * (height - 40 - 30)) / diff, scrollBarWidth, 30);
    }

    /**
     * Draws the three equip slots and three buff slots, a gold and info panel, and the current
     * 10-slot bag page. The item icon strip is addressed in 20-pixel cells.
     */
    private void drawEquip(Graphics g)
    {
        drawBackground(g);
        int baseX = 9;
        int baseY = 9;
        drawFrame(g, baseX, baseY, 68, 20, true);
        drawFrame(g, baseX, baseY + 43, 68, 20, true);
        g.setClip(0, 0, width, height);
        g.setColor(0xfcff00);
        g.drawString("\u4EBA\u7269\u88C5\u5907", baseX + 6, baseY + 6, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u7269\u54C1", baseX + 6, baseY + 49, Graphics.LEFT | Graphics.TOP);
        for(int i = 0; i < 3; i++)
        {
            drawFrame(g, baseX + 22 * i, baseY + 20, 24, 24, false);
            if(leader.equips[i] != 0)
            {
                // Equip slot 0 always uses cell 9; the other slots use 9 plus the type's last two
                // digits.
                int adjust = 9;
                if(i > 0)
                    adjust += (leader.equips[i] >> 16) % 100;
                g.setClip(baseX + 22 * i + 2, baseY + 22, 20, 20);
                g.drawImage(itemIcons, (baseX + 22 * i + 2) - adjust * 20, baseY + 22, Graphics.LEFT | Graphics.TOP);
            }
        }

        for(int i = 0; i < 3; i++)
        {
            drawFrame(g, baseX + 22 * i, baseY + 63, 24, 24, false);
            if(leader.buffs[i] != 0)
            {
                int textAdjust = (leader.buffs[i] >> 16) % 100;
                int imageAdjust;
                // Buff types ending in 0..6 share cell 0 and 7..10 share cell 1; from 11 on, the
                // cell is the last two digits minus 9.
                if(textAdjust <= 6)
                    imageAdjust = 0;
                else
                if(textAdjust <= 10)
                    imageAdjust = 1;
                else
                    imageAdjust = textAdjust - 9;
                g.setClip(baseX + 22 * i + 2, baseY + 65, 20, 20);
                g.drawImage(itemIcons, (baseX + 22 * i + 2) - imageAdjust * 20, baseY + 65, Graphics.LEFT | Graphics.TOP);
                g.setClip(baseX + 22 * i + 15, baseY + 65, 5, 7);
                // Sprites 46 + n are 5x7 digit glyphs. The units digit of the count goes at +15,
                // and a tens digit at +10 only for counts of 10 or more; a count of 23 uses
                // sprites 49 and 48.
                g.drawImage(spriteSheet, (baseX + 22 * i + 15) - spriteX[46 + (leader.buffs[i] & 0xffff) % 10], (baseY + 65) - spriteY[46 + (leader.buffs[i] & 0xffff) % 10], Graphics.LEFT | Graphics.TOP);
                int tens = (leader.buffs[i] & 0xffff) / 10;
                if(tens > 0)
                {
                    g.setClip(baseX + 22 * i + 10, baseY + 65, 5, 7);
                    g.drawImage(spriteSheet, (baseX + 22 * i + 10) - spriteX[46 + tens], (baseY + 65) - spriteY[46 + tens], Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        if(blinkPhase == 0 && column == 0)
        {
            g.setClip(0, 0, width, height);
            g.setColor(0xffffff);
            // Rows are 44 pixels apart, so row 1 frames the buff slots.
            g.drawRect(baseX + 1 + 22 * cursor[0], baseY + 20 + 44 * indices[0], 22, 22);
        }
        baseX = 84;
        baseY = 9;
        drawFrame(g, baseX, baseY, 83, 22, false);
        g.setColor(0xffea00);
        g.drawString((new StringBuffer()).append("\u91D1\u94B1:").append(leader.gold).toString(), baseX + 6, baseY + 6, Graphics.LEFT | Graphics.TOP);
        drawFrame(g, baseX, baseY + 20, 83, 67, false);
        g.setColor(0xffea00);
        drawText(g, baseX + 6, baseY + 26, lineCount, 0);
        baseX = 9;
        baseY = 106;
        g.setColor(0);
        g.fillRect(baseX, baseY, 158, 79);
        drawFrame(g, baseX, baseY, 158, 79, true);
        drawArrows(g, baseX + 13, baseY + 33, 125, 0);
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 5; j++)
            {
                drawFrame(g, baseX + 25 + 22 * j, baseY + 15 + 22 * i, 24, 24, false);
                if(leader.items[i * 5 + j + setIndex * 10] == 0)
                    continue;
                int item = 0;
                item = leader.items[i * 5 + j + setIndex * 10] >> 16;
                // The icon cell follows the type's hundreds group. Group 0 maps like buffs, group
                // 1 is cell 9, group 2 is cell 9 plus its last two digits (type 203 gives 12), and
                // group 3 is cell 27.
                switch(item / 100)
                {
                case 0:
                    item %= 100;
                    if(item <= 6)
                        item = 0;
                    else
                    if(item <= 10)
                        item = 1;
                    else
                        item -= 9;
                    break;

                case 1:
                    item = 9;
                    break;

                case 2:
                    item = item % 100 + 9;
                    break;

                case 3:
                    item = 27;
                    break;
                default:
                    break;
                }
                g.setClip(baseX + 27 + 22 * j, baseY + 17 + 22 * i, 20, 20);
                g.drawImage(itemIcons, ((baseX + 27) - item * 20) + 22 * j, baseY + 17 + 22 * i, Graphics.LEFT | Graphics.TOP);
                g.setClip(baseX + 40 + 22 * j, baseY + 17 + 22 * i, 5, 7);
                g.drawImage(spriteSheet, ((baseX + 40) - spriteX[46 + (leader.items[i * 5 + j + setIndex * 10] & 0xffff) % 10]) + 22 * j, (baseY + 17 + 22 * i) - spriteY[46 + (leader.items[i * 5 + j + setIndex * 10] & 0xffff) % 10], Graphics.LEFT | Graphics.TOP);
                int tens = (leader.items[i * 5 + j + setIndex * 10] & 0xffff) / 10;
                if(tens > 0)
                {
                    g.setClip(baseX + 35 + 22 * j, baseY + 17 + 22 * i, 5, 7);
                    g.drawImage(spriteSheet, ((baseX + 35) - spriteX[46 + tens]) + 22 * j, (baseY + 17 + 22 * i) - spriteY[46 + tens], Graphics.LEFT | Graphics.TOP);
                }
                if(column != 1)
                    continue;
                item = leader.items[i * 5 + j + setIndex * 10] >> 16;
                // While picking, items that can't go into the chosen row are covered with
                // Battle.grayImage. 3xx items are always covered.
                if(item / 100 == 0 && indices[0] == 0 || item / 100 == 2 && indices[0] == 1 || item / 100 == 3)
                {
                    // The gray overlay covers the icon cell only.
                    g.setClip(baseX + 27 + 22 * j, baseY + 17 + 22 * i, 20, 20);
                    g.drawImage(Battle.grayImage, baseX + 27 + 22 * j, baseY + 17 + 22 * i, Graphics.LEFT | Graphics.TOP);
                }
            }

        }

        g.setClip(0, 0, width, height);
        g.setColor(0xfcff00);
        // Shows the bag page as setIndex + 1 out of 3.
        g.drawString((new StringBuffer()).append(setIndex + 1).append("/3").toString(), baseX + 70, baseY + 63, Graphics.LEFT | Graphics.TOP);
        if(blinkPhase == 0 && column == 1)
        {
            g.setColor(0xffffff);
            g.drawRect(baseX + 26 + 22 * cursor[1], baseY + 16 + 22 * indices[1], 22, 22);
        }
    }

    /**
     * Draws the slot-page header, the five slots of the current page, the learned-entry list and a
     * preview of a formation. The part of the page that lacks focus is covered with gray tiles.
     */
    private void drawSwordSelect(Graphics g)
    {
        drawBackground(g);
        int baseX = 10;
        int baseY = 8;
        // Page arrows blink while the slots have focus and stay on while the list has focus.
        if(blinkPhase == 1 || column == 1)
            drawArrows(g, baseX + 2, baseY + 6, 82, 0);
        drawFrame(g, baseX + 10, baseY, 73, 20, true);
        g.setClip(0, 0, width, height);
        g.setColor(0xffea00);
        g.drawString((new StringBuffer()).append("\u81EA\u7531\u5F55").append(cursor[0] + 1).toString(), baseX + 20, baseY + 6, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x3e603d);
        g.fillRect(baseX, baseY + 20, 112, 91);
        for(int i = 0; i < 5; i++)
        {
            drawFrame(g, baseX + i * 22, baseY + 20, 24, 24, false);
            g.setClip(baseX + 127, baseY + 4 + 21 * i, 17, 16);
            g.drawImage(spriteSheet, baseX + 127 - spriteX[11 + i], (baseY + 4 + 21 * i) - spriteY[11 + i], Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, width, height);
            if(leader.slotIds[i + cursor[0] * 5] == -1)
                continue;
            g.setClip(baseX + i * 22 + 2, baseY + 22, 20, 20);
            // Slot icons use cell 22 + id/4, with digit glyph 47 + id%4 (digits 1..4) over them.
            // For id 9 that is cell 24 with digit 2.
            g.drawImage(itemIcons, (baseX + i * 22 + 2) - (22 + leader.slotIds[i + cursor[0] * 5] / 4) * 20, baseY + 22, Graphics.LEFT | Graphics.TOP);
            g.setClip(baseX + i * 22 + 2, baseY + 22, 5, 7);
            g.drawImage(spriteSheet, (baseX + i * 22 + 2) - spriteX[47 + leader.slotIds[i + cursor[0] * 5] % 4], (baseY + 22) - spriteY[47 + leader.slotIds[i + cursor[0] * 5] % 4], Graphics.LEFT | Graphics.TOP);
        }

        if(blinkPhase == 0 && column == 1)
        {
            g.setClip(0, 0, width, height);
            g.setColor(0xffffff);
            g.drawRect(baseX + 1 * 0 + 22 * cursor[1], baseY + 20, 22, 22);
            g.drawRect(baseX + 1 + 22 * cursor[1], baseY + 21, 20, 20);
        }
        drawFrame(g, baseX, baseY + 43, 112, 68, false);
        if(column == 1)
        {
            g.setColor(0x94d5ff);
            // Rows in the list are 21 pixels apart (a 20-pixel icon plus 1).
            g.fillRect(baseX + 2, (baseY + 45) + (indices[1] - firstVisible[1]) * 21, 94, 22);
        }
        drawArrows(g, baseX + 97, baseY + 46, 54, 1);
        int iconPos = 0;
        // Lists visibleCounts + 1 rows from firstVisible. A -1 entry leaves its row blank but
        // still uses up the row position.
        for(int i = firstVisible[1]; i <= firstVisible[1] + visibleCounts[1]; i++)
        {
            if(leader.cooldowns[i] != -1)
            {
                g.setClip(baseX + 4, baseY + 46 + 20 * iconPos + iconPos, 20, 20);
                g.drawImage(itemIcons, (baseX + 4) - (22 + leader.cooldowns[i] / 4) * 20, baseY + 46 + 20 * iconPos + iconPos, Graphics.LEFT | Graphics.TOP);
                g.setClip(baseX + 4, baseY + 46 + 20 * iconPos + iconPos, 5, 7);
                g.drawImage(spriteSheet, (baseX + 4) - spriteX[47 + leader.cooldowns[i] % 4], (baseY + 46 + 20 * iconPos + iconPos) - spriteY[47 + leader.cooldowns[i] % 4], Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, width, height);
                g.setColor(0xffffff);
                g.drawString(leader.troops[0].getElementName(leader.cooldowns[i]), baseX + 29, baseY + 48 + 20 * iconPos + iconPos, Graphics.LEFT | Graphics.TOP);
            }
            iconPos++;
        }

        // Gray tiles cover the header while the list has focus, and cover the slot and list area
        // otherwise.
        if(column == 1)
            drawTiles(g, baseX + 10, baseY, 73, 20);
        else
            drawTiles(g, baseX, baseY + 20, 112, 91);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(baseX, baseY + 111, 156, 69);
        drawFrame(g, baseX, baseY + 111, 156, 69, true);
        // Column 0 previews the whole slot page when its first slot is filled. Column 1 previews
        // only the highlighted entry, placed in slot 0 of a five-slot array.
        if(leader.slotIds[cursor[0] * 5] >= 0 || column == 1)
            if(column == 0)
            {
                // Zeroes a positive offsetY at the current frame before drawing. The preview
                // position adds the leader's map offsets to the fixed screen point.
                if(leader.offsetY != null && leader.frame < leader.offsetY.length && leader.offsetY[leader.frame] > 0)
                    leader.offsetY[leader.frame] = 0;
                leader.drawFormation(g, leader.slotIds, cursor[0] * 5, (baseX + 10) + leader.map.selectedIndex, (baseY + 64 + 17) + leader.map.scrollY);
            } else
            if(column == 1)
            {
                int formation[] = {
                    -1, -1, -1, -1, -1
                };
                formation[0] = leader.cooldowns[indices[1]];
                if(leader.offsetY != null && leader.frame < leader.offsetY.length && leader.offsetY[leader.frame] > 0)
                    leader.offsetY[leader.frame] = 0;
                leader.drawFormation(g, formation, 0, (baseX + 10) + leader.map.selectedIndex, (baseY + 64 + 17) + leader.map.scrollY);
            }
    }

    private void drawBlank(Graphics g)
    {
    }

    /**
     * Draws two entry fields filled from Battle.names and a pointer at row indices[0] (rows 30
     * pixels apart). The panel below holds either the letter grid or the current status text.
     */
    private void drawSync(Graphics g)
    {
        drawBackground(g);
        g.setClip(0, 0, width, height);
        int baseX = 13;
        int baseY = 18;
        g.setColor(0xffea00);
        g.drawString("\u62DB\u5F0F\u540C\u6B65", baseX, baseY, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u7528\u6237\u540D", baseX, baseY + 31, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u5BC6\u7801", baseX, baseY + 60, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        g.fillRect(baseX + 50, baseY + 27, 99, 20);
        g.fillRect(baseX + 50, baseY + 57, 99, 20);
        g.fillRect(baseX, baseY + 85, 150, 77);
        drawFrame(g, baseX + 50, baseY + 27, 99, 20, false);
        drawFrame(g, baseX + 50, baseY + 57, 99, 20, false);
        drawFrame(g, baseX, baseY + 85, 150, 77, false);
        g.setClip(baseX - 10, baseY + 3 + 30 * indices[0], 7, 11);
        g.drawImage(spriteSheet, baseX - 10 - spriteX[36], (baseY + 3) - spriteY[36] + 30 * indices[0], Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, width, height);
        for(int row = 0; row < Battle.names.length; row++)
        {
            for(int col = 0; col < Battle.names[row].length(); col++)
            {
                char letter = Battle.names[row].charAt(col);
                g.setClip(baseX + 55 + col * 11, (baseY + 32) + row * 30, 11, 9);
                // Glyphs are 11 pixels wide in Battle.syncImage, indexed from 'A'.
                g.drawImage(Battle.syncImage, (baseX + 55 + col * 11) - (letter - 65) * 11, (baseY + 32) + row * 30, Graphics.LEFT | Graphics.TOP);
            }

        }

        if(blinkPhase == 1 && indices[0] > 0)
        {
            g.setClip(0, 0, width, height);
            g.setColor(0xffffff);
            // The blinking caret sits just after the last character of the selected field (11
            // pixels per glyph).
            g.drawLine(baseX + 55 + Battle.names[indices[0] - 1].length() * 11, (baseY + 30) + (indices[0] - 1) * 30, baseX + 55 + Battle.names[indices[0] - 1].length() * 11, (baseY + 43) + (indices[0] - 1) * 30);
        }
        baseX = 36;
        baseY = 112;
        if(column == 1)
        {
            for(int row = 0; row < 3; row++)
            {
                for(int col = 0; col < 9; col++)
                {
                    g.setClip(baseX + col * 13, baseY + row * 15, 11, 9);
                    // Cell row*9 + col shows glyph row*9 + col, the same numbering onKey uses to
                    // type 'A' + cell.
                    g.drawImage(Battle.syncImage, (baseX + col * 13) - (row * 9 + col) * 11, baseY + row * 15, Graphics.LEFT | Graphics.TOP);
                }

            }

            g.setClip(0, 0, width, height);
            if(blinkPhase == 1)
            {
                g.setColor(0xffffff);
                g.drawRect((baseX + cursor[1] * 13) - 2, (baseY + indices[1] * 15) - 2, 11, 11);
            }
        } else
        {
            String message = "";
            switch(statusCode)
            {
            case 10:
                message = "\u7528\u6237\u540D\u81F3\u5C11\u9700\u8981\u8F93\u51656\u4F4D\n";
                break;

            case 11:
                message = "\u5BC6\u7801\u81F3\u5C11\u9700\u8981\u8F93\u51656\u4F4D\n";
                break;

            case 12:
                message = "\u5BC6\u7801\u9519\u8BEF\uFF01\n";
                break;

            case 13:
                message = "\u540C\u6B65\u5B8C\u6210\uFF01\u8BF7\u8FD4\u56DE\n";
                break;

            case 14:
                message = "\u6570\u636E\u4F20\u8F93\u4E2D\u51FA\u73B0\u9519\u8BEF\uFF01\n";
                break;

            case 15:
                message = "\u7F51\u7EDC\u8FDE\u63A5\u4E2D";
                // Appends animFrame dots (0..9), so the line animates as tick advances the frame.
                for(int i = 0; i < animFrame; i++)
                    message = (new StringBuffer()).append(message).append(".").toString();

                message = (new StringBuffer()).append(message).append("\n").toString();
                break;

            case 16:
                message = "\u6570\u636E\u4E0A\u4F20\u4E2D";
                for(int i = 0; i < animFrame; i++)
                    message = (new StringBuffer()).append(message).append(".").toString();

                message = (new StringBuffer()).append(message).append("\n").toString();
                break;

            case 17:
                message = "\u6570\u636E\u4E0B\u8F7D\u4E2D";
                for(int i = 0; i < animFrame; i++)
                    message = (new StringBuffer()).append(message).append(".").toString();

                message = (new StringBuffer()).append(message).append("\n").toString();
                break;

            default:
                message = "\u8C22\u8C22\u60A8\u5BF9\u6211\u516C\u53F8\u4EA7\u54C1\u7684\u652F\u6301\uFF0C\u5982\u679C\u9700\u8981\u540C\u6B65\u529F\u80FD\u8BF7\u5230\u767E\u5B9D\u7BB1\u4E0B\u8F7D\u6B63\u5F0F\u7248\u672C\n";
                break;
            }
            g.setClip(0, 0, width, height);
            // The status text is wrapped again on each paint, with a 40-pixel margin.
            setMessage(message, 40);
            g.setColor(0xffffff);
            drawText(g, baseX - 20, baseY + 1, 4, 0);
        }
    }

    /**
     * Draws wrapped text on black at y = height + 64 - scrollY, so tick's growing scrollY moves it
     * up. At 64 the first line sits at the bottom edge (208); at 100 it sits at 172.
     */
    private void drawCredits(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xfff200);
        if(screen.equals("\u7ED3\u675F"))
            g.setClip(0, 110, width, height - 110);
        drawText(g, 12, -1 * scrollY + height + 64, lineCount, 0);
        if(screen.equals("\u7ED3\u675F"))
        {
            g.setClip(17, 0, 141, 107);
            g.drawImage(Battle.endImage, 17, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws one 36-pixel row per troop for troops 0..4. Each row marks whether the troop is
     * recruited or active, shows its progress bar and tier when recruited, and the focus marker
     * goes on row indices[column].
     */
    private void drawSkills(Graphics g)
    {
        drawBackground(g);
        int baseX = 6;
        int baseY = 8;
        for(int i = 0; i < 5; i++)
        {
            if(leader.troops[i].recruited)
            {
                g.setClip(baseX, baseY + 11, 21, 21);
                g.drawImage(spriteSheet, baseX - spriteX[8], (baseY + 11) - spriteY[8], Graphics.LEFT | Graphics.TOP);
            }
            if(leader.activeTroop == i)
            {
                g.setClip(baseX + 4, baseY + 15, 13, 13);
                g.drawImage(spriteSheet, baseX + 4 - spriteX[9], (baseY + 15) - spriteY[9], Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(baseX + 24, baseY + 4, 61, 31);
            g.drawImage(spriteSheet, baseX + 24 - spriteX[16], (baseY + 4) - spriteY[16], Graphics.LEFT | Graphics.TOP);
            g.setClip(baseX + 28, baseY, 17, 16);
            g.drawImage(spriteSheet, baseX + 28 - spriteX[11 + i], baseY - spriteY[11 + i], Graphics.LEFT | Graphics.TOP);
            g.setClip(baseX + 84, baseY + 19, 77, 9);
            g.drawImage(spriteSheet, baseX + 84 - spriteX[26], (baseY + 19) - spriteY[26], Graphics.LEFT | Graphics.TOP);
            int reduction = 0;
            // When level exceeds 120 or 45, the bar covers only the range above that value: (level - r)
            // * 70 / (threshold - r). Level 130 with threshold 210 gives 10 * 70 / 90 = 7 pixels.
            if(leader.troops[i].level > 120)
                reduction = 120;
            else
            if(leader.troops[i].level > 45)
                reduction = 45;
            g.setColor(0xeebaba);
            g.fillRect(baseX + 86, baseY + 20, ((leader.troops[i].level - reduction) * 70) / (leader.troops[i].getExpThreshold() - reduction), 3);
            g.setColor(0xcf3838);
            g.fillRect(baseX + 86, baseY + 23, ((leader.troops[i].level - reduction) * 70) / (leader.troops[i].getExpThreshold() - reduction), 1);
            g.setColor(0xd85e5e);
            g.fillRect(baseX + 86, baseY + 24, ((leader.troops[i].level - reduction) * 70) / (leader.troops[i].getExpThreshold() - reduction), 3);
            if(leader.troops[i].recruited)
            {
                g.setClip(baseX + 86, baseY + 7, 15, 9);
                g.drawImage(spriteSheet, baseX + 86 - spriteX[22], (baseY + 7) - spriteY[22], Graphics.LEFT | Graphics.TOP);
                g.setClip(baseX + 104, baseY + 7, 8, 9);
                // The tier picks sprite 22 + getTier() beside the label sprite 22.
                g.drawImage(spriteSheet, baseX + 104 - spriteX[22 + leader.troops[i].getTier()], (baseY + 7) - spriteY[22 + leader.troops[i].getTier()], Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(baseX + 30, baseY + 17, 27, 9);
            g.drawImage(spriteSheet, baseX + 30 - spriteX[17 + i], (baseY + 17) - spriteY[17 + i], Graphics.LEFT | Graphics.TOP);
            baseY += 36;
        }

        // The marker row is at y 24 + 36*index, matching the rows drawn above.
        g.setClip(baseX + 4, 24 + 36 * indices[column], 13, 13);
        g.drawImage(spriteSheet, baseX + 4 - spriteX[10], 24 + 36 * indices[column] - spriteY[10], Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws up to six quests from indices[0], one color for state 1 and gray for state 2, and
     * stops at the first other value. Each quest is wrapped into the shared text buffer, so text
     * holds the last quest drawn afterwards.
     */
    private void drawTasks(Graphics g)
    {
        drawBackground(g);
        int baseX = 18;
        int baseY = 14;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(baseX, baseY, 53, 23);
        drawFrame(g, baseX, baseY, 53, 23, true);
        g.setColor(0xffd793);
        g.drawString("\u4EFB\u52A1", baseX + 10, baseY + 6, Graphics.LEFT | Graphics.TOP);
        baseX = 9;
        baseY = 41;
        g.setColor(0);
        g.fillRect(baseX, baseY, 158, 134);
        drawFrame(g, baseX, baseY, 158, 134, true);
        drawArrows(g, baseX + 73, baseY - 8, 143, 1);
        g.setClip(0, 0, width, height);
        int offset = 0;
        for(int i = indices[0]; i <= indices[0] + 5; i++)
        {
            if(Battle.variables[i] == 1)
                g.setColor(0xffd793);
            else
            if(Battle.variables[i] == 2)
                g.setColor(0xa3a3a3);
            else
                return;
            text = null;
            text = new StringBuffer(questTexts[i]);
            // A margin of 60 keeps quest lines under 116 pixels. Quests stack by their wrapped
            // line count, 16 pixels per line.
            wrapText(60);
            drawText(g, baseX + 16, baseY + 11 + offset * 16, lineCount, 0);
            offset += lineCount;
        }

    }

    /**
     * Top-left corners of sprites inside spriteSheet, paired with spriteY by index. Draw code
     * clips to the sprite's size at the target and draws the sheet at target - spriteX[k], target
     * - spriteY[k]. Entries 46 and up run 5 pixels apart along y 118 and are used as digit glyphs.
     */
    public static final int spriteX[] = {
        0, 8, 38, 46, 56, 108, 0, 54, 0, 21, 
        33, 46, 62, 78, 94, 110, 0, 61, 61, 61, 
        90, 90, 0, 15, 23, 31, 39, 59, 68, 77, 
        86, 95, 105, 116, 116, 119, 119, 1, 30, 68, 
        31, 21, 30, 39, 48, 57, 0, 5, 10, 15, 
        20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 
        70, 75, 80, 85, 90, 95
    };
    public static final int spriteY[] = {
        0, 0, 0, 0, 0, 0, 8, 8, 24, 24, 
        24, 24, 24, 24, 24, 24, 45, 45, 55, 65, 
        45, 55, 76, 76, 76, 76, 76, 0, 0, 0, 
        0, 0, 0, 40, 47, 54, 65, 85, 94, 94, 
        85, 40, 40, 40, 40, 40, 118, 118, 118, 118, 
        118, 118, 118, 118, 118, 118, 118, 118, 118, 118, 
        118, 118, 118, 118, 118, 118
    };
    /**
     * Selects the page. Each dispatch compares it with equals, so it must be non-null until
     * release.
     */
    public String screen = "";
    HttpFetcher game;
    public static int tickCount = 0;
    /**
     * Compared with 3600 in tick to time out a running fetch.
     */
    private int idleTicks;
    /**
     * Shared by every page that shows wrapped text. lineStarts and lineCount describe it only
     * until the next wrapText call.
     */
    public StringBuffer text;
    private int statusCode;
    private BattleUnit leader;
    private Image mapImage;
    private Image spriteSheet;
    private Image itemIcons;
    /**
     * The active column, 0 or 1. The back command steps it down, and the page blocks in onKey step
     * it up.
     */
    private int column;
    /**
     * Row index per column. On a dialog, index 0 is the first line shown.
     */
    private int indices[];
    /**
     * Position within the row per column. On the shop page it also tells buy (0) from sell (1).
     */
    private int cursor[];
    /**
     * Top row shown per column for the scrolling lists.
     */
    private int firstVisible[];
    private int scrollOffset;
    private int animTick;
    private int scrollY;
    /**
     * Largest row per column that down may reach. On a dialog, index 1 holds the style instead.
     */
    private int itemCounts[];
    /**
     * How many rows past firstVisible stay visible, which drives the list scrolling.
     */
    private int visibleCounts[];
    /**
     * Largest position per column that right may reach.
     */
    private int maxCursor[];
    /**
     * Bag page 0..2 on the equipment page; each page covers 10 slots of leader.items.
     */
    private int setIndex;
    /**
     * Flipped by each tick; the draw methods use it to blink cursors and arrows.
     */
    private int blinkPhase;
    private int animFrame;
    /**
     * Non-null only while the map page is open.
     */
    public MapScreen smallMap;
    /**
     * An x,y pair per map index (24 pairs), read at mapIndex*2 and mapIndex*2 + 1 by centerMap and
     * the map marker.
     */
    private static final int mapCoords[] = {
        290, 14, 285, 64, 285, 111, 317, 95, 242, 111, 
        177, 91, 195, 139, 189, 190, 226, 172, 269, 159, 
        322, 158, 131, 94, 93, 112, 109, 60, 93, 14, 
        61, 63, 18, 61, 290, 14, 285, 111, 317, 95, 
        189, 190, 269, 159, 109, 60
    };
    private int shopItems[];
    private String questTexts[];
    /**
     * Picks the mapCoords pair that marks the current location.
     */
    public static int mapIndex;
    private String labels[];
    private String messages[];
    public int lineStarts[];
    /**
     * Number of wrapped lines recorded by the last wrapText call.
     */
    private int lineCount;
    private Font font;
    /**
     * Portrait drawn at the left of the dialog, set by showDialog.
     */
    private Image dialogImage;

}
