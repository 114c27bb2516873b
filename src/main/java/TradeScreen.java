/*
 * Draws the online sub-screens on each update(): an optional header when a redraw is requested,
 * then the screen chosen by subScreen, then any open message box on top. The trading screens lay
 * out gold, item slots and an item description from shared fields such as tradeItems, flags,
 * counters and itemMenuState. The login screen switches between password entry and user-ID entry
 * through inputMode. isRegistered(), saveCredentials() and loadCredentials() keep the user ID and
 * password in one record of a record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Draws the online sub-screens (login, menu, gold, storage, market) in {@link #update()};
 * also the network listener of the online session.
 */
final class TradeScreen extends NetScreen implements NetCallback {

    public TradeScreen() {}

    public final void update() {
        // The header is drawn once per redraw request, with itemList.reset() first; a subScreen
        // value outside 1 to 13 draws nothing but the message box.
        if (needsRedraw) {
            itemList.reset();
            if (headerText != null) {
                ClipCanvas.setFont(fontWhite);
                drawTextCenter(screenWidth / 2, 2, headerText);
            }
            needsRedraw = false;
        }
        switch (subScreen) {
            case 1: drawMainMenu(); break;
            case 2: drawTransferChoice(); break;
            case 3: drawMoveAmount(); break;
            case 4: drawStorage(); break;
            case 5: drawGoldAndMenu(); break;
            case 6: drawItemList(); break;
            case 7: drawEnchantGrid(); break;
            case 8: drawOffers(); break;
            case 9: drawSellPrompt(); break;
            case 10: drawListedItem(); break;
            case 11: drawSoldNotice(); break;
            case 12: tickTimeout(); break;
            case 13: drawLoginScreen(); break;
        }
        // Drawn last so the message box sits on top of whatever the sub-screen drew.
        if (messageBox.type != 0) {
            messageBox.drawWindow();
        }
    }

    private void drawMainMenu() {
        drawMenu();
        drawSoftKeyLabels(-1, 2);
    }

    private void drawTransferChoice() {
        drawTitleBar("Local", 85);
        drawGold(108);
        drawRegion(85, 138, 70, 21, images[7], 45, 138);
        // flags[15] chooses the arrow pair: 0 draws one pair of arrowIcon regions, and any other
        // value draws a different pair at shifted positions.
        if (flags[15] == 0) {
            drawRegion(85, 138, 30, 21, arrowIcon, 0, 0);
            drawRegion(126, 139, 28, 19, arrowIcon, 30, 18);
        } else {
            drawRegion(86, 139, 28, 19, arrowIcon, 30, 0);
            drawRegion(125, 138, 30, 21, arrowIcon, 0, 20);
        }
        drawTitleBar("Server", 167);
        drawMoneyBox(serverGold, 190);
        drawSoftKeyLabels(-1, 2);
    }

    private void drawSellPrompt() {
        // The tax rate comes from flags[4]; with 10 the middle line reads "price. 10% of total".
        String[] prompt = {
            "Enter your selling",
            new StringBuffer("price. ").append(flags[4])
                    .append("% of total").toString(),
            "will go to taxes."};
        String label = "EnchantLv";
        int y = 101;
        ClipCanvas.setFont(fontWhite);
        for (int i = 0; i < 3; i++) {
            drawCentered(prompt[i], 0, y, 240);
            y += 13;
        }
        drawItemSlot(selectedItemId, 39, 180, false);
        drawPanel(71, 183, 130, 17);
        ClipCanvas.setFont(fontWhite);
        MainScreen.getItemName(selectedItemId);
        // With selectedEnchant 3 this gives "EnchantLv3".
        String enchantLabel = new StringBuffer(String.valueOf(label))
                .append(selectedEnchant).toString();
        drawCentered(enchantLabel, 141, 180, 0);
        drawFrame(45, 210, 150, 22);
        ClipCanvas.setFont(fontBlack);
        // The price shown is counters[14], the same counter that drawMoveAmount() shows as the
        // amount to move.
        drawCentered(formatNumber(counters[14]), 0, 212, 240);
        // The item described is the inventory entry at index itemMenuState[18]; spriteData's y is
        // set to 155 - viewOffsetY just before the selected name is drawn.
        describeItem(state.inventory[itemMenuState[18]], true, -1);
        spriteData.position.y = (short) (155 - viewOffsetY);
        itemList.drawSelectedName();
        drawSoftKeyLabels(7, 2);
    }

