/*
 * Checks how the program reads and writes its .srs settings files, and drives its settings dialog,
 * file chooser and about box, judging by the view's fields and the status label. The launch
 * argument names the settings file without its extension: "demo" reads demo.srs in the working
 * folder, and Save writes back to that same name. Load and Save As go through the file chooser,
 * which AppDriver.choose answers with a name or cancels.
 */
package valnedor;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static valnedor.AppDriver.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.jdesktop.application.ResourceMap;
import org.junit.Test;

// The settings files and dialogs. demo.srs was written by the program's Save:
// 127.0.0.1, port 2701, options 3, password "Zz9 ~q".
public class SettingsFilesTest {

    static void copyDemo() throws Exception {
        // The file comes from the test classpath; replacing any copy lets repeated runs, or an
        // earlier test that moved it, start from the same content.
        try (InputStream in = SettingsFilesTest.class.getResourceAsStream("/demo.srs")) {
            Files.copy(in, Paths.get("demo.srs"), REPLACE_EXISTING);
        }
    }

    static void assertRead(String file, String port, int options, String password) {
        // Reading a file reports "<name> read successfully"; the view's fields must then hold the
        // file's values.
        assertEquals(file + " read successfully", status());
        assertEquals("127.0.0.1", view.sAddress);
        assertEquals(port, view.sPort);
        assertEquals(options, view.iOptions);
        assertEquals(password, view.sPassword);
    }

    static void assertDemoRead() {
        assertRead("demo.srs", "2701", 3, "Zz9 ~q");
    }

    @Test
    public void startReadsTheNamedSettingsFile() throws Exception {
        copyDemo();
        launch("demo");
        assertDemoRead();
        // Options 3 is bits 1 and 2, so lock and interpolation are on and auto connect is off.
        assertTrue(view.bTS_Lock && view.bInterpolation && !view.bAutoConnect);
        for (String name : new String[] {"fileMenu", "viewMenu", "helpMenu", "jButton1", "jButton2", "jButton3",
                "jButton4", "jButton5", "jButton6"}) {
            assertNotNull(name, find(name));
        }
        // Before any connection, the centre of the 320x240 picture, at (160, 120), is dark grey.
        assertEquals("not-connected picture", 0x404040, view.bufferedImage.getRGB(160, 120) & 0xFFFFFF);

        launch("missing");
        // A missing file gives its name directly followed by the error text, with no space between
        // them.
        assertEquals("missing.srsfile reading eror", status());
        launch();
        // With no argument the program reads SV_Remote_Java.srs.
        assertEquals("SV_Remote_Java.srsfile reading eror", status());
    }

    @Test
    public void settingsOkHandsTheValuesOnAndCancelPutsThemBack() throws Exception {
        // A name with no file behind it starts from the defaults, which the dialog shows: port
        // 2642, empty password, options 0 and path ".".
        launch("settings");
        click("settingMenuItem");
        ValneDorSettingBox box = waitForSettingBox();
        assertEquals("192.168.221.100", box.getAddress());
        assertEquals("2642", box.getPort());
        assertEquals("", String.valueOf(box.getPassword()));
        assertEquals(0, box.getOptions());
        assertEquals(".", box.getPath());
        click("cancelButton");
        waitFor("the dialog to close", () -> !box.isShowing());

        // Options 5 is bits 1 and 4, so lock and auto connect are on and interpolation is off.
        settings("localhost", 2700, "pw", 5, "captures");
        assertEquals("2700", view.sPort);
        assertEquals("pw", view.sPassword);
        assertTrue(view.bTS_Lock && !view.bInterpolation && view.bAutoConnect);

        click("settingMenuItem");
        waitForSettingBox();
        onEdt(() -> {
            box.setAddress("other.host");
            box.setOptions(2);
        });
        click("cancelButton");
        // After Cancel, the dialog is refilled with the view's values, so the edited address and
        // options 2 are replaced by localhost and 5.
        waitFor("the view's values back in the dialog", () -> box.getOptions() == 5);
        assertEquals("localhost", box.getAddress());
        assertEquals("localhost", view.sAddress);
        assertEquals(5, view.iOptions);

        click("settingMenuItem");
        waitForSettingBox();
        onEdt(() -> {
            box.setPort("2800");
            // A window-closing event acts as Cancel: bOk stays false and the view keeps port 2700.
            box.dispatchEvent(new WindowEvent(box, WindowEvent.WINDOW_CLOSING));
        });
        waitFor("the dialog to close", () -> !box.isShowing());
        assertFalse(box.bOk);
        assertEquals("2700", view.sPort);
    }

