// A stand-in for the Gamevil game server of POW's Playnet Online (accounts, gold, warehouse, market); plain Java SE.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Listens on 127.0.0.1:port (default 28230, the JAD's GAMEVIL_PORT) and keeps
 * everything in memory. Packets both ways: u16 LE length (counting itself),
 * u16 LE opcode, fields (LE). A reply repeats the opcode, then u8 result
 * (0 OK, 1 no space, 2 no such item/listing or bad value, 3 not enough gold,
 * 4 five listings already, 9 not logged in). Items are 11 bytes: s16 id, atk,
 * def, hp, mp, s8 enchant. See NetScreen/OnlineScreen for the client side.
 * Usage: java -cp target/classes PowServer [port] [taxPercent]
 */
public class PowServer {

    static final int LOGIN = 0x01, REGISTER = 0x02, NOTICES = 0x03, GOLD = 0x10, WH_LIST = 0x20,
            WH_STORE = 0x21, WH_TAKE = 0x22, MKT_ITEMS = 0x30, MKT_COUNTS = 0x31, MKT_LIST = 0x32,
            MKT_BUY = 0x33, SELL = 0x40, MY_LIST = 0x41, CANCEL = 0x42, BYE = 0xFF;

    static class Account {
        String id, password;
        int gold;
        List<byte[]> warehouse = new ArrayList<byte[]>();
        List<byte[]> soldItems = new ArrayList<byte[]>();
        List<Integer> soldNet = new ArrayList<Integer>();
        List<byte[]> receivedItems = new ArrayList<byte[]>();
        List<String> receivedFrom = new ArrayList<String>();
    }

    static class Listing {
        int id, price;
        String seller;
        byte[] item;
    }

