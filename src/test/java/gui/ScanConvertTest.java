/*
 * Choosing a data folder (the engine's analyze run), converting old-format files, and the release
 * list of each care area.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanConvertTest {

    @Test
    void choosingAFolderListsItsFilesAndPreselectsCareAreaAndRelease(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "zusatz.aug").toPath(), "7|M17.1\n");
        // The cases leave in 2024 and 2025, and the preselected release below is R_2025.
        Files.writeString(new File(dir, "reha.dat").toPath(),
                "7|10000001|3|20241120|ZH|S72.0\n8|10000001|4|20250611|ZH|M16.1\n");
        // A .txt file is not one of the listed types, so it must not appear.
        Files.writeString(new File(dir, "notizen.txt").toPath(), "not a data file\n");
        try (GuiDriver gui = GuiDriver.start("--lang", "de")) {
            gui.choose(gui.button(I18n.tr("BtnSelectDataFolder")), dir);
            GuiDriver.waitUntil(() -> gui.button(I18n.tr("BtnGroup")).isEnabled());

            List<String> labels = gui.labels();
            // Augment files form their own group above the data files, each name followed by its
            // type word.
            assertTrue(Collections.indexOfSubList(labels, List.of(I18n.tr("LblAugmentFiles"), "zusatz.aug", "AUG",
                    I18n.tr("LblDataFiles"), "reha.dat", "DAT")) >= 0, labels.toString());
            assertFalse(labels.contains("notizen.txt"));
            assertTrue(labels.contains(I18n.tr("StatusBereit")));
            // The care-area combo is found by its first item, Akutsomatik, and must now show
            // Rehabilitation.
            assertEquals(I18n.tr("BereichRehabilitation"), gui.combo(I18n.tr("BereichAkutsomatik")).getSelectedItem());
            // The release combo then lists the R releases, so R_2025 is its first item.
            assertEquals("R_2025", gui.combo("R_2025").getSelectedItem());
            // R_2025 ships no internal spital list
            assertTrue(labels.contains(I18n.tr("SlUsedInternalMissing").replace("{0}", "R_2025")));
        }
    }

    @Test
    void aFolderWithoutDataFilesCannotBeGrouped(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "zusatz.aug").toPath(), "7|M17.1\n");
        try (GuiDriver gui = GuiDriver.start("--lang", "de")) {
            gui.choose(gui.button(I18n.tr("BtnSelectDataFolder")), dir);
            // With only an augment file the scan ends with the no-data status and the group button
            // stays disabled.
            GuiDriver.waitUntil(() -> gui.labels().contains(I18n.tr("StatusNoDataFiles")));
            assertFalse(GuiDriver.onEdt(() -> gui.button(I18n.tr("BtnGroup")).isEnabled()));
        }
    }

    @Test
    void oldFormatFilesAreConvertedToDataFilesAndArchived(@TempDir File dir) throws Exception {
        // A case spreads over records keyed by fallid: admin opens it, diag and beh add codes, and
        // neu and bew add nothing to the converted file.
        Files.writeString(new File(dir, "2024.alt").toPath(), "admin|1|10000001|1|20241231|ZH\n"
                + "diag|1|I21.0\nbeh|1|36.06\nneu|1|3200\nadmin|2|10000002|1|20241002|BE\ndiag|2|S06.0\nbew|2|x\n");
        try (GuiDriver gui = GuiDriver.start("--lang", "de")) {
            gui.choose(gui.button(I18n.tr("BtnSelectDataFolder")), dir);
            GuiDriver.waitUntil(() -> gui.labels().contains(I18n.tr("MsgFilesNeedConversion")));

            gui.click(gui.button(I18n.tr("BtnConvertFiles")));
            // After converting, the folder is read again and ends in the ready state.
            GuiDriver.waitUntil(() -> gui.labels().contains(I18n.tr("StatusBereit")));
            List<String> labels = gui.labels();
            assertTrue(Collections.indexOfSubList(labels, List.of("2024.dat", "DAT")) >= 0, labels.toString());
            assertFalse(labels.contains(I18n.tr("MsgFilesNeedConversion")));
            // Case 1's diag I21.0 and beh 36.06 are joined by a comma in record order.
            assertEquals(List.of("1|10000001|1|20241231|ZH|I21.0,36.06", "2|10000002|1|20241002|BE|S06.0"),
                    Files.readAllLines(new File(dir, "2024.dat").toPath()));
            // The old file is moved into archiv, so it is no longer offered for conversion.
            assertTrue(new File(dir, "archiv/2024.alt").isFile());
            // the conversion's cases preselect Akutsomatik 2024
            assertEquals("A_2024", gui.combo("A_2025").getSelectedItem());
        }
    }

    @Test
    void changingTheCareAreaListsItsReleasesNewestFirst() {
        // No folder is chosen; the release list is filled at start-up.
        try (GuiDriver gui = GuiDriver.start("--lang", "de")) {
            JComboBox<String> bereich = gui.combo(I18n.tr("BereichAkutsomatik"));
            assertEquals(List.of("A_2025", "A_2024"), GuiDriver.items(gui.combo("A_2025")));
            GuiDriver.onEdt(() -> {
                // Index 1 is the second care area; its release combo is then found by its new
                // first item, P_2025.
                bereich.setSelectedIndex(1);
                return null;
            });
            assertEquals(List.of("P_2025"), GuiDriver.items(gui.combo("P_2025")));
        }
    }
}