    private void drawListedItem() {
        drawSoftKeyLabels(-1, 2);
        drawGold(83);
        int x = 42;
        // Five slots 32 pixels apart, at x 42, 74, 106, 138 and 170, with the one at selectedIndex
        // highlighted.
        for (int i = 0; i < 5; i++) {
            drawItemSlot(tradeItems[i].id, x, 115, i == selectedIndex);
            x += 32;
        }
        int panelX = drawCenteredPanel(160, 200, 48);
        // An id of 0 or less leaves the panel empty, so the name, price and description appear
        // only for a filled slot.
        if (tradeItems[selectedIndex].id > 0) {
            ClipCanvas.setFont(fontWhite);
            String title = MainScreen.getItemName(
                    tradeItems[selectedIndex].id);
            drawCentered(title, panelX, 164, 200);
            String priceStr = new StringBuffer("Price ")
                    .append(formatNumber(tradePrices[selectedIndex]))
                    .toString();
            drawCentered(priceStr, panelX, 178, 200);
            describeItem(tradeItems[selectedIndex], false, -1);
        }
    }

    private void drawSoldNotice() {
        String[] dealerTag = {"Listed Items", "has been sold."};
        String[] traderTag = {"Listed Items", "has been recieved."};
        // tradeMode 0 picks the first wording and shows name, price and enchant level; any other
        // mode picks the second wording and shows the trader name, item name and full description.
        String line = (tradeMode == 0) ? dealerTag[0] : traderTag[0];
        ClipCanvas.setFont(fontWhite);
        drawCentered(line, 0, 100, 240);
        String line2 = (tradeMode == 0) ? dealerTag[1] : traderTag[1];
        drawCentered(line2, 0, 113, 240);
        int x = 42;
        for (int i = 0; i < 5; i++) {
            drawItemSlot(tradeItems[i].id, x, 130, i == selectedIndex);
            x += 32;
        }
        // Text is centred in a 100-pixel column that starts 25 pixels inside the panel.
        int textX = drawCenteredPanel(166, 150, 45) + 25;
        if (tradeItems[selectedIndex].id > 0) {
            ClipCanvas.setFont(fontWhite);
            if (tradeMode == 0) {
                String itemName = MainScreen.getItemName(
                        tradeItems[selectedIndex].id);
                drawCentered(itemName, textX, 170, 100);
                String priceStr = new StringBuffer("Price ")
                        .append(formatNumber(tradePrices[selectedIndex])).toString();
                drawCentered(priceStr, textX, 183, 100);
                String levelStr = new StringBuffer("EnchantLv ")
                        .append(tradeItems[selectedIndex].enchant).toString();
                drawCentered(levelStr, textX, 196, 100);
            } else {
                drawCentered(tradeNames[selectedIndex], textX, 170, 100);
                String itemName = MainScreen.getItemName(
                        tradeItems[selectedIndex].id);
                drawCentered(itemName, textX, 183, 100);
                describeItem(tradeItems[selectedIndex], false, -1);
                itemList.drawSelectedName();
            }
        }
    }

    private static void tickTimeout() {
        if (messageBox.type == 0) {
            // Because of the &&, the counter only advances while not busy; once it passes 10 the
            // screen sets nextState to 3, shows message 29 and restarts the count, and since
            // counting is per update() call, the delay depends on the frame rate.
            if (!busy  && disconnectTicks++ > 10) {
                nextState = 3;
                messageBox.loadMessage(29);
                disconnectTicks = 0;
            }
        }
    }

