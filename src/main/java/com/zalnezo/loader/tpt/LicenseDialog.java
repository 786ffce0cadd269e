/*
 * Shows a modal Swing dialog in which the user picks one of four license kinds, fills in that
 * kind's settings, and gets back the edited LicenseData, or null on cancel. showDialog loads the
 * stored properties, builds the dialog and blocks in setVisible until okAction or cancelAction
 * hides it. The four type buttons share one combo-box model, and its selected item drives
 * selectLicenseType, which flips a CardLayout to the matching settings card. On OK, updateData
 * copies every field into the shared LicenseData, hashing a newly typed password, and then the
 * data is saved. A timer polls the dongle serial number once per second, refreshes its label, and
 * confirms the dialog itself when a dongle appears while the dongle card is selected.
 */
package com.zalnezo.loader.tpt;

import de.matrixlock.Matrix;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import lombok.SneakyThrows;

/**
 * Each instance is used for one showing. The timer is cancelled when the dialog is hidden and is
 * never restarted, so showDialog builds a new dialog on every call.
 */
class LicenseDialog extends JDialog {

    static {
        // Runs once when the class loads, so the native dongle library is in place before
        // getDongleNumber or the timer make any Matrix call.
        DongleLicenseCheck.loadMatrixDll();
    }

    /**
     * Mask put into the password field when a stored hash exists. updateData compares the field
     * text with it, so the stored hash is kept instead of hashing the mask text.
     */
    private static final String PASSWD_DUMMY = "*********";

    /**
     * Filter for the chooser in addLicenseAction; the .lic filter below serves the browse button
     * on the license-file card.
     */
    private static FileFilter keyFilter = new FileNameExtensionFilter("License files (*.key)", "key");

    private static FileFilter licFilter = new FileNameExtensionFilter("License files (*.lic)", "lic");

    private final static ImageIcon ICON_DONGLE = new ImageIcon(LicenseDialog.class.getResource("dongle.png"));
    private final static ImageIcon ICON_FLEXLM_SERVER = new ImageIcon(LicenseDialog.class.getResource("flexlm_server.png"));
    private final static ImageIcon ICON_FLEXLM_FILE = new ImageIcon(LicenseDialog.class.getResource("flexlm_file.png"));
    private final static ImageIcon ICON_ZALNEZO = new ImageIcon(LicenseDialog.class.getResource("zalnezo.png"));

    /**
     * Also restored by setDongleLabelText whenever the serial number read is zero or negative.
     */
    private static final String NO_DONGLE_FOUND = "<html><b>Dongle:</b> &nbsp; no dongle detected</html>";

    /**
     * The listener holds no state, so one shared instance is attached to every text field.
     */
    private static final FocusListener SELECTALL_WHEN_FOCUSGAINED = new SelectAllWhenFocusGainedListener();

    /**
     * Static, so it carries across dialog instances: the next dialog opens where the last one was
     * closed, by either OK or Cancel.
     */
    static Point lastLocation = null;

    /**
     * Holds the four type buttons. Its selected item is the current license type, and a change to
     * it re-runs selectLicenseType.
     */
    private DefaultComboBoxModel<LicenseTypeButton> model = new DefaultComboBoxModel<>();
    
    /**
     * Mutated in place by updateData. cancelAction sets it to null, which is what showDialog then
     * returns.
     */
    private LicenseData data;

    private LicenseTypeButton btnDongle;
    
    private LicenseTypeButton btnFlexLmFile;

    private LicenseTypeButton btnFlexLmServer;
    
    private LicenseTypeButton btnZalnezoServer;

    private JTextField flexLmServerField;

    private JTextField flexLmFileField;

    private JTextField ptServerField;
    
    private JTextField ptPortField;
    
    private JTextField ptUserField;
    
    private JTextField ptPasswdField;

    private JTextField ptProxyServerField;
    
    private JTextField ptProxyPortField;

    private JComboBox<String> proxyTypeCombo;

    private JLabel dongleLabel;

    private JButton addLicenseFileButton;

    private CardLayout cards;

    private JPanel cardPanel;

    /**
     * Started at the end of the constructor and cancelled in setVisible(false).
     */
    private Timer dongleUpdateTimer;

    /**
     * Starts true, so a dongle already plugged in when the dialog opens does not confirm it. Only
     * a tick that reads no dongle sets it false, and the next tick that reads one sets it true and
     * may call okAction: true, unplug gives false, replug gives true plus OK.
     */
    boolean hadLicenseAtLastCheck = true;

