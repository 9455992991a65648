/*
 * Runs the program against the device process that AppDriver.startDevice starts on a free loopback
 * port, given a 640x480 picture with a red upper half and a blue lower half. The tests check
 * connecting and its errors, the received picture, touches, the lock button, capture,
 * disconnecting and time-outs, view sizes and auto connect. Two tests instead play the device with
 * their own ServerSocket, to send hand-made frames or to close the connection. Every test launches
 * the program afresh, and the @After step disconnects first. Several tests read the screen through
 * Robot, so a visible display is needed.
 */
package valnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valnedor.AppDriver.*;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Viewing and driving the remote screen, against the device stand-in on 127.0.0.1. Its picture: red above, blue below.
public class RemoteScreenTest {
    /**
     * Colours are 24-bit RGB without alpha; pixel() masks the alpha off so that the two can be
     * compared.
     */
    static final int RED = 0xFF0000, BLUE = 0x0000FF;
    static int port;
    static Process device;

    @BeforeClass
    public static void startDevice() throws Exception {
        // In the view's 320x240 picture the red-blue boundary at row 240 of this image falls at
        // row 120.
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new java.awt.Color(RED));
        g.fillRect(0, 0, 640, 240);
        g.setColor(new java.awt.Color(BLUE));
        g.fillRect(0, 240, 640, 240);
        // The picture is written to the working folder, and its path is passed on to the device
        // process.
        ImageIO.write(picture, "png", new File("picture.png"));
        // The port was free when it was probed and is released again, so the device process can
        // bind it.
        port = freePort();
        device = AppDriver.startDevice(port, "secret", new File("picture.png"));
    }

    @AfterClass
    public static void stopDevice() {
        // The process is also destroyed by the shutdown hook that startDevice registers.
        device.destroy();
    }

    @After
    public void disconnect() throws Exception {
        // An enabled Disconnect button means a connection is still open; waiting for Connect to
        // come back leaves the program idle before the next launch.
        if (find("jButton2").isEnabled()) {
            click("jButton2");
            waitFor("disconnect", () -> find("jButton1").isEnabled());
        }
    }

    static int pixel(int x, int y) {
        // getRGB returns ARGB, so the mask drops alpha: an opaque red pixel 0xFFFF0000 becomes
        // 0xFF0000, equal to RED.
        return view.bufferedImage.getRGB(x, y) & 0xFFFFFF;
    }

    static boolean showsFrames() {
        // A status such as "12 mS   4096 Bytes" (three spaces before the byte count) is the sign
        // that frames are arriving.
        return String.valueOf(status()).matches("\\d+ mS   \\d+ Bytes");
    }

    static void launchConnected(String folder) throws Exception {
        // The argument "remote" names the settings file; options 0 leaves lock, interpolation and
        // auto connect off.
        launch("remote");
        settings("127.0.0.1", port, "secret", 0, folder);
        click("jButton1");
        waitFor("frames", RemoteScreenTest::showsFrames);
    }

    @Test
    public void connectShowsTheDevicesScreen() throws Exception {
        launch("remote");
        // A freshly probed free port has nobody listening, so the connection is refused.
        settings("127.0.0.1", freePort(), "secret", 0, ".");
        click("jButton1");
        waitForStatus("Couldn't connect to: 127.0.0.1:");
        assertTrue(find("jButton1").isEnabled());
        // The .invalid top-level domain is reserved and never resolves, which gives the
        // unknown-host status.
        settings("no-such-host.invalid", port, "secret", 0, ".");
        click("jButton1");
        waitForStatus("Don't know about host: no-such-host.invalid:");
        assertTrue(find("jButton1").isEnabled());
        click("settingMenuItem");
        ValneDorSettingBox box = waitForSettingBox();
        // The dialog passes the non-numeric port through unchanged; the address stays as before,
        // so the status names the same unknown host with port 26x, but reports a failed connection
        // rather than an unknown host.
        onEdt(() -> box.setPort("26x"));
        click("okButton");
        waitFor("the port", () -> "26x".equals(view.sPort));
        click("jButton1");
        waitForStatus("Couldn't connect to: no-such-host.invalid:26x");
        assertTrue(find("jButton1").isEnabled());

        settings("127.0.0.1", port, "secret", 0, ".");
        // The menu item connects just as the button does, and its text then changes to
        // "Disconnect".
        click("connectMenuItem");
        waitFor("frames", RemoteScreenTest::showsFrames);
        assertEquals("127.0.0.1:" + port, view.getFrame().getTitle());
        assertEquals("Disconnect", ((JMenuItem) find("connectMenuItem")).getText());
        // Row 60 lies in the red half and row 180 in the blue half, above and below the boundary
        // at row 120.
        assertEquals(RED, pixel(160, 60));
        assertEquals(BLUE, pixel(160, 180));
    }

    // a frame of one RGB565 colour, in the device's format, its checksum off by sumError
    static byte[] frame(int rgb565, int sumError) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The header bytes are written as given; the program is expected to accept them as the
        // start of a frame.
        frame.writeBytes(new byte[] {'D', '0', '0', '3', ',', 4, ','});
        // A run count fits in two bytes, so at most 65535 pixels per run; 320 * 240 = 76800 pixels
        // therefore take two runs, 65535 and 11265.
        for (int count : new int[] {0xFFFF, 320 * 240 - 0xFFFF}) {
            // Colour and count are each written low byte first.
            frame.writeBytes(new byte[] {(byte) rgb565, (byte) (rgb565 >> 8), (byte) count, (byte) (count >> 8)});
        }
        frame.writeBytes(new byte[] {0, 0, 0, 0, ','});
        // The checksum adds the unsigned value of every byte written so far, plus sumError; a
        // sumError of 1 makes it one more than the right value.
        int sum = sumError;
        for (byte b : frame.toByteArray()) {
            sum += b & 0xFF;
        }
        // Only the low 16 bits are sent, as four upper-case hex digits followed by CRLF: a sum of
        // 0x1234A is sent as "234A".
        frame.writeBytes(String.format("%04X\r\n", sum & 0xFFFF).getBytes());
        return frame.toByteArray();
    }

    @Test
    public void aFrameWithAWrongChecksumIsDropped() throws Exception {
        // A backlog of one on the loopback address is enough for the single connection this test
        // plays the device for.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            launch("remote");
            settings("127.0.0.1", server.getLocalPort(), "secret", 0, ".");
            click("jButton1");
            try (Socket socket = server.accept()) {
                // The first line the program sends must start with this prefix, which includes the
                // password followed by a space.
                String command = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                assertTrue(command, command.startsWith("C003,0,0,0,secret ,"));
                OutputStream out = socket.getOutputStream();
                // The screen position is needed because Robot reads pixels from the screen, not
                // from the view's image.
                Canvas canvas = find("Canvas");
                Point at = canvas.getLocationOnScreen();
                Robot robot = new Robot();
                // Full red in RGB565 with a checksum off by one: the program is expected to report
                // "checksum error" and not draw it.
                out.write(frame(0xF800, 1));
                waitForStatus("checksum error");
                out.write(frame(0x001F, 0));
                // 0xFF0000FF is opaque blue as Robot reports it; since the bad frame would have
                // been red, seeing blue shows that only the good frame reached the screen.
                waitFor("the good frame on the screen", () -> robot.getPixelColor(at.x + 10, at.y + 10).getRGB() == 0xFF0000FF);
                assertTrue(showsFrames());
                // Disconnecting here, inside the try, happens while the socket and the server are
                // still open.
                disconnect();
            }
        }
    }

    @Test
    public void aTouchMarksTheDevicesScreen() throws Exception {
        launchConnected(".");
        Canvas canvas = find("Canvas");
        Point at = canvas.getLocationOnScreen();
        // A point a quarter of the way across and down the canvas maps into the 320x240 picture as
        // x * 320 / width: on a 640x480 canvas, (160, 120) becomes (80, 60), which lies in the red
        // half.
        int x = canvas.getWidth() / 4, y = canvas.getHeight() / 4;
        Robot robot = new Robot();
        robot.mouseMove(at.x + x, at.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // The touch is expected to come back from the device as a white pixel at the mapped point.
        waitFor("the mark", () -> pixel(x * 320 / canvas.getWidth(), y * 240 / canvas.getHeight()) == 0xFFFFFF);
        // Ten pixels to the right, the picture is still red, so the mark stays small and leaves
        // the rest of the picture intact.
        assertEquals(RED, pixel(x * 320 / canvas.getWidth() + 10, y * 240 / canvas.getHeight()));
    }

    @Test
    public void theLockButtonLocksTheTouchscreen() throws Exception {
        launchConnected(".");
        Canvas canvas = find("Canvas");
        JButton lock = find("jButton6");
        // The lock button is enabled only after the device has made the lock available, and an
        // unlocked touchscreen shows the hand cursor.
        waitFor("the device to offer the lock", lock::isEnabled);
        waitFor("the unlocked cursor", () -> canvas.getCursor().getType() == Cursor.HAND_CURSOR);
        click("jButton6");
        // The cursor changes only when the device reports the lock; a locked screen shows the
        // custom cursor named "NoPointer".
        waitFor("the device to report the lock", () -> "NoPointer".equals(canvas.getCursor().getName()));
        // While locked, the icon and tooltip offer the opposite action, enabling the touchscreen
        // again.
        assertTrue(((ImageIcon) lock.getIcon()).getDescription().endsWith("TS_enable.png"));
        assertTrue(lock.getToolTipText().startsWith("Enable "));

        click("jButton6");
        waitFor("the device to report the unlock", () -> canvas.getCursor().getType() == Cursor.HAND_CURSOR);
        assertTrue(((ImageIcon) lock.getIcon()).getDescription().endsWith("TS_disable.png"));
    }

    @Test
    public void captureWritesTheNextFrameIntoTheFolder() throws Exception {
        File folder = new File("captures");
        folder.mkdir();
        // The folder is emptied so that exactly one file can be expected after one capture.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        launchConnected("captures");
        click("jButton3");
        waitForStatus("Captured to captures" + File.separator);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // Capture names are fourteen digits followed by an upper-case .PNG extension.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{14}\\.PNG"));
        BufferedImage captured = ImageIO.read(files[0]);
        // The same rows 60 and 180 as in the view's picture read red and blue in the saved file.
        assertEquals(RED, captured.getRGB(160, 60) & 0xFFFFFF);
        assertEquals(BLUE, captured.getRGB(160, 180) & 0xFFFFFF);

        settings("127.0.0.1", port, "secret", 0, "no such folder");
        // Changing the settings while connected leaves the frames flowing.
        waitFor("frames", RemoteScreenTest::showsFrames);
        click("jButton3");
        waitFor("the capture's status", () -> status().matches("(Error saving|Captured to).*"));
        // A folder that does not exist gives a status of "Error saving" immediately followed by
        // the folder and the separator.
        assertTrue(status(), status().startsWith("Error savingno such folder" + File.separator));
    }

    @Test
    public void disconnectClosesAndSoDoesSilence() throws Exception {
        launchConnected(".");
        click("jButton2");
        waitForStatus("Connection Closed : 127.0.0.1:" + port);
        waitFor("connect", () -> find("jButton1").isEnabled());
        assertEquals("Connect", ((JMenuItem) find("connectMenuItem")).getText());
        // After a second the status is unchanged, so nothing keeps writing to it once the
        // connection is closed.
        Thread.sleep(1000);
        assertEquals("Connection Closed : 127.0.0.1:" + port, status());

        // the stand-in ignores a wrong password and sends nothing
        settings("127.0.0.1", port, "wrong", 0, ".");
        click("jButton1");
        // With the wrong password the connection still opens, so Connect is disabled, but no frame
        // arrives.
        waitFor("connected", () -> !find("jButton1").isEnabled());
        // Nine seconds of sleep plus up to fifteen seconds of waiting leave room for the program's
        // receive time-out.
        Thread.sleep(9000);
        waitFor("connect after the time out", () -> find("jButton1").isEnabled());
        assertEquals("Receiving Time out!!", status());

        // a device that closes the connection
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            settings("127.0.0.1", server.getLocalPort(), "secret", 0, ".");
            click("jButton1");
            // A peer that accepts and closes at once leads to the same time-out status as a silent
            // one.
            server.accept().close();
            waitFor("connect after the close", () -> find("jButton1").isEnabled());
            assertEquals("Receiving Time out!!", status());
        }
    }

    @Test
    public void viewSizesAndTheirButtons() throws Exception {
        launch("remote");
        JButton x2 = find("jButton4"), x1 = find("jButton5");
        // The status panel and the menu bar add their heights to the window beyond the picture.
        int bars = find("statusPanel").getHeight() + find("menuBar").getHeight();
        click("jButton4");
        // At x2 the window is 648 by 514 plus the bars, and at x1 it is 328 by 274 plus the bars;
        // at both sizes that is 8 pixels wider and 34 taller than the 640x480 or 320x240 picture.
        waitFor("size x2", () -> view.getFrame().getWidth() == 648);
        assertEquals(514 + bars, view.getFrame().getHeight());
        click("MenuItemX1");
        waitFor("size x1", () -> view.getFrame().getWidth() == 328);
        assertEquals(274 + bars, view.getFrame().getHeight());

        // the buttons follow the picture's size, whatever the window's borders
        java.awt.Insets insets = view.getFrame().getInsets();
        // The insets are added so that the picture area is exactly 320x240; at that size only the
        // x2 button is enabled.
        onEdt(() -> view.getFrame().setSize(320 + insets.left + insets.right, 240 + bars + insets.top + insets.bottom));
        waitFor("x2 only", () -> x2.isEnabled() && !x1.isEnabled());
        onEdt(() -> view.getFrame().setSize(640 + insets.left + insets.right, 480 + bars + insets.top + insets.bottom));
        waitFor("x1 only", () -> !x2.isEnabled() && x1.isEnabled());
        // At a size that is neither 320x240 nor 640x480, both buttons are enabled.
        onEdt(() -> view.getFrame().setSize(500, 400));
        waitFor("both", () -> x2.isEnabled() && x1.isEnabled());
    }

    @Test
    public void autoConnectConnectsTwoSecondsAfterStart() throws Exception {
        // Deleting auto.srs makes the first start use default settings, which leave auto connect
        // off.
        new File("auto.srs").delete();
        launch("auto");
        Thread.sleep(2500); // past this start's own auto connect time
        // Option 4 is the auto connect bit; Save writes it to auto.srs, the file named at launch.
        settings("127.0.0.1", port, "secret", 4, ".");
        click("SaveMenuItem");
        waitForStatus("auto.srs saved");
        launch("auto");
        // Right after the start the program is not yet connected, so Connect is enabled; frames
        // follow once auto connect has run.
        assertTrue(find("jButton1").isEnabled());
        waitFor("frames", RemoteScreenTest::showsFrames);
        assertEquals("127.0.0.1:" + port, view.getFrame().getTitle());
    }
}
