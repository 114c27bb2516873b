/*
 * Keeps the state shared by every online sub-screen in static fields, draws the slot grid, menu
 * and title panels, and builds and reads the server's packets. sendRequest marks the screen busy
 * and stores the opcode. If a link is already up, the body is written at once; otherwise the
 * SocketClient connects first and onConnected writes it. receive only stores the reply and onError
 * only raises netFailed, so every decision is made later on the frame tick. writeItem and readItem
 * use the same field order and must change together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the online screens: the state the sub-screens show, the drawing
 * helpers TradeScreen uses, and the requests and replies of the game server.
 * Every packet body starts with a u16 opcode; every reply repeats it and then
 * has a u8 result (0 = OK). Items travel as 11 bytes: s16 id, atk, def, hp,
 * mp, s8 enchant (the save-file record).
 */
public class NetScreen extends PowCanvas {

    /**
     * Groups: 0x01-0x03 are the session, 0x1x gold, 0x2x warehouse, 0x3x market browsing and
     * buying, and 0x4x the player's own listings. Each request body after the opcode is built in
     * writeRequest.
     */
    static final int OP_LOGIN = 0x01;
    static final int OP_REGISTER = 0x02;
    static final int OP_NOTICES = 0x03;
    static final int OP_GOLD = 0x10;
    static final int OP_WH_LIST = 0x20;
    static final int OP_WH_STORE = 0x21;
    static final int OP_WH_TAKE = 0x22;
    static final int OP_MKT_ITEMS = 0x30;
    static final int OP_MKT_COUNTS = 0x31;
    static final int OP_MKT_LIST = 0x32;
    static final int OP_MKT_BUY = 0x33;
    static final int OP_SELL = 0x40;
    static final int OP_MY_LIST = 0x41;
    static final int OP_CANCEL = 0x42;
    static final int OP_BYE = 0xFF;

    /** Message codes (MessageBox.loadMessage) of the online part. */
    static final int MSG_ID_TAKEN = 54;
    static final int MSG_NO_GOLD = 55;
    static final int MSG_NO_SPACE = 56;
    static final int MSG_SOLD_OUT = 57;
    static final int MSG_LIST_FULL = 58;

    /**
     * One client is created on the first request and reused for all later ones.
     * SocketClient.connected, not this field, tells whether a link is up.
     */
    static SocketClient client;
    /**
     * While set, paintScreen repaints the full backdrop before the session draws.
     */
    static boolean needsRedraw;
    static String headerText = "Playnet Online";
    /**
     * Sub-screens: 13 ID/password entry, 1 and 5 the main menu, 2 gold direction, 3 gold amount, 4
     * storage, 9 sell price, 6 market items, 7 enchant levels, 8 offers, 10 own listings, 11 trade
     * results. 12 is shown on leaving or on a network failure. 0 makes the next tick restart at
     * login.
     */
    static int subScreen;
    /**
     * True from sendRequest until tick takes a reply, sees netFailed, or passes TIMEOUT_MS after
     * busySince.
     */
    static boolean busy;
    static long busySince;
    static boolean netFailed;
    /**
     * Latest packet stored by receive. tick sets it back to null before handling it, so each
     * packet is handled once.
     */
    static ByteReader reply;
    /**
     * Kept for onConnected, which sends this request once a new connection opens.
     */
    static int pendingOp;
    static int disconnectTicks;
    /**
     * Any non-zero value blocks all keys. The value 3 returns to savedScreen as soon as no popup
     * is open.
     */
    static int nextState;
    /** The player's gold kept on the server. */
    static int serverGold;
    /** [4] tax percent, [7] 0 backpack / 1 warehouse, [15] gold direction. */
    static int[] flags = new int[16];
    /** [14] number being typed, [15] y of the gold banner over the menu. */
    static int[] counters = new int[16];
    static int menuIndex;
    static String[] menuItems = {"Move Gold", "Storage", "Market", "Listed Items"};
    static Image arrowIcon;
    static Image levelIcon;
    /**
     * Copy of the server warehouse, filled by readWarehouse. Slots past the count the server sent
     * are cleared.
     */
    static Unit[] warehouseItems = new Unit[25];
    /**
     * Up to 5 offers or listings shown at once. They are kept in step, by index, with tradePrices,
     * tradeIds and tradeNames.
     */
    static Unit[] tradeItems = new Unit[5];
    static int[] tradePrices = new int[5];
    static int[] tradeIds = new int[5];
    static String[] tradeNames = new String[5];
    /**
     * 0 while the offers from the notices reply are shown, 1 while the received items copied in by
     * showReceived are shown.
     */
    static int tradeMode;
    static int tradeCount;
    /**
     * Items from the notices reply, held until showReceived copies them into the trade arrays.
     */
    static Unit[] receivedItems = new Unit[5];
    static String[] receivedNames = new String[5];
    static int receivedCount;
    static int selectedIndex;
    static int selectedItemId;
    static int selectedEnchant;
    static int selectedTab;
    static int selectedItemSlot;
    static String[] itemTabNames = {"Weapon", "Armor", "Accessory"};
    /**
     * Item ids on offer per tab (Weapon, Armor, Accessory). Each OP_MKT_ITEMS reply replaces the
     * whole row for its tab.
     */
    static short[][] marketItemIds = new short[3][0];
    /**
     * Offer counts per enchant level, stored at index 15 - level for levels 0-9, so only indices
     * 6-15 are used.
     */
    static int[] enchantCounts = new int[16];
    /**
     * 1 while the ID is typed into textInput, 0 while the digit password is typed.
     */
    static int inputMode;
    static int loginFailTicks;
    static boolean loginFailed;
    static boolean registering;
    static String promptText;
    static String loginName = "";
    static String loginPassword = "";

