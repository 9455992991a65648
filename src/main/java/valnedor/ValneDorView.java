/*
 * Main window of a desktop viewer that connects over TCP to a remote device, shows its 320x240
 * screen, sends mouse presses back as touch commands and saves PNG snapshots. Connection settings
 * (address, port, option bits and a scrambled password) load from a ".srs" file named after the
 * launch argument, and menu actions edit, load and save them. Connecting opens a socket, sends an
 * initial "C003" command and starts a ChatListener thread. That thread scans incoming bytes for
 * "D003" frame headers, run-length decodes the pixels into the shared bufferedImage, checks a hex
 * checksum trailer and paints each good frame onto the canvas. The UI and the listener share the
 * option flags, rcvOpt, captureClicked and the output writer; Swing timers handle auto-connect,
 * delayed repaints and clearing of status messages.
 */
package valnedor;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;

/**
 * The application's main frame.
 */
public class ValneDorView extends FrameView {
    /**
     * Socket for the current connection; jButton1ActionPerformed opens it and
     * jButton2ActionPerformed closes it.
     */
    private Socket echoSocket = null;

    /**
     * Writer with autoflush on, so each printf of a command goes out at once; both the event
     * thread and the listener thread send commands through it.
     */
    private PrintWriter out = null;

    private BufferedReader in = null;
    /**
     * A new listener is built for each connection; disconnecting clears its run flag before the
     * socket is closed.
     */
    private ChatListener listener = null;
    
    
    /**
     * Thread that runs the listener; it is started once per successful connect.
     */
    Thread listenThread = null; 
    /**
     * Order matters: components must exist before readSettings writes to jLabel1, and settings
     * must be read before autoStartTimer fires so that it sees the loaded auto-connect bit. Just
     * after the settings, the "not connected" picture is drawn into bufferedImage in a loop that
     * repeats until drawImage returns true, which Graphics does only once the image, loaded
     * asynchronously by the Toolkit, is complete.
     */
    public ValneDorView(SingleFrameApplication app, String argsFileName) {
        super(app);

        initComponents();

        getFrame().setIconImage(image_SmartVue);
        
        // the settings file is always the given name plus the ".srs" extension
        String szFileName = argsFileName + ".srs";
        // Kept so that the Save menu item writes back to the same file the window started with.
        inFile = new File(szFileName);

        readSettings(szFileName);

        // Starts disabled; the listener enables it only while the received option byte has bit 2
        // set.
        jButton6.setEnabled(false);
        
        while (!g2d.drawImage(image_Not_Connected, 0, 0, null)) ;

        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // Delay in milliseconds after which a task message is cleared from the status label; it
        // comes from the resource map.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        // One-shot timer that empties the status label; each "message" event restarts it, so the
        // countdown runs from the latest message.
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jLabel1.setText("");
            }
        });
        messageTimer.setRepeats(false);

        // One-shot timer that fires 2 seconds after construction and presses the connect button
        // only if the auto-connect bit (value 4) was set in the loaded options.
        autoStartTimer = new Timer(2000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (bAutoConnect) {
                    jLabel1.setText("Auto Connecting");
                    jButton1.doClick();
                }
            }
        });
        autoStartTimer.setRepeats(false);
        autoStartTimer.start();
        
        // One-shot 500 ms timer that scales bufferedImage onto the canvas; start() is called again
        // after dialogs, resizes and connect toggles so the picture is redrawn once the window has
        // settled.
        canvasTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas1.getGraphics().drawImage(bufferedImage, 0, 0, mainPanel.getWidth(), mainPanel.getHeight(), null);   
            }
        });
        canvasTimer.setRepeats(false);
        canvasTimer.start();    
        

        // The busy animation uses icons "StatusBar.busyIcons[0]" to "[14]", one for each slot of
        // the 15-element array.
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        // Steps busyIconIndex around the array, wrapping from 14 back to 0.
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Connects the framework's task events to the status bar: "started" starts the animation,
        // "done" stops it and "message" shows text and restarts the clear timer.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // The animation is restarted from index 0 only if it is not already running,
                    // so overlapping tasks do not reset it.
                    if (!busyIconTimer.isRunning()) {
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                } else if ("message".equals(propertyName)) {
                    String text = (String) (evt.getNewValue());
                    // A null message becomes an empty label instead of the text "null".
                    jLabel1.setText(text == null ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    int value = (Integer) (evt.getNewValue());
                }
            }
        });
    }

    /**
     * Reads the binary settings file: a UTF address, an int port, an int option mask and a UTF
     * scrambled password, in that order, which must match saveSettings. Fields assigned before a
     * failure keep their new values; sPassword is rebuilt only after all four reads succeed.
     */
    private void readSettings(String szFileName) {
        File file = new File(szFileName);
        String sDecPassword = "";
        try (FileInputStream file_in = new FileInputStream(file)) {

            DataInputStream data_in = new DataInputStream(file_in);

            sAddress = data_in.readUTF();
            sPort = String.valueOf(data_in.readInt());
            iOptions = data_in.readInt();
            sDecPassword = data_in.readUTF();
            data_in.close();
            sPassword = "";
            // Unscrambles each character by subtracting the key character at the same position
            // modulo the key length, wrapping results below 32 back into the printable range by
            // adding 95; for example a stored code of 65 with a key code of 70 gives -5, then 90.
            for (int i = 0; i < sDecPassword.length(); i++) {
                int keynum = sDecPassword.charAt(i) - sKey.charAt(i % sKey.length());
                if (keynum < 32)
                    keynum += 95;
                sPassword = sPassword + (char) keynum;
            }
            // Option bits: 1 is touchscreen lock, 2 is bilinear scaling and 4 is auto-connect; any
            // other bits are kept in iOptions but ignored here.
            bTS_Lock = (iOptions & 1) > 0;
            bInterpolation = (iOptions & 2) > 0;
            bAutoConnect = (iOptions & 4) > 0;
            jLabel1.setText(szFileName + " read successfully");
        } catch (Exception e) {
            // Any exception, including a missing file or a truncated record, ends up here with
            // only a status message.
            jLabel1.setText(szFileName + "file reading eror");
        }
    }

    /**
     * Creates the about dialog once and reuses it afterwards; the canvas timer is restarted so the
     * canvas is repainted after the dialog.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = ValneDorApp.getApplication().getMainFrame();
            aboutBox = new ValneDorAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        ValneDorApp.getApplication().show(aboutBox);
        canvasTimer.start();
        

    }

/**
 * Copies the current settings into the dialog, shows it, then reads them back if the dialog
 * reports OK. The dialog is created once and kept, so it has to be refreshed from the fields each
 * time.
 */