    /**
     * Blank or null title and message are neither printed nor shown. The constructor makes the
     * dialog modal, so setVisible returns only after OK or Cancel; the result is the saved data or
     * null.
     */
    public static LicenseData showDialog(final Component parent, final String title, final String message) {
        LicenseData licenseData = LicenseData.readProperties();

        // No stored properties: start from a default LicenseData so every later field access has
        // an object.
        if(licenseData == null) {
            licenseData = new LicenseData();
        }

        if((title != null) && (title.trim().length() > 0)) {
            System.out.println(title);
        }

        if((message != null) && (message.trim().length() > 0)) {
            System.out.println(message);
        }

        final LicenseDialog dialog = new LicenseDialog(parent, title, message, licenseData);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

        return dialog.getData();
    }

    public LicenseDialog(final Component parent, final String title, final String message,
            final LicenseData licenseData) {
        setIconImage(ProductInfos.TPT_ICON.getImage());
        setTitle(ProductInfos.PRODUCT_NAME + " License Setup");
        data = licenseData;

        btnDongle = new LicenseTypeButton(LicenseType.Dongle, "Dongle<br>&nbsp;", ICON_DONGLE,
                "Hardware dongle with<br/>*.key license key file", model);
        btnFlexLmFile = new LicenseTypeButton(LicenseType.FlexLmFile, "License File<br/>&nbsp;", ICON_FLEXLM_FILE,
                "License configured in<br/>*.lic file", model);
        btnFlexLmServer = new LicenseTypeButton(LicenseType.FlexLm, "Network License<br/>Server", ICON_FLEXLM_SERVER,
                "FlexLm server<br/>manual address", model);
        btnZalnezoServer = new LicenseTypeButton(LicenseType.ZalneZoLicenseServer, "ZalneZo License<br/>Server", ICON_ZALNEZO,
                "License Server hosted<br/> at ZalneZo", model);

        model.addElement(btnDongle);
        model.addElement(btnFlexLmFile);
        model.addElement(btnFlexLmServer);
        model.addElement(btnZalnezoServer);

        // DefaultComboBoxModel fires contentsChanged when its selected item changes.
        // selectLicenseType selects the same button again, which fires nothing, so the callback
        // does not loop.
        model.addListDataListener(new ListDataAdapter() {

            @Override
            public void contentsChanged(final ListDataEvent e) {
                selectLicenseType(getSelectedButton());
            }

        });

        // Sends the window's close button through cancelAction, so closing returns null, records
        // the location and stops the timer.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(final WindowEvent e) {
                cancelAction();
            }

        });

        final Container container = getContentPane();
        // A JDialog's default content pane is a JPanel, so the cast holds unless the pane is
        // replaced.
        assert container instanceof JComponent;
        final JComponent content = (JComponent) container;

        content.setBackground(UIManager.getColor("TextField.background"));
        content.setOpaque(true);
        content.setBorder(BorderFactory.createEmptyBorder());
        content.setLayout(new GridBagLayout());

        // One constraints object serves every row. Each section bumps gridy and adjusts fill and
        // anchor before adding.
        final GridBagConstraints c = new GridBagConstraints(0, // gridx
                0, // gridy
                1, // gridwidth
                1, // gridheight
                1.0d, // weightx
                1.0d, // weighty
                GridBagConstraints.LINE_START, // anchor
                GridBagConstraints.HORIZONTAL, // fill
                new Insets(0, 0, 0, 0), // insets
                0, 0); // ipadx, ipady
        final JPanel titlePanel = buildHeaderPanel(title);
        c.gridy = 0;
        content.add(titlePanel, c);

        // Width 500 becomes the table width in toAutoWrappedHTMLText, so a long message wraps at
        // that width instead of widening the dialog.
        if((message != null) && (message.trim().length() > 0)) {
            final int width = 500;

            final JLabel messageLabel = new JLabel();
            messageLabel.setText(toAutoWrappedHTMLText(message, width));
            messageLabel.setForeground(new Color(0xAE2224));
            messageLabel.setFont(messageLabel.getFont().deriveFont(9f));
            messageLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0),
                    BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, new Color(0xAE2224)),
                            BorderFactory.createEmptyBorder(5, 10, 5, 10))));
            messageLabel.setBackground(new Color(0xF9F4F4));
            messageLabel.setOpaque(true);

            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.LINE_START;
            content.add(messageLabel, c);
        }

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;

        final JPanel licenseTypePanel = new JPanel();
        licenseTypePanel.setOpaque(false);
        licenseTypePanel.setAlignmentX(0.5f);
        licenseTypePanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));

        final BoxLayout layout = new BoxLayout(licenseTypePanel, BoxLayout.X_AXIS);
        licenseTypePanel.add(Box.createHorizontalStrut(10));
        licenseTypePanel.add(btnDongle, layout);
        licenseTypePanel.add(Box.createHorizontalStrut(5));
        licenseTypePanel.add(btnFlexLmFile, layout);
        licenseTypePanel.add(Box.createHorizontalStrut(5));
        licenseTypePanel.add(btnFlexLmServer, layout);
        licenseTypePanel.add(Box.createHorizontalStrut(5));
        licenseTypePanel.add(btnZalnezoServer, layout);
        licenseTypePanel.add(Box.createHorizontalStrut(10));
        content.add(licenseTypePanel, c);

        // Cards are keyed by the enum constant's name(), so selectLicenseType can show a card
        // straight from a button's type.
        cards = new CardLayout();
        cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(20, 25, 10, 25));

        final JPanel donglePanel = buildDonglePanel();
        final JPanel flexLmFilePanel = buildFlexLmFilePanel();
        final JPanel flexLmServerPanel = buildFlexLmServerPanel();
        final JPanel zalnezoServerPanel = buildZalnezoServerPanel();
        final JPanel emptyPanel = new JPanel();

        // Added first, so CardLayout shows this blank card until a named one is selected.
        cardPanel.add(emptyPanel, null);
        cardPanel.add(donglePanel, btnDongle.getType().name());
        cardPanel.add(flexLmFilePanel, btnFlexLmFile.getType().name());
        cardPanel.add(flexLmServerPanel, btnFlexLmServer.getType().name());
        cardPanel.add(zalnezoServerPanel, btnZalnezoServer.getType().name());

        cardPanel.setOpaque(false);
        // Every card here is a JPanel. Making them transparent lets the content pane's text-field
        // background show through.
        for(final Component comp : cardPanel.getComponents()) {
            ((JComponent) comp).setOpaque(false);
        }

        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.LINE_START;
        content.add(cardPanel, c);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;

        final JComponent southPanel = new JPanel();
        southPanel.setOpaque(false);
        southPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
        content.add(southPanel, c);

        final JButton okButton = new JButton("Ok");
        okButton.setDefaultCapable(true);
        okButton.addActionListener(e -> {
            okAction();
        });
        southPanel.add(okButton, c);

        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> {
            cancelAction();
        });
        southPanel.add(cancelButton, c);

        // pack runs first so setLocationRelativeTo centres on the final size. setModal must come
        // before setVisible for showDialog to block.
        pack();
        setModal(true);
        setResizable(false);

        if(lastLocation != null) {
            setLocation(lastLocation);
        } else {
            setLocationRelativeTo(parent);
        }

        // Shows the card for the stored type. licenseType2Button throws for a constant it does not
        // map.
        selectLicenseType(licenseType2Button(licenseData.licenseType));

        // When the stored address equals this fixed host name, the network-server field shows a
        // port@server placeholder instead. The hosted-server field below still gets the raw value.
        String serverAdress = licenseData.serverAddress;
        if("license-server.example".equals(licenseData.serverAddress))
            serverAdress = "<portname>@<servername>";
        flexLmServerField.setText(serverAdress);
        flexLmFileField.setText(licenseData.flexLmFile);
        ptServerField.setText(licenseData.serverAddress);
        
        // Zero or negative ports show as empty; textFieldToInt maps empty text back to 0, so the
        // value survives a round trip.
        if(licenseData.serverPort > 0)
            ptPortField.setText(Integer.toString(licenseData.serverPort));
        else 
            ptPortField.setText("");
        
        ptProxyServerField.setText(licenseData.proxyAddress);
        
        if(licenseData.proxyPort > 0)
            ptProxyPortField.setText(Integer.toString(licenseData.proxyPort));
        else 
            ptProxyPortField.setText("");
        
        // Registered before the stored proxy type is selected, so that selection also enables or
        // disables the proxy fields.
        proxyTypeCombo.addItemListener(e -> {
            updateProxyServerEnabledState();
        });
        
        // A non-editable JComboBox ignores setSelectedItem for a value not in its list, so an
        // unknown stored type leaves "<None>" selected.
        if (licenseData.proxyType != null) {
            proxyTypeCombo.setSelectedItem(licenseData.proxyType);
        } else {
            proxyTypeCombo.setSelectedItem("<None>");
        }
        
        ptUserField.setText(licenseData.userName);

        // Only the hash is stored, so the real password can never be shown. A non-empty hash is
        // represented by the mask.
        if(licenseData.passWd.length>0)
            ptPasswdField.setText(PASSWD_DUMMY);
        else 
            ptPasswdField.setText("");
        
        updateProxyServerEnabledState();
        // Filled before the timer starts, so the label is correct even before the first tick.
        setDongleLabelText(getDongleNumber());

        dongleUpdateTimer = new Timer("Dongle update");
        // First tick at once, then every 1000 ms on the timer's own background thread.
        dongleUpdateTimer.schedule(new UpdateDongleStatusThread(), 0l, 1000l);
        
        // Making OK the root pane's default button lets Enter confirm the dialog.
        okButton.requestFocusInWindow();
        content.getRootPane().setDefaultButton(okButton);
    }

    /**
     * Maps the stored enum to its button. The default branch throws for any constant not listed.
     */
    private LicenseTypeButton licenseType2Button(LicenseType type) {
        switch(type) {
            case Dongle:
                return btnDongle;
            case FlexLm:
                return btnFlexLmServer;
            case FlexLmFile:
                return btnFlexLmFile;
            case ZalneZoLicenseServer:
                return btnZalnezoServer;
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    private JPanel buildHeaderPanel(final String title) {
        final JPanel titlePanel = new JPanel();
        titlePanel.setOpaque(true);
        titlePanel.setLayout(new BorderLayout());
        titlePanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 5));

        final JLabel tptLogoLabel = new JLabel(ProductInfos.TPT_LOGO);
        final JPanel titleTextPanel = new JPanel(new BorderLayout());
        titleTextPanel.setOpaque(false);
        titleTextPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 15, 20));

        final JLabel welcomeLabel = new JLabel(title);
        welcomeLabel.setForeground(new Color(0x236BB2));
        welcomeLabel.setFont(welcomeLabel.getFont().deriveFont(21f));
        welcomeLabel.setBorder(null);
        welcomeLabel.setOpaque(false);

        final JLabel introLabel = new JLabel("<html><p style='width:405px'>TPT requires a license to run. There are several types of "
                + "licenses available for TPT. Please select and configure your license type.</p></html>");
        introLabel.setForeground(UIManager.getColor("textInactiveText"));
        introLabel.setFont(welcomeLabel.getFont().deriveFont(12f));

        titleTextPanel.add(welcomeLabel, BorderLayout.NORTH);
        titleTextPanel.add(introLabel, BorderLayout.SOUTH);

        titlePanel.add(tptLogoLabel, BorderLayout.CENTER);
        titlePanel.add(titleTextPanel, BorderLayout.SOUTH);
        return titlePanel;
    }  
    
    /**
     * Like the other build methods, this assigns the text-field fields. It must therefore run
     * before the constructor fills them and before updateData reads them.
     */
    private JPanel buildZalnezoServerPanel() {
        JLabel introLabel = new JLabel("<html>Specify connection to the <b>ZalneZo</b> hosted license server.</html>");
        introLabel.setForeground(UIManager.getColor("textInactiveText"));
        introLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
        
        ptServerField = new JTextField(32);
        ptServerField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);
        ptPortField = new JTextField(5);
        ptPortField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);
        ptUserField = new JTextField(15);
        ptUserField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);
        ptPasswdField = new JTextField(15);
        ptPasswdField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);
        ptProxyServerField = new JTextField(15);
        ptProxyServerField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);
        ptProxyPortField = new JTextField(5);
        ptProxyPortField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);

        // Two sentinel strings plus the names of Proxy.Type.HTTP and SOCKS. The chosen string goes
        // verbatim into data.proxyType.
        proxyTypeCombo = new JComboBox<String>(new String[] {"<None>", "Use system proxy", Proxy.Type.HTTP.toString(), Proxy.Type.SOCKS.toString()});
        proxyTypeCombo.setToolTipText(new StringBuilder("If you select \"Use system proxy\" ").append(ProductInfos.PRODUCT_NAME).append(" will try to get the proxy settings from Windows.").toString());
        // Only the displayed text changes. The model keeps the sentinel strings that
        // updateProxyServerEnabledState and updateData compare and store.
        proxyTypeCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                if("<None>".equals(value)) {
                    value = "No proxy";
                } else if("Use system proxy".equals(value)) {
                    value = "System proxy";
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
            
        });

        // Four columns: label, field, label, field. The single-field rows let their field span the
        // last three columns.
        final JPanel panel = new JPanel(new GridBagLayout());
        final float compWeight = 1f;
        GridBagConstraints c = new GridBagConstraints(0, // gridx
                0, // gridy
                1, // gridwidth
                1, // gridheight
                compWeight, // weightx
                compWeight, // weighty
                GridBagConstraints.LINE_START, // anchor
                GridBagConstraints.HORIZONTAL, // fill
                new Insets(0, 5, 5, 2), // insets
                1, 1); // ipadx, ipady

        // The intro spans two columns, but each following row resets gridwidth before adding.
        c.gridwidth = 2;
        panel.add(introLabel, c);


        c.gridy++;
        
        c.gridwidth = 1;
        // addLabel puts the label at gridx 0 and advances to 1. The server field lands at 1, the
        // port label at 2 and the port field at 3.
        addLabel("Server address:", c, panel);
        panel.add(ptServerField, c);
        
        c.gridx++;
        addLabel("Port:", c, panel);

        // With weight 0 the port field keeps its 5-column width, and extra width goes to the
        // server field.
        c.weightx = 0;
        panel.add(ptPortField, c);

        c.weightx = compWeight;
        nextLine(c);

        addLabel("User name:", c, panel);

        c.gridwidth = 3;
        panel.add(ptUserField, c);

        c.gridwidth = 1;
        nextLine(c);
        addLabel("Password:", c, panel);

        c.gridwidth = 3;
        panel.add(ptPasswdField, c);

        c.gridwidth = 1;
        nextLine(c);
        
        // The Insets object is mutated in place. GridBagLayout copies constraints on add, so
        // earlier components keep their insets. Top 10 sets the proxy block apart, and it is reset
        // to 0 for the next row.
        c.insets.top = 10;
        c.insets.left = 5;
        addLabel("Proxy:", c, panel);

        c.insets.left = 5;
        c.gridwidth = 3;
        panel.add(proxyTypeCombo, c);

        c.gridwidth = 1;
        nextLine(c);
        c.insets.top = 0;
        // Left inset 20 indents the proxy address row under the proxy choice; it goes back to 5
        // for the field itself.
        c.insets.left = 20;
        addLabel("Proxy address:", c, panel);

        c.insets.left = 5;
        panel.add(ptProxyServerField, c);

        c.gridx++;
        addLabel("Port:", c, panel);

        c.weightx = 0;
        panel.add(ptProxyPortField, c);

        c.weightx = compWeight;
        
        return panel;
    }
    
    private JPanel buildDonglePanel() {
        JLabel introLabel = new JLabel("<html>Connect the <b>TPT dongle</b> to your computer and select the license <b>key file</b> (*.key) to be imported.</html>");
        introLabel.setForeground(UIManager.getColor("textInactiveText"));
        introLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

        dongleLabel = new JLabel(NO_DONGLE_FOUND);

        addLicenseFileButton = new JButton("Import License Key File ...");
        addLicenseFileButton.setPreferredSize(new Dimension(180, 24));
        addLicenseFileButton.addActionListener(e -> addLicenseAction());

        final JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints(0, // gridx 
                0, // gridy 
                1, // gridwidth 
                1, // gridheight 
                1.0f, // weightx 
                0, // weighty 
                GridBagConstraints.NORTHWEST, // anchor 
                GridBagConstraints.NONE, // fill 
                new Insets(0, 0, 0, 0), 
                0, 0);
        c.gridwidth=2;
        panel.add(introLabel, c);

        c.gridwidth=1;
        // Giving the second row all vertical weight keeps the intro at the top and pushes spare
        // height below the label and button.
        c.weighty = 1;
        c.gridy ++;
        panel.add(dongleLabel, c);

        c.gridx ++;
        panel.add(addLicenseFileButton, c);
        
        return panel;
    }

    /**
     * The text field takes all extra width. A 5-pixel strut separates it from the fixed-size
     * browse button.
     */
    private JPanel buildFlexLmFilePanel() {
        JLabel introLabel = new JLabel("<html>Specify the location of your <b>license file</b> (*.lic)." + "<br/>"
                + " Do <b>not</b> remove this license file afterwards. " + ProductInfos.PRODUCT_NAME
                + " will always load the license file from this location.</html>");
        introLabel.setForeground(UIManager.getColor("textInactiveText"));
        introLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

        final JLabel urlLabel = new JLabel("License file:");
        urlLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 5));

        flexLmFileField = new JTextField(35);
        flexLmFileField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);
        final JButton browseButton = new JButton("...");
        browseButton.setPreferredSize(new Dimension(40, 21));
        browseButton.addActionListener(e -> {
            final JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Select License File");
            chooser.setFileFilter(licFilter);
            // Opens relative to this dialog. Cancel or a null file leaves the field unchanged.
            final int result = chooser.showOpenDialog(LicenseDialog.this);

            if(result == JFileChooser.APPROVE_OPTION) {
                final File licenseFile = chooser.getSelectedFile();

                if(licenseFile != null) {
                    flexLmFileField.setText(licenseFile.getAbsolutePath());
                }
            }

        });

        final JPanel panel = new JPanel(new GridBagLayout());
        final float compWeight = 1f;
        GridBagConstraints c = new GridBagConstraints(0, // gridx
                0, // gridy
                1, // gridwidth
                1, // gridheight
                0f, // weightx
                0f, // weighty
                GridBagConstraints.NORTHWEST, // anchor
                GridBagConstraints.NONE, // fill
                new Insets(0, 0, 0, 0), // insets
                0, 0); // ipadx, ipady

        c.gridwidth = 3;

        panel.add(introLabel, c);

        c.gridwidth = 1;
        c.gridy ++;
        c.weighty = compWeight;
        panel.add(urlLabel, c);
        c.gridx++;
        c.weightx = compWeight;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(flexLmFileField, c);
        c.gridx++;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        panel.add(Box.createHorizontalStrut(5), c);

        c.gridx++;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        panel.add(browseButton, c);
        
        return panel;
    }

    /**
     * One label and one stretching field. Its text feeds data.serverAddress in updateData.
     */
    private JPanel buildFlexLmServerPanel() {
        JLabel introLabel = new JLabel("<html>Specify the <b>path</b> to the <b>FlexLm license</b> server(s) or license file(s).<br/>"
                + "Ask your administrator if you need this license type but do not know the settings.</html>");
        introLabel.setForeground(UIManager.getColor("textInactiveText"));
        introLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

        final JLabel urlLabel = new JLabel("Server address:");
        urlLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 5));
        
        flexLmServerField = new JTextField(35);
        flexLmServerField.addFocusListener(SELECTALL_WHEN_FOCUSGAINED);
        final JPanel panel = new JPanel(new GridBagLayout());
        final float compWeight = 1f;
        GridBagConstraints c = new GridBagConstraints(0, // gridx
                0, // gridy
                1, // gridwidth
                1, // gridheight
                0f, // weightx
                0f, // weighty
                GridBagConstraints.NORTHWEST, // anchor
                GridBagConstraints.NONE, // fill
                new Insets(0, 0, 0, 0), // insets
                0, 0); // ipadx, ipady

        c.gridwidth = 3;

        panel.add(introLabel, c);

        c.gridwidth = 1;
        c.gridy ++;
        c.weighty = compWeight;
        c.ipadx = 5;
        panel.add(urlLabel, c);
        c.gridx++;
        c.weightx = compWeight;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(flexLmServerField, c);
        
        return panel;
    }

    /**
     * Both okAction and cancelAction hide the dialog through here, so polling stops whichever way
     * it closes.
     */
    @Override
    public void setVisible(final boolean b) {
        super.setVisible(b);
        if(!b) {
            dongleUpdateTimer.cancel();
        }
    }

    public LicenseData getData() {
        return data;
    }

    /**
     * serverAddress first takes the network-server field, falling back to the hosted-server field
     * when that is blank. The two server types then overwrite it with their own field. Example:
     * dongle selected, network field blank, hosted field "host" gives "host".
     */
    void updateData() {
        LicenseTypeButton button = getSelectedButton();

        data.serverAddress = getNullForEmptyString(flexLmServerField.getText());
        if (data.serverAddress==null)
            data.serverAddress = getNullForEmptyString(ptServerField.getText());
        
        if (button == btnDongle) {
            data.licenseType = LicenseType.Dongle;
        } else if (button == btnFlexLmServer) {
            data.licenseType = LicenseType.FlexLm;
            data.serverAddress = getNullForEmptyString(flexLmServerField.getText());
        } else if (button == btnFlexLmFile) {
            data.licenseType = LicenseType.FlexLmFile;
        } else if (button == btnZalnezoServer) {
            data.licenseType = LicenseType.ZalneZoLicenseServer;
            data.serverAddress = getNullForEmptyString(ptServerField.getText());
        }
        
        data.flexLmFile = getNullForEmptyString(flexLmFileField.getText());
        
        data.serverPort = textFieldToInt(ptPortField);
        data.userName = getNullForEmptyString(ptUserField.getText());
        // A typed password is hashed with the checker's charset. Text equal to the mask keeps the
        // stored hash. Clearing the field yields an empty array, which the constructor reads as no
        // password.
        String passWd = ptPasswdField.getText();
        if(passWd == null)
            passWd = "";
        if(PASSWD_DUMMY.equals(passWd)) {
            data.passWd = data.passWd;
        } else {
            data.passWd = toMD5Byte(passWd.getBytes(ZalnezoLicServerLicenseCheck.charset));
        }
        data.proxyAddress = getNullForEmptyString(ptProxyServerField.getText());
        data.proxyPort = textFieldToInt(ptProxyPortField);
        // Stores the raw combo value, including the sentinel strings for no proxy and system
        // proxy.
        data.proxyType = (String) proxyTypeCombo.getSelectedItem();
    }

    /**
     * Location is read while the dialog is still showing, since getLocationOnScreen needs a
     * visible component.
     */
    void cancelAction() {
        data = null;
        lastLocation = getLocationOnScreen();
        setVisible(false);
    }

    /**
     * updateData must run before saveProperties, or the stored file would lack the user's edits.
     */
    void okAction() {
        updateData();
        getData().saveProperties();
        lastLocation = getLocationOnScreen();
        setVisible(false);
    }
    
    /**
     * Empty input returns an empty array rather than the 16-byte digest of nothing. That keeps an
     * empty password distinguishable by length 0. Bytes are fed one at a time, which yields the
     * same digest as one update call.
     */
    public static byte[] toMD5Byte(byte[] t) {
        try {
            if(t.length == 0) {
                return new byte[0];
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            for (byte d :t)
                messageDigest.update(d);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            assert false;
        }
        return t;
    }
    
    /**
     * Trims the text. Null stays null, all-blank text becomes null, and "  a " becomes "a".
     */
    private static String getNullForEmptyString(final String old) {
        if(old == null) {
            return old;
        }
        final String s = old.trim();
        if(s.length() == 0) {
            return null;
        }
        return s;
    }
    
    /**
     * The text is not trimmed, so " 80", empty or non-numeric text all give 0. A negative number
     * is returned as parsed.
     */
    private static int textFieldToInt(final JTextField field) {
        final String s = field.getText();
        if((s != null) && (s.length() > 0)) {
            try {
                return Integer.parseInt(s);
            } catch(final NumberFormatException e) {
                // do nothing
            }
        }
        return 0;
    }
    
    /**
     * Locking on Matrix.class keeps native calls from the timer thread and the event thread from
     * overlapping. A negative dongle index means none was found and yields 0.
     */
    static final int getDongleNumber() {
        final int dongleNumber;
        synchronized(Matrix.class) {
            // -- get the dongle numbers
            short dongleFound = DongleLicenseCheck.dongleFound();
            if(dongleFound < 0) {
                dongleNumber = 0;
            } else {
                dongleNumber = Matrix.Dongle_ReadSerNr(3884488, dongleFound, (short) 0x55);
            }
        }
        return dongleNumber;
    }

    LicenseTypeButton getSelectedButton() {
        return (LicenseTypeButton) model.getSelectedItem();
    }

    /**
     * Any number above zero is shown. Zero or negative restores the no-dongle text.
     */
    void setDongleLabelText(final int dongleNumber) {
        if(dongleNumber > 0) {
            dongleLabel.setText("<html><b>Dongle:</b>  " + dongleNumber + "</html>");
        } else {
            dongleLabel.setText(NO_DONGLE_FOUND);
        }
    }

    /**
     * Each tick reads the serial, updates the label, and applies the transition rule kept in
     * hadLicenseAtLastCheck.
     */
    private class UpdateDongleStatusThread extends TimerTask {

        @Override
        public void run() {
            final int dongleNumber = getDongleNumber();
            setDongleLabelText(dongleNumber);

            if(dongleNumber > 0) {
                if(!hadLicenseAtLastCheck) {
                    hadLicenseAtLastCheck = true;
                    // Confirms only when the dongle card is selected, so reconnecting a dongle
                    // does not override another chosen type.
                    if(getSelectedButton() == btnDongle) {
                        okAction();
                    }

                }
            } else {
                hadLicenseAtLastCheck = false;
                dongleLabel.setText(NO_DONGLE_FOUND);
            }

        }

    }

    /**
     * Moves to column 0 of the next row; callers add the label first.
     */
    private static void nextLine(final GridBagConstraints c) {
        c.gridy++;
        c.gridx = 0;
    }

    /**
     * The label never stretches or takes extra width. Fill and weight are restored and gridx
     * advances, so the caller's next add lands in the column to the right.
     */
    private static void addLabel(final String text, final GridBagConstraints c, final Container container) {
        final int savedFill = c.fill;
        final double savedWeightx = c.weightx;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0d;
        container.add(new JLabel(text), c);
        c.fill = savedFill;
        c.weightx = savedWeightx;
        c.gridx++;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from this body escape without a throws clause.
     */
    @SneakyThrows
    void addLicenseAction() {
        File targetFile = LoaderUtil.getDongleLicenseFile();
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(keyFilter);
        chooser.setDialogTitle("Import License Key File");
        final int result = chooser.showOpenDialog(LicenseDialog.this);

        if(result == JFileChooser.APPROVE_OPTION) {
            final File sourceFile = chooser.getSelectedFile();

            // A failed mkdirs only warns; the copy below is still attempted.
            if(!targetFile.getParentFile().isDirectory()) {
                if(!targetFile.getParentFile().mkdirs()) {
                    LoaderUtil.showWarning("File error", "Could not create directory "
                            + targetFile.getParentFile().getAbsolutePath());
                }

            }

            if(sourceFile.exists()) {
                // The target is opened in append mode, so existing key data stays. A blank line is
                // written, then each source line.
                try(BufferedReader br = new BufferedReader(new FileReader(sourceFile));
                        PrintWriter pw = new PrintWriter(new FileWriter(targetFile, true))) { // Append to the file;
                  pw.println();;
                  while(br.ready()) {
                      String s = br.readLine();
                      pw.println(s);
                    }
                } catch(IOException e) {
                    LoaderUtil.showWarning("File I/O error ...", "File I/O Error.\n"
                            + "Please contact the support, if this error persists.\n\n"
                            + ProductInfos.PRODUCT_SUPPORT_EMAIL_ADDRESS + ".\n\n"
                            + LoaderUtil.toString(e));
                }
            }
            // Runs after any approved choice, whether or not the copy succeeded, so the dialog
            // closes with the current settings saved.
            okAction();
        }
    }

    /**
     * A null button shows the card named null and still refreshes the proxy fields.
     */
    void selectLicenseType(LicenseTypeButton button) {
        model.setSelectedItem(button);
        cards.show(cardPanel, button == null ? null : button.getType().name());
        updateProxyServerEnabledState();
    }
    
    /**
     * The proxy address and port are editable only for the HTTP and SOCKS entries.
     */
    void updateProxyServerEnabledState() {
        Object selectedItem = proxyTypeCombo.getSelectedItem();
        boolean enabled = !("Use system proxy".equals(selectedItem) || "<None>".equals(selectedItem));
        ptProxyServerField.setEnabled(enabled);
        ptProxyPortField.setEnabled(enabled);
    }

    /**
     * Angle brackets are escaped before newlines become <br>, so the inserted tags survive. The
     * first line is bolded: "Error\nDetail" gives "<b>Error</b><br>Detail" inside a table of the
     * given width.
     */
    public static String toAutoWrappedHTMLText(String text, final int width) {
        text = text.replaceAll("<", "&lt;");
        text = text.replaceAll(">", "&gt;");
        text = text.replaceAll("\n", "<br>");

        final int newline = text.indexOf("<br>");
        if(newline > -1) {
            final CharSequence subSequence = text.subSequence(0, newline);
            final StringBuilder b = new StringBuilder();
            b.append("<b>").append(subSequence).append("</b>").append(text.substring(newline));
            text = b.toString();
        }
        return "<html><table width=\"" + width + "\"><tr><td>" + text + "</td></tr></table></html>";
    }
    
    /**
     * Selecting all text on focus lets typing replace a field's content, such as the password
     * mask, in one go.
     */
    private static class SelectAllWhenFocusGainedListener extends FocusAdapter {

        @Override
        public void focusGained(final FocusEvent event) {
            if(event.getSource() instanceof JTextComponent) {
                ((JTextComponent) event.getSource()).selectAll();
            }
        }

    }

}
