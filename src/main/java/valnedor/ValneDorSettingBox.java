/*
 * Collects the connection settings: address, port, password, capture folder and three check boxes
 * packed into an option bit mask. A caller fills it through the setters, shows it, and once it is
 * hidden reads bOk and the getters. ok and cancel only set bOk and hide the dialog without
 * disposing it, so one instance can be shown again with its field contents kept. Closing the
 * window goes through cancel, so bOk is true only after OK. Text passes through unchecked: a port
 * of "26x" comes back as "26x".
 */
package valnedor;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;

/**
 * The settings dialog: address, port, password, options and capture folder.
 * Options bits: 1 touchscreen lock, 2 interpolation, 4 auto connect.
 */
public class ValneDorSettingBox extends javax.swing.JDialog {

    // true when the dialog was closed with OK
    public boolean bOk = false;

    /**
     * Whether the dialog blocks its caller is left to the modal argument; the default button can
     * be set only once initComponents has created okButton.
     */
    public ValneDorSettingBox(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        getRootPane().setDefaultButton(okButton);
    }

    public void setAddress(String sAddress) {
        addressField.setText(sAddress);
    }

    public String getAddress() {
        return addressField.getText();
    }

    /**
     * The port is kept as text both ways; parsing it is left to the caller.
     */
    public void setPort(String sPort) {
        portField.setText(sPort);
    }

    public String getPort() {
        return portField.getText();
    }

