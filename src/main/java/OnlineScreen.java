/**
 * Screen 11: Playnet Online (login, gold, storage, market). The keys and the
 * replies of the server move between the sub-screens that the session
 * (TradeScreen) draws. Opened from the menu with {@link #open()}.
 */
public final class OnlineScreen extends NetScreen {

    /**
     * Draws the sub-screens and listens to the network. start loads images through it, and
     * sendRequest registers it with SocketClient.
     */
    public static TradeScreen session;
    public static boolean firstVisit = true;
    /** Milliseconds without a reply before the screen gives up. */
    static final int TIMEOUT_MS = 10000;
    /** The popup was open before this frame's key (the key that opens one must not close it). */
    static boolean popupShown;

    public OnlineScreen() {
    }

    /** Enters screen 11 from the menu: the password screen, or the ID screen on a first visit. */
    public static void open() {
        // Remembers the screen to return to when nextState reaches 3.
        savedScreen = screenState;
        screenState = 11;
        start();
    }

    private static void start() {
        // Clears any request, reply or failure left from an earlier visit, so a stale reply cannot
        // be handled on the login screen.
        nextState = 0;
        disconnectTicks = 0;
        busy = false;
        netFailed = false;
        reply = null;
        if (textInput == null) {
            textInput = new TextInput("", 12, 0);
        }
        textInput.setText("");
        // Images are loaded once and kept across visits.
        if (images[0] == null) {
            images[0] = session.loadImage(uiImages.getString(48));
        }
        if (arrowIcon == null) {
            arrowIcon = session.loadImage("online_arrow");
        }
        if (levelIcon == null) {
            levelIcon = session.loadImage("online_level");
        }
        // A saved account goes straight to the password (inputMode 0) with its stored name.
        // Otherwise the ID is typed first and a new account is registered.
        if (TradeScreen.isRegistered()) {
            session.loadCredentials();
            inputMode = 0;
            registering = false;
        } else {
            loginName = "";
            inputMode = 1;
            registering = true;
        }
        loginPassword = "";
        promptText = null;
        showScreen(13);
    }

