/*
 * Drives an external grouping engine from a Swing window. Choosing a data folder runs the engine
 * in analyze mode, and its pipe-separated stdout lines fill the file lists; when it finishes, a
 * care area and release are preselected. A conversion run, and later the grouping run, use the
 * same pattern: start a child process via buildCliCommand, post each stdout line to the event
 * dispatch thread from a reader thread, and post a completion handler from a waiter thread once
 * the process exits. All handlers change shared fields on the event dispatch thread and call
 * refreshOutput, which rebuilds the results grid from those fields. A license check at start-up
 * inserts a notice panel when no usable license file is found.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * SPLG-Grouper GUI – Swing-based graphical user interface for the SPLG grouper.
 * <p>
 * It runs the grouping engine in a child process ({@code java -jar splg-grouper-cli.jar})
 * and presents the input files, grouping parameters and the grouping result to the
 * user. Language selection (de/fr/it) is taken from the command line ({@code
 * --lang}) or the system default locale.
 */
public class SplgGrouperGui extends JFrame {

    /**
     * Declared before VERSION_MAJOR on purpose, because static fields initialise in textual order;
     * below it, the split would read null.
     */
    private static final String VERSION = readVersion();

    /** Major version (e.g. 3 for "3.0") used to validate the license. */
    private static final int VERSION_MAJOR =
            Integer.parseInt(VERSION.split("\\.")[0]);

    /** Version string read from the JAR manifest (Implementation-Version), "0.0.0" if absent. */
    private static String readVersion() {
        // getImplementationVersion reads the package manifest, so it is null when the classes run
        // without that entry; the "0.0.0" fallback then yields a VERSION_MAJOR of 0.
        String v = SplgGrouperGui.class.getPackage().getImplementationVersion();
        return v != null ? v : "0.0.0";
    }

    /**
     * Directory of the running JAR. The engine JAR is looked up directly in it, while the cfg and
     * license directories are reached one level up via "..".
     */
    private final String baseDir;

    /**
     * Vertical stack of option rows; the license and conversion notice panels are inserted at
     * index 0 so they appear above the folder button.
     */
    private final JPanel mainPanel;
    private final JButton selectFiles;

    private final JPanel slModeRow;
    private final JRadioButton slInternal;
    private final JRadioButton slFiles;
    private final JRadioButton slNone;
    /**
     * The item order (first, second, third) is the shared key with BEREICH_CODES {"A","P","R"} and
     * bereichToIndex, so all three must keep the same order.
     */
    private final JComboBox<String> versorgungsbereich;
    private final JComboBox<String> release;
    private final JRadioButton fmtExcel;
    private final JRadioButton fmtCsv;
    private final JRadioButton fmtJson;
    private final JRadioButton fmtXml;
    private final JRadioButton fmtScm;
    private final JRadioButton gafOhne;
    private final JRadioButton gafStandard;
    private final JRadioButton gafErweitert;
    /**
     * The selected index is used directly as an index into SPLIT_TOKENS, so both lists must keep
     * the same order and length.
     */
    private final JComboBox<String> split;
    private final JButton group;
    private final JButton cancel;
    /**
     * A CardLayout shows either the group or the cancel button in the same slot; groupClick
     * switches to "cancel" and groupCompleted switches back to "group".
     */
    private JPanel groupRow;
    private CardLayout groupRowLayout;
    /**
     * Set by cancelClick, or by groupClick when the engine cannot start, and read by groupCompleted
     * to tell a user cancel from a normal end; reset at each groupClick.
     */
    private boolean cancelled;
    private JCheckBox showExtended;        // reveals split, case filter and Wohnkanton override
    private JPanel extendedPanel;           // container for the hidden extended options
    private JCheckBox filterCasesSl;
    private JTextField wohnkantonOverride;
    private final JLabel status;
    /**
     * Filled from the engine's DEF-VERSION line; while it is empty, refreshOutput leaves out the
     * definition section.
     */
    private String defVersionText = "";
    private final JScrollPane scrollPane;
    private final JPanel resultsPanel;
    private JPanel licPanel;
    private JPanel convPanel;
    /**
     * One field per kind of child run. Each is set when its process starts and cleared in its
     * completion handler; the window listener kills any of them that is still alive.
     */
    private Process scanProcess;
    private Process convertProcess;
    private Process groupProcess;
    /**
     * Null means no folder has been chosen yet, and folder-dependent output is skipped until then;
     * outputDir is always inputDir plus "output".
     */
    private String inputDir;
    private String outputDir;
    /**
     * Every release directory name found under cfg, in the order set by collectReleases; the
     * release combo shows only the subset for the current care area.
     */
    private final List<String> allReleases = new ArrayList<>();
    /**
     * Parallel lists: index i of augmentfiles, datafiles or convertfiles pairs with index i of the
     * matching types list, and scanOutputReceived always appends to both together.
     */
    private final List<String> augmentfiles = new ArrayList<>();
    private final List<String> augmenttypes = new ArrayList<>();
    private final List<String> datafiles = new ArrayList<>();
    private final List<String> datatypes = new ArrayList<>();
    private final List<String> convertfiles = new ArrayList<>();
    private final List<String> converttypes = new ArrayList<>();
    /**
     * Aggregated from INFOS lines during a scan; scanCompleted uses them to preselect the care
     * area and release.
     */
    private String infosTarifsystem = "";
    private String infosJahr = "";
    /**
     * Holds both ERROR protocol lines and raw stderr lines of the grouping run.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Entries are stored as "name|total|groupable" strings and split again in refreshOutput; once
     * the list is non-empty, the table replaces the file listing.
     */
    private final List<String> overview = new ArrayList<>();
    /**
     * One of "internal", "files" or "none", and the source of truth for the three radio buttons;
     * slfiles holds absolute paths only in "files" mode.
     */
    private String slMode = "internal";
    private final List<String> slfiles = new ArrayList<>();
    /**
     * Names reported by SPITALLISTE lines during grouping; they are displayed as bare file names.
     */
    private final List<String> sldefs = new ArrayList<>();
    /**
     * The last progress state from the engine, kept between lines. A PROGRESS line carries no file
     * index, yet its status text can still show "file n / total" from the previous BEGIN line.
     */
    private String currentFilename = "";
    private String currentFiletype = "";
    private int currentFile = 0;
    private int currentTotalFiles = 0;
    private int currentCount = 0;
    private int currentTotalCount = 0;
    /**
     * Wall-clock milliseconds at groupClick; elapsed is recomputed from it on every engine line
     * and again at completion.
     */
    private long started = 0;
    /**
     * Case count per data file, keyed by the name as sent in DATA-END. refreshOutput looks it up
     * with the names from the scan, so a count shows only when both names are identical.
     */
    private final Map<String, Integer> datafileCounts = new HashMap<>();
    private int numAugmentFiles = 0;
    private int numDataFiles = 0;
    private int totalCases = 0;
    private long elapsed = 0;

