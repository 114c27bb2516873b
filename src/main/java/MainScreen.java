/**
 * Draws and runs the menus of screen 2 (main menu, town, set-up, name entry, shops),
 * the story screen (10) and the map screen (5).
 */
public final class MainScreen extends PowCanvas {

  public MainScreen() {
    super(PowCanvas.main);
  }

  // The preset this screen opened and waits on (MessageBox runs the others' follow-ups itself).
  static int waitingPreset = 0;
  // Menu 11: the text page shown (0 help, 1 about, 2 records).
  static int infoPage = 0;
  // Menu 4 (MessageBox, a stage accepted): the set-up step, and the stages set up so far.
  static short setupStep = 0;
  static short setupCount = 0;

  // Draws the menu menuState[0]: mode 1 full redraw, 2 partial redraw after resume, 0 each frame.
  public final void draw(int mode) {
    // The menu background is repainted only when arriving from a screen other than the menus (2)
    // and the story (10), and only once the back buffer exists.
    if (lastScreenState != 2 && lastScreenState != 10 && lastScreenState != -1 && bufferGraphics != null) {
      drawMenuBackground(0);
    }
    // A full or resume redraw repaints the whole menu. Otherwise only the moving parts are drawn,
    // and not while a box is up, so the box is not painted over.
    if (mode != 0) {
      drawMenu();
    } else if (messageBox.type == 0) {
      drawMoving();
    }
    // The box is drawn last so it always lies above the menu.
    if (messageBox.type != 0) {
      messageBox.drawWindow();
    }
  }

  // What moves between full redraws: the blinking letter grid and a scrolling tooltip.
  final void drawMoving() {
    switch (menuState[0]) {
      case 7:
        // Redrawn every frame so the cursor letter can blink.
        drawLetterGrid(letterCursor, 150);
        return;
      case 14:
      case 15:
        // A tooltip that fits stays as drawn by the last full redraw.
        if (tooltip.scrolling != 0) {
          drawTooltip();
        }
        return;
      default:
        return;
    }
  }

  final void drawMenu() {
    // Image 7 covers the whole canvas first, so nothing from the last frame shows through.
    drawRegion(0, 0, canvasSize.x, canvasSize.y, images[7], 0, 0);
    ClipCanvas.setFont(fontWhite);
    switch (menuState[0]) {
      case 5:
        drawList(20, 80, 200);
        drawSoftKeyLabels(-1, -1);
        return;
      case 0:
        drawStatusPanel(36);
        drawList(20, 122, 200);
        return;
      case 1:
      case 2:
        drawTitleText(menuState[0] == 1 ? splitField(menuTitles[0], 0) : areaNames[selectedArea]);
        drawStatusPanel(36);
        drawList(20, 122, 200);
        drawSoftKeyLabels(-1, 1);
        return;
      case 3:
      case 4:
        drawTitleText(currentStageName);
        drawPanel(15, 40, 210, 220);
        // lineCounts holds the index of the last line, hence the <=. The cap of 9 rows keeps the
        // last one (y 46 + 22 * 8 = 222) inside the 220 px panel.
        for (int i = 0; i <= lineCounts[0] && i < 9; i++) {
          drawTextLeft(22, 46 + 22 * i, textLines[0][i]);
        }
        // Menu 4 shows image 34 where menu 3 shows the soft keys.
        if (menuState[0] == 4) {
          drawImageRegion(images[34], midX - images[34].getWidth() / 2, 270, images[34].getWidth(), images[34].getHeight(), 0, 0);
        } else {
          drawSoftKeyLabels(-1, 1);
        }
        return;
      case 6:
      case 11:
        drawInfoPage();
        return;
      case 7:
        drawTitleText(labelStrings[15]);
        drawPanel(50, 100, 140, 24);
        drawTextCenter(120, 104, textInput.getText());
        drawLetterGrid(letterCursor, 150);
        return;
      case 8:
      case 16:
        drawTitleText(state.playerName);
        drawStatPanel();
        drawSoftKeyLabels(-1, 1);
        return;
      case 9:
        drawTitleText(labelStrings[2]);
        drawList(20, 80, 200);
        drawSoftKeyLabels(-1, 1);
        return;
      case 12:
        drawStatusPanel(36);
        drawList(20, 122, 200);
        drawSoftKeyLabels(-1, 1);
        return;
      case 14:
        drawItemList();
        drawSoftKeyLabels(-1, 1);
        return;
      case 15:
        drawTitleText(splitField(menuTitles[0], 2));
        drawList(20, 40, 200);
        // Tooltip id 2012 plus the cursor row: skill rows 0..18 map to ids 2012..2030.
        setTooltip(2012 + menuState[1], 20, 250, 200, 22);
        drawTooltip();
        drawTextLeft(22, 165, new StringBuffer().append(labelStrings[20]).append(" ").append(state.statPoints).toString());
        drawSoftKeyLabels(-1, 1);
        return;
      case 13:
      case 17:
        drawTitleText(splitField(menuTitles[0], 4));
        drawList(20, 40, 200);
        // The general's answer is wrapped to 190 px into textLines[1] and shown as at most 4
        // lines.
        if (menuBoxes[3] != null && menuBoxes[3].length() > 0) {
          drawPanel(15, 170, 210, 90);
          wrapText(menuBoxes[3].getBytes(), 190, 1);
          for (int i = 0; i <= lineCounts[1] && i < 4; i++) {
            drawTextLeft(22, 174 + 20 * i, textLines[1][i]);
          }
        }
        drawSoftKeyLabels(-1, 1);
        return;
      default:
        return;
    }
  }

