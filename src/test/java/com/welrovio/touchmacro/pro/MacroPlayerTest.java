package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.welrovio.touchmacro.pro.encryption.AES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.autostart.AppSettings;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import playback.MacroScript;

@RunWith(RobolectricTestRunner.class)
public class MacroPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the player's calls; every action the player hands on is done (result 1). */
    static class Recorder implements MacroPlayer.PlayerListener {
        final StringBuilder calls = new StringBuilder();
        public void onStart() { calls.append("start "); }
        public void onFileChanged(String path) { calls.append("file "); }
        public void onActionBegin(MacroAction action) { calls.append("begin "); }
        public void onActionEnd(MacroAction action) { calls.append("end "); }
        public void onProgress(int currentCycle, int totalCycles) { }
        public void onBranch(MacroAction action, String reason) { }
        public void onTextFound(String text) { }
        public void onFinish(int exitCode) { calls.append("finish ").append(exitCode); }
        public int onActionResult(MacroAction action) { calls.append("action "); return 1; }
    }

    /** A row of 45 columns: name, action type, unique id, and "column=value" for others. */
    static String row(String name, int type, int id, String... set) {
        String[] f = new String[45];
        Arrays.fill(f, "");
        for (int i : new int[] {1, 2, 3, 4, 10, 16, 17, 18, 19}) f[i] = "0";
        f[0] = name;
        f[7] = "" + type;
        f[24] = "" + id;
        for (String s : set) f[Integer.parseInt(s.split("=")[0])] = s.split("=")[1];
        return String.join(",", f);
    }

    /**
     * Played twice (Replay 2): A, the group G of B and C run twice, the counter K (to E once it
     * reaches 2, to X at 5), a goto F to the group, X, E, and R resetting K.
     */
    @Before
    public void writeMacro() throws Exception {
        AppSettings.loadSettings(app);
        new File(MacroFiles.getMacroDir()).mkdirs();
        try (FileWriter w = new FileWriter(new File(MacroFiles.getMacroDir(), "walk.tmc"))) {
            w.write("Title,Touch Macro\nReplay,2\n" + ",\n".repeat(7) + "Title,X Start\n" + String.join("\n",
                    row("A", 0, 1), row("G", 0, 2, "13=1", "14=2"), row("\tB", 0, 3), row("\tC", 0, 4),
                    row("K", 11, 5, "44=2:268435464|5:268435463"), row("F", 10, 6, "18=268435458"),
                    row("X", 0, 7), row("E", 0, 8), row("R", 18, 9, "34=5")) + "\n");
        }
        new PlayStatusStore(app).setMacroFile("walk.tmc");
    }

    /** The player as the service builds it over the chosen macro file. */
    MacroPlayer player(String licenceName, String headerKey, String encodedHeader) {
        return new MacroPlayer(app, new MacroCsvManager(new PlayStatusStore(app).getMacroFile()),
                licenceName, headerKey, encodedHeader);
    }

    @Test
    public void playWithoutValidLicenceStopsAtTheGate() throws Exception {
        // The native stand-in has no licence for the service: no header, or one that decrypts
        // but whose check byte is wrong (3 bits are set in its low byte 0x34, not 5).
        byte[] packed = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0x0500000000001234L).array();
        String badCheckByte = AES.encrypt(Base64.encodeToString(packed, Base64.NO_WRAP), "key");
        for (String header : new String[] {null, badCheckByte}) {
            MacroPlayer player = player("", "key", header);
            Recorder recorder = new Recorder();
            player.setListener(recorder);
            player.start();
            player.join(10000);
            assertEquals("start finish 2", recorder.calls.toString());
            // the bar's skip (moveForth, which waits for the player's IDLE) returns once it has ended
            Thread skip = new Thread(player::moveForth);
            skip.setDaemon(true);
            skip.start();
            skip.join(5000);
            assertFalse(skip.isAlive());
        }
        assertEquals(app.getString(R.string.play_licence_limit), MacroPlayer.getErrorMessage(app, 2));
    }

    @Test
    public void aCropWithoutAlphaKeepsItsFirstRowAndColumn() {
        MacroPlayer player = player("", null, null);
        int[] red = new int[100 * 100];
        Arrays.fill(red, Color.RED);
        player.screenImage = Bitmap.createBitmap(red, 100, 100, Bitmap.Config.ARGB_8888);
        Bitmap crop = player.cropImage(50, 50, 20, 20, false, false, false);
        assertEquals(Color.RED, crop.getPixel(0, 0));
    }

    /** Behind the gate: the steps that run() takes per action, performAction then handleBranch. */
    @Test
    public void walksGroupsGotosCountersAndLoops() {
        MacroPlayer player = player("", null, null);
        player.setListener(new Recorder());
        MacroScript script = player.currentFile;
        StringBuilder walked = new StringBuilder();
        assertTrue(script.advance());
        MacroAction action;
        do {
            action = script.getCurrent().getAction();
            walked.append(action.command);
            assertEquals(1, player.performAction(action));
        } while (player.handleBranch(action, true));
        assertEquals("ABCBCKFBCBCKER".repeat(2), walked.toString());
        assertEquals(1, player.exitCode);

        assertFalse(script.jumpTo(0x10000000 | 99, true));
        action.actionType = 10;
        action.holdTime = 0x10000000 | 99;
        assertFalse(player.handleBranch(action, true));
        assertEquals(-1, player.exitCode);
    }
}
