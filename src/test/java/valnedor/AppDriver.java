package valnedor;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program in this JVM as its main method does and drives it through its
 * named components. Tests run in the folder target/test-run.
 */
class AppDriver {

    static ValneDorView view;

    // starts the program (closing the window of an earlier start) and waits for its window
    static ValneDorView launch(String... args) throws Exception {
        if (view != null) {
            Thread.sleep(600); // the view's canvas timer runs for half a second: let it end first
            onEdt(() -> view.getFrame().dispose());
        }
        ValneDorView before = view;
        ValneDorApp.launch(ValneDorApp.class, args);
        waitFor("the main window", () -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && (before == null || frame != before.getFrame())) {
                    return true;
                }
            }
            return false;
        });
        onEdt(() -> { }); // the start runs in one event, which may still be showing the window: let it end
        view = (ValneDorView) ValneDorApp.getApplication().getMainView();
        return view;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; status: " + status());
            }
        }
    }

    static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    // the named component in any window that is open (menu items included)
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(String name) {
        for (Window window : Window.getWindows()) {
            Component found = window.isDisplayable() ? find(window, name) : null;
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    private static Component find(Component c, String name) {
        if (name.equals(c.getName()) || name.equals(c.getClass().getSimpleName())) {
            return c;
        }
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            Component found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // clicks a button or menu item later on the event thread, so that a modal dialog does not block the test
    static void click(String name) throws InterruptedException {
        waitFor(name, () -> find(name) != null && find(name).isEnabled());
        AbstractButton button = find(name);
        SwingUtilities.invokeLater(button::doClick);
    }

    static String status() {
        JLabel label = find("jLabel1");
        return label == null ? null : label.getText();
    }

    static void waitForStatus(String text) throws InterruptedException {
        waitFor("status " + text, () -> String.valueOf(status()).startsWith(text));
    }

    // answers the file chooser that the program shows: a file name, or null to cancel it
    static void choose(String fileName) throws Exception {
        waitFor("the file chooser", () -> find("JFileChooser") != null && find("JFileChooser").isShowing());
        JFileChooser chooser = find("JFileChooser");
        onEdt(() -> {
            if (fileName == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(new File(fileName));
                chooser.approveSelection();
            }
        });
    }

    static ValneDorSettingBox waitForSettingBox() throws InterruptedException {
        waitFor("the settings dialog", () -> find("settingBox") != null && find("settingBox").isShowing());
        return find("settingBox");
    }

    // File > Settings, the fields filled in, OK
    static void settings(String address, int port, String password, int options, String folder) throws Exception {
        click("settingMenuItem");
        ValneDorSettingBox box = waitForSettingBox();
        onEdt(() -> {
            box.setAddress(address);
            box.setPort("" + port);
            box.setPassword(password);
            box.setOptions(options);
            ((javax.swing.JTextField) find("pathField")).setText(folder);
        });
        click("okButton");
        waitFor("the settings", () -> !box.isShowing() && address.equals(view.sAddress));
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // starts the device stand-in as its README tells, and waits until it listens
    static Process startDevice(int port, String password, File picture) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        String stub = System.getProperty("basedir", "../..") + "/stubs/RemoteDevice.java";
        Process device = new ProcessBuilder(java, stub, "" + port, password, picture.getPath()).inheritIO().start();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                Runtime.getRuntime().addShutdownHook(new Thread(device::destroy)); // also when the program exits
                return device;
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
        }
        device.destroy();
        throw new IllegalStateException("the device stand-in did not start");
    }
}