  // Reads pendingKey for the menu menuState[0] (PowCanvas routes keys only for screens 0 and 11).
  public final void update() {
    // Cleared before the call, so closedPreset may open another preset and set waitingPreset anew
    // without it being lost.
    if (waitingPreset != 0) {
      int preset = waitingPreset;
      waitingPreset = 0;
      closedPreset(preset);
      return;
    }
    switch (menuState[0]) {
      // Menu 29 needs no key: it loads the player's images on the next update and moves on to menu
      // 6 with one entry.
      case 29:
        loadPlayerMenuImages();
        menuState[0] = 6;
        menuCount = 1;
        return;
      default:
        break;
    }
    int key = pendingKey;
    // -999 means no key this frame.
    if (key == -999) {
      return;
    }
    switch (menuState[0]) {
      case 7:
        updateNameEntry(key);
        return;
      case 8:
      case 16:
        updateStats(key);
        return;
      case 6:
      case 11:
        // Fire or either soft key leaves these pages. Menu 6 goes on to name entry with an empty
        // input of at most 8 letters, and menu 11 goes back to the main menu.
        if (isFireKey(key) || key == -7 || key == -6) {
          if (menuState[0] == 6) {
            enterMenu(7);
            textInput = new TextInput("", 8, 0);
            letterCursor = 0;
          } else {
            backTo(5);
          }
        }
        return;
      case 9:
        // In the options menu, left lowers the option under the cursor and right or fire raises
        // it.
        if (key == -3 || key == KEY_NUM4) {
          changeOption(0);
          redrawState = 1;
          return;
        }
        if (key == -4 || key == KEY_NUM6 || isFireKey(key)) {
          changeOption(1);
          redrawState = 1;
          return;
        }
        break;
      default:
        break;
    }
    // The guard keeps an empty list from dividing by zero. Adding menuCount before subtracting
    // keeps Java's % non-negative: with 8 entries, up from row 0 gives (0 + 8 - 1) % 8 = 7.
    if (menuCount > 0) {
      if (key == -1 || key == KEY_NUM2) {
        menuState[1] = (menuState[1] + menuCount - 1) % menuCount;
        clampMenuScroll();
        redrawState = 1;
        return;
      }
      if (key == -2 || key == KEY_NUM8) {
        menuState[1] = (menuState[1] + 1) % menuCount;
        clampMenuScroll();
        redrawState = 1;
        return;
      }
    }
    // On the equip tab, left or right switches between the inventory and the equipped slots
    // (itemMenuState[27]). The cursor goes to the top and the row count is taken again.
    if (menuState[0] == 14 && itemMenuState[0] == 2 && (key == -3 || key == KEY_NUM4 || key == -4 || key == KEY_NUM6)) {
      itemMenuState[27] ^= 1;
      menuState[1] = 0;
      menuState[2] = 0;
      countList();
      redrawState = 1;
      return;
    }
    // While the general's answer is shown, any key opens preset 16.
    if (menuState[0] == 17 && talkAnswered) {
      talkAnswered = false;
      messageBox.loadPreset(16);
      return;
    }
    // Fire is excluded because KEY_NUM5 is also fire, so 5 still raises the skill instead of being
    // read as a digit.
    if (menuState[0] == 15 && keyDigit(key) >= 0 && !isFireKey(key)) {
      assignSkill(keyDigit(key));
      return;
    }
    // Both soft keys go back.
    if (key == -7 || key == -6) {
      goBack();
      return;
    }
    if (isFireKey(key)) {
      select();
    }
  }

  static boolean isFireKey(int key) {
    return key == -5 || key == KEY_NUM5;
  }

  // Opens the given menu, keeping the cursor of the menu left.
  static void enterMenu(int menu) {
    // The cursor and scroll of the menu being left are kept per menu number, so backTo can put
    // them back.
    savedMenuCursors[menuState[0]] = (short) menuState[1];
    savedMenuTops[menuState[0]] = (short) menuState[2];
    menuState[0] = menu;
    menuState[1] = 0;
    menuState[2] = 0;
    // The fixed count from the table comes first. countList then replaces it for the menus whose
    // length changes.
    menuCount = GameTables.MENU_ITEM_COUNTS[menu];
    selectMenuList();
    countList();
    redrawState = 1;
  }

  // Goes back to the given menu where its cursor was.
  static void backTo(int menu) {
    menuState[0] = menu;
    restoreMenu();
    selectMenuList();
    countList();
  }

  // The menus whose length is not fixed.
  static void countList() {
    switch (menuState[0]) {
      case 0:
        menuCount = 8;
        break;
      case 8:
      case 12:
      case 16:
        menuCount = 4;
        break;
      case 9:
        menuCount = 3;
        break;
      case 15:
        menuCount = 19;
        break;
      case 14:
        menuCount = listLength();
        break;
      case 17:
        menuCount = generalCount;
        break;
      default:
        break;
    }
    // Keeps the cursor on a row after the list has shrunk, for example after a sale. An empty list
    // leaves it at 0.
    if (menuState[1] >= menuCount) {
      menuState[1] = menuCount > 0 ? menuCount - 1 : 0;
      clampMenuScroll();
    }
  }

  final void goBack() {
    switch (menuState[0]) {
      case 1:
      case 12:
      case 15:
      case 16:
      case 17:
        backTo(0);
        return;
      case 2:
        backTo(1);
        return;
      case 3:
        backTo(2);
        return;
      case 9:
        backTo(5);
        return;
      case 14:
        backTo(12);
        return;
      // In the new-game stat set-up, back resets the points instead of leaving the menu.
      case 8:
        resetStats();
        return;
      default:
        return;
    }
  }

  // Fire on the entry menuState[1] of menuState[0].
  final void select() {
    int item = menuState[1];
    switch (menuState[0]) {
      case 5:
        selectMainMenu(item);
        return;
      case 0:
        selectTown(item);
        return;
      case 1:
        // An empty list has nothing to select.
        if (menuCount > 0) {
          selectedArea = (short) item;
          loadStages();
          enterMenu(2);
        }
        return;
      case 2:
        if (menuCount > 0) {
          stageIndex = (short) item;
          loadStageText();
          enterMenu(3);
        }
        return;
      case 3:
        messageBox.loadPreset(6);
        return;
      case 12:
        // Combining needs three items, so with fewer than three in the inventory preset 39 is
        // shown instead.
        if (item == 3 && listLengthOf(3) < 3) {
          messageBox.loadPreset(39);
          return;
        }
        enterMenu(14);
        // The tab is set after enterMenu, whose countList still saw the old tab. That is why
        // countList runs again below.
        itemMenuState[0] = item;
        itemMenuState[27] = 0;
        // Slots 19 to 21 hold the combine picks, so any earlier picks are dropped.
        itemMenuState[19] = itemMenuState[20] = itemMenuState[21] = 0;
        countList();
        return;
      case 14:
        if (menuCount > 0) {
          selectItem(item);
        }
        return;
      case 15:
        raiseSkill(item);
        return;
      case 17:
        if (menuCount > 0) {
          // A delta of 0 only loads the general and records the meeting.
          setupTalk(generals[0][item], 0);
          generalSlot = (short) item;
          talkNpcId = generals[0][item];
          openPreset(14);
        }
        return;
      default:
        return;
    }
  }

  final void selectMainMenu(int item) {
    switch (item) {
      case 0:
        // Continue needs a save. A save made inside a stage resumes that stage directly instead of
        // opening the town.
        if (hasSaveData()) {
          loadGame();
          recomputeTotals();
          if (stageInProgress != 0) {
            loadAreaList();
            loadStages();
            loadPlayerImages();
            startNewLevel();
            return;
          }
          loadPlayerMenuImages();
          enterMenu(0);
        }
        return;
      case 1:
        // With a save present, a new game first asks for confirmation (preset 3).
        if (hasSaveData()) {
          messageBox.loadPreset(3);
          return;
        }
        startNewGame();
        return;
      case 2:
        enterMenu(9);
        return;
      case 3:
      case 4:
      case 6:
        // Entries 3, 4 and 6 map to info pages 0, 1 and 2.
        infoPage = item == 3 ? 0 : item == 4 ? 1 : 2;
        enterMenu(11);
        return;
      case 5:
        if (hasSaveData()) {
          loadGame();
          recomputeTotals();
          OnlineScreen.open();
          redrawState = 1;
        }
        return;
      case 7:
        messageBox.loadPreset(41);
        return;
      case 8:
        messageBox.loadPreset(42);
        return;
      case 9:
        messageBox.loadPreset(28);
        return;
      default:
        return;
    }
  }

