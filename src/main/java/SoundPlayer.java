/*
 * Holds one MIDP media player with its volume control and, in the same class, a set of game rules
 * keyed on item ids and a character level. The String constructor loads and prefetches an audio
 * resource, and play, stop and the volume methods then drive that player. After release, player is
 * null, so play and stop do nothing. The int constructor only records an item id and leaves the
 * player null. Item lookups split ids into ranges above 300, 201 to 300, 101 to 200 and 1 to 100,
 * while bonus methods read only the last two digits.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
    
    public Player player;
    public VolumeControl volumeControl;
    public int volume;
    public boolean recruited;
    /**
     * Level drives getBaseDamage, getTier, getMaxMana and getExpThreshold.
     */
    public int level;
    public int itemId;
    /**
     * Adds one bracket per rank threshold on a base of 30. For level 90 and rank 500: 15 from the
     * first bracket, then (90 - 45) % 75 / 3 = 15, giving 60.
     */
    public int getBaseDamage(int rank) {
        int damage = 30;
        damage += level < 45 ? level % 45/3 : 15;
        damage += rank >= 400 ? level < 120 ? (level-45)%75/3 : 25 : 0;
        damage += rank >= 600 ? (level-120)%91/3 : 0;
        return damage;
    }
    public SoundPlayer(int id){
        itemId = id;
    }
    /**
     * Prefetches so the first play call can start without acquiring resources. The stream is
     * closed only once prefetch has succeeded. On either exception, player is left null and
     * volumeControl stays unset.
     */
    public SoundPlayer(String name, String type){
        try
        {
            volume = 100;
            InputStream in = getClass().getResourceAsStream(name);
            player = Manager.createPlayer(in, type);
            player.prefetch();
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            in.close();
            in = null;
            System.gc();
        }
        catch (final IOException e1)
        {
            e1.printStackTrace();
            player = null;
            System.gc();
        }
        catch (final MediaException e2)
        {
            e2.printStackTrace();
            player = null;
            System.gc();
        }
    }
    public int getWeaponDamage(int id){
        // Only the last two digits count. l of 1 to 8, and 0, give 10; l = 10 gives (10 - 9) * 3 +
        // 2 = 5.
        int l = id % 100;
        int damage = 0;
        if(l-1<8){
            damage = 10;
        }else{
            // For l = 20: (20 - 9) * 3 + 2 = 35, and l = 9 gives 2.
            damage = (l-1-8)*3 + 2;
        }
        return damage;
    }
    public void release(){
        try {
            if (player != null) {
                // Stopping first returns a started player to PREFETCHED, so the next check then
                // deallocates it before close.
                if (player.getState() == player.STARTED) {
                    player.stop();
                }
                if (player.getState() == player.PREFETCHED) {
                    player.deallocate();
                }
                player.close();
            }
        }catch (final MediaException e1){
            e1.printStackTrace();
        }
        // Cleared even when a MediaException was caught, so later play and stop calls skip the
        // player.
        player = null;
        System.gc();
    }
    public int getSkillBonus(int id){
        int bonus = 0;
        int l = id % 100;
        // Within each group of three ids (1 to 3, 4 to 6, 7 to 9), this gives the second and
        // third. The last group still gets 10, not 15.
        switch(l){
            case 3:
            case 2:
                bonus = 5;
                break;
            case 6:
            case 5:
            case 9:
            case 8:
                bonus = 10;
                break;
        }
        return bonus;
    }
    public int getItemValue(int id){
        int value = 0;
        if(id>300){
            value = 100;
        }else if(id>200){
            // Covers only ids 201 to 212. An id from 213 to 300 indexes past the end and throws.
            // The tables below likewise cover ids 101 to 107 and 1 to 17.
            int[] t = {10000,10000,10000, 25000,25000,25000, 45000,40000,40000, 35000,40000, 1000, };
            value = t[id-201];
        }else if(id>100){
            int[] t = {0,1000,3000,7000,15000,30000,65000,};
            value = t[id-101];
        }else if(id>0){
            int[] t = {12,30,60,100,150,200,100,200,300,450,50,50,60,200,280,280,280, };
            value = t[id-1];
        }
        return value;
    }
    public int getAttackBonus(int id){
        int bonus = 0;
        int l = id % 100;
        // Attack takes the first and third id of each group of three, with 5, 10 or 15 by group.
        switch(l){
            case 3:
            case 1:
                bonus = 5;
                break;
            case 6:
            case 4:
                bonus = 10;
                break;
            case 9:
            case 7:
                bonus = 15;
                break;
        }
        return bonus;
    }
    public String getItemDescription(int id){
        String desc = "";
        if(id>300){
            String[] t = {"一种珍贵的药材",};
            desc = t[id-301];
        }else if(id>200){
            String[] t = {"装备后 心+5，技+5", "装备后 技+5，体+5", "装备后 心+5，体+5",
                          "装备后 心+10，技+10", "装备后 技+10，体+10", "装备后 心+10，体+10",
                          "装备后 心+15，技+15", "装备后 技+15，体+10", "装备后 心+15，体+10",
                          "HP逐渐恢复", "气逐渐恢复", "自动复活一次（需装备）",
                          };
            desc = t[id-201];
        }else if(id>100){
            String[] t = {"攻击+10（必须装备）","攻击+3（可用气）","攻击+5（可用气）","攻击+7（可用气）","攻击+9（可用气）","攻击+11（可用气）","攻击+13（可用气）",};
            desc = t[id-101];
        }else if(id>0){
            String[] t = {"恢复150血","恢复350血","恢复700血","恢复1500血","恢复2500血","恢复全部血","蓄满一段气","蓄满二段气","蓄满三段气","恢复全部血,蓄满三段气","治疗麻痹","治疗中毒","治疗生病","治疗麻痹+中毒+生病","10秒内增加心力15点","10秒内增加技力15点","8秒内增加体力15点", };
            desc = t[id-1];
        }
        // A newline is always appended, even for ids of zero or below that leave desc empty.
        return desc+"\n";
    }
    public String getItemName(int id){
        String name = "";
        if(id>300){
            String[] t = {"雪绒花",};
            name = t[id-301];
        }else if(id>200){
            String[] t = {"玄铁手镯","疾风手镯","梵日手镯","星宿戒指","虎魄戒指","太虛戒指",
                          "赤炎项链","雷鸣项链","天赐项链","体还符","气还符","还魂符",
                           };
            name = t[id-201];
        }else if(id>100){
            // Every id from 101 to 200 gets the same name.
            name = "赤诛剑";
        }else if(id>0){
            String[] t = {"小仙果","中仙果","仙果","大仙果","特大仙果","圣仙果","人参","百年人参","千年人参","万年人参","麻丹","毒丹","病丹","圣丹","心力丸","技力丸","体力丸",};
            name = t[id-1];
        }
        return name;
    }
    
    public int getDefenseBonus(int id){
        int bonus = 0;
        int l = id % 100;
        // Defense takes the first and second id of each group of three.
        switch(l){
            case 2:
            case 1:
                bonus = 5;
                break;
            case 5:
            case 4:
                bonus = 10;
                break;
            case 8:
            case 7:
                bonus = 15;
                break;
        }
        return bonus;
    }
    public int getSellPrice(int id){
        int price = 0;
        int value = getItemValue(id);
        // Integer division rounds down: a value of 150 sells for 45, and 12 sells for 3.
        price = value*30/100;
        return price;
    }
    public int getTier(){
        int tier = 1;
        // Level 45 is still tier 1 here, while getBaseDamage already caps its first bracket at
        // level 45.
        if(level>45){
            tier = 2;
        }
        if(level>120){
            tier = 3;
        }
        return tier;
    }
    public int getMaxMana(){
        int price = 0;
        // Gives 200, 400 or 600 for tiers 1 to 3.
        price = getTier()*200;
        return price;
    }
    public int getExpThreshold(){
        // Uses the same brackets as getTier: levels up to 45, 46 to 120, then above 120.
        int exp = 45;
        if(level>45){
            exp = 120;
        }
        if(level>120){
            exp = 210;
        }
        return exp;
    }
    public int getRandomDamage(int style){
        // The random part is 0 to 2 after abs. Style 5 gives 16 + 6 = 22, so results run from 22
        // to 24.
        return 16+6*(style%4) + Math.abs(BattleUnit.random.nextInt()%3);
    }
    public String getElementName(int id){
        String name = "";
        // id / 4 picks one of five prefixes and id % 4 one of four suffixes, so ids 0 to 19 are
        // accepted. For example, id 9 uses prefix 2 and suffix 1.
        String bigOne = new String[]{"五雷", "圣焰", "昆仑", "金元", "天水"}[id/4];
        String[] smallOnes = {"一式", "二式", "三式", "四式"};
        name = bigOne + smallOnes[id%4];
        return name;
    }
   
    public int getVolume()
    {
        return volumeControl.getLevel();
    }
    
    public boolean isMuted()
    {
        return volumeControl.isMuted();
    }
    
    public void stop()
    {
        try
        {
            if ((player != null) && (player.getState() == Player.STARTED))
            {
                player.stop();
            }
        }
        catch (final MediaException e)
        {
            e.printStackTrace();
        }
    }
    public void play(){

        try
        {
            if(player!=null){
                // Both branches start the player, so in effect it starts whenever it is not
                // already STARTED.
                if(player.getState()==Player.PREFETCHED){
                    player.start();
                }else if(player.getState()!=Player.STARTED){
                    player.start();
                }
            }
        }
        catch (final MediaException e)
        {
            e.printStackTrace();
        }
        
    }
    
    public void setMuted(boolean muted)
    {
        volumeControl.setMute(muted); 
    }

    public void setVolume(int level)
    {
        volumeControl.setLevel(level);
        // Stores the requested level, not the value that setLevel returns.
        volume = level;
    }
    public String getNote(){
        return null;
    }
    
    public boolean paused = false;
}