    @Test
    public void saveWritesTheStartedFileAndAStartReadsItBack() throws Exception {
        new File("folder").mkdir();
        new File("folder/saved.srs").delete();
        launch("folder/saved");
        settings("127.0.0.1", 2703, "a~b z", 2, ".");
        click("SaveMenuItem");
        // The status names the file as it was given at launch, including the folder and "/".
        waitForStatus("folder/saved.srs saved");

        launch("folder/saved");
        // A password containing "~" and a space survives a save and a later read.
        assertRead("folder/saved.srs", "2703", 2, "a~b z");
    }

    @Test
    public void saveAsWritesTheChosenName() throws Exception {
        new File("copy.srs").delete();
        launch("saveas");
        click("saveAsMenuItem");
        // Cancelling the chooser writes nothing and reports "File not selected!".
        choose(null);
        waitForStatus("File not selected!");

        click("saveAsMenuItem");
        // A name without an extension gets ".srs" added, so "copy" is saved as copy.srs.
        choose("copy");
        waitForStatus("copy.srs saved");
        assertTrue(new File("copy.srs").isFile());

        File inFolder = new File("folder", "copy.srs").getAbsoluteFile();
        inFolder.getParentFile().mkdir();
        inFolder.delete();
        click("saveAsMenuItem");
        choose(inFolder.getPath());
        waitForStatus(inFolder + " saved");
        assertTrue(inFolder.isFile());
    }

    @Test
    public void loadReadsTheChosenFile() throws Exception {
        copyDemo();
        launch("load");
        click("settingMenuItem");
        waitForSettingBox();
        click("cancelButton");
        click("loadMenuItem");
        choose(null);
        waitForStatus("File not selected!");

        click("loadMenuItem");
        waitFor("the file chooser", () -> find("JFileChooser") != null);
        JFileChooser chooser = find("JFileChooser");
        // The chooser's filter lets through .srs files and rejects other extensions.
        assertTrue(chooser.getFileFilter().accept(new File("a.srs")));
        assertFalse(chooser.getFileFilter().accept(new File("a.txt")));
        choose("demo.srs");
        waitForStatus("demo.srs read successfully");
        assertDemoRead();
        click("settingMenuItem");
        // Loading also refreshes the settings dialog, so it shows the loaded port of 2701.
        assertEquals("the dialog shows what was loaded", "2701", waitForSettingBox().getPort());
        click("cancelButton");

        File inFolder = new File("folder", "demo.srs").getAbsoluteFile();
        inFolder.getParentFile().mkdir();
        // After the move, only the absolute path in the folder can find the file.
        Files.move(Paths.get("demo.srs"), inFolder.toPath(), REPLACE_EXISTING);
        click("loadMenuItem");
        choose(inFolder.getPath());
        waitForStatus(inFolder + " read successfully");
    }

    @Test
    public void aboutShowsTheApplicationsTextsAndCloses() throws Exception {
        launch("about");
        click("aboutMenuItem");
        waitFor("the about box", () -> find("aboutBox") != null && find("aboutBox").isShowing());
        JDialog box = find("aboutBox");
        // Each label must show the matching Application.* value from the application's resource
        // map.
        ResourceMap app = ValneDorApp.getApplication().getContext().getResourceMap();
        assertEquals(app.getString("Application.title"), ((JLabel) find("appTitleLabel")).getText());
        assertEquals(app.getString("Application.version"), ((JLabel) find("appVersionLabel")).getText());
        assertEquals(app.getString("Application.vendor"), ((JLabel) find("appVendorLabel")).getText());
        assertEquals(app.getString("Application.description"), ((JLabel) find("appDescLabel")).getText());
        click("closeButton");
        waitFor("the about box to close", () -> !box.isShowing());
    }

    @Test
    public void connectWithoutPasswordAsksForIt() throws Exception {
        // A new settings name leaves the password empty, so Connect asks for one and opens the
        // settings dialog; cancelling that dialog leaves Connect enabled.
        launch("nopassword");
        click("jButton1");
        waitForStatus("Enter password");
        waitForSettingBox();
        click("cancelButton");
        waitFor("the dialog to close", () -> !find("settingBox").isShowing());
        assertTrue(find("jButton1").isEnabled());
    }
}
