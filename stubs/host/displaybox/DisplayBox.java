package displaybox;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the display box (the "host" device) that the app mirrors to; not the device's own
 * software, only its side of what the app sends and reads:
 * - multicast 224.0.1.2:50000: answers each SearchDevice with a SearchDeviceAck to the group, at
 *   once and again two and four seconds later;
 * - mDNS: registers a service of type _eshow._tcp.local. with JmDNS on its address;
 * - TCP command channel (packets of a 4-byte big-endian length, then the body, whose first byte is
 *   the command): answers 0x99 with 0x99 carrying its video port, prints every command, and sends
 *   each command typed on standard input ("0x31", or "0x20 5" for an encoder reset to 1080p);
 * - UDP on its video port and on the audio port: prints, each second, the RTP packets and payload
 *   bytes received and the last sequence number; for the video, also the H.264 NAL units it
 *   reassembled, by type.
 * Arguments, all optional: name address commandPort videoPort audioPort; the address defaults to
 * the first IPv4 address of this machine (or network namespace) that is not loopback.
 */
public class DisplayBox {
    public static final String GROUP = "224.0.1.2";
    public static final int SEARCH_PORT = 50000;
    public static final String SERVICE_TYPE = "_eshow._tcp.local.";

    /**
     * Counts of one RTP stream; payload keeps what arrived, in order, up to 16 MiB. A video stream
     * also reassembles its H.264 NAL units (RFC 6184: single NAL unit packets, and FU-A fragments
     * from the one with the S bit to the one with the E bit; a sequence gap drops a unit in
     * progress) and keeps them, in order, up to 16 MiB.
     */
    public static class RtpStream {
        public final String label;
        public volatile int packets;
        public volatile long payloadBytes;
        public volatile int lastSequence = -1;
        public volatile int outOfOrder;
        private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        private final boolean h264;
        private final List<byte[]> units = new ArrayList<>();
        private final Map<Integer, Integer> unitsByType = new TreeMap<>();
        private long unitBytes;
        private ByteArrayOutputStream fragmented;
        private int reported;

        RtpStream(String label, boolean h264) {
            this.label = label;
            this.h264 = h264;
        }

        synchronized void add(byte[] data, int length) {
            int sequence = (data[2] & 0xff) << 8 | data[3] & 0xff;
            if (lastSequence >= 0 && sequence != ((lastSequence + 1) & 0xffff)) {
                outOfOrder++;
                fragmented = null;
            }
            lastSequence = sequence;
            packets++;
            payloadBytes += length - 12;
            if (payload.size() < 16 << 20) {
                payload.write(data, 12, length - 12);
            }
            if (h264 && length > 12) {
                depacketize(data, length);
            }
        }

        private void depacketize(byte[] data, int length) {
            int type = data[12] & 0x1f;
            if (type >= 1 && type <= 23) {
                unit(Arrays.copyOfRange(data, 12, length));
            } else if (type == 28 && length > 14) {
                int header = data[13] & 0xff;
                if ((header & 0x80) != 0) {
                    fragmented = new ByteArrayOutputStream();
                    fragmented.write(data[12] & 0xe0 | header & 0x1f);
                }
                if (fragmented != null) {
                    fragmented.write(data, 14, length - 14);
                    if ((header & 0x40) != 0) {
                        unit(fragmented.toByteArray());
                        fragmented = null;
                    }
                }
            }
        }

        private void unit(byte[] unit) {
            unitsByType.merge(unit[0] & 0x1f, 1, Integer::sum);
            if (unitBytes < 16 << 20) {
                units.add(unit);
                unitBytes += unit.length;
            }
        }

        public synchronized byte[] payload() {
            return payload.toByteArray();
        }

        /** The NAL units reassembled so far, each from its NAL header on, without start code. */
        public synchronized List<byte[]> units() {
            return new ArrayList<>(units);
        }
    }

    public final String name;
    public final InetAddress address;
    public final int commandPort;
    public final int videoPort;
    public final int audioPort;
    public final RtpStream video = new RtpStream("video", true);
    public final RtpStream audio = new RtpStream("audio", false);
    /** Every line the box printed, for a peer that reads them. */
    public final List<String> output = new CopyOnWriteArrayList<>();

    private final List<java.io.Closeable> closeables = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private volatile Socket client;
    private JmDNS jmdns;

    public DisplayBox(String name, InetAddress address, int commandPort, int videoPort, int audioPort) {
        this.name = name;
        this.address = address;
        this.commandPort = commandPort;
        this.videoPort = videoPort;
        this.audioPort = audioPort;
    }

