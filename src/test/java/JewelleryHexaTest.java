/*
 * Runs the JewelleryHexaN30i MIDlet under MicroEmulator's headless launcher and checks its menus,
 * key handling and board rules. It presses keys on the game canvas directly and reads or
 * overwrites the MIDlet's private fields through reflection. The board is 12 rows by 7 columns,
 * stored row by row in an 84-entry array where -1 means empty. The game loop runs on its own
 * thread, so checks on falling pieces poll with waitFor. prompt() instead holds the game on a
 * screen where nothing falls, so placePiece, findMatches and clearMarked can be called directly
 * and checked at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator headless, as the phone does, and drives its canvas with
 * the phone's key codes. The game loop runs on its own thread meanwhile.
 */
public class JewelleryHexaTest {

    /**
     * Values of the MIDlet's state field as these tests see them; pressing 5 on PROMPT gives
     * COUNTDOWN, which the game thread later turns into PLAYING.
     */
    static final int SPLASH = 0, TITLE = 1, PROMPT = 2, PLAYING = 3, GAME_OVER = 4, COUNTDOWN = 10;
    /**
     * In these tests the left soft key runs the selected entry or closes a text page, and the
     * right soft key opens the in-game menu or backs out.
     */
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Digit keys use their character codes, so KEY_5 is '5' = 53; while playing, 4 and 6 shift, 5
     * rotates, 8 drops and 2 spends a cheat.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    /**
     * Both are set again by each call to start().
     */
    JewelleryHexaN30i midlet;
    JewelleryHexaN30i.GameCanvas canvas;

