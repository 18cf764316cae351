/*
 * The grouping run with its options, and cancelling it. The cases are grouped by the shipped
 * release A_2025: KAR1 takes I21/I22/I25, NCH1 C71/S06, GEB1 O80/O82, URO1 N20/C61, BP the rest;
 * its internal spital list holds KAR1 for 10000001, NCH1 (not KAR1) for 10000002, and BP for
 * 10000003, while 10000009 is on no list.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own window from scanned and disposes it through try-with-resources, so every
 * run starts from a fresh scan of its temp folder.
 */
class GroupingTest {

    /** Two data files with five cases and a line that can't be read, and one augment file. */
    private static GuiDriver scanned(File dir) throws Exception {
        // The last line of a.dat splits into only two fields, so it is reported as a.dat:4 and not
        // counted, which leaves three cases for the file.
        Files.writeString(new File(dir, "a.dat").toPath(), "1|10000001|1|20250301|ZH|I21.0\n"
                + "2|10000002|1|20250302|BE|I25.1\n3|10000002|1|20250303|BE|S06.0\nx|kaputt\n");
        // Case 4's hospital 10000009 is on no spital list, and case 5's Z00.0 matches none of the
        // named prefixes, so it falls to BP.
        Files.writeString(new File(dir, "b.dat").toPath(), "4|10000009|1|20250304|AG|J18.9\n"
                + "5|10000003|1|20250305|GE|Z00.0\n");
        // moves case 4 from BP to URO1
        Files.writeString(new File(dir, "c.aug").toPath(), "4|N20.1\n");
        // The German language is fixed so that texts written out literally below, such as "3
        // Fälle" and the summary sentence, match.
        GuiDriver gui = GuiDriver.start("--lang", "de");
        gui.choose(gui.button(I18n.tr("BtnSelectDataFolder")), dir);
        // The group button turns enabled once the scan has listed the data files, so grouping only
        // starts after the scan.
        GuiDriver.waitUntil(() -> gui.button(I18n.tr("BtnGroup")).isEnabled());
        return gui;
    }

    /**
     * The finished status carries more text after its prefix, hence startsWith; every showing
     * label is then returned.
     */
    private static List<String> group(GuiDriver gui) {
        gui.click(gui.button(I18n.tr("BtnGroup")));
        GuiDriver.waitUntil(() -> gui.labels().stream().anyMatch(l -> l.startsWith(I18n.tr("StatusGroupingFinished"))));
        return gui.labels();
    }

    /**
     * The rows must appear as one unbroken run in this order, so an extra row between them fails;
     * the whole label list is the failure message.
     */
    private static void assertRows(List<String> labels, String... rows) {
        assertTrue(Collections.indexOfSubList(labels, List.of(rows)) >= 0, labels.toString());
    }

    @Test
    void groupingWithTheInternalListShowsTheOverviewFileCountsAndSummary(@TempDir File dir) throws Exception {
        try (GuiDriver gui = scanned(dir)) {
            // the file listing shows each file's case count once it is read, until the overview
            // replaces it
            List<String> shown = new ArrayList<>();
            JPanel results = (JPanel) gui.find(JScrollPane.class, p -> true).getViewport().getView();
            // Every label is recorded as it is added, because the per-file case counts are
            // replaced by the overview before group returns.
            results.addContainerListener(new ContainerAdapter() {
                @Override
                public void componentAdded(ContainerEvent e) {
                    if (e.getChild() instanceof JLabel) shown.add(((JLabel) e.getChild()).getText());
                }
            });
            List<String> labels = group(gui);
            // a.dat counts three cases, not four, since its unreadable line is left out.
            assertRows(shown, "a.dat", "DAT", "3 Fälle", "b.dat", "DAT", "2 Fälle");
            // KAR1 holds cases 1 and 2, but only 10000001 lists KAR1, giving 2 and 1; case 4
            // reaches URO1 by its augment code N20.1, yet its hospital is on no list, giving 0;
            // GEB1 has no cases and so no row between NCH1 and URO1.
            assertRows(labels, "SPLG", I18n.tr("LblColTotal"), I18n.tr("LblColGroupable"),
                    "KAR1", "2", "1", "NCH1", "1", "1", "URO1", "1", "0", "BP", "1", "1");
            // The duration at the end varies, so only the text before it is compared.
            assertTrue(labels.stream().anyMatch(l -> l.startsWith(
                    "Gruppierung abgeschlossen. Insgesamt 5 Fälle in 2 Datendateien und 1 Augment-Datei. Dauer: ")), labels.toString());
            assertRows(labels, I18n.tr("LblSplgDefinition"), "SPLG Akutsomatik 2025.1",
                    I18n.tr("LblSlDefs"), "spitalliste-sl.dat", I18n.tr("LblErrors"), "a.dat:4: expected 6 fields, found 2");
            assertTrue(labels.contains(I18n.tr("SlUsedInternal").replace("{0}", "spitalliste-sl.dat")));

            // SlModeNone is a radio button, which button() finds by its text like any
            // AbstractButton.
            gui.click(gui.button(I18n.tr("SlModeNone")));
            labels = group(gui);
            // without a list every case is groupable
            assertRows(labels, "KAR1", "2", "2", "NCH1", "1", "1", "URO1", "1", "1", "BP", "1", "1");
            assertTrue(labels.contains(I18n.tr("SlUsedNone")));

            // a new folder clears the last run's results
            gui.choose(gui.button(I18n.tr("BtnSelectDataFolder")), dir);
            // The ready status marks the end of the new scan, when the folder listing is back.
            GuiDriver.waitUntil(() -> gui.labels().contains(I18n.tr("StatusBereit")));
            labels = gui.labels();
            assertTrue(labels.contains("a.dat") && !labels.contains(I18n.tr("LblSplgDefinition"))
                    && !labels.contains(I18n.tr("LblErrors")), labels.toString());
        }
    }