    public final void handleKey(int key) {
        // Keys are ignored while a popup is open or while the screen is leaving.
        if (messageBox.type != 0 || nextState != 0) {
            return;
        }
        // Fire is -5 or the 5 key, and back is -7. -6 confirms on the screens where fire has
        // another use. The arrow codes or 2/4/6/8 give dx and dy.
        boolean fire = key == -5 || key == KEY_NUM5;
        boolean back = key == -7;
        int digit = keyDigit(key);
        int dx = (key == -3 || key == KEY_NUM4) ? -1 : ((key == -4 || key == KEY_NUM6) ? 1 : 0);
        int dy = (key == -1 || key == KEY_NUM2) ? -1 : ((key == -2 || key == KEY_NUM8) ? 1 : 0);
        requestRedraw();
        switch (subScreen) {
            case 13:
                keyLogin(key, digit);
                break;
            case 1:
            case 5:
                if (dy != 0) {
                    // Wraps both ways: adding the length before the modulo turns index 0 minus 1
                    // into 3.
                    menuIndex = (menuIndex + dy + menuItems.length) % menuItems.length;
                } else if (fire) {
                    chooseMenu();
                } else if (back) {
                    leave();
                }
                break;
            case 2:
                if (dx != 0) {
                    flags[15] ^= 1;
                } else if (fire) {
                    counters[14] = 0;
                    showScreen(3);
                } else if (back) {
                    showScreen(5);
                }
                break;
            case 3:
                // Only -5 sends here, so the 5 key falls through to typeNumber.
                if (key == -5) {
                    // Checks the amount against carried gold when moving to the server (flags[15]
                    // 0) and against serverGold the other way. Example: with 300 carried, 500
                    // shows the no-gold message and nothing is sent.
                    int have = flags[15] == 0 ? state.gold : serverGold;
                    if (counters[14] <= 0) {
                        break;
                    }
                    if (counters[14] > have) {
                        messageBox.loadMessage(MSG_NO_GOLD);
                        break;
                    }
                    sendRequest(OP_GOLD);
                } else if (back) {
                    showScreen(2);
                } else {
                    typeNumber(key, digit);
                }
                break;
            case 4:
                keyStorage(key, fire, back, dx, dy);
                break;
            case 9:
                // -6 sends the price; a price of 0 sends nothing.
                if (key == -6) {
                    if (counters[14] > 0) {
                        sendRequest(OP_SELL);
                    }
                } else if (back) {
                    // Returns to storage with the cursor kept on the item.
                    subScreen = 4;
                } else {
                    typeNumber(key, digit);
                }
                break;
            case 6:
                if (key == KEY_STAR || key == KEY_POUND) {
                    // # steps right and * steps left through the three tabs; adding 2 mod 3 is one
                    // step back, so tab 0 goes to 2. Each change reloads the ids of the new tab.
                    selectedTab = (selectedTab + (key == KEY_POUND ? 1 : 2)) % 3;
                    itemMenuState[18] = 0;
                    sendRequest(OP_MKT_ITEMS);
                } else if (fire) {
                    // Fire on an empty tab does nothing. Otherwise the slot is kept so the cursor
                    // can be restored, and the counts are requested starting from level 0.
                    if (marketItemIds[selectedTab].length > 0) {
                        selectedItemSlot = itemMenuState[18];
                        selectedItemId = marketItemIds[selectedTab][selectedItemSlot];
                        selectedEnchant = 0;
                        sendRequest(OP_MKT_COUNTS);
                    }
                } else if (back) {
                    showScreen(5);
                } else {
                    moveCursor(dx, dy, marketItemIds[selectedTab].length);
                }
                break;
            case 7:
                if (fire) {
                    // Only a level with offers can be opened; level n is counted at index 15 - n.
                    if (enchantCounts[15 - selectedEnchant] > 0) {
                        sendRequest(OP_MKT_LIST);
                    }
                } else if (back) {
                    subScreen = 6;
                    itemMenuState[18] = selectedItemSlot;
                } else {
                    // Levels 0-9 form two rows of five. Example: up from 1 gives (1 - 5 + 10) % 10
                    // = 6, and left from 0 gives 9.
                    selectedEnchant = (selectedEnchant + dx + dy * 5 + 10) % 10;
                }
                break;
            case 8:
                if (fire) {
                    // The price is checked here against carried gold. Other reasons a buy can fail
                    // come back in the server's result.
                    int price = tradePrices[itemMenuState[18]];
                    if (price > state.gold) {
                        messageBox.loadMessage(MSG_NO_GOLD);
                    } else {
                        sendRequest(OP_MKT_BUY);
                    }
                } else if (back) {
                    subScreen = 7;
                } else {
                    moveCursor(dx, dy, tradeCount);
                }
                break;
            case 10:
                if (dx != 0) {
                    // The cursor cycles through all five listings, empty ones included, but fire
                    // cancels only a filled one.
                    selectedIndex = (selectedIndex + dx + 5) % 5;
                } else if (fire) {
                    if (tradeItems[selectedIndex].id > 0) {
                        sendRequest(OP_CANCEL);
                    }
                } else if (back) {
                    showScreen(1);
                }
                break;
            case 11:
                if (dx != 0) {
                    selectedIndex = (selectedIndex + dx + 5) % 5;
                } else if (fire || back) {
                    // After offers from the notices, any received items are shown next; otherwise
                    // the screen goes back to the menu.
                    if (tradeMode == 0 && receivedCount > 0) {
                        showReceived();
                    } else {
                        showScreen(5);
                    }
                }
                break;
        }
    }

    private void keyLogin(int key, int digit) {
        if (inputMode == 1) {
            int len = textInput.length();
            // -6 accepts an ID of 4 to 12 characters. This path always registers a new account,
            // even when one was saved.
            if (key == -6 && len >= 4 && len <= 12) {
                loginName = textInput.getText();
                loginPassword = "";
                registering = true;
                inputMode = 0;
            } else if (key == -7 && len == 0) {
                leave();
            } else {
                textInput.typeKey(key);
                // A hint is shown while 1 to 3 characters are typed.
                promptText = textInput.length() > 0 && textInput.length() < 4 ? "4 characters or more" : null;
            }
            return;
        }
        if (digit >= 0) {
            // The password is digits only, capped at 12.
            if (loginPassword.length() < 12) {
                loginPassword = new StringBuffer(loginPassword).append(digit).toString();
            }
        } else if (key == -7 || key == -8) {
            if (loginPassword.length() > 0) {
                loginPassword = loginPassword.substring(0, loginPassword.length() - 1);
            } else if (key == -7) {
                textInput.setText("");
                inputMode = 1;
            }
        } else if (key == -6 && loginPassword.length() >= 4) {
            // At least 4 digits are needed, and registering picks the opcode.
            sendRequest(registering ? OP_REGISTER : OP_LOGIN);
        }
    }