    private void drawLoginScreen() {
        // Content is placed around the vertical centre: a 320-pixel-high screen gives top = 115.
        int top = screenHeight / 2 - 45;
        switch (inputMode) {
            case 0: {
                ClipCanvas.setFont(fontWhite);
                ClipCanvas.drawString("Please enter", screenWidth / 2, top, Graphics.HCENTER);
                ClipCanvas.drawString("your password.", screenWidth / 2, top + 15, Graphics.HCENTER);
                ClipCanvas.drawString("(4-12 numbers)", screenWidth / 2, top + 30, Graphics.HCENTER);
                ClipCanvas.fillRect(screenWidth / 2 - 65, top + 65, 130, 20, 13421772);
                ClipCanvas.setFont(fontBlack);
                ClipCanvas.drawString(loginPassword, screenWidth / 2, top + 67, Graphics.HCENTER);
                // The same && rule applies: the fail counter only advances after a failure, and
                // when it passes 2 input switches to user-ID entry and message 29 appears.
                if (loginFailed  && loginFailTicks++ > 2) {
                    inputMode = 1;
                    messageBox.loadMessage(29);
                    loginFailTicks = 0;
                    loginFailed = false;
                }
                drawImageRegion(images[7], 0, screenHeight - 20, screenWidth, 20, 0,
                        screenHeight - 20);
                // The right soft key is 2 while the password is empty and 10 after that; the left
                // key 8 is passed only from four characters on, otherwise -1.
                int softKeys = 2;
                if (loginPassword.length() > 0) {
                    softKeys = 10;
                }
                if (loginPassword.length() < 4) {
                    drawSoftKeyLabels(-1, softKeys);
                } else {
                    drawSoftKeyLabels(8, softKeys);
                }
                return;
            }
            case 1: {
                // The registration text is drawn only while no message box is open, but the
                // soft-key bar below is always drawn.
                if (messageBox.type == 0) {
                    loginFailed = false;
                    ClipCanvas.setFont(fontWhite);
                    ClipCanvas.drawString("In order to access", screenWidth / 2, top - 30, Graphics.HCENTER);
                    ClipCanvas.drawString("Playnet Online", screenWidth / 2, top - 10, Graphics.HCENTER);
                    ClipCanvas.drawString("you must register first.", screenWidth / 2, top + 10, Graphics.HCENTER);
                    ClipCanvas.drawString("Please enter a UserID.", screenWidth / 2, top + 30, Graphics.HCENTER);
                    ClipCanvas.drawString("(4-12 characters)", screenWidth / 2, top + 50, Graphics.HCENTER);
                    ClipCanvas.fillRect(screenWidth / 2 - 60, top + 70, 120, 20, 13421772);
                    ClipCanvas.setFont(fontBlack);
                    ClipCanvas.drawString(textInput.getText(), screenWidth / 2, top + 72, Graphics.HCENTER);
                    drawPrompt(promptText, top + 90);
                }
                drawImageRegion(images[7], 0, screenHeight - 20, screenWidth, 20, 0,
                        screenHeight - 20);
                int nameLen = textInput.length();
                // Left key 11 is offered only for IDs of 4 to 12 characters: 3 gives -1 and 12
                // gives 11.
                drawSoftKeyLabels((nameLen >= 4 && nameLen <= 12) ? 11 : -1, nameLen == 0 ? 2 : 10);
                return;
            }
        }
    }

    private void drawGoldAndMenu() {
        drawGold(counters[15]);
        drawMainMenu();
    }

    private void drawItemList() {
        // Centres the block vertically: with itemMenuState[6] = 100, (255 - 164) >> 1 = 45, so the
        // gold sits at 65, the tab title at 97 and the grid at 129.
        int y = 20 + ((255 - (64 + itemMenuState[6])) >> 1);
        drawGold(y);
        y += 32;
        drawTitleBar(itemTabNames[selectedTab], y);
        itemList.drawGrid(y + 32, null, marketItemIds[selectedTab]);
        drawSoftKeyLabels(-1, 2);
    }

