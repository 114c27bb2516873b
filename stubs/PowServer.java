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
                Req req = new Req(body);
                int op = req.u16();
                if (op == BYE) {
                    break;
                }
                Reply reply = new Reply(op);
                synchronized (accounts) {
                    if (op == LOGIN || op == REGISTER) {
                        account = login(op, req, reply);
                    } else if (account == null) {
                        reply.u8(9);
                    } else {
                        handle(op, account, req, reply);
                    }
                }
                byte[] frame = reply.frame();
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

    static Account login(int op, Req req, Reply reply) {
        String id = req.str(12);
        String password = req.str(12);
        Account account = accounts.get(id);
        if (op == REGISTER && account == null) {
            if (id.length() < 4 || id.length() > 12 || password.length() < 4) {
                reply.u8(2);
                return null;
            }
            account = new Account();
            account.id = id;
            account.password = password;
            accounts.put(id, account);
        } else if (account == null) {
            reply.u8(1);
            return null;
        } else if (!account.password.equals(password)) {
            reply.u8(op == REGISTER ? 1 : 2);
            return null;
        }
        reply.u8(0);
        reply.u8(tax);
        reply.s32(account.gold);
        reply.u8(Math.min(255, account.soldItems.size() + account.receivedItems.size()));
        return account;
    }

    static void handle(int op, Account account, Req req, Reply reply) {
        switch (op) {
            case NOTICES: {
                reply.u8(0);
                int count = Math.min(5, account.soldItems.size());
                reply.u8(count);
                for (int i = 0; i < count; i++) {
                    reply.bytes(account.soldItems.remove(0));
                    reply.s32(account.soldNet.remove(0));
                }
                count = Math.min(5, account.receivedItems.size());
                reply.u8(count);
                for (int i = 0; i < count; i++) {
                    reply.str(account.receivedFrom.remove(0), 12);
                    reply.bytes(account.receivedItems.remove(0));
                }
                reply.s32(account.gold);
                break;
            }
            case GOLD: {
                int direction = req.u8();
                int amount = req.s32();
                if (amount <= 0) {
                    reply.u8(2);
                } else if (direction == 1 && account.gold < amount) {
                    reply.u8(3);
                } else {
                    account.gold += direction == 0 ? amount : -amount;
                    reply.u8(0);
                    reply.s32(account.gold);
                }
                break;
            }
            case WH_LIST:
                reply.u8(0);
                writeWarehouse(account, reply);
                break;
            case WH_STORE: {
                byte[] item = req.item();
                if (itemIdOf(item) <= 0) {
                    reply.u8(2);
                } else if (account.warehouse.size() >= 25) {
                    reply.u8(1);
                } else {
                    account.warehouse.add(item);
                    reply.u8(0);
                    writeWarehouse(account, reply);
                }
                break;
            }
            case WH_TAKE: {
                int index = req.u8();
                byte[] item = req.item();
                if (index >= account.warehouse.size() || !java.util.Arrays.equals(item, account.warehouse.get(index))) {
                    reply.u8(2);
                } else {
                    account.warehouse.remove(index);
                    reply.u8(0);
                    writeWarehouse(account, reply);
                }
                break;
            }
            case MKT_ITEMS: {
                int tab = req.u8();
                TreeSet<Integer> ids = new TreeSet<Integer>();
                for (Listing listing : listings) {
                    int id = itemIdOf(listing.item);
                    int itemTab = id < 300 ? 0 : id < 500 ? 1 : 2;
                    if (itemTab == tab) {
                        ids.add(id);
                    }
                }
                reply.u8(0);
                int count = Math.min(25, ids.size());
                reply.u8(count);
                for (int id : ids) {
                    if (count-- > 0) {
                        reply.s16(id);
                    }
                }
                break;
            }
            case MKT_COUNTS: {
                int id = req.s16();
                int[] counts = new int[10];
                for (Listing listing : listings) {
                    if (itemIdOf(listing.item) == id && listing.item[10] >= 0 && listing.item[10] < 10) {
                        counts[listing.item[10]]++;
                    }
                }
                reply.u8(0);
                for (int count : counts) {
                    reply.u8(Math.min(99, count));
                }
                break;
            }
            case MKT_LIST: {
                int id = req.s16();
                int enchant = req.u8();
                List<Listing> found = new ArrayList<Listing>();
                for (Listing listing : listings) {
                    if (itemIdOf(listing.item) == id && listing.item[10] == enchant && found.size() < 5) {
                        found.add(listing);
                    }
                }
                reply.u8(0);
                reply.u8(found.size());
                for (Listing listing : found) {
                    reply.s32(listing.id);
                    reply.bytes(listing.item);
                    reply.s32(listing.price);
                    reply.str(listing.seller, 12);
                }
                break;
            }
            case MKT_BUY: {
                int listingId = req.s32();
                int price = req.s32();
                Listing listing = findListing(listingId);
                if (listing == null || listing.price != price || listing.seller.equals(account.id)) {
                    reply.u8(2);
                } else if (account.warehouse.size() >= 25) {
                    reply.u8(1);
                } else {
                    listings.remove(listing);
                    account.warehouse.add(listing.item);
                    account.receivedItems.add(listing.item);
                    account.receivedFrom.add(listing.seller);
                    Account seller = accounts.get(listing.seller);
                    int net = listing.price - listing.price * tax / 100;
                    seller.gold += net;
                    seller.soldItems.add(listing.item);
                    seller.soldNet.add(net);
                    reply.u8(0);
                    reply.s32(listing.price);
                }
                break;
            }
            case SELL: {
                byte[] item = req.item();
                int price = req.s32();
                int ownListings = 0;
                for (Listing listing : listings) {
                    if (listing.seller.equals(account.id)) {
                        ownListings++;
                    }
                }
                if (price <= 0 || itemIdOf(item) <= 0) {
                    reply.u8(2);
                } else if (ownListings >= 5) {
                    reply.u8(4);
                } else {
                    Listing listing = new Listing();
                    listing.id = nextListingId++;
                    listing.seller = account.id;
                    listing.item = item;
                    listing.price = price;
                    listings.add(listing);
                    reply.u8(0);
                }
                break;
            }
            case MY_LIST:
                reply.u8(0);
                writeMyListings(account, reply);
                break;
            case CANCEL: {
                Listing listing = findListing(req.s32());
                if (listing == null || !listing.seller.equals(account.id)) {
                    reply.u8(2);
                } else if (account.warehouse.size() >= 25) {
                    reply.u8(1);
                } else {
                    listings.remove(listing);
                    account.warehouse.add(listing.item);
                    reply.u8(0);
                    writeMyListings(account, reply);
                }
                break;
            }
            default:
                reply.u8(2);
                break;
        }
    }

    static void writeWarehouse(Account account, Reply reply) {
        reply.u8(account.warehouse.size());
        for (byte[] item : account.warehouse) {
            reply.bytes(item);
        }
    }

    static void writeMyListings(Account account, Reply reply) {
        int written = 0;
        for (Listing listing : listings) {
            if (listing.seller.equals(account.id) && written < 5) {
                reply.s32(listing.id);
                reply.bytes(listing.item);
                reply.s32(listing.price);
                written++;
            }
        }
        for (; written < 5; written++) {
            reply.s32(0);
            reply.bytes(new byte[11]);
            reply.s32(0);
        }
    }

    static Listing findListing(int id) {
        for (Listing listing : listings) {
            if (listing.id == id) {
                return listing;
            }
        }
        return null;
    }

    static int itemIdOf(byte[] item) {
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
        byte[] requestBytes;
        int pos;

        Req(byte[] bytes) {
            this.requestBytes = bytes;
        }

        int u8() {
            return pos < requestBytes.length ? requestBytes[pos++] & 0xff : 0;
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

        String str(int length) {
            int len = 0;
            while (len < length && pos + len < requestBytes.length && requestBytes[pos + len] != 0) {
                len++;
            }
            String text = new String(requestBytes, pos, len);
            pos += length;
            return text;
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

        void str(String text, int length) {
            byte[] bytes = text.getBytes();
            for (int i = 0; i < length; i++) {
                u8(i < bytes.length ? bytes[i] : 0);
            }
        }

        void bytes(byte[] data) {
            body.write(data, 0, data.length);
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
