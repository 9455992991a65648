// Stand-in for the remote touch-screen device that the program views and drives: not the device,
// only enough of it for the program to run against on this machine. It listens on 127.0.0.1, one
// connection at a time, and shows a picture as its 320x240 screen.
// Start: java stubs/RemoteDevice.java <port> <password> <picture.png>

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.imageio.ImageIO;

public class RemoteDevice {
    static final int WIDTH = 320, HEIGHT = 240;

    final BufferedImage screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    final String password;
    volatile boolean locked;

    RemoteDevice(String password, File picture) throws IOException {
        this.password = password;
        screen.createGraphics().drawImage(ImageIO.read(picture), 0, 0, WIDTH, HEIGHT, null);
    }

    public static void main(String[] args) throws IOException {
        RemoteDevice device = new RemoteDevice(args[1], new File(args[2]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket socket = server.accept()) {
                    device.serve(socket);
                } catch (IOException e) {
                    // a connection that fails (reset by the program) ends; the device waits for the next
                }
            }
        }
    }

    // Commands: "C003,<options>,<x>,<y>,<password> ," + 4 hex digits of the sum of the characters before them.
    // The first valid one connects (options 4: lock); later ones: options 1 a touch at (x, y), options 2 lock.
    void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        boolean connected = false;
        for (String line; (line = in.readLine()) != null; ) {
            String[] fields = line.split(",", -1);
            if (line.length() < 4 || fields.length != 6 || !fields[4].equals(password + " ")
                    || !line.endsWith(String.format("%04X", sum(line.substring(0, line.length() - 4).getBytes("ISO-8859-1"))))) {
                continue;
            }
            int options = Integer.parseInt(fields[1]);
            if (!connected) {
                connected = true;
                locked = (options & 4) != 0;
                new Thread(() -> sendFrames(socket)).start();
                continue;
            }
            locked = (options & 2) != 0;
            if ((options & 1) != 0) {
                synchronized (screen) {
                    Graphics2D g = screen.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(Integer.parseInt(fields[2]) - 2, Integer.parseInt(fields[3]) - 2, 5, 5);
                }
            }
        }
    }

    void sendFrames(Socket socket) {
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                out.write(frame(4 | (locked ? 2 : 0)));
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // the connection is closed
        }
    }

    // "D003,<options>," then records (RGB565 low, high, 16-bit little-endian count), four zero bytes,
    // "," and 4 hex digits of the 16-bit sum of every byte before them, CR LF
    byte[] frame(int options) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'D', '0', '0', '3', ',', (byte) options, ','});
        int last = -1, count = 0;
        synchronized (screen) {
            for (int i = 0; i <= WIDTH * HEIGHT; i++) {
                int pixel = -1;
                if (i < WIDTH * HEIGHT) {
                    int rgb = screen.getRGB(i % WIDTH, i / WIDTH);
                    pixel = ((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F);
                }
                if (count > 0 && (pixel != last || count == 0xFFFF)) {
                    out.writeBytes(new byte[] {(byte) last, (byte) (last >> 8), (byte) count, (byte) (count >> 8)});
                    count = 0;
                }
                last = pixel;
                count++;
            }
        }
        out.writeBytes(new byte[] {0, 0, 0, 0, ','});
        out.writeBytes(String.format("%04X\r\n", sum(out.toByteArray()) & 0xFFFF).getBytes());
        return out.toByteArray();
    }

    static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return sum;
    }
}