    private void drawEnchantGrid() {
        drawGold(47);
        int panelX = drawCenteredPanel(89, 200, 32);
        ClipCanvas.setFont(fontWhite);
        drawCentered(itemTabNames[selectedTab], panelX, 99, 167);
        drawItemSlot(marketItemIds[selectedTab][selectedItemSlot], panelX + 167, 91, false);
        // Ten enchant levels, 0 to 9, in two rows of five cells 37 pixels apart, with the rows at
        // y 131 and 191; each cell stacks a level slot above a count slot.
        int rowY = 131;
        int level = 0;
        for (int row = 0; row < 2; row++) {
            int x = 32;
            for (int col = 0; col < 5; col++) {
                drawItemSlot(0, x, rowY, level == selectedEnchant);
                ClipCanvas.drawImageAnchored(levelIcon, x + 1, rowY + 8, 0);
                drawSmallNumber(level, x + 27, rowY + 6);
                drawItemSlot(0, x, rowY + 28 + 1, level == selectedEnchant);
                // Counts are read in reverse as enchantCounts[15 - level], so level 0 uses index
                // 15 and level 9 uses index 6; each count is drawn as a tens digit and a units
                // digit, so 27 shows as 2 and 7.
                drawSmallNumber(enchantCounts[15 - level] / 10, x + 13, rowY + 28 + 8);
                drawSmallNumber(enchantCounts[15 - level] % 10, x + 22, rowY + 28 + 8);
                x += 37;
                level++;
            }
            rowY += 60;
        }
        drawSoftKeyLabels(-1, 2);
    }

    private void drawOffers() {
        // Same centring as drawItemList() with a taller block: itemMenuState[6] = 100 gives (255 -
        // 226) >> 1 = 14 and y = 34.
        int y = 20 + ((255 - ((84 + itemMenuState[6] + 10) + 32)) >> 1);
        drawGold(y);
        y += 42;
        int x = drawCenteredPanel(y, 200, 32);
        ClipCanvas.setFont(fontWhite);
        drawCentered(itemTabNames[selectedTab], x, y + 10, 157);
        x += 157;
        drawItemSlot(selectedItemId, x - 15, y + 9 - 7, false);
        // Tab 2 shows no level icon or enchant number beside the item.
        if (selectedTab != 2) {
            ClipCanvas.drawImageAnchored(levelIcon, (x + 28) - 14, y + 11, 0);
            drawSmallNumber(selectedEnchant, (x + 28) + 14, y + 9);
        }
        itemList.drawGrid(y + 42, tradeItems, null);
        // itemMenuState[14] is 1 here and 0 in drawStorage() when describeItem() runs, and the
        // price of the selected offer is passed in place of -1.
        itemMenuState[14] = 1;
        describeItem(tradeItems[itemMenuState[18]], true,
                tradePrices[itemMenuState[18]]);
        itemList.drawSelectedName();
        drawSoftKeyLabels(-1, 2);
    }