    private void chooseMenu() {
        switch (menuIndex) {
            case 0:
                flags[15] = 0;
                showScreen(2);
                break;
            case 1:
                // Storage opens on the backpack view (flags[7] 0).
                flags[7] = 0;
                showScreen(4);
                break;
            case 2:
                // Market and listings load from the server first; the reply handler then changes
                // the sub-screen.
                itemMenuState[18] = 0;
                sendRequest(OP_MKT_ITEMS);
                break;
            case 3:
                sendRequest(OP_MY_LIST);
                break;
        }
    }

    private void keyStorage(int key, boolean fire, boolean back, int dx, int dy) {
        // In backpack view, * or # asks for the warehouse list, and its reply sets flags[7] to 1.
        // In warehouse view the key switches back to the backpack without a request.
        if (key == KEY_STAR || key == KEY_POUND) {
            itemMenuState[18] = 0;
            if (flags[7] == 0) {
                sendRequest(OP_WH_LIST);
            } else {
                flags[7] = 0;
            }
        } else if (key == -6 || (fire && flags[7] != 0)) {
            if (flags[7] == 0) {
                if (state.inventory[itemMenuState[18]].id > 0) {
                    sendRequest(OP_WH_STORE);
                }
            } else if (warehouseItems[itemMenuState[18]].id > 0) {
                // A free backpack slot is required here, so the freeSlot call in the reply handler
                // finds one.
                if (freeSlot() < 0) {
                    messageBox.loadMessage(MSG_NO_SPACE);
                } else {
                    sendRequest(OP_WH_TAKE);
                }
            }
        } else if (fire) {
            Unit item = state.inventory[itemMenuState[18]];
            if (item.id > 0) {
                selectedItemId = item.id;
                selectedEnchant = item.enchant;
                counters[14] = 0;
                subScreen = 9;
            }
        } else if (back) {
            showScreen(1);
        } else {
            moveCursor(dx, dy, 25);
        }
    }

    private static void moveCursor(int dx, int dy, int count) {
        // Moves within the 5-wide grid and ignores a step that leaves the list. Left from the
        // start of a row goes to the end of the row above (index 5 to 4).
        int index = itemMenuState[18] + dx + dy * 5;
        if (index >= 0 && index < count) {
            itemMenuState[18] = index;
        }
    }

    private static void typeNumber(int key, int digit) {
        if (digit >= 0) {
            // Digits are appended only while the value is under 10,000,000, so it stays within 8
            // digits (at most 99,999,999). -8 drops the last digit.
            if (counters[14] < 10000000) {
                counters[14] = counters[14] * 10 + digit;
            }
        } else if (key == -8) {
            counters[14] /= 10;
        }
    }

    static int freeSlot() {
        // Returns the first empty backpack slot, or -1 when all 25 are used.
        for (int i = 0; i < 25; i++) {
            if (state.inventory[i].id == 0) {
                return i;
            }
        }
        return -1;
    }

    private static void leave() {
        // Says goodbye and closes only when a link is up; sub-screen 12 is shown either way.
        if (SocketClient.connected) {
            client.sendUShort(OP_BYE);
            client.flushPacket();
            client.disconnect();
        }
        showScreen(12);
    }

    private static void showReceived() {
        // Copies the received items into the trade arrays so the results screen shows them.
        // Clearing receivedCount makes the next fire lead to the menu.
        tradeMode = 1;
        for (int i = 0; i < 5; i++) {
            copyUnit(tradeItems[i], receivedItems[i]);
            tradeNames[i] = receivedNames[i];
        }
        receivedCount = 0;
        showScreen(11);
    }