  final void selectTown(int item) {
    switch (item) {
      case 0:
        loadAreaList();
        enterMenu(1);
        return;
      case 1:
        enterMenu(12);
        return;
      case 2:
        enterMenu(15);
        return;
      case 3:
        enterMenu(16);
        return;
      case 4:
        // With no general met yet, preset 35 is shown instead of an empty list.
        if (generalCount == 0) {
          messageBox.loadPreset(35);
          return;
        }
        enterMenu(17);
        return;
      case 5:
        openWorldMap();
        return;
      case 6:
        // saveGame returning non-zero shows preset 0, and 0 shows preset 1.
        if (saveGame() != 0) {
          messageBox.loadPreset(0);
        } else {
          messageBox.loadPreset(1);
        }
        return;
      case 7:
        openPreset(5);
        return;
      default:
        return;
    }
  }

  // Opens a preset whose answer this screen takes when the box closes.
  static void openPreset(int preset) {
    messageBox.loadPreset(preset);
    waitingPreset = preset;
  }

  // The box of a preset this screen opened has closed (messageBox.cursor 0 = yes).
  final void closedPreset(int preset) {
    switch (preset) {
      case 5:
        // Cursor 0 is yes: the main menu (5) opens with its 10 entries.
        if (messageBox.cursor == 0) {
          initMenu(0);
          menuState[0] = 5;
          menuCount = 10;
          redrawState = 1;
        }
        return;
      case 14:
        // Only marks the answer as shown. The next key in update opens preset 16.
        talkAnswered = true;
        redrawState = 1;
        return;
      default:
        return;
    }
  }

  // Menu 17: the general's answer (menuBoxes[3]) is shown until a key, then preset 16.
  static boolean talkAnswered = false;

  // Fills stages[] and stageNames[] of the area areaIds[selectedArea] from the stage table (edat 50).
  static void loadStages() {
    // Field 7 of a stage record is not read. The table is cleared once all stages are read.
    DataTable table = new DataTable(new StringBuffer().append("/").append(dataFiles.getString(50)).toString());
    // At most 5 stages, the size of stages[]. The CharStats objects are reused from area to area.
    for (int i = 0; i < areaStageCounts[selectedArea] && i < 5; i++) {
      int record = areaStageStarts[selectedArea] + i;
      if (stages[i] == null) {
        stages[i] = new CharStats();
      }
      stageNames[i] = table.getString(record, 0);
      stages[i].tileX = (short) table.getInt(record, 1);
      stages[i].tileY = (short) table.getInt(record, 2);
      stages[i].palette = (short) table.getInt(record, 3);
      stages[i].npcId = (short) table.getInt(record, 4);
      stages[i].bossId = (short) table.getInt(record, 5);
      stages[i].timeLimit = (short) table.getInt(record, 6);
      stages[i].rewardLevel = (short) table.getInt(record, 8);
      stages[i].levelBonus = (short) table.getInt(record, 9);
      stages[i].masteryIndex = (short) table.getInt(record, 10);
      stages[i].clearEnding = (short) table.getInt(record, 11);
      stages[i].failEnding = (short) table.getInt(record, 12);
      stageRecords[i] = (short) record;
    }
    table.clear();
  }

  // Menu 7: the letter grid; fire types the letter, OK ends the name.
  final void updateNameEntry(int key) {
    // -8 and the right soft key both delete the last letter.
    if (key == -8 || key == -7) {
      textInput.typeKey(-8);
      redrawState = 1;
      return;
    }
    // Letters from a keyboard are typed directly. Any other key moves the grid cursor.
    if (key >= 'a' && key <= 'z' || key >= 'A' && key <= 'Z') {
      textInput.typeKey(key);
      redrawState = 1;
      return;
    }
    moveLetterCursor(key);
    if (isFireKey(key)) {
      // Cursor 0..25 is A..Z ('A' + letterCursor) and 26 is OK. An empty name is not accepted.
      if (letterCursor == 26) {
        if (textInput.length() > 0) {
          state.playerName = textInput.getText();
          enterMenu(8);
          menuCount = 4;
        }
      } else {
        textInput.typeKey('A' + letterCursor);
      }
    }
    redrawState = 1;
  }

  // Menus 8 and 16: stat points go to ATK, DEF, HP or MP.
  final void updateStats(int key) {
    if (key == -1 || key == KEY_NUM2) {
      // Up with wrap-around over the four rows: (row + 3) % 4.
      menuState[1] = (menuState[1] + 3) % 4;
      redrawState = 1;
      return;
    }
    if (key == -2 || key == KEY_NUM8) {
      menuState[1] = (menuState[1] + 1) % 4;
      redrawState = 1;
      return;
    }
    if (key == -7 || key == -6) {
      if (menuState[0] == 8) {
        resetStats();
      } else {
        backTo(0);
      }
      return;
    }
    // Fire or right spends one point: +1 ATK, +1 DEF, +5 HP or +3 MP. Totals are recomputed at
    // once.
    if (isFireKey(key) || key == -4 || key == KEY_NUM6) {
      if (state.statPoints > 0) {
        switch (menuState[1]) {
          case 0:
            state.baseAttack++;
            break;
          case 1:
            state.baseDefense++;
            break;
          case 2:
            state.baseMaxHp += 5;
            break;
          default:
            state.baseMaxMp += 3;
            break;
        }
        state.statPoints--;
        recomputeTotals();
        redrawState = 1;
      }
      // Only in the new-game set-up (menu 8) does running out of points open preset 4. Menu 16
      // stays open.
      if (state.statPoints == 0 && menuState[0] == 8) {
        messageBox.loadPreset(4);
      }
    }
  }

  // Menu 15: a skill level costs one stat point.
  final void raiseSkill(int skill) {
    // Each skill stops at level 9. Nothing happens without a point.
    if (state.statPoints > 0 && state.skillLevels[skill] < 9) {
      state.skillLevels[skill]++;
      state.statPoints--;
      playSound(8);
      redrawState = 1;
    }
  }

  // Menu 15: the digit keys 1, 3, 7, 9 and 0 hold the skills the field uses.
  final void assignSkill(int digit) {
    // Digit to slot: 1 to 0, 3 to 1, 7 to 2, 9 to 3, 0 to 4. The slot holds 12 plus the skill row,
    // the player attack numbers 12..30 used by attackDivisors. An unlearned skill is not assigned,
    // and one skill may fill several slots.
    int[] digits = {1, 3, 7, 9, 0};
    for (int i = 0; i < 5; i++) {
      if (digits[i] == digit && state.skillLevels[menuState[1]] != 0) {
        state.skillSlots[i] = 12 + menuState[1];
        redrawState = 1;
      }
    }
  }