    public static void main(String[] args) throws Exception {
        DisplayBox box = new DisplayBox(args.length > 0 ? args[0] : "DisplayBox",
                args.length > 1 ? InetAddress.getByName(args[1]) : localAddress(),
                args.length > 2 ? Integer.parseInt(args[2]) : 10000,
                args.length > 3 ? Integer.parseInt(args[3]) : 5004,
                args.length > 4 ? Integer.parseInt(args[4]) : 39999);
        box.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            box.typed(line);
        }
    }

    /** First IPv4 address that is neither loopback nor link-local. */
    public static InetAddress localAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                    return a;
                }
            }
        }
        return InetAddress.getLoopbackAddress();
    }

    public void start() throws IOException {
        final MulticastSocket search = new MulticastSocket(SEARCH_PORT);
        search.joinGroup(InetAddress.getByName(GROUP));
        closeables.add(search);
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, commandPort));
        closeables.add(server);
        final DatagramSocket videoSocket = new DatagramSocket(new InetSocketAddress(address, videoPort));
        final DatagramSocket audioSocket = new DatagramSocket(new InetSocketAddress(address, audioPort));
        closeables.add(videoSocket);
        closeables.add(audioSocket);
        thread("search", new Runnable() {
            public void run() {
                answerSearches(search);
            }
        });
        thread("commands", new Runnable() {
            public void run() {
                acceptClients(server);
            }
        });
        thread("video", new Runnable() {
            public void run() {
                receive(videoSocket, video);
            }
        });
        thread("audio", new Runnable() {
            public void run() {
                receive(audioSocket, audio);
            }
        });
        thread("report", new Runnable() {
            public void run() {
                report();
            }
        });
        jmdns = JmDNS.create(address, name);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, commandPort, "display box"));
        print("ready: " + name + " at " + address.getHostAddress() + ", commands on " + commandPort
                + ", video on " + videoPort + ", audio on " + audioPort);
    }

    public void close() {
        running = false;
        for (java.io.Closeable c : closeables) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        Socket s = client;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (jmdns != null) {
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A typed line: the command in hex, then an optional argument byte (0x20's resolution). */
    public void typed(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        send(Integer.decode(words[0]), words.length > 1 ? Integer.decode(words[1]) : 0);
    }

    /** Sends one command packet: 4-byte length 17, the command, its argument byte, 15 zeros. */
    public void send(int command, int argument) throws IOException {
        byte[] body = new byte[17];
        body[0] = (byte) command;
        body[1] = (byte) argument;
        write(body);
        print("sent 0x" + Integer.toHexString(command) + (argument != 0 ? " " + argument : ""));
    }

    private synchronized void write(byte[] body) throws IOException {
        Socket s = client;
        if (s == null) {
            throw new IOException("no client connected");
        }
        byte[] packet = new byte[4 + body.length];
        packet[3] = (byte) body.length;
        System.arraycopy(body, 0, packet, 4, body.length);
        OutputStream out = s.getOutputStream();
        out.write(packet);
        out.flush();
    }

    private void print(String line) {
        output.add(line);
        System.out.println("box: " + line);
    }

    private void thread(String label, Runnable work) {
        Thread t = new Thread(work, "box-" + label);
        t.setDaemon(true);
        t.start();
    }

    private void answerSearches(final MulticastSocket socket) {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.contains("\"MsgName\":\"SearchDevice\"")) {
                    String ack = "{\"MsgName\":\"SearchDeviceAck\",\"Wifi_SSID\":\"" + name
                            + "\",\"Wired_IpAddr\":\"" + address.getHostAddress() + "\"}";
                    final DatagramPacket reply = new DatagramPacket(ack.getBytes(StandardCharsets.UTF_8),
                            ack.length(), InetAddress.getByName(GROUP), SEARCH_PORT);
                    socket.send(reply);
                    print("search from " + packet.getAddress().getHostAddress() + ", acknowledged");
                    // UDP may lose it, and the app reads acks only a second after it searched:
                    // the ack goes out again two and four seconds later.
                    thread("ack", new Runnable() {
                        public void run() {
                            try {
                                for (int repeat = 0; repeat < 2; repeat++) {
                                    Thread.sleep(2000);
                                    socket.send(reply);
                                }
                            } catch (IOException | InterruptedException e) {
                                print("ack: " + e.getMessage());
                            }
                        }
                    });
                }
            } catch (IOException e) {
                if (running) {
                    print("search: " + e.getMessage());
                }
            }
        }
    }

    private void acceptClients(ServerSocket server) {
        while (running) {
            try {
                final Socket s = server.accept();
                client = s;
                print("client " + s.getInetAddress().getHostAddress() + " connected");
                thread("client", new Runnable() {
                    public void run() {
                        readCommands(s);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    print("accept: " + e.getMessage());
                }
            }
        }
    }

    private void readCommands(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (running) {
                int length = in.readInt();
                byte[] body = new byte[length];
                in.readFully(body);
                int command = body[0] & 0xff;
                if (command == 0x30 && length >= 73) {
                    print("command 0x13 size " + littleEndian(body, 1) + "x" + littleEndian(body, 5)
                            + " name '" + new String(body, 43, 30, StandardCharsets.UTF_8).trim() + "'");
                    continue;
                }
                print("command 0x" + Integer.toHexString(command));
                if (command == 0x99) {
                    byte[] reply = new byte[17];
                    reply[0] = (byte) 0x99;
                    reply[4] = (byte) (videoPort >>> 24);
                    reply[5] = (byte) (videoPort >>> 16);
                    reply[6] = (byte) (videoPort >>> 8);
                    reply[7] = (byte) videoPort;
                    write(reply);
                }
            }
        } catch (IOException e) {
            print("client disconnected");
        } finally {
            if (client == s) {
                client = null;
            }
        }
    }

    private static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private void receive(DatagramSocket socket, RtpStream stream) {
        byte[] buffer = new byte[65536];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() >= 12) {
                    stream.add(packet.getData(), packet.getLength());
                }
            } catch (IOException e) {
                if (running) {
                    print(stream.label + ": " + e.getMessage());
                }
            }
        }
    }

    private void report() {
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            for (RtpStream s : new RtpStream[]{video, audio}) {
                synchronized (s) {
                    if (s.packets != s.reported) {
                        s.reported = s.packets;
                        print(s.label + ": " + s.packets + " RTP packets, " + s.payloadBytes
                                + " payload bytes, last sequence " + s.lastSequence
                                + (s.h264 ? ", NAL units by type " + s.unitsByType : ""));
                    }
                }
            }
        }
    }
}
