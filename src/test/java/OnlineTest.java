/*
 * Six ordered tests drive the Online screen by key against a PowServer run in a child JVM on a
 * free loopback port. The first test starts that server and registers an ID from a save. Later
 * tests rely on the server and on the login state left behind: they move gold, store, list and buy
 * an item under two IDs, and refuse a wrong password, and the last one stops the server. send
 * waits on NetScreen.busy after each request. leave ends on the Disconnected popup and the main
 * menu, and chooseOnline enters again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Online (screen 11) driven by keys against the stand-in server (stubs/PowServer) on a loopback port. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    /**
     * The child server process; the last test destroys it early, and stopServer destroys it after
     * the class.
     */
    static Process server;

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the probe leaves that port
        // for the server.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    static void startServer() throws Exception {
        int port = freePort();
        // The server runs on the same Java as the tests, from the compiled classes, with the port
        // as its first argument and its output in a log file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", "target/classes", "PowServer", "" + port, "10")
                .redirectErrorStream(true).redirectOutput(new File("target/powserver-test.log")).start();
        // Waits for the server to accept a connection, up to 1200 tries 50 ms apart, about a
        // minute; the first successful connection ends the wait.
        for (int i = 0; i < 1200; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        // The game reads these static fields when it connects, so they must be set before Online
        // is chosen.
        PowCanvas.serverHost = "127.0.0.1";
        PowCanvas.serverPort = port;
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    static void chooseOnline() {
        // Presses DOWN at most ten times until row 5, Online, is selected, so it works from
        // wherever the last test left the cursor; fire is pressed either way.
        for (int i = 0; i < 10 && PowCanvas.menuState[1] != 5; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            Play.press(keys.charAt(i));
        }
    }

    /** Presses a key that sends a request and waits for the reply to be handled. */
    static void send(int key) {
        Play.press(key);
        Play.until("the reply", new Play.Condition() {
            public boolean holds() {
                return !NetScreen.busy;
            }
        });
        // Two more frames let the screen act on the reply before the test asserts anything.
        Play.frames(2);
    }

    static void screen(String what, final int subScreen) {
        Play.until(what, new Play.Condition() {
            public boolean holds() {
                return NetScreen.subScreen == subScreen && !NetScreen.busy;
            }
        });
        Play.frames(2);
    }

    /** The give-up screen: popup 29 "Disconnected", a key, back to the main menu. */
    static void disconnectedToMenu() {
        Play.until("the disconnected popup", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.messageBox.type != 0 && PowCanvas.messageBox.code == 29;
            }
        });
        Play.press(Play.FIRE);
        Play.until("the main menu", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.screenState == 2 && PowCanvas.messageBox.type == 0;
            }
        });
        assertEquals(5, PowCanvas.menuState[0]);
    }

    static void leave() {
        Play.press(Play.RIGHT_SOFT);
        // Right soft goes at once to sub-screen 12, before the popup appears.
        assertEquals(12, NetScreen.subScreen);
        disconnectedToMenu();
    }

    /** Online with no saved game is refused; with one it loads the save and registers a new ID, then logs in. */
    @Test
    public void a_registerLeaveAndLogInAgain() throws Exception {
        startServer();
        Play.toMainMenu();
        chooseOnline();
        Play.frames(3);
        // With no save, Online does nothing, so the screen stays at 2.
        assertEquals("no save: Online stays in the menu", 2, PowCanvas.screenState);
        GameState2 s = PowCanvas.state;
        s.playerName = "Tester";
        // A name, 25 fresh units in unitPool, 5000 gold and item 101 at attack 12, +2 are given to
        // saveGame, which returns 1 here.
        for (int i = 0; i < 25; i++) {
            PowCanvas.unitPool[i] = new Unit();
        }
        s.gold = 5000;
        s.inventory[0].id = 101;
        s.inventory[0].attack = 12;
        s.inventory[0].enchant = 2;
        assertEquals(1, PowCanvas.mainScreen.saveGame());
        // Clearing the gold and the item after saving means the 5000 and the 101 seen after fire
        // can only come from the save that Online loads.
        s.gold = 0;
        s.inventory[0].clear();
        Play.press(Play.FIRE);
        assertEquals(11, PowCanvas.screenState);
        assertEquals("the save is loaded", 5000, s.gold);
        assertEquals(101, s.inventory[0].id);
        assertEquals("the ID screen", 13, NetScreen.subScreen);
        assertEquals(1, NetScreen.inputMode);
        type("alice");
        // Left soft moves from the ID (inputMode 1) to the password (inputMode 0); the second left
        // soft sends the registration.
        Play.press(Play.LEFT_SOFT);
        assertEquals("the password screen", 0, NetScreen.inputMode);
        type("1234");
        send(Play.LEFT_SOFT);
        assertEquals("registered: the menu", 5, NetScreen.subScreen);
        assertTrue(TradeScreen.isRegistered());
        assertEquals(10, NetScreen.flags[4]);
        leave();

        // The cursor is still on Online, so chooseOnline fires at once; the remembered name skips
        // the ID screen, and the same password now logs in.
        chooseOnline();
        assertEquals("registered: the password screen", 0, NetScreen.inputMode);
        assertEquals("alice", NetScreen.loginName);
        assertFalse(NetScreen.registering);
        type("1234");
        send(Play.LEFT_SOFT);
        assertEquals("logged in", 5, NetScreen.subScreen);
        assertEquals(0, NetScreen.serverGold);
    }

    /** Gold to the server and back, saved; more than the player has opens "Not enough gold." */
    @Test
    public void b_goldToTheServerAndBack() {
        Play.press(Play.FIRE);
        assertEquals(2, NetScreen.subScreen);
        Play.press(Play.FIRE);
        assertEquals(3, NetScreen.subScreen);
        type("6000");
        // 6000 is more than the 5000 held, so box 55 opens and no request is sent; fire closes it
        // and four -8 presses erase the digits.
        Play.press(Play.FIRE);
        assertEquals(55, PowCanvas.messageBox.code);
        assertTrue(PowCanvas.messageBox.type != 0);
        Play.press(Play.FIRE);
        Play.press(-8, 4);
        type("300");
        // Sending 300 up gives 5000 - 300 = 4700 held and 300 on the server.
        send(Play.FIRE);
        assertEquals(5, NetScreen.subScreen);
        assertEquals(4700, PowCanvas.state.gold);
        assertEquals(300, NetScreen.serverGold);
        Play.press(Play.FIRE);
        // RIGHT then fire picks the other direction; taking 100 back gives 4800 held and 200 on
        // the server.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        type("100");
        send(Play.FIRE);
        assertEquals(4800, PowCanvas.state.gold);
        assertEquals(200, NetScreen.serverGold);
        leave();
        // Zeroing gold before entering again shows that the 4800 comes back from the save.
        PowCanvas.state.gold = 0;
        chooseOnline();
        assertEquals("the gold moves were saved", 4800, PowCanvas.state.gold);
        type("1234");
        send(Play.LEFT_SOFT);
    }

    /** An item stored and taken back, then sold at 1000: it leaves the backpack and shows under Listed Items. */
    @Test
    public void c_storeTakeBackAndSell() {
        Unit[] bag = PowCanvas.state.inventory;
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(4, NetScreen.subScreen);
        send(Play.LEFT_SOFT);
        assertEquals("stored", 0, bag[0].id);
        assertEquals(101, NetScreen.warehouseItems[0].id);
        // '#' switches the list to the warehouse, flags[7] 1; left soft there takes the item back
        // with its attack and enchant intact.
        send('#');
        assertEquals("the warehouse", 1, NetScreen.flags[7]);
        send(Play.LEFT_SOFT);
        assertEquals("taken back", 101, bag[0].id);
        assertEquals(2, bag[0].enchant);
        assertEquals(12, bag[0].attack);
        assertEquals(0, NetScreen.warehouseItems[0].id);
        Play.press('#');
        assertEquals("the backpack", 0, NetScreen.flags[7]);
        // In the backpack, fire opens the price screen; 1000 and left soft list the item and take
        // it out of the backpack.
        Play.press(Play.FIRE);
        assertEquals("the price screen", 9, NetScreen.subScreen);
        type("1000");
        send(Play.LEFT_SOFT);
        assertEquals(4, NetScreen.subScreen);
        assertEquals("sold", 0, bag[0].id);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.DOWN, 2);
        send(Play.FIRE);
        assertEquals("listed items", 10, NetScreen.subScreen);
        assertEquals(101, NetScreen.tradeItems[0].id);
        assertEquals(1000, NetScreen.tradePrices[0]);
        Play.press(Play.RIGHT_SOFT);
        leave();
        // Entering again stops on the password screen without logging in, which is where the next
        // test begins.
        chooseOnline();
        assertEquals("the sale was saved", 0, bag[0].id);
    }

    /** A second name finds the item in the market and buys it; the first name's next login tells the sale, less tax. */
    @Test
    public void d_aSecondNameBuysAndTheSellerGetsThePriceLessTax() {
        // From the password screen, right soft goes back to the ID screen, where a new name and
        // password register bobby.
        Play.press(Play.RIGHT_SOFT);
        assertEquals("the ID screen", 1, NetScreen.inputMode);
        type("bobby");
        Play.press(Play.LEFT_SOFT);
        type("5678");
        send(Play.LEFT_SOFT);
        assertEquals(5, NetScreen.subScreen);
        Play.press(Play.DOWN, 2);
        send(Play.FIRE);
        assertEquals("the market", 6, NetScreen.subScreen);
        assertEquals(1, NetScreen.marketItemIds[0].length);
        assertEquals(101, NetScreen.marketItemIds[0][0]);
        send(Play.FIRE);
        assertEquals("the enchant grid", 7, NetScreen.subScreen);
        // enchantCounts is indexed by 15 minus the enchant, so the +2 offer counts at 13 and index
        // 15, enchant 0, is empty.
        assertEquals("one offer at +2", 1, NetScreen.enchantCounts[15 - 2]);
        assertEquals(0, NetScreen.enchantCounts[15]);
        Play.press(Play.RIGHT, 2);
        send(Play.FIRE);
        assertEquals("the offers", 8, NetScreen.subScreen);
        assertEquals("alice", NetScreen.tradeNames[0]);
        assertEquals(1000, NetScreen.tradePrices[0]);
        send(Play.FIRE);
        screen("the received notice", 11);
        // bobby pays out of the save's 4800 gold: 4800 - 1000 = 3800. tradeMode 1 marks this
        // notice as a purchase that names the seller.
        assertEquals(3800, PowCanvas.state.gold);
        assertEquals(1, NetScreen.tradeMode);
        assertEquals(101, NetScreen.tradeItems[0].id);
        assertEquals("alice", NetScreen.tradeNames[0]);
        Play.press(Play.FIRE);
        assertEquals(5, NetScreen.subScreen);
        leave();
        PowCanvas.state.gold = 0;
        chooseOnline();
        assertEquals("the purchase was saved", 3800, PowCanvas.state.gold);
        assertEquals("bobby", NetScreen.loginName);
        Play.press(Play.RIGHT_SOFT);
        type("alice");
        Play.press(Play.LEFT_SOFT);
        type("1234");
        send(Play.LEFT_SOFT);
        screen("the sold notice", 11);
        assertEquals(0, NetScreen.tradeMode);
        assertEquals(101, NetScreen.tradeItems[0].id);
        // 10% of 1000 is 100, so alice's server gold becomes 200 from the gold test plus 900,
        // which is 1100.
        assertEquals("1000 less 10%", 900, NetScreen.tradePrices[0]);
        assertEquals("server gold 200 + 900", 1100, NetScreen.serverGold);
        Play.press(Play.FIRE);
        leave();
    }

    /** A wrong password is refused with "Disconnected" and the ID screen. */
    @Test
    public void e_aWrongPassword() {
        chooseOnline();
        assertEquals("alice", NetScreen.loginName);
        type("9999");
        send(Play.LEFT_SOFT);
        Play.until("the refusal", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.messageBox.type != 0 && PowCanvas.messageBox.code == 29;
            }
        });
        assertEquals(11, PowCanvas.screenState);
        assertEquals(13, NetScreen.subScreen);
        assertEquals("back to the ID screen", 1, NetScreen.inputMode);
        // Fire closes the refusal, and right soft leaves from the ID screen through sub-screen 12.
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(12, NetScreen.subScreen);
        disconnectedToMenu();
    }

    /** The server stopped while online, then a server that never replies: the game gives up with its message. */
    @Test
    public void f_theServerStopsOrNeverReplies() throws Exception {
        chooseOnline();
        type("1234");
        send(Play.LEFT_SOFT);
        assertEquals(5, NetScreen.subScreen);
        server.destroy();
        // Waiting until the process exits ensures that the game's next exchange finds no server.
        server.waitFor();
        disconnectedToMenu();

        // This socket is bound but never accepted or read, so a connection can be made but no
        // reply ever comes.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        PowCanvas.serverPort = silent.getLocalPort();
        chooseOnline();
        type("1234");
        long sent = System.currentTimeMillis();
        send(Play.LEFT_SOFT);
        // More than 9000 ms between the send and the end of the wait shows that the game waited
        // out a timeout before giving up.
        assertTrue("gave up after the timeout", System.currentTimeMillis() - sent > 9000);
        assertEquals(12, NetScreen.subScreen);
        disconnectedToMenu();
        silent.close();
    }
}