    SlotList itemList = new SlotList();

    /**
     * Fills every slot of the static arrays with a Unit so readItem, clear and copyUnit can work
     * on them in place. Each new NetScreen replaces these arrays.
     */
    public NetScreen() {
        super(PowCanvas.main);
        for (int i = 0; i < 25; i++) {
            warehouseItems[i] = new Unit();
        }
        for (int i = 0; i < 5; i++) {
            tradeItems[i] = new Unit();
            receivedItems[i] = new Unit();
        }
    }

    /** A grid of item slots, 5 a row, with the cursor itemMenuState[18]. */
    final class SlotList {
        /**
         * Index of the first visible row, moved just enough to keep the cursor row on screen.
         */
        int top;
        /**
         * Item under the cursor after drawGrid, or null when the grid was drawn from ids only.
         */
        Unit shown;
        int shownId;

        final void reset() {
            top = 0;
        }

        /**
         * Draws from items when it is given, otherwise from ids, so one of the two must be
         * non-null. Example: 12 items give (12 + 4) / 5 = 3 rows, all visible; 30 items give 6
         * rows, shown 5 at a time.
         */
        final void drawGrid(int y, Unit[] items, short[] ids) {
            int count = items != null ? items.length : ids.length;
            int rows = count == 0 ? 1 : (count + 4) / 5;
            int visible = rows < 5 ? rows : 5;
            // itemMenuState[6] holds the grid height, 32 per row. When it changes, the whole
            // screen is redrawn so that a taller old grid is erased.
            if (itemMenuState[6] != visible * 32) {
                itemMenuState[6] = visible * 32;
                needsRedraw = true;
            }
            // Pulls the cursor back inside a list that has shrunk. Example: count 3 with the
            // cursor at 7 moves it to 2. An empty list puts it at 0.
            if (itemMenuState[18] >= count) {
                itemMenuState[18] = count > 0 ? count - 1 : 0;
            }
            int row = itemMenuState[18] / 5;
            // Scrolls just enough to show the cursor row. Example: with 6 rows, 5 visible and the
            // cursor at 27 (row 5), top becomes 5 - 5 + 1 = 1.
            if (row < top) {
                top = row;
            }
            if (row >= top + visible) {
                top = row - visible + 1;
            }
            shown = null;
            shownId = 0;
            for (int r = 0; r < visible; r++) {
                for (int c = 0; c < 5; c++) {
                    int i = (top + r) * 5 + c;
                    // Columns start at 41 and step 32 (a 30-pixel slot plus a 2-pixel gap), so the
                    // fifth column ends at 199.
                    int x = 41 + c * 32;
                    if (i >= count) {
                        // A slot past the list is painted over with the same region of images[7],
                        // erasing any item left from a longer list.
                        drawImageRegion(images[7], x, y + r * 32, 30, 30, x, y + r * 32);
                        continue;
                    }
                    int id = items != null ? items[i].id : ids[i];
                    drawItemSlot(id, x, y + r * 32, i == itemMenuState[18]);
                    if (items != null && items[i].enchant > 0) {
                        drawSmallNumber(items[i].enchant, x + 29, y + r * 32 + 17);
                    }
                    if (i == itemMenuState[18]) {
                        shown = items != null ? items[i] : null;
                        shownId = id;
                    }
                }
            }
            // Stores the y just under the grid, less the view offset, for drawSelectedName.
            // drawGrid must therefore run before it in each frame.
            spriteData.position.y = (short) (y + visible * 32 + 2 - viewOffsetY);
        }