    public SplgGrouperGui() {
        super("SPLG-Grouper " + VERSION);
        // Must be set before collectReleases and checkLicense at the end of the constructor, since
        // both resolve their paths from it.
        baseDir = detectBaseDir();
        // With DO_NOTHING_ON_CLOSE the listener alone handles closing: it kills the child
        // processes, disposes the frame and exits.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                destroyProcess(scanProcess);
                destroyProcess(convertProcess);
                destroyProcess(groupProcess);
                dispose();
                // System.exit ends the JVM regardless of any reader or waiter threads still
                // running.
                System.exit(0);
            }
        });
        setSize(800, 600);
        setLocationRelativeTo(null);
        loadIcon();

        setLayout(new BorderLayout());

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel dataRow = new JPanel(new GridLayout(1, 1, 8, 0));
        dataRow.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        selectFiles = new JButton(I18n.tr("BtnSelectDataFolder"));
        selectFiles.addActionListener(e -> selectFilesClick());
        dataRow.add(selectFiles);
        // Each row caps its maximum height at its preferred height so the vertical BoxLayout does
        // not stretch rows when the window grows; every row below repeats this.
        dataRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, dataRow.getPreferredSize().height));
        mainPanel.add(dataRow);

        JPanel bereichRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        bereichRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        bereichRow.add(new JLabel(I18n.tr("LblVersorgungsbereich")));
        versorgungsbereich = new JComboBox<>(new String[]{
                I18n.tr("BereichAkutsomatik"),
                I18n.tr("BereichPsychiatrie"),
                I18n.tr("BereichRehabilitation")});
        versorgungsbereich.setPreferredSize(new Dimension(250, versorgungsbereich.getPreferredSize().height));
        // Changing the care area refills the release combo with that area's releases via
        // filterReleases.
        versorgungsbereich.addActionListener(e -> versorgungsbereichChanged());
        bereichRow.add(versorgungsbereich);
        bereichRow.add(new JLabel(I18n.tr("LblRelease")));
        release = new JComboBox<>();
        release.setPreferredSize(new Dimension(250, release.getPreferredSize().height));
        // The combo also fires while filterReleases empties and refills it; the inputDir check
        // keeps refreshOutput from running before a folder is chosen.
        release.addActionListener(e -> {
            if (inputDir != null) refreshOutput();
        });
        bereichRow.add(release);
        bereichRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, bereichRow.getPreferredSize().height));
        mainPanel.add(bereichRow);

        slModeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        slModeRow.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 4));
        JLabel slLbl = new JLabel(I18n.tr("LblSpitalliste"));
        slModeRow.add(slLbl);
        ButtonGroup slGroup = new ButtonGroup();
        slInternal = new JRadioButton(I18n.tr("SlModeInternal"), true);
        slFiles = new JRadioButton(I18n.tr("SlModeFiles"));
        slNone = new JRadioButton(I18n.tr("SlModeNone"));
        // All three buttons share one handler. slModeClick decides the resulting mode and
        // resynchronises the selection, because a cancelled file dialog must fall back to the
        // previous mode.
        for (JRadioButton rb : new JRadioButton[]{slInternal, slFiles, slNone}) {
            slGroup.add(rb);
            slModeRow.add(rb);
            rb.addActionListener(e -> slModeClick(rb));
        }
        slModeRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, slModeRow.getPreferredSize().height));
        mainPanel.add(slModeRow);

        JPanel fmtRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        fmtRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JLabel fmtLbl = new JLabel(I18n.tr("LblFmt"));
        fmtRow.add(fmtLbl);
        ButtonGroup fmtGroup = new ButtonGroup();
        // The labels are literal and map one-to-one to the --fmt values in groupClick; one of them
        // is always selected, so a format is always passed.
        fmtExcel = new JRadioButton("Excel", true);
        fmtCsv = new JRadioButton("CSV");
        fmtJson = new JRadioButton("JSON");
        fmtXml = new JRadioButton("XML");
        fmtScm = new JRadioButton("SCM");
        fmtGroup.add(fmtExcel);
        fmtGroup.add(fmtCsv);
        fmtGroup.add(fmtJson);
        fmtGroup.add(fmtXml);
        fmtGroup.add(fmtScm);
        fmtRow.add(fmtExcel);
        fmtRow.add(fmtCsv);
        fmtRow.add(fmtJson);
        fmtRow.add(fmtXml);
        fmtRow.add(fmtScm);
        fmtRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, fmtRow.getPreferredSize().height));
        mainPanel.add(fmtRow);

        JPanel gafRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        gafRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JLabel gafLbl = new JLabel(I18n.tr("LblGaf"));
        gafRow.add(gafLbl);
        ButtonGroup gafGroup = new ButtonGroup();
        // The first option is the default and passes no --gaf flag; the other two map to
        // "standard" and "verbose".
        gafOhne = new JRadioButton(I18n.tr("GafOhne"), true);
        gafStandard = new JRadioButton(I18n.tr("GafStandard"));
        gafErweitert = new JRadioButton(I18n.tr("GafErweitert"));
        gafGroup.add(gafOhne);
        gafGroup.add(gafStandard);
        gafGroup.add(gafErweitert);
        gafRow.add(gafOhne);
        gafRow.add(gafStandard);
        gafRow.add(gafErweitert);
        gafRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, gafRow.getPreferredSize().height));
        mainPanel.add(gafRow);

        // --- extended options (hidden by default) ---
        JPanel extToggleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        extToggleRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        showExtended = new JCheckBox(I18n.tr("ChkShowExtended"));
        // The listener dereferences extendedPanel, which is assigned a few lines later; this works
        // because the lambda runs only on a click, after construction has finished.
        showExtended.addActionListener(e -> extendedPanel.setVisible(showExtended.isSelected()));
        extToggleRow.add(showExtended);
        extToggleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, extToggleRow.getPreferredSize().height));
        mainPanel.add(extToggleRow);

        extendedPanel = new JPanel();
        extendedPanel.setLayout(new BoxLayout(extendedPanel, BoxLayout.Y_AXIS));
        // Hiding the panel keeps its children's values, and groupClick reads the split, filter and
        // override controls even while the panel is collapsed.
        extendedPanel.setVisible(false);

        // Split row
        JPanel splitRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        splitRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JLabel splitLbl = new JLabel(I18n.tr("LblSplit"));
        splitRow.add(splitLbl);
        // Gives the spital-list, format, GAF and split labels one common width so the controls
        // after them start in the same column.
        alignLabelWidths(slLbl, fmtLbl, gafLbl, splitLbl);
        split = new JComboBox<>(new String[]{
                I18n.tr("SplitNone"),
                I18n.tr("SplitBurnr"),
                I18n.tr("SplitBurnrPlz"),
                I18n.tr("SplitKanton"),
                I18n.tr("SplitKantonBurnr"),
                I18n.tr("SplitKantonBurnrPlz"),
                I18n.tr("SplitKantonPlz"),
                I18n.tr("SplitKantonKuerzel"),
                I18n.tr("SplitKantonName"),
                I18n.tr("SplitPlz"),
                I18n.tr("SplitKuerzel"),
                I18n.tr("SplitName"),
                I18n.tr("SplitWohnkanton"),
                I18n.tr("SplitBurnrWohnkanton"),
                I18n.tr("SplitNameWohnkanton"),
                I18n.tr("SplitKuerzelWohnkanton")
        });
        splitRow.add(split);
        splitRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, splitRow.getPreferredSize().height));
        extendedPanel.add(splitRow);

        // Case-filter row
        JPanel filterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        filterRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        filterCasesSl = new JCheckBox(I18n.tr("ChkFilterCasesSl"));
        filterRow.add(filterCasesSl);
        filterRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, filterRow.getPreferredSize().height));
        extendedPanel.add(filterRow);

        // Wohnkanton-override row
        JPanel wkRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        wkRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JLabel wkLbl = new JLabel(I18n.tr("LblWohnkantonOverride"));
        wkLbl.setPreferredSize(new Dimension(wkLbl.getPreferredSize().width + 16, wkLbl.getPreferredSize().height));
        wkRow.add(wkLbl);
        // Free text. groupClick trims it and passes it only when non-empty; it is not checked
        // further here.
        wohnkantonOverride = new JTextField(4);
        wkRow.add(wohnkantonOverride);
        wkRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, wkRow.getPreferredSize().height));
        extendedPanel.add(wkRow);

        extendedPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, extendedPanel.getPreferredSize().height));
        mainPanel.add(extendedPanel);

        group = new JButton(I18n.tr("BtnGroup"));
        // Grouping stays disabled until a scan finds at least one data file (see scanCompleted).
        group.setEnabled(false);
        group.addActionListener(e -> groupClick());
        cancel = new JButton(I18n.tr("BtnCancel"));
        cancel.addActionListener(e -> cancelClick());
        groupRowLayout = new CardLayout();
        groupRow = new JPanel(groupRowLayout);
        groupRow.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        groupRow.add(group, "group");
        groupRow.add(cancel, "cancel");
        groupRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, groupRow.getPreferredSize().height));
        mainPanel.add(groupRow);

        status = new JLabel(I18n.tr("StatusReady"));
        status.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        JPanel statusRow = new JPanel(new BorderLayout());
        statusRow.add(status, BorderLayout.WEST);
        statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, statusRow.getPreferredSize().height));
        mainPanel.add(statusRow);

        add(mainPanel, BorderLayout.NORTH);

        // Filled entirely by refreshOutput; all result sections share one four-column
        // GridBagLayout.
        resultsPanel = new JPanel(new GridBagLayout());
        resultsPanel.setBackground(Color.WHITE);
        scrollPane = new JScrollPane(resultsPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        add(scrollPane, BorderLayout.CENTER);

        // Start-up order: release names are read from disk first, then the care-area selection
        // fills the combo. The explicit filterReleases("A") ensures the list is filled for the
        // first area whether or not setSelectedIndex fires the listener. Last, the license check
        // may add a notice on top.
        collectReleases();
        versorgungsbereich.setSelectedIndex(0);
        filterReleases("A");
        checkLicense();
    }

    /** Directory containing the JAR; callers append "/.." to reach the grouper directory. */
    private String detectBaseDir() {
        try {
            // When packaged, the code source is the JAR file, so its parent is the JAR's
            // directory; when running from a class directory, the result is that directory's
            // parent. Any exception, such as a null code source or a bad URI, yields ".", the
            // working directory.
            String jarPath = SplgGrouperGui.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI().getPath();
            return new File(jarPath).getParent();
        } catch (Exception e) {
            return ".";
        }
    }

    /** Loads the window/taskbar icon. */
    private void loadIcon() {
        try {
            // The icon is looked up next to this class on the classpath; a missing or unreadable
            // image leaves the default icon.
            URL iconUrl = getClass().getResource("splg-grouper-favicon.png");
            if (iconUrl != null) setIconImage(ImageIO.read(iconUrl));
        } catch (Exception ignored) { }
    }

    /** Forcibly destroys a child process if still running. */
    private void destroyProcess(Process process) {
        if (process != null && process.isAlive()) {
            try {
                // destroyForcibly stops the engine even while it is busy; exceptions are ignored
                // because this runs only for cleanup.
                process.destroyForcibly();
            } catch (Exception ignored) {
            }
        }
    }

    /** Finds a license file matching {@code license*.txt} in the license directory (newest/valid
     *  one wins); returns null if none is found. */
    private GrouperLicense findLicense() {
        // Looks in "<baseDir>/../license" for names that, lower-cased, start with "license" and
        // end with ".txt", such as "License-2.TXT"; a missing directory returns null.
        File dir = new File(baseDir + "/../license");
        GrouperLicense best = null;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName().toLowerCase();
                    if (!name.startsWith("license") || !name.endsWith(".txt")) continue;
                    GrouperLicense cand = new GrouperLicense(f.getAbsolutePath());
                    // Candidates with an empty license code are never chosen.
                    if (cand.getLicensecode().isEmpty()) continue;
                    // The first candidate is kept until a later one beats it: a valid one replaces
                    // an invalid one, and of two valid ones the higher getVersion wins. Between
                    // two invalid ones the first found stays, which depends on listFiles order.
                    if (best == null) best = cand;
                    else if (cand.isValid(0) && !best.isValid(0)) best = cand;
                    else if (cand.isValid(0) && best.isValid(0)
                            && cand.getVersion() > best.getVersion()) best = cand;
                }
            }
        }
        return best;
    }

    private void checkLicense() {
        // A notice appears in two cases: no usable file at all, or a file that is not valid for
        // VERSION_MAJOR; a valid license adds nothing.
        GrouperLicense license = findLicense();
        if (license == null) {
            insertLicensePanel(I18n.tr("MsgNoLicense"));
        } else if (!license.isValid(VERSION_MAJOR)) {
            insertLicensePanel(I18n.tr("MsgLicenseExpired"));
        }
    }

    private void insertLicensePanel(String messageText) {
        licPanel = new JPanel(new BorderLayout(0, 4));
        licPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JLabel lbl = new JLabel(messageText);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        licPanel.add(lbl, BorderLayout.NORTH);

        JButton btn = new JButton(I18n.tr("BtnSelectLicense"));
        btn.addActionListener(e -> loadLicenseClicked());
        JPanel centerRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        centerRow.add(btn);
        licPanel.add(centerRow, BorderLayout.CENTER);

        licPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, licPanel.getPreferredSize().height));
        // Inserted at index 0 so it sits above every option row; revalidate and repaint lay out
        // the added panel.
        mainPanel.add(licPanel, 0);
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    private void loadLicenseClicked() {
        JFileChooser dlg = new JFileChooser();
        dlg.setFileFilter(new FileNameExtensionFilter(I18n.tr("DialogLicenseFilter"), "txt"));
        dlg.setMultiSelectionEnabled(false);
        dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only a file that passes isValidLicense is copied into the license directory as
        // "license.txt", replacing any file of that name, so findLicense finds it at the next
        // start.
        if (dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            String filepath = dlg.getSelectedFile().getAbsolutePath();
            if (isValidLicense(filepath)) {
                File dir = new File(baseDir + "/../license");
                if (dir.isDirectory()) {
                    try {
                        copyFile(new File(filepath), new File(dir, "license.txt"));
                    } catch (Exception ignored) {
                        JOptionPane.showMessageDialog(this, I18n.tr("MsgLicenseCopyFailed"));
                    }
                } else {
                    JOptionPane.showMessageDialog(this, I18n.tr("MsgLicenseCopyFailed"));
                }
                // After a valid pick the notice is removed whether or not the copy succeeded; a
                // copy failure only shows a message.
                mainPanel.remove(licPanel);
                licPanel = null;
                mainPanel.revalidate();
                mainPanel.repaint();
            } else {
                JOptionPane.showMessageDialog(this, I18n.tr("MsgLicenseInvalid"));
            }
        }
    }

    private boolean isValidLicense(String filepath) {
        try {
            GrouperLicense license = new GrouperLicense(filepath);
            // Validity is checked against the license's own version rather than VERSION_MAJOR; any
            // exception while reading counts as invalid.
            return license.isValid(license.getVersion());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Copies {@code src} to {@code dst} byte-for-byte. */
    private void copyFile(File src, File dst) throws IOException {
        // Both streams close via try-with-resources even when a write fails; the IOException then
        // reaches loadLicenseClicked.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // FileInputStream.read with a non-empty buffer returns -1 at end of file, which ends
            // the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Sets all labels to the widest preferred width among them, for vertical alignment. */
    private static void alignLabelWidths(JLabel... labels) {
        // Starting at 60 sets a minimum width: preferred widths 45, 70, 52 and 38 all become 70,
        // while 40, 50, 30 and 55 all become 60.
        int w = 60;
        for (JLabel l : labels) {
            w = Math.max(w, l.getPreferredSize().width);
        }
        for (JLabel l : labels) {
            l.setPreferredSize(new Dimension(w, l.getPreferredSize().height));
        }
    }

    private void collectReleases() {
        allReleases.clear();
        // Only subdirectories of "<baseDir>/../cfg" whose names start with "A", "R" or "P" count
        // as releases; a missing cfg directory leaves the list empty.
        File cfg = new File(baseDir + "/../cfg");
        if (cfg.isDirectory()) {
            File[] dirs = cfg.listFiles(File::isDirectory);
            if (dirs != null) {
                for (File dir : dirs) {
                    String name = dir.getName();
                    if (name.startsWith("A") || name.startsWith("R") || name.startsWith("P")) {
                        allReleases.add(name);
                    }
                }
            }
        }
        // Sorts in descending order, comparing names of exactly two underscore-separated parts as
        // if "_zzzz" were appended. "A_2024_zzzz" is greater than "A_2024_1", so the plain release
        // comes before its suffixed variants, and newer years come first: "A_2025", "A_2024",
        // "A_2024_1".
        allReleases.sort((o1, o2) -> {
            String k1 = o1.split("_").length == 2 ? o1 + "_zzzz" : o1;
            String k2 = o2.split("_").length == 2 ? o2 + "_zzzz" : o2;
            return k2.compareTo(k1);
        });
    }

    /**
     * Keeps the allReleases order and selects the first match, so the newest plain release is the
     * default. With no match the combo stays empty and getSelectedItem returns null, which
     * internalSlFile and refreshOutput accept.
     */
    private void filterReleases(String prefix) {
        release.removeAllItems();
        for (String rel : allReleases) {
            if (rel.startsWith(prefix)) release.addItem(rel);
        }
        if (release.getItemCount() > 0) release.setSelectedIndex(0);
    }

    // --- events (called by the action listeners above) ---

    private static final String[] BEREICH_CODES = {"A", "P", "R"};
    private static final String[] SPLIT_TOKENS = {
            "no", "burnr", "burnr-plz", "kanton", "kanton-burnr", "kanton-burnr-plz",
            "kanton-plz", "kanton-skz", "kanton-sn", "plz", "skz", "sn",
            "wohnkanton", "burnr-wohnkanton", "sn-wohnkanton", "skz-wohnkanton"
    };

    /**
     * Inverse of BEREICH_CODES; any other code falls back to index 0, the first care area.
     */
    private static int bereichToIndex(String b) {
        switch (b) {
            case "A": return 0;
            case "P": return 1;
            case "R": return 2;
            default: return 0;
        }
    }

    private void versorgungsbereichChanged() {
        int i = versorgungsbereich.getSelectedIndex();
        // An index of -1, meaning no selection, is ignored.
        if (i >= 0 && i < BEREICH_CODES.length) {
            filterReleases(BEREICH_CODES[i]);
        }
    }

    private void selectFilesClick() {
        JFileChooser dlg = new JFileChooser();
        dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dlg.setDialogTitle(I18n.tr("BtnSelectDataFolder"));
        if (dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // A new folder sets the output to "<folder>/output", clears all scan and run data, and
            // starts a fresh scan.
            inputDir = dlg.getSelectedFile().getAbsolutePath();
            outputDir = inputDir + File.separator + "output";
            clearData();
            scanInput();
        }
    }

    private void slModeClick(JRadioButton choice) {
        // In "files" mode the list is replaced only when the dialog is confirmed with at least one
        // file; otherwise slMode keeps its old value and the resync below reselects the old
        // button. For example, with mode "internal", pressing the files button and cancelling the
        // dialog selects "internal" again and leaves slfiles empty.
        if (choice == slFiles) {
            JFileChooser dlg = new JFileChooser();
            dlg.setMultiSelectionEnabled(true);
            dlg.setDialogTitle(I18n.tr("BtnSelectSpitallisten"));
            if (dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && dlg.getSelectedFiles().length > 0) {
                slfiles.clear();
                for (File f : dlg.getSelectedFiles()) {
                    slfiles.add(f.getAbsolutePath());
                }
                slMode = "files";
            }
        } else if (choice == slNone) {
            slfiles.clear();
            slMode = "none";
        } else {
            slfiles.clear();
            slMode = "internal";
        }
        slInternal.setSelected(slMode.equals("internal"));
        slFiles.setSelected(slMode.equals("files"));
        slNone.setSelected(slMode.equals("none"));
        // The case filter is disabled without a spital list; groupClick also ignores it in "none"
        // mode.
        filterCasesSl.setEnabled(!slMode.equals("none"));
        refreshOutput();
    }

    /** Enables/disables all spital-list mode selectors (disabled during grouping). */
    private void setSlModeEnabled(boolean enabled) {
        slInternal.setEnabled(enabled);
        slFiles.setEnabled(enabled);
        slNone.setEnabled(enabled);
    }

    /** Name of the internal spital-list file (*-sl.scm/.dat) for the given release, or null. */
    private String internalSlFile(String rel) {
        // Searches "<baseDir>/../cfg/<rel>" for names ending in "-sl.scm" or "-sl.dat" and returns
        // the alphabetically smallest: "b-sl.scm" and "a-sl.dat" give "a-sl.dat". Returns null for
        // a null or empty release, a missing directory, or no match.
        if (rel == null || rel.isEmpty()) return null;
        File dir = new File(new File(new File(baseDir, ".."), "cfg"), rel);
        File[] files = dir.listFiles();
        if (files == null) return null;
        String result = null;
        for (File f : files) {
            String n = f.getName();
            if ((n.endsWith("-sl.scm") || n.endsWith("-sl.dat"))
                    && (result == null || n.compareTo(result) < 0)) {
                result = n;
            }
        }
        return result;
    }

    /**
     * Resets everything derived from a scan or a run, except the chosen spital-list files and the
     * run counters.
     */
    private void clearData() {
        augmentfiles.clear();
        augmenttypes.clear();
        datafiles.clear();
        datatypes.clear();
        convertfiles.clear();
        converttypes.clear();
        sldefs.clear();
        infosTarifsystem = "";
        infosJahr = "";
        defVersionText = "";
        datafileCounts.clear();
        errors.clear();
        overview.clear();
    }

    // --- scan (runs the engine in a child process: java -jar splg-grouper-cli.jar) ---

    private void scanInput() {
        // Clears old results and any conversion notice, then runs the engine with "--analyze-input
        // <folder>". Stdout lines go to scanOutputReceived, stderr is drained and dropped, and a
        // waiter thread posts scanCompleted after the process exits and its last line is handed
        // on. A scan still running for an earlier folder is stopped, and its lines and completion
        // are dropped. If the process cannot start, the exception is swallowed and the status keeps
        // the scanning text.
        destroyProcess(scanProcess);
        group.setEnabled(false);
        status.setText(I18n.tr("StatusScanFiles"));
        resultsPanel.removeAll();
        resultsPanel.revalidate();
        resultsPanel.repaint();
        if (convPanel != null) {
            mainPanel.remove(convPanel);
            convPanel = null;
            mainPanel.revalidate();
            mainPanel.repaint();
        }
        overview.clear();
        List<String> cmd = buildCliCommand("--analyze-input", inputDir);
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Keeping stderr separate stops it from mixing into the line protocol parsed from
            // stdout.
            pb.redirectErrorStream(false);
            scanProcess = pb.start();
            Process proc = scanProcess;
            Thread reader = startOutputReader(proc, line -> {
                if (proc == scanProcess) scanOutputReceived(line);
            });
            startErrorReader(scanProcess);
            new Thread(() -> {
                try {
                    proc.waitFor();
                    reader.join();
                } catch (InterruptedException ignored) {
                }
                SwingUtilities.invokeLater(() -> {
                    if (proc == scanProcess) scanCompleted();
                });
            }).start();
        } catch (Exception ignored) {
            scanProcess = null;
        }
    }

    private void scanOutputReceived(String line) {
        // AUGMENT, DATA and DATA-CONVERT lines have the form "KIND|type|file" and fill their
        // parallel lists. INFOS lines carry "key=value" fields, and the bare field "swissdrg" is
        // skipped.
        String[] msg = line.split("\\|");
        if (msg.length > 0 && msg[0].equals("AUGMENT")) {
            augmentfiles.add(msg[2]);
            augmenttypes.add(msg[1]);
        } else if (msg.length > 0 && msg[0].equals("DATA")) {
            datafiles.add(msg[2]);
            datatypes.add(msg[1]);
        } else if (msg.length > 0 && msg[0].equals("DATA-CONVERT")) {
            convertfiles.add(msg[2]);
            converttypes.add(msg[1]);
        } else if (msg.length > 0 && msg[0].equals("INFOS")) {
            for (int i = 1; i < msg.length; i++) {
                if (msg[i].equals("swissdrg")) continue;
                String[] kv = msg[i].split("=", 2);
                if (kv.length != 2) continue;
                String key = kv[0];
                String value = kv[1];
                // The first tarifsystem value is kept unless a later value is "1" or "2", which
                // always overrides it: "3", "1", "5" in that order ends as "1", while "3", "5"
                // ends as "3".
                if (key.equals("tarifsystem")) {
                    if (infosTarifsystem.isEmpty()) infosTarifsystem = value;
                    else if (value.equals("1") || value.equals("2")) infosTarifsystem = value;
                } else if (key.equals("austritt")) {
                    // The first four characters of the austritt value are taken as the year, and
                    // the lexically greatest wins; four-digit years compare correctly as strings,
                    // so "2023…" followed by "2024…" gives "2024".
                    String year = value.substring(0, 4);
                    if (year.compareTo(infosJahr) > 0 || infosJahr.isEmpty()) infosJahr = year;
                }
            }
        }
        refreshOutput();
    }

    private void scanCompleted() {
        scanProcess = null;
        // A conversion notice is shown whenever at least one file needs conversion, even when no
        // data files were found.
        if (!convertfiles.isEmpty()) insertConversionPanel();
        if (!datafiles.isEmpty()) {
            // Tarifsystem "3" or "4" selects "R", "5" or "6" selects "P", anything else "A"; the
            // release to select is "<area>_<year>", with the year falling back to the current
            // year. Tarifsystem "3" and year "2023" give "R_2023".
            String bereich = "A";
            String jahr = infosJahr;
            if (jahr.isEmpty()) jahr = String.valueOf(Year.now().getValue());
            if (infosTarifsystem.equals("3") || infosTarifsystem.equals("4")) {
                bereich = "R";
            } else if (infosTarifsystem.equals("5") || infosTarifsystem.equals("6")) {
                bereich = "P";
            }
            String rel = bereich + "_" + jahr;
            // The area is set first because, when it changes, its listener refills the release
            // combo. If no release of that name exists, the non-editable combo ignores the call
            // and keeps its first entry.
            versorgungsbereich.setSelectedIndex(bereichToIndex(bereich));
            release.setSelectedItem(rel);
            status.setText(I18n.tr("StatusBereit"));
            // The only place grouping is enabled after start-up, so it always needs a scan that
            // found at least one data file.
            group.setEnabled(true);
        } else {
            status.setText(I18n.tr("StatusNoDataFiles"));
        }
    }

    private void insertConversionPanel() {
        convPanel = new JPanel(new BorderLayout(0, 4));
        convPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JLabel lbl = new JLabel(I18n.tr("MsgFilesNeedConversion"));
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        convPanel.add(lbl, BorderLayout.NORTH);

        JButton btn = new JButton(I18n.tr("BtnConvertFiles"));
        btn.addActionListener(e -> convertFiles());
        JPanel centerRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        centerRow.add(btn);
        convPanel.add(centerRow, BorderLayout.CENTER);

        convPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, convPanel.getPreferredSize().height));
        // Placed at the top like the license notice; its button starts convertFiles.
        mainPanel.add(convPanel, 0);
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    // --- convert ---

    private void convertFiles() {
        // Grouping and folder choice stay locked while "--convert-files <folder> --tech-output"
        // runs. convertCompleted unlocks them and rescans so the converted files show up as data
        // files.
        group.setEnabled(false);
        selectFiles.setEnabled(false);
        status.setText(I18n.tr("StatusConvertingFiles"));
        resultsPanel.removeAll();
        resultsPanel.revalidate();
        resultsPanel.repaint();
        if (convPanel != null) {
            mainPanel.remove(convPanel);
            convPanel = null;
            mainPanel.revalidate();
            mainPanel.repaint();
        }
        convertfiles.clear();
        converttypes.clear();
        List<String> cmd = buildCliCommand("--convert-files", inputDir, "--tech-output");
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(false);
            convertProcess = pb.start();
            Thread reader = startOutputReader(convertProcess, this::convertOutputReceived);
            startErrorReader(convertProcess);
            new Thread(() -> {
                try {
                    convertProcess.waitFor();
                    reader.join();
                } catch (InterruptedException ignored) {
                }
                SwingUtilities.invokeLater(this::convertCompleted);
            }).start();
        } catch (Exception ignored) {
            convertProcess = null;
        }
    }

    private void convertOutputReceived(String line) {
        String[] msg = line.split("\\|");
        // Progress lines only change the status text: IMPORT-PROGRESS carries a section and a
        // value, WRITE-PROGRESS carries a value, and unknown sections or kinds are ignored.
        if (msg.length > 0 && msg[0].equals("IMPORT-PROGRESS")) {
            if (msg[1].equals("admin")) status.setText(I18n.tr("StatusImportAdmin") + " " + msg[2]);
            else if (msg[1].equals("neu")) status.setText(I18n.tr("StatusImportNeu") + " " + msg[2]);
            else if (msg[1].equals("diag")) status.setText(I18n.tr("StatusImportDiag") + " " + msg[2]);
            else if (msg[1].equals("beh")) status.setText(I18n.tr("StatusImportBeh") + " " + msg[2]);
            else if (msg[1].equals("bew")) status.setText(I18n.tr("StatusImportBew") + " " + msg[2]);
        } else if (msg.length > 0 && msg[0].equals("WRITE-PROGRESS")) {
            status.setText(I18n.tr("StatusWriteFalldaten") + " " + msg[1]);
        } else if (msg.length > 0 && msg[0].equals("ARCHIVE")) {
            status.setText(I18n.tr("StatusArchiving"));
        }
    }

    private void convertCompleted() {
        convertProcess = null;
        group.setEnabled(true);
        selectFiles.setEnabled(true);
        // Rescanning after conversion refreshes the lists and the preselected release from the
        // converted files.
        scanInput();
    }

    // --- group ---

    private void groupClick() {
        // Resets all per-run results, switches the button slot to cancel, and locks the folder and
        // spital-list choices before building the engine arguments from the current controls.
        status.setText(I18n.tr("StatusGroupingStarted"));
        started = System.currentTimeMillis();
        elapsed = 0;
        overview.clear();
        datafileCounts.clear();
        numAugmentFiles = 0;
        numDataFiles = 0;
        totalCases = 0;
        errors.clear();
        sldefs.clear();
        defVersionText = "";
        cancelled = false;
        refreshOutput();
        groupRowLayout.show(groupRow, "cancel");
        selectFiles.setEnabled(false);
        setSlModeEnabled(false);

        // Example with mode "none", CSV, no GAF, no split and German: "--release A_2024 --cfg-dir
        // <cfg> --input <dir> --output-dir <dir>/output --no-spitalliste --fmt csv --lang de
        // --tech-output".
        List<String> args = new ArrayList<>();
        args.add("--release");
        args.add((String) release.getSelectedItem());
        args.add("--cfg-dir");
        args.add(new File(new File(baseDir, ".."), "cfg").getPath());
        args.add("--input");
        args.add(inputDir);
        args.add("--output-dir");
        args.add(outputDir);
        // "internal" adds no flag; "files" repeats "--spitalliste <path>" once per chosen file.
        if (slMode.equals("files")) {
            for (String slFile : slfiles) {
                args.add("--spitalliste");
                args.add(slFile);
            }
        } else if (slMode.equals("none")) {
            args.add("--no-spitalliste");
        }
        if (fmtExcel.isSelected()) {
            args.add("--fmt");
            args.add("excel");
        } else if (fmtCsv.isSelected()) {
            args.add("--fmt");
            args.add("csv");
        } else if (fmtJson.isSelected()) {
            args.add("--fmt");
            args.add("json");
        } else if (fmtXml.isSelected()) {
            args.add("--fmt");
            args.add("xml");
        } else if (fmtScm.isSelected()) {
            args.add("--fmt");
            args.add("scm");
        }
        if (gafStandard.isSelected()) {
            args.add("--gaf");
            args.add("standard");
        } else if (gafErweitert.isSelected()) {
            args.add("--gaf");
            args.add("verbose");
        }
        // extended options
        int splitIdx = split.getSelectedIndex();
        // Index 0 is the no-split entry and adds no flag; index 3, for example, passes "--split
        // kanton".
        if (splitIdx > 0 && splitIdx < SPLIT_TOKENS.length) {
            args.add("--split");
            args.add(SPLIT_TOKENS[splitIdx]);
        }
        if (!slMode.equals("none") && filterCasesSl.isSelected()) {
            args.add("--filter-cases-sl");
        }
        String wohnkanton = wohnkantonOverride.getText().trim();
        if (!wohnkanton.isEmpty()) {
            args.add("--wohnkanton-override");
            args.add(wohnkanton);
        }
        args.add("--lang");
        // The engine gets the same language as the GUI.
        args.add(I18n.language());
        // GUI talks to the engine via the machine-readable tech protocol
        args.add("--tech-output");

        List<String> cmd = buildCliCommand(args.toArray(new String[0]));
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(false);
            groupProcess = pb.start();
            Thread reader = startOutputReader(groupProcess, this::groupOutputReceived);
            // Unlike scan and conversion, stderr lines of the grouping run are collected into
            // errors.
            Thread errorReader = startErrorReader(groupProcess, this::groupErrorReceived);
            new Thread(() -> {
                try {
                    groupProcess.waitFor();
                    reader.join();
                    errorReader.join();
                } catch (InterruptedException ignored) {
                }
                SwingUtilities.invokeLater(this::groupCompleted);
            }).start();
        } catch (Exception ignored) {
            groupProcess = null;
            // A run that cannot start, e.g. with no release for the care area, ends like a
            // cancelled one, so the controls come back.
            cancelled = true;
            groupCompleted();
        }
    }

    private void groupOutputReceived(String line) {
        // AUGMENT-BEGIN, AUGMENT-END and DATA-BEGIN carry file, type, file index and file total.
        // PROGRESS carries file, cases so far and total cases, and DATA-END adds the final counts
        // to the first four fields. Numeric fields must be integers, or parseInt throws inside the
        // handler.
        elapsed = System.currentTimeMillis() - started;
        String[] msg = line.split("\\|");
        if (msg.length == 0) return;

        switch (msg[0]) {
            case "AUGMENT-BEGIN":
                currentFilename = msg[1];
                currentFiletype = msg[2];
                currentFile = Integer.parseInt(msg[3]);
                currentTotalFiles = Integer.parseInt(msg[4]);
                status.setText(I18n.tr("StatusAugmentFile") + " " + currentFile + " / " + currentTotalFiles + ": "
                        + currentFilename + "  (" + currentFiletype + "). " + I18n.tr("WordTimeColon") + " " + formatElapsed(elapsed));
                break;
            case "AUGMENT-END":
                currentFilename = msg[1];
                currentFiletype = msg[2];
                currentFile = Integer.parseInt(msg[3]);
                currentTotalFiles = Integer.parseInt(msg[4]);
                status.setText(currentFile + " / " + currentTotalFiles + ": " + currentFilename + "  (" + currentFiletype
                        + "). " + I18n.tr("WordTimeColon") + " " + formatElapsed(elapsed));
                // END lines count the finished files for the summary in groupCompleted.
                numAugmentFiles++;
                refreshOutput();
                break;
            case "DATA-BEGIN":
                currentFilename = msg[1];
                currentFiletype = msg[2];
                currentFile = Integer.parseInt(msg[3]);
                currentTotalFiles = Integer.parseInt(msg[4]);
                status.setText(I18n.tr("StatusDataFile") + " " + currentFile + " / " + currentTotalFiles + ": "
                        + currentFilename + "  (" + currentFiletype + "). " + I18n.tr("WordTimeColon") + " " + formatElapsed(elapsed));
                break;
            case "PROGRESS":
                currentFilename = msg[1];
                currentCount = Integer.parseInt(msg[2]);
                currentTotalCount = Integer.parseInt(msg[3]);
                status.setText(I18n.tr("StatusDataFile") + " " + currentFile + " / " + currentTotalFiles + ": "
                        + currentFilename + "  (" + currentFiletype + ")  " + currentCount + I18n.tr("WordCasesShort") + " " + currentTotalCount + I18n.tr("WordCasesGesamt") + " " + I18n.tr("WordTimeColon") + " " + formatElapsed(elapsed));
                break;
            case "DATA-END":
                currentFilename = msg[1];
                currentFiletype = msg[2];
                currentFile = Integer.parseInt(msg[3]);
                currentTotalFiles = Integer.parseInt(msg[4]);
                currentCount = Integer.parseInt(msg[5]);
                currentTotalCount = Integer.parseInt(msg[6]);
                status.setText(currentFile + " / " + currentTotalFiles + ": " + currentFilename + "  (" + currentFiletype
                        + ")  " + currentCount + I18n.tr("WordCasesShort") + " " + currentTotalCount + I18n.tr("WordCasesGesamt") + " " + I18n.tr("WordTimeColon") + " " + formatElapsed(elapsed));
                // The final count per file feeds the case column in refreshOutput.
                datafileCounts.put(currentFilename, currentCount);
                numDataFiles++;
                refreshOutput();
                break;
            case "SPITALLISTE":
                sldefs.add(msg[1]);
                refreshOutput();
                break;
            case "OVERVIEW":
                // The counts are parsed and re-rendered, so "0012" is stored as "12".
                overview.add(msg[1] + "|" + Integer.parseInt(msg[2]) + "|" + Integer.parseInt(msg[3]));
                break;
            case "OVERVIEW-END":
                // OVERVIEW lines are collected quietly, and the grid is redrawn once when
                // OVERVIEW-END arrives.
                refreshOutput();
                break;
            case "TOTAL":
                totalCases = Integer.parseInt(msg[1]);
                break;
            // RELEASE and LICENSE lines are accepted but not used.
            case "RELEASE":
                break;
            case "LICENSE":
                break;
            case "ERROR":
                errors.add(msg[1]);
                refreshOutput();
                break;
            case "DEF-VERSION":
                defVersionText = msg[1];
                refreshOutput();
                break;
        }
    }

    private void groupErrorReceived(String line) {
        // Appended only; these lines appear at the next refreshOutput, at the latest in
        // groupCompleted.
        errors.add(line);
    }

    /** Cancels a running grouping: marks the run as cancelled and terminates the child process. */
    private void cancelClick() {
        // The flag is set before the process is killed, so groupCompleted, which is posted once
        // the process has ended, sees it.
        if (groupProcess != null && groupProcess.isAlive()) {
            cancelled = true;
            groupProcess.destroyForcibly();
            status.setText(I18n.tr("StatusCancelling"));
        }
    }

    private void groupCompleted() {
        groupProcess = null;
        // A cancelled run restores the controls and stops without a summary or a redraw of the
        // results.
        if (cancelled) {
            // show the group button again, re-enable file selection for another run
            groupRowLayout.show(groupRow, "group");
            selectFiles.setEnabled(true);
            setSlModeEnabled(true);
            status.setText(I18n.tr("StatusGroupingCancelled"));
            return;
        }
        elapsed = System.currentTimeMillis() - started;
        String summary = I18n.tr("StatusGroupingFinished") + " ";
        // Singular and plural words are chosen separately for cases, data files and augment files;
        // for example, 1 case, 2 data files and 1 augment file produce a singular case word, a
        // plural file word and the single-augment wording.
        if (totalCases == 1) {
            summary += I18n.tr("WordTotal") + " " + totalCases + I18n.tr("WordCaseSingularIn") + " ";
        } else {
            summary += I18n.tr("WordTotal") + " " + totalCases + I18n.tr("WordCasePluralIn") + " ";
        }
        if (numDataFiles == 1) summary += numDataFiles + I18n.tr("WordDataFileSingular");
        else summary += numDataFiles + I18n.tr("WordDataFilePlural");
        if (numAugmentFiles > 0) {
            if (numAugmentFiles == 1) summary += I18n.tr("WordAndOneAugmentFile");
            else summary += I18n.tr("WordAnd") + " " + numAugmentFiles + I18n.tr("WordAndAugmentFiles");
        }
        status.setText(summary + I18n.tr("WordTimeLabel") + " " + formatElapsed(elapsed));
        refreshOutput();
        groupRowLayout.show(groupRow, "group");
        selectFiles.setEnabled(true);
        setSlModeEnabled(true);
    }

    private String formatElapsed(long ms) {
        // Whole seconds below 90 show as seconds. From 90 on, whole minutes show without decimals
        // and anything else with one decimal: 45,000 ms gives "45s", 120,000 ms "2min", 100,000 ms
        // "1.7min". String.format uses the default locale, so the decimal separator may be a
        // comma.
        long s = ms / 1000;
        if (s < 90) {
            return s + "s";
        }
        if (s % 60 == 0) {
            return (s / 60) + "min";
        }
        return String.format("%.1fmin", s / 60.0);
    }

    // --- output ---

    private void refreshOutput() {
        // Rebuilds the grid from scratch: folder title, then the SPLG overview table or else the
        // augment and data file lists, then the spital list, definition version, SL definitions
        // and errors. y grows by one per row, and the shared constraints object c is reused, so
        // each section resets the gridwidth, insets and anchor it changed.
        resultsPanel.removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        int y = 0;

        if (inputDir != null) {
            JLabel title = new JLabel(inputDir);
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            c.gridx = 0;
            c.gridy = y;
            c.gridwidth = 4;
            c.insets = new Insets(0, 0, 5, 0);
            resultsPanel.add(title, c);
            c.gridwidth = 1;
            y++;
        }

        if (!overview.isEmpty()) {
            JLabel hdr = new JLabel(I18n.tr("LblSplgOverview"));
            hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
            c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(0, 0, 10, 0);
            resultsPanel.add(hdr, c); c.gridwidth = 1; y++;
            c.insets = new Insets(0, 0, 0, 0);

            // column header
            c.gridx = 0; c.gridy = y; resultsPanel.add(new JLabel("SPLG"), c);
            // The totals and groupable counts are right-aligned in columns 1 and 2, with a
            // 10-pixel gap from the name column.
            c.gridx = 1; c.insets = new Insets(0, 10, 0, 0); c.anchor = GridBagConstraints.NORTHEAST; resultsPanel.add(new JLabel(I18n.tr("LblColTotal")), c);
            c.gridx = 2; resultsPanel.add(new JLabel(I18n.tr("LblColGroupable")), c); c.anchor = GridBagConstraints.NORTHWEST; y++;

            for (String line : overview) {
                String[] parts = line.split("\\|");
                c.gridx = 0; c.gridy = y; c.insets = new Insets(0, 0, 0, 0);
                resultsPanel.add(new JLabel(parts[0]), c);
                c.gridx = 1; c.insets = new Insets(0, 10, 0, 0); c.anchor = GridBagConstraints.NORTHEAST; resultsPanel.add(new JLabel(parts[1]), c);
                c.gridx = 2; resultsPanel.add(new JLabel(parts[2]), c); c.anchor = GridBagConstraints.NORTHWEST; y++;
            }
        } else {
            if (!augmentfiles.isEmpty()) {
                JLabel hdr = new JLabel(I18n.tr("LblAugmentFiles"));
                hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
                c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(15, 0, 5, 0);
                resultsPanel.add(hdr, c); c.gridwidth = 1; y++;
                for (int i = 0; i < augmentfiles.size(); i++) {
                    c.gridx = 0; c.gridy = y; c.insets = new Insets(0, 0, 0, 0);
                    resultsPanel.add(new JLabel(augmentfiles.get(i)), c);
                    c.gridx = 1; c.insets = new Insets(0, 10, 0, 0);
                    resultsPanel.add(new JLabel(augmenttypes.get(i)), c);
                    y++;
                }
            }
            if (!datafiles.isEmpty()) {
                JLabel hdr = new JLabel(I18n.tr("LblDataFiles"));
                hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
                c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(15, 0, 5, 0);
                resultsPanel.add(hdr, c); c.gridwidth = 1; y++;
                for (int i = 0; i < datafiles.size(); i++) {
                    c.gridx = 0; c.gridy = y; c.insets = new Insets(0, 0, 0, 0);
                    resultsPanel.add(new JLabel(datafiles.get(i)), c);
                    c.gridx = 1; c.insets = new Insets(0, 10, 0, 0);
                    resultsPanel.add(new JLabel(datatypes.get(i)), c);
                    // Counts appear only for files that DATA-END has reported in the current run.
                    if (datafileCounts.containsKey(datafiles.get(i))) {
                        int cnt = datafileCounts.get(datafiles.get(i));
                        // A count of exactly 1 takes the singular word; every other value,
                        // including 0, takes the plural.
                        String cntStr = (cnt == 1) ? cnt + I18n.tr("WordCaseSingular") : cnt + I18n.tr("WordCasePlural");
                        c.gridx = 2; c.anchor = GridBagConstraints.NORTHEAST; resultsPanel.add(new JLabel(cntStr), c);
                        c.anchor = GridBagConstraints.NORTHWEST;
                    }
                    y++;
                }
            }
        }

        if (inputDir != null) {
            JLabel hdr = new JLabel(I18n.tr("LblSpitalliste"));
            hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
            c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(15, 0, 5, 0);
            // gridwidth stays 4 here, so each entry below also spans all columns; it is reset
            // after the loop.
            resultsPanel.add(hdr, c); y++;

            List<String> sllist = new ArrayList<>();
            if (slMode.equals("files")) {
                for (String slFile : slfiles) {
                    // The "{0}" placeholder receives only the file name, without its directory.
                    sllist.add(I18n.tr("SlUsedFile").replace("{0}", new File(slFile).getName()));
                }
            } else if (slMode.equals("none")) {
                sllist.add(I18n.tr("SlUsedNone"));
            } else {
                // Internal mode shows the file internalSlFile finds for the selected release, or
                // the missing text with the release name, or an empty name when no release is
                // selected.
                String rel = (String) release.getSelectedItem();
                String internalFile = internalSlFile(rel);
                sllist.add(internalFile != null
                        ? I18n.tr("SlUsedInternal").replace("{0}", internalFile)
                        : I18n.tr("SlUsedInternalMissing").replace("{0}", rel == null ? "" : rel));
            }
            for (String slText : sllist) {
                c.gridx = 0; c.gridy = y; c.insets = new Insets(0, 0, 0, 0);
                resultsPanel.add(new JLabel(slText), c); y++;
            }
            c.gridwidth = 1;
        }

        if (!defVersionText.isEmpty()) {
            JLabel hdr = new JLabel(I18n.tr("LblSplgDefinition"));
            hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
            c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(15, 0, 5, 0);
            resultsPanel.add(hdr, c); c.gridwidth = 1; y++;
            c.gridx = 0; c.gridy = y; c.insets = new Insets(0, 0, 0, 0);
            resultsPanel.add(new JLabel(defVersionText), c); y++;
        }

        if (!sldefs.isEmpty()) {
            JLabel hdr = new JLabel(I18n.tr("LblSlDefs"));
            hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
            c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(15, 0, 5, 0);
            resultsPanel.add(hdr, c); c.gridwidth = 1; y++;
            for (String sl : sldefs) {
                c.gridx = 0; c.gridy = y; c.insets = new Insets(0, 0, 0, 0);
                resultsPanel.add(new JLabel(new File(sl).getName()), c); y++;
            }
        }

        if (!errors.isEmpty()) {
            JLabel hdr = new JLabel(I18n.tr("LblErrors"));
            hdr.setFont(hdr.getFont().deriveFont(Font.BOLD));
            c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(15, 0, 5, 0);
            resultsPanel.add(hdr, c); c.gridwidth = 1; y++;
            for (String err : errors) {
                c.gridx = 0; c.gridy = y; c.gridwidth = 4; c.insets = new Insets(0, 0, 0, 0);
                resultsPanel.add(new JLabel(err), c); c.gridwidth = 1; y++;
            }
        }

        // filler
        c.gridx = 3; c.gridy = y; c.gridwidth = 1; c.weighty = 1.0; c.weightx = 1.0;
        // This empty label in column 3 takes all spare weight, so the real content stays packed at
        // the top left instead of being centred.
        c.fill = GridBagConstraints.BOTH;
        resultsPanel.add(new JLabel(), c);

        resultsPanel.revalidate();
        resultsPanel.repaint();
    }

    // --- engine child process ---

    /** Builds the command to run the engine: {@code java -jar splg-grouper-cli.jar} from the base directory. */
    private List<String> buildCliCommand(String... args) {
        // Runs the engine JAR that lies directly in baseDir on the same runtime as the GUI;
        // ProcessBuilder passes each argument as is, without a shell, so paths with spaces need no
        // quoting.
        List<String> cmd = new ArrayList<>();
        cmd.add(getJavaExecutable());
        cmd.add("-jar");
        cmd.add(baseDir + File.separator + "splg-grouper-cli.jar");
        Collections.addAll(cmd, args);
        return cmd;
    }

    private String getJavaExecutable() {
        // java.home points at the running runtime; the bare "java" fallback depends on the PATH.
        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            return javaHome + File.separator + "bin" + File.separator + "java";
        }
        return "java";
    }

    /**
     * Callback for one line of child output; the readers always call it on the event dispatch
     * thread.
     */
    @FunctionalInterface
    interface LineHandler {
        void handle(String line);
    }

    /** Reads the child process stdout line by line (tech protocol) and passes it to the handler
     *  on the event dispatch thread. */
    private Thread startOutputReader(Process proc, LineHandler handler) {
        // invokeLater keeps the lines in the order the engine wrote them and lets handlers change
        // Swing components. The loop ends when the process closes stdout, and read errors end it
        // silently. The started thread is returned so that a waiter can join it.
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Copied into an effectively final local so the lambda can capture it.
                    String l = line;
                    SwingUtilities.invokeLater(() -> handler.handle(l));
                }
            } catch (IOException ignored) {
            }
        });
        thread.start();
        return thread;
    }

    /** Continuously reads and discards stderr to avoid blocking the child process on a full pipe. */
    private void startErrorReader(Process proc) {
        startErrorReader(proc, null);
    }

    private Thread startErrorReader(Process proc, LineHandler handler) {
        // With a null handler, lines are read and dropped; draining the stream keeps the child
        // from stalling on a full stderr pipe.
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (handler != null) {
                        String l = line;
                        SwingUtilities.invokeLater(() -> handler.handle(l));
                    }
                }
            } catch (IOException ignored) {
            }
        });
        thread.start();
        return thread;
    }

    /**
     * The language is set first because the constructor reads translated texts, and the look and
     * feel is set before any component exists. The window is then built on the event dispatch
     * thread.
     */
    public static void main(String[] args) {
        // initialise the language from the command line or the system locale
        I18n.init(resolveLanguage(args));
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        SwingUtilities.invokeLater(() -> new SplgGrouperGui().setVisible(true));
    }

    /** Determines the GUI language: {@code --lang de|fr|it} on the command line, otherwise the
     *  system locale, otherwise German. */
    private static String resolveLanguage(String[] args) {
        // The loop stops one element early, so a trailing "--lang" is ignored instead of reading
        // past the array. ["--lang","fr"] gives "fr"; ["--lang","en"] falls through to the locale,
        // and an "en" locale then gives "de".
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--lang")) {
                String l = args[i + 1];
                if (l.equals("de") || l.equals("fr") || l.equals("it")) return l;
            }
        }
        String sys = Locale.getDefault().getLanguage();
        if (sys.equals("fr") || sys.equals("it")) return sys;
        return "de";
    }
}