    static final Map<String, Account> accounts = new HashMap<String, Account>();
    static final List<Listing> listings = new ArrayList<Listing>();
    static int nextListingId = 1;
    static int tax = 10;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 28230;
        if (args.length > 1) {
            tax = Integer.parseInt(args[1]);
        }
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        System.out.println("PowServer listening on 127.0.0.1:" + port + ", tax " + tax + "%");
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                public void run() {
                    serve(socket);
                }
            }.start();
        }
    }

    static void serve(Socket socket) {
        Account account = null;
        System.out.println("connect " + socket.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                if (length < 4) {
                    break;
                }
                byte[] body = new byte[length - 2];
                in.readFully(body);
                dump("RECV", body);
                Req r = new Req(body);
                int op = r.u16();
                if (op == BYE) {
                    break;
                }
                Reply w = new Reply(op);
                synchronized (accounts) {
                    if (op == LOGIN || op == REGISTER) {
                        account = login(op, r, w);
                    } else if (account == null) {
                        w.u8(9);
                    } else {
                        handle(op, account, r, w);
                    }
                }
                byte[] frame = w.frame();
                dump("SEND", frame);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection: " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
        System.out.println("closed " + (account != null ? account.id : ""));
    }

    static Account login(int op, Req r, Reply w) {
        String id = r.str(12);
        String password = r.str(12);
        Account a = accounts.get(id);
        if (op == REGISTER && a == null) {
            if (id.length() < 4 || id.length() > 12 || password.length() < 4) {
                w.u8(2);
                return null;
            }
            a = new Account();
            a.id = id;
            a.password = password;
            accounts.put(id, a);
        } else if (a == null) {
            w.u8(1);
            return null;
        } else if (!a.password.equals(password)) {
            w.u8(op == REGISTER ? 1 : 2);
            return null;
        }
        w.u8(0);
        w.u8(tax);
        w.s32(a.gold);
        w.u8(Math.min(255, a.soldItems.size() + a.receivedItems.size()));
        return a;
    }

    static void handle(int op, Account a, Req r, Reply w) {
        switch (op) {
            case NOTICES: {
                w.u8(0);
                int n = Math.min(5, a.soldItems.size());
                w.u8(n);
                for (int i = 0; i < n; i++) {
                    w.bytes(a.soldItems.remove(0));
                    w.s32(a.soldNet.remove(0));
                }
                n = Math.min(5, a.receivedItems.size());
                w.u8(n);
                for (int i = 0; i < n; i++) {
                    w.str(a.receivedFrom.remove(0), 12);
                    w.bytes(a.receivedItems.remove(0));
                }
                w.s32(a.gold);
                break;
            }
            case GOLD: {
                int dir = r.u8();
                int amount = r.s32();
                if (amount <= 0) {
                    w.u8(2);
                } else if (dir == 1 && a.gold < amount) {
                    w.u8(3);
                } else {
                    a.gold += dir == 0 ? amount : -amount;
                    w.u8(0);
                    w.s32(a.gold);
                }
                break;
            }
            case WH_LIST:
                w.u8(0);
                warehouse(a, w);
                break;
            case WH_STORE: {
                byte[] item = r.item();
                if (id(item) <= 0) {
                    w.u8(2);
                } else if (a.warehouse.size() >= 25) {
                    w.u8(1);
                } else {
                    a.warehouse.add(item);
                    w.u8(0);
                    warehouse(a, w);
                }
                break;
            }
            case WH_TAKE: {
                int index = r.u8();
                byte[] item = r.item();
                if (index >= a.warehouse.size() || !java.util.Arrays.equals(item, a.warehouse.get(index))) {
                    w.u8(2);
                } else {
                    a.warehouse.remove(index);
                    w.u8(0);
                    warehouse(a, w);
                }
                break;
            }
            case MKT_ITEMS: {
                int tab = r.u8();
                TreeSet<Integer> ids = new TreeSet<Integer>();
                for (Listing l : listings) {
                    int id = id(l.item);
                    int t = id < 300 ? 0 : id < 500 ? 1 : 2;
                    if (t == tab) {
                        ids.add(id);
                    }
                }
                w.u8(0);
                int n = Math.min(25, ids.size());
                w.u8(n);
                for (int id : ids) {
                    if (n-- > 0) {
                        w.s16(id);
                    }
                }
                break;
            }
            case MKT_COUNTS: {
                int id = r.s16();
                int[] counts = new int[10];
                for (Listing l : listings) {
                    if (id(l.item) == id && l.item[10] >= 0 && l.item[10] < 10) {
                        counts[l.item[10]]++;
                    }
                }
                w.u8(0);
                for (int c : counts) {
                    w.u8(Math.min(99, c));
                }
                break;
            }
            case MKT_LIST: {
                int id = r.s16();
                int enchant = r.u8();
                List<Listing> found = new ArrayList<Listing>();
                for (Listing l : listings) {
                    if (id(l.item) == id && l.item[10] == enchant && found.size() < 5) {
                        found.add(l);
                    }
                }
                w.u8(0);
                w.u8(found.size());
                for (Listing l : found) {
                    w.s32(l.id);
                    w.bytes(l.item);
                    w.s32(l.price);
                    w.str(l.seller, 12);
                }
                break;
            }
            case MKT_BUY: {
                int listingId = r.s32();
                int price = r.s32();
                Listing l = listing(listingId);
                if (l == null || l.price != price || l.seller.equals(a.id)) {
                    w.u8(2);
                } else if (a.warehouse.size() >= 25) {
                    w.u8(1);
                } else {
                    listings.remove(l);
                    a.warehouse.add(l.item);
                    a.receivedItems.add(l.item);
                    a.receivedFrom.add(l.seller);
                    Account seller = accounts.get(l.seller);
                    int net = l.price - l.price * tax / 100;
                    seller.gold += net;
                    seller.soldItems.add(l.item);
                    seller.soldNet.add(net);
                    w.u8(0);
                    w.s32(l.price);
                }
                break;
            }
            case SELL: {
                byte[] item = r.item();
                int price = r.s32();
                int mine = 0;
                for (Listing l : listings) {
                    if (l.seller.equals(a.id)) {
                        mine++;
                    }
                }
                if (price <= 0 || id(item) <= 0) {
                    w.u8(2);
                } else if (mine >= 5) {
                    w.u8(4);
                } else {
                    Listing l = new Listing();
                    l.id = nextListingId++;
                    l.seller = a.id;
                    l.item = item;
                    l.price = price;
                    listings.add(l);
                    w.u8(0);
                }
                break;
            }
            case MY_LIST:
                w.u8(0);
                myListings(a, w);
                break;
            case CANCEL: {
                Listing l = listing(r.s32());
                if (l == null || !l.seller.equals(a.id)) {
                    w.u8(2);
                } else if (a.warehouse.size() >= 25) {
                    w.u8(1);
                } else {
                    listings.remove(l);
                    a.warehouse.add(l.item);
                    w.u8(0);
                    myListings(a, w);
                }
                break;
            }
            default:
                w.u8(2);
                break;
        }
    }

    static void warehouse(Account a, Reply w) {
        w.u8(a.warehouse.size());
        for (byte[] item : a.warehouse) {
            w.bytes(item);
        }
    }

    static void myListings(Account a, Reply w) {
        int n = 0;
        for (Listing l : listings) {
            if (l.seller.equals(a.id) && n < 5) {
                w.s32(l.id);
                w.bytes(l.item);
                w.s32(l.price);
                n++;
            }
        }
        for (; n < 5; n++) {
            w.s32(0);
            w.bytes(new byte[11]);
            w.s32(0);
        }
    }

    static Listing listing(int id) {
        for (Listing l : listings) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    static int id(byte[] item) {
        return (short) ((item[0] & 0xff) | (item[1] & 0xff) << 8);
    }

    static void dump(String what, byte[] data) {
        StringBuilder sb = new StringBuilder(what).append(':');
        for (byte b : data) {
            sb.append(String.format(" %02x", b & 0xff));
        }
        System.out.println(sb);
    }

    static class Req {
        byte[] b;
        int pos;

        Req(byte[] b) {
            this.b = b;
        }

        int u8() {
            return pos < b.length ? b[pos++] & 0xff : 0;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        int s16() {
            return (short) u16();
        }

        int s32() {
            return u16() | u16() << 16;
        }

        String str(int n) {
            int len = 0;
            while (len < n && pos + len < b.length && b[pos + len] != 0) {
                len++;
            }
            String s = new String(b, pos, len);
            pos += n;
            return s;
        }

        byte[] item() {
            byte[] item = new byte[11];
            for (int i = 0; i < 11; i++) {
                item[i] = (byte) u8();
            }
            return item;
        }
    }

    static class Reply {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();

        Reply(int op) {
            u8(op);
            u8(op >> 8);
        }

        void u8(int v) {
            body.write(v);
        }

        void s16(int v) {
            u8(v);
            u8(v >> 8);
        }

        void s32(int v) {
            s16(v);
            s16(v >> 16);
        }

        void str(String s, int n) {
            byte[] bytes = s.getBytes();
            for (int i = 0; i < n; i++) {
                u8(i < bytes.length ? bytes[i] : 0);
            }
        }

        void bytes(byte[] b) {
            body.write(b, 0, b.length);
        }

        byte[] frame() {
            byte[] payload = body.toByteArray();
            byte[] frame = new byte[payload.length + 2];
            frame[0] = (byte) frame.length;
            frame[1] = (byte) (frame.length >> 8);
            System.arraycopy(payload, 0, frame, 2, payload.length);
            return frame;
        }
    }
}
