/*
 * Runs the game twice in child JVMs that share a fresh temporary user.home, so the second start
 * reads the record stores the first one wrote. One case plays through the options menu and leaves
 * by the exit entry. The other writes a three-byte options record by hand. In both, a new start
 * prints the six option bytes it loaded, and the parent keeps the last output line that begins
 * with OPTIONS.
 */
package classes;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * Each start runs in a JVM of its own, as a new start of the phone's runtime does, on record
 * stores kept in files under a home folder that the two starts share.
 */
public class ExitRestartTest
{
    /**
     * Every child phase passes these same arguments, so the start that writes and the start that
     * reads open the same stores.
     */
    static final String[] FILE_STORES = { "--rms", "file" };

    @Test
    public void exitStoresTheOptionsAndANewStartReadsThemBack() throws Exception
    {
        File home = Files.createTempDirectory("seadogs").toFile();
        run(home, "play");
        assertEquals("OPTIONS 0 1 2 1 0 0", run(home, "read"));
    }

    @Test
    public void aShortOptionsRecordKeepsWhatItHoldsButNoProgress() throws Exception
    {
        File home = Files.createTempDirectory("seadogs").toFile();
        run(home, "short");
        // Of the stored bytes 5, 1, 3, only the first two come back; index 2 and the rest read 0.
        assertEquals("OPTIONS 5 1 0 0 0 0", run(home, "read"));
    }

    static String run(File home, String phase) throws Exception
    {
        // The child uses this JVM's own java binary and class path. Headless AWT lets it run
        // without a display, and its error stream is merged into the output read below.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
            "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Child.class.getName(), phase)
            .redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String line, result = null;
        while ((line = lines.readLine()) != null) if (line.startsWith("OPTIONS")) result = line;
        // The output is read to its end before waitFor, so a full pipe cannot hold the child up.
        assertEquals(0, child.waitFor());
        return result;
    }

    public static final class Child
    {
        public static void main(String[] args) throws Exception
        {
            try {
                play(args[0]);
            } finally {
                // Exiting in finally ends the child even while threads the game started are still
                // alive.
                System.exit(0);
            }
        }

        static void play(String phase) throws Exception
        {
            if (phase.equals("read")) {
                Play.start(FILE_STORES);
                byte[] o = GameController.options;
                System.out.println("OPTIONS " + o[0] + " " + o[1] + " " + o[2] + " " + o[3] + " " + o[4] + " " + o[5]);
            } else if (phase.equals("short")) {
                Play.start(FILE_STORES);
                try {
                    // Any existing options store is deleted first, so the hand-written record is
                    // the only one in it.
                    RecordStore.deleteRecordStore("RMS.SeaDogs.options");
                } catch (RecordStoreNotFoundException none) {
                }
                RecordStore store = RecordStore.openRecordStore("RMS.SeaDogs.options", true);
                store.addRecord(new byte[] { 5, 1, 3 }, 0, 3);
                store.closeRecordStore();
            } else {
                // The play phase changes two entries in the menu opened by main entry 5, each with
                // DOWN and FIRE. It then sets progress bytes 2 and 3 directly and leaves through
                // main entry 12.
                Play.startToMainMenu(FILE_STORES);
                Play.selectMain(5);
                Play.awaitMenu((byte) 2);
                Play.tap(Play.DOWN);
                Play.awaitMenu((byte) 2);
                Play.tap(Play.FIRE);
                Play.tap(Play.DOWN);
                Play.awaitMenu((byte) 2);
                Play.tap(Play.FIRE);
                Play.awaitMenu((byte) 0);
                GameController.options[2] = 2;
                GameController.options[3] = 1;
                Play.selectMain(12);
            }
        }
    }
}