  // The price of a unit in the shop (a sale gives half).
  static int itemPrice(Unit unit) {
    // Potions 1..9 cost ((id - 1) / 3 + 1) * ((id - 1) % 3 + 1) * 50; for example id 5 costs 2 * 2
    // * 50 = 200, and ids 10 and 11 cost 500. Equipment with ATK 5, HP 10, enchant 1 and level 5
    // costs 100 + 100 + 40 + 200 + 250 = 690.
    if (unit.id < 100) {
      if (unit.id > 9) {
        return 500;
      }
      return ((unit.id - 1) / 3 + 1) * ((unit.id - 1) % 3 + 1) * 50;
    }
    // tooltip.text is put back after the sum, so pricing leaves the shown tooltip text as it was.
    String savedText = tooltip.text;
    int price = 100 + 20 * (unit.attack + unit.defense) + 4 * (unit.hp + unit.mp) + 200 * unit.enchant + 50 * requiredLevel(unit.id);
    tooltip.text = savedText;
    return price;
  }

  static int usedInventory() {
    int count;
    // Counts up to the first empty slot, so the inventory must stay packed (compactInventory). 25
    // means full.
    for (count = 0; count < 25 && state.inventory[count].id != 0; count++) {}
    return count;
  }

  static int listLength() {
    return listLengthOf(itemMenuState[0]);
  }

  // Rows of the item list for a tab: 0 buy, 1 sell (potions then items), 2 equip, 3 combine.
  static int listLengthOf(int tab) {
    // The sell tab lists the five consumables first and then the inventory from row 5, as
    // selectItem's index - 5 expects. With [27] set, the equip tab lists the 9 equipped slots.
    switch (tab) {
      case 0:
        return 25;
      case 1:
        return 5 + usedInventory();
      case 2:
        if (itemMenuState[27] != 0) {
          return 9;
        }
        return usedInventory();
      default:
        return usedInventory();
    }
  }

  // Menu 14: buy, sell, equip or unequip, or pick one of three items to combine.
  final void selectItem(int index) {
    Unit unit = selectedUnit(index);
    switch (itemMenuState[0]) {
      case 0:
        if (unit.id == 0) {
          return;
        }
        // Gold is checked first but taken only once the item has found room.
        if (state.gold < itemPrice(unit)) {
          showText("1Not enough|Gold.");
          return;
        }
        if (unit.id < 100) {
          if (addItem(unit.id, 1) == 0) {
            showText("1Backpack|full.");
            return;
          }
        } else {
          int slot = usedInventory();
          // usedInventory returns 25 when every slot is taken.
          if (slot > 24) {
            showText("1Backpack|full.");
            return;
          }
          copyUnit(state.inventory[slot], unit);
        }
        state.gold -= itemPrice(unit);
        showText(new StringBuffer().append("1You bought|").append(getItemName(unit.id)).append(".").toString());
        break;
      case 1:
        if (unit.id == 0) {
          return;
        }
        // A sale gives half the price, rounded down.
        state.gold += itemPrice(unit) >> 1;
        showText(new StringBuffer().append("1You sold|").append(getItemName(unit.id)).append(".").toString());
        if (index < 5) {
          // The last potion sold empties the slot.
          if (--state.consumables[index].count < 1) {
            state.consumables[index].id = 0;
            state.consumables[index].count = 0;
          }
        } else {
          // Row 5 and up are inventory slots. Compacting keeps usedInventory right.
          state.inventory[index - 5].clear();
          compactInventory();
        }
        break;
      case 2:
        // Unequip moves the slot into the first free inventory slot and does nothing when the
        // inventory is full.
        if (itemMenuState[27] != 0) {
          int free = usedInventory();
          if (unit.id == 0 || free > 24) {
            return;
          }
          swapUnits(state.inventory[free], unit);
        } else {
          if (unit.id == 0) {
            return;
          }
          int slot = equipSlot(unit.id);
          // The level is checked before the swap. The swap puts the old equipment into the
          // inventory row.
          if (state.level < requiredLevel(unit.id)) {
            messageBox.loadPreset(17);
            return;
          }
          swapUnits(state.equipment[slot], unit);
          compactInventory();
        }
        // The weapon type is re-read from slot 0 after every change, so a change of armour leaves
        // it as it was.
        state.weaponType = loadItemKind(state.equipment[0].id);
        recomputeTotals();
        break;
      default:
        combinePick(index);
        break;
    }
    countList();
    redrawState = 1;
  }

  // Weapons go to slot 0; armour and accessories to the slot in field 1 of their table (1-8).
  static int equipSlot(int id) {
    // Ids below 300 are weapons. Others take field 1 of their table, and a value outside 1..8
    // falls back to 1 for armour and 5 for accessories.
    if (id < 300) {
      return 0;
    }
    int slot = loadItemKind(id);
    if (slot < 1 || slot > 8) {
      slot = id < 500 ? 1 : 5;
    }
    return slot;
  }

  // Three items picked in turn; the first one gets an enchant level and the other two are used up.
  final void combinePick(int index) {
    // Picks are stored as row + 1, so 0 means empty. Picking a picked row again removes that pick.
    for (int i = 19; i < 22; i++) {
      if (itemMenuState[i] == index + 1) {
        itemMenuState[i] = 0;
        return;
      }
    }
    int i;
    for (i = 19; i < 22 && itemMenuState[i] != 0; i++) {}
    itemMenuState[i] = index + 1;
    // Fewer than three picks so far: wait for the next one.
    if (i < 21) {
      return;
    }
    Unit first = state.inventory[itemMenuState[19] - 1];
    // The enchant stops at 9, but the stats below still rise on every combine.
    if (first.enchant < 9) {
      first.enchant++;
    }
    // Only stats the item already has rise, by the same steps as a stat point: +1, +1, +5, +3.
    if (first.attack != 0) {
      first.attack++;
    }
    if (first.defense != 0) {
      first.defense++;
    }
    if (first.hp != 0) {
      first.hp += 5;
    }
    if (first.mp != 0) {
      first.mp += 3;
    }
    // The two other picks are used up. Compacting afterwards keeps the inventory packed.
    state.inventory[itemMenuState[20] - 1].clear();
    state.inventory[itemMenuState[21] - 1].clear();
    itemMenuState[19] = itemMenuState[20] = itemMenuState[21] = 0;
    showText(new StringBuffer().append("1").append(getItemName(first.id)).append("|Enchanted Lv").append(first.enchant).toString());
    compactInventory();
  }

  // A one-off message box of type 1 with the given lines.
  static void showText(String text) {
    messageBox.cancelable = 0;
    messageBox.code = 0;
    messageBox.timer = 0;
    messageBox.setText(text);
    messageBox.timer = 20;
    redrawState = 1;
  }

  // ---- drawing ----

  final void drawTitleText(String title) {
    if (title != null) {
      ClipCanvas.setFont(fontWhite);
      drawTextCenter(midX, 8, title);
    }
  }