        /** Draws the name and enchant level of the chosen slot under the grid. */
        final void drawSelectedName() {
            int y = spriteData.position.y + viewOffsetY;
            drawImageRegion(images[7], 0, y, 240, 23, 0, y);
            // On the sell screen the name follows the backpack slot under the cursor. On the
            // results screen it follows the slot chosen with selectedIndex, not the grid drawn
            // last.
            if (subScreen == 9) {
                shown = state.inventory[itemMenuState[18]];
                shownId = shown.id;
            } else if (subScreen == 11) {
                shown = tradeItems[selectedIndex];
                shownId = shown.id;
            }
            // For an empty slot (id 0 or less) only the cleared strip is left.
            if (shownId <= 0) {
                return;
            }
            int x = drawCenteredPanel(y, 200, 22);
            ClipCanvas.setFont(fontWhite);
            String name = MainScreen.getItemName(shownId);
            if (shown != null && shown.enchant > 0) {
                name = new StringBuffer(String.valueOf(name)).append(" +").append(shown.enchant).toString();
            }
            drawCentered(name, x, y + 3, 200);
        }
    }

    final void drawMenu() {
        // On the main menu the list starts 40 below the gold banner; counters[15] is set to 40
        // after login, which gives y 80. Elsewhere the list starts at 90. Rows are 28 apart: a
        // 22-pixel panel and a 6-pixel gap.
        int y = subScreen == 5 ? counters[15] + 40 : 90;
        for (int i = 0; i < menuItems.length; i++) {
            int x = drawCenteredPanel(y, 160, 22);
            if (i == menuIndex) {
                ClipCanvas.drawRect(x, y, 160, 22, 0xFFFF00);
            }
            ClipCanvas.setFont(fontWhite);
            drawCentered(menuItems[i], x, y + 3, 160);
            y += 28;
        }
    }

    final void drawTitleBar(String title, int y) {
        int x = drawCenteredPanel(y, 200, 22);
        ClipCanvas.setFont(fontWhite);
        drawCentered(title, x, y + 3, 200);
    }

    static void drawCentered(String text, int x, int y, int width) {
        if (text != null) {
            // The HCENTER anchor at x + width / 2 centres the text in the given width.
            ClipCanvas.drawString(text, x + width / 2, y, Graphics.HCENTER);
        }
    }

    /** A 30x30 slot with the icon of item id (0 = empty), framed when selected. */
    final void drawItemSlot(int id, int x, int y, boolean selected) {
        drawSlot(x, y);
        if (id > 0 && images[0] != null) {
            // Icons sit in one strip, 28 pixels each. Example: id 3 uses x 56, and any id of 100
            // or more uses the twelfth icon at x 308.
            drawRegion(x + 1, y + 1, 28, 28, images[0], (id < 100 ? id - 1 : 11) * 28, 0);
        }
        if (selected) {
            ClipCanvas.drawRect(x, y, 30, 30, 0xFFFF00);
        }
    }

    static void drawPrompt(String text, int y) {
        if (text != null) {
            ClipCanvas.setFont(fontWhite);
            ClipCanvas.drawString(text, screenWidth / 2, y, Graphics.HCENTER);
        }
    }