    /** Every frame: the popup's keys and timer, the reply, the timeout, the way out. */
    public final void tick() {
        if (screenState != 11) {
            return;
        }
        // subScreen 0, set when the screen was left, restarts at login on the first frame back.
        if (subScreen == 0) {
            start();
        }
        // popupShown holds the state before this frame's key, so a popup opened by that key is not
        // updated until the next frame.
        if (messageBox.type != 0 && popupShown) {
            messageBox.update();
            if (messageBox.type == 0) {
                requestRedraw();
            }
        }
        popupShown = messageBox.type != 0;
        if (busy) {
            // The reply is cleared and busy is dropped before handling, since handleReply may send
            // the next request at once.
            if (reply != null) {
                ByteReader in = reply;
                reply = null;
                busy = false;
                requestRedraw();
                handleReply(in);
            } else if (netFailed || System.currentTimeMillis() - busySince > TIMEOUT_MS) {
                if (SocketClient.connected) {
                    client.disconnect();
                }
                busy = false;
                showScreen(12);
            }
        } else if (netFailed && subScreen != 12 && subScreen != 13) {
            showScreen(12);
        }
        // Leaves for savedScreen only once the popup is closed. Setting subScreen to 0 makes the
        // next visit start over.
        if (nextState == 3 && messageBox.type == 0) {
            nextState = 0;
            netFailed = false;
            subScreen = 0;
            screenState = savedScreen;
            redrawState = 1;
        }
    }