  // The label of entry i of the current list.
  static String entryLabel(int i) {
    switch (menuState[0]) {
      case 5:
        return labelStrings[i];
      case 0:
        return splitField(menuTitles[0], i);
      case 1:
        return areaNames[i];
      case 2:
        return stageNames[i];
      case 9:
        switch (i) {
          case 0:
            return new StringBuffer().append(labelStrings[10]).append(": ").append(soundOn ? labelStrings[13] : labelStrings[14]).toString();
          case 1:
            return new StringBuffer().append(labelStrings[11]).append(": ").append(volumeLevel).toString();
          default:
            return new StringBuffer().append(labelStrings[12]).append(": ").append(speedSetting + 1).toString();
        }
      case 12:
        return itemLabels[i];
      case 13:
        return splitField(menuChoices[0], i);
      case 15:
        {
          // The skill name is entry i of text file 54. "[n]" marks each digit key holding the
          // skill.
          byte[] nameBytes = mainScreen.loadTextBytes(54, i);
          String skillName = decodeUtf(nameBytes, 0, nameBytes.length);
          if (state.skillLevels[i] == 0) {
            return skillName;
          }
          StringBuffer label = new StringBuffer().append(skillName).append(" Lv").append(state.skillLevels[i]);
          int[] digits = {1, 3, 7, 9, 0};
          for (int k = 0; k < 5; k++) {
            if (state.skillSlots[k] == 12 + i) {
              label.append(" [").append(digits[k]).append("]");
            }
          }
          return label.toString();
        }
      case 17:
        // The general is loaded for every row drawn, and the row shows the name and the friendship
        // in percent.
        mainScreen.loadNpc(generals[0][i]);
        return new StringBuffer().append(npcInfo.name).append(" ").append(generals[1][i]).append("%").toString();
      default:
        return "";
    }
  }

  // Five rows of the list from menuState[2], the cursor row highlighted.
  final void drawList(int x, int y, int width) {
    // 5 rows of 22 px plus 4 = 114 px. The last row drawn is min(top + 5, count).
    drawPanel(x, y, width, 5 * 22 + 4);
    int last = menuState[2] + 5;
    if (last > menuCount) {
      last = menuCount;
    }
    for (int i = menuState[2]; i < last; i++) {
      int rowY = y + 2 + 22 * (i - menuState[2]);
      if (i == menuState[1]) {
        ClipCanvas.fillRect(x + 2, rowY, width - 4, 21, 0x804020);
      }
      String text;
      if (menuState[0] == 14) {
        text = itemRowLabel(i);
      } else {
        text = entryLabel(i);
      }
      if (text != null) {
        drawTextLeft(x + 8, rowY + 2, text);
      }
    }
    // The arrows show there are rows above or below the five shown.
    if (menuState[2] > 0) {
      drawArrow(2, midX - 8, y - 12);
    }
    if (last < menuCount) {
      drawArrow(3, midX - 8, y + 5 * 22 + 6);
    }
  }

  // Name, level and gold of the player.
  final void drawStatusPanel(int y) {
    drawPanel(20, y, 200, 78);
    ClipCanvas.setFont(fontWhite);
    drawTextLeft(26, y + 2, state.playerName);
    drawTextLeft(150, y + 2, new StringBuffer().append(messageLines[0]).append(state.level).toString());
    drawTextLeft(26, y + 20, new StringBuffer().append(messageLines[3]).append(state.hp).append("/").append(state.maxHp).toString());
    drawTextLeft(130, y + 20, new StringBuffer().append(messageLines[4]).append(state.mp).append("/").append(state.maxMp).toString());
    drawTextLeft(26, y + 38, new StringBuffer().append(messageLines[5]).append(formatNumber(state.gold)).toString());
    drawTextLeft(26, y + 56, new StringBuffer().append(messageLines[6]).append(state.exp).toString());
  }

  // Menus 8 and 16: the four stats and the points left.
  final void drawStatPanel() {
    int[] values = {state.baseAttack, state.baseDefense, state.baseMaxHp, state.baseMaxMp};
    drawPanel(20, 60, 200, 4 * 22 + 4);
    for (int i = 0; i < 4; i++) {
      int rowY = 62 + 22 * i;
      if (i == menuState[1]) {
        ClipCanvas.fillRect(22, rowY, 196, 21, 0x804020);
      }
      drawTextLeft(28, rowY + 2, labelStrings[16 + i]);
      drawTextLeft(140, rowY + 2, Integer.toString(values[i]));
    }
    drawTextLeft(28, 170, new StringBuffer().append(labelStrings[20]).append(" ").append(state.statPoints).toString());
    drawTextLeft(28, 192, new StringBuffer().append(messageLines[0]).append(state.level).toString());
  }

  // Menus 6 and 11: the help, about or records page.
  final void drawInfoPage() {
    drawPanel(15, 30, 210, 240);
    ClipCanvas.setFont(fontWhite);
    // Menu 6 always shows the help page, whatever infoPage holds.
    if (menuState[0] == 6 || infoPage == 0) {
      for (int i = 0; i < 6; i++) {
        drawTextLeft(22, 40 + 22 * i, menuHelp[i]);
      }
      return;
    }
    if (infoPage == 1) {
      for (int i = 0; i < 8; i++) {
        String line = splitField(menuExtras[0], i);
        if (line != null && line.length() > 0) {
          drawTextCenter(midX, 40 + 22 * i, line);
        }
      }
      drawTextCenter(midX, 40 + 22 * 8, appVersion);
      return;
    }
    drawTextLeft(22, 40, state.playerName);
    drawTextLeft(22, 62, new StringBuffer().append(messageLines[0]).append(state.level).toString());
    drawTextLeft(22, 84, new StringBuffer().append(messageLines[5]).append(formatNumber(state.gold)).toString());
    drawTextLeft(22, 106, new StringBuffer().append(messageLines[6]).append(state.exp).toString());
    drawTextLeft(22, 128, new StringBuffer().append(labelStrings[24]).append(" ").append(generalCount).toString());
  }

  // The text of row i of the item list.
  final String itemRowLabel(int i) {
    Unit unit = selectedUnit(i);
    if (unit.id == 0) {
      return "---";
    }
    StringBuffer text = new StringBuffer();
    // On the combine tab, rows already picked (stored as row + 1) are starred.
    if (itemMenuState[0] == 3 && (itemMenuState[19] == i + 1 || itemMenuState[20] == i + 1 || itemMenuState[21] == i + 1)) {
      text.append("* ");
    }
    text.append(getItemName(unit.id));
    if (unit.enchant != 0) {
      text.append(" +").append(unit.enchant);
    }
    if (unit.id < 100 && itemMenuState[0] == 1) {
      text.append(" x").append(unit.attack);
    }
    return text.toString();
  }

  // Menu 14: the tab's list, the gold and the tooltip of the unit under the cursor.
  final void drawItemList() {
    String title = itemLabels[itemMenuState[0]];
    if (itemMenuState[0] == 2) {
      title = new StringBuffer().append(title).append(" - ").append(itemMenuState[27] != 0 ? labelStrings[26] : labelStrings[25]).toString();
    }
    drawTitleText(title);
    drawPanel(20, 34, 200, 22);
    drawTextLeft(26, 36, new StringBuffer().append(messageLines[5]).append(formatNumber(state.gold)).toString());
    drawList(20, 70, 200);
    if (itemMenuState[0] == 2) {
      drawTextLeft(22, 190, new StringBuffer().append(messageLines[1]).append(state.attack).append("  ").append(messageLines[2]).append(state.defense).toString());
      drawTextLeft(22, 210, new StringBuffer().append(messageLines[3]).append(state.maxHp).append("  ").append(messageLines[4]).append(state.maxMp).toString());
    }
    // The tooltip is emptied first, so an empty list shows none.
    tooltip.reset();
    if (menuCount > 0) {
      // The tab is passed as the price mode, so the sell tab shows half. Prices are shown only on
      // the buy and sell tabs.
      describeItem(selectedUnit(menuState[1]), 20, 250, 200, 22, itemMenuState[0], itemMenuState[0] < 2);
      drawTooltip();
    }
  }