    /**
     * Keeps the bytes up to the first zero, or to the end of the array, and converts them with the
     * platform's default charset. Example: {65, 66, 0, 67} gives "AB".
     */
    static String decodeString(byte[] data) {
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length);
    }

    static byte[] copyRange(byte[] data, int from, int to) {
        // Copies the bytes from index from up to, but not including, to. A to below from throws
        // NegativeArraySizeException.
        byte[] part = new byte[to - from];
        System.arraycopy(data, from, part, 0, to - from);
        return part;
    }

    // ---- network ----

    public void onConnected() {
        // Sends the request that was waiting for the connection that sendRequest opened.
        writeRequest(pendingOp);
    }

    public void receive(ByteReader packet) {
        // Called from the network side. It only stores the packet, so tick handles it on the
        // frame.
        reply = packet;
    }

    public void onError() {
        if (SocketClient.connected) {
            client.disconnect();
        }
        // Only flags the failure. On the next frame tick ends a pending request or leaves the
        // screen.
        netFailed = true;
    }

    /** Sends request op, connecting first when there is no connection. */
    static void sendRequest(int op) {
        // busy and busySince start the timeout clock in tick. Clearing netFailed keeps an old
        // failure from ending this request.
        busy = true;
        busySince = System.currentTimeMillis();
        netFailed = false;
        pendingOp = op;
        // With a link up the body goes out at once, and onConnected is not involved.
        if (SocketClient.connected) {
            writeRequest(op);
            return;
        }
        // The client thread is created and started only once.
        if (client == null) {
            client = new SocketClient();
            client.start();
        }
        // The listener is set before connecting so that onConnected, receive and onError reach the
        // session.
        SocketClient.setListener(OnlineScreen.session);
        client.requestConnect(serverHost, serverPort);
    }

    static void writeRequest(int op) {
        // Every body begins with the u16 opcode, and the cases add only what each request needs.
        // Opcodes with no case here, such as OP_NOTICES, OP_WH_LIST and OP_MY_LIST, send the
        // opcode alone.
        client.sendUShort(op);
        switch (op) {
            case OP_LOGIN:
            case OP_REGISTER:
                // Name and password go out as fixed fields of 12 each.
                SocketClient.sendFixedString(loginName, 12);
                SocketClient.sendFixedString(loginPassword, 12);
                break;
            case OP_GOLD:
                // Sends the direction byte (0 moves carried gold to the server, 1 the other way)
                // and then the typed amount.
                SocketClient.sendByte((byte) flags[15]);
                SocketClient.sendInt(counters[14]);
                break;
            case OP_WH_STORE:
                writeItem(state.inventory[itemMenuState[18]]);
                break;
            case OP_WH_TAKE:
                // The warehouse slot index goes first, then the item itself.
                SocketClient.sendByte((byte) itemMenuState[18]);
                writeItem(warehouseItems[itemMenuState[18]]);
                break;
            case OP_MKT_ITEMS:
                SocketClient.sendByte((byte) selectedTab);
                break;
            case OP_MKT_COUNTS:
                SocketClient.sendShort((short) selectedItemId);
                break;
            case OP_MKT_LIST:
                SocketClient.sendShort((short) selectedItemId);
                SocketClient.sendByte((byte) selectedEnchant);
                break;
            case OP_MKT_BUY:
                // Sends the listing id and price of the offer under the grid cursor.
                SocketClient.sendInt(tradeIds[itemMenuState[18]]);
                SocketClient.sendInt(tradePrices[itemMenuState[18]]);
                break;
            case OP_SELL:
                // Sends the backpack item under the cursor and the typed price.
                writeItem(state.inventory[itemMenuState[18]]);
                SocketClient.sendInt(counters[14]);
                break;
            case OP_CANCEL:
                // Own listings are chosen with selectedIndex, not with the grid cursor.
                SocketClient.sendInt(tradeIds[selectedIndex]);
                break;
        }
        client.flushPacket();
    }

    static void writeItem(Unit item) {
        // The field order must match readItem and the server's record.
        SocketClient.sendShort(item.id);
        SocketClient.sendShort(item.attack);
        SocketClient.sendShort(item.defense);
        SocketClient.sendShort(item.hp);
        SocketClient.sendShort(item.mp);
        SocketClient.sendByte(item.enchant);
    }

    static void readItem(ByteReader in, Unit item) {
        item.id = in.readShort();
        item.attack = in.readShort();
        item.defense = in.readShort();
        item.hp = in.readShort();
        item.mp = in.readShort();
        item.enchant = in.readByte();
    }

    static void readWarehouse(ByteReader in) {
        // Only the first count records follow. Later slots are cleared so nothing of an older list
        // remains, and a count above 25 is read only up to 25.
        int count = in.readByte();
        for (int i = 0; i < 25; i++) {
            if (i < count) {
                readItem(in, warehouseItems[i]);
            } else {
                warehouseItems[i].clear();
            }
        }
    }

    static void readListings(ByteReader in) {
        // Reads exactly 5 records of s32 id, item and s32 price (19 bytes each) with no count in
        // front, so empty listings still take a record.
        for (int i = 0; i < 5; i++) {
            tradeIds[i] = in.readInt();
            readItem(in, tradeItems[i]);
            tradePrices[i] = in.readInt();
        }
    }

    static void showScreen(int type) {
        // Entering a sub-screen this way puts the grid cursor and selectedIndex back to 0. Places
        // that must keep the cursor assign subScreen directly instead.
        subScreen = type;
        itemMenuState[18] = 0;
        selectedIndex = 0;
        OnlineScreen.requestRedraw();
    }
}
