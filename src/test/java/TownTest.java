import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The town's Item, Skill and Talk menus (shop, equipment, combine, skills, friendship) and the rules beneath them. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {

    /**
     * All tests share this one game state. NAME_ASCENDING runs them in order and each starts where
     * the one before stopped, so renaming or reordering a test breaks the next.
     */
    static final GameState2 s = PowCanvas.state;

    /** A new game (name "A", five points on ATK) into the town menu, its prologue skipped. */
    static void toTown() {
        toPrologue();
        skipPrologue();
        assertEquals(0, PowCanvas.menuState[0]);
    }

    /** The new game's prologue (screen 10) skipped with the left soft key, page by page, to the town menu. */
    static void skipPrologue() {
        // Waits out any open message box first, since the loop below only presses the left soft
        // key.
        boxClosed("the prologue");
        // At most five presses, stopping as soon as the story screen is left; each scene page
        // takes one press and the first text page skips to the end.
        for (int i = 0; i < 5 && PowCanvas.screenState == 10; i++) {
            Play.press(Play.LEFT_SOFT);
        }
        StoryTest.screen("the town", 2);
    }

    /** A new game (name "A", five points on ATK) up to its set-up confirmed. */
    static void toPrologue() {
        Play.toMainMenu();
        Play.press(Play.FIRE);
        Play.until("the info page", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.menuState[0] == 6;
            }
        });
        // These presses follow the new-game screens in order; any change to those menus changes
        // what they pick.
        Play.press(Play.FIRE, 2);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE, 5);
        Play.press(Play.FIRE);
    }

    static void boxClosed(String what) {
        Play.until(what, new Play.Condition() {
            public boolean holds() {
                return PowCanvas.messageBox.type == 0;
            }
        });
        // Two more frames before the caller reads state or presses keys.
        Play.frames(2);
    }

    static int potions(int id) {
        int count = 0;
        // Sums over all five consumable slots, so a potion split over several slots is counted
        // whole.
        for (int i = 0; i < 5; i++) {
            count += s.consumables[i].id == id ? s.consumables[i].count : 0;
        }
        return count;
    }

    /** Combine with fewer than three items is refused (preset 39); a potion and a weapon bought; a full backpack and too little gold refused. */
    @Test
    public void a_shop() {
        toTown();
        // A new game starts with an empty backpack.
        assertEquals(0, MainScreen.usedInventory());
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(12, PowCanvas.menuState[0]);
        // Up picks Combine; an empty backpack holds fewer than three items, so preset 39 refuses
        // it.
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals("Combine needs three items", 39, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        boxClosed("the combine refusal");
        assertEquals(12, PowCanvas.menuState[0]);
        assertEquals(3, PowCanvas.menuState[1]);
        Play.press(Play.DOWN);
        // Enough gold that neither purchase fails for money.
        s.gold = 100000;
        Play.press(Play.FIRE);
        assertEquals(14, PowCanvas.menuState[0]);
        // The checks below take unitPool slot 0 as potion id 1 and slot 8 as a weapon, id 101 to
        // 299.
        Unit potion = PowCanvas.unitPool[0];
        Unit weapon = PowCanvas.unitPool[8];
        assertEquals(1, potion.id);
        assertTrue(weapon.id > 100 && weapon.id < 300);
        int potionPrice = MainScreen.itemPrice(potion);
        int weaponPrice = MainScreen.itemPrice(weapon);
        Play.press(Play.FIRE);
        boxClosed("the first sale");
        assertEquals(100000 - potionPrice, s.gold);
        assertEquals(1, potions(1));
        // A stack of 5 counts as full: the next potion is refused with the Backpack box, and
        // neither screen nor gold changes.
        s.consumables[0].count = 5;
        Play.press(Play.FIRE);
        assertEquals("Backpack", PowCanvas.messageBox.lines[0]);
        boxClosed("the full backpack");
        assertEquals(2, PowCanvas.screenState);
        assertEquals(14, PowCanvas.menuState[0]);
        assertEquals(100000 - potionPrice, s.gold);
        // Eight downs move from the potion to the weapon in unitPool slot 8.
        Play.press(Play.DOWN, 8);
        Play.press(Play.FIRE);
        boxClosed("the second sale");
        assertEquals(100000 - potionPrice - weaponPrice, s.gold);
        assertEquals(1, MainScreen.usedInventory());
        assertEquals(weapon.id, s.inventory[0].id);
        assertEquals(weapon.attack, s.inventory[0].attack);
        // One gold short of the price is refused and nothing is taken.
        s.gold = weaponPrice - 1;
        Play.press(Play.FIRE);
        assertEquals("Not enough", PowCanvas.messageBox.lines[0]);
        boxClosed("the refusal");
        assertEquals(weaponPrice - 1, s.gold);
        assertEquals(1, MainScreen.usedInventory());
    }

    /** Equip: the start weapon off and on at level 1; refused under the required level; a weapon and an armour change the totals, and unequipping gives them back. */
    @Test
    public void b_equip() {
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        // Level 1 is enough to put the start weapon 116 back on.
        assertEquals(1, s.level);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        // Unequipped, 116 goes behind the bought weapon, into inventory slot 1.
        assertEquals(116, s.inventory[1].id);
        Play.press(Play.LEFT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(116, s.equipment[0].id);
        // Armour 301 is added straight to the backpack and sits in slot 1 once 116 is back on.
        PowCanvas.mainScreen.addItem(301, 0);
        Unit weapon = s.inventory[0];
        Unit armour = new Unit();
        // Copies rather than references, because equipping swaps the contents of the slots.
        PowCanvas.copyUnit(armour, s.inventory[1]);
        Unit halberd = new Unit();
        PowCanvas.copyUnit(halberd, s.equipment[0]);
        int armourSlot = MainScreen.equipSlot(301);
        int attack = s.attack, defense = s.defense, maxHp = s.maxHp, maxMp = s.maxMp;
        // One level under the weapon's requirement gives preset 17 and leaves 116 on.
        s.level = PowCanvas.requiredLevel(weapon.id) - 1;
        Play.press(Play.FIRE);
        assertEquals("level too low", 17, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        boxClosed("the level box");
        assertEquals(116, s.equipment[0].id);
        s.level = 30;
        // Saved before the press, since the swap overwrites inventory slot 0 with 116.
        short weaponId = weapon.id, weaponAttack = weapon.attack;
        Play.press(Play.FIRE);
        assertEquals(weaponId, s.equipment[0].id);
        assertEquals(116, s.inventory[0].id);
        // Example: attack 20 with the halberd's 5 and a weapon of 12 becomes 27.
        assertEquals(attack - halberd.attack + weaponAttack, s.attack);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(301, s.equipment[armourSlot].id);
        // Only 116 stays in the backpack once the armour leaves slot 1.
        assertEquals(1, MainScreen.usedInventory());
        assertEquals(defense + armour.defense, s.defense);
        assertEquals(maxHp + armour.hp, s.maxHp);
        assertEquals(maxMp + armour.mp, s.maxMp);
        // Makes sure the armour changes at least one total, so the checks above test something.
        assertTrue(armour.defense + armour.hp + armour.mp > 0);
        Play.press(Play.RIGHT);
        assertEquals(9, PowCanvas.menuCount);
        Play.press(Play.FIRE);
        // The number of down presses equals the armour's equip slot in the list of 9.
        Play.press(Play.DOWN, armourSlot);
        Play.press(Play.FIRE);
        assertEquals(0, s.equipment[0].id);
        assertEquals(0, s.equipment[armourSlot].id);
        // Both items return to the backpack beside 116, giving three used slots, and the totals
        // drop back to their values without a weapon.
        assertEquals(3, MainScreen.usedInventory());
        assertEquals(attack - halberd.attack, s.attack);
        assertEquals(defense, s.defense);
        assertEquals(maxHp, s.maxHp);
        assertEquals(maxMp, s.maxMp);
    }

    /** Three picks (one taken back first) enchant the first item and use up the other two. */
    @Test
    public void c_combine() {
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(3, PowCanvas.itemMenuState[0]);
        Unit first = new Unit();
        PowCanvas.copyUnit(first, s.inventory[0]);
        // Picking the first item a second time takes the pick back and clears itemMenuState[19].
        Play.press(Play.FIRE, 2);
        assertEquals("picked and taken back", 0, PowCanvas.itemMenuState[19]);
        // Three picks, each a slot lower: the first is enchanted and keeps its slot, and the other
        // two are used up.
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(1, MainScreen.usedInventory());
        assertEquals(first.id, s.inventory[0].id);
        // One combine adds 1 to both enchant and attack.
        assertEquals(first.enchant + 1, s.inventory[0].enchant);
        assertEquals(first.attack + 1, s.inventory[0].attack);
        assertEquals(1, PowCanvas.menuCount);
        boxClosed("the enchant box");
    }

    /** Fire raises a skill for a stat point (none left: nothing), and the digit 1 puts it in the first skill slot. */
    @Test
    public void d_skill() {
        Play.press(Play.RIGHT_SOFT, 2);
        assertEquals(0, PowCanvas.menuState[0]);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(15, PowCanvas.menuState[0]);
        Play.press(Play.DOWN);
        // With no stat points fire leaves the skill level alone; with one it spends that point for
        // a level.
        s.statPoints = 0;
        int level = s.skillLevels[1];
        Play.press(Play.FIRE);
        assertEquals(level, s.skillLevels[1]);
        s.statPoints = 1;
        Play.press(Play.FIRE);
        assertEquals(level + 1, s.skillLevels[1]);
        assertEquals(0, s.statPoints);
        // The digit key puts the highlighted skill, 13 here, into skill slot 0.
        Play.press('1');
        assertEquals(13, s.skillSlots[0]);
        Play.press(Play.RIGHT_SOFT);
    }

    /** Talk with nobody met is refused (preset 35); a won stage meets its general (his line shown, his name in it); a whole talk with him raises the friendship by 5. */
    @Test
    public void e_talk() {
        // A new game has met no general, so Talk is refused with preset 35.
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        assertEquals(35, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        boxClosed("the nobody box");
        Play.press(Play.UP, 4);
        FieldTest.toField();
        // Raised stats so the three rooms of the first stage are won quickly.
        s.attack = 300;
        s.maxHp = s.hp = 5000;
        FieldTest.fight("room 0", FieldTest.CLEARED);
        FieldTest.walkRightTo(1);
        FieldTest.fight("room 1", FieldTest.CLEARED);
        FieldTest.walkRightTo(2);
        FieldTest.fight("the stage won", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.screenState == 5 && PowCanvas.battleState == 2;
            }
        });
        // Winning meets the stage's general, with friendship 5.
        assertEquals(1, PowCanvas.generalCount);
        assertEquals(PowCanvas.stages[0].npcId, PowCanvas.generals[0][0]);
        assertEquals(5, PowCanvas.generals[1][0]);
        // textLines row 0 holds the first part and rows 1 to lineCounts[0] the rest; joined with
        // spaces they must give the whole sentence.
        StringBuffer said = new StringBuffer(PowCanvas.textLines[0][0]);
        for (int i = 1; i <= PowCanvas.lineCounts[0]; i++) {
            said.append(' ').append(PowCanvas.textLines[0][i]);
        }
        assertEquals("the name in place of '&'", "[" + PowCanvas.npcInfo.name + "] Well met. I am " + PowCanvas.npcInfo.name + ".", said.toString());
        Play.press(Play.FIRE);
        FieldTest.waitFor("the town", 2, 0);
        // Moves the cursor from wherever the town left it to entry 4 of a list that wraps at 8
        // entries: 3 presses from 1, 6 presses from 6.
        Play.press(Play.DOWN, (12 - PowCanvas.menuState[1]) % 8);
        Play.press(Play.FIRE);
        assertEquals(17, PowCanvas.menuState[0]);
        Play.press(Play.FIRE);
        assertEquals(14, PowCanvas.messageBox.code);
        assertEquals(5, PowCanvas.generals[1][0]);
        Play.press(Play.FIRE);
        boxClosed("the topic box");
        // A whole talk, presets 16 then 15, raises friendship by 5, from 5 to 10.
        Play.press(Play.FIRE);
        assertEquals(16, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        assertEquals(15, PowCanvas.messageBox.code);
        assertEquals(10, PowCanvas.generals[1][0]);
        assertEquals("friendship not yet full", 0, PowCanvas.friendMaxed);
        Play.press(Play.FIRE);
        boxClosed("the visit box");
        assertEquals(0, PowCanvas.menuState[0]);
        assertEquals(1, PowCanvas.generalCount);
        assertEquals(10, PowCanvas.generals[1][0]);
    }

    /** compactInventory, addItem with no room (0), requiredLevel by id range, formatNumber. */
    @Test
    public void f_rules() {
        PowCanvas game = PowCanvas.mainScreen;
        // Clears all 25 backpack slots so only the three ids set below are present.
        for (int i = 0; i < 25; i++) {
            s.inventory[i].clear();
        }
        s.inventory[2].id = 301;
        s.inventory[5].id = 106;
        s.inventory[24].id = 501;
        // compactInventory moves the items to the front in their old order and leaves the
        // remaining slots empty.
        game.compactInventory();
        assertEquals(301, s.inventory[0].id);
        assertEquals(106, s.inventory[1].id);
        assertEquals(501, s.inventory[2].id);
        assertEquals(0, s.inventory[3].id);
        assertEquals(0, s.inventory[24].id);
        // With all 25 slots full, addItem refuses any item and returns 0.
        for (int i = 0; i < 25; i++) {
            s.inventory[i].id = 301;
        }
        assertEquals("backpack full", 0, game.addItem(302, 0));
        // All five consumable slots hold ids 1 to 5 at 5 each, so both a full stack and a new id
        // are refused.
        for (int i = 0; i < 5; i++) {
            s.consumables[i].id = (short) (i + 1);
            s.consumables[i].count = 5;
        }
        assertEquals("five of a potion", 0, game.addItem(2, 1));
        assertEquals("no free potion slot", 0, game.addItem(7, 1));
        s.consumables[1].count = 4;
        // A stack one short of 5 takes one more.
        assertEquals(1, game.addItem(2, 1));
        assertEquals(5, s.consumables[1].count);
        int gold = s.gold;
        // Id 10250 is taken as 250 gold, not as an item.
        assertEquals(1, game.addItem(10250, 0));
        assertEquals(gold + 250, s.gold);

        // Potion ids need no level.
        assertEquals(0, PowCanvas.requiredLevel(5));
        int[] levels = { 1, 5, 10, 15, 20 };
        for (int grade = 0; grade < 5; grade++) {
            // Weapon ids 116 to 120, a run of five grades, need levels 1, 5, 10, 15 and 20.
            assertEquals(levels[grade], PowCanvas.requiredLevel(101 + 5 * 3 + grade));
        }
        // Armour reads column 6 of table 1 at row id - 301 (350 gives row 49); accessories read
        // table 2 at row id - 501 (651 gives row 150).
        assertEquals("armour table", PowCanvas.dataTables[1].getInt(350 - 301, 6), PowCanvas.requiredLevel(350));
        assertEquals("accessory table", PowCanvas.dataTables[2].getInt(651 - 501, 6), PowCanvas.requiredLevel(651));
        // The two levels differ, so reading the wrong table would show.
        assertTrue(PowCanvas.requiredLevel(350) != PowCanvas.requiredLevel(651));
        // requiredLevel also sets the tooltip to the item's name.
        assertEquals("the tooltip gets the name", MainScreen.getItemName(651), PowCanvas.tooltip.text);

        // Digits are grouped by three with commas; numbers below 1,000 get no comma.
        assertEquals("0", PowCanvas.formatNumber(0));
        assertEquals("999", PowCanvas.formatNumber(999));
        assertEquals("1,000", PowCanvas.formatNumber(1000));
        assertEquals("25,000", PowCanvas.formatNumber(25000));
        assertEquals("100,000", PowCanvas.formatNumber(100000));
        assertEquals("1,234,567", PowCanvas.formatNumber(1234567));
    }
}