  // The tooltip box; a long text scrolls.
  final void drawTooltip() {
    if (tooltip.text == null || tooltip.text.length() == 0) {
      return;
    }
    Rect box = tooltip.bounds;
    drawPanel(box.x, box.y, box.width, box.height);
    int x = tooltip.textX;
    if (tooltip.scrolling != 0) {
      int width = textWidth(tooltip.text);
      // The text enters at the right edge and moves left 3 px a frame, starting over after its own
      // width plus the box width. A 300 px text in a 200 px box repeats every 500 / 3, about 167
      // frames.
      x = box.x + box.width - frameCounter * 3 % (width + box.width);
    }
    // The clip keeps the scrolling text off the panel's side borders.
    ClipCanvas.pushClip(box.x + 1, box.y, box.width - 2, box.height);
    drawTextLeft(x, box.y + 2, tooltip.text);
    ClipCanvas.popClip();
  }

  // Town menu "Map": the stage of the last area is loaded and shown room by room (screen 5).
  final void openWorldMap() {
    loadAreaList();
    loadStages();
    startNewLevel();
    screenState = 5;
    redrawState = 1;
  }

  // Screen 5: drawn over mapRenderer.drawScene() on a full redraw: the area, the room shown, and the
  // player where he stands when his room is shown. Over the field (battleState 1 a boss appeared, 2 the
  // stage is over) only the boss's or the stage's name, and the line of the general met (startDialog).
  public final void drawWorldMap() {
    ClipCanvas.setFont(fontWhite);
    if (battleState != 0) {
      drawPanel(20, 4, 200, 22);
      drawTextLeft(26, 6, battleState == 1 ? npcInfo.name : stageNames[stageIndex]);
      if (battleState == 2 && dialogLine < 200) {
        // lineCounts is the last line index, so 2 means three lines: 22 * 2 + 28 = 72 px of panel.
        drawPanel(dialogX[dialogSlot] - 6, dialogY[dialogSlot] - 4, 162, 22 * lineCounts[dialogSlot] + 28);
        for (int i = 0; i <= lineCounts[dialogSlot]; i++) {
          drawTextLeft(dialogX[dialogSlot], dialogY[dialogSlot] + 22 * i, textLines[dialogSlot][i]);
        }
      }
      return;
    }
    // The room under the centre of the view, as rooms are 7 x 7 tiles. It is shown 1-based.
    int roomX = (cameraX + (gridSize.x >> 1)) / 7;
    int roomY = (cameraY + (gridSize.y >> 1)) / 7;
    drawPanel(20, 4, 200, 22);
    drawTextLeft(26, 6, areaNames[selectedArea]);
    drawTextLeft(170, 6, new StringBuffer().append(roomX + 1).append("-").append(roomY + 1).toString());
    drawArrow(0, 2, 110);
    drawArrow(1, 228, 110);
    drawArrow(2, midX - 8, 14);
    drawArrow(3, midX - 8, 225);
    drawSoftKeyLabels(-1, 1);
  }

  // Screen 5, each frame: the arrows move the view a room (7 tiles) across the map, a soft key or fire
  // goes back to the town menu.
  public final void updateWorldMap() {
    int key = pendingKey;
    int dx = 0;
    int dy = 0;
    // While a result is shown any key ends it: after a boss the field (screen 3) comes back, and
    // after the stage the town menu.
    if (battleState != 0 && key != -999) {
      if (battleState == 1) {
        screenState = 3;
        redrawState = 1;
      } else {
        closeWorldMap();
        menuState[1] = 0;
        clampMenuScroll();
      }
      battleState = 0;
      return;
    }
    switch (key) {
      case -1:
      case KEY_NUM2:
        dy = -7;
        break;
      case -2:
      case KEY_NUM8:
        dy = 7;
        break;
      case -3:
      case KEY_NUM4:
        dx = -7;
        break;
      case -4:
      case KEY_NUM6:
        dx = 7;
        break;
      case -5:
      case KEY_NUM5:
      case -6:
      case -7:
        closeWorldMap();
        return;
      default:
        return;
    }
    int x = cameraX + dx;
    int y = cameraY + dy;
    // The move is refused when the centre of the view, not its corner, would leave the map.
    if (x + (gridSize.x >> 1) < 0 || y + (gridSize.y >> 1) < 0 || x + (gridSize.x >> 1) >= fieldMap.mapSize.tilesWide
        || y + (gridSize.y >> 1) >= fieldMap.mapSize.tilesHigh) {
      return;
    }
    cameraX = x;
    cameraY = y;
    mapRenderer.buildMapView(gridSize.x, gridSize.y, cameraX, cameraY, 1);
    redrawState = 1;
  }

  // Back from the map to the town menu.
  final void closeWorldMap() {
    stopSoundAll();
    releaseFrameImages();
    initMenu(2);
    loadMenuImages();
    menuState[0] = 0;
    menuCount = GameTables.MENU_ITEM_COUNTS[0];
    // Row 5 is the Map entry of the town menu, so the cursor comes back on it.
    menuState[1] = 5;
    clampMenuScroll();
    activeList = menuTitles;
    screenState = 2;
    redrawState = 1;
  }

  // Screen 10: the page background.
  public final void drawStoryBackground() {
    drawRegion(0, 0, canvasSize.x, canvasSize.y, images[7], 0, 0);
  }

  // Screen 10: the two speakers' boxes; on a narration page (rank 0 and up) the picture over them.
  public final void drawStoryScene(int rank) {
    for (int slot = 0; slot < 2; slot++) {
      drawPanel(STORY_BOX_X, STORY_BOX_Y[slot], STORY_BOX_W, STORY_BOX_H);
      if (menuHints[slot] != null && menuHints[slot].length() > 0) {
        ClipCanvas.setFont(fontWhite);
        drawTextLeft(STORY_BOX_X + 4, STORY_BOX_Y[slot] - 18, menuHints[slot]);
      }
    }
    if (rank >= 0 && images[35] != null) {
      drawImageRegion(images[35], midX - (images[35].getWidth() >> 1), 2, images[35].getWidth(), images[35].getHeight(), 0, 0);
    }
  }

  static final int STORY_BOX_X = 15;
  static final int STORY_BOX_W = 210;
  static final int STORY_BOX_H = 112;
  static final int[] STORY_BOX_Y = {40, 176};