    public void setPassword(String sPassword) {
        passwordField.setText(sPassword);
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    /**
     * Each bit is tested on its own: 5 (1 + 4) checks lock and auto connect and clears
     * interpolation. Bits above 4 are ignored, so 8 shows all three boxes cleared.
     */
    public void setOptions(int iOptions) {
        lockCheckBox.setSelected((iOptions & 1) > 0);
        interpolationCheckBox.setSelected((iOptions & 2) > 0);
        autoConnectCheckBox.setSelected((iOptions & 4) > 0);
    }

    /**
     * The three values are distinct powers of two, so adding them equals ORing them, and
     * setOptions followed by getOptions returns any value from 0 to 7 unchanged.
     */
    public int getOptions() {
        return (lockCheckBox.isSelected() ? 1 : 0) + (interpolationCheckBox.isSelected() ? 2 : 0)
                + (autoConnectCheckBox.isSelected() ? 4 : 0);
    }

    /**
     * The folder has a getter but no setter; the field starts with the resource text set in
     * initComponents and keeps whatever the user types.
     */
    public String getPath() {
        return pathField.getText();
    }

    @Action
    public void ok() {
        // bOk is set before hiding because, when the dialog is shown modally, the caller's
        // setVisible(true) returns at this hide and reads bOk right away.
        bOk = true;
        // Hiding, not disposing, keeps the components and their values for the next showing.
        setVisible(false);
    }

    @Action
    public void cancel() {
        // Only the flag changes; the fields keep what the user typed until the caller resets them
        // through the setters.
        bOk = false;
        setVisible(false);
    }

    private void initComponents() {
        javax.swing.JLabel addressLabel = new javax.swing.JLabel();
        javax.swing.JLabel portLabel = new javax.swing.JLabel();
        javax.swing.JLabel passwordLabel = new javax.swing.JLabel();
        javax.swing.JLabel pathLabel = new javax.swing.JLabel();
        addressField = new javax.swing.JTextField();
        portField = new javax.swing.JTextField();
        passwordField = new javax.swing.JPasswordField();
        pathField = new javax.swing.JTextField();
        lockCheckBox = new javax.swing.JCheckBox();
        interpolationCheckBox = new javax.swing.JCheckBox();
        autoConnectCheckBox = new javax.swing.JCheckBox();
        okButton = new javax.swing.JButton();
        javax.swing.JButton cancelButton = new javax.swing.JButton();

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(valnedor.ValneDorApp.class).getContext().getResourceMap(ValneDorSettingBox.class);
        setTitle(resourceMap.getString("title")); // NOI18N
        // Tests find the dialog and its fields and buttons by these component names.
        setName("settingBox"); // NOI18N
        setResizable(false);
        // A JDialog hides itself on close by default; routing the close through cancel also clears
        // bOk, so closing the window counts as Cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                cancel();
            }
        });

        addressLabel.setText(resourceMap.getString("addressLabel.text")); // NOI18N
        addressLabel.setName("addressLabel"); // NOI18N
        portLabel.setText(resourceMap.getString("portLabel.text")); // NOI18N
        portLabel.setName("portLabel"); // NOI18N
        passwordLabel.setText(resourceMap.getString("passwordLabel.text")); // NOI18N
        passwordLabel.setName("passwordLabel"); // NOI18N
        pathLabel.setText(resourceMap.getString("pathLabel.text")); // NOI18N
        pathLabel.setName("pathLabel"); // NOI18N

        addressField.setName("addressField"); // NOI18N
        portField.setName("portField"); // NOI18N
        passwordField.setName("passwordField"); // NOI18N
        // This is the only field with starting text; the address, port and password fields stay
        // empty until the setters fill them.
        pathField.setText(resourceMap.getString("pathField.text")); // NOI18N
        pathField.setName("pathField"); // NOI18N

        lockCheckBox.setText(resourceMap.getString("lockCheckBox.text")); // NOI18N
        lockCheckBox.setName("lockCheckBox"); // NOI18N
        interpolationCheckBox.setText(resourceMap.getString("interpolationCheckBox.text")); // NOI18N
        interpolationCheckBox.setName("interpolationCheckBox"); // NOI18N
        autoConnectCheckBox.setText(resourceMap.getString("autoConnectCheckBox.text")); // NOI18N
        autoConnectCheckBox.setName("autoConnectCheckBox"); // NOI18N

        // The keys "ok" and "cancel" must match the @Action method names; the map is built for
        // this instance, so the buttons act on this dialog.
        org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(valnedor.ValneDorApp.class).getContext().getActionMap(ValneDorSettingBox.class, this);
        okButton.setAction(actionMap.get("ok")); // NOI18N
        okButton.setName("okButton"); // NOI18N
        cancelButton.setAction(actionMap.get("cancel")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Captions form one column and the fields a second one; the address field prefers 200
        // pixels and may stretch, and the other fields share that column's width. The OK and
        // Cancel pair sits at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(addressLabel)
                            .addComponent(portLabel)
                            .addComponent(passwordLabel)
                            .addComponent(pathLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(addressField, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                            .addComponent(portField)
                            .addComponent(passwordField)
                            .addComponent(pathField)))
                    .addComponent(lockCheckBox)
                    .addComponent(interpolationCheckBox)
                    .addComponent(autoConnectCheckBox)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        // Linking the two buttons gives them the same size on both axes, the larger of their
        // preferred sizes.
        layout.linkSize(okButton, cancelButton);
        // Each caption is baseline-aligned with its field; the check boxes stack without gaps
        // between them, with unrelated gaps before and after them.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addressLabel)
                    .addComponent(addressField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(portLabel)
                    .addComponent(portField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passwordField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pathLabel)
                    .addComponent(pathField))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lockCheckBox)
                .addComponent(interpolationCheckBox)
                .addComponent(autoConnectCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // Packing sets the final size to the preferred layout, since the dialog is not resizable.
        pack();
    }

    private javax.swing.JTextField addressField;
    private javax.swing.JTextField portField;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JTextField pathField;
    private javax.swing.JCheckBox lockCheckBox;
    private javax.swing.JCheckBox interpolationCheckBox;
    private javax.swing.JCheckBox autoConnectCheckBox;
    /**
     * okButton is kept in a field so the constructor can make it the default button; Cancel stays
     * a local because nothing else refers to it.
     */
    private javax.swing.JButton okButton;
}
