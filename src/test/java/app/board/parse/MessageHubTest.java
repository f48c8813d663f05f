/*
 * Drives MessageHub through a BoardController against a StandInBoard plugged into Robolectric's
 * USB manager. Every message the hub posts to a main-looper Handler is recorded in got as a
 * type/payload pair. Tests wait on that list with TestBoard.waitFor, which idles the main looper
 * so the posted messages get delivered. The detected helper waits for the first settings report
 * and then stops the poll thread, so a test's own fetch and push calls are the only traffic on the
 * board. tearDown stops polling before release and unplugging, and it resets the static activePort
 * so the next test starts with no port.
 */
package app.board.parse;

import static app.board.parse.MessageHub.MessageType.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.board.parse.MessageHub.MessageType;
import app.board.parse.core.BoardController;
import com.aldatra.android.oko_m4.board.StandInBoard;
import com.aldatra.android.oko_m4.BoardSettings;
import com.aldatra.android.oko_m4.TestBoard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageHubTest {
    /**
     * Each entry holds the MessageType decoded from arg1 and the message's obj, appended in the
     * order the main looper delivers them; last and seen read it and expectStatus clears it.
     */
    private final List<Object[]> got = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // arg1 carries the type code, and fromCode turns it back into the enum constant that
            // last and seen compare by identity.
            got.add(new Object[] {MessageType.fromCode(m.arg1), m.obj});
        }
    };
    private BoardController controller;

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            // Polling is stopped and its thread joined for up to 5 s before release, so no poll
            // pass runs while the port is being closed.
            controller.connection.running = false;
            controller.connection.pollThread.join(5000);
            // release runs only while a port is still open; a test that already released, or whose
            // board never opened, leaves activePort null and skips it.
            if (MessageHub.activePort != null) {
                controller.release();
            }
        }
        TestBoard.unplug();
        // activePort is static and outlives the test, so it is cleared even when no controller was
        // built.
        MessageHub.activePort = null;
    }

    private MessageHub start(StandInBoard board, boolean permission) {
        // The board is plugged before the controller is built, so the controller's hub finds the
        // device on its first poll.
        TestBoard.plug(board, permission);
        controller = new BoardController(ui, RuntimeEnvironment.getApplication());
        return controller.connection;
    }

    /** Detected and settings read, then polling stopped so the test alone talks to the board. */
    private MessageHub detected(StandInBoard board) throws InterruptedException {
        MessageHub hub = start(board, true);
        // SHOW_SETTINGS arrives only after the detecting pass has posted status, version and
        // product, so its arrival marks the end of that pass.
        assertTrue(TestBoard.waitFor(() -> last(SHOW_SETTINGS) != null));
        hub.running = false;
        hub.pollThread.join(5000);
        return hub;
    }

    private Object last(MessageType type) {
        // The list is scanned from the end, so the newest payload of that type wins; the method
        // returns null when the type never arrived.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i)[0] == type) {
                return got.get(i)[1];
            }
        }
        return null;
    }

    private boolean seen(MessageType type, String text) {
        // Uses a substring match on the payload's toString. An empty text matches any message of
        // the type, which statusFollowsTheBoard uses to prove that no STATUS was posted at all.
        return got.stream().anyMatch(m -> m[0] == type && m[1].toString().contains(text));
    }

    private void expectStatus(String label) {
        assertTrue(label, TestBoard.waitFor(() -> seen(STATUS, label)));
        // A board that fails detection must never also report "Detected"; clearing got afterwards
        // lets the next board case start from an empty record.
        assertFalse(label, seen(STATUS, "Detected"));
        got.clear();
    }

    private static List<Integer> commands(List<String> written, char mark) {
        // Counts how often mark occurs in each written command. With 14 settings sent five per
        // command, reading ('@') or writing ('!') gives [5, 5, 4].
        return written.stream().map(w -> (int) w.chars().filter(c -> c == mark).count()).collect(Collectors.toList());
    }

    @Test
    public void detectsTheBoardAndReadsItsSettings() throws InterruptedException {
        StandInBoard board = TestBoard.m4();
        // Register 1S backs steady_state_timeout, and 33 differs from the default 30, so the
        // assertion proves the value came from the board.
        board.registers.put("1S", 33);
        detected(board);
        assertEquals("Detected", last(STATUS));
        assertEquals("1.23", last(VERSION));
        assertEquals("M4", last(PRODUCT_VERSION));
        assertEquals(33, (int) ((BoardSettings) last(SHOW_SETTINGS)).steady_state_timeout);
    }

    @Test
    public void statusFollowsTheBoard() {
        StandInBoard silent = TestBoard.m4();
        silent.parserSilent = true;
        MessageHub hub = start(silent, true);
        expectStatus("Not accessible");
        // Each row gives firmware, product and the expected status: "123" with product "3" gives a
        // wrong product; "1x3" and "12" with product "4" give an unknown firmware.
        for (String[] board : new String[][] {{"123", "3", "Wrong product version"},
                {"1x3", "4", "Unknown firmware version"}, {"12", "4", "Unknown firmware version"}}) {
            TestBoard.unplug();
            // Before each replug the test waits for "Not detected" and a null activePort, so the
            // hub has dropped the old port.
            assertTrue(TestBoard.waitFor(() -> seen(STATUS, "Not detected") && MessageHub.activePort == null));
            got.clear();
            TestBoard.plug(new StandInBoard(board[0], board[1]), true);
            expectStatus(board[2]);
        }
        TestBoard.unplug();
        assertTrue(TestBoard.waitFor(() -> seen(STATUS, "Not detected") && MessageHub.activePort == null));
        got.clear();
        StandInBoard battery = TestBoard.m4();
        battery.productCode = "42477";
        TestBoard.plug(battery, false);
        int polls = hub.pollCount;
        // pollCount is read before the wait, so two full passes must finish with the permission
        // still withheld; during them the hub neither becomes ready nor posts any STATUS.
        assertTrue(TestBoard.waitFor(() -> hub.pollCount >= polls + 2));
        assertFalse(hub.boardReady || seen(STATUS, ""));
        TestBoard.grantPermission();
        assertTrue(TestBoard.waitFor(() -> seen(STATUS, "Detected")));
        assertTrue(last(PRODUCT_VERSION).toString().contains("2477"));
        assertEquals(2477, (int) hub.batteryType);
    }

    @Test
    public void fetchReadsInBatchesOfFiveAndNamesAMissingSetting() throws InterruptedException {
        StandInBoard board = TestBoard.m4();
        MessageHub hub = detected(board);
        // Clears the writes from the detecting pass, so only fetchSettings's commands are counted.
        board.written.clear();
        board.registers.put("1C", 48);
        assertEquals(48, (int) hub.fetchSettings().clock_recalibration_interval);
        assertEquals(Arrays.asList(5, 5, 4), commands(board.written, '@'));
        board.registers.remove("1C");
        // Without register 1C the whole fetch returns null, and the error names the setting by its
        // label.
        assertNull(hub.fetchSettings());
        assertTrue(TestBoard.waitFor(() -> seen(APPEND_ERROR, "Clock recalibration interval (h) was not read")));
    }

    @Test
    public void pushWritesChangedValuesAndReturnsTheBoardsAnswer() throws InterruptedException {
        StandInBoard board = TestBoard.m4();
        MessageHub hub = detected(board);
        BoardSettings settings = (BoardSettings) last(SHOW_SETTINGS);
        settings.steady_state_timeout = 45;
        board.written.clear();
        // pushSettings writes and then returns a new object read back from the board, hence
        // assertNotSame together with the value 45.
        BoardSettings answer = hub.pushSettings(settings);
        assertEquals(45, (int) board.registers.get("1S"));
        assertNotSame(settings, answer);
        assertEquals(45, (int) answer.steady_state_timeout);
        assertEquals(Arrays.asList(5, 5, 4), commands(board.written, '!'));
        // a board whose firmware version could not be read: nothing is written
        hub.firmwareVersion = null;
        assertNull(hub.pushSettings(settings));
    }

    @Test
    public void releaseDisablesTheParserAndClosesThePort() throws InterruptedException {
        StandInBoard board = TestBoard.m4();
        MessageHub hub = detected(board);
        // Polling was already stopped by detected; after this release activePort is null, so
        // tearDown does not release a second time.
        controller.release();
        assertTrue(board.written.contains("@Q"));
        assertFalse(board.parserOn);
        assertNull(MessageHub.activePort);
        assertFalse(hub.boardReady);
        assertNull(hub.pushSettings(BoardSettings.fromState(null)));
        assertTrue(TestBoard.waitFor(() -> seen(COMMUNICATION_STATUS, "No connection to the board")));
    }
}