  // Types out dialogTexts[slot] in its box: mode 0 advances storyOffsets[slot] from charOffset,
  // mode 1 redraws it as far as it got.
  public static void drawStoryText(int slot, int charOffset, int mode) {
    String text = dialogTexts[slot];
    if (text == null) {
      return;
    }
    int shown = storyOffsets[slot];
    if (mode == 0) {
      // Mode 0 shows two characters past charOffset, never beyond the end of the text.
      shown = charOffset + 2;
      if (shown > text.length()) {
        shown = text.length();
      }
      storyOffsets[slot] = shown;
    }
    int x = STORY_BOX_X + 4;
    int y = STORY_BOX_Y[slot] + 2;
    // The box is cleared and every line is drawn again each call.
    ClipCanvas.fillRect(STORY_BOX_X + 1, STORY_BOX_Y[slot], STORY_BOX_W - 2, STORY_BOX_H, 0);
    ClipCanvas.setFont(fontWhite);
    int start = 0;
    int line = 0;
    // At most 5 lines: 5 * 22 = 110 px fits the 112 px box.
    while (start < shown && line < 5) {
      int end = start;
      int lastSpace = -1;
      // Line breaks are found on the whole text, not the part shown, so a word being typed out
      // does not jump to the next line.
      while (end < text.length() && textWidth(text.substring(start, end + 1)) < STORY_BOX_W - 10) {
        if (text.charAt(end) == ' ') {
          lastSpace = end;
        }
        end++;
      }
      // When more text follows, the line breaks after its last space.
      if (end < text.length() && lastSpace > start) {
        end = lastSpace + 1;
      }
      // A character wider than the box still takes one line, so the loop always moves on.
      if (end == start) {
        end = start + 1;
      }
      int stop = end < shown ? end : shown;
      ClipCanvas.drawString(text.substring(start, stop), x, y + 22 * line, 0);
      start = end;
      line++;
    }
  }

  // Loads the NPC or general and changes the friendship with it by delta.
  public static void setupTalk(int npc, int delta) {
    mainScreen.loadNpc(npc);
    changeFriendship(npc, delta);
  }

  // Changes the friendship with a general (met now if new); 1 when it stands at 100.
  static int changeFriendship(int npc, int delta) {
    int i;
    // A general not found is added at the end. With 44 already met, a new one is not added and 0
    // is returned.
    for (i = 0; i < generalCount && generals[0][i] != npc; i++) {}
    if (i == generalCount) {
      if (generalCount >= 44) {
        return 0;
      }
      generals[0][i] = (short) npc;
      generals[1][i] = 0;
      generalCount++;
    }
    // Friendship is kept within 0..100.
    generals[1][i] += delta;
    if (generals[1][i] < 0) {
      generals[1][i] = 0;
    } else if (generals[1][i] > 100) {
      generals[1][i] = 100;
    }
    return generals[1][i] == 100 ? 1 : 0;
  }

  // Fills the tooltip with the name and the stats of a shop or inventory unit, as setTooltip does for
  // the player's slots; when withPrice is set the price follows (mode 0 the shop's price, else what a sale gives).
  public final void describeItem(Unit unit, int x, int y, int width, int height, int mode, boolean withPrice) {
    tooltip.bounds.x = x;
    tooltip.bounds.y = y;
    tooltip.bounds.width = width;
    tooltip.bounds.height = height;
    tooltip.text = "";
    if (unit.id == 0) {
      return;
    }
    int price = itemPrice(unit);
    // Any mode but 0 shows what a sale gives, half rounded down, as selectItem pays.
    if (mode != 0) {
      price >>= 1;
    }
    if (unit.id < 100) {
      tooltip.text = potionDescription(unit.id);
    } else {
      short level = requiredLevel(unit.id);
      StringBuffer text = new StringBuffer().append(tooltip.text).append(specialItemText(unit.id));
      if (unit.attack != 0) {
        text.append(" / ATK+").append(unit.attack);
      }
      if (unit.defense != 0) {
        text.append(" / DEF+").append(unit.defense);
      }
      if (unit.hp != 0) {
        text.append(" / HP+").append(unit.hp);
      }
      if (unit.mp != 0) {
        text.append(" / MP+").append(unit.mp);
      }
      if (unit.enchant != 0) {
        text.append(" / Enchanted Lv").append(unit.enchant);
      }
      if (level != 0) {
        text.append(" / Available at Lv").append(level);
      }
      tooltip.text = text.toString();
    }
    if (withPrice) {
      tooltip.text = new StringBuffer().append(tooltip.text).append(" / ").append(formatNumber(price)).append(" Gold").toString();
    }
    lineWidth = textWidth(tooltip.text);
    // Text wider than the box minus its two border pixels scrolls.
    if (lineWidth > width - 2) {
      tooltip.scrolling = 1;
      tooltip.textX = (short) (x + 20);
      return;
    }
    tooltip.scrolling = 0;
    tooltip.textX = (short) (x + 1);
  }

  // Fills weaponInfo (weapons 100-299), armorInfo (armour 300-499) or accessoryInfo (accessories 500 and up).
  public final void loadItem(int id) {
    // The tables are indexed from the first id of each range: 101, 301 and 501 are row 0. Ids
    // below 100 are potions and have no table.
    loadItemTables();
    if (id < 100) {
      return;
    }
    if (id < 300) {
      weaponInfo.name = dataTables[0].getString(id - 101, 0);
      weaponInfo.weaponType = (short) dataTables[0].getInt(id - 101, 1);
      weaponInfo.statKind = (short) dataTables[0].getInt(id - 101, 2);
      weaponInfo.baseValue = (short) dataTables[0].getInt(id - 101, 3);
      weaponInfo.valueRange = (short) dataTables[0].getInt(id - 101, 4);
      return;
    }
    if (id < 500) {
      armorInfo.name = dataTables[1].getString(id - 301, 0);
      armorInfo.slot = (byte) dataTables[1].getInt(id - 301, 1);
      armorInfo.attack = (short) dataTables[1].getInt(id - 301, 2);
      armorInfo.defense = (byte) dataTables[1].getInt(id - 301, 3);
      armorInfo.hp = (short) dataTables[1].getInt(id - 301, 4);
      armorInfo.mp = (byte) dataTables[1].getInt(id - 301, 5);
      armorInfo.requiredLevel = (byte) dataTables[1].getInt(id - 301, 6);
      return;
    }
    accessoryInfo.name = dataTables[2].getString(id - 501, 0);
    accessoryInfo.slot = (byte) dataTables[2].getInt(id - 501, 1);
    accessoryInfo.attack = (short) dataTables[2].getInt(id - 501, 2);
    accessoryInfo.defense = (byte) dataTables[2].getInt(id - 501, 3);
    accessoryInfo.hp = (short) dataTables[2].getInt(id - 501, 4);
    accessoryInfo.mp = (byte) dataTables[2].getInt(id - 501, 5);
    accessoryInfo.requiredLevel = (short) dataTables[2].getInt(id - 501, 6);
  }

