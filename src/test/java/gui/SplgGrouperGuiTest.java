/*
 * Start-up of the window: its language and the license notice.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplgGrouperGuiTest {

    @Test
    void startsInTheLanguageGivenOrInTheSystemsWhenItIsFrenchOrItalian() {
        // button() throws an AssertionError when no showing button has the text, so these lookups
        // check the French texts.
        try (GuiDriver gui = GuiDriver.start("--lang", "fr")) {
            gui.button("Choisir le dossier de données …");
            gui.button("Grouper");
            assertTrue(gui.labels().contains("Domaine de soins :"));
        }
        // The default locale is shared by the whole JVM, so it is restored in finally for later
        // tests.
        Locale system = Locale.getDefault();
        try {
            // "en" is no GUI language: the system's language is taken when it is fr or it,
            // else German
            Locale.setDefault(Locale.ITALIAN);
            try (GuiDriver gui = GuiDriver.start("--lang", "en")) {
                gui.button("Raggruppa");
            }
            Locale.setDefault(Locale.ENGLISH);
            try (GuiDriver gui = GuiDriver.start("--lang", "en")) {
                gui.button("Gruppieren");
                assertEquals("de", I18n.language());
            }
        } finally {
            Locale.setDefault(system);
        }
    }

    @Test
    void withoutLicenseTheNoticeStaysAboveTheFolderButtonAndRefusesAForgedLicense(@TempDir File dir) throws Exception {
        File forged = new File(dir, "license.txt");
        // Version 99 and a valid-until far ahead pass the other checks, so the refusal must come
        // from the license code.
        Files.writeString(forged.toPath(), "licensee=Spital Muster\nversion=99\nvalid-until=2999-12-31\nlicensecode="
                + Base64.getEncoder().encodeToString(new byte[64]) + "\n");
        try (GuiDriver gui = GuiDriver.start("--lang", "de")) {
            JLabel notice = gui.find(JLabel.class, l -> I18n.tr("MsgNoLicense").equals(l.getText()));
            int noticeY = GuiDriver.onEdt(() -> notice.getLocationOnScreen().y);
            int folderY = GuiDriver.onEdt(() -> gui.button(I18n.tr("BtnSelectDataFolder")).getLocationOnScreen().y);
            // Screen y grows downwards, so a smaller y places the notice above the folder button.
            assertTrue(noticeY < folderY);

            gui.choose(gui.button(I18n.tr("BtnSelectLicense")), forged);
            // takeMessage waits for the message box, reads it and closes it.
            assertEquals(I18n.tr("MsgLicenseInvalid"), gui.takeMessage());
            // The refused license leaves the no-license notice in place.
            assertTrue(gui.labels().contains(I18n.tr("MsgNoLicense")));
        }
    }
}