    /**
     * Opening with create set to true means the first call makes an empty store and returns false;
     * any record-store error also returns false.
     */
    static boolean isRegistered() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("gamevil_pow_regist", true);
            int count = rs.getNumRecords();
            rs.closeRecordStore();
            if (count != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    static void saveCredentials() {
        // Record layout: user ID at offset 0, password at offset 12.
        byte[] buf = new byte[28];
        byte[] src = loginName.getBytes();
        for (int i = 0; i < src.length; i++) {
            buf[i] = src[i];
        }
        src = loginPassword.getBytes();
        for (int i = 0; i < src.length; i++) {
            buf[12 + i] = src[i];
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("gamevil_pow_regist", true);
            // A record is added only when the store is empty and record 1 is then overwritten, so
            // the store keeps a single record; errors are silently dropped.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            }
            rs.setRecord(1, buf, 0, buf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opens without creating, so a missing store throws, the exception is caught, and the 26-byte
     * zero-filled buffer is still decoded into both strings.
     */
    final void loadCredentials() {
        byte[] buf = new byte[26];
        try {
            RecordStore rs = RecordStore.openRecordStore("gamevil_pow_regist", false);
            if ((rs != null) && (rs.getNumRecords() >= 1)) {
                buf = rs.getRecord(1);
                rs.closeRecordStore();
            } else {
                rs.closeRecordStore();
                // A store that exists but holds no records sets both strings to "" instead.
                loginName     = "";
                loginPassword = "";
                return;
            }
        } catch (Exception e) {
        }
        loginName     = decodeString(copyRange(buf, 0, 12));
        loginPassword = decodeString(copyRange(buf, 12, 26));
    }

    private void drawMoveAmount() {
        // Both arrow images load on first use and stay cached in images[]; flags[15] picks which
        // one is drawn, as in drawTransferChoice().
        if (images[22] == null) {
            images[22] = loadImage(uiImages.getString(18));
        }
        if (images[24] == null) {
            images[24] = loadImage(uiImages.getString(20));
        }
        if (flags[15] == 0) {
            ClipCanvas.drawImage(images[22], 107, 111);
        } else {
            ClipCanvas.drawImage(images[24], 107, 111);
        }
        ClipCanvas.setFont(fontWhite);
        ClipCanvas.drawString("Local", screenWidth / 2 - 44, 111, Graphics.HCENTER);
        ClipCanvas.drawString("Server", screenWidth / 2 + 50, 111, Graphics.HCENTER);
        ClipCanvas.drawString("How much do", screenWidth / 2, 131, Graphics.HCENTER);
        ClipCanvas.drawString("you want to move?", screenWidth / 2, 143, Graphics.HCENTER);
        drawFrame(70, 163, 100, 20);
        ClipCanvas.setFont(fontBlack);
        ClipCanvas.drawString(formatNumber(counters[14]), screenWidth / 2, 165, Graphics.HCENTER);
        drawSoftKeyLabels(-1, 2);
        OnlineScreen.holdMessage(200);
    }

    /**
     * Builds a sunken box from clipRect: for (70, 163, 100, 20) it fills black at (69, 162) with
     * size 101 by 21, fills white at (70, 163) with the same size, then outlines (70, 163) at 100
     * by 20 in grey.
     */
    private void drawFrame(int x, int y, int w, int h) {
        clipRect.width  = w + 1;
        clipRect.x   = x - 1;
        clipRect.height = h + 1;
        clipRect.y    = y - 1;
        fillRectArea(clipRect, 0);
        clipRect.x++;
        clipRect.y++;
        fillRectArea(clipRect, 0xFFFFFF);
        clipRect.width--;
        clipRect.height--;
        drawRectArea(clipRect, rgb(192, 192, 192));
    }

    private void drawStorage() {
        // flags[7] switches between the backpack (state.inventory) and warehouseItems; the left
        // soft key is 4 for the backpack and 3 for the warehouse.
        String tabName = "Backpack";
        Unit[] slots = state.inventory;
        if (flags[7] != 0) {
            tabName = "Warehouse";
            slots = warehouseItems;
        }
        // With itemMenuState[6] = 100 the block is 176 high, which puts the title at y = 20 + 39 =
        // 59 and the grid at 97.
        int y = 20 + ((255 - ((38 + itemMenuState[6]) + 16 + 22)) >> 1);
        drawTitleBar(tabName, y);
        y += 38;
        itemList.drawGrid(y, slots, null);
        itemMenuState[14] = 0;
        describeItem(slots[itemMenuState[18]], true, -1);
        itemList.drawSelectedName();
        if (flags[7] == 0) {
            drawSoftKeyLabels(4, 2);
        } else {
            drawSoftKeyLabels(3, 2);
        }
    }
}