  public static String getItemName(int id) {
    if (id < 100) {
      // Potion ids start at 1, so id 1 is POTION_NAMES[0].
      return GameTables.POTION_NAMES[id - 1];
    }
    mainScreen.loadItem(id);
    if (id < 300) {
      return weaponInfo.name;
    }
    if (id < 500) {
      return armorInfo.name;
    }
    return accessoryInfo.name;
  }

  // Loads the answer of a talk topic (MessageBox code 14) into menuBoxes[3].
  public static void loadTalkAnswer(int kind, int index) {
    menuBoxes[3] = loadText(57 + kind, index);
  }

  // The exp needed for each of the next ten levels, from state.level on.
  public final int[] levelUpExp() {
    int[] table = new int[10];
    for (int i = 0; i < 10; i++) {
      int level = state.level + i;
      // The exp for level n is 20n² + 30n, so level 5 needs 500 + 150 = 650.
      table[i] = level * level * 20 + level * 30;
    }
    return table;
  }

  public final void releaseMenuImages() {
    for (int i = 0; i < 4; i++) {
      images[26 + i] = null;
    }
    releaseMenuIcons();
  }

  // Clears the menu state before the new-game set-up (menu 29).
  public final void resetNewGame() {
    menuState[2] = 0;
    menuScroll = 0;
    menuScrollTarget = 0;
    letterCursor = 0;
    for (int i = 0; i < 32; i++) {
      itemMenuState[i] = 0;
    }
    redrawState = 1;
  }

  // Loads the player's images for the menus that show him (menu 6 and the town).
  public final void loadPlayerMenuImages() {
    loadPlayerImages();
    loadMenuImages();
    redrawState = 1;
  }

  // Clears the talk texts after a gift (MessageBox code 16).
  public final void clearTalkTexts() {
    for (int i = 0; i < 5; i++) {
      menuBoxes[i] = "";
    }
    redrawState = 1;
  }

  // Frees the title when it is left.
  public final void reset() {
    images[30] = null;
    menuScroll = 0;
    menuScrollTarget = 0;
    collectGarbage();
  }

  // ---- the in-game menu over the field (GameScreen: fieldMenu.menuPage 1..4, drawn inside messageBox.drawFrame(170)) ----

  // Top of the first row inside the frame (drawFrame(170) lifts the box by 30 in the field).
  static int gameMenuTop() {
    // centerY - 85 - 10 - 30 + 14 = centerY - 111; with centerY 160 the first row is at y 49.
    return centerY - (170 >> 1) - 10 - 30 + 14;
  }

  // Page 1: the seven rows (menuPrompts[0] "Resume|Options|Save|Items|Help|Main Menu|Exit Game"), the cursor row highlighted.
  final void drawGameMenu() {
    int top = gameMenuTop();
    ClipCanvas.setFont(fontWhite);
    for (int i = 0; i < 7; i++) {
      if (i == menuState[1]) {
        ClipCanvas.fillRect(centerX - 90, top + 22 * i - 2, 180, 21, 0x804020);
      }
      drawTextCenter(centerX, top + 22 * i, splitField(menuPrompts[0], i));
    }
  }

  // Page 2 (items and quick slots): the title; mode 1 (cursor moved) draws the frame again first.
  final void drawGameItemsTitle(int mode) {
    if (mode != 0) {
      messageBox.drawFrame(170);
    }
    ClipCanvas.setFont(fontWhite);
    drawTextCenter(centerX, gameMenuTop(), splitField(menuPrompts[0], 3));
  }

  // Page 2: the five potion slots with their counts; '*' and '#' mark the two quick slots.
  final void drawGameItems() {
    int top = gameMenuTop() + 26;
    ClipCanvas.setFont(fontWhite);
    for (int i = 0; i < 5; i++) {
      if (i == menuState[1]) {
        ClipCanvas.fillRect(centerX - 100, top + 22 * i - 2, 200, 21, 0x804020);
      }
      // Each quick slot holds a consumable index 0..4.
      if (state.quickSlots[0] == i) {
        drawTextLeft(centerX - 96, top + 22 * i, "*");
      }
      if (state.quickSlots[1] == i) {
        drawTextLeft(centerX - 84, top + 22 * i, "#");
      }
      if (state.consumables[i].id == 0) {
        drawTextLeft(centerX - 70, top + 22 * i, "---");
      } else {
        drawTextLeft(centerX - 70, top + 22 * i, new StringBuffer().append(getItemName(state.consumables[i].id)).append(" x").append(state.consumables[i].count).toString());
      }
    }
  }

  // Page 3: the options sound, volume and speed (the rows of menu 9).
  final void drawGameOptions() {
    int top = gameMenuTop();
    ClipCanvas.setFont(fontWhite);
    drawTextCenter(centerX, top, splitField(menuPrompts[0], 1));
    for (int i = 0; i < 3; i++) {
      if (i == menuState[1]) {
        ClipCanvas.fillRect(centerX - 90, top + 26 + 22 * i - 2, 180, 21, 0x804020);
      }
      String text;
      switch (i) {
        case 0:
          text = new StringBuffer().append(labelStrings[10]).append(": ").append(soundOn ? labelStrings[13] : labelStrings[14]).toString();
          break;
        case 1:
          text = new StringBuffer().append(labelStrings[11]).append(": ").append(volumeLevel).toString();
          break;
        default:
          text = new StringBuffer().append(labelStrings[12]).append(": ").append(speedSetting + 1).toString();
          break;
      }
      drawTextCenter(centerX, top + 26 + 22 * i, text);
    }
  }

  // Page 4: no menu row opens it (row 4 leaves for the main menu), so there is nothing to draw.
  final void drawGameMenuPage4() {
  }

  // Called each frame while a message box is up in the field. The result boxes 11 (Total Exp) and
  // 12 (Time Exp) add the exp bar, moving a step a frame between the expBarMarks values (level * 100 + percent).
  final void drawResultExpBar() {
    if (messageBox.code != 11 && messageBox.code != 12) {
      return;
    }
    // Box 11 moves from mark 0 to mark 1 and box 12 from mark 1 to mark 2, one percent a frame
    // (expBarStep) until the target is reached.
    int target = expBarMarks[messageBox.code - 10];
    int shown = expBarMarks[messageBox.code - 11] + expBarStep;
    if (shown < target) {
      expBarStep++;
    } else {
      shown = target;
    }
    int y = centerY - 30 + viewOffsetY + (messageBox.code == 11 ? 26 : 56);
    drawPanel(centerX - 90, y, 180, 18);
    // Mark 2 is the current level, so an earlier mark shows the level it had: with mark 2 at 712
    // on level 7, a shown 650 draws 7 - 7 + 6 = 6.
    drawGroupedNumber(state.level - expBarMarks[2] / 100 + shown / 100, centerX - 62, y + 2);
    // The bar is 140 px wide at 100 percent, so 50 percent fills 70 px.
    ClipCanvas.fillRect(centerX - 56, y + 4, shown % 100 * 140 / 100, 10, 0xFA4000);
  }

  // Leaving the field for the main menu (in-game menu row 4): free the stage's images, load the menu's.
  final void leaveFieldForMenu() {
    releaseFieldImages();
    loadMenuImages();
    redrawState = 1;
  }
}
