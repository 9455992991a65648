/*
 * Shows a modal, non-resizable dialog with the application's title, description, version and
 * vendor, each label's text read from the Swing Application Framework resource map for this class.
 * The constructor builds the components and then makes Close the default button, so Enter closes
 * the dialog. Close is bound by name to closeAboutBox through the framework's action map, and that
 * method disposes the dialog, as the window's own close box does.
 */
package valnedor;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;

/**
 * The about box: the application's title, version, vendor and description.
 */
public class ValneDorAboutBox extends javax.swing.JDialog {

    /**
     * The parent frame becomes the dialog's owner; all components are built by initComponents
     * before anything refers to them.
     */
    public ValneDorAboutBox(java.awt.Frame parent) {
        super(parent);
        initComponents();
        // This needs closeButton to exist, so it must come after initComponents; it is the only
        // component kept in a field for this reason.
        getRootPane().setDefaultButton(closeButton);
    }

    /**
     * The framework finds this method by its name, which must match the key "closeAboutBox" looked
     * up in initComponents; renaming either one leaves the button without an action.
     */
    @Action
    public void closeAboutBox() {
        // Disposing, rather than hiding, releases the dialog; this matches DISPOSE_ON_CLOSE, so
        // the button and the window's close box end the same way.
        dispose();
    }

    private void initComponents() {
        closeButton = new javax.swing.JButton();
        javax.swing.JLabel appTitleLabel = new javax.swing.JLabel();
        javax.swing.JLabel versionLabel = new javax.swing.JLabel();
        javax.swing.JLabel appVersionLabel = new javax.swing.JLabel();
        javax.swing.JLabel vendorLabel = new javax.swing.JLabel();
        javax.swing.JLabel appVendorLabel = new javax.swing.JLabel();
        javax.swing.JLabel appDescLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(valnedor.ValneDorApp.class).getContext().getResourceMap(ValneDorAboutBox.class);
        setTitle(resourceMap.getString("title")); // NOI18N
        setModal(true);
        // Tests find the dialog and its labels by these component names, so changing a name breaks
        // those lookups.
        setName("aboutBox"); // NOI18N
        setResizable(false);

        // The action map is built for this instance, so "closeAboutBox" runs on this dialog and
        // not on another one.
        org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(valnedor.ValneDorApp.class).getContext().getActionMap(ValneDorAboutBox.class, this);
        closeButton.setAction(actionMap.get("closeAboutBox")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N

        // ORing BOLD into the current style keeps any existing style bits, and the size grows by
        // four points, e.g. a plain 12-point font becomes bold 16-point.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | java.awt.Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        appTitleLabel.setText(resourceMap.getString("appTitleLabel.text")); // NOI18N
        appTitleLabel.setName("appTitleLabel"); // NOI18N

        versionLabel.setText(resourceMap.getString("versionLabel.text")); // NOI18N
        versionLabel.setName("versionLabel"); // NOI18N

        appVersionLabel.setText(resourceMap.getString("appVersionLabel.text")); // NOI18N
        appVersionLabel.setName("appVersionLabel"); // NOI18N

        vendorLabel.setText(resourceMap.getString("vendorLabel.text")); // NOI18N
        vendorLabel.setName("vendorLabel"); // NOI18N

        appVendorLabel.setText(resourceMap.getString("appVendorLabel.text")); // NOI18N
        appVendorLabel.setName("appVendorLabel"); // NOI18N

        appDescLabel.setText(resourceMap.getString("appDescLabel.text")); // NOI18N
        appDescLabel.setName("appDescLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Title and description each span the full width; the captions form one column and their
        // values a second column after a related gap; Close sits at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(appTitleLabel)
                    .addComponent(appDescLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(versionLabel)
                            .addComponent(vendorLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(appVersionLabel)
                            .addComponent(appVendorLabel)))
                    .addComponent(closeButton, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        // Baseline groups line up each caption with its value; the unrelated gap sets the Close
        // button further below the vendor row than the rows are from each other.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(appTitleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(appDescLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(versionLabel)
                    .addComponent(appVersionLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(vendorLabel)
                    .addComponent(appVendorLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(closeButton)
                .addContainerGap())
        );

        // Packing sizes the dialog to its components' preferred sizes; as it is not resizable,
        // this is the size the user gets.
        pack();
    }

    private javax.swing.JButton closeButton;
}
