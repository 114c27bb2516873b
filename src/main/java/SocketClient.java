/*
 * Runs a polling thread that opens a TCP socket when requestConnect() asks for one, then
 * repeatedly reads one packet and passes it to the listener set by setListener(). The connection,
 * reader, writer, listener and status flags are static, so every instance and the static send
 * helpers share one link. A packet is sent as sendUShort(), then any further send* calls, then
 * flushPacket(); the writeReady flag keeps a second sendUShort() waiting until the first packet
 * has been flushed. Every send* call does nothing while not connected.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Background socket thread: connects on request, then reads packets and hands
 * them to the registered {@link NetCallback}.
 */
public final class SocketClient extends Thread {

    public static StreamConnection connection;
    public static PacketWriter writer;
    public static PacketReader reader;
    public static NetCallback callback;
    public ByteReader incoming;
    /**
     * Cleared by sendUShort() and set again by flushPacket(), even when the flush fails.
     */
    public static boolean writeReady = true;
    public static int idleTicks;
    public static volatile boolean connected = false;
    public static volatile boolean running = true;
    public static volatile boolean connectRequested = false;
    public String host;
    public int port;
    public static boolean loggedIn;

    /**
     * Only records the target; run() makes the connection on its next pass while not connected.
     */
    public void requestConnect(String host, int port) {
        this.host = host;
        this.port = port;
        connectRequested = true;
    }

    /**
     * Clears connected first, so run() stops reading and the send helpers become no-ops, then
     * closes each open part; errors while closing are ignored, and only connection is set back to
     * null.
     */
    public void disconnect() {
        try {
            connected = false;

            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }

            System.gc();
        } catch (Exception exception) {
        }
    }

    /**
     * On any failure the partly opened link is torn down and the listener gets onError(), so the
     * listener must be set before this runs.
     */
    private void openConnection() {
        try {
            connection =
                    (StreamConnection)
                            Connector.open("socket://" + this.host + ":" + this.port);
            reader = new PacketReader(connection.openInputStream());
            writer = new PacketWriter(connection.openOutputStream());
            connected = true;
            callback.onConnected();
            loggedIn = true;
        } catch (Exception exception) {
            disconnect();
            callback.onError();
        }
    }

    public static void setListener(NetCallback listener) {
        callback = listener;
    }

    public void run() {
        while (running) {
            if (connected) {
                try {
                    // readPacket() waits for the next packet; a read error reports onError() but
                    // leaves connected set, so the loop keeps reading until disconnect() clears
                    // it.
                    this.incoming = reader.readPacket();
                    callback.receive(this.incoming);
                    Thread.yield();
                } catch (InterruptedIOException exception) {
                    callback.onError();
                } catch (IOException exception) {
                    callback.onError();
                } catch (Exception exception) {
                    callback.onError();
                }
            } else {
                // connectRequested is cleared before connecting, so one request yields one
                // attempt, and a failed attempt is not retried.
                if (connectRequested) {
                    connectRequested = false;
                    this.openConnection();
                } else if (connected && ++idleTicks > Integer.MAX_VALUE) {
                    idleTicks = 300;
                }

                Thread.yield();
                sleepMillis(100);
            }

            // Every pass sleeps here, so reads are at least 100 ms apart and an idle poll takes
            // about 200 ms.
            sleepMillis(100);
        }
    }

    private static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception exception) {
        }
    }

    /**
     * Synchronized, so a second caller waits on the monitor while the first checks writeReady
     * every 50 ms until flushPacket() runs.
     */
    public synchronized void sendUShort(int v) {
        if (connected) {
            while (!writeReady) {
                sleepMillis(50);
            }
            writeReady = false;
            writer.writeUShort(v);
        }
    }

    public static void sendShort(short v) {
        if (connected) {
            writer.writeShort(v);
        }
    }

    public static void sendByte(byte v) {
        if (connected) {
            writer.writeByte(v);
        }
    }

    public static void sendInt(int v) {
        if (connected) {
            writer.writeInt(v);
        }
    }

    public static void sendBoolean(boolean v) {
        if (connected) {
            writer.writeBoolean(v);
        }
    }

    public static void sendFixedString(String s, int len) {
        if (connected) {
            writer.writeFixedString(s, len);
        }
    }

    public void flushPacket() {
        try {
            writer.flushPacket();
        } catch (IOException exception) {
            callback.onError();
        }
        writeReady = true;
    }

    /**
     * The flags are static, so constructing a new client resets the shared state for every user of
     * the class.
     */
    public SocketClient() {
        writeReady = true;
        connected = false;
        SocketClient.running = true;
        SocketClient.connectRequested = false;
    }
}
