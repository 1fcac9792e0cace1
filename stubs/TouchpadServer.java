// Stand-in for the touchpad server that runs on the computer: it listens on UDP 8383, answers
// each discovery "D" with one byte, and prints each command it receives in readable form
// instead of moving a real pointer or pressing real keys.
// Run: java stubs/TouchpadServer.java
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TouchpadServer {
    static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("LC", "left click"), Map.entry("LD", "left down"), Map.entry("LU", "left up"),
            Map.entry("RC", "right click"), Map.entry("RD", "right down"), Map.entry("RU", "right up"),
            Map.entry("mD", "middle down"), Map.entry("mU", "middle up"),
            Map.entry("SU", "scroll up"), Map.entry("SD", "scroll down"),
            Map.entry("SL", "scroll left"), Map.entry("SR", "scroll right"),
            Map.entry("ZI", "zoom in"), Map.entry("ZO", "zoom out"));

    static String describe(byte[] b, int n) {
        String s = new String(b, 0, n, StandardCharsets.ISO_8859_1);
        if (n == 4 && b[0] == 'K' && b[3] == '*') {
            int code = (b[1] & 0xff) * 256 + (b[2] & 0xff);
            return "key character '" + new String(Character.toChars(code)) + "'";
        }
        String[] parts = s.substring(1).split("\\*");
        if (s.startsWith("M") && parts.length == 2) return "move dx=" + parts[0] + " dy=" + parts[1];
        if (s.startsWith("T") && parts.length == 2) return "special key " + parts[0] + (parts[1].equals("D") ? " down" : " up");
        if (s.startsWith("k")) return "key code " + parts[0];
        return NAMES.getOrDefault(s, "unknown " + s);
    }

    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(8383);
        System.out.println("touchpad server stand-in listening on UDP 8383");
        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            if (p.getLength() == 1 && buf[0] == 'D') {
                socket.send(new DatagramPacket(new byte[] { 1 }, 1, p.getSocketAddress()));
                System.out.println(p.getAddress().getHostAddress() + ": discovery, answered");
            } else {
                System.out.println(p.getAddress().getHostAddress() + ": " + describe(buf, p.getLength()));
            }
        }
    }
}
