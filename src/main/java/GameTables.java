// Constant tables shared by the game classes (PowCanvas implements this interface).
public interface GameTables {

    // ---- frame timing, menus, labels (PowCanvas) ----
    public static final int[] FRAME_DELAYS = { 40, 50, 60, 70, 80 };
    /**
     * One entry per menu number, like MENU_ITEM_COUNTS below. All 29 entries are 0, so every menu
     * reads the same value.
     */
    public static final int[] MENU_MUSIC = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // entries per menu (menuState[0]); [1], [2], [14], [17] are set by the code (MainScreen)
    public static final int[] MENU_ITEM_COUNTS = { 8, 1, 1, 2, 1, 10, 1, 27, 4, 3, 6, 1, 4, 2, 1, 19, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    // soft-key labels (PowCanvas.drawSoftKeyLabels): 0 story skip, 1 field (right soft opens the menu), 2 back (menus, online
    // screens), 3 take / 4 store (warehouse), 5 reset (stat set-up), 6 select, 7 sell, 8 OK, 9 in-game menu open, 10 clear
    // (text entry), 11 OK (text entry)
    public static final String[] SOFTKEY_LABELS = { "Skip", "Menu", "Back", "Take", "Store", "Reset", "Select", "Sell", "OK", "Close",
            "Clear", "OK" };

    // ---- items ----
    // potion id: id % 3 -> RECOVER_PERCENTS, id / 3 -> RECOVER_STATS; 9 and 10 are the special items (text 54:33-34)
    public static final String[] POTION_NAMES = { "Small HP Potion", "HP Potion", "Large HP Potion", "Small MP Potion", "MP Potion",
            "Large MP Potion", "Small Elixir", "Elixir", "Large Elixir", "Return Scroll", "Revive Stone" };
    /**
     * Percent restored of the RECOVER_STATS row, picked by the POTION_NAMES index modulo 3. Index
     * 4 ("MP Potion", item id 5, since getItemName reads POTION_NAMES[id - 1]) gives 4 % 3 = 1, so
     * 60 percent of row 4 / 3 = 1, "MP".
     */
    public static final int[] RECOVER_PERCENTS = { 30, 60, 100 };
    /**
     * Index 2 restores both bars. Indexes 9 and 10, the two special items, give 9 / 3 = 10 / 3 =
     * 3, which is past the end of this table.
     */
    public static final String[] RECOVER_STATS = { "HP", "MP", "HP/MP" };
    // by id % 5: a weapon is 101 + 5 * kind + grade, so grades 0-4 sit at 1, 2, 3, 4, 0
    public static final int[] WEAPON_LEVELS = { 20, 1, 5, 10, 15 };
    public static final int[] LEVEL_THRESHOLDS = { 1, 10, 20, 30, 40 };
    // four packed rates (LSB first) for rarities 0-3; the rest of 100 is rarity 4
    public static final int[] DROP_RATES = { 0x00050F46, 0x000A1E3C, 0x010F2332, 0x02142828, 0x05192323 };

    // ---- story page ranges (startStory): story s uses [2s], [2s+1], [2s+2]; file 64 + s/6 starts at [s/6*12] ----
    // [k] = 2k: every story has 2 dialog lines and 2 scene pages, 6 stories (24 lines + 1) per story file
    public static final int[] STORY_RANGES = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44,
            46, 48, 50, 52, 54, 56, 58, 60, 62, 64, 66, 68, 70, 72, 74, 76, 78, 80, 82, 84, 86, 88, 90, 92, 94, 96, 98, 100, 102, 104,
            106, 108, 110, 112, 114, 116, 118, 120 };

