import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import app.ui.core.BaseScreen;
import app.ui.core.ScreenListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUnit extends BaseScreen implements ScreenListener {
	 /**
	  * Shared by every unit; each constructor overwrites it with its own mapScreen, and all screen
	  * positions subtract map.selectedIndex and map.scrollY from it.
	  */
	 public static MapScreen map=null;
	 /**
	  * Tick counters for the timed status bits 0, 1 and 2; useItem sets a bit and zeroes its
	  * counter, and update clears the bit after 100, 100 and 80 ticks.
	  */
	 private int shieldTimer, hasteTimer, rageTimer;
	 /**
	  * Ticks since the last hit; update clears status bit 6 once it reaches 5, and drawShield
	  * picks its cell from it while it is below 3.
	  */
	 public int hitCounter;
	 /**
	  * Set by calcDamage when a card chains on the previous one and consumed by the next
	  * attackUnit, which marks that damage number in damageMask.
	  */
	 private boolean criticalFlag;
	 /**
	  * 0 down, 1 up, 2 right, 3 left, as set by tryMove; updateDraw picks the player's walking
	  * cells from it.
	  */
	 public int facing;
	 /**
	  * One (row, col) sheet cell per formation frame, built by buildFrames; null means it must be
	  * rebuilt, and it is dropped when playback ends or a hit interrupts it.
	  */
	 public int[][] path;
	 /**
	  * Sheet row heights with a leading 0: row r starts at the sum of entries 0..r and is entry r
	  * + 1 high, so row 1 starts at 63 and is 47 high.
	  */
	 private final int[] rowHeights;
	 /**
	  * Per sheet row, the column widths with the same leading 0, so row 0 column 2 starts at 0 +
	  * 25 + 31 = 56 and is 37 wide.
	  */
	 private final int[][] colWidths;
	 /**
	  * For each sheet cell [row][col], gives the swordImage cell [m, n] that drawPiece lays over
	  * it. -1 skips the overlay.
	  */
	 private static final int[][][] pieceCells = {
			 {{1, 1}, {0, 0}, {0, 1}, {1, 1}, {0, 2}, {0, 0}, {1, 3}},
			 {{2, 2}, {0, 2}, {1, 2}, {2, 3}, {0, 4}, {0, 4}},
			 {{3, 1}, {3, 1}, {3, 1}, {-1, -1}, {2, 3}, {0, 3}},
			 {{0, 0}, {0, 2}, {0, 5}, {0, 0}, {0, 0}},
			 {{0, 4}, {0, 0}, {0, 0}, {0, 4}, {2, 2}, {2, 2}},
			 {{1, 0}, {2, 0}, {2, 1}, {3, 0}, {2, 3}}};
	 /**
	  * Pixel offset of that overlay, indexed like pieceCells.
	  */
	 private static final int[][][] pieceShifts = {
			 {{-36, -48}, {10, -57}, {2, -1}, {-10, -34}, {4, -37}, {14, -32}, {6, -30}},
			 {{-13, -17}, {5, -35}, {-13, -29}, {40, -17}, {-11, -29}, {2, -39}},
			 {{33, -24}, {57, -21}, {9, -31}, {0, 0}, {17, -25}, {-20, -18}},
			 {{6, -30}, {42, -23}, {23, -21}, {11, -35}, {7, -25}},
			 {{-15, -14}, {16, -21}, {14, -26}, {-14, -13}, {-17, -12}, {-17, -12}},
			 {{35, 0}, {34, 8}, {-10, 5}, {4, -15}, {32, -6}}};
	 /**
	  * pieceRowHeights and pieceColWidths use the same leading-zero scheme for cells of
	  * battle.swordImage.
	  */
	 private static final int[] pieceRowHeights = {0, 31, 20, 18, 11};
	 /**
	  * Worked through drawPiece for sheet cell (0, 0): pieceCells gives (1, 1), so the overlay
	  * starts at x 36 and y 31 in swordImage and is 36 wide and 20 high.
	  */
	 private static final int[][] pieceColWidths = {{0, 11, 25, 25, 25, 25, 25}, {0, 36, 36, 28, 36}, {0, 36, 34, 34, 35}, {0, 31, 36}};
	 /**
	  * One row per card id; entry k is the effect for frame k + 2 of that card, so each row's
	  * length sets how many frames show an effect.
	  */
	 private static final int[][] effectCells = {{0, 262146}, {196611, 196611, 327685}, {0, 131074, 196610, 131075}, {0, 65540}, {0, 65538, 0},
			 {0, 0, 0, 0, 0}, {0, 0, 0, 131074, 131074}, {0, 65537, 262145}, {65539, 196612},
			 {262146, 196609, 131073}, {65539, 196612, 327684}, {0, 65539, 196612, 0}, {0, 65539, 196612, 0},
			 {0, 65539, 196612}, {0, 0, 0, 0}, {0, 65539, 196612}, {0, 65539, 196612, 0}, {196609, 131073},
			 {0, 65539, 196612}, {0, 0, 0, 0}, {0}, new int[0]};
	 /**
	  * Added to the effect's x; indexed like effectCells.
	  */
	 private static final int[][] effectDX = {{0, 8}, {56, 42, 27}, {0, 28, 49, 69}, {0, 34}, {0, 25, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 28, 28},
			 {0, 2, 0}, {42, 30}, {-10, 54, 60}, {38, 28, 42}, {0, 20, 18, 0}, {0, 48, 41, 0}, {0, 40, 33},
			 {0, 0, 0, 0}, {0, 41, 30}, {0, 48, 41, 0}, {64, 67}, {0, 43, 36}, {0, 0, 0, 0}, {0}, new int[0]};
	 /**
	  * Subtracted from the effect's y, so a positive value lifts the effect; indexed like
	  * effectCells.
	  */
	 private static final int[][] effectDY = {{0, -14}, {2, 2, 9}, {0, 14, -3, 15}, {0, -17}, {0, -26, 0}, {0, 0, 0, 0, 0},
			 {0, 0, 0, 25, 25}, {0, 25, -15}, {-30, -11}, {-10, 10, 25}, {-9, 10, 13}, {0, -53, -33, 0},
			 {0, -22, -8, 0}, {0, -5, 10}, {0, 0, 0, 0}, {0, -14, 6}, {0, -24, -8, 0}, {-3, 16}, {0, -5, 15},
			 {0, 0, 0, 0}, {0}, new int[0]};
	 private static final int[] effectRowHeights = {0, 18, 61, 42, 24, 56};
  	 /**
  	  * effectRowHeights and effectColWidths use the same leading-zero scheme for cells of
  	  * battle.swordShadowImage. Row 4 is used by drawShield.
  	  */
  	 private static final int[][] effectColWidths = {{0, 72, 50, 20, 41}, {0, 61, 48, 74}, {0, 44, 62, 31, 46}, {0, 88, 85},
  			 {0, 44, 44, 44, 24, 27}};
  	
	 
	 /**
	  * posX is the map x of the unit's left edge; slotStart is the first slotIds index of the five
	  * cards the player plays.
	  */
	 public int posX,slotStart;
	 /**
	  * Last direction code: -1 up, -2 down, -3 left, -4 right (50, 52, 54, 56 are the same moves
	  * from other keys); a change of direction costs one refused step in findTroopSlot.
	  */
	 protected int lastDir;
	
	 
     /**
      * Battle results are appended here by gainExperience and settleSpoils.
      */
     public String logText = "";
     public int[] cooldowns;
     /**
      * Counts chained steps in calcDamage where the slotIds / 4 value rises by one; attackUnit
      * boosts the fifth card of a group when it is 4 and then resets it, and any hit taken resets
      * it too.
      */
     private int comboCount;
     // level and the stats keep their value in the upper 16 bits and the gathered experience in the lower 16 bits
     public int targetId,state,hp,attackPower,level,attackStat,defenseStat,mana,statusFlags;
	 /**
	  * Fifteen card slots in three groups of five, -1 meaning empty; a card id indexes frameSlots,
	  * animFrames, effectCells and cardReach.
	  */
	 public int  gold,slotIds[]={-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	 /**
	  * Index of the card slot or monster animation that castSkill fired last.
	  */
	 public int selectedSlot=-1;
	 /**
	  * items entries pack id << 16 | count and stay packed at the front, with 0 as empty; equips
	  * entries keep an item id in their upper half.
	  */
	 public int[] items,equips,buffs;
	 /**
	  * dropX is the screen x of a monster's thrown object, set when drawMoving ends a drop
	  * animation and set to -10 once castSkill lands it; poisonType is matched against the troop
	  * types in attackTarget.
	  */
	 public int dropX,poisonType,lastDropX;
	 /**
	  * When set, drawMoving plays the single drop animation and does not move the monster
	  * sideways.
	  */
	 public boolean dropPending;
	 private Battle battle;
	 /**
	  * 0 is the player, 1 to 6 are battle monsters that index cellEdges, frameDX, monsterAnims and
	  * monsterMoves by unitType - 1, and 50 and above are map characters drawn by updateDraw and
	  * drawName.
	  */
	 protected int unitType;
     /**
      * posY is the unit's bottom pixel row (getTopY subtracts 19); flashTimer runs the level-up
      * ring from 17 to 24; activeTroop indexes troops.
      */
     public int  activeTroop,flashTimer,stepCount,posY;
	 /**
	  * Effect atlas read by drawBattleEffect through its dxs and dys tables; drawFlag reads the
	  * player's copy.
	  */
	 public Image spriteImage=null;
	 /**
	  * Only the player gets these, so code that reaches troops on a monster relies on its caller.
	  */
	 public SoundPlayer[] troops;
	 /**
	  * Body atlas: the player's cells are laid out by rowHeights and colWidths, a monster's by
	  * cellEdges in one 60-pixel row.
	  */
	 public Image sheet = null;
	 
	 /**
	  * Per-frame movement for the path frames, taken from animFrames minus 30 and then clamped by
	  * calcMove.
	  */
	 public int[] offsetX,offsetY;
	 
	 public static final int FORMATION_MODE = 4;
    public static final int SKILL_MODE = 4;
    /**
     * Per monster type, how far left of posX each cellEdges cell is drawn so cells of different
     * widths stay in line.
     */
    private final int[][] frameDX;
    /**
     * Per card id, the sheet cells the card plays in order; the number of pairs is the card's
     * frame count used by buildFrames, castSkill and drawSlotBlock.
     */
    private final int[][][] frameSlots;
    /**
     * The monster animations drawMoving plays in sequence; null makes it pick new ones.
     */
    int[] activeSlots;
    /**
     * frame is the shared animation and step counter; bit i of damageMask flags damageNumbers[i]
     * as a chained hit, drawn with the second digit set.
     */
    public int frame,damageMask;
    int drawLayer;
    int[] frameData;
    /**
     * Five floating numbers, each damage << 16 | rise in pixels, or -1 when free.
     */
    public int[] damageNumbers;
    /**
     * Width 16 and height 20 of a unit on the map.
     */
    private static final int[] spriteSize={16,20};
    public static final Random random = new Random();
    
	 public static final int[] expTable={  
			    0, 37, 68,  109,  184,  229,  298,  391,  438,  509,  541,  593, 662, 722, 776, 823,  854,  883
	 };
	 /**
	  * Indexed by card id: how far to the right of the player an enemy may stand and still be hit
	  * when castSkill fires that card.
	  */
	 public static final int[] cardReach = {75, 90, 105, 75, 75, 75, 85, 90, 60, 90, 60, 55, 80, 60, 65, 65, 80, 100, 80, 90, 80, 80, 80, 80,
			 80};
	 /**
	  * Per card and frame, (dx + 30) << 16 | (dy + 30): 1966110 unpacks to (0, 0) and 2949150 to
	  * (15, 0), so card 0 steps 15 pixels right on its third frame.
	  */
	 public static final int[][] animFrames = {{1966110, 1966110, 2949150, 1966110}, {1966110, 2162718, 1966110, 2490398, 1966110},
			 {1966110, 1966110, 1310750, 2621470, 1966110, 1966110}, {1966110, 1966110, 4325406, 1376286},
			 {1966110, 1966110, 2293790, 3604510, 2555934},
			 {1966110, 1966110, 1900546, 1966095, 3014694, 3932206, 2621489},
			 {1966110, 1966110, 1376281, 1966100, 2424847, 4587555, 2424887},
			 {1966110, 1966110, 1966110, 1966110, 1966110}, {1966110, 1966110, 1966110, 1966110},
			 {1966110, 1310750, 3145758, 1966110, 1966110}, {1966110, 1310750, 3145758, 1966110, 1966110},
			 {1966110, 1966110, 2424839, 4128817, 1966110, 983074},
			 {1966110, 1966110, 2424839, 3604513, 1966110, 1966130}, {1966110, 1835038, 2621470, 1966110, 1966110},
			 {1966110, 1310750, 3735582, 131102, 2162719, 1966109}, {1966110, 1966110, 3211294, 1835038, 1966110},
			 {1966110, 1966110, 3211294, 2752526, 1966110, 1638446}, {1966110, 1966110, 1966110, 1966110},
			 {1966110, 1966110, 3014686, 2818078, 1966110}, {1966110, 1966110, 3014686, 3211294, 1966110, 1966110},
			 {1966110, 1966110, 1966110}, {1966110, 1966110, 3014686}};
	 /**
	  * Per monster type, three animations of cellEdges cell indices: 0 and 1 are what drawMoving
	  * picks from, 2 is the idle pair drawSprites alternates.
	  */
	 public static final int[][][] monsterAnims = {{{0, 2}, {0, 3, 4, 5}, {0, 1}}, {{0, 2, 2, 3}, {0, 4, 4, 5, 5}, {0, 1}},
			 {{0, 2, 3}, {0, 4, 5}, {0, 1}}, {{0, 2, 3}, {0, 4, 5}, {0, 1}}, {{0, 2, 3}, {0, 4, 5}, {0, 1}},
			 {{0, 2, 3}, {0, 4, 5}, {0, 1}}};
	 /**
	  * Indexed by the monster animation that fired; every entry is 65.
	  */
	 public static final int[] attackRange = {65, 65, 65, 65};
	 /**
	  * Running x positions: cell i spans cellEdges[t][i] to cellEdges[t][i
	  * + 1]. For type 1, cell 2 runs from 56 to 124, so it is 68 pixels wide. The row is picked by
	  * unitType - 1.
	  */
	 public static final int[][] cellEdges = {{0, 31, 56, 124, 161, 220, 301}, {0, 52, 105, 158, 238, 290, 321},
			 {0, 51, 102, 165, 249, 314, 365}, {0, 39, 71, 115, 187, 228, 281}, {0, 37, 70, 100, 177, 225, 306},
			 {0, 34, 60, 121, 167, 211, 294}};
	 /**
	  * Per monster type and animation, (dx, dy) pairs read two entries at a time by drawMoving.
	  */
	 public static final int[][][] monsterMoves = {{{0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}},
			 {{0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, -4, 0}},
			 {{0, 0, -4, 0, 0, 0, -4, 0}, {0, 0, -4, 0, 0, 0, -4, 0, 0, 0}, {0, 0, -4, 0}},
			 {{0, 0, -4, 0, -4, 0}, {0, 0, -4, 0, -4, 0}, {0, 0, -4, 0}},
			 {{0, 0, -4, 0, -4, 0}, {0, 0, -4, 0, -4, 0}, {0, 0, -4, 0}},
			 {{0, 0, 11, 0, -47, 0}, {0, 0, -10, 0, -38, 0}, {0, 0, 1, 0}},
			 {{0, 0, -4, 0, -4, 0}, {0, 0, -4, 0, -4, 0}, {0, 0, -4, 0}}};
	 
	 /**
	  * reset must run last because it fills hp from getMaxHp and, for the player, builds troops
	  * and items.
	  */
	 public BattleUnit(int unitType, int layerId, MapScreen mapScreen, Image image, boolean isPlayer, int startLevel, Battle battle)
	  {
	    // The BaseScreen name is "SP_" followed by the unit type; 176 by 208 matches the screen
	    // size used elsewhere in this class.
	    super(new StringBuffer().append("SP_").append(unitType).toString(), 3, "SP", 176, 208, layerId, false);
	    this.damageNumbers = new int[]{-1, -1, -1, -1, -1};
	    this.cooldowns = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	    this.frameDX = new int[][]{{16, 12, 52, 20, 37, 56}, {26, 26, 26, 56, 31, 11}, {33, 33, 35, 61, 28, 30},
	    		{20, 22, 22, 31, 27, 54}, {23, 21, 18, 51, 22, 53}, {18, 13, 36, 19, 29, 60}};
	    this.colWidths = new int[][]{{0, 25, 31, 37, 37, 24, 25, 31}, {0, 34, 31, 28, 42, 32, 49}, {0, 38, 57, 33, 32, 29, 34},
	    		{0, 49, 46, 54, 28, 54}, {0, 27, 25, 41, 35, 44, 44}, {0, 45, 51, 45, 45, 33}};
	    this.rowHeights = new int[]{0, 63, 47, 46, 45, 36, 35};
	    this.frameSlots = new int[][][]{{{0, 2}, {1, 1}, {1, 2}, {1, 3}}, {{0, 2}, {2, 2}, {2, 0}, {2, 1}, {2, 1}},
	    		{{0, 2}, {1, 1}, {0, 3}, {5, 0}, {5, 0}, {5, 0}}, {{0, 2}, {1, 1}, {2, 3}, {1, 3}},
	    		{{0, 2}, {1, 1}, {1, 0}, {1, 3}, {2, 3}}, {{0, 2}, {1, 1}, {2, 4}, {2, 4}, {5, 1}, {5, 1}, {0, 2}},
	    		{{0, 2}, {1, 1}, {0, 0}, {2, 5}, {5, 0}, {5, 0}, {5, 0}}, {{0, 2}, {1, 1}, {0, 3}, {5, 2}, {5, 2}},
	    		{{0, 2}, {4, 0}, {4, 5}, {4, 5}}, {{0, 2}, {4, 0}, {5, 4}, {5, 4}, {5, 4}},
	    		{{0, 2}, {4, 0}, {5, 3}, {5, 3}, {5, 3}}, {{0, 2}, {1, 1}, {2, 4}, {0, 6}, {0, 6}, {0, 2}},
	    		{{0, 2}, {1, 1}, {2, 4}, {3, 2}, {3, 2}, {0, 2}}, {{0, 2}, {1, 1}, {1, 4}, {3, 0}, {3, 0}},
	    		{{0, 2}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}}, {{0, 2}, {1, 1}, {0, 5}, {1, 5}, {1, 5}},
	    		{{0, 2}, {1, 1}, {0, 5}, {3, 2}, {3, 2}, {0, 2}}, {{0, 2}, {1, 1}, {3, 1}, {3, 1}},
	    		{{0, 2}, {1, 1}, {3, 3}, {3, 4}, {3, 4}}, {{0, 2}, {1, 1}, {3, 3}, {1, 3}, {1, 3}, {1, 3}},
	    		{{0, 2}, {1, 1}, {0, 1}}, {{1, 1}, {0, 4}}};
	    this.battle = battle;
	    this.unitType = unitType;
	    map = mapScreen;
	    this.currentImage = image;
	    // Starts at x 0 and bottom row 31, the last pixel row of tile row 1.
	    this.posX = ((0 >> 4) * 16);
	    this.posY = (2 * 16 - 1);
	    // -2 keeps the walking characters in updateDraw on their fixed cell until they move in
	    // another direction.
	    this.lastDir = -2;
	    this.facing = 0;
	    reset(startLevel, isPlayer);
	  }
	 /**
	  * Resolves one card hit and returns the damage dealt, at least 1. The roll comes from
	  * calcDamage less the target's getDamageReduction, then bonuses and cuts are applied in order
	  * before hp, the damage number and death are updated.
	  */
	 public int attackUnit(BattleUnit target, int attackerType, int cardSlot){
		 int dam=calcDamage(this.slotIds[cardSlot], target.getDamageReduction(target.unitType), attackerType, cardSlot);
		 // Only the fifth card of a group (slot 4, 9 or 14) gets the combo bonus: with comboCount
		 // 4 and card id 6, damage rises by 110 + 2 * 5 = 120 %.
		 if (cardSlot % 5 == 4)
			 {
			      if (this.comboCount == 4) {
			       dam = dam * (110 + this.slotIds[cardSlot] % 4 * 5) / 100;
			      }
			      
			     this.comboCount = 0;
		    }
		
		 // Attacker status bit 5 cuts 20 %: 50 becomes 40.
		 dam=dam*(100-(((this.statusFlags>>5)&1)*20))/100;
		 
		 // Monsters lose 5 % per level the target is above them, 80 % once the gap passes 16: a
		 // gap of 3 turns 40 into 34.
		 if (attackerType > 0){
			 int dif=(target.level>>16) - (this.level>>16);
			 dam = 
			 dam * (100 - (dif > 0 ? dif > 16 ? 80 : dif * 5 : 0)) / 100;
			 }
			 
		 // A monster target with attackStat 4 takes no damage here, though it still takes the
		 // minimum of 1 below.
		 if (target.unitType > 0){
			 dam =  target.attackStat == 4 ? 0 : dam;
		}else{
			 // Against the player the attacker's attackStat picks a status bit to set, 1 << (2 +
			 // attackStat), and only when random.nextInt() % 4 is 0; attackStat 1 sets bit 3,
			 // which restarts the stun timer read in update.
			 if (this.attackStat > 0 && random.nextInt() % 4 << 1 >>> 1 == 0) {
			     target.statusFlags |= 1 << 
			       2 + this.attackStat;
			     if (((target.statusFlags & 0x8) == 8) && (target.unitType == 0)) {
			       Battle.lastActTime = System.currentTimeMillis();
			     }
			    }
		}
		    
		  // Zero and negative results become 1, so every hit costs at least one hp.
		  int finalDam = dam > 0 ? dam : 1;
		  target.hp -= finalDam;
		  if (target.hp < 0) {
		    target.hp = 0;
		  }
		  
		  // The damage number starts at rise 0; paintMenu and update animate it from the lower
		  // half.
		  int slot = findFreeSlot(target);
		  target.damageNumbers[slot] = (finalDam << 16);
		  if (this.criticalFlag) {
		    target.damageMask |= 1 << slot;
		    this.criticalFlag = false;
		  }
		  
		  target.comboCount = 0;
		  // A lethal hit looks for equip 212: the first one found restores full hp and is used up.
		  // i is left at 3 only when equips is null or none of its three slots holds 212, and then
		  // the target dies.
		  if ((target.hp <= 0) && (target.state > -1))
		  {
		     int i = 3;
		     if (target.equips != null) {
		   	      for (i = 0; i < target.equips.length; i++)
		   	       if (target.equips[i] >> 16 == 212) {
		   	        target.hp = target.getMaxHp(target.unitType);
		   	        target.equips[i] = 0;
		   	        break;
		   	      }
		     }
		     if (i == 3) {
		   	      target.state = -1;
		   	    }
		    
		  }
		  
		 return finalDam;
	 }
	 public int calcDamage(int cardId, int reduction, int attackerType, int cardSlot)
	  {
	    int chainBonus=0;
	    int damage = rollDamage(cardId, -1, attackerType, 0);
	    if (cardSlot >= 0) {
	      // The first card of each group (index % 5 == 0) gets no chain bonus, which also keeps
	      // cardSlot - 1 inside its group.
	      if (cardSlot % 5 > 0) {
	        // Compares this card with the one before it in the same group of five, using slotIds %
	        // 4 and slotIds / 4. With previous id 4 and this id 10, the % 4 step is 2, giving 15 +
	        // (4 - 2) * 10 = 35. The / 4 step is 1, adding 20, so chainBonus = 55 and the roll
	        // rises by 55 % before reduction is subtracted.
	        int step = this.slotIds[cardSlot] % 4 - this.slotIds[cardSlot - 1] % 4;
	        if (step > 1) {
	          chainBonus += (step - 1) * 15;
	        }
	        if (step > 0){ 
	          chainBonus += (4 - this.slotIds[cardSlot] % 4) * 10;
	          this.criticalFlag = true;
	        }
	        if ((this.slotIds[cardSlot] / 4 - this.slotIds[cardSlot - 1] / 4 == 1) || ((this.slotIds[cardSlot] / 4 == 0) && (this.slotIds[cardSlot - 1] / 4 == 4)))
	           {
	          chainBonus += 20;
	          this.criticalFlag = true;
	          this.comboCount += 1;
	        } 
	      }
	    } 
	    // reduction is subtracted after scaling, so the result can be 0 or negative. attackUnit
	    // raises it to at least 1.
	    damage=(damage * (100 + chainBonus) / 100-reduction);
	   
	    return damage;
	   
	  }
	 /**
	  * Draws the player's state-3 special: a growing burst from spriteImage, then from frame 4 the
	  * effect chosen by active troop and mana, then the standing body cell on top. update ends the
	  * state after frame 50.
	  */
	 private void drawBattleEffect(Graphics g, Battle battle) {

	    // Screen position of the player; the y is 65 below posY, the reference line the effect and
	    // body cell hang from.
	    int curXs = this.posX - map.selectedIndex;
	    int curYs = this.posY + 65 - map.scrollY;
	    
	    int widths = 82;
	    int heights = 42;

	    // Top-left corners of 27 spriteImage cells; entry n of dxs pairs with entry n of dys, and
	    // each draw subtracts them so the clipped window shows that cell.
	    int[] dxs = { 0, 14, 28, 42, 56, 70, 
	      0, 14, 28, 42, 56, 70, 
	      0, 16, 32, 48, 64, 80, 
	      0, 18, 36, 84, 109, 134, 
	      0, 32, 64 };

	    int[] dys = { 0, 0, 0, 0, 0, 0, 
	      14, 14, 14, 14, 14, 14, 
	      30, 30, 30, 30, 30, 30, 
	      48, 48, 48, 0, 0, 0, 
	      89, 89, 89 };

	    int curX = curXs + 15;
	    // The burst clip grows over frames 0 to 2: frame 2 gives 54 by 30 around the centre, after
	    // which it is 82 by 42.
	    if (this.frame < 3) {
	      g.setClip(curX - 27 * this.frame / 2, curYs - 15 * this.frame / 2, 27 * this.frame, 15 * this.frame);
	    }
	    else
	      g.setClip(curX - widths / 2, curYs - heights / 2, widths, heights);

	    g.drawImage(this.spriteImage, curX - widths / 2 - dxs[20], curYs - heights / 2 - dys[20], Graphics.TOP | Graphics.LEFT);

	    // Four sparks at the clip's corners, 54 pixels apart across and 26 down, alternating cells
	    // 6 and 7 each frame.
	    if (this.frame > 3) {
	      for (int i = 0; i < 2; i++) {
	        for (int j = 0; j < 2; j++) {
	          g.setClip(curX - widths / 2 + 6 + 54 * j, curYs - heights / 2 - 3 + 26 * i, 14, 13);
	          g.drawImage(this.spriteImage, curX - widths / 2 - dxs[(6 + this.frame % 2)] + 6 + 54 * j, curYs - heights / 2 - 3 + 26 * i - dys[(6 + this.frame % 2)], Graphics.TOP | Graphics.LEFT);
	        }

	      }

	    }

	    if (this.frame > 3) {
	      int[] tx = { 1, 3, 5, 7, 9, 2, 4, 6, 8, 9, 2, 4, 3, 5, 8, 4, 1, 9, 7, 6 };

	      int[] ty = { 1, 3, 4, 7, 8, 9, 12, 13, 15, 16, 17, 18, 19, 20, 22, 23, 25, 26, 28, 31, 32 };

	      // the skill effect depends on the active troop and the mana tier
	      int daZhao = this.activeTroop * 3 + this.mana / 200 - 1;

	      int a = curXs;
	      int k = curYs - 30;
	      
	      // activeTroop 1 with mana 450 gives 3 + 2 - 1 = 4; troop 0 with mana under 200 gives -1,
	      // which reaches the default and draws nothing.
	      switch (daZhao) {
	      // Two columns enter from both screen edges, 4 pixels a frame on even frames: at frame 10
	      // they are at 40 and width - 40. Each column stacks cell 23 twice with cell 7 as a tip.
	      case 0:
	        if ((this.frame < 50) && (this.frame % 2 == 0)) {
	          for (int j = 0; j < 2; j++) {
		          int b = width * j - this.frame * 4 * (j * 2 - 1);
		          int c = curYs - 138;

				  g.setClip(b, c, 14, 73);
				  g.drawImage(this.spriteImage, b - dxs[23], c - dys[23], Graphics.TOP | Graphics.LEFT);
							
				  g.setClip(b, c + 54, 14, 73);
				  g.drawImage(this.spriteImage, b - dxs[23], c - dys[23] + 54, Graphics.TOP | Graphics.LEFT);
				  g.setClip(b, c + 54 + 67, 14, 14);
				  g.drawImage(this.spriteImage, b - dxs[(7)], c - dys[(7)] + 54 + 67, Graphics.TOP | Graphics.LEFT);
				}
	        }
	        
	        break;
	      // A column of cell 23 pieces first sinks 3 pixels a frame, from frame 7 rises 20 a
	      // frame, from frame 20 drops back 24 a frame at width - 63, and from frame 25 stays just
	      // above the ground.
	      case 1:
	        if (this.frame < 50) {
	          int b=k;
	          int c=0;
	          if (this.frame < 7) {
	            b += this.frame * 3;
	           } else if (this.frame < 20) { 
	            b -= (this.frame - 7) * 20 + 15;
	          }else if (this.frame < 25) {
	            b += (this.frame - 20) * 24 - 85;
	            a=width - 63;
	            c=1;
	          }
	          else
	          {
	            c=1;
	            b = curYs - 5;
	            a=width - 63;
	          }
	            
	        
	          for (int i = 0; i < 2; i++) {
	          	  	g.setClip(a + 3, b - 90 + i * 43-c*10, 14, 73);
					g.drawImage(this.spriteImage, a + 3 - dxs[23], b - 90 + i * 43-c*10 - dys[23], Graphics.TOP | Graphics.LEFT);
	          }
	          for (int i = 0; i < 3; i++) {
	          	g.setClip(a + i * 5, b - 73, 14, 73);
			    g.drawImage(this.spriteImage, a + i * 5 - dxs[23], b - 73 - dys[23], Graphics.TOP | Graphics.LEFT);
	          }
	          g.setClip(a - 20, b - 10-63*c, 73, 14);
			  g.drawImage(this.spriteImage, a - 20 - dxs[26], b - 10-63*c - dys[26], Graphics.TOP | Graphics.LEFT);
	          
			  // From frame 26 a half disc opens under it, (frame - 15) * 2 pixels across: 30 at
			  // frame 30.
			  if(frame>25){
			  	 g.setClip(a - (frame - 25) + 2,b - (frame - 25) + 8,(frame - 15)*2,(frame - 15)*2);
			  	 g.setColor(255);
			  	 g.fillArc(a - (frame - 25) + 2,b - (frame - 25) + 8,(frame - 15)*2,(frame - 15)*2,0,180);
			  	 g.setColor(16777215);
			  	 g.fillArc(a - (frame - 25) + 4,b - (frame - 25) + 10,(frame - 15)*2-4,(frame - 15)*2-4,0,180);	
			  }
	          
	          // On even frames after 25, two columns fall at random x steps of 5 from width - 83.
	          if ((this.frame > 25) && (this.frame % 2 == 0)) {
	            for (int j = 0; j < 2; j++) {
		        int b1 = width - 83 + Math.abs(random.nextInt() % 14) * 5;
		        int c1 = curYs - 148 + Math.abs(random.nextInt() % 10) * 2;

				g.setClip(b1, c1, 14, 73);
				g.drawImage(this.spriteImage, b1 - dxs[23], c1 - dys[23], Graphics.TOP | Graphics.LEFT);
							
				g.setClip(b1, c1 + 54, 14, 73);
				g.drawImage(this.spriteImage, b1 - dxs[23], c1 - dys[23] + 54, Graphics.TOP | Graphics.LEFT);
				g.setClip(b1, c1 + 54 + 67, 14, 14);
				g.drawImage(this.spriteImage, b1 - dxs[(7)], c1 - dys[(7)] + 54 + 67, Graphics.TOP | Graphics.LEFT);
	            }
	          }
	        }

	        break;
	      // A vertical beam of three nested rectangles, each 2 pixels inside the last, reaches
	      // from the top down to curYs; its width grows from 20 by 2 a frame to 40 at frame 10.
	      case 2:
	      	if (this.frame < 50) {
				int l = 20;
				a -= 10;
				if (this.frame < 10) {
					a -= this.frame;
					l += this.frame * 2;
				} else {
					a -= 10;
					l += 20;
				}
				g.setClip(0, 0, width, curYs);

				g.setColor(16750899);
				g.fillRect(a + 15, 0, l, curYs);

				g.setColor(16763904); 
				g.fillRect(a + 17, 0, l - 4, curYs);
				g.setColor(16777215); 
				g.fillRect(a + 19, 0, l - 8, curYs);

				// Five ground cells 7 pixels apart along the beam's base, alternating cells 6 and
				// 7.
				for (int j = 0; j < 5; j++) {
					int s = (this.frame % 2) + 6;

					g.setClip(a + j * 7 + 12, curYs - 12, 14, 14);
					g.drawImage(this.spriteImage, a + j * 7 + 12 - dxs[s], curYs - dys[s] - 12, Graphics.TOP | Graphics.LEFT);
				}

				// On even frames after 20, three columns fall at random x steps of 7 from 40.
				if ((this.frame > 20) && (this.frame % 2 == 0)) {
				for (int j = 0; j < 3; j++) {
				int b1 = 40 + j * 8 + Math.abs(random.nextInt() % 25) * 7;
				int c1 = curYs - 148 + Math.abs(random.nextInt() % 10) * 3;

				g.setClip(b1, c1, 14, 73);
				g.drawImage(this.spriteImage, b1 - dxs[23], c1 - dys[23], Graphics.TOP | Graphics.LEFT);
							
				g.setClip(b1, c1 + 54, 14, 73);
				g.drawImage(this.spriteImage, b1 - dxs[23], c1 - dys[23] + 54, Graphics.TOP | Graphics.LEFT);
				g.setClip(b1, c1 +54+67, 14, 14);
				g.drawImage(this.spriteImage, b1 - dxs[(7)], c1 - dys[(7)] + 54 + 67, Graphics.TOP | Graphics.LEFT);
				}
				}
			}

	        break;
	      
	        // Two stacks spread left and right 18 pixels every four frames, each up to frame % 6
	        // cells high at 15 pixels per level; the sixth level is a single centred cell instead
	        // of two.
	        case 3:
	        	    if (this.frame < 41) {
	        		    	int s = 18 + this.frame % 2;

	        		    	for (int j = 0; j < 2; j++) {
	        		    	  int b = curXs + this.frame / 4 * 18 * (j * 2 - 1);
	        		    		  for (int m = this.frame % 6; m >= 0; m--) {
		        		    			if (m != 5) {
			        		    			  for (int i = 0; i < 2; i++) {
		        		    						 g.setClip(b + i * 8, k - m * 15, 18, 32);
		        		    						  g.drawImage(this.spriteImage, b + i * 8 - dxs[s], k - m * 15 - dys[s], Graphics.TOP | Graphics.LEFT);
		        		    					}
			        		    			}else{
				        		    				 g.setClip(b + 4, k - m * 15, 18, 32);
	        		    		    			 g.drawImage(this.spriteImage, b + 4 - dxs[s], k - m * 15 - dys[s], Graphics.TOP | Graphics.LEFT);
	        		    					}
	        		    		  }
	        		    	}
	        	}
	        break;
	        case 4:
	        	  if (this.frame < 50) {
	        		   // From frame 27 to 44 a trail of frame % 27 pairs runs right, 15 pixels
	        		   // apart, with its first cell drawn alone.
	        		   if (this.frame >26 && this.frame   <  45) {
	        			   
	        		      for (int i = this.frame%27; i > 0; i--) {
	        		    	
	        		    	  if (i != this.frame%27) {
	        		    		  
			        		      for (int i2 = 0; i2 < 2; i2++) {
			        		           g.setClip(a+25 + i * 15 +this.frame%3*2, k-7+i2*8, 32, 18);
			        		           g.drawImage(this.spriteImage, a+25 + i * 15 +this.frame%3*2 - dxs[(24 + this.frame % 2)], k-7+i2*8 - dys[(24 + this.frame % 2)], Graphics.TOP | Graphics.LEFT);
	        		      		
	        		       		 }
	        		    	  }else{
	        		    		  g.setClip(a+25, k+0, 32, 18);
	        		    		  g.drawImage(this.spriteImage, a+25 - dxs[(24 + this.frame % 2)], k+0 - dys[(24 + this.frame % 2)], Graphics.TOP | Graphics.LEFT);
	        		    	  }
	        		    	
	        		    }
	        		}
	        		 // Four pieces start together: pieces 0 and 2 part vertically 4 pixels a
	        		 // frame, pieces 1 and 3 horizontally 3 a frame, reaching 40 and 30 at frame
	        		 // 10. From frame 15 to 25 pieces 0, 1 and 2 slide right, ending 18 or 54
	        		 // pixels over.
	        		 for (int i = 0; i < 4; i++) {
	        			  
	        			 int mx=curXs+10;
	        			 int my=curYs-40;
	        			 int px=14;
	        			 int pw=16;
	        			 int ph=16;
	        			
	        			 if(this.frame  < 10){
	        				 px =14;
	        			 }else{
	        				 px =18+this.frame%2;
		        			 pw =18;
		        			 ph =32;
	        			 }
	        			   if (i == 0 || i == 2){
	        					  if(this.frame  < 10){
	        						  my+=this.frame*4*(i-1);
	        					 }else{
	        						 
	        						 my+=40*(i-1);
	        					 }
	        				   if (this.frame>=15 && this.frame   <  25) {
	        					   my+=-(this.frame-15)*4*(i-1);
	        					   mx+=(this.frame-15)*2;
	        				   }else if(this.frame>=25){
	        					   my+=-36*(i-1);
	        					   mx+=18;
	        				   }
	        			   	}else{
	        			   		if(this.frame  < 10){
	        			   			mx+=this.frame*3*(i-2);
	        			   		}else{
	        							mx+=30*(i-2);
	        			   		}
	        			   		if (i == 1){
	        				   		if (this.frame>=15 && this.frame   <  25) {
	        				   			mx+=(this.frame-15)*6;
	        				   		}else  if(this.frame>=25){
	        				   			mx+=54;
	        				   		}
	        			   		}
	        			   	}
        			   g.setClip(mx, my, pw, ph);
        			    g.drawImage(this.spriteImage, mx - dxs[(px)], my - dys[(px)], Graphics.TOP | Graphics.LEFT);
	        		  }
	        	  }
	        break;
	        // Twenty cells fall from the tx and ty grid, 16 pixels a frame down and 4 across, each
	        // later cell starting 8 pixels further back; only those above curYs are drawn. Three
	        // random sparks a frame land on a 200 by 120 area.
	        case 5:
	        	 if (this.frame < 40) {
	        	    for (int j = 0; j < 20; j++) {
          	      	  int b0=0;
          	      	  int k0=0;
	        	      int s = 18 + this.frame % 2;
	        	      int b = tx[j]*12 + (this.frame - 10-j*2) * 4;
	        	      int k1 = -ty[j]*12 + (this.frame - 10) * 16;
	        	      if (k1 < curYs) {
	        	        g.setClip(b, k1, 18, 32);
	        	        g.drawImage(this.spriteImage, b - dxs[s], k1 - dys[s], Graphics.TOP | Graphics.LEFT);
	        	      }
	        	    }
	        	    
	        	    for (int j = 0; j < 3; j++) {
	        	        int b = 0 + Math.abs(random.nextInt() % 25) * 8;
	        	        int k1 = 0 + Math.abs(random.nextInt() % 15) * 8;
	        	        int i = this.frame % 2;

	        	        g.setClip(b, k1, 14, 14);
	        			g.drawImage(this.spriteImage, b - dxs[(i)], k1 - dys[(i)], Graphics.TOP | Graphics.LEFT);
	        	     
	        	    }
	        	}
	        break;
	        // Sixteen cells come down in a column: before frame 15 they scroll 8 pixels a frame,
	        // from 15 to 25 they hold, and after 25 those reaching curYs - 15 spread along the
	        // ground 10 pixels apart.
	        case 6:
	        	  if (this.frame < 50) {
	        		      for (int i = 16; i > 0; i--) {
	        		    	int b = curXs+40;
	        		    	int k0;
	        		    	if (this.frame<15){
	        		    		k0 = curYs+ i * 8 - this.frame * 8 - 15;
	        		    	}else if (this.frame>25){
	        		    		k0 = curYs+ i * 8 - 135+(this.frame - 25+(16-i)/2)*3;
	        		    			if(k0 < curYs - 15){
	        		    				b = curXs + (this.frame - 25+(16-i)/2)*3 + 40;
	        		    			}else{
	        		    				k0 = curYs- 15;
	        		    				b = curXs +(16-i)*10 + 40;
	        		    			}
	        		    	}else{
	        		    		k0 = curYs+ i * 8 -115;
	        		    	}
	        		          for (int t=0; t<3; t++) {
	        		    	   if (k0 <= curYs-15) {
	        		    		     b += 4;
	        		    	        g.setClip(b, k0, 16, 16);
	        		    				g.drawImage(this.spriteImage, b - dxs[13], k0 - dys[13], Graphics.TOP | Graphics.LEFT);
	        		    	        
	        		    	      }
	        		          // From frame 15 to 25 the ground cells are skipped, and a runner
	        		          // crosses from the left 5 pixels a frame.
	        		          if (this.frame  >=15 &&  this.frame  <=25 ) {
	        						  continue;
	        					  }
	        		           int s = this.frame % 3 + 3;
	        		 	      	  g.setClip(b, curYs - 15, 14, 14);
	        		 				g.drawImage(this.spriteImage, b - dxs[s], curYs - 15 - dys[s], Graphics.TOP | Graphics.LEFT);
	        		 	    
	        		          }
	        		        }

	        		     if (this.frame>15 && this.frame   <  25) {

	        		            int s = (this.frame % 2) + 21;
	        		            	
	        		            g.setClip((this.frame - 15)*5, curYs-40, 25, 31);
	        		            g.drawImage(this.spriteImage, (this.frame-15)*5 - dxs[s], curYs-40 - dys[s], Graphics.TOP | Graphics.LEFT);
	        		        
	        		     }
	        		}
	        break;
	        // Up to frame 54, twenty cells rise from the tx and ty grid 13 pixels a frame,
	        // alternating cells 11 and 13; only cells above curYs are drawn.
	        case 7:
	        	 for (int j = 0; j < 20; j++) {
	        	      int st = 0;
	        	      int sh = 0;
	        	      if ( this.frame < 55) {
		        	      int b = 0+tx[j]*14;
		        	      int k1 = 0+ty[j]*18 - this.frame * 13;
		        	      int i = 11 + j % 2 * 2;

		        	      if(k1 < curYs) {
			        	        g.setClip(b, k1, 14, 13);
			        	        g.drawImage(this.spriteImage, b - dxs[i], k1 - dys[i], Graphics.TOP | Graphics.LEFT);
			        	      }
	        	    	} 
	        	  }
	        break;
	        // A pyramid centred on the screen: row i holds i cells 14 pixels apart. From frame 10
	        // it loses a row every three frames, so frame 16 leaves t = 8.
	        case 8:
	        	   		 if (this.frame < 40) {
	        		      int t = 10;
		        			if (this.frame >=10) {
		        				t = 10 - (this.frame-10)/3 % 10;
		        			}
		        		
		        		      for (int i = t; i >= 0; i--) {
		        		    	 
		        		        for (int n = 0; n < i; n++) {
		        		          int b = width/2 + n * 14 - i * 7;
		        		          int k0 = curYs - (t-i) * 8 - 15;
		        		         // Before frame 10 the whole pyramid is shifted by frame * 15 -
		        		         // curYs - 15, so it drops in from above; ground cells start only
		        		         // at frame 10.
		        		         if (this.frame  < 10) {
		        		        	 k0+=this.frame*15-curYs-15;
		        		          }

		        		          g.setClip(b, k0, 16, 16);
		        				  g.drawImage(this.spriteImage, b - dxs[13], k0 - dys[13], Graphics.TOP | Graphics.LEFT);
		        		        }
		        		        if (this.frame  <10) {
		        		        	 	  continue;
		        		        }

		        		         int s = this.frame % 3 + 3;
		        		         
		        		      	  g.setClip(width/2 - i * 7, curYs - 15, 14, 14);
		        					g.drawImage(this.spriteImage, width/2 - i * 7 - dxs[s], curYs - 15 - dys[s], Graphics.TOP | Graphics.LEFT);
		        		      	  g.setClip(width/2 + i * 7, curYs - 15, 14, 14);
		        					g.drawImage(this.spriteImage, width/2 + i * 7 - dxs[s], curYs - 15 - dys[s], Graphics.TOP | Graphics.LEFT);
		        		        }
		        		     }
	        		     
	        	break;
	        // A ring grows 3 pixels a frame to 72 at frame 24, then stays 75 across. From frame 25
	        // a row of frame % 10 ground cells 14 pixels apart runs right from the player.
	        case 9:       
	        	       if (this.frame < 50) {
	        	    	  int b=a;
	        	    	  int k1=k;
	        	    	  int w=0;
		        	        if (this.frame <25) {
	        	    		  b-=this.frame*2-(this.frame+1)%2;
	        	    		  k1-=this.frame*4-this.frame%2;
	        	    		  w=this.frame * 3;
			        	      } else if(this.frame >=25) {
			        	    	  for (int m = 0; m < this.frame % 10; m++) {
			        	    	      int s = 3 + this.frame % 3;
	        	    	    		  g.setClip(a+25+m * 14, curYs - 5, 14, 14);
		        	    			  g.drawImage(this.spriteImage, a+25 - dxs[s]+m*14, curYs - 5 - dys[s], Graphics.TOP | Graphics.LEFT);
	        	    					 
	        	    	    	  }
			        	    	  b-=(30-(this.frame-25)*10-(this.frame+1)%2);
			        	    	  k1-=(50-this.frame%2);
			        	    	  w=75;
	        	    		  }else{
	        	    			  b-=(50-(this.frame+1)%2);
	        	    			  k1-=(100-this.frame%2);
	        	    			  w=75;
	        	    		  }
	        	          
	        	          g.setClip(0, 0, width, height);
	        	          	g.setColor(16750899);
    						g.fillArc(b+25, k1-15,w,w, 0, 360);
    					 	g.setColor( 16777215);
    				    	g.fillArc(b+26, k1-14, w-3,w-3, 0, 360);
	        	    	}
	        	    
	        break;
	        // Three cells fan out, the middle one 30 pixels right and the outer two 40 up and down
	        // by frame 10, switching to cell 15. From frame 18 they shake on a six-frame cycle and
	        // each fires a 150-pixel beam of three nested bands.
	        case 10:
	        	 if (this.frame < 50) {
	        	    for (int j = 0; j < 3; j++) {
	        		  int b=curXs+25;
	        		  int k1=curYs-30;
	        		  int s=17;
	        		  if (j != 0 && j != 2){
	        			  if(this.frame  < 10){
	        				 b+=this.frame*3*j;
	        			 }else{
	        				 b+=30*j;
	        			 }
	        			 if (this.frame  >=18) {
	        				  b -=this.frame%6*6;
	        				  k1 -=this.frame%6*4;
	        			 }
	        		   }else{
	        			   if(this.frame  < 10){
	        				   k1+=this.frame*4*(j-1);
	        			   }else{
	        				   k1+=40*(j-1);
	        			   }
	        			   if(this.frame >=18) {
	        				   if(j==0){
	        					   k1+=this.frame%6*16;
	        				   }else{
	        					   k1 -=this.frame%6*8;
	        					   b +=this.frame%6*6;
	        				   }
	        			   }
	        		   }
	        		   if(this.frame>=10){
	        			   s=15;
	        		   }
	        		  
	        		  g.setClip(b, k1, 14, 16);
					  g.drawImage(this.spriteImage, b - dxs[s], k1 - dys[s], Graphics.TOP | Graphics.LEFT);
					  
					  if (this.frame >=18) {
				          g.setClip(0, 0, width, height);
				          g.setColor(16750899);
				          g.fillRect(b+11,k1,150,16);

				          g.setColor(16763904);
				          g.fillRect(b+12,k1+2,150,12);

				          g.setColor(16777215);
				          g.fillRect(b+13,k1+4,150,8);
				        
				       }
	      
	        	    }
	        	  }
	        break;
	        // Seven rows of 2i + 1 cells, 9 pixels apart and each row 21 pixels higher, slide
	        // right 6 pixels a frame up to frame 39.
	        case 11:
	        	        		 if (this.frame < 40) {

	        	        			      for (int i = 6; i >= 0; i--) {
	        	        			        for (int l = 0; l <= i * 2; l++) {
	        	        			          int s = 21 + this.frame % 2;
	        	        			          int b = l * 9 + this.frame * 6-i*9;
	        	        			          int k1 = 0 - i * 21 - 25;

	        	        			          g.setClip(b, curYs + k1, 25, 31);
	        	        					  g.drawImage(this.spriteImage, b - dxs[s], curYs + k1 - dys[s], Graphics.TOP | Graphics.LEFT);
	        	        			        }
	        	        			      }
	        	        		  }
	        	break;
	        // A vertical beam whose width grows 6 pixels a frame from x a - 3 * frame, with three
	        // inner bands inset by a further frame / 5 step each, plus frame / 4 * 3 ground cells
	        // 9 pixels apart.
	        case 12:
	        	    	if (this.frame < 50) {
	        	    		int k0=0;
	        	         	int b = a - this.frame * 3;
	        	         	int b1 = k0+this.frame*6;
	        	    	  	
	        	         	g.setClip(0, 0, width, height);
	        	         	g.setColor(3355647);
	      					g.fillRect(b+15, 0,b1,curYs-1);
	      					 g.setColor(3381759);
	      					 g.fillRect(b+17+this.frame/5, 0,b1-4-this.frame/5*2,curYs-1);
	      					 g.setColor(65535);
	      					 g.fillRect(b+18+this.frame/5*2, 0,b1-6-this.frame/5*4,curYs-1);
	      					 g.setColor(16777215);
	      					 g.fillRect(b+19+this.frame/5*4, 0,b1-8-this.frame/5*6,curYs-1);

	        	         	for (int i = 0; i < this.frame / 4 * 3; i++) {
	        	             int s = 6 + this.frame % 2;
	        	             int b2 = b+i*9+10;
	        	             int k2 = curYs-7;
	        	             g.setClip(b2, k2, 13, 12);
	        					g.drawImage(this.spriteImage, b2 - dxs[s], k2 - dys[s], Graphics.TOP | Graphics.LEFT);

	        	           }
	        	          
	        	}
	        break;
	        // A ring at the screen centre sweeps 30 degrees more each frame until it is whole at
	        // 12, sinks 3 pixels a frame to frame 32, and jumps 60 up after that.
	        case 13:
	        	 if (this.frame < 50) {
	        		    int start = 0;
	        		    int end = 360;
	        		    int b = width/2-25+this.frame%2;
	        		    int k1 = height/2-25-this.frame%3;
	        		    
	        		    if (this.frame < 12) {
	        		       end = this.frame * 30;
	        		    } else if (this.frame < 32) {
	        		    	k1+=(this.frame-12)*3;
	        		     }else{
	        		    	 k1-=60;
	        		     }
	        		    if (this.frame < 28) {
        		    	     g.setClip(b, k1, 50, 50);
				        	 g.setColor(255);
				        	 g.fillArc(b, k1, 50,50, start, end);
				        	
				        	 g.setColor(16777215);
				        	g.fillArc(b+4, k1+4, 42, 42, start, end);
	        		     }else if (this.frame >28){
	        		    	 g.setClip(b+25-(this.frame - 28)%48*6+2,curYs-(this.frame - 28)%48*6+8,((this.frame - 28)%48*6)*2,((this.frame - 28)%48*6)*2);
				        	 g.setColor(255);
				        	 g.fillArc(b+25-(this.frame - 28)%48*6+2,curYs-(this.frame - 28)%48*6+8,((this.frame - 28)%48*6)*2,((this.frame - 28)%48*6)*2,0,180);
				        	 g.setColor(16777215);
				        	 g.fillArc(b+25-(this.frame - 28)%48*6+4,curYs-(this.frame - 28)%48*6+10,((this.frame - 28)%48*6)*2-4,((this.frame - 28)%48*6)*2-4,0,180);
	        		    }
	        		  }
	        break;
	        // Twenty groups sit on the tx and ty grid and move right 15 pixels a frame; each is
	        // four cell-12 pieces that jitter by frame % 4 * 4 around a fifth centre piece.
	        case 14:
	        	 if (this.frame < 50) {
	        		    for (int i = 0; i < 20; i++) {
	        		      for (int l = 0; l < 2; l++) {
	        		        for (int m = 0; m < 2; m++) {
	        		          int b = frame*15 + l * 16 + m * 16 + (1 - l * 2) * (frame%4) * 4 - ty[i] * 20;
	        		          int k1 = 30 - l * 16 + m * 16 + (1 - m * 2) * (frame%4) * 4 + tx[i] * 10;

	        		          g.setClip(b, k1, 16, 16);
	        				  g.drawImage(this.spriteImage, b - dxs[12], k1 - dys[12], Graphics.TOP | Graphics.LEFT);
	        		        }

	        		      }

	        		      int i2 = 16;
	        		      int i3 = 16;
	        		     
	        		      g.setClip(frame*15+i2 - ty[i] * 20, 30 + tx[i] * 10, i2, i3);
	        			  g.drawImage(this.spriteImage, frame*15+i2 - ty[i] * 20 - dxs[12], 30 + tx[i] * 10 - dys[12], Graphics.TOP | Graphics.LEFT);
	        		    }
	        		  }
	        break;
	        default:
	        break;
	 	}
	    }

	    // The local items shadows the field and picks sheet row 0, column 1: clipped to 31 by 63
	    // at curYs - 63, with the sheet shifted left 25, the left edge of that column.
	    int[] items = {0, 1};
	    
	    g.setClip(curXs, curYs - this.rowHeights[(items[0] + 1)], this.colWidths[items[0]][(items[1] + 1)], this.rowHeights[(items[0] + 1)]);
	    g.drawImage(this.sheet, curXs - this.colWidths[items[0]][items[1]], curYs - this.rowHeights[(items[0] + 1)], Graphics.TOP | Graphics.LEFT);
	    drawPiece(g, curXs, curYs - this.rowHeights[(items[0] + 1)], items[0], items[1]);

  }
	 
	  /**
	   * Plays the current group of five cards one frame per call, first building path if it is
	   * null, then drawing the frame's body cell, overlay and card effect and moving the unit by
	   * the frame's offsets. Negative previewX draws and moves the unit itself; other coordinates
	   * draw a fixed preview.
	   */
	  protected void drawFormation(Graphics g, int[] formation, int slotOffset, int previewX, int previewY) {
    
		    // The five cards start at slotOffset in slotIds or in formation; cards is never null,
		    // so buildFrames always takes its formation branch.
		    int[] cards = new int[5];
		   
		    if (formation == null)
		      System.arraycopy(this.slotIds, slotOffset, cards, 0, cards.length);
		    else {
		      System.arraycopy(formation, slotOffset, cards, 0, cards.length);
		    }
		    if (this.path == null) {
		      buildFrames(cards, slotOffset);
		    }

		    // Enemies at or left of posX + 34 are carried by the same step so they stay in front
		    // of the player.
		    int reach = 34;
		    int drawX, drawY;
		    if (previewX < 0) {
		      drawX = this.posX;
		      drawY = this.posY;
		    } else {
		      drawX = previewX;
		      drawY = previewY;
		    }

		    if (this.frame < this.path.length) {
		      int row = this.path[this.frame][0];
		      int col = this.path[this.frame][1];
		      int cellLeft = 0;
		      // Summing widths 0..col gives the cell's left edge thanks to the leading 0; the same
		      // holds for rows below.
		      for (int i = 0; i < col + 1; i++) {
		        cellLeft += this.colWidths[row][i];
		      }
		      int cellTop = 0;
		      for (int i = 0; i < row + 1; i++) {
		        cellTop += this.rowHeights[i];
		      }

		      // Shorter rows are drawn lower so every cell's bottom matches row 0's: row 1 moves
		      // down 63 - 47 = 16.
		      if (row != 0) {
		        drawY += this.rowHeights[1] - this.rowHeights[row + 1];
		      }
			  // calcMove may shorten the step or zero it so the player stops 34 pixels short of
			  // the nearest enemy.
			  this.offsetX[this.frame] = calcMove(this.offsetX[this.frame]);
		      // A preview with positive coordinates and a formation is drawn 20 pixels right and
		      // down and never moves.
		      if (previewX > 0 && previewY > 0 && formation!=null) {
		    	  drawY+=20;
		    	  drawX+=20;
		    	  this.offsetX[this.frame]=0;
		      }
		      g.setClip(drawX + this.offsetX[this.frame]- map.selectedIndex, drawY + this.offsetY[this.frame]- map.scrollY, this.colWidths[row][col + 1], this.rowHeights[row + 1]);
		      g.drawImage(this.sheet, drawX - cellLeft + this.offsetX[this.frame]- map.selectedIndex, drawY - cellTop + this.offsetY[this.frame]- map.scrollY, Graphics.TOP | Graphics.LEFT);
		      drawPiece(g, drawX + this.offsetX[this.frame]- map.selectedIndex, drawY + this.offsetY[this.frame]- map.scrollY, row, col);

		      drawSlotBlock(g, cards, drawX + this.offsetX[this.frame]- map.selectedIndex, drawY + this.offsetY[this.frame]- map.scrollY, this.frame);
		    }

		    if ((this.frame < this.path.length) && (previewX < 0)) {
		    	// The unit moves only if it stays between 0 and mapWidth - 40; posY is applied
		    	// either way.
		    	if (this.posX+this.offsetX[this.frame] < map.mapWidth-40 && this.posX+this.offsetX[this.frame]>0){
		    		 this.posX += this.offsetX[this.frame];
		    		 // When the player can step right, the map view is scrolled by the same
		    		 // amount.
		    		 if(battle.canStep(battle.player.posX,battle.player.getTopY(),-4)){
		    			  map.handleInput(this.offsetX[this.frame], 5);
		    		 }
		    		 
		    		for (int i = 0; i < battle.allies.length; i++) {
						if (battle.allies[i].posX <= this.posX + reach ){
						   battle.allies[i].posX+=this.offsetX[this.frame];
			    	    }
					}
				} 
		    	 this.posY += this.offsetY[this.frame];
		      }

		    // Own-position playback (previewX < 0) ends on the call that draws the last frame and
		    // returns to state 0. A preview needs one more call and rewinds frame to 0. Both free
		    // the path arrays.
		    if (previewX < 0) {
		        if (this.frame++ >= this.path.length-1) { 
		          this.path = null;
		          this.offsetX = null;
		          this.offsetY = null;
		          this.state=0;
		          
		          System.gc();
		        }
		      }else if (this.frame++ >= this.path.length) { 
			          frame=0;
		          this.path = null;
		          this.offsetX = null;
		          this.offsetY = null;
		          System.gc();
		      }
	  }
	  /**
	   * Draws the player in state 5: for frames 0 to 7 it alternates cells (1, 1) and (0, 4), and
	   * from frame 8 on it shows the standing cell used at the end of drawBattleEffect.
	   */
	  private void drawMap(Graphics g){
		  
		    if (this.frame<8){
		    	 int[][] cells ={{1,1},{0,4}};
			     int cellWidth = this.colWidths[cells[this.frame%2][0]][(cells[this.frame%2][1] + 1)];
			     int cellHeight = this.rowHeights[(cells[this.frame%2][0] + 1)];
			     int cellLeft = 0;
			     int cellTop = 0;
			     for (int i = 0; i < cells[this.frame%2][1] + 1; i++) {
			       cellLeft += this.colWidths[cells[this.frame%2][0]][i];
			     }
			     for (int i = 0; i < cells[this.frame%2][0] + 1; i++) {
			       cellTop += this.rowHeights[i];
			     }
			     
			    // Row 1 cells sit 16 pixels lower than row 0 ones (63 - 47), so their bottoms line
			    // up.
			    if(cells[this.frame%2][0]==1){
			    	drawRegion(cellLeft, cellTop, cellWidth, cellHeight,this.posX- map.selectedIndex,  this.posY-map.scrollY+16, 0);
			    	drawPiece(g, this.posX- map.selectedIndex,  this.posY-map.scrollY+16, cells[0][0], cells[0][1]);
			    	return;
			    }
			    drawRegion(cellLeft, cellTop, cellWidth, cellHeight,this.posX- map.selectedIndex,  this.posY-map.scrollY, 0);
			    drawPiece(g, this.posX- map.selectedIndex,  this.posY-map.scrollY, cells[1][0], cells[1][1]);
			   return;
		    }
		    int curX = this.posX - map.selectedIndex;
		    int curY = this.posY + 65 - map.scrollY;
		    
		    int[] items = {0, 1};
		    
		    g.setClip(curX, curY - this.rowHeights[(items[0] + 1)], this.colWidths[items[0]][(items[1] + 1)], this.rowHeights[(items[0] + 1)]);
		    g.drawImage(this.sheet, curX - this.colWidths[items[0]][items[1]], curY - this.rowHeights[(items[0] + 1)], Graphics.TOP | Graphics.LEFT);
		    drawPiece(g, curX, curY - this.rowHeights[(items[0] + 1)], items[0], items[1]);
		    
  }
	    
  /**
   * Draws a unit on the map from 15 by 20 cells, alternating two cells on frame % 2; (width - 16)
   * / 2 centres a cell on the 16-pixel tile, so 10-wide cells shift 3 pixels right and 15-wide
   * ones not at all.
   */
  private void updateDraw(){
	     	int step=2;
	     	int cellWidth = 15, cellHeight = 20;
			int cellX,sourceX,pieceWidth;
		      // Walking characters flip by lastDir: -4 gives 0, -3 one FLIP_HORIZONTAL, -1 three
		      // times it.
		      if ((this.unitType == 51) && (this.lastDir != -2)) {
		      	cellX = (this.unitType - 51 + 1+frame % step) * cellWidth;
				drawRegion( cellX, 0, cellWidth, cellHeight, this.posX - map.selectedIndex - ((cellWidth - 16) / 2), this.posY - 20 - map.scrollY, DirectGraphics.FLIP_HORIZONTAL * (4 + lastDir));
		      }else if (((this.unitType == 56) || (this.unitType == 57)) && (this.lastDir != -2)){
		    	  cellX = (this.unitType - 51 +1- this.unitType/57+ frame % step) * cellWidth;
				  drawRegion( cellX, 0, cellWidth, cellHeight, this.posX - map.selectedIndex - ((cellWidth - 16) / 2), this.posY - 20 - map.scrollY, DirectGraphics.FLIP_HORIZONTAL * (4 + lastDir));
		      }
		      else if (((this.unitType == 60) || (this.unitType == 61)) && (this.lastDir != -2)){
		    	  cellX = (this.unitType - 51 +1- this.unitType/61+ frame % step) * cellWidth;
				  drawRegion( cellX, 0, cellWidth, cellHeight, this.posX - map.selectedIndex - ((cellWidth - 16) / 2), this.posY - 20 - map.scrollY, DirectGraphics.FLIP_HORIZONTAL * (4 + lastDir));
		      }
		      else if (((this.unitType == 68) || (this.unitType == 69)) && (this.lastDir != -2)){
		    	  cellX = (this.unitType - 51 +1- this.unitType/69+ frame % step) * cellWidth;
				  drawRegion( cellX, 0, cellWidth, cellHeight, this.posX - map.selectedIndex - ((cellWidth - 16) / 2), this.posY - 20 - map.scrollY, DirectGraphics.FLIP_HORIZONTAL * (4 + lastDir));
		      }else if (this.unitType >=50 && this.unitType <=100){
		      	cellX = (this.unitType - 51) * cellWidth;
				drawRegion( cellX, 0, cellWidth, cellHeight, this.posX - map.selectedIndex - ((cellWidth - 16) / 2), this.posY - 20 - map.scrollY,0);
		      }
		      else if (this.unitType == 0) {
		        // Facing 3 reuses facing 2's cell pair, drawn mirrored.
		        if (this.facing == 3){
		          sourceX = this.frame % 2 * cellWidth + (this.facing - 1) * step * cellWidth;
					drawRegion( sourceX, 0, cellWidth, cellHeight,  this.posX - map.selectedIndex - ((cellWidth - 16) / 2), getTopY() - map.scrollY, DirectGraphics.FLIP_HORIZONTAL);
		        }
		        else{
		          sourceX = this.frame % 2 * cellWidth + this.facing * step * cellWidth;
					drawRegion( sourceX, 0, cellWidth, cellHeight, this.posX- map.selectedIndex - ((cellWidth - 16) / 2), getTopY() - map.scrollY, 0 );
		        }
		      }
		    	else if (this.unitType % 2 == 0) {  
		    		      sourceX = 330;
		    		      pieceWidth = 16;
		    		      int pieceX = this.frame % 2 * pieceWidth + sourceX;
						  drawRegion( pieceX, 0, pieceWidth, cellHeight, this.posX - map.selectedIndex - ((pieceWidth - 16) / 2), getTopY() - map.scrollY, 0);
		    		   }
		    		else if (this.facing == 3) {
		    		        sourceX = 402;
		    		      pieceWidth = 10;
		    		      if(this.state  < 0){
		    		    	  this.frame ++;
		    		      }
		    		      int pieceX = this.frame % 2 * pieceWidth * step + sourceX;
								drawRegion( pieceX, 0, pieceWidth, cellHeight, this.posX - map.selectedIndex - ((pieceWidth - 16) / 2), getTopY() - map.scrollY, DirectGraphics.FLIP_HORIZONTAL);
		    		}
		    		else {
		    		        sourceX = 362;
		    		      pieceWidth = 10;
		    		      int pieceX = this.frame % 2 * pieceWidth * step + sourceX;
								drawRegion( pieceX, 0, pieceWidth, cellHeight, this.posX - map.selectedIndex - ((pieceWidth - 16) / 2), getTopY() - map.scrollY, 0 );
		    	}
		      if (this.posY >= map.scrollY + height) {
		        this.drawOffsetY = (height - this.frameHeight);
		      }
  }
  /**
   * Gold per enemy is getGoldValue, (level * 3 + 3), scaled by the level gap. It rises 25 % per
   * level the enemy is above (250 % past 10) or falls 10 % per level below (-90 % past 9). An
   * enemy two levels above at level 4 gives 15 * 150 / 100 = 22.
   */
  private int settleSpoils(BattleUnit[] actors)
  {
    int expGained = 0;
    String itemsGained = "";
    int goldGained = 0;

    // Gold and drops are summed over every defeated enemy, but the gold total is granted once at
    // the end.
    for (int i = 0; i < actors.length; i++) {
      int ownLevel = this.level >> 16;
      int enemyLevel = actors[i].level >> 16;
      int percent;

      if (enemyLevel > ownLevel) {
        percent = enemyLevel - ownLevel > 10 ? 250 : (enemyLevel - ownLevel) * 25;
      }
      else {
        percent = ownLevel - enemyLevel > 9 ? -90 : (ownLevel - enemyLevel) * -10;
      }

      goldGained += actors[i].getGoldValue(actors[i]) * (100 + percent) / 100;

      // A nonzero defenseStat other than 100 on an enemy names a drop, item defenseStat + 300 with
      // count 1, given on even random draws.
      if ((actors[i].defenseStat != 0) && (Math.abs(random.nextInt()) % 2 == 0) && (actors[i].defenseStat != 100)) {
         this.addItem(actors[i].defenseStat + 300 << 16 | 1);
        
        itemsGained = new StringBuffer().append(itemsGained).append(this.troops[0].getItemName(actors[i].defenseStat + 300)).append(" ").toString();
      }
    }

    // The gold is added unless random.nextInt() % 100 is 0.
    if (random.nextInt() % 100 << 1 >>> 1 > 0) {
      this.gold += goldGained;
      itemsGained = new StringBuffer().append(itemsGained).append("金钱:").append(goldGained).toString();
    }

    if (itemsGained.length() > 0) {
      this.logText = new StringBuffer().append(this.logText).append(itemsGained).toString();
    }

    return expGained;
  }

  /**
   * 1 when the other unit is within 32 pixels across, inclusive, and under 32 pixels vertically,
   * else 0.
   */
  public int isNear(BattleUnit bu) {
    if ((Math.abs(bu.posX - this.posX) <= 32) && (Math.abs(bu.posY - this.posY) < 32)) {
      return 1;
    }

    return 0;
  }
  public int getHeight() {
    
    return spriteSize[1];
  }
  /**
   * posY is the bottom row, so a 20-pixel sprite starts 19 rows higher.
   */
  public int getTopY() {
    
		return this.posY - spriteSize[1] + 1;
  }
  public int getWidth() {
    return spriteSize[0];
  }
  /**
   * Probes 4 pixels ahead in dir and returns 27 for blocked. With actorIndex -1, a cell marked -10
   * gives 0 and anything else gives 1. Otherwise a -10 cell must also pass canReach, and -1 gives
   * 1.
   */
  public int probeStep(int dir, int actorIndex)
  {
	    int x = getTargetX(dir, 4, true);
	    int y = getTargetY(dir, 4, true);

	    byte tile = map.getTile(x, y, true);

	    // A value of 27 or more from the second read blocks regardless of the first, matching the
	    // tiles >= 27 test in findTroopSlot.
	    if (map.getTile(x, y, false) >= 27) {
	      return 27;
	    }

	    if (actorIndex == -1) {
	      if (tile == -10) {
	        return 0;
	      }

	      return 1;
	    }

	    if (tile == -10) {
	      if (canReach(x, y, actorIndex)) {
	        return 0;
	      }

	      return 27;
	    }if (tile == -1) {
	      return 1;
	    }
    
    return 27;
  }
  
  /**
   * -3 looks left and -4 right; other directions return posX unchanged. With existsMap the
   * rightward probe also skips the unit's 16-pixel width: posX 32 and length 4 give 52.
   */
  public int getTargetX(int dir, int length, boolean existsMap) {
	    int x = this.posX;
	    
	    if (dir == -3) {
	      x -= length;
	     }  else if (dir == -4) {
	      if (existsMap) {
	        x = x + length + 16;
	      }
	      else {
	        x += length;
	      }
	    } 
	    return x;
	 }

  /**
   * -2 looks down and -1 up; with existsMap the upward probe starts from the top of the unit's
   * 16-pixel tile, so posY 31 and length 4 give 12.
   */
  public int getTargetY(int dir, int length, boolean existsMap) {
	    int y = this.posY;
	    
	    if (dir == -2) {
	      y += length;
	    } else if (dir == -1) {
	      if (existsMap) {
	        y = y - 16 + 1 - length;
	      } else {
	        y -= length;
	      }
	    } 
	    return y;
	  }
  
  /**
   * Reads a gate's tile coordinates from map.gateData and accepts points from 0 to 80 pixels right
   * of and below its corner (y offset by 1): with relX 3, x from 48 to 128.
   */
  public boolean canReach(int x, int y, int actorIndex)
  {   
	 int relX,relY,xLimit = 5,yLimit = 5; 
    
	 relX = map.gateData[MapScreen.gatePositions[actorIndex]];  
	 relY = map.gateData[MapScreen.gatePositions[actorIndex] + 1];  

	    if (x - relX * 16 <= xLimit * 16 && x - relX * 16 >= 0 && y - relY * 16 - 1 <= yLimit * 16 && y - relY * 16 - 1 >= 0) {
	      return true;
	    }
	    else {
	      return false;
	    }
  }
  

public void paintMenu(Graphics g){
	 drawLayer=1;
	 // level-up ring
	 if (this.flashTimer > 16 && !Battle.inFight) {
		        
		          // Eight 30-degree slices rotate 45 degrees a frame; flashTimer steps 17 to 24
		          // and returns to 0, so the ring shows for eight frames after levelUp.
		          g.setClip(0, 0, width, height);
				  g.setColor(4556544);
				
				  g.fillArc(posX - map.selectedIndex-8,getTopY()-map.scrollY+8,16*2,16,0,360);
		         
		  					for (int i = 0; i < 8; i++) {
		  				
		  							g.setColor(i*30, 87, (flashTimer-16)*30);
		  					    	 
		  							g.fillArc( posX - map.selectedIndex-8,getTopY()-map.scrollY+8,16*2,16,(i+flashTimer-17)*45,30);
		  					       }
		  					if((this.flashTimer += 1) > 24) 
		  						this.flashTimer = 0;
		         
	}
	// In a fight, monsters draw their move or idle cells with an hp bar, and the player is drawn
	// according to state.
	if (Battle.inFight ) {
			if(this.unitType != 0) {
				if(this.state == 1){
					drawMoving(g);
				} else {
					if (this.dropX > 0){
						drawFlag(g);
					}
					drawSprites(g);
					super.drawFrame(g);
				}
				// A 30-pixel grey bar with a red fill of hp * 30 / max: 295 of 590 fills 15
				// pixels.
				g.setColor(8947848);
				g.fillRect(this.posX - map.selectedIndex - 6,
						this.posY - map.scrollY - 6,
						30,
						4);
				g.setColor(16711680);
				g.fillRect(this.posX - map.selectedIndex - 6,
						this.posY - map.scrollY - 6,
						this.hp * 30 / getMaxHp(unitType),
						4);
				
				// A nonzero poisonType shows its icon, picked from interfaceImage at spriteX[40 +
				// poisonType], left of the bar.
				if(this.poisonType > 0){
					g.setClip(this.posX - map.selectedIndex -10-6, this.posY - map.scrollY-6, 9, 5);
					g.setColor(16777215);
					g.fillRect(this.posX - map.selectedIndex - 10-6, this.posY - map.scrollY - 6, 9, 5);
					g.drawImage(this.battle.interfaceImage, this.posX- map.selectedIndex -10-6- MenuScreen.spriteX[40+poisonType], this.posY - map.scrollY -6- MenuScreen.spriteY[40+poisonType], Graphics.TOP | Graphics.LEFT);
				}
				
			} else {		
				if (this.state == 2){
					drawFormation(g, null, this.slotStart, -100, -100);
				}else if (this.state == 3){
					 drawBattleEffect(g, this.battle);		
				}else if (this.state == 5){
					 drawMap(g);	
					 if (this.frame <8){
					 	super.drawFrame(g);
					 }
				}else if (this.state != 2 && this.state != 3 && this.state != 5){
					drawSprites(g);
					super.drawFrame(g);
				}
			}
		// drawShield draws only while hitCounter is below 3, though this test allows up to 4.
		if ((this.statusFlags & 64) == 64 &&(this.hitCounter < 5)) {
		    drawShield(g);
		}

		} else {
			// Out of a fight, units 1 to 49 are hidden when their gate record holds 100 at offset
			// 9.
			if (this.unitType >0 && this.unitType<50) {
				if (map.gateData[MapScreen.gatePositions[targetId]+3+6] == 100) {
					return;
				}
			}
				updateDraw();
				super.drawFrame(g);
				if (this.unitType >0 && this.unitType<50){
			    	g.setColor(0);
					g.setClip(0, 0, 176, 208);
					int lv=this.level;
                  
					g.drawString(new StringBuffer().append("lv ").append(lv).toString(),
							this.posX - map.selectedIndex,
							this.posY - 16 - map.scrollY,
							Graphics.BOTTOM | Graphics.LEFT);
			   }else if (this.unitType >=50){
			    	 this.drawName(g);
			   }
		}
		drawLayer=3;
		// Damage numbers rise with their lower half and are cleared, with their damageMask bit,
		// once the rise passes 29; update raises it 2 per tick, so each lasts about 15 ticks.
		for (int i = 0; i < this.damageNumbers.length; i++) {
			if (this.damageNumbers[i] > 0 && Battle.inFight) {
				if (this.unitType == 0){
					g.setColor(16711935);
				} else {
					g.setColor(16711680);
				}
				String damage = new StringBuffer().append(this.damageNumbers[i] >> 16).append("").toString();

				int x = this.posX + 12 - map.selectedIndex;
				int y = this.getTopY() - 12 - map.scrollY - (this.damageNumbers[i] & 0xFFFF);
			
		        // Digits are drawn right to left, 5 pixels apart, each picked by its value from
		        // interfaceImage. Entries flagged in damageMask use the digits at spriteX[56] instead
		        // of spriteX[40].
		        for (int j = 0; j < damage.length(); j++) {
		        	g.setClip(x - 5 * j, y + 5, 5, 7);
		        	
		        	if ((this.damageMask >> i & 0x1) == 1){
		        		g.drawImage(this.battle.interfaceImage , x - MenuScreen.spriteX[56] - Integer.parseInt(damage.substring(damage.length() - 1 - j,damage.length() - j)) * 5 - j * 5, y + 5- MenuScreen.spriteY[56], Graphics.TOP | Graphics.LEFT);
		        	} else {
		        		g.drawImage(this.battle.interfaceImage , x - MenuScreen.spriteX[40] - Integer.parseInt(damage.substring(damage.length() - 1 - j,damage.length() - j)) * 5 - j * 5, y + 5- MenuScreen.spriteY[40], Graphics.TOP | Graphics.LEFT);
		        	}		
		        }

		        Object localObject = null;

		        if ((this.damageNumbers[i] & 0xFFFF) > 29) {
		          this.damageNumbers[i] = -1;
		          // 1 << i binds first, so XOR with all ones clears just bit i.
		          this.damageMask &= (1 << i ^ 0xFFFFFFFF);
		        }
			}
		}
	}

	/**
	 * Each troop is released before the array is dropped; the other references are nulled so the
	 * images and arrays can be collected.
	 */
	public void release() {
	    if (this.troops != null) {
	      for (int i = 0; i < this.troops.length; i++) {
	        this.troops[i].release();
	      }
	    }
	    this.troops = null;

	    this.equips = null;
	    this.items = null;
	    this.sheet = null;
	    this.slotIds = null;
	    this.logText = null;
	    this.frameData = null;
	    this.cooldowns = null;
	    this.damageNumbers = null;
	    this.buffs = null;
	    this.spriteImage = null;	 
	    this.battle = null;	
	    this.resource=null;
	}

	/**
	 * Moves the unit 4 pixels in dir, clamped to the map, and asks findTroopSlot about the tile it
	 * now touches; any nonzero answer (blocked, fight started or a character code) puts it back
	 * where it started, and that answer is returned.
	 */
	public int tryMove(int dir, int needSpecialCmd) {
	    int dx = -1;
	    int nextX = this.posX;
	    int nextY = this.posY;
	    // While battle.getState() is 30 the player cannot move up or down.
	    if (this.unitType == 0 && this.battle.getState() == 30 && (dir == -2 || dir == -1 || dir == 50 || dir == 56)) {
	      return dx;
	    }
	    // Only state 0 moves; every other state returns -1.
	    switch (this.state) {
	    case 0:
	      switch (dir) {
	      case -4:
	      case 54:
	        this.posX += 4;
	        if(this.posX > map.mapWidth - 16){
	        	 this.posX = map.mapWidth - 16;
	        }
	        facing=2;
	        // The tile index is the unit's top tile row times tiles per row plus its column, using
	        // the right edge when moving right, so posX 20 and posY 31 on a 320-wide map give 1 *
	        // 20 + 2 = 22.
	        dx = findTroopSlot(dir,(this.posY - 16 + 1) / 16 * (map.mapWidth / 16) + (this.posX + 16 - 1) / 16,needSpecialCmd);
	        break;
	      case -3:
	      case 52:
	        this.posX -= 4;
	        if(this.posX < 0){
	       	 this.posX = 0;
	        }
	        facing=3;
	        dx = findTroopSlot(dir,(this.posY - 16 + 1) / 16 * (map.mapWidth / 16) + this.posX / 16,needSpecialCmd);
	        break;
	      case -2:
	      case 56:
	        this.posY += 4;
	        if(this.posY > map.mapHeight-1){
	         this.posY = map.mapHeight-1;
	        }
	        facing=0;
	        dx = findTroopSlot(dir,this.posY / 16 * (map.mapWidth / 16) + this.posX / 16,needSpecialCmd);
	        break;
	      case -1:
	      case 50:
	        this.posY -= 4;
	        // When the top would leave the map, posY is set back to 15.
	        if(this.getTopY() < 0){
	           this.posY = 15;
	        }
	        facing=1;
	        dx = findTroopSlot(dir,(this.posY - 16 + 1) / 16 * (map.mapWidth / 16) + this.posX / 16,needSpecialCmd);
	        break;
	      default:
	        break;
	      }  
	      requestRepaint(true, 1);
	        // A refused step resets frame out of a fight or for the player, restarting the step
	        // count; in a fight the player is refused every fourth call, when frame passes 3.
	        if (dx != 0){
	          this.posX = nextX;
	          this.posY = nextY;
	          	if(!Battle.inFight || unitType==0){
	          	  this.frame = 0;
	         }
	        }
	      break;
    default:
      break;
    }
    
    return dx;
  }

	public int clipLength(int limit, int distance) {
	    // Shortens distance so that limit + distance does not pass height.
	    if ((limit + distance > height)) {
	      distance = height - limit;
	    }

	    return distance;
	  }
	  
	  public void moveTo(int x, int y, int step) {
	    this.posX = x;
	    this.posY = y;
	    if (this.unitType == 0) {
	      // width / 16 / 2 * 16 is half the screen rounded down to whole tiles, 80 on a
	      // 176-pixel screen. The camera follows the player between that margin and the map edges.
	      // Vertically it keeps 96 pixels above the player, clamped to 0 and mapHeight - 208.
	      if ((this.posX >= width/16/2*16) && (this.posX <= map.mapWidth - width/16/2*16 - 16)) {
	        map.selectedIndex = (this.posX - width/16/2*16);
	      } else if (this.posX < width/16/2*16) {
	        map.selectedIndex = 0;
	      } else {
	        map.selectedIndex = (map.mapWidth - width);
	      }
	      if ((y >= 96  ) && (y <= map.mapHeight - 96  - 16)) {
	        map.scrollY = (y - 16 + 1 - 96);
	      } else if (this.posY < 96 ) {
	        map.scrollY = 0;
	      } else {
	        map.scrollY = (map.mapHeight - 208);
	      }

	      map.refresh(false);
	      this.frame = 0;
	    }

	    // The new tile is given the unit's code: step for units below 50, -unitType for map
	    // characters, which findTroopSlot returns when something walks into them.
	    if (this.unitType < 50){
	      map.replaceTile(this.posX, this.posY, (byte)-10, (byte)step, true);
	     } else {
	      map.replaceTile(this.posX, this.posY, (byte)-10, (byte)-this.unitType, true);
	      
	    }
	  }

	  /**
	   * Returns 0 to allow the step, -1 to refuse it, 1 when a fight was started, or a character
	   * code of -51 or lower. Out of a fight each 16-pixel tile takes four calls: the first claims
	   * the new tile and the fourth frees the old one.
	   */
	  private int findTroopSlot(int dir, int slotIdx, int unitCode) {

	    // In a fight the map grid is not used. A unit in state 0 may move only while canAdvance
	    // passes and frame is at most 3; the player counts frames here. Units in other states
	    // always move.
	    if ((Battle.inFight) && (this.state == 0)) {
	      if (this.unitType==0){
	    	  this.frame += 1;
	      }
	     
	      if (canAdvance() && this.frame <= 3) {
	        this.lastDir = dir;
	        return 0;
	      }
	      return -1;
	    } 
	    // Units in any other state always move in a fight, with frame counting steps.
	    if(Battle.inFight) {
	            this.frame += 1;
	            return 0;
	          }
	      
	    // On the fourth call the tile behind the direction of travel is set back to -10, which the
	    // checks below treat as free.
	    if ((this.frame += 1) >= 4) {
	      this.frame = 0;

	      switch (dir)
	      {
	      case -4:
	      case 54:
	        map.revealedTiles[(slotIdx - 1)] = -10;
	        break;
	      case -3:
	      case 52:
	        map.revealedTiles[(slotIdx + 1)] = -10;
	        break;
	      case -2:
	      case 56:
	        map.revealedTiles[(slotIdx - map.mapWidth / 16)] = -10;
	        break;
	      case -1:
	      case 50:
	        map.revealedTiles[(slotIdx + map.mapWidth / 16)] = -10;
	        break;
	      default:
	        break;
	      }
	    }

	    // The new tile is tested only on the first call of each tile move.
	    if (this.frame == 1) {
	      if (map.revealedTiles[slotIdx] != -10) {
	        this.lastDir = dir;

	        // Codes of -51 or lower are map characters written by moveTo and are returned for the
	        // caller to handle.
	        if (map.revealedTiles[slotIdx] <= -51) {
	          return map.revealedTiles[slotIdx];
	        }
	        // A monster below 50 walking into the player's -1 starts a fight if the player is
	        // alive and switches itself to state 1.
	        if ((this.unitType > 0) && (this.unitType < 50) && (map.revealedTiles[slotIdx] == -1) && (this.state >= 0) && !Battle.inFight)
	        			 {
	         			  if (this.battle.player.hp > 0) {
	         			  this.battle.startFightWith(this.targetId);
	         			  }
	         			  this.state = 1;
	         			  return 1;
	        			}
	        // The player walking into a living actor's index starts a fight with that actor.
	        if ((this.unitType == 0) && (map.revealedTiles[slotIdx] >= 0) && (this.battle.actors[(map.revealedTiles[slotIdx])].state >= 0) && !Battle.inFight) 
	        				{
		         			  if (this.hp > 0) {
		         			  this.battle.startFightWith(map.revealedTiles[slotIdx]);
		         			  }
		         			  return 1;
	        			}
	        return -1;
	      }
	        // A free tile is still refused for terrain of 27 or more, or when dir differs from the
	        // last direction, so the first press in a new direction only turns.
	        if ((map.tiles[slotIdx] >= 27) || (dir != this.lastDir)) {
	          this.lastDir = dir;
	          return -1;
	        }
	        map.revealedTiles[slotIdx] = (byte) unitCode;
	    }
	    this.lastDir = dir;
	    return 0;
	  }

	  /**
	   * Returns 0 when the entry was stacked or placed, 1 when its stack already holds 99 or more,
	   * 2 when there is no empty slot. Ids 100 to 300 never stack, so each takes its own slot.
	   */
	  public int addItem(int entry) {
	    int i = 0;
	    for (int j = 0; j < this.items.length; j++) {
	      // Counts below 99 absorb the whole incoming count, so 98 plus 10 becomes 108.
	      if ((this.items[j] != 0) && (entry >> 16 == this.items[j] >> 16) && ((entry >> 16 < 100) || (entry >> 16 > 300))) {
	        if ((this.items[j] & 0xFFFF) < 99) {
	          this.items[j] += (entry & 0xFFFF);
	          i = 0;
	        } else {
	          i = 1;
	        }
	        break;
	      }
	      // items is packed at the front, so the first empty slot ends the search.
	      if (this.items[j] == 0) {
	        this.items[j] = entry;
	        i = 0;
	        break;
	      }
	      i = 2;
	    }

	    return i;
	  }

	  /**
	   * Called with the current animation frame as slot, and fires the hit whose last frame this
	   * is. skillType 0 is a player card, 1 a monster animation, 2 a monster's thrown object.
	   */
	  public int castSkill(int slot, int skillType) {
		if(slot <=0) {	
			return -1;
		}
	    int anim;
	    int found = -1;
	    int slotLength = 0;
	    int fired = 0;
	    int skill = -1;
	    if (skillType == 0) {
	    	// Running frame totals per card: cards of 4 and 5 frames give 4 and 9, so the first
	    	// fires at slot 3 and the second at 8, and slot 4 resets posY to 120.
	    	for (int i = 0; i < 5; i++) {
	        int length = 0;
	        for (int j = 0; j <= i; j++) {
	          if (this.slotIds[j + this.slotStart] != -1) {
	            length += this.frameSlots[this.slotIds[j+ this.slotStart]].length;
	          }
	        }
						
	        if (slot == length - 1 && slot != 0) {
	          fired = 1;

	          skill = this.slotIds[i+ this.slotStart];
	          this.selectedSlot = i + this.slotStart;
	          break;
	        }

	        if (slot == length && slot != 0) {
	          this.posY = 120;
	        }
	      }

	      if (fired == 0) {
	        return found;
	      }

	      // Every unit in battle.allies within the card's reach to the right is hit, flashed,
	      // knocked 20 + 3 * i pixels right but kept 34 pixels inside the map, and in 7 of 10
	      // cases put into state 2.
	      for (int i = 0; i < this.battle.allies.length; i++) {
	        if (this.battle.allies[i].posX - this.posX <= cardReach[skill]) {
	          attackUnit(this.battle.allies[i], this.unitType, this.selectedSlot);

	        	  this.battle.allies[i].statusFlags |= 64;	  
	          	  this.battle.allies[i].hitCounter = 0;
		          if (Math.abs(random.nextInt() % 10) < 7) {
		           this.battle.allies[i].state = 2;
		           this.battle.allies[i].frame = 1;
		          }
		          this.battle.allies[i].posX += 20 + i * 3;
		          this.battle.allies[i].posX= this.battle.allies[i].posX 
		          +34 >map.mapWidth?(map.mapWidth-34):this.battle.allies[i].posX ;
	        }
	      }
	      return found;
	    }
	    
	    // With activeSlots {0, 1} on type 1 only anim 1 is checked, and its total of 2 fires at
	    // slot 1 for the first animation.
	    if (skillType == 1) {

	    	 for (anim = 0; anim < this.activeSlots.length; anim++) {
	        slotLength = 0;

	        for (int j = 0; j < anim; j++) {
	          slotLength += monsterAnims[(this.unitType - 1)][(this.activeSlots[j])].length;
	         }
	        
	        // A monster fires on the last frame of animation anim - 1, and that animation is the one
	        // selected.
	        if (slot == slotLength - 1 && slot != 0) {
	          fired = 1;

	          skill = this.activeSlots[(anim - 1)];
	          this.selectedSlot = (anim - 1);
	          break;
	        }
	      }
	    	 
	       if (fired != 0 && this.battle!=null) {
	        // A player within range is hit; on half the hits the formation is dropped and posY
	        // reset, and four in ten of those also put the player in state 4.
	        if (this.posX - this.battle.player.posX <= attackRange[skill]) {
	          attackUnit(this.battle.player, this.unitType, this.selectedSlot);
	          if (Math.abs(random.nextInt() % 100) < 50) {
	            if (Math.abs(random.nextInt() % 10) < 4) {
	              this.battle.player.state = 4;
	            }
	            this.battle.player.posY = 120;
	            this.battle.player.path = null;
	            this.battle.player.offsetX = null;
	            this.battle.player.offsetY = null;
	          }
	          this.battle.player.hitCounter = 0;

	          this.battle.player.statusFlags |= 0x40;
	        }
	        return found;
	      }
	      return found;
	    }
	    // The thrown object hits once dropX comes within 25 pixels right of the player's screen x,
	    // then dropX becomes -10 so it cannot hit again.
	    if (skillType == 2 && (this.battle!=null && this.battle.player!=null && map!=null &&
	    		this.dropX < this.battle.player.posX - map.selectedIndex + 25 && this.dropX >= 0)) {
	      attackUnit(this.battle.player, this.unitType, 0);

	      this.battle.player.hitCounter = 0;

	      this.battle.player.statusFlags |= 0x40;

	      this.dropX = -10;
	    }

	    return found;
	  }

	  /**
	   * Whether a unit in a fight may take its next step. The player moving right is held by any
	   * living enemy whose posX is at most 30 more than its own; other player moves are free.
	   */
	  private boolean canAdvance() {
	    boolean free = true;
	    if (this.unitType == 0) {
	      if ((this.lastDir == -4)) {
	        for (int i = 0; i < this.battle.allies.length; i++) {
	          if ((this.battle.allies[i] != null) && (this.battle.allies[i].hp > 0) && 
	            (this.battle.allies[i].posX - this.posX <= 30)) {
	            return false;
	          }
	        }
	        return free;
	      }
	    }
	    else if (this.lastDir == -3) {
	      // A monster moving left must stay more than 30 pixels right of the player.
	      if ((this.posX - this.battle.player.posX > 30)) {
	        free = true;
	      }else{
	    	  free = false;
	      }
	    }
	  
	  else if ((this.posX + 40 > map.mapWidth)) {
		        // Any other monster move stops when posX + 40 passes mapWidth.
		        free = false;
		      }
	    return free;
	  }

	  /**
	   * index 0 matches any entry, so index 0 cannot be singled out. Entries after the cleared
	   * one shift left. With no match, i stays on the last index, so only the last entry is
	   * zeroed.
	   */
	  public void removeItem(int itemId, int index) {
		    try {
		      int i = 0;
		      for (int j = 0; j < this.items.length; j++) {
		        i = j;
		        if ((this.items[j] >> 16 == itemId) && ((index == 0) || (index == j))) {
		          this.items[j] = 0;
		          break;
		        } 
		       
		      }
		      for (int j = i; j < this.items.length - 1; j++) {
		        this.items[j] = this.items[j + 1];
		      }
		      this.items[this.items.length - 1] = 0;
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		  }
	 /**
	  * The shield cell comes from row 4 of swordShadowImage, picked by hitCounter. Only hitCounter
	  * 0..2 is drawn.
	  */
	 private void drawShield(Graphics g) {
		  	  
	      if (this.hitCounter >= 3) {
	        return;
	      }
	   
	    // With hitCounter 1 the clip is 44 by 56, and the atlas is shifted by 44 across and 0 + 18
	    // + 61 + 42 + 24 = 145 down.
	    g.setClip(this.posX -  map.selectedIndex, this.posY -  map.scrollY, effectColWidths[4][this.hitCounter + 1], effectRowHeights[5]);
	   
	    int cellLeft = 0;
	    for (int i = 0; i < this.hitCounter + 1; i++) {
	      cellLeft += effectColWidths[4][i];
	    }

	    int cellTop = 0;
	    for (int i = 0; i < 5; i++) {
	      cellTop += effectRowHeights[i];
	    }
	    g.drawImage(this.battle.swordShadowImage, this.posX - map.selectedIndex - cellLeft, this.posY -  map.scrollY - cellTop, Graphics.TOP | Graphics.LEFT);
	    }

	  /**
	   * Plays a monster's attack or drop in state 1 by chaining the frames of the animations in
	   * activeSlots, moving by monsterMoves, and returning to state 0 at the end.
	   */
	  public void drawMoving(Graphics g)
	  {
	    // A drop always plays animation 0 alone; otherwise two animations are picked at random
	    // from 0 and 1.
	    if (this.dropPending) {
	      if (this.activeSlots == null) {
	        this.activeSlots = new int[1];
	      }
	      this.activeSlots[0] = 0;
	    }
	    else if (this.activeSlots == null)
	    {
	      this.activeSlots = new int[2];
	      this.activeSlots[0] = Math.abs(random.nextInt() / 3 % 2);
	      this.activeSlots[1] = Math.abs(random.nextInt() / 3 % 2);
	    }

	    int total = 0;
	    for (int i = 0; i < this.activeSlots.length; i++) {
	      if (this.activeSlots[i] >= 0) {
	        total += monsterAnims[(this.unitType - 1)][(this.activeSlots[i])].length;
	      }
	    }

	    int[] cells = new int[total];

	    int k = 0;
	    int[] moveX = new int[total];

	    int[] moveY = new int[total];
	    for (int i = 0; i < this.activeSlots.length; i++) {
	      if (this.activeSlots[i] >= 0) {
	        // One (dx, dy) pair is read per two monsterAnims entries, so only the front of moveX
	        // and moveY is filled and the remaining frames move 0.
	        for (int j = 0; j < monsterAnims[(this.unitType - 1)][(this.activeSlots[i])].length; j += 2)
	        {
	          moveX[k] = monsterMoves[(this.unitType - 1)][(this.activeSlots[i])][j];

	          moveY[k] = monsterMoves[(this.unitType - 1)][(this.activeSlots[i])][(j + 1)];
	          k++;
	        }

	      }

	    }

	    k = 0;
	    for (int i = 0; i < this.activeSlots.length; i++) {
	      if (this.activeSlots[i] >= 0) {
	        for (int j = 0; j < monsterAnims[(this.unitType - 1)][(this.activeSlots[i])].length; j++) {
	          cells[k] = monsterAnims[(this.unitType - 1)][(this.activeSlots[i])][j];
	          k++;
	        }
	      }
	    }

	    // Cell i spans cellEdges[i] to cellEdges[i + 1], is 60 high and drawn frameDX[i] left of
	    // posX.
	    if (this.frame < cells.length) {
	      int i = cells[this.frame];
	      int cellLeft = cellEdges[(this.unitType - 1)][i];
	      // For monsters calcMove keeps the monster at least 34 pixels right of the player: at
	      // posX 80 with the player at 50, a step of -4 becomes +4.
	      moveX[this.frame] = calcMove(moveX[this.frame]);
	      // Monsters hold still while the player is in state 3 or a drop is being thrown.
	      if(this.battle.player!=null && this.battle.player.state == 3)
	    	  moveX[this.frame]=0;
	      else if(this.dropPending)
	    	  moveX[this.frame]=0;
	      g.setClip(this.posX + moveX[this.frame] - map.selectedIndex - frameDX[(this.unitType - 1)][i], this.posY + moveY[this.frame] - map.scrollY, cellEdges[(this.unitType - 1)][(i + 1)] - cellEdges[(this.unitType - 1)][i], 60);
	   
	      g.drawImage(this.sheet, this.posX - cellLeft + moveX[this.frame] - map.selectedIndex - frameDX[(this.unitType - 1)][i], this.posY + moveY[this.frame] - map.scrollY, Graphics.TOP | Graphics.LEFT);
	    }
	  
	    
	    if (this.frame < total) {
	    	if (this.posX + moveX[this.frame] < map.mapWidth - 40  && this.posX + moveX[this.frame]>0) {
		      this.posX += moveX[this.frame];
		    }
		    
		      this.posY += moveY[this.frame];
		 
	    }
	    
	    // frame stops advancing while the player is in state 3, so monsters freeze during the
	    // special.
	    if (this.battle.player != null && this.battle.player.state != 3){
	    	this.frame += 1;
	    }
	   
	    // The move ends one frame before the total: a type 1 drop of two frames ends once frame
	    // reaches 1.
	    if (this.frame >= total - 1) {
	      this.state = 0;
	      this.activeSlots = null;
	      // A finished drop sets dropX 10 pixels left of the monster on screen, where castSkill
	      // type 2 starts tracking it.
	      if (this.dropPending)
	        this.dropX = (this.posX - map.selectedIndex - 10);
	      this.lastDropX = this.dropX;
	      this.dropPending = false;
	    }
  }
  /**
   * Draws the monster's thrown object at dropX from the player's spriteImage, switching cells
   * every three frames.
   */
  private void drawFlag(Graphics g) {
	     int k1=this.posY;
	     int b=this.dropX;
	     int k0 = this.posY-15;
	        	   g.setClip(b, k1+15, 12, 12);
	    	    	g.drawImage(this.battle.player.spriteImage, b -29, k0+15, Graphics.TOP | Graphics.LEFT);
	    	    	
	    	    	if  (this.frame %6 < 3){
	    	    		g.setClip(b+10, k1+40, 16, 12);
				    	g.drawImage(this.battle.player.spriteImage, b+10, k1+40-16, Graphics.TOP | Graphics.LEFT);
	    	    	}else{
	    	    		g.setClip(b+10, k1+40, 11, 12);
				    	g.drawImage(this.battle.player.spriteImage, b+10-14, k1+40-16, Graphics.TOP | Graphics.LEFT);
	    	    	}
    	    	
}
	/**
	 * Draws the character's name centred above its sprite; types without a name draw an empty
	 * string.
	 */
	private void drawName(Graphics g){
		String name="";
          	 switch (this.unitType) {
				  
				 case 51: 
                 	name="师兄";
                 break;
                 case 54: 
                 	name="师傅";
                 break;
                 case 56: 
                 	name="蒙古人";
                 break;
                 
                case 59: 
                 	name="官兵";
                 break;
                   
                 case 60: 
                 	name="黑衣人";
                 break;
                  case 63: 
                 	name="小姑娘";
                 break;
                 case 64: 
                 	name="老爷爷";
                 break;
                 
                 case 65: 
                 	name="司马狐";
                 break;
                 
                 case 66: 
                 	name="凌空大师";
                 break;
                 case 67: 
                 	name="弟子";
                 break;
                  case 68: 
                 	// Type 68 shows its first name except when map.moveDirection is 8.
                 	if(map.moveDirection != 8){
                 		name="灵微儿";
                 		break;
                 	}
                 	name="女子";
                 break;
                 case 71: 
                 	name="商人";
                 break;
                 case 72: 
                 	name="师叔";
                 break;
                 default:
                 break;
          	 }
          	 g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.drawString(name,
			        		 	this.posX - map.selectedIndex + (getWidth() >> 1),
			        		 	getTopY() - map.scrollY,
								Graphics.BOTTOM | Graphics.HCENTER); 
	}
	private void drawPiece(Graphics g, int mx, int my, int row, int col)
	  {
	    // From sheet cell (0, 0) the overlay is swordImage cell (1, 1): 31 down, 36 across, 36 by
	    // 20, shifted by (-36, -48).
	    int pieceRow = pieceCells[row][col][0];
	    int pieceCol = pieceCells[row][col][1];

	    if ((pieceRow < 0) || (pieceCol < 0)) {
	      return;
	    }
	    
	    int pieceLeft = 0;
	    int pieceTop = 0;
	    for (int i = 0; i < pieceRow + 1; i++) {
	      pieceTop += pieceRowHeights[i];
	    }
	    for (int i = 0; i < pieceCol + 1; i++) {
	      pieceLeft += pieceColWidths[pieceRow][i];
	    }
	    
	    int pieceX = mx + pieceShifts[row][col][0];
	    // The overlay's bottom sits on the bottom of the sheet cell (my + row height) before the
	    // pieceShifts offset is applied.
	    int pieceY = my + this.rowHeights[row + 1] + pieceShifts[row][col][1] - pieceRowHeights[pieceRow + 1];
	 
	    g.setClip(pieceX, pieceY, pieceColWidths[pieceRow][pieceCol + 1], pieceRowHeights[pieceRow + 1]);
	 
	    g.drawImage(this.battle.swordImage, pieceX - pieceLeft, pieceY - pieceTop, Graphics.TOP | Graphics.LEFT);
	   
	  }
	  /**
	   * Draws the card effect for one frame of a formation: animFrame is turned into a card and a
	   * frame inside it, frames 0 and 1 never show an effect, and the rest are looked up in
	   * effectCells.
	   */
	  private void drawSlotBlock(Graphics graphics, int[] formation, int x, int y, int animFrame)
	  {
	    int cardFrame = 0;
	    int cardId = 0;
	    int framesSeen = 0;

	    // Walks the cards in order, adding each card's frame count, until the running total passes
	    // animFrame. cardId ends as that card's id and cardFrame as the frame inside it. With cards
	    // of 4 and 5 frames and animFrame 6, the first card covers 0..3, so cardId is the second
	    // card and cardFrame is 2.
	    for (int i = 0; (framesSeen < animFrame + 1) && (i < formation.length); i++) {
	      if (formation[i] >= 0) {
	        cardId = formation[i];
	        cardFrame = animFrame - framesSeen;
	        
	        framesSeen += this.frameSlots[formation[i]].length;
	      }
	    }

	    // Card 3, with 4 frames and 2 effect entries, shows effects only on its frames 2 and 3.
	    if ((cardFrame < 2) || (cardFrame >= 2 + effectCells[cardId].length)) {
	      return;
	    }

	    // Entries pack (row + 1) << 16 | (col + 1) into the swordShadowImage atlas, so 0 means
	    // nothing is drawn for that frame. 65539 is 1 << 16 | 3, which gives row 0, column 2 after
	    // the decrement below.
	    int effectRow = effectCells[cardId][cardFrame - 2] >> 16;
	    int effectCol = effectCells[cardId][cardFrame - 2] & 0xFFFF;

	    if ((effectRow == 0) && (effectCol == 0)) {
	      return;
	    }

	    effectRow--;
	    effectCol--;

	    // Card 3 on frame 3 reads 65540, row 0 column 3: a 41 by 18 cell moved 34 right and 17
	    // down.
	    x += effectDX[cardId][cardFrame - 2];
	    y -= effectDY[cardId][cardFrame - 2];
	    int cellLeft = 0;
	    int cellTop = 0;
	    for (int i = 0; i < effectCol + 1; i++) {
	      cellLeft += effectColWidths[effectRow][i];
	    }
	    for (int i = 0; i < effectRow + 1; i++) {
	      cellTop += effectRowHeights[i];
	    }

	    graphics.setClip(x, y, effectColWidths[effectRow][effectCol + 1], effectRowHeights[effectRow + 1]);
	    graphics.drawImage(this.battle.swordShadowImage, x - cellLeft, y - cellTop, Graphics.TOP | Graphics.LEFT);
	  }
	  /**
	   * Draws a unit's idle cells in a fight. The player alternates (1, 1) and (0, 4), with row 1
	   * drawn 16 lower (63 - 47) so the bottoms match; in state 4 it keeps (1, 1) and shakes one
	   * pixel each frame.
	   */
	  public void drawSprites(Graphics g) {
			if (this.unitType == 0) {
				int[][] cells;
				if (this.state == 4){
					cells = new int[][] { { 1, 1 },{ 1, 1 } };
				} else {
					cells = new int[][] { { 1, 1 }, { 0, 4 } };
				}
				int cellWidth = this.colWidths[cells[this.frame % 2][0]][(cells[this.frame % 2][1] + 1)];
				int cellHeight = this.rowHeights[(cells[this.frame % 2][0] + 1)];
				int cellLeft = 0;
				int cellTop = 0;
				for (int i = 0; i < cells[this.frame % 2][1] + 1; i++) {
					cellLeft += this.colWidths[cells[this.frame % 2][0]][i];
				}
				for (int i = 0; i < cells[this.frame % 2][0] + 1; i++) {
					cellTop += this.rowHeights[i];
				}
				if (this.state == 4) {
					drawRegion(cellLeft, cellTop, cellWidth, cellHeight, this.posX - map.selectedIndex - this.frame%2, this.posY - map.scrollY+16, 0);
					drawPiece(g, this.posX - map.selectedIndex - this.frame % 2 , this.posY - map.scrollY+16, cells [0][0], cells[0][1]);
				} else if(cells[this.frame % 2][0] == 1){
					drawRegion(cellLeft, cellTop, cellWidth, cellHeight, this.posX - map.selectedIndex, this.posY - map.scrollY+16, 0);
					drawPiece(g, this.posX - map.selectedIndex, this.posY - map.scrollY+16, cells[0][0], cells[0][1]);
				}else{
					drawRegion(cellLeft, cellTop, cellWidth, cellHeight, this.posX - map.selectedIndex, this.posY - map.scrollY, 0);
					drawPiece(g, this.posX - map.selectedIndex, this.posY - map.scrollY, cells[1][0], cells[1][1]);
				}   
			} else {
				int x, y;
				int[] cells = new int[2];
				cells[0] = monsterAnims[(this.unitType - 1)][2][0];
				cells[1] = monsterAnims[(this.unitType - 1)][2][1];
				y = 60;
				// Monsters idle on the cells from monsterAnims[type - 1][2]. In state 2 they hold
				// the second cell.
				if (this.state == 2) {
					// Type 1 idles on cells 0 and 1: 31 and 25 wide, drawn 16 and 12 pixels left
					// of posX.
					x = cellEdges[(this.unitType - 1)][(cells[1] + 1)] - cellEdges[(this.unitType - 1)][cells[1]];
					drawRegion(cellEdges[(this.unitType - 1)][cells[1]], 0, x, y, this.posX - map.selectedIndex - frameDX[(this.unitType - 1)][cells[1]], this.posY - map.scrollY, 0);
				} else {
					x = cellEdges[(this.unitType - 1)][(cells[this.frame % 2] + 1)] - cellEdges[(this.unitType - 1)][cells[this.frame % 2]];
					drawRegion(cellEdges[(this.unitType - 1)][cells[this.frame % 2]], 0, x, y, this.posX - map.selectedIndex - frameDX[(this.unitType - 1)][cells[this.frame % 2]], this.posY - map.scrollY, 0);
				}
			}
		}
	  /**
	   * Fills path, offsetX and offsetY with one entry per card frame, in card order and skipping
	   * negative ids. Each card's frameSlots length sets its frame count, and animFrames must have
	   * at least that many entries.
	   */
	  protected void buildFrames(int[] formation, int offset) {
		    int total=0;
		    if (formation == null) {
		      for (int i = 0; i < 5; i++) {
		        if (this.slotIds[i + offset] >= 0) {
		          total += this.frameSlots[this.slotIds[i + offset]].length;
		        }

		      }

		    }
		    else
		    {
		      for (int i = 0; i < formation.length; i++) {
		        if (formation[i] >= 0) {
		          total += this.frameSlots[formation[i]].length;
		        }

		      }

		    }

		    this.path = new int[total][2];
		    int step = 0;
		    this.offsetX = new int[total];
		    this.offsetY = new int[total];
		    if (formation == null) {
		      for (int i = 0; i < 5; i++) {
		        if (this.slotIds[i + offset] >= 0) {
		          for (int j = 0; j < this.frameSlots[this.slotIds[i + offset]].length; j++) {
		            // Unpacks (dx + 30) << 16 | (dy + 30): 2949150 gives offsetX 15 and offsetY 0.
		            this.offsetX[step] = ((animFrames[this.slotIds[i + offset]][j] >> 16)-30);
		            this.offsetY[step] = ((animFrames[this.slotIds[i + offset]][j] & 0xFFFF)-30);
		            
		            this.path[step][0] = this.frameSlots[this.slotIds[i + offset]][j][0];
		            this.path[step][1] = this.frameSlots[this.slotIds[i + offset]][j][1];
		            
		            step++;
		          }
		        }
		        }
		      	return;
	
		     }
		    // With a formation every entry is used; offset only picks the five slotIds in the
		    // branch above.
		    for (int i = 0; i < formation.length; i++) {
		        if (formation[i] >= 0) {
		          for (int j = 0; j < this.frameSlots[formation[i]].length; j++) {
		        	  this.offsetX[step] = ((animFrames[formation[i]][j] >> 16)-30);
			            this.offsetY[step] = ((animFrames[formation[i]][j] & 0xFFFF)-30);
			            
			            this.path[step][0] = this.frameSlots[formation[i]][j][0];
			            this.path[step][1] = this.frameSlots[formation[i]][j][1];
			            
			            step++;
		          }
		        }

		      }

	  }
    /**
     * Returns the first free damageNumbers slot; when all five are in use the index wraps to 0 and
     * that number is overwritten.
     */
    public int findFreeSlot(BattleUnit target) {
	    int i = 0;
	    while ((i < target.damageNumbers.length) && (target.damageNumbers[i] != -1)) {
	      i++;
	    }
	    i %= target.damageNumbers.length;
	    return i;
	  }

    /**
     * Rolls a value between 90 % and just under 110 % of a base, Math.abs keeping the remainder
     * non-negative. base 37 gives 33 + rand % 7, so 33 to 39. A base of 0 makes the modulus 0 and
     * throws ArithmeticException.
     */
    public int rollDamage(int cardId, int troopIndex, int attackerType, int base)
    { int damage=0;
    	if (attackerType == 0) {
	      // With a troop, the base comes from that troop's getBaseDamage at the rank passed in
	      // base.
	      if (troopIndex >= 0) {
	        base = this.troops[troopIndex].getBaseDamage(base);
	        // Each point of getAttackBonus adds 50 % to the troop's base damage.
	        base = base * (100 + getAttackBonus() * 50) / 100;
	        damage = base * 90 / 100 + 
	          Math.abs(random.nextInt()) % (base * 110 / 100 - base * 90 / 100);
	      }
	      else
	      {
	        // Without a troop, the base comes from equips[0], cardId and getDefense() / 25 * 2, and
	        // is then raised 35 % per defense point.
	        damage = (this.troops[0].getWeaponDamage(this.equips[0] >> 16) + this.troops[0].getRandomDamage(cardId) + getDefense() / 25 * 2) * (100 + getDefense() * 35) / 100;
	      }
	    }
	    else {
	    	// Monsters use 15 plus 11 per level above 1: level 3 gives 37.
	    	base = ((this.level >> 16) - 1)*11+15;
	      damage = base * 90 / 100 + 
	        Math.abs(random.nextInt()) % (base * 110 / 100 - base * 90 / 100);
	      
	    }
	    return damage;
	  
    }
  
    /**
     * The attackPower level plus troop skill bonuses for equips 1 and 2 with ids above 200, plus
     * 15 under status bit 2, then 20 % off under bit 5.
     */
    public int getAttack() {
      int i = this.attackPower >> 16;
      if (this.equips[1] >> 16 > 200){
      	i += this.troops[0].getSkillBonus(this.equips[1] >> 16);
      }
      if (this.equips[2] >> 16 > 200){
      	i += this.troops[0].getSkillBonus(this.equips[2] >> 16);
      }
      i += ((this.statusFlags >> 2) & 1) * 15;
     
      i = i * (100 - ((this.statusFlags >> 5) & 1) * 20) / 100;
      return i;
    }
    
    /**
     * Same tile index as the left and up moves in tryMove: the unit's top tile row times tiles per
     * row plus its column.
     */
    public int getCellIndex() {
	    return (this.posY - 16 + 1) / 16 * (map.mapWidth / 16) + this.posX / 16 ;
	  }
  
    /**
     * The player reduces 5 scaled by 75 % per attack point: getAttack 2 gives 5 * 250 / 100 = 12.
     * Others reduce 5 + 10 per level above 1, so 25 at level 3.
     */
    public int getDamageReduction(int type){
      int i=0;
      
      if (type == 0){
        i = 5 * (100 + 75 * getAttack()) / 100;
      }else{
    	  i = 5 + ((this.level >> 16) - 1)*10;
      }

      return i;
    }
    public int getDirection() {
	      
	      if ((this.unitType > 0) && (this.frame == 0)) {
	        // A monster picks a random direction, -1 to -4, whenever frame is 0; the shifts clear
	        // the sign bit so the remainder is 0 to 3.
	        this.lastDir = -((random.nextInt() << 1 >>> 1) % 4 + 1);
	      }

	      return this.lastDir;
	    }
    /**
     * v * 3 + 1. It is used both as experience per enemy and inside getExpNeeded.
     */
    public int getExpStep(int v) {
        return v*3+1;
    }
	 /**
	  * (level * 3) + 3, read from the unit passed in: level 4 gives 15.
	  */
	 public  int getGoldValue(BattleUnit bu) {
		    return (bu.level >> 16) * 3 + 3;
		  }

	  /**
	   * The attackStat level plus troop attack bonuses for equips 1 and 2 with ids above 200, plus
	   * 15 under status bit 0; rollDamage adds 50 % per point.
	   */
	  public int getAttackBonus() {
		    int i = this.attackStat >> 16;
		    if (this.equips[1] >> 16 > 200)
		      i += this.troops[0].getAttackBonus(this.equips[1] >> 16);
		    if (this.equips[2] >> 16 > 200) {
		      i += this.troops[0].getAttackBonus(this.equips[2] >> 16);
		    }
		    i += (this.statusFlags & 0x1) * 15;
		    return i;
		  }

		  /**
		   * The player has 20 + 80 per level, others 50 + 180 per level: level 3 gives 260 and
		   * 590.
		   */
		  public int getMaxHp(int type)
		  {int  i=0;
		    if (type == 0)
		      i = 20 + 80*(this.level >> 16);
		    else
		      i = 50 + 180*(this.level >> 16);
		    return i;
		  }
		  /**
		   * Adds 0 to 3 to the unit's level from r in 0..100: above 70 or at most 5 adds 0, 31 to
		   * 70 adds 1, 16 to 30 adds 2, 6 to 15 adds 3.
		   */
		  public int randomLevel(){
			  int i=0;
			  int r = Math.abs(random.nextInt() % 101);
	       		     if (r > 70) {i=0;
			       } else if (r > 30) {i=1;
			       } else if (r > 15) {i=2;
			       } else if (r > 5) {i=3;
			       } 
	       		  return i+(this.level >> 16);
	       	  }
      /**
       * All needs scale with getExpStep(level). At level 4, getExpStep is 13, so types 0 and 3
       * need 65, type 1 needs 78 and type 2 needs 52. Type 2 needs 0 at level 0, and any other
       * skillType returns 0.
       */
      public int getExpNeeded(int skillType) {
	    int i = 0;

	    switch (skillType) {
	    case 0:
	      i = (( this.level >> 16) + 1) * getExpStep(this.level >> 16); break;
	    case 3:
	      i = (( this.level >> 16) + 1) * getExpStep(this.level >> 16); break;
	    case 1:
	      i = (( this.level >> 16) + 2) * getExpStep(this.level >> 16); break;
	    case 2:
	      i = ( this.level >> 16) * getExpStep(this.level >> 16); break;
	    default:
	      break;
	    }
	    return i;
	  }
    
    /**
     * defenseStat level plus troops[0].getDefenseBonus for each equip id above 200 in slots 1 and 2. Bit
     * 1 adds 15.
     */
    public int getDefense() {
	    
    	int i = this.defenseStat >> 16;
    	
    	if (this.equips[1] >> 16 > 200)
	      i += this.troops[0].getDefenseBonus(this.equips[1] >> 16);
	    if (this.equips[2] >> 16 > 200)
	      i += this.troops[0].getDefenseBonus(this.equips[2] >> 16);
	    
	    i += (this.statusFlags >> 1 & 0x1) * 15;

	    return i;
	  }
  
    /**
     * Index of the first recruited troop, or -1 when none is. The player's troop 0 is recruited
     * from the start, so a step under way goes on to the next cell.
     */
    public int findTroopIndex()
    {
      for (int i = 0; this.troops != null && i < this.troops.length; i++) {
        if (this.troops[i].recruited) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Index of the first troop whose itemId matches, or -1 when none does or troops is null.
     */
    public int getTargetId(int itemId)
    {
      if (this.troops != null) {
        for (int i = 0; i < this.troops.length; i++) {
          if (this.troops[i].itemId == itemId) {
            return i;
          }
        }

        return -1;
      }

      return -1;
	}
    
	  /**
	   * Clears mana, status, state and damage marks. A player also gets its stats, items, equips,
	   * troops and gold; any other unit only has hp set from the non-player formula at its current
	   * level, 50 at level 0, and startLevel is not applied.
	   */
	  public void reset(int startLevel, boolean isPlayer)
	  {  this.mana = 0;
		 this.statusFlags=0;
		  this.state = 0;
		  this.damageMask = 0;
		  if(isPlayer){
			// A new player starts all packed fields at 1 << 16, which is level 1 with 0
			// experience; level itself starts at startLevel.
			this.attackPower = 65536;
		    this.attackStat = 65536;
		    this.defenseStat =  65536;
		    this.level =  startLevel <<16;
		    // Three equip slots, which attackUnit's death check counts on.
		    this.equips = new int[3];
		    this.hp = getMaxHp(0);
		    this.items = new int[60];
		    this.buffs = new int[3];
		    // Five troops with ids 1 to 5; only troop 0 starts recruited.
		    this.troops = new SoundPlayer[5];
		    this.troops[0] = new SoundPlayer(1);
		    this.troops[1] = new SoundPlayer(2);
		    this.troops[2] = new SoundPlayer(3);
		    this.troops[3] = new SoundPlayer(4);
		    this.troops[4] = new SoundPlayer(5);
		    this.troops[0].recruited =true;
		    this.gold = 300;
		    this.slotIds[0] = 0;
		    // Only cooldowns[0] is set, to 0.
		    for (int i = 0; i < 1; i++) {
		      this.cooldowns[i] = i;
		    }
		    // Starter items use addItem's id << 16 | count packing: 65546 is id 1 with count 10.
		    addItem(65546);
		    addItem(917506);
		    addItem(720898);
		    addItem(786434);
		    addItem(851970);
		    this.equips[0] = 6619137;
		    return;
	  }
		  this.hp = getMaxHp(1);
  }

  /**
   * Returns 0 when no entry with that id and a count above 0 exists, 1 when one was used, and 2
   * when the last one was used and the entry cleared. Heals clamp to getMaxHp(unitType), and mana
   * clamps to the active troop's getMaxMana.
   */
  public int useItem(int itemId, int[] items) {
    int flag = 0;
    // The first entry with that id and a nonzero count is used.
    for (flag = 0; flag < items.length; flag++) {
      if (((items[flag] & 0xFFFF) != 0) && (items[flag] >> 16 == itemId)) {
        break;
      }
    }

    if (flag == items.length) {
      return 0;
    }

    if ((items[flag] & 0xFFFF) > 0) {
      items[flag] -= 1;

      switch (itemId) {
      case 1:
        this.hp = (this.hp + 150 > getMaxHp(this.unitType) ? getMaxHp(this.unitType) : this.hp + 150);
        break;
      case 4:
        this.hp = (this.hp + 1500 > getMaxHp(this.unitType) ? getMaxHp(this.unitType) : this.hp + 1500);
        break;
      case 2:
        this.hp = (this.hp + 350 > getMaxHp(this.unitType) ? getMaxHp(this.unitType) : this.hp + 350);
        break;
      case 3:
        this.hp = (this.hp + 700 > getMaxHp(this.unitType) ? getMaxHp(this.unitType) : this.hp + 700);
        break;
      case 8:
        this.mana = (this.mana + 400 > this.troops[this.activeTroop].getMaxMana() ? this.troops[this.activeTroop].getMaxMana() : this.mana + 400);
        break;
      case 7:
        this.mana = (this.mana + 200 > this.troops[this.activeTroop].getMaxMana() ? this.troops[this.activeTroop].getMaxMana() : this.mana + 200);
        break;
      case 5:
        this.hp = (this.hp + 2500 > getMaxHp(this.unitType) ? getMaxHp(this.unitType) : this.hp + 2500);
        break;
      case 6:
        this.hp = getMaxHp(this.unitType);
        break;
      case 10:
        this.hp = getMaxHp(this.unitType);
        this.mana = this.troops[this.activeTroop].getMaxMana();
        break;
      case 9:
        this.mana = this.troops[this.activeTroop].getMaxMana();
        break;
      case 11:
        // Items 11, 12 and 13 clear bits 3, 4 and 5; 14 clears all three, since 0xc7 keeps every
        // low bit except 3, 4 and 5.
        this.statusFlags &= 0xf7;
        break;
      case 16:
        // Items 15, 16 and 17 set bits 0, 1 and 2 and restart the timer that update uses to clear
        // them.
        this.statusFlags |= 2;
        this.hasteTimer = 0;
        break;
      case 12:
        this.statusFlags &= 0xef;
        break;
      case 15:
        this.statusFlags |= 1;
        this.shieldTimer = 0;
        break;
      case 14:
        this.statusFlags &= 0xc7;
        break;
      case 17:
        this.statusFlags |= 4;
        this.rageTimer = 0;
        break;
      case 13:
        this.statusFlags &= 0xdf;
        break;
      default:
        break;
      }

      if ((items[flag] & 0xFFFF) == 0) {
        items[flag] = 0;
        return 2;
      }

      return 1;
    }

    return 0;
  }

  /**
   * The active troop's itemId once mana reaches 200, else -1.
   */
  public int getTargetIdOfSkill(int skill) {
    int tid = -1;
    if (this.mana >= 200)
      tid = this.troops[this.activeTroop].itemId;
    return tid;
  }
  /**
   * Raises each packed stat by at most one level per call when its experience reaches
   * getExpNeeded: attackStat uses type 1, defenseStat type 2, attackPower type 3 and level type 0.
   * Every need is computed from the main level.
   */
  public void levelUp() {
    // Level 4 with 80 in attackStat's lower half needs 78, leaving level 5 with 2.
    if ((this.attackStat & 0xFFFF) >= getExpNeeded(1)) {
      this.attackStat -= getExpNeeded(1);

      this.attackStat += 65536;

      if (this.attackStat >> 16 >= 120) {
        // 7864320 is 120 << 16: level 120 with no experience.
        this.attackStat = 7864320;
      }
    }

    if ((this.defenseStat & 0xFFFF) >= getExpNeeded(2)) {
      this.defenseStat -= getExpNeeded(2);

      this.defenseStat += 65536;

      if (this.defenseStat >> 16 >= 120) {
        this.defenseStat = 7864320;
      }
    }

    if ((this.attackPower & 0xFFFF) >= getExpNeeded(3)) {
      this.attackPower -= getExpNeeded(3);

      this.attackPower += 65536;

      if (this.attackPower >> 16 >= 120) {
        this.attackPower = 7864320;
      }
    }

    // A main level-up also refills hp with the player formula, starts the ring with flashTimer 17
    // and clears every status bit.
    if ((this.level & 0xFFFF) >= getExpNeeded(0)) {
      this.level -= getExpNeeded(0);

      this.level += 65536;
      this.hp = getMaxHp(0);
      if (this.level >> 16 >= 120) {
        this.level = 7864320;
      }
      
      this.flashTimer = 17;
      this.statusFlags = 0;
    }
  }
  /**
   * Per enemy, the base is getExpStep(enemy level). It rises 30 % per level the enemy is above (300 %
   * once the gap exceeds 10) or falls 10 % per level below (-100 % past 10), and at least 1 is
   * always counted. A level 5 unit against a level 7 enemy gets 22 * 160 / 100 = 35.
   */
  public void gainExperience(BattleUnit[] actors)
  {
    int expGained = 0;
    // Without actors nothing is logged and no spoils are settled, but levelUp still runs.
    if (actors != null){
      for (int j = 0; j < actors.length; j++) {
        int i = 0;

        int exp = 0;

        int sl = this.level >> 16;
        int el = actors[j].level >> 16;
        
        i += getExpStep(el);
         
        int r = 0;
        
        if (el > sl) {
          r = el - sl > 10 ? 300 : (el - sl) * 30;
        } else {
          r = sl - el > 10 ? -100 : (sl - el) * -10;
        }

        exp = i * (100 + r) / 100;

        expGained += exp <= 0 ? 1 : exp;
      }

      this.logText = new StringBuffer().append(this.logText).append("获得 经验:").append(expGained).append(" ").toString();

      settleSpoils(actors);
    }

    // The same total is added to the lower half of all four packed fields.
    this.level += expGained;
    this.attackPower += expGained;
    this.attackStat += expGained;
    this.defenseStat += expGained;

    levelUp();
  }
  /**
   * Limits a horizontal step. For the player it is shortened or zeroed so the player stays 34
   * pixels short of the nearest enemy and 68 pixels inside battle.scene.mapWidth; for a monster it
   * is raised so the monster stays at least 34 pixels right of the player.
   */
  private int calcMove(int offX) {
	     
	 	  int length=0;
	 	  int currX=34;
	 	  int nextX=34;
	 	 int mapWidth = map.mapWidth;
	 	 int min;
	 	  
	 	   if (this.unitType == 0){ 
	 		   
	 		   	// Without an enemy list the step comes back as 2000.
	 		   	if(this.battle.allies==null){
	 		   		return 2000;
	 		   	}
	 		   	int index=0;
	             // The enemy with the smallest posX below mapWidth counts as the nearest.
	             for (int i = 0; i < this.battle.allies.length; i++) {
	     			if (this.battle.allies[i]!=null && (this.battle.allies[i].posX) < mapWidth){
	     				mapWidth = this.battle.allies[i].posX;//最近的一个
	     				index = i;
	     			}
	     		}
	            // Player at 100 stepping 20 toward an enemy at 140 gets min(20, 140 - 100 - 34) =
	            // 6.
	            min = Math.min(offX, mapWidth-this.posX-currX);
	           
	            if(min<=0)min = 0;
	            else if(this.posX + min + nextX + nextX >= this.battle.scene.mapWidth)min = 0;
	            // A shortened step pushes enemies that would end up closer than 34 pixels by the
	            // same amount.
	            if(min<offX && min>0){ 
	              for (int i = 0; i < this.battle.allies.length; i++) {
	    	          if ((this.posX + min+ currX > this.battle.allies[i].posX ) ){
	    	    	   		this.battle.allies[i].posX+=min;
	    	          }
	    	   		}
	              return min;
	            }
	            return min;
	     }
	           min =Math.max(offX,this.battle.player.posX + currX - this.posX);
	     
		return min;
	 }

	  
  /**
   * Runs once per tick for each unit. number is the caller's tick count, mons the units hit by the
   * special, and batt the battle passed on to attackTarget.
   */
  public void update(BattleUnit player, int number, BattleUnit[] mons, Battle batt)
  {if (this.damageNumbers != null) { 
      // Damage numbers rise 2 pixels a tick until 30; paintMenu removes them after that.
      for (int i = 0; i < this.damageNumbers.length; i++) {
        if ((this.damageNumbers[i] >= 0) && ((this.damageNumbers[i] & 0xFFFF) < 30)) 
          this.damageNumbers[i] += 2;
      }
    }
    // Only units with troops regenerate mana and hp: 1 mana per tick, plus 1 hp for each equip 210
    // and 1 more mana for each equip 211, all capped.
    if (Battle.inFight && this.troops != null) {
      if (this.state != 3) {
        // Mana grows by 1 per tick up to getMaxMana. Equip 210 adds 1 hp per tick and 211 adds 1
        // more mana per tick, each capped the same way.
        this.mana += (((this.mana + 1 <= this.troops[this.activeTroop].getMaxMana()) ? 1 : 0));

        for (int i = 0; i < this.equips.length; i++) {
          if (this.equips[i] >> 16 == 210) {
            this.hp += (((this.hp + 1 <= getMaxHp(this.unitType)) ? 1 : 0));
          }
          else if (this.equips[i] >> 16 == 211) {
            this.mana += (((this.mana + 1 <= this.troops[this.activeTroop].getMaxMana()) ? 1 : 0));
          }
        }
      }
      else if (this.state == 3) { 
        // The special ends once frame passes 50: every unit in mons is hit with the active troop,
        // and mana keeps only its remainder below 200, so 450 becomes 50.
        if (frame++ > 50) { 
          this.state = 0;
          this.frame = 0;

          for (int i = 0; i < mons.length; i++) {
            attackTarget(this.activeTroop, mons[i], batt);
          }

          if (this.mana >= 200)
            this.mana -= this.mana / 200 * 200;
        }
      }
    }

    // Timed bits clear after their counters reach 100, 100 and 80 ticks; the hit flash clears
    // after 5.
    if (((this.statusFlags & 1) == 1) && (++this.shieldTimer >= 100) )
    {
      this.statusFlags &= 0xfe;
    }
    if (((this.statusFlags & 2) == 2)&& (++hasteTimer >= 100) )
    {
      this.statusFlags &= 0xfd;
    }
    if (((this.statusFlags & 0x4) == 4) && (++this.rageTimer >= 80) )
    {
      this.statusFlags &= 0xfb;
    }

    if (((this.statusFlags & 0x40) == 64) && (++this.hitCounter >= 5) )
    {
      this.statusFlags &= 0xbf;
    }

    // Bit 4 drains 1 % of the player-formula maximum every tenth tick while hp is above 30 % of
    // it: 2 hp at level 3.
    if (((this.statusFlags & 0x10) == 16) && (number % 10 == 0) && (this.hp > getMaxHp(0) * 30 / 100))
    {
      this.hp -= getMaxHp(0) / 100;
    }

    // Bit 3 makes the player cycle in a fight: after 5 seconds since Battle.lastActTime outside
    // the special it enters state 4 and loses its formation, and after 3.9 seconds in state 4 it
    // returns to state 0.
    if ((this.statusFlags & 0x8) == 0x8) {
      if (Battle.inFight && this.unitType == 0) {
      if (this.state == 4) {
        if (System.currentTimeMillis() - Battle.lastActTime > 3900L)
        {
          this.state = 0;
          this.frame = 2;
          this.posY = 120;
          Battle.lastActTime = System.currentTimeMillis();
        }
      }
      else if (this.state != 3) {
        if (System.currentTimeMillis() - Battle.lastActTime > 5000L)
        {
          this.state = 4;
          this.posY = 120;
          this.frame = 0;
          this.path = null;
          this.offsetX = null;
          this.offsetY = null;
          Battle.lastActTime = System.currentTimeMillis();
        }
      }
      }
    }

    // Any unit at 0 hp or below becomes state -1 here, even without a lethal hit.
    if (this.hp <= 0){ 
      if (this.state > -1) {
        this.state = -1;
      }
    }

  }
  
  /**
   * Hits one unit with the active troop's special and records it as a damage number: the roll is
   * cut by status bit 5, adjusted by the poisonType match, zeroed for immune monsters and raised
   * to at least 1.
   */
  public void attackTarget(int activeTroop, BattleUnit bu, Battle battle)
  {
    int slot = findFreeSlot(bu);
    // weakType and resistantType are activeTroop + 3 and activeTroop + 4, wrapped into 1..5;
    // activeTroop 3 gives 1 and 2. A target whose poisonType equals weakType takes 50 % more, and
    // one matching resistantType takes 50 % less.
    int weakType=activeTroop + 3 > 5?activeTroop + 3-5:activeTroop + 3;
    int resistantType=activeTroop + 4 > 5?activeTroop + 4-5:activeTroop + 4;
    int bonus=0;
    
    if (weakType == bu.poisonType) {
      bonus=50;
    } else if (resistantType == bu.poisonType) {
    	bonus=-50;
    }   
    // The whole product is shifted into the upper half, because << binds looser than * and /; the
    // rise starts at 0. mana is passed to rollDamage as the rank of the troop's getBaseDamage.
    bu.damageNumbers[slot] = (rollDamage(0, activeTroop, this.unitType, this.mana) * 
      (100 - ((this.statusFlags >> 5) & 1) * 20) / 100 * (100 + bonus) / 100 << 16);

    // A monster with attackStat 4 is immune, but the next line still makes the result 1.
    bu.damageNumbers[slot] = (bu.unitType > 0 && bu.attackStat == 4  ? 0 : bu.damageNumbers[slot]);

    // 65536 is 1 << 16, a damage of 1 with rise 0.
    bu.damageNumbers[slot] = (bu.damageNumbers[slot] >> 16 > 0 ? bu.damageNumbers[slot] : 65536);

    bu.hp -= bu.damageNumbers[slot] >>16;

    this.battle.refresh();
    bu.statusFlags |= 64;
    bu.hitCounter = 0;
    
    // Each hit knocks the target 16 pixels right, but never past mapWidth - 40.
    if (bu.posX + 16 >= map.mapWidth - 40) {
    	 bu.posX = map.mapWidth - 40;
    } else {
      bu.posX += 16;
    }

    // Each hit raises the troop's level by 1, up to 210.
    if (this.troops[activeTroop].level < 210) {
      this.troops[activeTroop].level += 1;
    }

    if ((bu.hp <= 0) && (bu.state > -1))
      bu.state = -1;
  }

}