    @Test
    void chosenListFilesAreUsedAndFilterTheCases(@TempDir File dir, @TempDir File listen) throws Exception {
        // A separate temp folder keeps the list file out of the scanned data folder.
        File liste = new File(listen, "bern-sl.dat");
        Files.writeString(liste.toPath(), "10000002|BE|3010|SPB|Spital Bern|KAR1\n");
        try (GuiDriver gui = scanned(dir)) {
            gui.choose(gui.button(I18n.tr("SlModeFiles")), liste);
            List<String> labels = group(gui);
            // Only 10000002 is listed, and only for KAR1: case 2 is groupable and case 1 is not;
            // case 3 of 10000002 is in NCH1, which the list doesn't grant, so 0.
            assertRows(labels, "KAR1", "2", "1", "NCH1", "1", "0", "URO1", "1", "0", "BP", "1", "0");
            assertTrue(labels.contains(I18n.tr("SlUsedFile").replace("{0}", liste.getName())));
            assertRows(labels, I18n.tr("LblSlDefs"), liste.getName());

            // The filter check box is among the extended options, and button() only finds showing
            // components.
            gui.click(gui.button(I18n.tr("ChkShowExtended")));
            gui.click(gui.button(I18n.tr("ChkFilterCasesSl")));
            // Only cases 2 and 3 of 10000002 are left, so the spital-list label follows straight
            // after the NCH1 row, with no URO1 or BP row.
            labels = group(gui);
            // only the cases of 10000002 are left
            assertRows(labels, "KAR1", "1", "1", "NCH1", "1", "0", I18n.tr("LblSpitalliste"));
        }
    }

    @Test
    void excelOutputIsSplitByKantonWithAPerCaseFile(@TempDir File dir) throws Exception {
        try (GuiDriver gui = scanned(dir)) {
            gui.click(gui.button(I18n.tr("GafStandard")));
            gui.click(gui.button(I18n.tr("ChkShowExtended")));
            JComboBox<String> split = gui.combo(I18n.tr("SplitNone"));
            // Swing components are changed on the event dispatch thread; the split combo was found
            // by its first item, the no-split entry.
            GuiDriver.onEdt(() -> {
                split.setSelectedItem(I18n.tr("SplitKanton"));
                return null;
            });
            group(gui);
        }
        Set<String> written = new TreeSet<>(List.of(new File(dir, "output").list()));
        // No AG file is expected although case 4 lives in AG; its hospital 10000009, on no list,
        // fits the unbekannt file, as a split by the hospital's canton would give.
        assertEquals(Set.of("splg-overview-BE.xlsx", "splg-overview-GE.xlsx", "splg-overview-ZH.xlsx",
                "splg-overview-unbekannt.xlsx", "splg-gaf-BE.xlsx", "splg-gaf-GE.xlsx", "splg-gaf-ZH.xlsx",
                "splg-gaf-unbekannt.xlsx"), written);
        // An xlsx file is a zip archive whose text cells sit in xl/sharedStrings.xml, so SPLG
        // names appear there as element content.
        try (ZipFile xlsx = new ZipFile(new File(dir, "output/splg-gaf-BE.xlsx"))) {
            String strings = new String(xlsx.getInputStream(xlsx.getEntry("xl/sharedStrings.xml")).readAllBytes());
            assertTrue(strings.contains(">NCH1<") && strings.contains(">KAR1<") && !strings.contains(">URO1<"), strings);
        }
    }

    @Test
    void cancellingOrFailingToStartARunBringsTheGroupButtonBack(@TempDir File dir) throws Exception {
        try (GuiDriver gui = scanned(dir)) {
            // Both clicks run in one event task, so cancel is pressed before any result of the run
            // can reach the window; cancel must already be showing for button() to find it.
            GuiDriver.onEdt(() -> {
                gui.button(I18n.tr("BtnGroup")).doClick();
                gui.button(I18n.tr("BtnCancel")).doClick();
                return null;
            });
            GuiDriver.waitUntil(() -> gui.labels().contains(I18n.tr("StatusGroupingCancelled")));
            assertTrue(GuiDriver.onEdt(() -> gui.button(I18n.tr("BtnGroup")).isShowing()
                    && gui.button(I18n.tr("BtnSelectDataFolder")).isEnabled()));

            // a run that can't start, with no release for the care area, ends the same way
            JComboBox<String> release = gui.combo("A_2025");
            // The release combo was found before clearing, since it is found by its first item;
            // with no release left the click can't start a run.
            GuiDriver.onEdt(() -> {
                release.removeAllItems();
                gui.button(I18n.tr("BtnGroup")).doClick();
                return null;
            });
            // The same restored state as after cancelling is required; the labels serve as failure
            // message.
            assertTrue(GuiDriver.onEdt(() -> gui.button(I18n.tr("BtnGroup")).isShowing()
                    && gui.button(I18n.tr("BtnSelectDataFolder")).isEnabled()), gui.labels().toString());
        }
    }
}
