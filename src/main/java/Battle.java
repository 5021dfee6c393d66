/*
 * Runs the game on one full-screen canvas. A worker thread ticks every 100 ms under lock and calls
 * updateIntro, runSplash or updateGame, chosen by the static state number; it then repaints and
 * updates the layer manager. The state number selects the mode: 3 is map walking, 30 is the
 * side-view fight, 4 a modal dialog, 7 the main menu, 24 and 25 fades, 26 the defeat screen, 50
 * mission script stepping, and 51 and 52 the fight transitions. keyPressed and keyReleased take
 * the same lock, so key handling never runs inside the update part of a tick. Progress and player
 * data go to the record store "save100" as little-endian ints through the shared readPos cursor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import app.ui.core.BaseScreen;
import engine.ui.layer.LayerManager;

public class Battle extends FullCanvas implements Runnable
{
	/**
	 * One slot per mover of the "move" script command, set to 1 once that mover stands on its
	 * target cell. Three slots match the three five-argument groups that a 15-entry scriptArgs can
	 * hold.
	 */
	private int[] moveDone;
	/**
	 * Binding of each "move" group to a unit: -10 means not yet bound, -1 means the player, and
	 * any other value is an index into actors.
	 */
	private int[] moveTarget;
	/**
	 * Index into actors of the unit whose negative tryMove result handleAction last matched; -1
	 * when none is chosen.
	 */
	private int selectedIndex;
	private Image cellImage;
	/**
	 * Fight sprite sheets cached by unit kind, with kind k at slot k-1. setupFight empties the
	 * cache before each fight.
	 */
	private Image[] skillImages;
	/**
	 * Units of the running side-view fight, built by setupFight from the gate record at
	 * fightIndex; released and nulled when the fight ends.
	 */
	public BattleUnit[] allies;
	public static final int FRAME_CAP = 120;
	/**
	 * Tick counter for the fade states 24 and 25 (counted up to 16) and for the defeat state 26
	 * (counted up to 36); also scales the fade alpha in paintGame.
	 */
	private int fightTick;
	/**
	 * Horizontal offset of the scrolling message ticker; reset to 0 whenever a new message is set.
	 */
	private int messageScroll;
	/**
	 * True between entering a fight (startFightWith or the "fight" script command) and updateFight
	 * ending it; canStep, updateEnemies, state 51 and the menus all branch on it.
	 */
	public static boolean inFight = false;
	private Image itemIconImage;
	protected volatile LayerManager layers = null;
	private Image magicImage;
	private Image skillImage;
	/**
	 * Packed table read by canMove. A header word holds a destination map in its high 16 bits and
	 * a count n in its low 16 bits, followed by n mission numbers. For example, 65537 = 1 << 16 |
	 * 1 lists one mission (1) for map 1, and 524290 = 8 << 16 | 2 lists missions 8 and 12 for map
	 * 8.
	 */
	public final int[] skillTable =
	{
		1, 0, 65537, 1, 1179649, 2, 0x130001, 3, 327681, 4, 524290, 8, 12, 1376257, 11, 1310721, 16, 1114113, 17, 1441793, 6
	};
	private static final int[] expTable =
	{
		0, 3068, 5217, 8910, 9032, 11630, 12502, 14700, 20891, 21591, 22566, 23531, 24053
	};
	protected static final int[] levelTable =
	{
		0, 979, 1985, 2951, 3952, 4770, 5717, 6599, 7436, 8151, 9012, 9751, 10924, 13022
	};
	public static int[] statusBits = new int[]
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Script variables written by the "set" command. They are saved and loaded after missionState
	 * and zeroed by resetGame and initMap.
	 */
	public static int[] variables = new int[]
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private Image npcImage;
	// Replacement PNG palettes for the enemy skill sheets
	private byte[][] dataTable = new byte[][]
	{
		{-40, -56, -24, 6, 115, 29, 44, -85, 71, 96, 88, -120, 120, 64, 56, -24, -96, 104, -80, 96, 64, -80,
			-100, -64, -111, -28, -2, 16, 16, 16, 29, -96, -42, 69, -67, -22, -102, 102, 0, 13, -123, -92, -3, 75, 2, -31, 31, 0, -1, -1,
			0, -2, -116, 3, -73, 2, 1, -110, 5, 1, 12, -106, -54, -57, -22, -1, -52, -103, 0, -40, -52, -24, 11, -113, 40, -80, -104, -64,
			0, 77, 15, -1, -1, -1, 0, 0, 0, -1, -1, -1
		},
		{-96, 0, 42, -80, 112, 80, 96, 32, 0, -112, 0, 16, -48, -96, -128, -32, -48, -80, -3, -59, 0, -3, 39, 0, 64,
			72, -128, -1, -6, -84, -16, -16, -16, 80, 64, 64, 80, 104, -88, 0, 16, 0, 112, 96, 96, -96, -112, -112, -48, -64, -64, 88,
			-120, -32, 112, -96, -8, -88, 64, 24, -32, 112, 88, -104, 40, 32, -8, -120, 56, -8, -88, 120, -8, 88, 72, -48, 56,
			8, -40, -88, -120, 23, 23, 23, -72, 112, 80, -24, -40, -72, -8, -56, -96, -8, -8, -8, -40, -104, 104, 94, 67, 121, 124,
			100, -90, 64, 32, 96, -16, 0, 80, -64, 0, 64, 16, 16, 16, 117, 0, 0, 112, 48, 0, -1, -1, -1
		},
		{0, -95, 29, 0, -100, 57, 31, 109, 31, -32, 48, 0, -64, 40, 0, 96, 56, 16, -8, -56, -112, 0, 64, 80, -128,
			-72, -56, 0, -1, -1, -125, 78, 2, -16, -48, -80, 0, 120, 22, -24, -96, 104, -8, -8, -8, 120, 64, 0, 0, 16, 0, -48, -88, 120,
			-72, -128, 72, -104, 96, 40, 104, 16, 0, 96, 56, 8, -1, -1, -1, 0, 0, 0
		},
		{-128, -128, -128, 125, 64, -112, -128, 64, 0, -62, -128, -16, -64, 112, 64, -16, -16, -16, 119, 61, -119,
			-1, -1, -1, -95, -100, -53, -48, -104, 88, 114, 99, -94, -32, -96, 96, -16, -27, 12, -40, -96, 120, 96, 16, 0, -53, -105, 68,
			-88, 88, 48, -61, -64, -27, -86, 91, -58, -16, -64, -104, -25, -25, -2, -8, -56, -104, -32, -24, -17, -128, 64, 24,
			0, -1, 0, -45, -84, 74, -18, -17, -17, -73, 126, 21, 74, 37, 16, -80, -80, -80, -96, 96, 32, -77, 96, -48, 0, 16, 0, -1,
			-1, -1
		},
		{106, 0, 31, -86, 0, 50, 16, 16, 16, 0, 16, 0, -128, 64, 0, 23, 23, 23, -1, -1, -1, -1, 0, 76, -96, 96, 32,
			0, 0, 0, 80, 0, 24, 112, 0, 33, -8, -8, -8, -73, 95, 66, -64, 112, 64,
			-120, 64, 48, 0, 118, -93, 109, -49, -10, -8, -40, 0, -8, -87, 0, -32, -96, 96, -8, -104, 0, 85, 0, 0, -24, -120, 0, -86, 85, 0, -1,
			-14, 0, -1, -1, -86, -1, -86, 85, -128, -128, -128, -1, -86,
			-86, -85, -96, 0, -1, -1, -1
		}
	};
	private Image bushImage;
	/**
	 * Next layer id given to a new sprite. It starts at 256, setupFight recomputes it from the
	 * actors' ids, and layerActors switches between the 256 and 512 bands.
	 */
	private int nextSpriteId;
	/**
	 * Player frame kept when a menu opens during a fight while the player is in state 3, put back
	 * when the dialog closes.
	 */
	private int savedFrame;
	public Image swordImage;
	public Image swordShadowImage;
	/**
	 * Map being shown. It is -1 until initMap sets map 0; canMove and loadGame overwrite it, and
	 * state 24 loads it into the scene.
	 */
	private int currentMap;
	/**
	 * Cell where the player is placed after the next map load. It is set by initMap, canMove or
	 * loadGame and used by state 24 as (x * 16, (y + 1) * 16 - 1).
	 */
	private int startCellX;
	private int startCellY;
	/**
	 * Snapshot of the player and scroll taken by startFightWith, the "fight" command and
	 * savePlayerPos, restored by state 51 and restorePlayer.
	 */
	private int savedFacing;
	private int savedBf;
	private int savedX;
	private int savedY;
	private int savedScrollX;
	private int savedScrollY;
	private String[] hints;
	/**
	 * Index into hints, chosen by the "st" script command and saved with the game.
	 */
	private int stage;
	public static Actor syncActor;
	public static String[] names = new String[] {"", ""};
	public static final String VERSION = "VER 1.0.1\u8bd5\u73a9\u7248";

	{
		swordImage = null;
		swordShadowImage = null;
		currentMap = -1;
		// Messages canMove shows when the destination map's bit in flagBits is clear; stage picks
		// which one.
		hints = new String[]
		{
			"\u8ddf\u8e2a\u8499\u53e4\u4eba\u8981\u7d27\uff0c\u8fd8\u662f\u4e0d\u8981\u4e71\u8d70",
						"\u6293\u7d27\u65f6\u95f4\u53bb\u4e94\u96f7\u95e8\uff0c\u8fd8\u662f\u4e0d\u8981\u4e71\u8d70"
		};
		stage = 0;
	}

	/**
	 * run keeps looping only while the running thread is this object, so nulling it in destroy
	 * ends the loop after the current pass.
	 */
	protected volatile Thread gameThread = null;
	public static Image endImage;
	public static Image grayImage;
	public static Image helpImage;
	public Image interfaceImage;
	private Image mainScreenImage;
	private ImageMenu menu;
	private Image mainMenuImage;
	public static Image syncImage;
	/**
	 * Set by the "fight" command when its second argument is "1". If the player's HP reaches 0 in
	 * that scripted fight, updateFight refills HP and continues the script instead of plain
	 * defeat.
	 */
	private boolean autoWin;
	/**
	 * Set by startJump; the next state-3 or state-30 tick clears it and switches to state 50 so
	 * the mission script runs.
	 */
	public boolean jumpPending;
	private static boolean soundOn = true;
	/**
	 * True while a fight started by the "fight" script command is running; ending such a fight
	 * advances the script.
	 */
	private boolean fightActive;
	public BattleUnit player;
	private Image actorImage;
	private Image fightBackImage2;
	private TheMidlet midlet;
	private String[] scriptArgs;
	/**
	 * Step of the mission script machine run by runState: -1 init, 0 load text, 1 run the current
	 * line, 2 wait for the line to finish, 3 mission done, 4 abort.
	 */
	public int scriptState;
	/**
	 * Lines of the current mission, filled by loadMission and indexed by lineIndex.
	 */
	private Vector missionLines;
	private String scriptCommand;
	public static long lastActTime;
	/**
	 * One bit per destination map, checked by canMove before the map may be entered. The value -1
	 * sets every bit; the "cm" command rebuilds it from -1 and then clears or sets the listed
	 * bits.
	 */
	public static int flagBits = -1;
	/**
	 * In-game popup menu. While it is non-null, keys go to it and paintGame skips the map
	 * overlays.
	 */
	private MapScreen popup;
	/**
	 * Modal screen (talk, shop, status, map and so on). Keys are routed to it first, and a
	 * positive onKey result closes it.
	 */
	private MenuScreen dialog;
	Image logoImage;
	Image splashImage;
	public BattleUnit[] actors;
	/**
	 * Ticks since the last setState. run increments it after every tick, and updateIntro and
	 * runSplash animate by its value.
	 */
	int introStep;
	private String[] messages;
	public SoundPlayer music;
	public MapScreen scene;
	/**
	 * Monitor shared by the tick loop and the key callbacks so that their state changes do not
	 * interleave.
	 */
	protected Object lock;
	/**
	 * Byte cursor shared by readInt and writeInt. It must be 0 before a save buffer is written or
	 * a record is read; onMenuAction resets it.
	 */
	public int readPos;
	/**
	 * Session mode: 0 at the main menu, 1 after the opening dialog, 2 when continuing a save
	 * (state 24 then calls loadGame), 3 after a map has loaded.
	 */
	private int mode;
	/**
	 * Cycles 0 to 9 and is passed to every unit's update as the animation phase.
	 */
	private int frameCounter;
	/**
	 * Hold time before tickIdle fires. With tickIdle multiplying its count by 100, 300 means every
	 * third tick while a key is held.
	 */
	private int idleThreshold;
	/**
	 * Fight AI table indexed [mood][pattern][column]. Every row sums to 100, so a roll from 0 to
	 * 99 compared with the running totals picks exactly one column in applyOutcome: 0 steps toward
	 * smaller x, 1 toward larger x, 2 enters state 2, and 3 attacks or throws.
	 */
	private final int[][][] odds =
	{
		{
			{
				70, 0, 30,
								0
			},
			{
				75, 0, 25, 0
			},
			{
				80,
								0, 20, 0
			},
			{
				85, 0, 15, 0
			},
			{
				40, 0, 10, 50
			},
			{80, 0, 10, 10},
			{
				70, 0, 10, 20
			},
			{
				70, 0, 0, 30
			},
			{
				60, 0, 20, 20
			},
			{
				60, 0, 30, 10
			}
		},
		{
			{40, 10, 10, 40}, {20, 10, 10, 60}, {20, 50, 10, 20}, {20, 20, 20, 40}, {20, 20, 30, 30},
					{20, 70, 10, 0}, {10, 40, 20, 30}, {10, 30, 10, 50}, {0, 0, 0, 100}, {10, 50, 20, 20}
		},
		{
			{
				60, 5, 5, 30
			},
			{
				50, 5, 5, 40
			},
			{
				30, 5,
								5,
								60},
			{20, 5, 5, 70},
			{50, 10, 10, 30},
			{40, 10, 10, 40},
			{40, 20, 5, 35},
			{30, 10, 10, 50},
			{30, 20, 10, 40},
			{20, 20, 20, 40}
		}
	};
	/**
	 * Key currently held, or -255 when none is; updateGame reads it through getKey every tick.
	 */
	private int pendingKey;
	private int idleTicks;
	/**
	 * Byte offsets of each mission inside /mission.png. Mission j spans missionOffsets[j] to
	 * missionOffsets[j+1], so mission 0 is 1119 bytes long and jumpTarget must be at most 4.
	 */
	public static final int[] missionOffsets =
	{
		0, 1119, 1140, 1749, 2782, 3503
	};
	/**
	 * Progress per mission. A value below 100 is the line to resume at, and 100 marks the mission
	 * as completed. Mission m may start only once mission m-1 holds 100.
	 */
	public int[] missionState;
	/**
	 * Current line in missionLines. advance increments it and mirrors it into
	 * missionState[jumpTarget].
	 */
	public int lineIndex;
	/**
	 * Mission number queued by startJump and run by runState.
	 */
	public int jumpTarget;
	/**
	 * Shared game state number. setState changes it for values of 0 and above, while updateIntro
	 * steps it directly.
	 */
	public static int state = 0;
	// Pairs of map index and enemy level bonus
	private final int[] levelBonuses =
	{
		7, 13, 6, 55, 11, 72, 4, 70, 2, 85, 3, 85, 1, 95
	};
	private Image treeImage;
	private String message;
	private Image fightBackImage;
	/**
	 * Gate index of the running fight into MapScreen.gatePositions. It is -1 after a fight ends
	 * and set to 0 when state 52 returns to the map.
	 */
	public static int fightIndex = -1;
	private Font font;

	/**
	 * Prepares the canvas without starting its thread; startThread does that. The canvas starts in
	 * state 7, the main menu. Each image load returns null instead of throwing when the resource
	 * fails.
	 */
	public Battle(TheMidlet midlet)
	{
		this.pendingKey = -255;
		this.idleTicks = 0;
		this.nextSpriteId = 256;
		this.message = "";
		this.selectedIndex = -1;
		this.moveDone = new int[] {0, 0, 0};
		this.skillImages = new Image[6];
		this.moveTarget = new int[] {-10, -10, -10};
		this.messages = new String[]
		{
			"\u6211\u4e00\u5b9a\u8981\u628a\u63e1\u8fd9\u6b21\u673a\u4f1a\uff01\u51fa\u4eba\u5934\u5730\uff01",
			"\u6c5f\u6e56\u9669\u6076\uff0c\u4f60\u4eec\u8981\u5c0f\u5fc3", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		this.scriptArgs = null;
		this.scriptState = -1;
		this.missionLines = null;
		this.missionState = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.layers = new LayerManager();
		this.gameThread = new Thread(this);
		this.lock = new Object();
		this.setState(7);
		this.idleThreshold = 300;
		this.midlet = midlet;
		this.font = Font.getFont(0, 0, 8);
		this.interfaceImage = this.loadImage("/interface.png", 0, 0);
		grayImage = this.loadImage("/gray.png", 0, 0);
		this.fightBackImage = this.loadImage("/fightBack.png", 0, 0);
		this.mainMenuImage = this.loadImage("/MainMenu.png", 0, 0);
		this.mainScreenImage = this.loadImage("/MainScreen.png", 0, 0);

		if (this.swordImage == null)
		{
			this.swordImage = this.loadImage("/swordImg.png", 0, 0);
		}

		if (this.swordShadowImage == null)
		{
			this.swordShadowImage = this.loadImage("/swordShadow.png", 0, 0);
		}
	}

	/**
	 * Enters a fight against gate index. It first stores the player's position, frame, facing and
	 * scroll, which state 51 restores when fightIndex is negative again after the fight. Clearing
	 * damageNumbers to -1 drops any damage text left from the previous fight.
	 */
	public void startFightWith(int index)
	{
		inFight = true;
		fightIndex = index;
		this.savedX = this.player.posX;
		this.savedY = this.player.posY;
		this.savedBf = this.player.frame;
		this.savedFacing = this.player.lastDir;
		this.savedScrollX = this.scene.selectedIndex;
		this.savedScrollY = this.scene.scrollY;

		if (this.player.damageNumbers != null)
		{
			for (int slot = 0; slot < this.player.damageNumbers.length; ++slot)
			{
				this.player.damageNumbers[slot] = -1;
			}
		}

		this.scene.manageBuffers(2);
		// State 51 sets up the 352 by 208 arena and state 52 then calls setupFight, so the fight
		// starts two ticks later.
		this.setState(51);
	}


	public boolean isMissionComplete()
	{
		// True only when the script stands on the last line, so that advance can end the mission
		// instead of stepping past the list.
		return this.missionLines != null && this.lineIndex == this.missionLines.size() - 1;
	}

	/**
	 * Puts the player in state 5 with frame 0 as soon as every ally has 0 HP or less. updateFight
	 * then counts that frame to 10 before closing the fight. allies must be non-null here.
	 */
	public void checkPartyDefeated()
	{
		int defeated = 0;

		for (int index = 0; index < this.allies.length; ++index)
		{
			if (this.allies[index].hp <= 0)
			{
				++defeated;
			}
		}

		if (defeated == this.allies.length)
		{
			this.player.state = 5;
			this.player.frame = 0;
		}
	}

	/**
	 * Builds one unit from the scene's gate bytes. With kindOfSpawn 0 it builds map actor index
	 * from the gate record at gatePositions[index]: byte +3 gives the kind (mod 10), +5 the level.
	 * With any other value it builds fight unit index from the record at
	 * gatePositions[fightIndex], whose units sit in 7-byte groups: +3 kind, +4 poisonType, +5
	 * level, +8 attack, +9 defense.
	 */
	private void spawnActor(int index, int kindOfSpawn)
	{
		if (kindOfSpawn == 0)
		{
			int kind = this.scene.gateData[MapScreen.gatePositions[index] + 3] % 10;

			if (this.npcImage == null)
			{
				this.npcImage = this.loadImage("/NPC.png", 0, 0);
			}

			this.actors[index] = new BattleUnit(kind, this.nextSpriteId++, this.scene, this.npcImage, false, this.scene.gateData[MapScreen.gatePositions[index] + 3], this);
			this.actors[index].level = this.scene.gateData[MapScreen.gatePositions[index] + 5];

			// After mission 16 is completed, units gain the map's bonus from getBonus. On map 6 a
			// level-20 unit becomes level 75.
			if (missionState[16] == 100)
			{
				this.actors[index].level += this.getBonus();
			}

			this.actors[index].targetId = index;
		}
		else
		{
			int kind = this.scene.gateData[MapScreen.gatePositions[fightIndex] + index * 7 + 3];
			int fileLength = 0;

			// Byte length of each palette-swapped sheet, chosen by kind mod 10. loadPaletteImage
			// reads exactly this many bytes, so each value must match its resource file.
			if (kind % 10 == 1)
			{
				fileLength = 3237;
			}
			else if (kind % 10 == 2)
			{
				fileLength = 3914;
			}
			else if (kind % 10 == 3)
			{
				fileLength = 3193;
			}
			else if (kind % 10 == 4)
			{
				fileLength = 3402;
			}
			else if (kind % 10 == 5)
			{
				fileLength = 3311;
			}

			// A kind of 10 or more asks for the recoloured sheet. Kind 13, for example, loads
			// /csskill3.png (3193 bytes) with palette row 2 of dataTable. The cache is keyed by
			// kind mod 10 alone, so the first sheet loaded for a kind is reused until setupFight
			// clears the cache.
			if (kind >= 10)
			{
				kind %= 10;

				if (this.skillImages[kind - 1] == null)
				{
					try
					{
						this.skillImages[kind - 1] = this.loadPaletteImage("/csskill" + Integer.toString(kind) + ".png", 0, 0, fileLength, kind);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (this.skillImages[kind - 1] == null)
			{
				this.skillImages[kind - 1] = this.loadImage("/csskill" + Integer.toString(kind) + ".png", 0, 0);
			}

			this.allies[index] = new BattleUnit(kind, this.nextSpriteId++, this.scene, this.skillImages[kind - 1], false, this.scene.gateData[MapScreen.gatePositions[index]], this);
			this.allies[index].sheet = this.skillImages[kind - 1];
			this.allies[index].lastDir = -3;
			this.allies[index].frame = 4;
			this.allies[index].state = 0;
			int unitLevel = this.scene.gateData[MapScreen.gatePositions[fightIndex] + index * 7 + 5];

			if (missionState[16] == 100)
			{
				unitLevel += this.getBonus();
			}

			// The level is kept in the high 16 bits; drawHud reads the low 16 bits of a level as
			// progress toward the next level.
			this.allies[index].level = unitLevel << 16;
			this.allies[index].attackStat = this.scene.gateData[MapScreen.gatePositions[fightIndex] + index * 7 + 8];
			this.allies[index].defenseStat = this.scene.gateData[MapScreen.gatePositions[fightIndex] + index * 7 + 9];
			// HP starts full, taken from getMaxHp for the reduced kind.
			this.allies[index].hp = this.allies[index].getMaxHp(kind);
			this.allies[index].poisonType = this.scene.gateData[MapScreen.gatePositions[fightIndex] + index * 7 + 4];
		}
	}

	/**
	 * Reads a 32-bit little-endian int at readPos and moves the cursor 4 bytes on. Negative bytes
	 * are lifted by 256 so that each part is 0 to 255: bytes {0x34, 0x12, 0, 0} give 0x1234.
	 */
	public int readInt(byte[] data)
	{
		int value = 0;

		for (int shift = 0; shift < 4; ++shift)
		{
			int part;

			if (data[shift + this.readPos] < 0)
			{
				part = 256 + data[shift + this.readPos];
			}
			else
			{
				part = data[shift + this.readPos];
			}

			value += part << shift * 8;
		}

		this.readPos += 4;
		return value;
	}

	/**
	 * Picks a step toward the player along the axis with the larger gap. It falls back to the
	 * other axis when probeStep reports 27 for that step. Direction codes: -1 smaller y, -2
	 * larger y, -3 smaller x, -4 larger x.
	 */
	private int chooseDirection(int index)
	{
		int direction;
		int tries;

		if (Math.abs(this.actors[index].posX - this.player.posX) > Math.abs(this.actors[index].posY - this.player.posY))
		{
			if (this.player.posX >= this.actors[index].posX)
			{
				direction = -4;
			}
			else
			{
				direction = -3;
			}

			if (this.actors[index].probeStep(direction, index) == 27)
			{
				if (this.player.posY >= this.actors[index].posY)
				{
					direction = -2;
				}
				else
				{
					direction = -1;
				}
			}
		}
		else
		{
			if (this.player.posY >= this.actors[index].posY)
			{
				direction = -2;
			}
			else
			{
				direction = -1;
			}

			if (this.actors[index].probeStep(direction, index) == 27)
			{
				if (this.player.posX >= this.actors[index].posX)
				{
					direction = -4;
				}
				else
				{
					direction = -3;
				}
			}
		}

		// If the chosen direction still probes to 27, the code retries with getDirection up to
		// nine times and then gives up by returning 57.
		tries = 0;

		while (this.actors[index].probeStep(direction, index) == 27)
		{
			direction = this.actors[index].getDirection();

			if (++tries > 8)
			{
				direction = 57;
				break;
			}
		}

		return direction;
	}


	/**
	 * Restarts the key-hold count used by tickIdle.
	 */
	public void resetIdle()
	{
		this.idleTicks = 0;
	}

	/**
	 * Animates the second intro screen by introStep. Step 0 builds a white background and two
	 * hidden image layers, steps 1 to 34 widen the reveal, and step 35 drops the images and opens
	 * the main menu.
	 */
	private void runSplash()
	{
		try
		{
			BaseScreen background;
			BaseScreen layer;

			if (this.introStep == 0)
			{
				this.layers.clear();
				background = new BaseScreen("CLS", 0, new Integer(16777215), this.getWidth(), this.getHeight(), 1, true);
				background.drawRegion(0, 0, this.getWidth(), this.getHeight(), 0, 0, 0);
				this.layers.add(background);
				this.splashImage = Image.createImage("/9.png");
				layer = new BaseScreen("MBox", 1, this.splashImage, this.getWidth(), this.getHeight(), 4, false);
				layer.setVisible(false, 1);
				this.layers.add(layer);
				this.splashImage = Image.createImage("/10.png");
				BaseScreen logoLayer = new BaseScreen("LY1", 1, this.splashImage, this.getWidth(), this.getHeight(), 3, false);
				logoLayer.setVisible(false, 1);
				this.layers.add(logoLayer);
			}
			else if (this.introStep < 35)
			{
				int boxX;
				// The box layer's source x slides 3 px left per step and stops at 0.
				boxX = Math.max(this.splashImage.getWidth() / 2 - (this.introStep - 1) * 3, 0);
				layer = this.layers.findLayer(3, true);

				if (layer != null)
				{
					// The logo reveal grows from the centre by 6 px per step, drawn centred on x =
					// 88 (half of 176) and vertically centred in 208. At step 11 a 60-px slice
					// starting 30 px left of the image centre is shown.
					layer.drawRegion(this.splashImage.getWidth() / 2 - (this.introStep - 1) * 3, 0, (this.introStep - 1) * 6, this.splashImage.getHeight(), 88 - (this.introStep - 1) * 3, (208 - this.splashImage.getHeight()) / 2, 0);
					layer.setVisible(true, 1);
				}

				layer = this.layers.findLayer(4, true);

				if (layer != null)
				{
					layer.drawRegion(boxX, 0, 50, 56, 0, 0, 0);
					layer.setVisible(true, 1);
				}
			}
			else
			{
				// setState(7) also resets introStep; setting it to 0 again keeps the next pass of
				// run counting from 0.
				this.logoImage = null;
				this.splashImage = null;
				this.layers.clear();
				this.setState(7);
				this.introStep = 0;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fills actors with one slot per gate plus an extra last slot. The last slot holds a type-51
	 * unit parked off-map at (-40, 0). Gate kinds of 50 or more become NPCs with up to four
	 * mission ids taken from gate bytes +6 to +9, stopping at the first 0. Lower kinds go through
	 * spawnActor. New ids follow the player's id.
	 */
	private void spawnEnemies()
	{
		int count = MapScreen.gatePositions.length + 1;
		this.actors = new BattleUnit[count];
		this.nextSpriteId = this.player.getId() + 1;

		for (int index = 0; index < count; ++index)
		{
			if (index == count - 1)
			{
				this.spawnSpecial(index);
			}
			else
			{
				byte kind = this.scene.gateData[MapScreen.gatePositions[index] + 3];

				if (kind >= 50)
				{
					if (this.npcImage == null)
					{
						this.npcImage = this.loadImage("/NPC.png", 0, 0);
					}

					this.actors[index] = new BattleUnit(kind, this.nextSpriteId++, this.scene, this.npcImage, false, 1, this);
					this.actors[index].facing = this.scene.gateData[MapScreen.gatePositions[index] + 3];
					this.actors[index].facing = 3;

					for (int slot = 0; slot < 4 && this.scene.gateData[MapScreen.gatePositions[index] + 6 + slot] != 0; ++slot)
					{
						this.actors[index].slotIds[slot] = this.scene.gateData[MapScreen.gatePositions[index] + 6 + slot];
					}
				}
				else
				{
					this.spawnActor(index, 0);
				}

				if (this.actors[index] != null)
				{
					// Converts the gate cell to pixels with posY on the cell's bottom row: cell
					// (3, 5) becomes (48, 95).
					int x = this.scene.gateData[MapScreen.gatePositions[index]] * 16;
					int y = (this.scene.gateData[MapScreen.gatePositions[index] + 1] + 1) * 16 - 1;
					this.actors[index].moveTo(x, y, index);

					try
					{
						this.layers.add(this.actors[index]);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						System.out.println("Fun<CounstructSp> " + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Draws the player's HUD at (x, y) when who is -1. Arcs show troop tier and mana, bars show HP
	 * and experience, digits come from sprite strip 40, and status labels appear for bits 3 to 5
	 * of statusFlags. Every other who draws nothing. The clip is reset to the full 176 by 208
	 * screen before returning.
	 */
	private void drawHud(Graphics g, int who, int x, int y)
	{
		g.setClip(0, 0, 176, 208);
		g.setColor(16776960);

		if (who == -1)
		{
			if (this.player.troops[this.player.activeTroop].getTier() < 3)
			{
				g.setColor(7833496);
				g.fillArc(x + 2, y + 4, 25, 25, 70, 150);
			}

			if (this.player.troops[this.player.activeTroop].getTier() < 2)
			{
				g.setColor(7833496);
				g.fillArc(x + 2, y + 4, 25, 25, 210, 100);
			}

			// Mana fills three arc bands. The part above 400 sweeps up to 150 degrees, the part
			// from 200 to 400 up to 100 degrees, and the rest up to 120 degrees, each with a
			// minimum visible size. With mana 500 the bands sweep 75 degrees from 145, 100 degrees
			// from 210, and 120 degrees from 308.
			int mana = this.player.mana;
			int fill = 0;

			if (mana > 400)
			{
				fill = mana - 400 < 8 ? 8 : mana - 400;
				mana = 400;
			}

			g.setColor(16773933);
			g.fillArc(x + 2, y + 4, 25, 25, 220 - 150 * fill / 200, 150 * fill / 200);

			if (mana > 200)
			{
				fill = mana - 200 < 12 ? 12 : mana - 200;
				mana = 200;
			}

			g.setColor(16744238);
			g.fillArc(x + 2, y + 4, 25, 25, 310 - 100 * fill / 200, 100 * fill / 200);

			if (mana < 10 || mana > 200)
			{
				mana = 10;
			}

			g.setColor(3007998);
			g.fillArc(x + 2, y + 4, 25, 25, 428 - 120 * mana / 200, 120 * mana / 200);
			g.setClip(x, y, 29, 33);
			g.drawImage(this.interfaceImage, x - MenuScreen.spriteX[37], y - MenuScreen.spriteY[37], Graphics.TOP | Graphics.LEFT);
			g.setClip(x + 6, y + 10, 16, 16);
			g.drawImage(this.interfaceImage, x + 6 - MenuScreen.spriteX[11 + this.player.activeTroop], y + 10 - MenuScreen.spriteY[11 + this.player.activeTroop], Graphics.TOP | Graphics.LEFT);
			int barX = x + 28;
			int barY = y + 9;
			g.setClip(barX, barY, 36, 23);
			g.drawImage(this.interfaceImage, barX - MenuScreen.spriteX[38], barY - MenuScreen.spriteY[38], Graphics.TOP | Graphics.LEFT);

			int index;

			for (index = 0; index < 2; ++index)
			{
				g.setClip(barX + 36 + 20 * index, barY, 20, 23);
				g.drawImage(this.interfaceImage, barX + 36 + 20 * index - MenuScreen.spriteX[38] - 1, barY - MenuScreen.spriteY[38], Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(barX + 76, barY, 53, 23);
			g.drawImage(this.interfaceImage, barX + 76 - MenuScreen.spriteX[39], barY - MenuScreen.spriteY[39], Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
			g.setColor(16663860);
			// The HP bar is hp * 76 / maxHp pixels wide, so 50 of 100 HP draws 38 px.
			g.fillRect(barX + 1, barY + 5, this.player.hp * 76 / this.player.getMaxHp(0), 1);
			g.setColor(16663860);
			g.fillRect(barX + 1, barY + 7, this.player.hp * 76 / this.player.getMaxHp(0), 2);
			g.setColor(16767959);
			g.fillRect(barX + 1, barY + 6, this.player.hp * 76 / this.player.getMaxHp(0), 1);
			g.setColor(13109761);
			g.fillRect(barX + 1, barY + 9, this.player.hp * 76 / this.player.getMaxHp(0), 2);
			int[] expColors = new int[] {7133695, 37119, 25297};

			for (index = 0; index < 3; ++index)
			{
				g.setColor(expColors[index]);
				// The experience bar is (level & 0xffff) * 87 / getExpNeeded(0) pixels wide.
				g.fillRect(barX + 1, barY + 19 + index, (this.player.level & '\uffff') * 87 / this.player.getExpNeeded(0), 1);
			}

			// Digits are drawn right to left from the last character, 5 px apart, by shifting the
			// digit strip by digit * 5. HP 137 puts 7 at barX + 94, 3 at +89 and 1 at +84.
			String hpText = String.valueOf(this.player.hp);

			for (index = 0; index < hpText.length(); ++index)
			{
				g.setClip(barX + 94 - 5 * index, barY + 5, 5, 7);
				g.drawImage(this.interfaceImage, barX + 94 - MenuScreen.spriteX[40] - Integer.parseInt(hpText.substring(hpText.length() - 1 - index, hpText.length() - index)) * 5 - 5 * index, barY + 5 - MenuScreen.spriteY[40], Graphics.TOP | Graphics.LEFT);
			}

			String maxHpText = String.valueOf(this.player.getMaxHp(0));

			for (index = 0; index < maxHpText.length(); ++index)
			{
				g.setClip(barX + 121 - 5 * index, barY + 5, 5, 7);
				g.drawImage(this.interfaceImage, barX + 121 - MenuScreen.spriteX[40] - Integer.parseInt(maxHpText.substring(maxHpText.length() - 1 - index, maxHpText.length() - index)) * 5 - 5 * index, barY + 5 - MenuScreen.spriteY[40], Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, 176, 208);
			String[] labels = new String[] {"\u9ebb\u75f9", "\u4e2d\u6bd2", "\u751f\u75c5"};
			g.setColor(37119);

			for (int status = 0; status < labels.length; ++status)
			{
				// Bit status + 3 of statusFlags turns on label status, drawn 26 px apart above the
				// bar.
				if ((this.player.statusFlags >> status + 3 & 1) == 1)
				{
					g.drawString(labels[status], barX + 8 + 26 * (status % 3), barY - 8, Graphics.TOP | Graphics.LEFT);
				}
			}

			labels = null;
		}

		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Drops the session (scene, player, actors, menus and all layers) and zeroes variables and
	 * missionState, so that the next state-24 load calls initMap for a fresh start. Static
	 * flagBits and soundOn keep their values.
	 */
	private void resetGame()
	{
		this.selectedIndex = -1;
		this.scene = null;
		this.player = null;
		this.clearActors();
		this.layers.clear();
		this.dialog = null;
		this.popup = null;
		this.menu = null;
		this.jumpPending = false;
		int index;

		for (index = 0; index < variables.length; ++index)
		{
			variables[index] = 0;
		}

		for (index = 0; index < this.missionState.length; ++index)
		{
			this.missionState[index] = 0;
		}

		this.jumpPending = false;
		this.fightActive = false;
		this.autoWin = false;
		this.message = "";
		this.nextSpriteId = 256;
	}

	/**
	 * Tests two rectangles for overlap using inclusive right and bottom edges, so rectangles that
	 * only touch do not overlap: (0, 0, 16, 16) and (16, 0, 16, 16) give right 15 < left 16.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		int left = Math.max(x1, x2);
		int top = Math.max(y1, y2);
		int right = Math.min(x1 + w1 - 1, x2 + w2 - 1);
		int bottom = Math.min(y1 + h1 - 1, y2 + h2 - 1);
		return right >= left && bottom >= top;
	}

	@Override
	protected final void keyPressed(int key)
	{
		synchronized (this.lock)
		{
			this.idleTicks = 0;
			this.pendingKey = key;
			// Keys are handled at once, under the same lock as the tick. pendingKey also stays set
			// so that updateGame can keep moving the player while the key is held.
			this.handleKey(key);
		}
	}

	@Override
	protected final void keyReleased(int key)
	{
		synchronized (this.lock)
		{
			// -255 marks that no key is held.
			this.pendingKey = -255;
			this.idleTicks = 0;
		}
	}


	/**
	 * Returns true every idleThreshold / 100 ticks while a key stays held, and restarts its count
	 * each time it does. With 300, that is every third tick.
	 */
	private boolean tickIdle()
	{
		if (this.pendingKey != -255 && ++this.idleTicks * 100 >= this.idleThreshold)
		{
			this.idleTicks = 0;
			return true;
		}
		else
		{
			return false;
		}
	}
	private final int timerScale = 100;

	/**
	 * Writes value as 4 little-endian bytes at readPos and moves the cursor on; 0x01020304 becomes
	 * bytes 04 03 02 01. The buffer must have 4 free bytes at the cursor.
	 */
	public void writeInt(byte[] data, int value)
	{
		for (int shift = 0; shift < 4; ++shift)
		{
			data[shift + this.readPos] = (byte) (value >> 8 * shift);
		}

		this.readPos += 4;
	}

	/**
	 * Decides whether a move in direction should scroll the view. On the map, horizontal moves
	 * scroll while x stays between 80 and mapWidth - 80 - width, and vertical moves while y stays
	 * between 96 and mapHeight - 96 - width. With a 480-px map and a 16-px player, x must be 80 to
	 * 384. In a fight, moving right scrolls from x 32 on, and moving left scrolls while x is
	 * within 32 px of the scroll offset.
	 */
	public boolean canStep(int x, int y, int direction)
	{
		if (!inFight)
		{
			if (x >= 80 && x <= this.scene.mapWidth - 80 - this.player.getWidth() && (direction == -3 || direction == -4))
			{
				return true;
			}

			if (y >= 96 && y <= this.scene.mapHeight - 96 - this.player.getWidth() && (direction == -1 || direction == -2))
			{
				return true;
			}
		}
		else if ((x >= 32 && direction == -4) || (x - this.scene.selectedIndex <= 32 && direction == -3))
		{
			return true;
		}

		return false;
	}

	/**
	 * Loads an image from a resource. A non-positive byte range loads the whole file; a positive
	 * range reads end - start bytes starting at start. Any failure prints its trace and returns
	 * null, so callers must expect null.
	 */
	private Image loadImage(String path, int start, int end)
	{
		Object image = null;

		try
		{
			if (end - start <= 0)
			{
				image = Image.createImage(path);
			}
			else
			{
				InputStream in = this.getClass().getResourceAsStream(path);
				byte[] data = new byte[end - start];
				in.skip(start);
				in.read(data);
				in.close();
				in = null;
				image = Image.createImage(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (Image) image;
	}

	/**
	 * Only queues the mission. The switch into script mode waits for the next state-3 or state-30
	 * tick.
	 */
	public void startJump(int target)
	{
		this.jumpTarget = target;
		this.jumpPending = true;
	}

	/**
	 * Moves and culls every map actor for one tick. Units with unitType below 50 chase the player
	 * through chooseDirection when idle, isNear reports 1 and the state is 3. Otherwise they
	 * wander along getDirection while not in a fight transition. Units outside the 176 by 208 view
	 * are hidden, and a dead hostile one jumps to state -11 so that onActorTick removes it at
	 * once. Visible units with a negative state keep blinking out.
	 */
	private void updateEnemies()
	{
		for (int index = 0; index < this.actors.length; ++index)
		{
			if (this.actors[index] != null)
			{
				this.actors[index].update(this.player, this.frameCounter, (BattleUnit[]) null, this);

				if (this.actors[index].unitType < 50)
				{
					if (this.actors[index].frame == 0 && this.actors[index].isNear(this.player) == 1 && state == 3)
					{
						int direction = this.chooseDirection(index);
						this.actors[index].tryMove(direction, index);
					}
					else
					{
						int direction = this.actors[index].getDirection();

						// A unit already mid-step (frame > 0) keeps going; an idle one starts a
						// step only if the probe does not return 27.
						if ((this.actors[index].frame > 0 || this.actors[index].frame == 0 && this.actors[index].probeStep(direction, index) != 27) && state != 51 && state != 52 && !inFight)
						{
							this.actors[index].tryMove(direction, index);
						}
					}
				}

				if (!rectsOverlap(this.actors[index].posX, this.actors[index].getTopY(), this.actors[index].getWidth(), this.actors[index].getHeight(), this.scene.selectedIndex, this.scene.scrollY, 176, 208))
				{
					this.actors[index].setVisible(false, 1);

					if (this.actors[index].hp <= 0 && this.actors[index].unitType < 50)
					{
						this.actors[index].state = -11;
						this.onActorTick(this.actors[index], index);
					}
				}
				else
				{
					this.actors[index].setVisible(true, 1);

					if (this.actors[index].state < 0)
					{
						this.onActorTick(this.actors[index], index);
					}
				}
			}
		}
	}

	/**
	 * Plays the first intro screen by introStep. Step 1 builds a white background, a hidden logo
	 * layer and a splash layer. Steps up to 10 reveal the splash image left to right in tenths,
	 * step 11 shows the logo, and after step 15 the state moves on by one.
	 */
	private void updateIntro()
	{
		if (introStep == 1)
		{
			try
			{
				BaseScreen background = new BaseScreen("BKCLS", 0, new Integer(16777215), getWidth(), getHeight(), 1, true);
				background.drawRegion(0, 0, getWidth(), getHeight(), 0, 0, 0);
				layers.add(background);
				logoImage = loadImage("/11.png", 0, 0);
				splashImage = loadImage("/12.png", 0, 0);
				BaseScreen logoLayer = new BaseScreen("M2", 1, logoImage, getWidth(), getHeight(), 3, false);
				logoLayer.drawRegion(0, 0, logoImage.getWidth(), logoImage.getHeight(), (getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight() - splashImage.getHeight()) / 2, 0);
				logoLayer.setVisible(false, 0);
				layers.add(logoLayer);
				BaseScreen splashLayer = new BaseScreen("M1", 1, splashImage, getWidth(), getHeight(), 2, false);
				layers.add(splashLayer);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		BaseScreen layer = layers.findLayer(2, true);

		if (introStep < 11 && layer != null)
		{
			// The reveal width is imageWidth * introStep / 10, so step 5 shows the left half.
			layer.drawRegion(0, 0, splashImage.getWidth() * introStep / 10, splashImage.getHeight(), (getWidth() - splashImage.getWidth()) / 2, (getHeight() - logoImage.getHeight() - splashImage.getHeight()) / 2 + logoImage.getHeight(), 0);
			layer.setVisible(true, -1);
		}
		else
		{
			BaseScreen logoLayer;

			if (introStep == 11)
			{
				logoLayer = layers.findLayer(3, true);
				logoLayer.setVisible(true, 1);
			}
			else if (introStep > 15)
			{
				// state is raised directly rather than through setState. Setting introStep to -1
				// lets run's increment bring it to 0 for the next screen.
				++state;
				logoImage = null;
				splashImage = null;
				introStep = -1;
			}
		}
	}

	/**
	 * Decides whether the player's cell leads to another map. The cell is packed as x << 16 | y:
	 * pixel (248, 215) gives (15 << 16) | 13. Each link found must have its destination bit set in
	 * flagBits; otherwise a hint is shown and false is returned. A link whose map has no entry in
	 * skillTable is taken directly. A listed mission that is ready to start is queued, and that
	 * link is then taken.
	 */
	private boolean canMove()
	{
		int[] links = this.findRouteLinks(this.player.posX / 16 << 16 | this.player.posY / 16);

		for (int link = 0; link < links[0]; ++link)
		{
			if ((flagBits >> links[1 + link * 3] & 1) != 1)
			{
				this.message = this.hints[this.stage];
				this.messageScroll = 0;
				return false;
			}

			int matches = 0;

			for (int entry = 0; entry < this.skillTable.length; entry += (this.skillTable[entry] & '\uffff') + 1)
			{
				if (links[1 + link * 3] == this.skillTable[entry] >> 16)
				{
					++matches;

					for (int item = entry + 1; item <= entry + (this.skillTable[entry] & '\uffff'); ++item)
					{
						// Skips mission 0 once it is completed, and skips any other mission that
						// is completed or whose previous mission is not. Short-circuiting means
						// missionState[-1] is never read for mission 0.
						if ((this.skillTable[item] != 0 || missionState[0] == 100) && (missionState[this.skillTable[item]] == 100 || missionState[this.skillTable[item] - 1] != 100))
						{
							continue;
						}

						this.startJump(this.skillTable[item]);
						// Setting the link count to 1 ends the outer loop after this link and
						// makes the method return true with this destination.
						links[0] = 1;
					}
				}
			}

			if (links[0] == 1 || matches == 0)
			{
				this.currentMap = links[1 + link * 3];
				this.startCellX = links[2 + link * 3];
				this.startCellY = links[3 + link * 3];

				if (links[0] == 1)
				{
					return true;
				}
			}
		}

		if (links[0] > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Paints everything drawn on top of the layers. In map state 3 that is trees, bushes and
	 * special tiles over units. Other states get the fade and defeat screens, the fight scene, the
	 * message ticker, the HUD, and black bars or screens for states 50 to 52. The popup, the
	 * dialog state 4 and the menu state 7 end early.
	 */
	public void paintGame(Graphics g)
	{
		int currentState = this.getState();

		try
		{
			if (this.popup != null && currentState == 30)
			{
				this.popup.paintMenu(g);
			}

			if (this.popup != null || currentState == 4 || currentState == 7)
			{
				return;
			}

			int index;

			if (currentState == 3)
			{

				for (index = 0; index < this.actors.length; ++index)
				{
					g.setClip(0, 0, 176, 208);

					// Overlays are drawn only for actors within the view, with 16 px of slack on
					// the left edge.
					if (this.actors[index] != null && this.actors[index].posX >= this.scene.selectedIndex - 16 && this.actors[index].posX < this.scene.selectedIndex + 176 && this.actors[index].posY > this.scene.scrollY && this.actors[index].posY < this.scene.scrollY + 208)
					{
						this.drawTreeAt(g, this.actors[index]);
						this.drawSignal(g, this.actors[index]);
						this.drawSpecialCell(g, this.actors[index]);
					}

					this.drawTreeAt(g, this.player);
					this.drawSignal(g, this.player);
					this.drawSpecialCell(g, this.player);
				}
			}
			else if (currentState == 26)
			{
				// State 26 blanks the screen black and draws a red caption while updateGame counts
				// fightTick to 36.
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.setColor(16711680);
				g.drawString("剑 折    人 亡", 58, 104, Graphics.BASELINE | Graphics.LEFT);
			}
			else if (currentState >= 24 && currentState <= 25)
			{
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				// 4576 = 176 * 26 ARGB pixels form one strip; drawing it in 8 rows covers the
				// 208-px screen. Each step of fightTick moves the top byte (alpha) by 16. State 24
				// darkens from alpha 0 (tick 14 gives 224), and state 25 lightens from 240
				// downward.
				int[] pixels = new int[4576];

				for (index = 0; index < pixels.length; ++index)
				{
					if (currentState == 24)
					{
						pixels[index] = 268435456 * this.fightTick;
					}
					else if (currentState == 26)
					{
						pixels[index] = 285147136 * this.fightTick;
					}
					else
					{
						pixels[index] = -268435456 - 268435456 * this.fightTick;
					}
				}

				int row;

				if (this.mode < 3)
				{
					g.setClip(0, 0, 176, 208);

					for (row = 0; row < 8; ++row)
					{
						directGraphics.drawPixels(pixels, true, 0, 176, 0, row * 26, 176, 26, 0, 8888);
					}
				}
				else
				{
					g.setClip(0, 0, 176, 208);

					for (row = 0; row < 8; ++row)
					{
						directGraphics.drawPixels(pixels, true, 0, 176, 0, row * 26, 176, 26, 0, 8888);
					}
				}

				pixels = null;

				if (currentState == 25)
				{
					g.setColor(16777215);
					// The fade-in names the destination place, looked up in MapScreen.placeNames
					// by the scene's moveDirection.
					g.drawString(MapScreen.placeNames[this.scene.moveDirection], 88, 50, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The fight is painted here rather than by the layer pass, which paint skips in state 30.
		// The backdrop is drawn first, then living allies, then the player on top.
		if (currentState == 30 && inFight && this.allies != null && state != 51 && state != 52)
		{
			// Map 8 uses the second backdrop image; every other map frees it and uses the plain
			// backdrop.
			if (this.currentMap != 8)
			{
				this.fightBackImage2 = null;
				this.drawBackdrop(g);
			}
			else
			{
				this.drawFightBackdrop(g);
			}

			for (int index = 0; index < this.allies.length; ++index)
			{
				if (this.allies[index] != null && this.allies[index].hp > 0)
				{
					this.allies[index].paintMenu(g);
				}
			}

			this.player.paintMenu(g);
		}

		// The ticker starts at x = 168 and moves 3 px per frame. It is dropped after passing 400
		// px, which takes 134 frames, about 13 seconds at 100 ms.
		if (this.message != "" && this.dialog == null)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.drawString(this.message, 168 - this.messageScroll, 20, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString(this.message, 168 - this.messageScroll + 1, 19, Graphics.TOP | Graphics.LEFT);
			this.messageScroll += 3;

			if (this.messageScroll > 400)
			{
				this.message = "";
			}
		}

		if (this.dialog == null && state != 24 && state != 25 && state != 50 && this.player != null)
		{
			// The bottom HUD hides while the player is within 38 px of the bottom of the view, and
			// the top boxes hide near the top, so neither covers the player on the map.
			if ((this.player.posY - this.scene.scrollY < 170 && state == 3) || state == 30)
			{
				this.drawHud(g, -1, 11, 173);
			}

			if ((this.player.posY - this.scene.scrollY > 60 && state == 3) || state == 30)
			{
				for (int box = 0; box < 2; ++box)
				{
					int boxX = -2 + 121 * box;
					int boxY = -2;
					g.setColor(15192233);
					g.fillRect(boxX, boxY, 59, 18);
					g.setColor(13267456);
					g.drawRect(boxX, boxY, 59, 18);
					g.setColor(16624412);
					g.drawRect(boxX + 1, boxY + 1, 57, 16);
					g.setColor(16763503);
					g.drawRect(boxX + 2, boxY + 2, 55, 14);
					g.setColor(10837248);

					if (box == 0)
					{
						if (this.player.buffs[this.player.stepCount] != 0)
						{
							// Shows the selected buff's item name and its count, read from the
							// packed id << 16 | count value.
							g.drawString(this.player.troops[0].getItemName(this.player.buffs[this.player.stepCount] >> 16) + "" + (this.player.buffs[this.player.stepCount] & '\uffff'), boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
						}
					}
					else
					{
						// Shows the skill page number. slotStart advances in steps of 5, so
						// slotStart 10 shows page 3.
						g.drawString("自由录 " + (this.player.slotStart + 5) / 5, 174, boxY + 4, Graphics.TOP | Graphics.RIGHT);
					}
				}
			}
		}

		if (state == 51 || state == 52)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);

		}
		else if (state == 50)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 16);
			g.fillRect(0, 192, 176, 16);
		}
	}

	/**
	 * Runs one game tick for states 2 and up. It restarts music that has dropped back to
	 * PREFETCHED (300 in MMAPI), then dispatches on the state. Transitions chain through setState
	 * and take effect on the next tick: 5 goes to 6 and then to 3, 31 goes to 30, and 51 goes to
	 * 52 and then to 30 or 6.
	 */
	public void updateGame()
	{
		int currentState = this.getState();

		try
		{
			if (soundOn && this.music != null)
			{
				int playerState = this.music.player.getState();
				Player musicPlayer = this.music.player;

				if (playerState == 300)
				{
					this.music.play();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		switch (currentState)
		{
			case 3:
			case 30:
				// A queued mission takes priority over movement for this tick.
				if (this.jumpPending)
				{
					this.jumpPending = false;
					this.setState(50);
				}
				else if (this.popup == null)
				{
					if (this.player == null)
					{
						return;
					}

					int occupant;

					// Input is read only while the player is idle between steps. Keys 2, 4, 6 and
					// 8 move. No key, or another digit key, attacks only when the cell ahead holds
					// a living actor whose index is below 50. Any other key goes to handleAction.
					// A step already started continues when findTroopIndex is 0.
					if (this.player.state == 0)
					{
						if (this.player.frame == 0)
						{
							occupant = this.scene.getTile(this.player.getTargetX(this.player.getDirection(), 4, true), this.player.getTargetY(this.player.getDirection(), 4, true), true);
							int key = this.getKey();

							if (key == 52 || key == 50 || key == 54 || key == 56)
							{
								this.handleAction(key);
							}
							else if (key == -255 || (key >= 48 && key <= 57))
							{
								if (occupant > -1 && occupant < 50 && this.actors[occupant] != null && this.actors[occupant].hp > 0)
								{
									this.handleAction(this.player.getDirection());
								}
							}
							else
							{
								this.handleAction(key);
							}
						}
						else if (this.player.frame > 0 && this.player.findTroopIndex() == 0)
						{
							this.handleAction(this.player.getDirection());
						}
					}
					else if (this.player.state < 0)
					{
						this.onActorTick(this.player, -1);
					}
					else if (this.player.state == 2)
					{
						this.player.castSkill(this.player.frame, 0);
						this.checkPartyDefeated();
					}
					else if (this.player.state == 4 && this.player.frame++ > 3)
					{
						this.player.state = 0;
						this.player.frame = 0;
					}

					if (currentState == 3)
					{
						this.updateEnemies();
					}
					else
					{
						this.updateFight();
					}

					this.scene.setVisible(true, 1);

					if (this.player.state > -1)
					{
						this.player.setVisible(true, 1);
					}

					this.player.update(this.player, this.frameCounter, this.allies, this);

					// Log text set by the player's update moves into the on-screen ticker and is
					// then cleared, so each line shows once.
					if (this.player.logText != "")
					{
						this.message = this.player.logText;
						this.player.logText = "";
						this.messageScroll = 0;
					}

					if (++this.frameCounter == 10)
					{
						this.frameCounter = 0;
					}
				}

				break;

			case 4:
				// While the map dialog is open, a held key is forwarded every tick so that the
				// small map scrolls continuously.
				if (this.dialog != null && this.dialog.screen.equals("地图") && this.getKey() != -255)
				{
					this.dialog.onKey(this.getKey(), 0);
				}

				if (this.dialog != null)
				{
					this.dialog.tick();
				}

				break;
			case 5:
				this.setState(currentState + 1);
				break;
			case 6:
				this.updateActors();
				this.setState(3);
				break;
			// Reloads the menu images dropped when a game starts, then builds the five-item menu
			// once and afterward only keeps it visible.
			case 7:
				if (this.mainScreenImage == null)
				{
					this.mainScreenImage = this.loadImage("/MainScreen.png", 0, 0);
				}

				this.mode = 0;

				if (this.menu == null)
				{
					if (this.mainMenuImage == null)
					{
						this.mainMenuImage = this.loadImage("/MainMenu.png", 0, 0);
					}

					this.menu = new ImageMenu(50, 190, this.mainMenuImage, new String[]
					{
						"\u5f00\u59cb\u6e38\u620f",
								"\u7ee7\u7eed\u6e38\u620f",
								"\u5e2e\u52a9",
								"\u5173\u4e8e",
								"\u9000\u51fa\u6e38\u620f"
					}, this);
					this.menu.setState(0);
					this.menu.setVisible(false, 1);

					try
					{
						this.layers.add(this.menu);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					this.menu.setVisible(true, 1);
				}

				break;
			case 8:
				// Once the dialog reports done, it is discarded and a short fade starts. fightTick
				// 14 leaves two ticks before the map load.
				if (this.dialog.tick() == 1)
				{
					this.layers.add(this.dialog.getId(), true);
					this.dialog = null;
					this.setState(24);
					this.fightTick = 14;
					this.mode = 1;
				}

				break;
			case 9:
				if (this.dialog.tick() == 1)
				{
					endImage = null;
					this.resetGame();

					if (this.music != null)
					{
						this.music.release();
					}

					this.music = null;
					this.setState(7);
				}
				break;
			case 24:
			case 25:
				++this.fightTick;

				// Fade frames. At tick 1 the fade-in spawns the map's actors and the fade-out
				// frees scene buffers.
				if (this.fightTick < 16)
				{
					this.updateActors();

					if (currentState == 25 && this.fightTick == 1)
					{
						this.spawnEnemies();
					}
					else if (currentState == 24 && this.fightTick == 1)
					{
						if (this.scene != null)
						{
							this.scene.manageBuffers(2);
						}
					}
				}
				else
				{
					// At tick 16 the fade-out ends. It rebuilds the session if needed, applies a
					// saved game in mode 2, loads currentMap, places the player on the start cell,
					// and begins the fade-in. The fade-in ends in state 3 with the map's music.
					this.fightTick = 0;

					if (currentState == 24)
					{
						this.splashImage = null;

						// Continuing a save discards the current player layer first, so that
						// initMap builds a fresh player for loadGame to fill.
						if (this.mode == 2 && this.player != null)
						{
							this.layers.add(this.player.getId(), true);
							this.player = null;
						}

						this.clearActors();
						this.initMap();

						if (this.mode == 2)
						{
							this.loadGame();
						}

						this.scene.loadMap(this.currentMap);
						this.player.moveTo(this.startCellX * 16, (this.startCellY + 1) * 16 - 1, -1);
						this.setState(currentState + 1);
						this.mode = 3;
					}
					else
					{
						this.setState(3);

						if (soundOn && this.scene != null && soundOn)
						{
							this.playMusic(MapScreen.routeLengths[this.scene.moveDirection]);
						}
					}
				}
				break;
			case 26:
				++this.fightTick;

				// The defeat screen stays for 36 ticks, then the session is torn down and the main
				// menu returns.
				if (this.fightTick < 36)
				{
					this.updateActors();
				}
				else
				{
					this.fightTick = 0;
					this.clearActors();
					this.scene.manageBuffers(3);
					this.resetGame();

					if (this.music != null)
					{
						this.music.release();
						this.music = null;
					}

					this.setState(7);
				}
				break;
			case 31:
				this.setState(30);
				break;
			case 50:
				this.runState();
				this.updateActors();
				break;
			case 51:
				// First fight-transition tick. Leaving a fight reloads the map and its scroll;
				// entering one fixes the arena at 352 by 208 with scroll 0. A negative fightIndex
				// means the fight has ended, so the saved position, frame and facing come back.
				System.gc();

				if (!inFight)
				{
					this.scene.loadMapData(false, this.currentMap);
					this.scene.selectedIndex = this.savedScrollX;
					this.scene.scrollY = this.savedScrollY;
				}
				else
				{
					this.treeImage = null;
					this.bushImage = null;
					this.scene.selectedIndex = 0;
					this.scene.scrollY = 0;
					this.scene.mapWidth = 352;
					this.scene.mapHeight = 208;
				}

				if (Battle.fightIndex < 0)
				{
					this.player.moveTo(this.savedX, this.savedY, -1);
					this.player.frame = this.savedBf;
					this.player.lastDir = this.savedFacing;
					this.scene.manageBuffers(8);
					System.gc();
				}

				this.setState(currentState + 1);
				break;
			case 52:
				System.gc();

				if (inFight)
				{
					// Second transition tick: with a fight pending, the enemies are built and
					// fight music (track 1) starts. Otherwise the map resumes through state 6 with
					// its own track.
					this.setupFight(Battle.fightIndex);
				}

				if (inFight)
				{
					this.setState(30);
					if (soundOn)
					{
						this.playMusic(1);
					}
				}
				else
				{
					this.setState(6);
					Battle.fightIndex = 0;
					if (soundOn)
					{
						this.playMusic(MapScreen.routeLengths[this.scene.moveDirection]);
					}
				}
		}
	}

	/**
	 * Handles one key press by state. Fades and fight transitions ignore keys. Fight-only keys
	 * come first: 5 or select attacks and 0 casts a skill, while a busy player blocks them. Key 7
	 * uses the selected buff, 1 cycles buffs, and 3 cycles skill pages. Keys then go to the open
	 * dialog, the popup, the main menu, or the map handlers, in that order.
	 */
	public void handleKey(int key)
	{
		int currentState = this.getState();

		if (currentState != 24 && currentState != 25 && currentState != 14 && currentState != 28 && currentState != 29 && currentState != 51 && currentState != 52)
		{
			// In a fight, up and down and keys 2 and 8 are ignored unless a popup is open; the
			// side view moves only sideways.
			if (currentState == 30 && (key == -1 || key == -2 || key == 50 || key == 56) && this.popup == null)
			{
				return;
			}

			int index;

			if ((currentState == 3 || currentState == 30) && key == 55)
			{
				this.player.useItem(this.player.buffs[this.player.stepCount] >> 16, this.player.buffs);
			}

			if (currentState == 30)
			{
				// While bit 3 of statusFlags is set and the player is in state 4, any key only
				// holds the player at frame 2.
				if ((this.player.statusFlags & 8) == 8 && this.player.state == 4)
				{
					this.player.state = 4;
					this.player.frame = 2;
					return;
				}

				if (this.player.state == 5)
				{
					return;
				}

				if ((this.player.state == 2 || this.player.state == 3 || this.player.state == 4) && (key == 53 || key == 48 || key == 51 || (key == -5 && this.popup == null)))
				{
					return;
				}

				if (key == 53 || (key == -5 && this.popup == null))
				{
					this.player.state = 2;
					this.player.frame = 0;
					return;
				}

				if (key == 48)
				{
					// Key 0 starts the skill state only when the skill has a target, and any
					// projectile in flight is cancelled by resetting each ally's dropX.
					if (this.player.getTargetIdOfSkill(key) >= 0)
					{
						this.player.state = 3;
						this.player.frame = 0;

						if (this.allies != null)
						{
							for (index = 0; index < this.allies.length; ++index)
							{
								if (this.allies[index] != null)
								{
									this.allies[index].dropX = -10;
								}
							}
							return;
						}
					}

					return;
				}
			}

			if ((currentState == 3 || currentState == 30) && key == 49)
			{
				// Steps to the next non-empty buff slot, wrapping at the end. If every slot is
				// empty, it goes around once and stops where it started.
				for (index = 0; index < this.player.buffs.length; ++index)
				{
					++this.player.stepCount;

					if (this.player.stepCount >= this.player.buffs.length)
					{
						this.player.stepCount = 0;
					}

					if (this.player.buffs[this.player.stepCount] != 0)
					{
						break;
					}
				}
			}

			if ((currentState == 3 || currentState == 30 && this.player.state != 2 && this.player.state != 3 && this.player.state != 4) && key == 51)
			{
				// Advances the skill page by 5 slots, wrapping to 0, until a page whose first slot
				// is not -1.
				for (index = 0; index < this.player.slotIds.length; index += 5)
				{
					this.player.slotStart += 5;

					if (this.player.slotStart >= this.player.slotIds.length)
					{
						this.player.slotStart = 0;
					}

					if (this.player.slotIds[this.player.slotStart] != -1)
					{
						break;
					}
				}
			}

			if ((currentState != 7 && currentState != 9) || key != -7)
			{
				if (this.dialog != null)
				{
					String screen = this.dialog.screen;

					// Keypad digits map to arrow codes for dialogs: 2 to up (-1), 4 to left (-3),
					// 6 to right (-4), 8 to down (-2).
					if (key == 50)
					{
						key = -1;
					}
					else if (key == 52)
					{
						key = -3;
					}
					else if (key == 54)
					{
						key = -4;
					}
					else if (key == 56)
					{
						key = -2;
					}

					// A positive onKey result closes the dialog and any popup. The screen name
					// then decides where play resumes: the opening dialog starts the first map,
					// the about and menu-help screens return to the menu, and a fight resumes in
					// state 31 with the saved frame.
					if (this.dialog.onKey(key, this.getGameAction(key)) > 0)
					{
						this.layers.add(this.dialog.getId(), true);
						this.dialog = null;
						syncActor = null;

						if (this.popup != null)
						{
							this.layers.add(this.popup.getId(), true);
							this.popup = null;
						}

						if (screen.equals("\u5f00\u573a"))
						{
							this.setState(24);
							this.fightTick = 14;
							this.mode = 1;
						}
						else if (screen.equals("\u5173\u4e8e") || (screen.equals("\u5e2e\u52a9") && this.mode == 0))
						{
							this.setState(7);
						}
						else
						{
							this.setState(6);

							if (inFight)
							{
								this.setState(31);

								if (this.player != null)
								{
									if (this.player.state == 3)
									{
										this.player.frame = this.savedFrame;
									}
									else
									{
										this.player.frame = 0;
									}

									this.player.path = null;
									this.player.offsetX = null;
									this.player.offsetY = null;
								}
							}
							else if (screen.equals("\u5251\u672f"))
							{
								this.restorePlayer();
							}
							else if (screen.equals("\u540c\u6b65"))
							{
								syncImage = null;
							}
							else if (screen.equals("\u5e2e\u52a9"))
							{
								helpImage = null;
							}

							// Closing a talk dialog moves the script on. When the line's third
							// argument is "1", soft key -6 advances and -7 aborts the mission.
							// Otherwise an "s" line advances and a failed "ite" check aborts.
							if (screen.equals("\u4ea4\u8c08") && this.scriptArgs != null)
							{
								if (this.scriptArgs[2] != null && this.scriptArgs[2].equals("1"))
								{
									if (key == -6)
									{
										this.advance();
									}
									else if (key == -7)
									{
										this.scriptState = 4;
									}
								}
								else if (this.scriptCommand.equals("s"))
								{
									this.advance();
								}
								else if (this.scriptCommand.equals("ite"))
								{
									this.scriptState = 4;
								}

								this.setState(50);
							}
						}

						this.selectedIndex = -1;
					}
				}
				else if (this.popup != null)
				{
					this.popup.handleInput(key, this.getGameAction(key));

					if (this.layers != null)
					{
						this.updateActors();
					}
				}
				else if (this.menu != null)
				{
					this.menu.handleInput(key, this.getGameAction(key));

					if (this.layers != null)
					{
						this.updateActors();
					}
				}
				else if (currentState == 3 || currentState == 30)
				{
					// Left soft key on the map opens the system popup; its sound item shows the
					// current setting. Right soft key opens the game popup, whose last item is
					// exit during a fight and the map otherwise.
					if (key == -6 && this.popup == null && currentState == 3)
					{
						this.openMenu();
						String soundLabel;

						if (soundOn)
						{
							soundLabel = "开";
						}
						else
						{
							soundLabel = "关";
						}

						this.popup.setItems(new String[]
						{
							"\u7ee7\u7eed",
									"\u4e3b\u83dc\u5355",
									"\u5e2e\u52a9",
									"\u97f3\u6548" + soundLabel,
									"\u540c\u6b65",
									"\u4fdd\u5b58",
									"\u9000\u51fa"
						});
						this.popup.setBounds(2, 48, 60, 136);
					}
					else if (key == -7 && this.popup == null && (currentState == 3 || currentState == 30) && this.dialog == null)
					{
						this.openMenu();

						if (inFight)
						{
							this.popup.setItems(new String[]
							{
								"\u7ee7\u7eed",
										"\u72b6\u6001",
										"\u88c5\u5907",
										"\u5251\u672f",
										"\u6c14\u672f",
										"\u4efb\u52a1",
										"\u9000\u51fa"
							});
							this.popup.setBounds(116, 48, 60, 136);
						}
						else
						{
							this.popup.setItems(new String[]
							{
								"\u7ee7\u7eed",
										"\u72b6\u6001",
										"\u88c5\u5907",
										"\u5251\u672f",
										"\u6c14\u672f",
										"\u4efb\u52a1",
										"\u5730\u56fe"
							});
							this.popup.setBounds(116, 38, 60, 136);
						}
					}
					else if (key == 48 && this.scene != null && currentState == 3)
					{
						// Key 0 on the map flips the scene's needsRedraw flag.
						this.scene.needsRedraw = !this.scene.needsRedraw;
					}

					// A map key starts a move when the player is idle, or interrupts state 1 with
					// anything other than its current direction. A queued mission blocks this.
					if (currentState == 3 && !this.jumpPending && (this.player.frame == 0 && this.player.state == 0 || this.player.state == 1 && (key < -4 || key > -1 || this.player.getDirection() != key)))
					{
						this.player.frame = 0;
						this.player.state = 0;
						this.handleAction(key);
					}
				}
			}
		}
	}

	public void onIndexChanged(int index)
	{
	}

	public void onPick(int index)
	{
	}

	/**
	 * Acts on the item chosen from the main menu or from a popup; the main menu wins when both
	 * exist. Both layers go through layers.add(id, true), the call this class uses whenever it
	 * discards a layer, before the item's command runs. readPos is zeroed first because saving and
	 * loading start at byte 0.
	 */
	public void onMenuAction(Object source)
	{
		this.readPos = 0;
		String command;

		if (this.menu != null)
		{
			command = this.menu.getSelectedItem();
		}
		else
		{
			command = this.popup.getSelectedName();
		}

		if (this.popup != null)
		{
			this.layers.add(this.popup.getId(), true);
		}

		if (this.menu != null)
		{
			this.layers.add(this.menu.getId(), true);
		}

		this.popup = null;
		this.menu = null;

		if (command.equals("\u4e3b\u83dc\u5355"))
		{
			this.scene.manageBuffers(3);
			this.saveGame();

			if (this.music != null)
			{
				this.music.release();
			}

			this.music = null;
			this.resetGame();
			this.setState(7);
		}

		else if (command.equals("音效开"))
		{
			soundOn = false;
			this.music.stop();
		}
		else if (command.equals("音效关"))
		{
			soundOn = true;
			if (this.scene != null)
			{
				if (this.music != null)
				{
					this.music.play();
				}
				else
				{
					this.playMusic(MapScreen.routeLengths[this.scene.moveDirection]);
				}
			}
		}
		else if (command.equals("保存"))
		{
			this.saveGame();
			this.message = "保存成功！";
			this.messageScroll = 0;
		}
		else if (command.equals("退出"))
		{
			this.scene.manageBuffers(3);
			this.midlet.exit();
		}

		else if (command.equals("开始游戏"))
		{
			this.mainMenuImage = null;
			this.mainScreenImage = null;
			this.setState(24);
			this.startJump(0);
		}

		else if (command.equals("继续游戏"))
		{
			try
			{
				// Opening with createIfNecessary false throws when no save exists. Continuing then
				// prints the trace and leaves the menu state unchanged.
				RecordStore.openRecordStore("save100", false).closeRecordStore();
				this.mode = 2;
				this.mainMenuImage = null;
				this.mainScreenImage = null;
				this.setState(24);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (command.equals("退出游戏"))
		{
			this.midlet.exit();
		}

		else if (command.equals("地图"))
		{
			// The map screen is built once and refreshed on every later open.
			if (this.dialog == null)
			{
				this.scene.manageBuffers(2);
				MenuScreen.mapIndex = this.currentMap;
				this.dialog = new MenuScreen(this.player, command, this.loadImage("/smallCell.png", 0, 0), this.loadImage("/smallhead.png", 0, 0), null);
			}

			this.dialog.smallMap.refresh(false);
			this.setState(4);
		}

		else if (!command.equals("继续") && !command.equals("取消"))
		{
			this.splashImage = null;

			if (this.dialog == null)
			{
				this.dialog = new MenuScreen(this.player, command, this.actorImage, this.itemIconImage, this.interfaceImage);

				// Opening 剑术 on the map stores the player's pose, which restorePlayer puts back
				// when the screen closes.
				if (!inFight && this.player != null && command.equals("剑术"))
				{
					this.savePlayerPos();
					if (this.swordImage == null)
					{
						this.swordImage = this.loadImage("/swordImg.png", 0, 0);
					}

					if (this.swordShadowImage == null)
					{
						this.swordShadowImage = this.loadImage("/swordShadow.png", 0, 0);
					}
				}

				if (command.equals("同步"))
				{
					if (syncImage == null)
					{
						syncImage = this.loadImage("/zm.png", 0, 0);
					}

					syncActor = new Actor(this);
				}
				else if (command.equals("帮助") && helpImage == null)
				{
					helpImage = this.loadImage("/help.png", 0, 0);
				}

				if (inFight && this.player.state == 3)
				{
					this.savedFrame = this.player.frame;
				}

				if (this.player != null && command.equals("剑术"))
				{
					if (inFight)
					{
						this.player.frame = 0;
					}

					this.player.path = null;
					this.player.offsetX = null;
					this.player.offsetY = null;
				}

				this.setState(4);
			}
		}

		this.showDialog();
		System.gc();
	}

	/**
	 * Draws the title picture and a version label in menu state 7. It returns false on every path,
	 * so paint always goes on to the layer pass.
	 */
	public boolean paintMainScreen(Graphics g)
	{
		g.setFont(this.font);
		int currentState = this.getState();

		try
		{
			if (currentState == 7 && this.mainScreenImage != null)
			{
				g.setClip(0, 0, 176, 208);
				g.drawImage(this.mainScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
				g.drawString("VER 1.0.1试玩版", 176, 0, Graphics.TOP | Graphics.RIGHT);
			}

			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reorders sprite layers so that units lower on screen are drawn later. The player (marked -1)
	 * and every non-null unit are bubble-sorted by posY, then handed in that order to layers.add
	 * with consecutive ids. The ids come from the 256 band or the 512 band, whichever the player's
	 * current id is not in.
	 */
	private void layerActors(BattleUnit[] units)
	{
		int[] order = new int[units.length + 1];
		order[0] = -1;
		int count = 1;
		int swap = 0;

		int pass;

		for (pass = 0; pass < order.length - 1; ++pass)
		{
			if (units[pass] != null)
			{
				order[count++] = pass;
			}
		}

		int position;

		for (pass = 0; pass < count; ++pass)
		{
			for (position = 0; position < count - pass - 1; ++position)
			{
				int currentY;

				if (order[position] == -1)
				{
					currentY = this.player.posY;
				}
				else
				{
					currentY = units[order[position]].posY;
				}

				int nextY;

				if (order[position + 1] == -1)
				{
					nextY = this.player.posY;
				}
				else
				{
					nextY = units[order[position + 1]].posY;
				}

				if (currentY > nextY)
				{
					swap = order[position + 1];
					order[position + 1] = order[position];
					order[position] = swap;
				}
			}
		}

		// A player id below 512 sends the new ids to 512 and up, otherwise to 256 and up, so new
		// ids do not repeat ids in use.
		if (this.player.getId() < 512)
		{
			this.nextSpriteId = 512;
		}
		else
		{
			this.nextSpriteId = 256;
		}

		for (pass = 0; pass < count; ++pass)
		{
			if (order[pass] == -1)
			{
				this.layers.add(this.player.getId(), this.nextSpriteId);
			}
			else
			{
				this.layers.add(units[order[pass]].getId(), this.nextSpriteId);
			}

			++this.nextSpriteId;
		}

	}

	/**
	 * Hides map actors outside the 176 by 208 view and shows those inside, then shows the scene
	 * and player. It needs a scene whenever actors exist, because the view offset comes from
	 * scene.selectedIndex and scrollY.
	 */
	private void updateActors()
	{
		if (this.actors != null)
		{
			for (int index = 0; index < this.actors.length; ++index)
			{
				if (this.actors[index] != null)
				{
					if (!rectsOverlap(this.actors[index].posX, this.actors[index].getTopY(), this.actors[index].getWidth(), this.actors[index].getHeight(), this.scene.selectedIndex, this.scene.scrollY, 176, 208))
					{
						this.actors[index].setVisible(false, 1);
					}
					else
					{
						this.actors[index].setVisible(true, 1);
					}
				}
			}
		}

		if (this.scene != null)
		{
			this.scene.setVisible(true, 1);
		}

		if (this.player != null)
		{
			this.player.setVisible(true, 1);
		}

	}

	/**
	 * Tears down the whole game for exit: it resets the session, releases the layer manager, and
	 * nulls every image and table. Setting state to -1 leaves run's state checks with nothing to
	 * call, and nulling gameThread ends the loop.
	 */
	public void destroy()
	{
		this.resetGame();

		if (this.layers != null)
		{
			this.layers.release();
		}

		this.scene = null;
		this.gameThread = null;
		this.logoImage = null;
		this.splashImage = null;
		state = -1;
		this.magicImage = null;
		this.itemIconImage = null;
		this.npcImage = null;
		this.interfaceImage = null;
		grayImage = null;
		this.mainScreenImage = null;
		this.mainMenuImage = null;
		this.menu = null;
		this.skillImage = null;
		this.actorImage = null;
		this.cellImage = null;
		this.swordImage = null;
		this.swordShadowImage = null;
		this.treeImage = null;
		this.bushImage = null;
		this.moveTarget = null;
		this.moveDone = null;
		this.message = null;
		this.fightBackImage = null;
		this.fightBackImage2 = null;
		this.font = null;
		this.popup = null;
		variables = null;

		int index;

		for (index = 0; index < this.messages.length; ++index)
		{
			this.messages[index] = null;
		}

		this.messages = null;
		this.missionState = null;

		for (index = 0; index < this.hints.length; ++index)
		{
			this.hints[index] = null;
		}

		this.hints = null;
	}

	/**
	 * Drops the current line's command and arguments. The argument array is kept, with its entries
	 * nulled, so that commands which loop until a null argument see only the next line's values.
	 * With clearLines the mission text is dropped too, and initMission builds both again.
	 */
	public void clearScript(boolean clearLines)
	{
		this.scriptCommand = null;
		int index;

		if (this.scriptArgs != null)
		{
			for (index = 0; index < this.scriptArgs.length; ++index)
			{
				if (this.scriptArgs[index] != null)
				{
					this.scriptArgs[index] = null;
				}
			}
		}

		if (clearLines)
		{
			if (this.missionLines != null)
			{
				this.missionLines.removeAllElements();
			}

			this.missionLines = null;
			this.scriptArgs = null;
		}

		System.gc();
	}

	private void clearActors()
	{
		int index;

		if (this.actors != null)
		{
			for (index = 0; index < this.actors.length; ++index)
			{
				if (this.actors[index] != null)
				{
					this.layers.add(this.actors[index].getId(), true);
				}

				this.actors[index] = null;
			}
		}

		this.actors = null;
	}


	/**
	 * Advances a blink-out by one tick: state counts down toward -12 and the unit is hidden on
	 * every third value (-3, -6, -9). From -1 that takes 11 ticks. At -12 a map actor grants
	 * experience (unitType up to 100), frees the fight units and leaves the map. The player (index
	 * -1) instead starts the defeat screen.
	 */
	private void onActorTick(BattleUnit unit, int index)
	{
		unit.state--;

		if (unit.state % 3 != 0)
		{
			unit.setVisible(true, 1);
		}
		else
		{
			unit.setVisible(false, 1);
		}

		if (unit.state == -12)
		{
			if (index > -1)
			{
				if (unit.unitType <= 100)
				{
					this.player.gainExperience(this.allies);
				}

				if (this.allies != null)
				{
					for (int ally = 0; ally < this.allies.length; ++ally)
					{
						if (this.allies[ally] != null)
						{
							this.allies[ally].release();
						}
					}
				}

				this.allies = null;
				this.layers.add(this.actors[index].getId(), true);
				this.actors[index] = null;
				// replaceTile is called at all four corners of the 16-px footprint, from posY up
				// to getTopY, with the actor's index and -10.
				this.scene.replaceTile(unit.posX, unit.posY, (byte) index, (byte) -10, true);
				this.scene.replaceTile(unit.posX + 16 - 1, unit.posY, (byte) index, (byte) -10, true);
				this.scene.replaceTile(unit.posX, unit.getTopY(), (byte) index, (byte) -10, true);
				this.scene.replaceTile(unit.posX + 16 - 1, unit.getTopY(), (byte) index, (byte) -10, true);
			}
			else
			{
				this.setState(26);
			}
		}

	}

	public void startThread()
	{
		this.gameThread.start();
	}

	/**
	 * Builds a new session only when no scene exists, that is after resetGame or at first start.
	 * It creates the scene and the player with their sheets, zeroes missions, script and
	 * variables, and sets the start at map 0, cell (15, 13), facing up. loadGame may overwrite
	 * these afterward.
	 */
	private void initMap()
	{
		if (this.scene == null)
		{

			if (this.cellImage == null)
			{
				this.cellImage = this.loadImage("/cellImg_1.png", 0, 0);
			}

			this.scene = new MapScreen(this.cellImage);

			this.scene.needsRedraw = true;
			if (this.actorImage == null)
			{
				this.actorImage = this.loadImage("/actor.png", 0, 0);
			}

			this.player = new BattleUnit(0, this.nextSpriteId++, this.scene, this.actorImage, true, 1, this);

			if (this.skillImage == null)
			{
				this.skillImage = this.loadImage("/skill.png", 0, 0);
			}

			if (this.magicImage == null)
			{
				this.magicImage = this.loadImage("/magic.png", 0, 0);
			}

			this.player.sheet = this.skillImage;
			this.player.spriteImage = this.magicImage;

			int index;

			for (index = 0; index < this.missionState.length; ++index)
			{
				this.missionState[index] = 0;
			}

			this.scriptState = -1;
			this.fightActive = false;
			this.autoWin = false;
			this.clearScript(true);

			for (index = 0; index < variables.length; ++index)
			{
				variables[index] = 0;
			}

			this.currentMap = 0;
			this.startCellX = 15;
			this.startCellY = 13;
			this.player.lastDir = -1;

			try
			{
				this.layers.add(this.scene);
				this.layers.add(this.player);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (this.itemIconImage == null)
			{
				this.itemIconImage = this.loadImage("/itemIcon.png", 0, 0);
			}

			soundOn = true;

		}
	}

	/**
	 * Splits one script line of the form cmd(a,b,...) into scriptCommand and scriptArgs. The loop
	 * never looks at the last character, so an argument closed by ')' is stored only when at least
	 * one character follows the ')'. A '=', '<' or '>' (or '<=', '>=', '==') ends the argument
	 * before it and is stored as its own argument. A line without '(' becomes the command as a
	 * whole.
	 */
	public void runScript(String line)
	{
		int argCount = 0;
		int tokenStart = 0;

		for (int pos = 0; pos < line.length() - 1; ++pos)
		{
			char ch = line.charAt(pos);

			if (ch != 32)
			{
				if (ch == 40)
				{
					this.scriptCommand = line.substring(tokenStart, pos);
					tokenStart = pos + 1;
				}
				else if (ch != 44 && ch != 41)
				{
					if (ch == 61 || ch == 62 || ch == 60)
					{
						this.scriptArgs[argCount++] = line.substring(tokenStart, pos);

						if (line.charAt(pos + 1) == 61)
						{
							this.scriptArgs[argCount++] = line.substring(pos, pos + 2);
							++pos;
						}
						else
						{
							this.scriptArgs[argCount++] = line.substring(pos, pos + 1);
						}

						tokenStart = pos + 1;
					}
				}
				else
				{
					this.scriptArgs[argCount++] = line.substring(tokenStart, pos);
					tokenStart = pos + 1;
				}
			}
		}

		if (this.scriptCommand == null)
		{
			this.scriptCommand = line;
		}

		line = null;
		this.runScriptCommand();
	}

	/**
	 * Executes the parsed line. Commands that finish at once (sv, cm, de, st, set, a successful
	 * ite, add, and move when done) call advance and return, and state 50 runs the next line on
	 * the next tick. Any other path ends by setting scriptState 2, so runState waits in
	 * reloadScript until the line completes.
	 */
	public void runScriptCommand()
	{
		if (this.scriptCommand != null)
		{
			if (this.scriptCommand.equals("s"))
			{
				if (this.dialog == null)
				{
					this.dialog = new MenuScreen(this.player, "\u4ea4\u8c08", this.actorImage, this.itemIconImage, this.interfaceImage);
				}

				this.showDialog();

				// "s" arguments are portrait, speaker, mode and text. A non-negative portrait uses
				// the NPC sheet at column 15 * portrait; a negative one uses the player's image.
				int portrait = Integer.parseInt(this.scriptArgs[0]);
				int dialogMode = Integer.parseInt(this.scriptArgs[2]);
				int speaker = Integer.parseInt(this.scriptArgs[1]);

				if (portrait >= 0)
				{
					this.dialog.showDialog(this.scriptArgs[3] + "\n", this.npcImage, 15 * portrait, dialogMode, speaker);
				}
				else
				{
					this.dialog.showDialog(this.scriptArgs[3] + "\n", this.actorImage, 0, dialogMode, speaker);
				}
			}
			else
			{
				int first;
				int second;
				int third;
				int unit;
				int arg;

				if (this.scriptCommand.equals("sv"))
				{
					// "sv" takes triples (unitType, cellX, cellY) and places the first actor of
					// that type on the cell. A negative coordinate first calls replaceTile at the
					// actor's four corners with its negated type.
					for (arg = 0; arg < this.scriptArgs.length && this.scriptArgs[arg] != null; arg += 3)
					{
						first = Integer.parseInt(this.scriptArgs[arg]);
						second = Integer.parseInt(this.scriptArgs[arg + 1]);
						third = Integer.parseInt(this.scriptArgs[arg + 2]);

						for (unit = 0; unit < this.actors.length; ++unit)
						{
							if (this.actors[unit] != null && this.actors[unit].unitType == first)
							{
								if (second < 0 || third < 0)
								{
									this.scene.replaceTile(this.actors[unit].posX, this.actors[unit].posY, (byte) (-this.actors[unit].unitType), (byte) -10, true);
									this.scene.replaceTile(this.actors[unit].posX + 16 - 1, this.actors[unit].posY, (byte) (-this.actors[unit].unitType), (byte) -10, true);
									this.scene.replaceTile(this.actors[unit].posX, this.actors[unit].getTopY(), (byte) (-this.actors[unit].unitType), (byte) -10, true);
									this.scene.replaceTile(this.actors[unit].posX + 16 - 1, this.actors[unit].getTopY(), (byte) (-this.actors[unit].unitType), (byte) -10, true);
								}

								this.actors[unit].moveTo(second * 16, (third + 1) * 16 - 1, unit);
								break;
							}
						}
					}

					this.advance();
					return;
				}

				if (this.scriptCommand.equals("move"))
				{
					// "move" takes groups (fromX, fromY, direction, toX, toY). Each group is bound
					// once to the unit standing on the from cell, then stepped every tick until it
					// stands on the to cell between steps. When every bound mover is done and the
					// player is idle, the bindings are reset and the script advances.
					int moverCount = 0;

					for (arg = 0; arg < this.scriptArgs.length; arg += 5)
					{
						if (this.scriptArgs[arg] != null)
						{
							int targetX = Integer.parseInt(this.scriptArgs[arg + 3]);
							int targetY = Integer.parseInt(this.scriptArgs[arg + 4]);
							int direction = Integer.parseInt(this.scriptArgs[arg + 2]);
							int fromX = Integer.parseInt(this.scriptArgs[arg]);
							int fromY = Integer.parseInt(this.scriptArgs[arg + 1]);
							int mover = -1;

							if (this.moveTarget[arg / 5] == -10)
							{
								if (this.player.posX / 16 == fromX && this.player.posY / 16 == fromY)
								{
									this.moveTarget[arg / 5] = -1;
								}
								else
								{
									for (int candidate = 0; candidate < this.actors.length; ++candidate)
									{
										if (this.actors[candidate] != null && this.actors[candidate].posX / 16 == fromX && this.actors[candidate].posY / 16 == fromY)
										{
											this.moveTarget[arg / 5] = candidate;
											break;
										}
									}
								}
							}

							mover = this.moveTarget[arg / 5];
							++moverCount;

							if (mover == -1)
							{
								if (this.player.frame == 0)
								{
									this.player.lastDir = direction;
								}

								if (this.player.posX / 16 == targetX && this.player.posY / 16 == targetY && this.player.frame == 0)
								{
									this.moveDone[arg / 5] = 1;
								}
								else
								{
									this.handleAction(this.player.lastDir);
								}
							}
							else
							{
								if (this.actors[mover].frame == 0)
								{
									this.actors[mover].lastDir = direction;
								}

								if (this.actors[mover].posX / 16 == targetX && this.actors[mover].posY / 16 == targetY && this.actors[mover].frame == 0)
								{
									this.moveDone[arg / 5] = 1;
								}
								else
								{
									this.actors[mover].tryMove(this.actors[mover].lastDir, -this.actors[mover].unitType);
								}
							}
						}
					}

					int doneCount = 0;

					for (arg = 0; arg < this.moveDone.length; ++arg)
					{
						doneCount += this.moveDone[arg];
					}

					if (moverCount <= doneCount && this.player.frame == 0)
					{
						for (arg = 0; arg < this.moveDone.length; ++arg)
						{
							this.moveDone[arg] = 0;
							this.moveTarget[arg] = -10;
						}

						this.advance();
						this.setState(50);
						return;
					}

					this.updateActors();
				}
				else if (this.scriptCommand.equals("fight"))
				{
					// "fight" arguments are gate index and autoWin flag ("1"). The player's pose
					// and scroll are stored just as startFightWith does before state 51 starts the
					// transition.
					inFight = true;
					fightIndex = Integer.parseInt(this.scriptArgs[0]);
					this.fightActive = true;

					if (this.scriptArgs[1].equals("1"))
					{
						this.autoWin = true;
					}

					this.savedX = this.player.posX;
					this.savedY = this.player.posY;
					this.savedBf = this.player.frame;
					this.savedFacing = this.player.lastDir;
					this.savedScrollX = this.scene.selectedIndex;
					this.savedScrollY = this.scene.scrollY;
					this.setState(51);
				}
				else
				{
					if (this.scriptCommand.equals("cm"))
					{
						// "cm" rebuilds flagBits from all ones, then applies (bit, value) pairs:
						// "cm(3,0)" clears bit 3, which makes canMove refuse to enter map 3.
						flagBits = -1;

						for (arg = 0; arg < this.scriptArgs.length; arg += 2)
						{
							if (this.scriptArgs[arg] != null)
							{
								int bit = 1 << Integer.parseInt(this.scriptArgs[arg]);

								if (this.scriptArgs[arg + 1].equals("0"))
								{
									flagBits &= ~bit;
								}
								else
								{
									flagBits |= bit;
								}
							}
						}

						this.advance();
						return;
					}

					if (this.scriptCommand.equals("de"))
					{
						// "de" takes (cellX, cellY) pairs. Each pair must name a cell holding an
						// actor, whose layer, corner tiles and slot are then dropped.
						for (arg = 0; arg < this.scriptArgs.length && this.scriptArgs[arg] != null; arg += 2)
						{
							first = 0;
							second = Integer.parseInt(this.scriptArgs[arg]);
							third = Integer.parseInt(this.scriptArgs[arg + 1]);

							while (first < this.actors.length && (this.actors[first] == null || this.actors[first].posX / 16 != second || this.actors[first].posY / 16 != third))
							{
								++first;
							}

							this.layers.add(this.actors[first].getId(), true);
							this.scene.replaceTile(this.actors[first].posX, this.actors[first].posY, (byte) (-this.actors[first].unitType), (byte) -10, true);
							this.scene.replaceTile(this.actors[first].posX + 16 - 1, this.actors[first].posY, (byte) (-this.actors[first].unitType), (byte) -10, true);
							this.scene.replaceTile(this.actors[first].posX, this.actors[first].getTopY(), (byte) (-this.actors[first].unitType), (byte) -10, true);
							this.scene.replaceTile(this.actors[first].posX + 16 - 1, this.actors[first].getTopY(), (byte) (-this.actors[first].unitType), (byte) -10, true);
							this.actors[first] = null;
						}

						this.advance();
						return;
					}

					if (this.scriptCommand.equals("ite"))
					{
						// "ite" arguments are item, count, portrait, text and speaker. Items are
						// packed as id << 16 | count, so the first entry with that id and at least
						// count units is removed and the script advances. Otherwise the text is
						// shown and the line waits for the dialog to close.
						int itemId = Integer.parseInt(this.scriptArgs[0]);
						second = Integer.parseInt(this.scriptArgs[1]);
						boolean found = false;

						for (third = 0; third < this.player.items.length; ++third)
						{
							if (this.player.items[third] >> 16 == itemId && (this.player.items[third] & '\uffff') >= second)
							{
								this.player.removeItem(this.player.items[third] >> 16, third);
								found = true;
								break;
							}
						}

						if (found)
						{
							this.advance();
							this.setState(50);
							return;
						}
						else
						{
							if (this.dialog == null)
							{
								this.dialog = new MenuScreen(this.player, "\u4ea4\u8c08", this.actorImage, this.itemIconImage, this.interfaceImage);
							}

							this.showDialog();
							this.dialog.showDialog(this.scriptArgs[3] + "\n", this.npcImage, 15 * Integer.parseInt(this.scriptArgs[2]), 0, Integer.parseInt(this.scriptArgs[4]));
						}
					}
					else if (this.scriptCommand.equals("add"))
					{
						first = Integer.parseInt(this.scriptArgs[0]);
						second = Integer.parseInt(this.scriptArgs[1]);
						addKind:
						switch (first)
						{
							case 1:
								// "add" kind 1 gives an item packed as id << 16 | count, kind 2
								// puts the id in the first cooldown slot that already holds it or
								// holds -1, and kind 3 recruits troop second - 1. The fourth
								// argument is shown in the ticker.
								int item = second << 16 | Integer.parseInt(this.scriptArgs[2]);
								this.player.addItem(item);
								break;
							case 2:
								for (int slot = 0; slot < this.player.cooldowns.length; ++slot)
								{
									if (this.player.cooldowns[slot] == second || this.player.cooldowns[slot] == -1)
									{
										this.player.cooldowns[slot] = second;
										break addKind;
									}
								}

								break;
							case 3:
								this.player.troops[second - 1].recruited = true;
						}

						this.message = this.scriptArgs[3];
						this.messageScroll = 0;
						this.advance();
						this.setState(50);
						return;
					}

					if (this.scriptCommand.equals("st"))
					{
						// "st" picks which hint canMove shows when a map is blocked.
						this.stage = Integer.parseInt(this.scriptArgs[0]);
						this.advance();
						return;
					}
					else if (this.scriptCommand.equals("set"))
					{
						// "set" stores (index, value) pairs into variables until a null argument.
						for (arg = 0; arg < this.scriptArgs.length && this.scriptArgs[arg] != null; arg += 2)
						{
							first = Integer.parseInt(this.scriptArgs[arg]);
							second = Integer.parseInt(this.scriptArgs[arg + 1]);
							variables[first] = second;
						}

						this.advance();
						this.setState(50);
						return;
					}
				}
			}
		}

		this.scriptState = 2;
	}

	/**
	 * Creates a popup and adds it as a layer. Callers fill its items and bounds afterward, and
	 * onMenuAction discards it.
	 */
	private void openMenu()
	{
		this.popup = new MapScreen(this);

		try
		{
			this.layers.add(this.popup);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Adds the current dialog as a layer so that it is ticked and drawn; does nothing when there
	 * is no dialog.
	 */
	private void showDialog()
	{
		if (this.dialog != null)
		{
			try
			{
				this.layers.add(this.dialog);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Picks the next action of a fight unit. distance is the unit's x minus the player's, so units
	 * to the right count as positive. A coin flip chooses whether 110 or 50 px counts as far. Far
	 * units use mood 0. Near units use mood 2 when the player's HP percentage is below the unit's,
	 * else mood 1. Random pattern (0 to 9) and roll (0 to 99) then go to applyOutcome.
	 */
	private int decideAction(BattleUnit unit)
	{
		int nearRange = 50;
		int farRange = 110;
		int distance = unit.posX - this.player.posX;
		int pattern = Math.abs(BattleUnit.random.nextInt() % 10);
		int roll = Math.abs(BattleUnit.random.nextInt() % 100);
		boolean midRange = false;

		int mood;

		if (Math.abs(BattleUnit.random.nextInt() % 2) == 1)
		{
			if (distance > farRange)
			{
				mood = 0;
			}
			else
			{
				if (distance > nearRange && distance <= farRange)
				{
					midRange = true;
				}

				if (this.player.hp * 100 / this.player.getMaxHp(0) < unit.hp * 100 / unit.getMaxHp(1))
				{
					mood = 2;
				}
				else
				{
					mood = 1;
				}
			}
		}
		else if (distance > nearRange)
		{
			mood = 0;
		}
		else if (this.player.hp * 100 / this.player.getMaxHp(0) < unit.hp * 100 / unit.getMaxHp(1))
		{
			mood = 2;
		}
		else
		{
			mood = 1;
		}

		this.applyOutcome(mood, pattern, roll, unit, midRange);
		return unit.state;
	}

	/**
	 * Places the extra type-51 unit in the last actors slot off the map at (-40, 0), loading the
	 * NPC sheet if needed.
	 */
	private void spawnSpecial(int index)
	{
		if (this.npcImage == null)
		{
			this.npcImage = this.loadImage("/NPC.png", 0, 0);
		}

		this.actors[index] = new BattleUnit(51, this.nextSpriteId++, this.scene, this.npcImage, false, 1, this);
		this.actors[index].facing = 3;
		this.actors[index].moveTo(-40, 0, index);

		try
		{
			this.layers.add(this.actors[index]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Fun<CounstructSp> " + e.toString());
		}

	}

	/**
	 * Builds the fight for gate. Layer ids are re-sorted, earlier fight units and sheets are
	 * freed, and new ids start above the highest actor id. The player goes to (30, 120) facing
	 * right, and each of the gate's enemies goes to x = 160 + 10 * index, lowered by a per-type
	 * offset. Index 2 of type 3 lands at (180, 136).
	 */
	private void setupFight(int gate)
	{
		this.player.currentImage = null;
		this.player.currentImage = this.player.sheet;
		this.layerActors(this.actors);
		byte enemyCount = this.scene.gateData[MapScreen.gatePositions[gate] + 2];

		int index;

		if (this.allies != null)
		{
			for (index = 0; index < this.allies.length; ++index)
			{
				if (this.allies[index] != null)
				{
					this.allies[index].release();
					this.allies[index] = null;
				}
			}

			this.allies = null;
		}

		for (index = 0; index < this.skillImages.length; ++index)
		{
			this.skillImages[index] = null;
		}

		System.gc();
		this.nextSpriteId = 0;

		for (index = 0; index < this.actors.length; ++index)
		{
			if (this.actors[index] != null && this.actors[index].getId() > this.nextSpriteId)
			{
				this.nextSpriteId = this.actors[index].getId();
			}
		}

		++this.nextSpriteId;
		this.allies = new BattleUnit[enemyCount];
		this.player.posX = 30;
		this.player.posY = 120;
		this.scene.selectedIndex = 0;
		this.scene.scrollY = 0;
		this.player.lastDir = -4;

		for (index = 0; index < enemyCount; ++index)
		{
			this.spawnActor(index, 1);
			int x = this.player.posX + 10 * index + 130;
			int y = this.player.posY + 2;

			if (this.allies[index].unitType == 3)
			{
				y += 14;
			}
			else if (this.allies[index].unitType == 2)
			{
				y += 6;
			}
			else if (this.allies[index].unitType == 5)
			{
				y += 9;
			}
			else if (this.allies[index].unitType == 6)
			{
				y += 4;
			}

			// A random start frame from 0 to 3 staggers the enemies' first decisions, because
			// updateFight steps frames up to 4 before asking decideAction.
			this.allies[index].frame = Math.abs(BattleUnit.random.nextInt() % 4);
			this.allies[index].dropX = -10;
			this.allies[index].moveTo(x, y, index);
		}

	}

	/**
	 * Draws the large tree image over a unit standing under it. The tile code at the unit's cell
	 * gives the tree's top-left: 0 means this cell, 1 one cell left, 2 one cell up, 3 both. Other
	 * codes draw one cell lower only when the cell below holds 0 and lies inside the map.
	 */
	private void drawTreeAt(Graphics g, BattleUnit unit)
	{
		int cell = unit.getCellIndex();
		int x = 0;
		int y = 0;
		byte tile;
		// Cell origin in pixels. posY is the bottom row of the cell, so posY 223 gives y = (223 -
		// 15) / 16 * 16 = 208.
		x = unit.posX / 16 * 16;
		y = (unit.posY - 16 + 1) / 16 * 16;
		tile = this.scene.tiles[cell];

		if (tile != 0)
		{
			if (tile == 1)
			{
				x -= 16;
			}
			else if (tile == 2)
			{
				y -= 16;
			}
			else if (tile == 3)
			{
				x -= 16;
				y -= 16;
			}
			else
			{
				if (cell + this.scene.mapWidth / 16 >= this.scene.tiles.length)
				{
					return;
				}

				if (this.scene.tiles[cell + this.scene.mapWidth / 16] != 0)
				{
					return;
				}

				y += 16;
			}
		}

		if (this.treeImage == null)
		{
			this.treeImage = this.loadImage("/bigTree.png", 0, 0);
		}

		g.setClip(x - this.scene.selectedIndex, y - this.scene.scrollY, 176, 208);
		g.drawImage(this.treeImage, x - this.scene.selectedIndex, y - this.scene.scrollY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the plain fight backdrop: sky and field colour, a 16-strip horizon, five hills, a side
	 * rock and six ground tiles. All of them are cut from fightBackImage and shifted by the
	 * horizontal scroll. While the player is in skill state 3, a gray image tiled 11 by 11 at 20
	 * px covers the whole screen.
	 */
	private void drawBackdrop(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.setColor(1083608);
		g.fillRect(0, 0, 176, 51);
		g.setColor(5295336);
		g.setClip(0, 67, 176, 100);
		g.fillRect(0, 67, 176, 100);

		int stripWidth = 16;
		int stripHeight = 16;

		for (int strip = 0; strip < 16; ++strip)
		{
			g.setClip(strip * stripWidth, 51, stripWidth, stripHeight);
			g.drawImage(this.fightBackImage, strip * stripWidth - 144, -73, Graphics.TOP | Graphics.LEFT);
		}

		int hillWidth = 79;
		int hillHeight = 60;

		for (int hill = 0; hill < 5; ++hill)
		{
			g.setClip(hillWidth * hill - 40 - this.scene.selectedIndex, 96, hillWidth, hillHeight);
			g.drawImage(this.fightBackImage, hillWidth * hill - 40 - 142 - this.scene.selectedIndex, 32, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0 - this.scene.selectedIndex, 0, 142, 124);
		g.drawImage(this.fightBackImage, 0 - this.scene.selectedIndex, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0 - this.scene.selectedIndex, 124, 70, 36);
		g.drawImage(this.fightBackImage, 0 - this.scene.selectedIndex, 0, Graphics.TOP | Graphics.LEFT);

		int groundWidth = 64;
		int groundHeight = 64;

		for (int ground = 0; ground < 6; ++ground)
		{
			g.setClip(ground * groundWidth - this.scene.selectedIndex, 144, groundWidth, groundHeight);
			g.drawImage(this.fightBackImage, ground * groundWidth - 142 - this.scene.selectedIndex, 144, Graphics.TOP | Graphics.LEFT);
		}

		if (this.player.state == 3)
		{
			for (int column = 0; column < 11; ++column)
			{
				for (int row = 0; row < 11; ++row)
				{
					g.setClip(column * 20, row * 20, 20, 20);
					g.drawImage(grayImage, column * 20, row * 20, Graphics.TOP | Graphics.LEFT);
				}
			}

		}
	}

	/**
	 * Redraws floor tiles with codes 34 to 38 and 44 to 46 over a unit standing on them. cellImage
	 * is a strip of 16-px tiles, so code 35 is taken from x = 560.
	 */
	private void drawSpecialCell(Graphics g, BattleUnit unit)
	{
		int cell = unit.getCellIndex();
		int x = 0;
		int y = 0;
		byte tile;
		x = unit.posX / 16 * 16;
		y = (unit.posY - 16 + 1) / 16 * 16;
		tile = this.scene.tiles[cell];

		if ((tile < 34 || tile > 38) && (tile < 44 || tile > 46))
		{
			return;
		}

		g.setClip(x - this.scene.selectedIndex, y - this.scene.scrollY, 16, 16);
		g.drawImage(this.cellImage, x - this.scene.selectedIndex - tile * 16, y - this.scene.scrollY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the second fight backdrop over the 352-px arena. Every piece is offset by the scroll,
	 * so the scene pans with the fight. Sections cut from fightback2 are placed at fixed arena x
	 * positions, with one drawn mirrored.
	 */
	private void drawFightBackdrop(Graphics g)
	{
		if (this.fightBackImage2 == null)
		{
			this.fightBackImage2 = this.loadImage("/fightback2.png", 0, 0);
		}

		g.setClip(0, 0, 176, 208);
		g.setColor(7687204);
		g.fillRect(0, 0, 176, 208);

		int index;

		g.setColor(1083608);
		g.fillRect(0 - this.scene.selectedIndex, 0 - this.scene.scrollY, 100, 30);
		g.fillRect(274 - this.scene.selectedIndex, 0 - this.scene.scrollY, 100, 30);

		for (index = 0; index < 5; ++index)
		{
			g.setClip(index * 19 - this.scene.selectedIndex, 30 - this.scene.scrollY, 19, 59);
			g.drawImage(this.fightBackImage2, index * 19 - 94 - this.scene.selectedIndex, 30 - this.scene.scrollY, Graphics.TOP | Graphics.LEFT);
		}

		for (index = 0; index < 5; ++index)
		{
			g.setClip(index * 19 + 259 - this.scene.selectedIndex, 30 - this.scene.scrollY, 19, 59);
			g.drawImage(this.fightBackImage2, index * 19 + 259 - 94 - this.scene.selectedIndex, 30 - this.scene.scrollY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(88 - this.scene.selectedIndex, 0 - this.scene.scrollY, 94, 104);
		g.drawImage(this.fightBackImage2, 88 - this.scene.selectedIndex, 0 - this.scene.scrollY, Graphics.TOP | Graphics.LEFT);
		g.setClip(182 - this.scene.selectedIndex, 0 - this.scene.scrollY, 94, 104);
		// A mirrored copy of the left section.
		DirectUtils.getDirectGraphics(g).drawImage(this.fightBackImage2, 182 - this.scene.selectedIndex - 35, 0 - this.scene.scrollY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		g.setClip(59 - this.scene.selectedIndex, 79 - this.scene.scrollY, 96, 54);
		g.drawImage(this.fightBackImage2, 59 - this.scene.selectedIndex, 79 - this.scene.scrollY - 104, Graphics.TOP | Graphics.LEFT);
		g.setClip(92 - this.scene.selectedIndex, 58 - this.scene.scrollY, 12, 21);
		g.drawImage(this.fightBackImage2, 92 - this.scene.selectedIndex - 94, 58 - this.scene.scrollY - 65, Graphics.TOP | Graphics.LEFT);
		g.setClip(182 - this.scene.selectedIndex, 79 - this.scene.scrollY, 96, 54);
		g.drawImage(this.fightBackImage2, 182 - this.scene.selectedIndex, 79 - this.scene.scrollY - 104, Graphics.TOP | Graphics.LEFT);
		g.setClip(215 - this.scene.selectedIndex, 58 - this.scene.scrollY, 12, 21);
		g.drawImage(this.fightBackImage2, 215 - this.scene.selectedIndex - 94, 58 - this.scene.scrollY - 65, Graphics.TOP | Graphics.LEFT);

		for (index = 0; index < 11; ++index)
		{
			g.setClip(16 * index, 133, 16, 73);
			g.drawImage(this.fightBackImage2, 16 * index - 113, 133 - this.scene.scrollY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(27 - this.scene.selectedIndex, 89 - this.scene.scrollY, 30, 62);
		g.drawImage(this.fightBackImage2, 27 - this.scene.selectedIndex - 96, 89 - this.scene.scrollY - 96, Graphics.TOP | Graphics.LEFT);
		g.setClip(293 - this.scene.selectedIndex, 89 - this.scene.scrollY, 30, 62);
		g.drawImage(this.fightBackImage2, 293 - this.scene.selectedIndex - 96, 89 - this.scene.scrollY - 96, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Draws the bush image when code 4 sits at the unit's cell, the cell below or the cell to the
	 * right, anchored at that cell. The code stops when the neighbour cell would fall outside the
	 * tiles array.
	 */
	private void drawSignal(Graphics g, BattleUnit unit)
	{
		int cell = unit.getCellIndex();
		int x = 0;
		int y = 0;
		x = unit.posX / 16 * 16;
		y = (unit.posY - 16 + 1) / 16 * 16;

		if (this.scene.tiles[cell] == 4)
		{
			;
		}
		else if (cell + this.scene.mapWidth / 16 < this.scene.tiles.length && this.scene.tiles[cell + this.scene.mapWidth / 16] == 4)
		{
			y += 16;
		}
		else
		{
			if (cell + 1 >= this.scene.tiles.length || this.scene.tiles[cell + 1] != 4)
			{
				return;
			}

			x += 16;
		}

		if (this.bushImage == null)
		{
			this.bushImage = this.loadImage("/xiaoshu.png", 0, 0);
		}

		g.setClip(x - this.scene.selectedIndex, y - this.scene.scrollY, 176, 208);
		g.drawImage(this.bushImage, x - this.scene.selectedIndex, y - this.scene.scrollY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Collects the routes from cell on the current map out of MapScreen.graphEdges. Each edge is
	 * stored as (mapA, mapB, cellA, cellB) and may be matched from either side. The result is
	 * {count, map, x, y, ...}, with x and y unpacked from the other side's x << 16 | y cell, or
	 * {0} when no route exists.
	 */
	private int[] findRouteLinks(int cell)
	{
		int count = 0;
		int[] links = new int[18];

		int edge;

		for (edge = 0; edge < links.length; ++edge)
		{
			links[edge] = -1;
		}

		for (edge = 0; edge < MapScreen.graphEdges.length; ++edge)
		{
			for (int side = 0; side < 2; ++side)
			{
				if (MapScreen.graphEdges[edge][side] == this.scene.moveDirection && MapScreen.graphEdges[edge][side + 2] == cell)
				{
					links[count * 3] = MapScreen.graphEdges[edge][-side + 1];
					links[count * 3 + 1] = MapScreen.graphEdges[edge][-side + 3] >> 16;
					links[count * 3 + 2] = MapScreen.graphEdges[edge][-side + 3] & '\uffff';
					++count;
				}
			}
		}

		if (count == 0)
		{
			links = new int[] {0};
		}
		else
		{
			int[] result = new int[count * 3 + 1];
			result[0] = count;
			System.arraycopy(links, 0, result, 1, count * 3);
			links = result;
		}

		return links;
	}

	/**
	 * Reads end - start bytes of a PNG resource, replaces its palette with row palette - 1 of
	 * dataTable through applyChecksum, and decodes the result. Any failure returns null.
	 */
	public Image loadPaletteImage(String path, int flag, int start, int end, int palette)
	{
		try
		{
			byte[] data = new byte[end - start];
			InputStream in = this.getClass().getResourceAsStream(path);
			in.skip(start);
			in.read(data);
			in.close();
			in = null;
			this.applyChecksum(data, flag, palette);
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int getState()
	{
		return state;
	}

	// Replaces the PLTE chunk data of a PNG with a stored palette and rewrites the chunk CRC.
	public void applyChecksum(byte[] data, int flag, int palette)
	{
		try
		{
			int chunkPos = 0;
			int crc = -1;

			// Searches the first 180 bytes for the ASCII chunk type "PLTE". The four bytes before
			// it hold the chunk length.
			for (int pos = 0; pos < 180; ++pos)
			{
				if (data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69)
				{
					chunkPos = pos;
					break;
				}
			}

			// The PNG chunk CRC starts from all ones and covers the type bytes before the data, as
			// the standard requires.
			for (int pos = 0; pos < 4; ++pos)
			{
				crc = this.crcStep(data[chunkPos + pos], crc);
			}

			int length = (data[chunkPos - 4] & -16777216) | (data[chunkPos - 3] & 16711680) | (data[chunkPos - 2] & '\uff00') | (data[chunkPos - 1] & 255);

			// Copies the palette three bytes (one RGB entry) at a time and folds each byte into
			// the running CRC.
			for (int entry = 0; entry < length; entry += 3)
			{
				data[chunkPos + 4 + entry] = this.dataTable[palette - 1][entry];
				data[chunkPos + 4 + entry + 1] = this.dataTable[palette - 1][entry + 1];
				data[chunkPos + 4 + entry + 2] = this.dataTable[palette - 1][entry + 2];
				int partial = this.crcStep(data[chunkPos + 4 + entry], crc);
				partial = this.crcStep(data[chunkPos + 4 + entry + 1], partial);
				crc = this.crcStep(data[chunkPos + 4 + entry + 2], partial);
			}

			// The final CRC is inverted and written big-endian right after the chunk data, so the
			// decoder accepts the changed chunk.
			int checksum = ~crc;
			data[chunkPos + 4 + length] = (byte) (checksum >> 24);
			data[chunkPos + 4 + length + 1] = (byte) (checksum >> 16);
			data[chunkPos + 4 + length + 2] = (byte) (checksum >> 8);
			data[chunkPos + 4 + length + 3] = (byte) (checksum);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public int getKey()
	{
		return this.pendingKey;
	}

	/**
	 * Packs the player's stats, cooldowns, skill slots, items below id 300, equipment, buffs, and
	 * each troop's level and recruited flag into a 300-byte buffer at readPos.
	 */
	private byte[] saveState()
	{
		byte[] data = new byte[300];
		this.writeInt(data, this.player.level);
		this.writeInt(data, this.player.attackStat);
		this.writeInt(data, this.player.defenseStat);
		this.writeInt(data, this.player.attackPower);
		this.writeInt(data, this.player.hp);
		this.writeInt(data, this.player.gold);
		this.writeInt(data, this.player.mana);
		this.writeInt(data, this.player.statusFlags);

		int index;

		for (index = 0; index < this.player.cooldowns.length; ++index)
		{
			this.writeInt(data, this.player.cooldowns[index]);
		}

		for (index = 0; index < this.player.slotIds.length; ++index)
		{
			this.writeInt(data, this.player.slotIds[index]);
		}

		for (index = 0; index < this.player.items.length; ++index)
		{
			if (this.player.items[index] >> 16 < 300)
			{
				this.writeInt(data, this.player.items[index]);
			}
		}

		for (index = 0; index < this.player.equips.length; ++index)
		{
			this.writeInt(data, this.player.equips[index]);
		}

		for (index = 0; index < this.player.buffs.length; ++index)
		{
			this.writeInt(data, this.player.buffs[index]);
		}

		for (index = 0; index < this.player.troops.length; ++index)
		{
			this.writeInt(data, this.player.troops[index].level);
			int recruited = 0;

			if (this.player.troops[index].recruited)
			{
				recruited = 1;
			}

			this.writeInt(data, recruited);
		}

		return data;
	}

	/**
	 * Drops the mission script and its text and returns to map state 3 with the script machine
	 * reset to -1.
	 */
	public void restartMission()
	{
		this.clearScript(true);
		this.scriptState = -1;
		this.setState(3);
	}

	public void initMission()
	{
		if (this.missionLines == null)
		{
			this.missionLines = new Vector(7, 2);
		}

		if (this.scriptArgs == null)
		{
			this.scriptArgs = new String[15];
		}

		this.scriptState = 0;
		this.lineIndex = 0;

		if (this.missionState[this.jumpTarget] < 100)
		{
			this.lineIndex = this.missionState[this.jumpTarget];
		}

	}

	/**
	 * Runs one step of the mission script per tick in state 50. It moves from init (-1) to load
	 * (0) to execute (1), then waits (2) until the line calls advance. At the end (3) it marks the
	 * mission complete, and once mission 17 is complete it opens the ending screen in state 9.
	 * Abort (4) leaves without marking.
	 */
	public void runState()
	{
		switch (this.scriptState)
		{
			case -1:
				this.initMission();
				break;
			case 0:
				this.loadMission();
				break;
			case 1:
				this.runScript(this.missionLines.elementAt(this.lineIndex).toString());
				break;
			case 2:
				this.reloadScript();
				break;
			case 3:
				this.restartMission();
				this.missionState[this.jumpTarget] = 100;

				if (this.missionState[17] == 100)
				{
					endImage = this.loadImage("/jieshu.png", 0, 0);
					this.dialog = new MenuScreen(this.player, "\u7ed3\u675f", this.actorImage, null, null);
					this.setState(9);

					try
					{
						this.layers.add(this.dialog);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				return;
			case 4:
				this.restartMission();
		}

	}

	/**
	 * Writes the save record: map, start cell, flagBits, stage, sound, the player block,
	 * missionState and variables, each as a 4-byte int from readPos 0. loadGame reads them back in
	 * exactly this order, so both must change together.
	 */
	public void saveGame()
	{
		byte[] data = new byte[1500];
		int unused = 0;
		int savedMap = 0;

		// Some maps are saved as another map number: 18 and 19 as 2 and 3, 20 as 7, 21 as 9, 22 as
		// 13. Loading map 19 therefore resumes on map 3.
		if (this.currentMap != 18 && this.currentMap != 19)
		{
			if (this.currentMap == 20)
			{
				savedMap = 7;
			}
			else if (this.currentMap == 21)
			{
				savedMap = 9;
			}
			else if (this.currentMap == 22)
			{
				savedMap = 13;
			}
			else
			{
				savedMap = this.currentMap;
			}
		}
		else
		{
			savedMap = this.currentMap - 16;
		}

		this.writeInt(data, savedMap);
		this.writeInt(data, this.startCellX);
		this.writeInt(data, this.startCellY);
		this.writeInt(data, flagBits);
		this.writeInt(data, this.stage);

		if (soundOn)
		{
			this.writeInt(data, 1);
		}
		else
		{
			this.writeInt(data, 0);
		}

		this.writeInt(data, this.player.level);
		this.writeInt(data, this.player.attackStat);
		this.writeInt(data, this.player.defenseStat);
		this.writeInt(data, this.player.attackPower);
		this.writeInt(data, this.player.hp);
		this.writeInt(data, this.player.gold);
		this.writeInt(data, this.player.mana);
		this.writeInt(data, this.player.statusFlags);

		int index;

		for (index = 0; index < this.player.cooldowns.length; ++index)
		{
			this.writeInt(data, this.player.cooldowns[index]);
		}

		for (index = 0; index < this.player.slotIds.length; ++index)
		{
			this.writeInt(data, this.player.slotIds[index]);
		}

		for (index = 0; index < this.player.items.length; ++index)
		{
			this.writeInt(data, this.player.items[index]);
		}

		for (index = 0; index < this.player.equips.length; ++index)
		{
			this.writeInt(data, this.player.equips[index]);
		}

		for (index = 0; index < this.player.buffs.length; ++index)
		{
			this.writeInt(data, this.player.buffs[index]);
		}

		for (index = 0; index < this.player.troops.length; ++index)
		{
			this.writeInt(data, this.player.troops[index].level);
			int recruited = 0;

			if (this.player.troops[index].recruited)
			{
				recruited = 1;
			}

			this.writeInt(data, recruited);
		}

		for (index = 0; index < this.missionState.length; ++index)
		{
			this.writeInt(data, this.missionState[index]);
		}

		for (index = 0; index < variables.length; ++index)
		{
			this.writeInt(data, variables[index]);
		}

		try
		{
			// Deleting the store first leaves the new record as record 1 in a fresh store, which
			// is the id loadGame reads. A missing store only prints its trace.
			RecordStore.deleteRecordStore("save100");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			RecordStore store = RecordStore.openRecordStore("save100", true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		data = null;
	}

	/**
	 * Reads record 1 of "save100" into the fresh player and session fields in the order saveGame
	 * wrote them, resetting the player's frame, state and facing first. A missing or short record
	 * prints its trace and returns false. Troops read with flag 1 become recruited; a 0 leaves the
	 * flag unchanged.
	 */
	public boolean loadGame()
	{
		boolean loaded = true;

		try
		{
			RecordStore store = RecordStore.openRecordStore("save100", false);
			byte[] record = new byte[1500];
			record = store.getRecord(1);
			this.player.frame = 0;
			this.player.state = 0;
			this.player.statusFlags = 0;
			this.player.lastDir = -2;
			this.currentMap = this.readInt(record);
			this.startCellX = this.readInt(record);
			this.startCellY = this.readInt(record);
			flagBits = this.readInt(record);
			this.stage = this.readInt(record);

			if (this.readInt(record) == 0)
			{
				soundOn = false;
			}
			else
			{
				soundOn = true;
			}

			this.player.level = this.readInt(record);
			this.player.attackStat = this.readInt(record);
			this.player.defenseStat = this.readInt(record);
			this.player.attackPower = this.readInt(record);
			this.player.hp = this.readInt(record);
			this.player.gold = this.readInt(record);
			this.player.mana = this.readInt(record);
			this.player.statusFlags = this.readInt(record);

			int index;

			for (index = 0; index < this.player.cooldowns.length; ++index)
			{
				this.player.cooldowns[index] = this.readInt(record);
			}

			for (index = 0; index < this.player.slotIds.length; ++index)
			{
				this.player.slotIds[index] = this.readInt(record);
			}

			for (index = 0; index < this.player.items.length; ++index)
			{
				this.player.items[index] = this.readInt(record);
			}

			for (index = 0; index < this.player.equips.length; ++index)
			{
				this.player.equips[index] = this.readInt(record);
			}

			for (index = 0; index < this.player.buffs.length; ++index)
			{
				this.player.buffs[index] = this.readInt(record);
			}

			for (index = 0; index < this.player.troops.length; ++index)
			{
				this.player.troops[index].level = this.readInt(record);

				if (this.readInt(record) == 1)
				{
					this.player.troops[index].recruited = true;
				}
			}

			for (index = 0; index < this.missionState.length; ++index)
			{
				this.missionState[index] = this.readInt(record);
			}

			for (index = 0; index < variables.length; ++index)
			{
				variables[index] = this.readInt(record);
			}

			record = null;
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			loaded = false;
		}

		return loaded;
	}

	/**
	 * Changes the state (a negative value leaves it as it is) and always restarts introStep, so
	 * every state's tick count begins at 0.
	 */
	public void setState(int newState)
	{
		if (newState >= 0)
		{
			state = newState;
		}

		this.introStep = 0;
	}

	/**
	 * Folds one byte into a reflected CRC-32 with polynomial 0xEDB88320, the variant PNG uses, one
	 * bit per loop pass.
	 */
	public int crcStep(byte value, int crc)
	{
		crc ^= value & 255;

		for (int bit = 0; bit < 8; ++bit)
		{
			if ((crc & 1) != 0)
			{
				crc = crc >>> 1 ^ -306674912;
			}
			else
			{
				crc >>>= 1;
			}
		}

		return crc;
	}

	/**
	 * The wait step of the script: a "move" line runs again every tick until its movers arrive,
	 * and other waiting lines only tick the open dialog until its close handler moves the script
	 * on.
	 */
	public void reloadScript()
	{
		if (this.scriptCommand != null)
		{
			if (this.scriptCommand.equals("move"))
			{
				this.runScriptCommand();
			}
			else if (this.dialog != null)
			{
				this.dialog.tick();
			}

		}
	}

	/**
	 * Looks up currentMap in the (map, bonus) pairs: map 6 gives 55, and an unlisted map gives 0.
	 */
	public int getBonus()
	{
		int bonus = 0;
		int pairs = this.levelBonuses.length / 2;

		for (int pair = 0; pair < pairs; ++pair)
		{
			if (this.currentMap == this.levelBonuses[pair * 2])
			{
				bonus = this.levelBonuses[pair * 2 + 1];
				break;
			}
		}

		return bonus;
	}

	/**
	 * Reads mission jumpTarget's slice of /mission.png as UTF-8 and splits it at '\n' into
	 * missionLines, skipping empty lines. Text after the last '\n' is not added. On success the
	 * script moves to execute.
	 */
	public void loadMission()
	{
		try
		{
			InputStream in = this.getClass().getResourceAsStream("/mission.png");
			byte[] data = new byte[missionOffsets[this.jumpTarget + 1] - missionOffsets[this.jumpTarget]];
			in.skip(missionOffsets[this.jumpTarget]);
			in.read(data);
			in.close();
			in = null;
			String text = new String(data, "UTF-8");
			int lineStart = 0;

			for (int pos = 0; pos < text.length(); ++pos)
			{
				if (text.charAt(pos) == '\n' && pos > lineStart)
				{
					char[] chars = new char[pos - lineStart];
					text.getChars(lineStart, pos, chars, 0);
					this.missionLines.addElement(new String(chars));
					lineStart = pos + 1;
					chars = null;
				}
			}

			text = null;
			this.scriptState = 1;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Turns the roll into an action using the running totals of the chosen odds row. With row {40,
	 * 0, 10, 50}, a roll of 0 to 39 steps left, 40 to 49 enters state 2, and 50 to 99 attacks. In
	 * mid range a unit with no projectile in flight (dropX < 0) throws one, while one already in
	 * flight makes the unit enter state 2.
	 */
	private void applyOutcome(int mood, int pattern, int roll, BattleUnit unit, boolean midRange)
	{
		if (roll < this.odds[mood][pattern][0])
		{
			unit.state = 0;
			unit.lastDir = -3;
			unit.frame = Math.abs(BattleUnit.random.nextInt() % 2);
		}
		else if (roll < this.odds[mood][pattern][0] + this.odds[mood][pattern][1])
		{
			unit.state = 0;
			unit.lastDir = -4;
			unit.frame = Math.abs(BattleUnit.random.nextInt() % 2);
		}
		else if (roll < this.odds[mood][pattern][0] + this.odds[mood][pattern][1] + this.odds[mood][pattern][2])
		{
			unit.state = 2;
			unit.frame = Math.abs(BattleUnit.random.nextInt() % 2);
			unit.lastDir = -3;
		}
		else
		{
			unit.lastDir = -3;

			if (midRange)
			{
				if (unit.dropX < 0)
				{
					unit.state = 1;
					unit.dropPending = true;
				}
				else
				{
					unit.state = 2;
					unit.frame = Math.abs(BattleUnit.random.nextInt() % 2);
					unit.lastDir = -3;
				}
			}
			else
			{
				unit.state = 1;
			}

			unit.frame = 0;
		}

	}
	public void refresh()
	{

	}

	/**
	 * Runs one fight tick. Player defeat ends the fight, and an autoWin script fight refills HP
	 * and continues the script. Each living ally moves its projectile, updates, and steps its
	 * current action until frame 4, then asks decideAction for the next one. Allies freeze while
	 * the player is in skill state 3. When all allies are down, the map actor is marked to blink
	 * out and the fight closes.
	 */
	private void updateFight()
	{
		int defeated = 0;

		if (this.player.hp <= 0)
		{
			inFight = false;
			fightIndex = -1;
			this.player.state = 0;
			this.player.currentImage = this.actorImage;
			int index;

			if (this.allies != null)
			{
				for (index = 0; index < this.allies.length; ++index)
				{
					if (this.allies[index] != null)
					{
						this.allies[index].release();
					}
				}
			}

			this.setState(51);

			if (this.fightActive && this.autoWin)
			{
				this.autoWin = false;
				this.fightActive = false;
				this.player.hp = this.player.getMaxHp(this.player.unitType);
				this.startJump(this.jumpTarget);
				this.advance();
			}

			return;
		}

		int ally;

		for (ally = 0; ally < this.allies.length; ++ally)
		{
			if (this.allies[ally].hp <= 0)
			{
				++defeated;
			}
			else if (this.allies[ally] != null && this.allies[ally].hp > 0)
			{
				// A projectile moves 4 px per tick while it is no more than 58 px from lastDropX;
				// past that, dropX returns to -10, meaning none is in flight.
				if (this.allies[ally].lastDropX - this.allies[ally].dropX <= 58 && this.allies[ally].dropX >= 0)
				{
					if (this.player.state != 3)
					{
						this.allies[ally].dropX -= 4;
						this.allies[ally].castSkill(this.allies[ally].frame, 2);
					}
				}
				else
				{
					this.allies[ally].dropX = -10;
				}

				this.allies[ally].update(this.player, this.frameCounter, (BattleUnit[]) null, this);

				if (this.player.state != 3)
				{
					if (this.allies[ally].frame < 4 || this.allies[ally].state == 1)
					{
						if (this.allies[ally].state == 0)
						{
							++this.allies[ally].frame;
							this.allies[ally].tryMove(this.allies[ally].lastDir, ally);
						}
						else if (this.allies[ally].state == 2)
						{
							++this.allies[ally].frame;
						}
						else if (this.allies[ally].state == 1)
						{
							this.allies[ally].castSkill(this.allies[ally].frame, 1);
						}
					}
					else if (this.decideAction(this.allies[ally]) == 0)
					{
						this.allies[ally].tryMove(this.allies[ally].lastDir, ally);
					}
				}

				if (!rectsOverlap(this.allies[ally].posX, this.allies[ally].getTopY(), this.allies[ally].getWidth(), this.allies[ally].getHeight(), this.scene.selectedIndex, this.scene.scrollY, 176, 208))
				{
					this.allies[ally].setVisible(false, 1);

					if (this.allies[ally].hp <= 0)
					{
						this.allies[ally].state = -11;
					}
				}
				else
				{
					this.allies[ally].setVisible(true, 1);
				}
			}
		}

		// With all allies down, state 5 first counts frame up to 10. Ending the fight needs the
		// player idle, in state 5 with frame 10, or at frame 0 or 1 of another state.
		if (defeated == this.allies.length && this.player.state == 5 && this.player.frame < 10)
		{
			++this.player.frame;
		}
		else if (defeated == this.allies.length && (this.player.state == 0 || this.player.state == 5 || (this.player.state != 0 && this.player.state != 5 && this.player.frame < 2)))
		{
			// State -1 starts the map actor's blink-out in onActorTick, which removes it from the
			// map and grants experience at -12.
			this.actors[fightIndex].hp = 0;
			this.actors[fightIndex].state = -1;
			inFight = false;
			fightIndex = -1;
			this.player.state = 0;
			this.player.currentImage = this.actorImage;
			this.player.path = null;
			this.player.offsetX = null;
			this.player.offsetY = null;
			this.setState(51);

			if (this.fightActive)
			{
				this.autoWin = false;
				this.fightActive = false;
				this.startJump(this.jumpTarget);
				this.advance();
			}
		}

	}

	/**
	 * Moves the script to its next line and records that line in missionState[jumpTarget], so a
	 * saved game resumes there. On the last line it marks the mission finished instead.
	 */
	public void advance()
	{
		if (this.isMissionComplete())
		{
			this.scriptState = 3;
		}
		else
		{
			this.clearScript(false);
			++this.lineIndex;
			this.scriptState = 1;
			this.missionState[this.jumpTarget] = this.lineIndex;
		}
	}


	/**
	 * Draws the frame. States 51 and 52 show plain black. State 4 draws only the dialog. Other
	 * states draw every layer in index order, except fight state 30, which paintGame draws itself,
	 * and then paintGame adds its overlays.
	 */
	protected final void paint(Graphics g)
	{
		if (state != 51 && state != 52)
		{
			if (!this.paintMainScreen(g))
			{
				if (state == 4)
				{
					try
					{
						if (this.dialog != null)
						{
							this.dialog.paintMenu(g);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					return;
				}

				if (state != 30 && state != 51 && state != 52 && this.layers != null)
				{
					BaseScreen layer;

					for (int index = 0; index < this.layers.size(); ++index)
					{
						layer = this.layers.findLayer(index, false);

						if (layer != null)
						{
							layer.draw(g);
						}
					}
				}
			}

			try
			{
				this.paintGame(g);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return;
		}

		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
	}


	/**
	 * Game loop. Each pass runs one tick under lock by state (0 intro, 1 splash, 2 and up game),
	 * increments introStep, repaints synchronously, and updates the layers. It then sleeps out the
	 * rest of 100 ms, or only yields when the tick took longer. Exceptions are printed and the
	 * loop continues.
	 */
	public final void run()
	{
		Thread current = Thread.currentThread();

		while (current == this.gameThread)
		{
			try
			{
				long startTime = System.currentTimeMillis(), endTime;
				synchronized (this.lock)
				{
					if (this.getState() == 0)
					{
						this.updateIntro();
					}
					else if (this.getState() == 1)
					{
						this.runSplash();
					}
					else if (this.getState() >= 2)
					{
						// tickIdle's result is not used here; the call only advances the hold
						// count.
						this.tickIdle();
						this.updateGame();
					}

					++this.introStep;
				}

				this.repaint();
				this.serviceRepaints();

				synchronized (this.lock)
				{
					if (this.layers != null)
					{
						this.layers.update();
					}
				}

				endTime = System.currentTimeMillis();
				int elapsed = (int) (endTime - startTime);

				if (elapsed < 100)
				{
					synchronized (this)
					{
						this.wait(100 - elapsed);
					}
				}
				else
				{
					Thread.yield();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads back the player block in the layout saveState writes, from readPos.
	 */
	private void restoreStats(byte[] data)
	{
		this.player.level = this.readInt(data);
		this.player.attackStat = this.readInt(data);
		this.player.defenseStat = this.readInt(data);
		this.player.attackPower = this.readInt(data);
		this.player.hp = this.readInt(data);
		this.player.gold = this.readInt(data);
		this.player.mana = this.readInt(data);
		this.player.statusFlags = this.readInt(data);

		int index;

		for (index = 0; index < this.player.cooldowns.length; ++index)
		{
			this.player.cooldowns[index] = this.readInt(data);
		}

		for (index = 0; index < this.player.slotIds.length; ++index)
		{
			this.player.slotIds[index] = this.readInt(data);
		}

		for (index = 0; index < this.player.items.length; ++index)
		{
			this.player.items[index] = this.readInt(data);
		}

		for (index = 0; index < this.player.equips.length; ++index)
		{
			this.player.equips[index] = this.readInt(data);
		}

		for (index = 0; index < this.player.buffs.length; ++index)
		{
			this.player.buffs[index] = this.readInt(data);
		}

		for (index = 0; index < this.player.troops.length; ++index)
		{
			this.player.troops[index].level = this.readInt(data);

			if (this.readInt(data) == 1)
			{
				this.player.troops[index].recruited = true;
			}
		}

	}

	/**
	 * Tries one player move. On success the view scrolls when canStep allows it at either the new
	 * or the old position, and a finished step onto a route cell starts the map change (state 24).
	 * A result from -51 to -72 means the player bumped the NPC whose unitType is the negated
	 * result. -1000000 outside a fight starts state 5.
	 */
	private void handleAction(int key)
	{
		int oldX = this.player.posX;
		int oldTop = this.player.getTopY();
		int result = this.player.tryMove(key, -1);

		if (result == 0)
		{
			int direction = key;

			if (key == 50)
			{
				direction = -1;
			}
			else if (key == 52)
			{
				direction = -3;
			}
			else if (key == 54)
			{
				direction = -4;
			}
			else if (key == 56)
			{
				direction = -2;
			}

			if (this.canStep(this.player.posX, this.player.getTopY(), direction) || this.canStep(oldX, oldTop, direction))
			{
				this.scene.handleInput(4, this.getGameAction(direction));
			}

			if (this.player.frame == 0 && this.canMove())
			{
				this.setState(24);
			}
		}
		else
		{
			if (result <= -51 && result >= -72)
			{
				for (int index = 0; index < this.actors.length; ++index)
				{
					if (this.actors[index] != null && this.actors[index].unitType == -result)
					{
						this.selectedIndex = index;
					}
				}

				int slot;

				// Queues the NPC's first listed mission that is not complete and whose previous
				// mission is. If none qualifies, the loop runs to the end, and that end index is
				// the signal below to use a canned line.
				for (slot = 0; slot < this.actors[this.selectedIndex].slotIds.length; slot++)
				{
					int mission = this.actors[this.selectedIndex].slotIds[slot];

					if (mission > 0 && (this.missionState[mission] < 100 && this.missionState[mission - 1] == 100))
					{
						this.startJump(mission);
						break;
					}
				}

				// NPC 71 opens the shop dialog instead of talking.
				if (result == -71)
				{
					if (this.dialog == null)
					{
						this.dialog = new MenuScreen(this.player, "\u4e70\u5356", this.actorImage, this.itemIconImage, this.interfaceImage);
					}

					this.showDialog();
					this.setState(4);
					return;
				}

				if (slot == this.actors[this.selectedIndex].slotIds.length)
				{
					String text = "";
					int speaker = 0;

					if (result == -51)
					{
						if (this.missionState[8] == 100)
						{
							text = this.messages[0];
						}
						else
						{
							text = this.messages[13];
						}

						speaker = 1;
					}
					else if (result == -54)
					{
						text = this.messages[1];
						speaker = 2;
					}
					else if (result == -59)
					{
						text = this.messages[11];
						speaker = 17;
					}

					if (this.dialog == null)
					{
						this.dialog = new MenuScreen(this.player, "\u4ea4\u8c08", this.actorImage, this.itemIconImage, this.interfaceImage);
					}

					this.showDialog();
					// The portrait column is 15 * (type - 51): NPC 54 uses column 45 with
					// messages[1] and speaker 2.
					this.dialog.showDialog(text + "\n", this.npcImage, 15 * (Math.abs(result) - 51), 0, speaker);
					this.setState(4);
				}

				return;
			}

			if (result == -1000000 && !inFight)
			{
				this.setState(5);
			}
		}
	}

	/**
	 * Puts back the pose saved by savePlayerPos when the 剑术 screen closes.
	 */
	private void restorePlayer()
	{
		this.player.frame = this.savedBf;
		this.player.posX = this.savedX;
		this.player.posY = this.savedY;
		this.player.lastDir = this.savedFacing;
	}

	private void savePlayerPos()
	{
		this.savedBf = this.player.frame;
		this.savedX = this.player.posX;
		this.savedY = this.player.posY;
		this.savedFacing = this.player.lastDir;
	}

	/**
	 * Replaces any current music with track + ".mid" as MIDI at volume 90 and starts it.
	 * updateGame restarts it each time it falls back to PREFETCHED.
	 */
	private void playMusic(int track)
	{
		if (this.music != null)
		{
			this.music.release();
			this.music = null;
		}

		if (this.music == null)
		{
			this.music = new SoundPlayer(track + ".mid", "audio/midi");
			this.music.volume = 90;
			this.music.paused = true;
		}

		this.music.play();
	}


	/**
	 * Helper created when the sync screen opens. Its run resumes the open dialog when
	 * MenuScreen.tickCount is 0, and start runs that on a new thread.
	 */
	public class Actor implements Runnable
	{
		int delay = 0;
		public Battle battle;
		public Thread thread;

		Actor(Battle battle)
		{
			this.battle = battle;
		}

		public void run()
		{
			if (MenuScreen.tickCount == 0)
			{
				this.battle.dialog.onResume();
			}

		}

		public void start()
		{
			try
			{
				(new Thread(this)).start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}
}