    private void handleReply(ByteReader in) {
        // Every reply starts with the u16 opcode, masked to unsigned, and then the u8 result.
        int op = in.readShort() & 0xFFFF;
        int result = in.readByte();
        switch (op) {
            case OP_LOGIN:
            case OP_REGISTER:
                // Register result 1 means the ID is taken and returns to ID entry. Any other
                // failure sets loginFailed and restarts its tick count.
                if (result != 0) {
                    client.disconnect();
                    loginPassword = "";
                    if (op == OP_REGISTER && result == 1) {
                        inputMode = 1;
                        textInput.setText("");
                        messageBox.loadMessage(MSG_ID_TAKEN);
                    } else {
                        loginFailed = true;
                        loginFailTicks = 0;
                    }
                    return;
                }
                // On success the reply carries the tax percent, the server gold, and then a byte
                // above 0 when notices are waiting.
                flags[4] = in.readByte();
                serverGold = in.readInt();
                if (op == OP_REGISTER) {
                    // Credentials are saved only after a successful register.
                    TradeScreen.saveCredentials();
                }
                menuIndex = 0;
                counters[15] = 40;
                if (in.readByte() > 0) {
                    sendRequest(OP_NOTICES);
                } else {
                    showScreen(5);
                }
                return;
            case OP_NOTICES:
                // The body holds the offers (item and price each), then the received items (a
                // 12-byte name and item each), then the server gold. Only the first 5 of each list
                // are read.
                tradeCount = in.readByte();
                for (int i = 0; i < 5; i++) {
                    tradeItems[i].clear();
                    tradePrices[i] = 0;
                    if (i < tradeCount) {
                        readItem(in, tradeItems[i]);
                        tradePrices[i] = in.readInt();
                    }
                }
                receivedCount = in.readByte();
                for (int i = 0; i < 5; i++) {
                    receivedItems[i].clear();
                    receivedNames[i] = "";
                    if (i < receivedCount) {
                        receivedNames[i] = in.readString(12);
                        readItem(in, receivedItems[i]);
                    }
                }
                serverGold = in.readInt();
                // Offers are shown first, then received items; with neither, the menu.
                if (tradeCount > 0) {
                    tradeMode = 0;
                    showScreen(11);
                } else if (receivedCount > 0) {
                    showReceived();
                } else {
                    showScreen(5);
                }
                return;
        }
        // Results 1-4 map to messages, and results above 4 show the sold-out message. Example:
        // result 3 shows MSG_NO_GOLD.
        if (result != 0) {
            int[] messages = {0, MSG_NO_SPACE, MSG_SOLD_OUT, MSG_NO_GOLD, MSG_LIST_FULL};
            messageBox.loadMessage(messages[result < 5 ? result : 2]);
            // A failed buy reloads the offers at the same level.
            if (op == OP_MKT_BUY) {
                sendRequest(OP_MKT_LIST);
            }
            return;
        }
        switch (op) {
            case OP_GOLD:
                // Example: moving 200 to the server (direction 0) takes 200 from carried gold. The
                // reply then gives the server's new total.
                state.gold += flags[15] == 0 ? -counters[14] : counters[14];
                serverGold = in.readInt();
                saveGame();
                counters[15] = 40;
                showScreen(5);
                break;
            case OP_WH_LIST:
                readWarehouse(in);
                // Switches storage to warehouse view.
                flags[7] = 1;
                break;
            case OP_WH_STORE:
                // The backpack slot is cleared and saved before the new warehouse list is read.
                state.inventory[itemMenuState[18]].clear();
                saveGame();
                readWarehouse(in);
                break;
            case OP_WH_TAKE:
                // The taken item must be copied into the first free backpack slot before
                // readWarehouse overwrites the warehouse slots.
                copyUnit(state.inventory[freeSlot()], warehouseItems[itemMenuState[18]]);
                saveGame();
                readWarehouse(in);
                break;
            case OP_MKT_ITEMS:
                int count = in.readByte();
                // The tab's array is resized to the count just read.
                marketItemIds[selectedTab] = new short[count];
                for (int i = 0; i < count; i++) {
                    marketItemIds[selectedTab][i] = in.readShort();
                }
                subScreen = 6;
                break;
            case OP_MKT_COUNTS:
                // Ten counts for levels 0-9, stored from index 15 down to 6.
                for (int level = 0; level < 10; level++) {
                    enchantCounts[15 - level] = in.readByte();
                }
                subScreen = 7;
                break;
            case OP_MKT_LIST:
                tradeCount = in.readByte();
                for (int i = 0; i < 5; i++) {
                    tradeItems[i].clear();
                    tradePrices[i] = 0;
                    tradeIds[i] = 0;
                    if (i < tradeCount) {
                        tradeIds[i] = in.readInt();
                        readItem(in, tradeItems[i]);
                        tradePrices[i] = in.readInt();
                        tradeNames[i] = in.readString(12);
                    }
                }
                // When no offers are left at this level, the counts are requested again and the
                // enchant screen returns.
                if (tradeCount == 0) {
                    sendRequest(OP_MKT_COUNTS);
                } else {
                    showScreen(8);
                }
                break;
            case OP_MKT_BUY:
                // The reply carries the gold spent. Notices are then requested, and their reply
                // chooses the next sub-screen.
                state.gold -= in.readInt();
                saveGame();
                sendRequest(OP_NOTICES);
                break;
            case OP_SELL:
                // The sold item leaves the backpack, and the cursor stays where it was.
                state.inventory[itemMenuState[18]].clear();
                saveGame();
                subScreen = 4;
                break;
            case OP_MY_LIST:
            case OP_CANCEL:
                // Both replies carry all 5 listings. A cancel stays on screen 10 with
                // selectedIndex kept.
                readListings(in);
                if (op == OP_MY_LIST) {
                    showScreen(10);
                }
                break;
        }
    }

    /** An open popup over the amount entry stays until a key closes it. */
    static void holdMessage(int timer) {
        // Sets the popup's timer back to the given value while it is above 2, so the popup keeps
        // waiting.
        if (messageBox.type != 0 && messageBox.timer > 2) {
            messageBox.timer = (short) timer;
        }
    }

    public static void requestRedraw() {
        needsRedraw = true;
    }

    public static void paintScreen() {
        if (needsRedraw) {
            // The full backdrop is drawn at the origin, or the screen is cleared when it is
            // missing.
            if (images[7] != null) {
                ClipCanvas.drawImage(images[7], 0, 0);
            } else {
                clearScreen(0);
            }
        }
        // The session draws the sub-screen on every frame, whether or not a redraw was asked for.
        session.update();
    }

    /** "Please wait" over the screen while a request is out. */
    public final void paintOverlay() {
        // A 30-high panel centred on the screen, with the text 8 pixels below its top.
        int x = drawCenteredPanel(screenHeight / 2 - 15, 160, 30);
        ClipCanvas.setFont(fontWhite);
        drawCentered("Please wait...", x, screenHeight / 2 - 7, 160);
    }
}