@Action
    public void showSettingBox() {

        if (settingBox == null) {
            JFrame mainFrame = ValneDorApp.getApplication().getMainFrame();
            settingBox = new ValneDorSettingBox(mainFrame, true);
            settingBox.setLocationRelativeTo(mainFrame);
        }
            settingBox.setAddress(sAddress);
            settingBox.setPort(sPort);
            settingBox.setPassword(sPassword);

            settingBox.setOptions(iOptions);

        
        ValneDorApp.getApplication().show(settingBox);


        // On OK the capture folder, connection values and option mask are taken over and the three
        // flags are derived again from the mask bits 1, 2 and 4.
        if (settingBox.bOk) {
            captureFolder = settingBox.getPath();
            sAddress = settingBox.getAddress();
            sPort = settingBox.getPort();
            sPassword = String.valueOf(settingBox.getPassword());
            iOptions = settingBox.getOptions();
            bTS_Lock = ((iOptions & 1) > 0);
            bInterpolation = ((iOptions & 2) > 0);
            bAutoConnect = ((iOptions & 4) > 0);
        } else {
            // On cancel the dialog is reset to the current values, so edits the user discarded do
            // not show up the next time it opens.
            settingBox.setAddress(sAddress);
            settingBox.setPort(sPort);
            settingBox.setPassword(sPassword);
            settingBox.setOptions(iOptions);

        }

    }


        /**
         * Sizes the frame for a 1x view; the status bar and menu bar heights are added so the area
         * left for the canvas does not depend on them. jButton4 (switch to 2x) is enabled and
         * jButton5 (switch to 1x) is disabled.
         */
        @Action
    public void setSizeX1() {
        getFrame().setSize(328, 274 + statusPanel.getHeight() + menuBar.getHeight());
        getFrame().repaint();
        jButton4.setEnabled(true);
        jButton5.setEnabled(false);

    }

    /**
     * Sizes the frame for a 2x view in the same way and flips which of the two size buttons is
     * enabled.
     */
    @Action
    public void setSizeX2() {

        getFrame().setSize(648, 514 + statusPanel.getHeight() + menuBar.getHeight());
        getFrame().repaint();
        jButton4.setEnabled(false);
        jButton5.setEnabled(true);

    }   

    /**
     * Lets the user pick a ".srs" file, starting in the current directory, and reads it with
     * readSettings.
     */
    @Action
    public void loadSettings() {
        String szFileName = null;
        JFileChooser fc = new JFileChooser();

        fc.setCurrentDirectory(new File("./"));
        fc.setDialogTitle("Setting file:");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("SmartVue Remote Settings *.srs", "srs");
        fc.setFileFilter(filter);
        int returnVal = fc.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            szFileName = fc.getSelectedFile().getPath();
        }
        // szFileName stays null when the dialog is cancelled or closed, so nothing is read.
        if (szFileName == null) {
            jLabel1.setText("File not selected!");
            return;
        } else {
            readSettings(szFileName);
        }
    }

    /**
     * Writes the settings in the same field order readSettings expects, with the password
     * scrambled by adding the key character at each position and wrapping results above 126 down
     * by 95. For example a password code of 90 with a key code of 70 gives 160, then 65, which
     * readSettings turns back into 90.
     */
    public void saveSettings(String szFileName) {
        File file = new File(szFileName);
        DataOutputStream data_out;
        String sEncPassword = "";
        for (int i = 0; i < sPassword.length(); i++) {
            int keynum = sKey.charAt(i % sKey.length()) + sPassword.charAt(i);
            if (keynum > 126)
                keynum -= 95;
            sEncPassword = sEncPassword + (char) keynum;
        }

        try (FileOutputStream file_output = new FileOutputStream(file)) {

            data_out = new DataOutputStream(file_output);
            data_out.writeUTF(sAddress);
            // sPort is held as text; Integer.parseInt throws on a non-numeric value, and the catch
            // below reports that the same way as a file error.
            data_out.writeInt(Integer.parseInt(sPort));
            data_out.writeInt(iOptions);
            data_out.writeUTF(sEncPassword);
            data_out.close();
            jLabel1.setText(szFileName + " saved");
        } catch (Exception e) {
            jLabel1.setText("Could not create file");
        }
    }

    /**
     * Asks for a file name with a save dialog and writes the settings there with exactly one
     * ".srs" extension.
     */
    @Action
    public void saveSettingsAs() {

        String szFileName = null;
        try {
            JFileChooser fc = new JFileChooser();

            fc.setCurrentDirectory(new File("./"));
            fc.setDialogTitle("Setting file:");
            FileNameExtensionFilter filter = new FileNameExtensionFilter("SmartVue Remote Settings *.srs", "srs");
            fc.setFileFilter(filter);
            int returnVal = fc.showSaveDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                szFileName = fc.getSelectedFile().getPath();
            }
            if (szFileName == null) {
                jLabel1.setText("File not selected!");
                return;
            }

        } catch (Exception e) {
            jLabel1.setText("Could not create file");
        }
        // Removes every ".srs" occurrence before adding one, so both "cam" and "cam.srs" become
        // "cam.srs".
        szFileName = szFileName.replace(".srs", "");
        szFileName = szFileName + ".srs";
        saveSettings(szFileName);

    }



    /**
     * Reads the device's byte stream on its own thread. It matches each byte against the 7-byte
     * frame header and passes bytes to deRLE, which decodes run-length pixel records into
     * bufferedImage, checks the end marker and checksum, and paints complete frames.
     */
    private class ChatListener implements Runnable {

        private Socket socket;
        private DataInputStream input;
        /**
         * Cleared by the disconnect button so that the IOException caused by closing the socket
         * ends the loop without a second disconnect.
         */
        private boolean keepRunning = true;

        public ChatListener(Socket socket) {
            this.socket = socket;
        }

        public void shouldKeepRunning(boolean b) {
            keepRunning = b;
        }

        private int totalBytes = 0;
        /**
         * A single read fills at most this many bytes; the parser carries its state across reads,
         * so a frame may span any number of reads.
         */
        private byte mybytearray[] = new byte[153640]; 
        // frame header "D003,<options>,"; the options byte is taken from the stream
        private byte[] endArrayCap = {0x44, 0x30, 0x30, 0x33, 0x2C, 0,
            0x2C};
        private byte[] endArrayData = {0x0D, 0x0A};

        private String outString;

        /**
         * Time stamp format used for capture file names, e.g. 20240131235959 for one second before
         * midnight on that day.
         */
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        /**
         * Canvas graphics taken once, when the listener is constructed, and used to paint every
         * decoded frame.
         */
        Graphics g = canvas1.getGraphics();

        /**
         * Header length, 7 bytes; index lenCap - 2 (5) is the options byte, which may hold any
         * value.
         */
        private int lenCap = endArrayCap.length;
        /**
         * Position in the current read buffer.
         */
        private int inPtr = 0;
        /**
         * Number of header bytes matched so far; it is reset to 0 on a mismatch or after a full
         * match.
         */
        private int keyPtr = 0;
        /**
         * Running sum of all bytes in the run-length records of the current frame; header and
         * trailer parts are added when the trailer is checked.
         */
        private int checkSum = 0;
        /**
         * Set when a full header has been matched; the next deRLE call consumes it and resets the
         * frame state.
         */
        private boolean foundHeader = false;

        private boolean imgSumOK = false;
        /**
         * Number of run-length bytes received in the current frame, shown in the status bar after
         * a good frame.
         */
        private int iImgDataCnt = 0;
        long rgb = 0;
        /**
         * Index into the 4-byte record buffer cc.
         */
        private int iIdx = 0;
        /**
         * x and y give the next pixel to write in the 320x240 image, filled row by row.
         */
        private int x = 0;
        private int y = 0;
        private int iCount;
        /**
         * One run-length record: two bytes of RGB565 pixel (low byte first) and a two-byte
         * little-endian repeat count.
         */
        private byte cc[] = new byte[4];
        /**
         * Time of the last header; lDiffTime is the gap between the last two headers in
         * milliseconds.
         */
        long lStartTime = new Date().getTime();
        long lEndTime = new Date().getTime();
        long lDiffTime = lEndTime - lStartTime;

        /**
         * Option mask last sent from the frame path; its bit 0 is compared with bTS_Lock to decide
         * whether a lock command must be sent.
         */
        int lastOptions = 0;
        /**
         * The frame goes through three phases: filling pixels (bFillBuffer), waiting for four zero
         * bytes once 76800 pixels are written (bFrameFull), then reading the checksum trailer
         * (bEndOfFrame).
         */
        boolean bFrameFull = false;
        boolean bFillBuffer = false;
        boolean bEndOfFrame = false;
        /**
         * Collects the trailer text, a comma, four hex digits, CR and LF, one character per call.
         */
        String szRcvChecksum = "";


        /**
         * Number of zero bytes seen after the pixel data; four are needed.
         */
        int iEOF = 0;
        
        /**
         * Only uppercase hex digits are accepted in the trailer.
         */
        String szHexChars = "0123456789ABCDEF";
        /**
         * Sum of the header bytes with 0 in the options position; the real options byte is added
         * separately when the checksum is checked.
         */
        int iHeaderSum = 0;
        /**
         * Sets up the input stream, then reads until the device closes the connection, a read
         * times out, or disconnect clears keepRunning. Errors during a read disconnect through the
         * event thread.
         */
        public void run() {
           try {
                // The no-pointer cursor shows that touches cannot be sent until a frame says
                // otherwise.
                canvas1.setCursor(cursor_no_pointer);
           
                // sum of the header bytes, part of the frame checksum
                iHeaderSum = 0;
                for (i = 0; i < endArrayCap.length; i++)
                    iHeaderSum = iHeaderSum + endArrayCap[i];

                // With a null socket only a message is shown; the setSoTimeout call right after
                // then throws.
                if (socket != null) {
                    try {
                        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        if (input == null)
                             writeToOutput("input is still null for some reason");
                        
                    } catch (IOException ioe) {  
                        writeToOutput(ioe.toString());
                    } catch (NullPointerException npe) {
                        writeToOutput(npe.toString());
                    } catch (Exception e) {
                        writeToOutput(e.toString());
                    }
                } else {
                    writeToOutput("The socket is null for some reason");
                }
                // A read with no data for 10 seconds throws a timeout, which the inner catch turns
                // into a disconnect.
                socket.setSoTimeout(10000);
                socket.setKeepAlive(true);
                // The inner do-while runs until read returns -1; the outer loop runs again only if
                // an IOException arrives while keepRunning is still true and a disconnect has not
                // yet been queued.
                while (keepRunning) {
                    try {
                        int bytesRead = 0;
                        int current = 0;
                        do {
                            try {
                            // Reads whatever is available, up to the full buffer, and blocks until
                            // at least one byte arrives, the stream ends or the timeout passes.
                            bytesRead = input.read(mybytearray, 0, mybytearray.length);
                            }
                            catch (InterruptedIOException iioe) {
                            // A timeout is treated as a lost connection: the disconnect button is
                            // clicked on the event thread. bytesRead is set to 0 so this loop goes
                            // on until the closed socket makes the next read throw.
                            current = 0;
                            bytesRead = 0;
                            SwingUtilities.invokeLater(() -> { // disconnect on the event thread, then tell why
                            jButton2.doClick();
                            jLabel1.setText("Receiving Time out!!");
                            });
                            }

                            // Every byte is checked against the header while also being passed to
                            // the decoder, so header bytes go through deRLE too; the decoder
                            // resets on the first byte after a full header.
                            if (bytesRead > 0) {
                                inPtr = 0;
                                while (inPtr < bytesRead) {
                                    // At the options position the received byte is saved in rcvOpt
                                    // and replaced by the 0 stored in the header pattern, so any
                                    // options value matches.
                                    if (keyPtr == (lenCap - 2)) {
                                        rcvOpt = mybytearray[inPtr];
                                        mybytearray[inPtr] = endArrayCap[keyPtr];
                                    }
                                    if (mybytearray[inPtr] == endArrayCap[keyPtr]) {
                                        deRLE(mybytearray[inPtr]);

                                        // A full header marks the start of a new frame and records
                                        // the time since the previous header.
                                        if (++keyPtr >= lenCap) {
                                            foundHeader = true;
                                            keyPtr = 0;
                                            current = 0;
                                            lStartTime = new Date().getTime();
                                            lDiffTime = lStartTime - lEndTime;
                                            lEndTime = lStartTime;
                                        }
                                        inPtr++;                                    } else {
                                        // On a mismatch with no partial header, the byte is plain
                                        // data: it is decoded and consumed. After a partial match
                                        // the byte is not consumed and is checked again against
                                        // the first header byte. For example in "D0D003," the
                                        // second 'D' breaks the match at position 2 and then
                                        // starts a new match.
                                        if (keyPtr == 0) {
                                            deRLE(mybytearray[inPtr]);
                                            inPtr++;
                                        }
                                        keyPtr = 0;
                                    }
                                }
                                // current counts bytes since the last header, over all reads.
                                current += bytesRead;
                            }
                            // Option bits 0 or 1 from the device select the no-pointer cursor.
                            if ((rcvOpt & 3) > 0) {
                                canvas1.setCursor(cursor_no_pointer);

                            }
                            // Option bit 2 from the device decides whether the touchscreen lock
                            // button can be used.
                            if (((rcvOpt >> 2) & 1) > 0) {
                                jButton6.setEnabled(true);
                            } else {
                                jButton6.setEnabled(false);
                            }

                        } while (bytesRead > -1);
                        // read returned -1, so the device ended the stream; this is handled like
                        // any other read error below.
                        throw new IOException("the device closed the connection");
                    } catch (IOException e) {
                        // If keepRunning is false the disconnect button caused this error and has
                        // already cleaned up, so nothing more is done.
                        if (keepRunning) {
                            SwingUtilities.invokeLater(() -> { // disconnect on the event thread, then tell why
                            jButton2.doClick();
                            jLabel1.setText("Receiving Time out!!");
                            });
                            keepRunning = false;
                        }
                    }
                }
                
                // The input stream is closed on exit; an error while closing is ignored because
                // the connection is being dropped anyway.
                try {
                    input.close();
                } catch (IOException e) {
                }
                socket = null;
            } catch (SocketException ex) {
                Logger.getLogger(ValneDorView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 

        /**
         * Clears all per-frame state and sets bFillBuffer, so the next byte is taken as the first
         * byte of a new run-length record.
         */
        private void initFrameVar() {
            bFillBuffer = true;
            bEndOfFrame = false;
            bFrameFull = false;    
            iEOF=0;
            iIdx = 0;
            x = 0;
            y = 0;
            checkSum = 0;
            iImgDataCnt = 0;
            imgSumOK = false;

            szRcvChecksum = "";

        }

        /**
         * Processes one byte at a time according to the frame phase. It returns true after a good
         * frame has been painted or after a record with a zero count, and false otherwise,
         * including after any reset. A reset drops the current frame, and decoding starts again
         * with the next byte as a record byte.
         */
        private boolean deRLE(byte d) {

            int rcvSum = 0;
            // The first byte after a full header resets the frame state and is then handled as the
            // first byte of pixel data.
            if (foundHeader) {
                 foundHeader = false;
                 initFrameVar();
                 bFillBuffer = true;             

            }
           
            // trailer after the frame: ",XXXX\r\n" with a 4-digit hex checksum
            if (bEndOfFrame & !imgSumOK & (szRcvChecksum.length() < 8)) {
                    // Each trailer byte is checked by position: 1 must be ',', 2 to 5 must be
                    // uppercase hex, 6 must CR and 7 must be LF. Any other byte resets the frame.
                    szRcvChecksum += (char)(d);
                    if (((szRcvChecksum.length()== 1) && szRcvChecksum.charAt(0) == ',')||
                       (((szRcvChecksum.length()>= 2) & (szRcvChecksum.length() <= 5)) && (szHexChars.indexOf(szRcvChecksum.charAt(szRcvChecksum.length()-1)) !=-1)) ||
                       ((szRcvChecksum.length() == 6) && (szRcvChecksum.charAt(5) == '\r')) )
                        ;
                    else
                       if (!((szRcvChecksum.length()== 7) && (szRcvChecksum.charAt(6) == '\n'))){
                       initFrameVar();
                       return false;
                       }
                    else{
                        // Keeps the four hex digits; for example ",1A2F\r\n" gives "1A2F", which
                        // is 6703.
                        szRcvChecksum = szRcvChecksum.substring(1,5);
                        rcvSum = Integer.parseInt(szRcvChecksum,16);
                        // The expected sum adds the header bytes, the options byte and the comma
                        // before the digits to the record bytes, then keeps the low 16 bits;
                        // rcvOpt is a signed Byte, so an options value of 0x80 or more adds a
                        // negative number.
                        checkSum = (checkSum + iHeaderSum + rcvOpt + 0x2C) & 0xffff;

                        // On a mismatch the frame is not shown and both sums appear in the status
                        // bar.
                        if (rcvSum != checkSum) {
                            jLabel1.setText("checksum error " + rcvSum + " " + checkSum);
                            initFrameVar();
                            return false;
                        }
                        else {
      
                            // Shows the time between the last two headers and the number of
                            // run-length bytes in this frame.
                            jLabel1.setText(lDiffTime + " mS   " + iImgDataCnt + " Bytes");
                            imgSumOK = true;
                        }
                       } 
                    }
                        // four zero bytes mark the end of the pixel data
                        if (bFrameFull & !bEndOfFrame & (iEOF<4)) {
                            // After the last pixel, the next four bytes must be zero; any other
                            // byte throws the frame away. This check comes after the trailer
                            // check, so the zero that sets bEndOfFrame is not also taken as
                            // trailer text.
                            if (d != 0) { // end-of-frame marker not found
                             initFrameVar();
                             return false;                            
                            }
                            else
                            {
                                iEOF++;
                                if (iEOF == 4)
                                bEndOfFrame = true;
                            }    
                        }
                        // Bytes are collected until a 4-byte record is complete; only then is
                        // iCount non-zero and pixels are written.
                        if ((bFillBuffer & !bFrameFull)) {

                            // run-length record: RGB565 pixel (2 bytes) + 16-bit repeat count
                            cc[iIdx++] = d;
                            iImgDataCnt++;

                            if (iIdx >= 4) {
                                // Little-endian count: bytes 0x2C and 0x01 give 44 + 256 = 300
                                // pixels.
                                iCount = (cc[2] & 0xff) + (cc[3] & 0xff) * 256;

                                // A zero count resets the frame and returns true without drawing.
                                if (iCount == 0) {
                                    initFrameVar();
                                    return true;
                                }

                                // All four record bytes are added to the frame checksum before any
                                // pixel of the run is written.
                                checkSum += cc[0] & 0xff;
                                checkSum += cc[1] & 0xff;
                                checkSum += cc[2] & 0xff;
                                checkSum += cc[3] & 0xff;
                                iIdx = 0;
                            } else
                                iCount = 0;
                            while (iCount > 0) {                     
                                // Expands RGB565 (low byte in cc[0]) to 8-bit channels: blue is
                                // the low 5 bits times 255/31, red is the top 5 bits of cc[1]
                                // times 255/31, and green joins the 6 middle bits and scales by
                                // 255/63. For example cc[0]=0xFF and cc[1]=0xFF give
                                // 31*8.2258+0.5, then 255 for each channel, which is white.
                                bufferedImage.setRGB(x, y, (int)(((cc[0] & 0x1F) *8.225806f)+0.5f)+
                                                           ((int)(((cc[1] >> 3) & 0x1F)*8.225806f+0.5f)<<16)+
                                                   ((int)((((cc[0] >> 5) & 0x07) + ((cc[1] << 3) & 0x38))*4.047619f+0.5f)<<8) );
                                x++;
                                // Rows are 320 pixels wide; the 321st pixel of a run starts the
                                // next row.
                                if (x >= 320) {
                                    x = 0;
                                    y++;
                                }
                                iCount--;
                                
                                // Stops at the bottom of the image so setRGB is never called with
                                // y = 240.
                                if (y >= 240 )
                                    break;
                            }

                            // A frame counts as full only if the last run ended exactly on pixel
                            // 76800; a run that goes past the end, or that stops partway through
                            // the last row, throws the frame away.
                            if (y >= 240) {
                                if (((x == 0) & (iCount == 0))) {
                                    bFillBuffer = false;
                                    bFrameFull = true;

                                } else {
                                    initFrameVar();
                                    return false;
                                }
                            }
                        }
                        // Paints a frame only when the zero marker and the checksum have both
                        // passed.
                        if (bEndOfFrame & imgSumOK) {
                            // Interpolation bit 2 of the settings chooses bilinear or
                            // nearest-neighbour scaling to the panel size.
                            if (bInterpolation) {
                               ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                                  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            } else {
                               ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                                                  RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                            }                            

                               g.drawImage(bufferedImage, 0, 0, mainPanel.getWidth(), mainPanel.getHeight(), null);

                                // Device option bits 0 or 1 show the no-pointer cursor; otherwise
                                // the hand cursor shows that clicks will be sent as touches.
                                if ((rcvOpt & 3) > 0) {
                                canvas1.setCursor(cursor_no_pointer);

                                } else {
                                canvas1.setCursor(new Cursor(Cursor.HAND_CURSOR));

                                }
                                // Sends a lock command when the local lock flag differs from bit 0
                                // of the last mask recorded here; lastOptions then takes iOptions,
                                // so the command is not sent again while both agree.
                                if (bTS_Lock != ((lastOptions & 1) == 1)) {
                                    lastOptions = iOptions;
                                    // The first field is 2 when locked and 0 otherwise, because (1
                                    // << 1) & ~2 is 0; x and y are sent as 0.
                                    sCmdBuf = String.format("C003,%d,%d,%d,%s ,", bTS_Lock ? (1 << 1) : (1 << 1) & (~2), 0, 0, sPassword);
                                    out.printf("%s", addChecksum(sCmdBuf));
                                }

                                // The capture button becomes usable once a good frame has been
                                // shown.
                                jButton3.setEnabled(true);
                                // A pending capture saves the frame that was just verified, named
                                // by the current time to the second; two captures in the same
                                // second share one name.
                                if (captureClicked) {
                                    Date date = new Date();

                                    try {

                                        ImageIO.write(bufferedImage, "png", new File(captureFolder + File.separator + dateFormat.format(date) + ".PNG"));
                                        jLabel1.setText("Captured to "  + captureFolder + File.separator + dateFormat.format(date) + ".PNG");
                                    } catch (IOException ex) {
                                        Logger.getLogger(ValneDorView.class.getName()).log(Level.SEVERE, null, ex);
                                        jLabel1.setText("Error saving" + captureFolder + File.separator + dateFormat.format(date) + ".PNG");
                                    }

                                    captureClicked = false;
                                    jButton3.setEnabled(true);

                                }

                            // Resets for the next frame; the next header would also reset, through
                            // foundHeader.
                            initFrameVar();
                            return true;
                            }

                    return false;

            }

        /**
         * Shows listener errors in the status label; it may be called from the listener thread.
         */
        public void writeToOutput(String inline) {

            jLabel1.setText(inline);

        }

        }


     private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        canvas1 = new java.awt.Canvas();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem settingMenuItem = new javax.swing.JMenuItem();
        connectMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem saveMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem saveAsMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem loadMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu viewMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem MenuItemX1 = new javax.swing.JMenuItem();
        MenuItemX2 = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jButton6 = new javax.swing.JButton();
        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuX1 = new javax.swing.JMenuItem();
        jMenuX2 = new javax.swing.JMenuItem();
        jMenuSettings = new javax.swing.JMenuItem();
        jMenuExit = new javax.swing.JMenuItem();

        // Minimum, maximum and preferred size are all 320x240, the device's screen size and the
        // size of bufferedImage.
        mainPanel.setMaximumSize(new java.awt.Dimension(320, 240));
        mainPanel.setMinimumSize(new java.awt.Dimension(320, 240));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(320, 240));
        mainPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                mainPanelComponentResized(evt);
            }
        });

        // Clicks open the popup menu on the right button; presses send touches on the left button.
        canvas1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                canvas1MouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                canvas1MousePressed(evt);
            }
        });
        // Moving the window repaints the canvas at once, since the canvas keeps no copy of the
        // frame.
        canvas1.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsListener() {
            public void ancestorMoved(java.awt.event.HierarchyEvent evt) {
                canvas1AncestorMoved(evt);
            }
            public void ancestorResized(java.awt.event.HierarchyEvent evt) {
            }
        });

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(canvas1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 462, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(canvas1, GroupLayout.DEFAULT_SIZE, 331, Short.MAX_VALUE)
        );

        menuBar.setName("menuBar"); // NOI18N

        // Menu texts and button icons come from the resource bundle of this class.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(valnedor.ValneDorApp.class).getContext().getResourceMap(ValneDorView.class);
        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // "quit" is an action built into the application framework; the other names refer to
        // @Action methods here.
        org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(valnedor.ValneDorApp.class).getContext().getActionMap(ValneDorView.class, this);
        settingMenuItem.setAction(actionMap.get("showSettingBox")); // NOI18N
        settingMenuItem.setText(resourceMap.getString("settingMenuItem.text")); // NOI18N
        settingMenuItem.setName("settingMenuItem"); // NOI18N
        fileMenu.add(settingMenuItem);

        connectMenuItem.setText(resourceMap.getString("connectMenuItem.text")); // NOI18N
        connectMenuItem.setName("connectMenuItem"); // NOI18N
        // This item has no action; its handler connects or disconnects depending on which button
        // is enabled.
        connectMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(connectMenuItem);

        saveMenuItem.setText(resourceMap.getString("SaveMenuItem.text")); // NOI18N
        saveMenuItem.setName("SaveMenuItem"); // NOI18N
        saveMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveMenuItem);
        saveMenuItem.getAccessibleContext().setAccessibleName(resourceMap.getString("SaveMenuItem.AccessibleContext.accessibleName")); // NOI18N

        saveAsMenuItem.setAction(actionMap.get("saveSettingsAs")); // NOI18N
        saveAsMenuItem.setText(resourceMap.getString("saveAsMenuItem.text")); // NOI18N
        saveAsMenuItem.setName("saveAsMenuItem"); // NOI18N
        fileMenu.add(saveAsMenuItem);

        loadMenuItem.setAction(actionMap.get("loadSettings")); // NOI18N
        loadMenuItem.setText(resourceMap.getString("loadMenuItem.text")); // NOI18N
        loadMenuItem.setName("loadMenuItem"); // NOI18N
        fileMenu.add(loadMenuItem);

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        // viewMenu is only a menu, so its action is used only for the properties the action
        // brings.
        viewMenu.setAction(actionMap.get("setSizeX2")); // NOI18N
        viewMenu.setText(resourceMap.getString("viewMenu.text")); // NOI18N
        viewMenu.setName("viewMenu"); // NOI18N

        MenuItemX1.setAction(actionMap.get("setSizeX1")); // NOI18N
        MenuItemX1.setText(resourceMap.getString("MenuItemX1.text")); // NOI18N
        MenuItemX1.setName("MenuItemX1"); // NOI18N
        viewMenu.add(MenuItemX1);

        MenuItemX2.setAction(actionMap.get("setSizeX2")); // NOI18N
        MenuItemX2.setText(resourceMap.getString("MenuItemX2.text")); // NOI18N
        MenuItemX2.setName("MenuItemX2"); // NOI18N
        viewMenu.add(MenuItemX2);

        menuBar.add(viewMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        statusPanel.setAlignmentY(0.1F);
        statusPanel.setName("statusPanel"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setAlignmentY(0.0F);
        jLabel1.setAutoscrolls(true);
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jLabel1.setName("jLabel1"); // NOI18N

        // jButton1 connects; it is disabled while a connection is open.
        jButton1.setIcon(resourceMap.getIcon("jButton1.icon")); // NOI18N
        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.setToolTipText(resourceMap.getString("jButton1.toolTipText")); // NOI18N
        jButton1.setAlignmentY(0.0F);
        jButton1.setBorder(null);
        jButton1.setContentAreaFilled(false);
        jButton1.setFocusPainted(false);
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // jButton2 disconnects; it is enabled only while a connection is open.
        jButton2.setIcon(resourceMap.getIcon("jButton2.icon")); // NOI18N
        jButton2.setText(resourceMap.getString("jButton2.text")); // NOI18N
        jButton2.setToolTipText(resourceMap.getString("jButton2.toolTipText")); // NOI18N
        jButton2.setAlignmentY(0.0F);
        jButton2.setBorderPainted(false);
        jButton2.setContentAreaFilled(false);
        jButton2.setEnabled(false);
        jButton2.setFocusPainted(false);
        jButton2.setName("jButton2"); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        // jButton3 asks for a capture of the next good frame; it starts disabled.
        jButton3.setIcon(resourceMap.getIcon("jButton3.icon")); // NOI18N
        jButton3.setText(resourceMap.getString("jButton3.text")); // NOI18N
        jButton3.setToolTipText(resourceMap.getString("jButton3.toolTipText")); // NOI18N
        jButton3.setAlignmentY(0.0F);
        jButton3.setBorderPainted(false);
        jButton3.setContentAreaFilled(false);
        jButton3.setEnabled(false);
        jButton3.setFocusPainted(false);
        jButton3.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton3.setName("jButton3"); // NOI18N
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        // jButton4 switches to 2x and jButton5 to 1x; mainPanelComponentResized keeps their
        // enabled state in line with the actual size.
        jButton4.setIcon(resourceMap.getIcon("jButton4.icon")); // NOI18N
        jButton4.setToolTipText(resourceMap.getString("jButton4.toolTipText")); // NOI18N
        jButton4.setAlignmentY(0.0F);
        jButton4.setBorderPainted(false);
        jButton4.setContentAreaFilled(false);
        jButton4.setFocusPainted(false);
        jButton4.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton4.setName("jButton4"); // NOI18N
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jButton5.setIcon(resourceMap.getIcon("jButton5.icon")); // NOI18N
        jButton5.setToolTipText(resourceMap.getString("jButton5.toolTipText")); // NOI18N
        jButton5.setAlignmentY(0.0F);
        jButton5.setBorderPainted(false);
        jButton5.setContentAreaFilled(false);
        jButton5.setFocusPainted(false);
        jButton5.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton5.setName("jButton5"); // NOI18N
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        // jButton6 toggles the touchscreen lock flag; it is enabled by the listener based on the
        // device option bit 2.
        jButton6.setIcon(resourceMap.getIcon("jButton6.icon")); // NOI18N
        jButton6.setToolTipText(resourceMap.getString("jButton6.toolTipText")); // NOI18N
        jButton6.setAlignmentY(0.0F);
        jButton6.setBorderPainted(false);
        jButton6.setContentAreaFilled(false);
        jButton6.setFocusPainted(false);
        jButton6.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton6.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jButton6.setName("jButton6"); // NOI18N
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });

        // The six buttons sit in one row, 20 pixels wide each, followed by the status label.
        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(1, 1, 1)
                .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton6, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addContainerGap(271, Short.MAX_VALUE))
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jButton1, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
            .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jButton3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jButton5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jButton4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jButton6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
        );

        // The popup gives the same size, settings and exit actions as the menus; jMenuSettings is
        // also clicked by code when a password is missing.
        jPopupMenu1.setName("jPopupMenu1"); // NOI18N

        jMenuX1.setAction(actionMap.get("setSizeX1")); // NOI18N
        jMenuX1.setName("jMenuX1"); // NOI18N
        jPopupMenu1.add(jMenuX1);

        jMenuX2.setAction(actionMap.get("setSizeX2")); // NOI18N
        jMenuX2.setName("jMenuX2"); // NOI18N
        jPopupMenu1.add(jMenuX2);

        jMenuSettings.setAction(actionMap.get("showSettingBox")); // NOI18N
        jMenuSettings.setName("jMenuSettings"); // NOI18N
        jPopupMenu1.add(jMenuSettings);

        jMenuExit.setAction(actionMap.get("quit")); // NOI18N
        jMenuExit.setText(resourceMap.getString("jMenuExit.text")); // NOI18N
        jMenuExit.setName("jMenuExit"); // NOI18N
        jPopupMenu1.add(jMenuExit);

        // Hands the panel, menu bar and status bar to the framework's frame view.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    /**
     * Opens the connection on the event thread, sends the start command and starts the listener.
     * Without a stored password it opens the settings dialog and does nothing else.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        
        if (sPassword.length() == 0) {
            jLabel1.setText("Enter password");
            jMenuSettings.doClick();
            return;
        }

        // The flags are derived again from the mask, in case iOptions changed after they were last
        // set.
        bTS_Lock = ((iOptions & 1) > 0);
        bInterpolation = ((iOptions & 2) > 0);
        bAutoConnect = ((iOptions & 4) > 0);
        jButton1.setEnabled(false);
        jLabel1.setText("Connecting " + sAddress + ":" + sPort);
        statusPanel.repaint();

        try {
            // The socket is created on the calling thread, so the window does not respond until
            // the connection succeeds or fails.
            echoSocket = new Socket(sAddress, Integer.valueOf(sPort));
            out = new PrintWriter(echoSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
            listener = new ChatListener(echoSocket);

        } catch (UnknownHostException e) {
             System.err.println("Don't know about host: " + sAddress + ":" + sPort + "\r\n");
             jLabel1.setText("Don't know about host: " + sAddress + ":" + sPort);
             jButton1.setEnabled(true);
             return;
        } catch (IOException | NumberFormatException e) {
             jLabel1.setText("Couldn't connect to: " + sAddress + ":" + sPort + "\r\n");
             jButton1.setEnabled(true);
             return;
        }

        jLabel1.setText("Connected : " + sAddress + ":" + sPort);
        getFrame().setTitle(sAddress + ":" + sPort);
        jButton2.setEnabled(true);
        connectMenuItem.setText("Disconnect");
        // Start command with a first field of 4 when locked and 0 otherwise, since (1 << 2) & ~4
        // is 0; for a password pw it sends "C003,4,0,0,pw ," plus checksum and CR LF.
        sCmdBuf = String.format("C003,%d,%d,%d,%s ,", bTS_Lock ? (1 << 2) : (1 << 2) & (~4), 0, 0, sPassword);
        out.printf("%s", addChecksum(sCmdBuf));

        // The listener reads the socket itself, through its own stream.
        listenThread = new Thread(listener);
        listenThread.start();

    }

    // appends the 4-digit hex sum of all characters and CR LF
    private String addChecksum(String s1) {
        // Sums the character codes: "AB" gives 65 + 66 = 131 and the line becomes "AB0083" with CR
        // LF.
        int iChecksum = 0;
        for (int i = 0; i < s1.length(); i++)
        iChecksum += s1.charAt(i);
        s1 += String.format("%04X\r\n", iChecksum);       
        return s1;
       }


    /**
     * Ends the connection: stops the listener, marks the last frame with a semi-transparent
     * overlay, closes the streams and socket, and resets buttons and labels.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        listener.shouldKeepRunning(false); // the socket is closed below: the listener ends without an error
        final Graphics g = canvas1.getGraphics();
        // The overlay is drawn into bufferedImage at 70% opacity, so the last frame stays faintly
        // visible under it and later repaints keep it.
        AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
        g2d.setComposite(alpha);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.drawImage(image_Not_Connected, 0, 0, null);
        if (bInterpolation) {
                 ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                                  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        } else {
                 ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                                                  RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }                            

        // Uses the same interpolation choice as the listener when scaling the marked image onto
        // the canvas.
        g.drawImage(bufferedImage, 0, 0, mainPanel.getWidth(), mainPanel.getHeight(), null);

        // Closing the socket makes the blocked read in the listener throw; because keepRunning is
        // already false, the listener ends without clicking disconnect again.
        out.close();
        try {
             in.close();
             echoSocket.close();
        } catch (IOException e) {
        }

        jLabel1.setText("Connection Closed : " + sAddress + ":" + sPort);
        jButton1.setEnabled(true);
        connectMenuItem.setText("Connect");
        jButton2.setEnabled(false);
        jButton6.setEnabled(false);

        listenThread.interrupt(); // it ends by itself: its flag is cleared and its socket closed above
    }

    /**
     * Sends a left-button press as a touch at device coordinates, unless the device has set option
     * bit 0.
     */
    private void canvas1MousePressed(java.awt.event.MouseEvent evt) {
        // rcvOpt starts at 1, so presses are ignored until a header with bit 0 clear has been
        // received.
        if ((rcvOpt & 1) == 1) return;
        if (!SwingUtilities.isLeftMouseButton(evt)) return;        

        // Integer scaling to the device screen: at a 640x480 panel, a press at (100, 50) becomes
        // (50, 25). The first field is 3 when locked and 1 otherwise.
        canvas1Point = canvas1.getMousePosition();
        // click position scaled back to the 320x240 device screen
        sCmdBuf = String.format("C003,%d,%d,%d,%s ,",
                                bTS_Lock ? ((1 << 0) | (1 << 1)) : (1 << 0), 
                                canvas1Point.x *320/mainPanel.getWidth(),
                                canvas1Point.y * 240/mainPanel.getHeight(),sPassword);
        
        out.printf("%s", addChecksum(sCmdBuf));

        // The wait cursor stays until the next painted frame sets the cursor from the device
        // options.
        canvas1Clicked = true;
        canvas1.setCursor(new Cursor(Cursor.WAIT_CURSOR));

    }

    /**
     * The listener saves the next good frame and then enables the button again.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        captureClicked = true;
        jButton3.setEnabled(false);
    }

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
        setSizeX2();
    }

    /**
     * Right-click opens the popup at the pointer.
     */
    private void canvas1MouseClicked(java.awt.event.MouseEvent evt) {

        if (SwingUtilities.isRightMouseButton(evt)) {
            jPopupMenu1.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
        setSizeX1();
    }
  
    /**
     * Toggles the lock flag and rebuilds iOptions from the three flags; the listener sends the new
     * lock state after the next good frame.
     */
    private void jButton6ActionPerformed(java.awt.event.ActionEvent evt) {

        bTS_Lock = !bTS_Lock;

        // compareTo(false) gives 1 for true and 0 for false: interpolation on, lock off and
        // auto-connect on give 2 + 0 + 4 = 6.
        iOptions = (bInterpolation.compareTo(false) * 2) + (bTS_Lock.compareTo(false)) + (bAutoConnect.compareTo(false) * 4);

        if (!bTS_Lock) {
            jButton6.setIcon(icon_TS_disable);
            jButton6.setToolTipText("Disable SmartVue Touchscreen");
        } else {
            jButton6.setIcon(icon_TS_enable);
            jButton6.setToolTipText("Enable SmartVue Touchscreen");

        }
    }

    /**
     * Enables only the button that changes the size: 320x240 enables 2x, 640x480 enables 1x, and
     * any other size enables both.
     */
    private void mainPanelComponentResized(java.awt.event.ComponentEvent evt) {
        if ((mainPanel.getWidth() == 320) && (mainPanel.getHeight() == 240)) {
            jButton4.setEnabled(true);
            jButton5.setEnabled(false);
        } else if ((mainPanel.getWidth() == 640) && (mainPanel.getHeight() == 480)) {
            jButton4.setEnabled(false);
            jButton5.setEnabled(true);
        } else {
            jButton4.setEnabled(true);
            jButton5.setEnabled(true);
        }
       canvasTimer.start();
    }

    /**
     * Saves to the file given at start-up, not to a file chosen later with Load.
     */
    private void saveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        saveSettings(inFile.getPath());
    }

    private void canvas1AncestorMoved(java.awt.event.HierarchyEvent evt) {
        canvas1.getGraphics().drawImage(bufferedImage, 0, 0, mainPanel.getWidth(), mainPanel.getHeight(), null);
    }

    /**
     * Acts as connect or disconnect depending on which button is enabled, then schedules a
     * repaint.
     */
    private void connectMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        if (jButton1.isEnabled())
        jButton1.doClick();
        else 
        jButton2.doClick();
       canvasTimer.start();        
    }

    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Must have one slot for each busy icon key in the resources.
     */
    private final Icon[] busyIcons = new Icon[15];
    private final Timer autoStartTimer;
    private final Timer canvasTimer;    
    private int busyIconIndex = 0;
    private JDialog aboutBox;
    private ValneDorSettingBox settingBox;
    /**
     * Folder for captured PNG files; it starts as the current directory and changes only when the
     * settings dialog is confirmed.
     */
    private String captureFolder = ".";

    private Point canvas1Point = new Point(0, 0);
    private Boolean canvas1Clicked = false;
    private Boolean captureClicked = false;
    /**
     * Options byte from the last received header; bits 0 and 1 select the cursor, bit 0 blocks
     * touches and bit 2 enables the lock button.
     */
    private Byte rcvOpt = 1;

    /**
     * Paths are resolved relative to this class's package.
     */
    URL url_no_pointer = this.getClass().getResource("resources/no_pointer.gif");
    URL url_Dycor_SmartVue = this.getClass().getResource("resources/Dycor_SmartVue.gif");
    URL url_TS_enable = this.getClass().getResource("resources/TS_enable.png");
    URL url_TS_disable = this.getClass().getResource("resources/TS_disable.png");
    URL url_Not_Connected = this.getClass().getResource("resources/Not_Connected.png");


    Toolkit toolkit = Toolkit.getDefaultToolkit();

    Image image_no_pointer = toolkit.getImage(url_no_pointer);
    Image image_SmartVue = toolkit.getImage(url_Dycor_SmartVue);
    Image image_Not_Connected = toolkit.getImage(url_Not_Connected);
    ImageIcon icon_TS_enable = new ImageIcon(url_TS_enable);
    ImageIcon icon_TS_disable = new ImageIcon(url_TS_disable);



    /**
     * Click point of the no-pointer cursor inside its image.
     */
    Point hotSpot = new Point(8, 0);

    Cursor cursor_no_pointer = toolkit.createCustomCursor(image_no_pointer, hotSpot, "NoPointer");

    /**
     * Defaults used when the settings file cannot be read.
     */
    String sAddress = "192.168.221.100";
    String sPort = "2642";
    String sPassword = "";
    String sCmdBuf = "";
    /**
     * Bit mask saved in the settings file: 1 is lock, 2 is interpolation and 4 is auto-connect.
     */
    int iOptions;
    int iChecksum;
    int i;
    Boolean bInterpolation = false;
    Boolean bTS_Lock = false;
    Boolean bAutoConnect = false;
    File inFile = null;
    /**
     * Frame buffer shared by the listener, which writes pixels, the capture code and every repaint
     * path.
     */
    BufferedImage bufferedImage = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
    
    /**
     * Graphics of bufferedImage, used to draw the "not connected" picture and the disconnect
     * overlay into the frame itself.
     */
    Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
    /**
     * Key cycled over the password by readSettings and saveSettings; changing it makes existing
     * settings files decode to different passwords.
     */
    String sKey = "a51";
    private javax.swing.JMenuItem MenuItemX2;
    private java.awt.Canvas canvas1;
    private javax.swing.JMenuItem connectMenuItem;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenuItem jMenuExit;
    private javax.swing.JMenuItem jMenuSettings;
    private javax.swing.JMenuItem jMenuX1;
    private javax.swing.JMenuItem jMenuX2;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JPanel statusPanel;
    // End of variables declaration

 }
