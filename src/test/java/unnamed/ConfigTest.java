/*
 * Tests the static Config settings. Settings saved to a stream come back intact, and a stream
 * marked as an older version fills only its own fields. The settings form asks before dropping
 * edits and stores a saved change for the next start. backup and restore undo later changes, and
 * the index helpers convert in both directions. Localizer falls back to English for missing
 * strings and to the key for unknown ones.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import CyvoRix.MapCanvas;
import app.Emulator;
import app.MapMidlet;

public class ConfigTest {

    /**
     * Serialises the current static fields with Config.save. load reads bytes back into those same
     * static fields.
     */
    private static byte[] saved() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Config.save(new DataOutputStream(out));
        return out.toByteArray();
    }

    private static void load(byte[] data) throws IOException {
        Config.load(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void settingsComeBackFromTheirStreamAndOlderVersionsKeepNewerFields() throws IOException {
        Config.phoneNumber = "+100";
        Config.trackStep = 0.5;
        Config.mapsToRotate = new boolean[]{true, false, true, false, true, false, true};
        Config.proximityMeters = 500;
        Config.parallelLoad = true;
        byte[] data = saved();
        // The fields are overwritten after the snapshot, so only load can bring back the saved
        // values.
        Config.phoneNumber = "";
        Config.trackStep = 1.0;
        Config.mapsToRotate = new boolean[7];
        Config.proximityMeters = 10;
        Config.parallelLoad = false;
        load(data);
        assertEquals("+100", Config.phoneNumber);
        assertEquals(0.5, Config.trackStep, 0);
        assertFalse(Config.mapsToRotate[1]);
        assertTrue(Config.mapsToRotate[6]);
        assertEquals(500, Config.proximityMeters);
        assertTrue(Config.parallelLoad);

        // a version 40 stream ends after reconnectDelay: later fields keep their values
        data[3] = 40;
        // trackStep is read again from the cut stream (0.5), while proximityMeters, which lies
        // past the cut, keeps the 10 set here.
        Config.trackStep = 1.0;
        Config.proximityMeters = 10;
        load(data);
        assertEquals(0.5, Config.trackStep, 0);
        assertEquals(10, Config.proximityMeters);
    }

    @Test
    public void theSettingsFormSavesAChangeForTheNextStartAndBackOnAnUntouchedFormAsksNothing() throws Exception {
        Emulator.start();
        MapCanvas map = MapMidlet.map;
        // Opening the settings and going back with nothing changed returns straight to the map,
        // with no prompt.
        Emulator.command("options");
        Emulator.command("back");
        assertSame(map, Emulator.current());

        byte format = Config.coordinateFormat;
        Emulator.command("options");
        Form form = (Form) Emulator.current();
        ((ChoiceGroup) form.get(5)).setSelectedIndex(format % 3, true);
        Emulator.command("back");
        // Going back after an edit shows an alert. Answering no drops the edit, so the format is
        // unchanged.
        assertTrue(Emulator.current() instanceof Alert);
        Emulator.command("no");
        assertEquals(format, Config.coordinateFormat);

        Emulator.command("options");
        ((ChoiceGroup) ((Form) Emulator.current()).get(5)).setSelectedIndex(format % 3, true);
        // After a save, the form counts as untouched, so the next back goes straight to the map.
        Emulator.command("save");
        MapMidlet.display.setCurrent(map);
        Emulator.command("options");
        Emulator.command("back");
        assertSame(map, Emulator.current());
        // started again: the settings come from the store
        Config.staticClinitSuperClone();
        new MapCanvas();
        // The new canvas reads settings from the store, so the saved choice format % 3 + 1 comes
        // back.
        assertEquals(format % 3 + 1, Config.coordinateFormat);
    }

    @Test
    public void restoreUndoesChangesMadeAfterTheBackup() {
        Config.messageText = "before";
        Config.coordinateFormat = 1;
        // backup takes a snapshot of the fields, and restore puts both of them back.
        Config.backup();
        Config.messageText = "after";
        Config.coordinateFormat = 3;
        Config.restore();
        assertEquals("before", Config.messageText);
        assertEquals(1, Config.coordinateFormat);
    }

    @Test
    public void indexHelpersMapBothWaysAndTakeTheLastChoiceForOtherIndexes() {
        // Every valid index round-trips: 7 track steps, then 5 update intervals and 5 proximity
        // choices.
        for (int i = 0; i < 7; i++) {
            Config.setTrackStepIndex(i);
            assertEquals(i, Config.getTrackStepIndex());
        }
        for (int i = 0; i < 5; i++) {
            Config.setUpdateIntervalIndex(i);
            assertEquals(i, Config.getUpdateIntervalIndex());
            Config.setProximityIndex(i);
            assertEquals(i, Config.getProximityIndex());
        }
        // Out-of-range indexes 9 and -1 both fall to the last choice, giving trackStep 5.0 and
        // updateInterval 300000.
        Config.setTrackStepIndex(9);
        assertEquals(5.0, Config.trackStep, 0);
        Config.setUpdateIntervalIndex(-1);
        assertEquals(300000, Config.updateInterval);
        Config.settingsChanged = false;
        // The loop above ended on proximity index 4, so choosing it again is no change and leaves
        // settingsChanged false.
        Config.setProximityIndex(4);
        assertFalse(Config.settingsChanged);
    }

    @Test
    public void aLanguageFallsBackToEnglishForWhatItLacks() {
        // RU lacks "goto" and gets the English text. PR has its own "back" but borrows "preview".
        // An unknown key comes back unchanged.
        Localizer.setLanguage("RU");
        assertEquals("Goto", Localizer.getString("goto"));
        Localizer.setLanguage("PR");
        assertEquals("Voltar", Localizer.getString("back"));
        assertEquals("Scaled preview", Localizer.getString("preview"));
        Localizer.setLanguage("EN");
        assertEquals("nosuchkey", Localizer.getString("nosuchkey"));
    }
}