    /**
     * Lets the lambdas given to waitFor throw the checked exceptions that the reflection helpers
     * raise.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void start() throws Exception {
        // Loading the MIDlet through the system class loader makes it the same class this test
        // sees, so the cast to JewelleryHexaN30i works.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "96", "65", "JewelleryHexaN30i"});
        midlet = (JewelleryHexaN30i) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        // moveCursor and rotatePiece draw through the Graphics captured by the first splash paint.
        waitFor(() -> get(canvas, "screenGraphics") != null);
    }

    /**
     * Checks before each 20 ms sleep, so a condition that already holds returns at once; after 10
     * seconds the assertion fails with "timed out".
     */
    void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * getDeclaredField looks only at the target's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    int state() throws Exception {
        return (Integer) get(midlet, "state");
    }

    JewelleryHexaN30i.GameCanvas.Menu menu() throws Exception {
        return (JewelleryHexaN30i.GameCanvas.Menu) get(canvas, "menu");
    }

    JewelleryHexaN30i.MenuScreen screen() throws Exception {
        return (JewelleryHexaN30i.MenuScreen) get(canvas, "screen");
    }

    byte selected() throws Exception {
        return (Byte) get(canvas, "selected");
    }

    /** The label the open menu shows at the given position. */
    String item(int position) throws Exception {
        // itemActions maps a position on screen to a label index, so the label follows the action
        // at that position, for example "Sound off" once sound has been switched off.
        return menu().labels[((byte[]) get(canvas, "itemActions"))[position]];
    }

    /**
     * Calls the canvas handlers on the test thread, so each press and release takes effect before
     * the next line runs.
     */
    void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    /** Leaves the splash and opens the title menu. */
    void titleMenu() throws Exception {
        // The first 5 leaves the splash for the title and the second opens the title menu.
        keys(KEY_5, KEY_5);
        assertTrue(menu().isActive());
    }

    /** Runs the open menu's entry at the given position. */
    void choose(int position) throws Exception {
        // Steps down until the selection reaches position, so position must be one the open menu
        // can select.
        while (selected() != position) {
            keys(DOWN);
        }
        keys(LEFT_SOFT);
    }

    void play() throws Exception {
        titleMenu();
        choose(0);
        // Choosing New Game leaves the state at PROMPT, and this 5 starts the countdown.
        keys(KEY_5);
        waitFor(() -> state() == PLAYING);
    }

    /** Lays out the board as cellsWith gives it. */
    void board(int... rowColValue) {
        // Copies into the canvas's own array rather than replacing it, so the game keeps the array
        // it holds.
        System.arraycopy(cellsWith(rowColValue), 0, canvas.cells, 0, 84);
    }

    /** Places the piece top, middle, bottom with its bottom entering (row, col) in half cells. */
    void place(int top, int middle, int bottom, int row, int col) {
        // Sets the piece and its position, then places it at once on the test thread.
        canvas.current = new int[]{top, middle, bottom};
        canvas.row = row;
        canvas.col = col;
        canvas.placePiece();
    }

    /** An empty board but for cell (row, col) holding value, for each triple given. */
    int[] cellsWith(int... rowColValue) {
        // Each triple sets index row * 7 + col, so (11, 1, 7) puts 7 at index 78.
        int expected[] = new int[84];
        Arrays.fill(expected, -1);
        for (int i = 0; i < rowColValue.length; i += 3) {
            expected[rowColValue[i] * 7 + rowColValue[i + 1]] = rowColValue[i + 2];
        }
        return expected;
    }

    @Test
    public void splashLeadsToTitleOnAKeyOrAfterFifteenFrames() throws Exception {
        assertEquals(SPLASH, state());
        keys(KEY_5);
        assertEquals(TITLE, state());

        // Launches again and presses nothing, so the splash has to give way to TITLE by itself,
        // with the menu still closed.
        start();
        waitFor(() -> state() == TITLE);
        assertFalse(menu().isActive());
    }

    @Test
    public void titleMenuOpensWrapsAndCloses() throws Exception {
        titleMenu();
        assertEquals("Jewellery Hexa", menu().title);
        // Up from entry 0 wraps to entry 5, so the title menu has six entries.
        keys(UP);
        assertEquals(5, selected());
        keys(DOWN);
        assertEquals(0, selected());
        keys(RIGHT_SOFT);
        assertFalse(menu().isActive());
        assertEquals(TITLE, state());
    }

    @Test
    public void newGameCountsDownToAnEmptyBoard() throws Exception {
        titleMenu();
        choose(0);
        assertEquals(PROMPT, state());
        assertFalse(menu().isActive());
        keys(KEY_5);
        assertEquals(COUNTDOWN, state());
        waitFor(() -> state() == PLAYING);
        assertArrayEquals(cellsWith(), canvas.cells);
        assertEquals(0, canvas.score);
        assertEquals(1, canvas.level);
        assertEquals(3, canvas.cheats);
    }

    @Test
    public void keysShiftRotateDropAndCheat() throws Exception {
        play();
        // Four presses pin col at 0 however far left it started.
        keys(KEY_4, KEY_4, KEY_4, KEY_4);
        assertEquals(0, canvas.col);
        keys(KEY_6);
        assertEquals(1, canvas.col);
        // Filling column 2 in every row blocks the next shift right, so col stays 1.
        for (int row = 0; row < 12; row++) {
            canvas.cells[row * 7 + 2] = 7;
        }
        keys(KEY_6);
        assertEquals(1, canvas.col);

        canvas.current = new int[]{0, 1, 2};
        keys(KEY_5);
        // Rotation moves the bottom block to the top: {0, 1, 2} becomes {2, 0, 1}.
        assertArrayEquals(new int[]{2, 0, 1}, canvas.current);

        keys(KEY_2);
        assertArrayEquals(new int[]{6, 6, 6}, canvas.next);
        assertEquals(2, canvas.cheats);
        canvas.next[0] = 0;
        canvas.cheats = 0;
        // With no cheats left, 2 leaves next and cheats unchanged.
        keys(KEY_2);
        assertEquals(0, canvas.next[0]);
        assertEquals(0, canvas.cheats);

        board(11, 1, 7);
        canvas.current = new int[]{0, 1, 2};
        keys(KEY_8);
        // The drop lands on the 7 at (11, 1), so the piece fills rows 8 to 10 with its bottom 2 at
        // (10, 1).
        waitFor(() -> canvas.cells[10 * 7 + 1] == 2);
        assertArrayEquals(cellsWith(8, 1, 0, 9, 1, 1, 10, 1, 2, 11, 1, 7), canvas.cells);
    }

    @Test
    public void aLineOfThreeClearsLetsBlocksFallAndScores() throws Exception {
        play();
        board(11, 4, 2, 11, 5, 2);
        canvas.current = new int[]{0, 1, 2};
        keys(KEY_8);
        waitFor(() -> canvas.score > 0 && !canvas.busy);
        assertEquals(1, canvas.score);
        // The piece drops in column 3, so its bottom 2 lands at (11, 3) beside the two 2s and the
        // three clear for 1 point. Its 0 and 1 then fall one row.
        assertArrayEquals(cellsWith(10, 3, 0, 11, 3, 1), canvas.cells);
    }

    @Test
    public void aBlockedStartEndsTheGameAndRecordsTheScore() throws Exception {
        play();
        canvas.score = 42;
        // Filling row 0, column 3 blocks the next piece, which ends the game on the game thread.
        canvas.cells[3] = 0;
        waitFor(() -> state() == GAME_OVER);
        // The top row of the high-score table holds the recorded 42 in its second column.
        assertEquals("42", screen().scores[0][1]);
        keys(KEY_5);
        assertEquals(PROMPT, state());
    }

    @Test
    public void highScoresKeepTheFiveBestHighestFirst() throws Exception {
        JewelleryHexaN30i.MenuScreen screen = screen();
        screen.addScore(30);
        // The 0 does not show as a score; ranks 3 to 5 stay as dashes.
        screen.addScore(0);
        screen.addScore(50);
        titleMenu();
        choose(2);
        assertTrue(screen.isVisible());
        assertArrayEquals(new String[]{"1. 50 Point", "2. 30 Point", "3.  - - - ", "4.  - - - ",
            "5.  - - - "}, screen.items);

        // Seven scores have now been added, and only the five highest are listed, so 10 drops out.
        for (int score : new int[]{10, 40, 60, 20}) {
            screen.addScore(score);
        }
        keys(RIGHT_SOFT);
        choose(2);
        assertArrayEquals(new String[]{"1. 60 Point", "2. 50 Point", "3. 40 Point", "4. 30 Point",
            "5. 20 Point"}, screen.items);
    }

    @Test
    public void settingsFlipTheirItemsAndGoBack() throws Exception {
        titleMenu();
        choose(3);
        assertEquals("Settings", menu().title);
        assertEquals("Sound on", item(0));
        // Each settings entry flips its flag and relabels itself: entry 0 for sound, entry 1 for
        // vibrate, and entry 2 goes back to the title menu.
        keys(LEFT_SOFT);
        assertFalse((Boolean) get(canvas, "soundOn"));
        assertEquals("Sound off", item(0));
        keys(DOWN, LEFT_SOFT);
        assertFalse((Boolean) get(canvas, "vibrateOn"));
        assertEquals("Vibrate off", item(1));
        keys(LEFT_SOFT);
        assertTrue((Boolean) get(canvas, "vibrateOn"));

        keys(DOWN, LEFT_SOFT);
        assertEquals(1, get(canvas, "menuType"));
        assertEquals("Jewellery Hexa", menu().title);
        assertTrue(menu().isActive());
        assertEquals(TITLE, state());
    }

    @Test
    public void inGameMenuPausesResumesRestartsAndLeaves() throws Exception {
        play();
        keys(RIGHT_SOFT);
        assertTrue(menu().isActive());
        assertTrue((Boolean) get(canvas, "paused"));
        int row = canvas.row;
        // While the menu is open and paused, the piece does not move in 900 ms.
        Thread.sleep(900);
        assertEquals(row, canvas.row);

        // Entry 0 closes the menu but the game stays paused; entry 1 resumes it, and row then
        // grows.
        keys(LEFT_SOFT);
        assertFalse(menu().isActive());
        assertTrue((Boolean) get(canvas, "paused"));

        keys(RIGHT_SOFT, DOWN, LEFT_SOFT);
        assertFalse(menu().isActive());
        assertFalse((Boolean) get(canvas, "paused"));
        waitFor(() -> canvas.row > row);

        keys(RIGHT_SOFT);
        // Entry 2 of the in-game menu restarts to PROMPT, and entry 6 leaves to the title.
        choose(2);
        assertEquals(PROMPT, state());

        keys(RIGHT_SOFT);
        choose(6);
        assertEquals(TITLE, state());
        assertFalse(menu().isActive());
        assertEquals(1, get(canvas, "menuType"));
    }

    @Test
    public void textPagesScrollWithinTheirLinesAndClose() throws Exception {
        titleMenu();
        choose(1);
        JewelleryHexaN30i.MenuScreen screen = screen();
        assertEquals("Instructions", screen.title.trim());
        // Scroll moves one line per key, stops at 0 going up and at the last line after 30 presses
        // down.
        keys(DOWN, DOWN);
        assertEquals(2, screen.scroll);
        keys(UP, UP, UP);
        assertEquals(0, screen.scroll);
        for (int i = 0; i < 30; i++) {
            keys(DOWN);
        }
        assertEquals(screen.items.length - 1, screen.scroll);
        keys(LEFT_SOFT);
        assertFalse(screen.isVisible());

        choose(4);
        assertEquals("Credits", screen.title.trim());
        assertTrue(screen.isVisible());
        keys(RIGHT_SOFT);
        assertFalse(screen.isVisible());
        assertTrue(menu().isActive());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        titleMenu();
        choose(5);
        // Exit ends the MIDlet, so MIDletBridge no longer returns this instance.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * The rules below run on the "Press 5 key" screen, where no piece falls, with the face frame
     * and preview that startGame sets.
     */
    void prompt() throws Exception {
        titleMenu();
        choose(0);
        assertEquals(PROMPT, state());
        // Sets the face frame and preview that startGame sets, so placePiece can run here.
        canvas.animUp = true;
        canvas.next = new int[]{0, 0, 0};
    }

    /** Fills the given cells with one colour and checks what findMatches marks. */
    void assertLine(boolean found, int... rowCol) {
        Arrays.fill(canvas.cells, -1);
        boolean expected[] = new boolean[84];
        for (int i = 0; i < rowCol.length; i += 2) {
            // Each given cell gets colour 3, and marked must be true on exactly those cells when a
            // line is found.
            canvas.cells[rowCol[i] * 7 + rowCol[i + 1]] = 3;
            expected[rowCol[i] * 7 + rowCol[i + 1]] = found;
        }
        assertEquals(found, canvas.findMatches());
        assertArrayEquals(expected, canvas.marked);
    }

    @Test
    public void findMatchesInEveryDirectionAndAlongTheBorders() throws Exception {
        prompt();
        // Horizontal, vertical and both diagonal lines match, including along the edges and
        // corners; two cells in a row do not.
        assertLine(true, 5, 2, 5, 3, 5, 4);
        assertLine(true, 4, 3, 5, 3, 6, 3);
        assertLine(true, 4, 2, 5, 3, 6, 4);
        assertLine(true, 4, 4, 5, 3, 6, 2);
        assertLine(true, 0, 0, 0, 1, 0, 2);
        assertLine(true, 11, 4, 11, 5, 11, 6);
        assertLine(true, 0, 0, 1, 0, 2, 0);
        assertLine(true, 9, 6, 10, 6, 11, 6);
        assertLine(false, 5, 2, 5, 3);
    }

    @Test
    public void specialPiecesClearTheirTargets() throws Exception {
        prompt();
        board(11, 0, 0, 11, 1, 0, 11, 6, 7, 10, 6, 1);
        // The 7 piece takes (11, 1) and the 7 at (11, 6) with it, and the 1 above falls into (11,
        // 6), for 3 points.
        place(7, 7, 7, 24, 3);
        assertArrayEquals(cellsWith(11, 0, 0, 11, 6, 1), canvas.cells);
        assertEquals(3, canvas.score);

        canvas.score = 0;
        board(11, 3, 0, 10, 3, 1, 11, 2, 0, 11, 6, 8);
        // The 8 piece clears the 0 and 1 under it in column 3, while the 8 at (11, 6) stays.
        place(8, 8, 8, 20, 3);
        assertArrayEquals(cellsWith(11, 2, 0, 11, 6, 8), canvas.cells);
        assertEquals(3, canvas.score);

        canvas.score = 0;
        board(11, 3, 4, 11, 0, 4, 11, 6, 5);
        // The 6 piece clears both 4s on the bottom row and leaves the 5.
        place(6, 6, 6, 22, 3);
        assertArrayEquals(cellsWith(11, 6, 5), canvas.cells);
        assertEquals(3, canvas.score);
    }

    @Test
    public void sevenClearedCellsQueueASpecialPieceUnlessACheatIsQueued() throws Exception {
        prompt();
        board(11, 1, 2, 11, 2, 2, 11, 3, 2, 11, 4, 2, 11, 5, 2, 11, 6, 2);
        // The bottom 2 lands at (11, 0) and makes seven 2s in a row, which scores 5 and makes the
        // 7 piece current.
        place(0, 1, 2, 24, 0);
        assertEquals(5, canvas.score);
        assertArrayEquals(new int[]{7, 7, 7}, canvas.current);

        board(11, 1, 2, 11, 2, 2, 11, 3, 2, 11, 4, 2, 11, 5, 2, 11, 6, 2);
        // A cheat piece queued as next takes that place instead of the 7 piece.
        canvas.next = new int[]{6, 6, 6};
        place(0, 1, 2, 24, 0);
        assertArrayEquals(new int[]{6, 6, 6}, canvas.current);
    }

    @Test
    public void cascadesRaiseTheChainMultiplier() throws Exception {
        prompt();
        board(11, 1, 2, 11, 2, 2, 11, 3, 4, 10, 1, 4, 10, 2, 4);
        // The three 2s clear for 1 point. The 4s then fall beside the 4 at (11, 3) and meet the
        // falling 1, and this second pass scores 2.
        place(0, 1, 2, 24, 0);
        assertArrayEquals(cellsWith(10, 0, 0, 11, 0, 1), canvas.cells);
        assertEquals(1 + 2, canvas.score);
    }

    @Test
    public void clearMarkedSpeedsUpAndRaisesTheLevelAtTheFloor() throws Exception {
        prompt();
        board();
        Arrays.fill(canvas.marked, false);
        set(canvas, "delay", 90L);
        canvas.level = 1;
        canvas.clearMarked(1);
        // With nothing marked, a delay of 90 comes out as 390 and the level rises to 2. A delay of
        // 200 drops to 180, and the level and score stay the same.
        assertEquals(390L, get(canvas, "delay"));
        assertEquals(2, canvas.level);

        set(canvas, "delay", 200L);
        canvas.level = 3;
        canvas.clearMarked(1);
        assertEquals(180L, get(canvas, "delay"));
        assertEquals(3, canvas.level);
        assertEquals(0, canvas.score);
    }
}