    // ---- actor animation tables (initActors): [side][] frame ids into the frame-bound files, 201 ends ----
    // facing (0..7) -> side (0 down, 1 left, 2 up, 3 right)
    public static final int[] FACING_SIDES = { 0, 0, 1, 1, 2, 2, 3, 3 };
    // action 0 idle
    public static final short[][] STAND_ANIM = { { 0, 0, 0, 0, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 3, 3, 3, 3, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 6, 6, 6, 6, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 9, 9, 9, 9, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 1 walk
    public static final short[][] WALK_ANIM = { { 0, 1, 0, 2, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 3, 4, 3, 5, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 6, 7, 6, 8, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 9, 10, 9, 11, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 2 dash
    public static final short[][] RUN_ANIM = { { 1, 2, 1, 2, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 4, 5, 4, 5, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 7, 8, 7, 8, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 10, 11, 10, 11, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 3 combo
    public static final short[][] HIT_ANIM = { { 12, 13, 14, 15, 16, 17, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 18, 19, 20, 21, 22, 23, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 24, 25, 26, 27, 28, 29, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 30, 31, 32, 33, 34, 35, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 4 combo
    public static final short[][] GUARD_ANIM = { { 13, 14, 15, 16, 17, 12, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 19, 20, 21, 22, 23, 18, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 25, 26, 27, 28, 29, 24, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 31, 32, 33, 34, 35, 30, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 5 combo
    public static final short[][] JUMP_ANIM = { { 14, 15, 16, 17, 12, 13, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 20, 21, 22, 23, 18, 19, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 26, 27, 28, 29, 24, 25, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 32, 33, 34, 35, 30, 31, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 6 combo
    public static final short[][] FALL_ANIM = { { 12, 13, 14, 15, 16, 17, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 18, 19, 20, 21, 22, 23, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 24, 25, 26, 27, 28, 29, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 30, 31, 32, 33, 34, 35, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 7 combo
    public static final short[][] DASH_ANIM = { { 13, 14, 15, 16, 17, 12, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 19, 20, 21, 22, 23, 18, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 25, 26, 27, 28, 29, 24, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 31, 32, 33, 34, 35, 30, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 8 combo
    public static final short[][] DOWN_ANIM = { { 14, 15, 16, 17, 12, 13, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 20, 21, 22, 23, 18, 19, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 26, 27, 28, 29, 24, 25, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 32, 33, 34, 35, 30, 31, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 9 hurt
    public static final short[][] HURT_ANIM = { { 36, 36, 40, 40, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 37, 37, 41, 41, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 38, 38, 42, 42, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 39, 39, 43, 43, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 12 skill
    public static final short[][] SKILL_START_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // action 13 skill
    public static final short[][] SKILL_LOOP_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // action 14 skill
    public static final short[][] SKILL_END_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // action 20 skill
    public static final short[][] COMBO_FIRST_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // action 21 skill
    public static final short[][] COMBO_SECOND_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // action 22 skill
    public static final short[][] COMBO_THIRD_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // action 25 skill
    public static final short[][] WIN_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // actions 26, 27 skill
    public static final short[][] DEATH_ANIM = { { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };
    // unit action 0 walk
    public static final short[][] UNIT_WALK_FRAMES = { { 0, 1, 0, 2, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 3, 4, 3, 5, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 6, 7, 6, 8, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 9, 10, 9, 11, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // unit action 1 attack
    public static final short[][] UNIT_ATTACK_FRAMES = { { 12, 13, 14, 15, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 18, 19, 20, 21, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 24, 25, 26, 27, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 30, 31, 32, 33, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // unit action 2 hurt
    public static final short[][] UNIT_HURT_FRAMES = { { 36, 36, 40, 40, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 37, 37, 41, 41, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 38, 38, 42, 42, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 39, 39, 43, 43, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // unit action 3 dying
    public static final short[][] UNIT_DYING_FRAMES = { { 40, 40, 40, 40, 40, 40, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 41, 41, 41, 41, 41, 41, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 42, 42, 42, 42, 42, 42, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 43, 43, 43, 43, 43, 43, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // unit action 0 walk (archer)
    public static final short[][] ARCHER_WALK_FRAMES = { { 0, 1, 0, 2, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 3, 4, 3, 5, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 6, 7, 6, 8, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 9, 10, 9, 11, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // unit action 1 shoot (archer)
    public static final short[][] ARCHER_SHOOT_FRAMES = { { 12, 13, 14, 15, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 18, 19, 20, 21, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 24, 25, 26, 27, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 30, 31, 32, 33, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // unit action 2 hurt (archer)
    public static final short[][] ARCHER_HURT_FRAMES = { { 36, 36, 40, 40, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 37, 37, 41, 41, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 38, 38, 42, 42, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 39, 39, 43, 43, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // unit action 3 dying (archer)
    public static final short[][] ARCHER_DYING_FRAMES = { { 40, 40, 40, 40, 40, 40, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 41, 41, 41, 41, 41, 41, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 42, 42, 42, 42, 42, 42, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 43, 43, 43, 43, 43, 43, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // boss actions 1, 4, 5 attack
    public static final short[][] BOSS_ATTACK_FRAMES = { { 12, 13, 14, 15, 16, 17, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 18, 19, 20, 21, 22, 23, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 24, 25, 26, 27, 28, 29, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 30, 31, 32, 33, 34, 35, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // boss action 2 hurt
    public static final short[][] BOSS_HURT_FRAMES = { { 36, 36, 40, 40, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 37, 37, 41, 41, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 38, 38, 42, 42, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 }, { 39, 39, 43, 43, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 } };
    // action 10 death (index 10 is held)
    public static final short[] DEFEAT_ANIM = { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 201, 201, 201, 201, 201 };
    // actions 15..19 skill
    public static final short[] CAST_ANIM = { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 };
    // actions 23, 24 skill
    public static final short[] CHARGE_ANIM = { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 };
    // action 28 skill
    public static final short[] REST_ANIM = { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 };
    // action 29 skill
    public static final short[] TALK_ANIM = { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 };
    // action 30 skill
    public static final short[] SIT_ANIM = { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 };
    // boss action 3
    public static final short[] EMPTY_FRAMES = { 40, 40, 40, 40, 40, 40, 201, 201, 201, 201, 201, 201, 201, 201, 201, 201 };
    // action 11 (skill pending)
    public static final Object[] SPECIAL_ANIM = { new short[] { 44, 44, 44, 44, 48, 48, 48, 48, 48, 48, 48, 48, 201, 201, 201, 201 }, new short[] { 45, 45, 45, 45, 49, 49, 49, 49, 49, 49, 49, 49, 201, 201, 201, 201 }, new short[] { 46, 46, 46, 46, 50, 50, 50, 50, 50, 50, 50, 50, 201, 201, 201, 201 }, new short[] { 47, 47, 47, 47, 51, 51, 51, 51, 51, 51, 51, 51, 201, 201, 201, 201 } };

    // ---- message box ----
    public static final String[] buttonLabels = { "Yes", "No", "OK" };
    public static final String[] talkTopics = { "Rumours", "The war", "Training", "Farewell" };

    // ---- field: directions 0 down, 1 down-left, 2 left, 3 up-left, 4 up, 5 up-right, 6 right, 7 down-right ----
    // [8] is the "slide" heading findWalkDirection returns (moveWithCollision then uses the slide vector)
    public static final byte[] stepX = { 0, -3, -4, -3, 0, 3, 4, 3, 0 };
    /**
     * stepX and stepY together give the move per tick of each direction. y grows downward, so
     * direction 0 (down) is (0, 4). Diagonals use 3 on both axes, a length of about 4.24, close to
     * the straight step of 4. Entry 8 is (0, 0), so the slide heading adds nothing here.
     */
    public static final byte[] stepY = { 4, 3, 0, -3, -4, -3, 0, 3, 0 };
    // facing (0..7) -> side 0 down, 1 left, 2 up, 3 right
    public static final int[] dirIndex = { 0, 0, 1, 1, 2, 2, 3, 3 };
    // per side (facing >> 1): effect offset from the actor
    public static final int[] offsetX = { 0, -16, 0, 16 };
    /**
     * offsetX and offsetY are read at the same side. Side 0 (down) puts the effect at (0, 16), 16
     * px below the actor, and side 1 (left) puts it at (-16, 0).
     */
    public static final int[] offsetY = { 16, 0, -16, 0 };
    // per side: dx, dy, dw, dh
    public static final int[][] boxOffsets = { { -8, 0, 16, 16 }, { -16, -8, 16, 16 }, { -8, -16, 16, 16 }, { 0, -8, 16, 16 } };
    // per side: three after-image offsets, ahead of the unit (inside boxOffsets of the same side, which erases them)
    public static final int[][][] afterImageOffsets = { { { 0, 4 }, { 0, 8 }, { 0, 12 } }, { { -4, 0 }, { -8, 0 }, { -12, 0 } },
            { { 0, -4 }, { 0, -8 }, { 0, -12 } }, { { 4, 0 }, { 8, 0 }, { 12, 0 } } };
    // 4 words (columns) per 32 frame ids: bit set = weapon drawn before the body (frame ids 0..255)
    public static final int[] weaponFirstBits = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // effect frame sequences: one effect code per frame (0 = none, c >= 27 draws the image named by effectImages entry c - 27); 32 frames
    public static final byte[] effectBytesA = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    /**
     * effectBytesB to effectBytesK share the layout of effectBytesA: 32 frames, one code each.
     * Code 27 is effectImages entry 0, so every frame of these sequences draws that one image.
     */
    public static final byte[] effectBytesB = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesC = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesD = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesE = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesF = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesG = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesH = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesI = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesJ = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final byte[] effectBytesK = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    // GameScreen: effect code sequence of the stun/special effect drawn with the frames of mdat 60
    public static final byte[] specialEffectBytes = { 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    // skill damage divisors: player attack 12..30 -> [attack-12], enemy action 6..21 -> [action-6]
    public static final int[] attackDivisors = { 4, 4, 3, 3, 2, 2, 4, 4, 3, 3, 2, 2, 4, 4, 3, 3, 2, 2, 1 };
    // melee reach per weapon type / boss variant
    public static final int[] hitRange = { 20, 28 };
    /**
     * Read separately from hitRange and indexed by boss variant. Changing hitRange leaves the
     * enemies' reach as it is.
     */
    public static final int[] enemyHitRange = { 20, 28 };
    // per side: centre offset of an area attack
    public static final int[] rangeOffsetX = { 0, -20, 0, 20 };
    /**
     * Side 0 (down) puts the area centre 20 px below the actor and side 2 (up) 20 px above. That
     * is 4 px further out than the effect offsets in offsetX and offsetY.
     */
    public static final int[] rangeOffsetY = { 20, 0, -20, 0 };
    // per side: dash hit box
    public static final int[] spriteOffsetX = { -8, -24, -8, 8 };
    /**
     * Each side's dash box is the boxOffsets box of that side pushed 8 px further in the facing
     * direction: down y 0 to 8, left x -16 to -24, up y -16 to -24, right x 0 to 8. Facing down,
     * the box spans x -8..8 and y 8..24 from the actor.
     */
    public static final int[] spriteOffsetY = { 8, -8, -24, -8 };
    /**
     * All four sides use a 16 x 16 box, the same size as the boxes in boxOffsets. Keep spriteW and
     * spriteH in step with the offsets above.
     */
    public static final int[] spriteW = { 16, 16, 16, 16 };
    public static final int[] spriteH = { 16, 16, 16, 16 };
    // unit type names (kind - 201): 201 soldier, 202 archer, 203 soldier variant (same as npc records 201..203)
    public static final String[] unitTypeNames = { "Soldier", "Archer", "Spearman" };
}
