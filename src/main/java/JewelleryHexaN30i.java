/*
 * A falling-block puzzle MIDlet for Nokia devices: columns of three blocks drop onto a 7 by 12
 * board, and any straight line of three equal blocks, diagonals included, is removed, with chained
 * removals scoring more. The MIDlet builds one GameCanvas whose own thread calls update about
 * every delay milliseconds. update dispatches on the MIDlet's state field to draw the splash,
 * title, prompt, countdown, play or game-over view into an off-screen buffer, which paint copies
 * to the display. Key presses move between states and drive the Menu, while MenuScreen draws text
 * pages and keeps five high scores in a record store. Screen size and block images are stored on
 * the MIDlet and read by the nested classes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds what the nested classes share: the game state read by update, paint and keyPressed, the
 * screen size set by GameCanvas's constructor, and the block images that constructor slices.
 */
public class JewelleryHexaN30i extends MIDlet {

    /**
     * Both fields are set during field initialisation, before the constructor body, so the canvas
     * exists when its thread starts. Building GameCanvas also loads every image and fills
     * screenWidth and screenHeight.
     */
    Display display = Display.getDisplay(this);
    GameCanvas gameCanvas = new GameCanvas(this);

    /**
     * Nine 7 by 5 pixel blocks. Indices 0 to 5 are the random colours, 6 is the cheat block, and 7
     * and 8 are the special blocks forced after large clears.
     */
    Image blockImages[];
    int screenWidth, screenHeight;

    /**
     * One of the STATE_ values below; GameCanvas.update dispatches on it each tick and key
     * handling changes it.
     */
    private int state;
    private static final int STATE_SPLASH = 0;
    private static final int STATE_TITLE = 1;
    private static final int STATE_PROMPT = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_COUNTDOWN = 10;
    private static final int STATE_GAME_OVER = 4;

    /**
     * The game thread starts here, before startApp shows the canvas, so the first splash ticks may
     * draw into the buffer before the canvas is current.
     */
    public JewelleryHexaN30i() {
        new Thread(gameCanvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Only makes the canvas current; the game thread is not started or stopped here.
     */
    public void startApp() {

        display.setCurrent(gameCanvas);

    }

    /**
     * A scrollable text page made of a title bar, four visible lines from scroll onward, a scroll
     * bar and a Back caption. It also owns the high-score table: five string slots stored as
     * records 1 to 5, with emptyScore marking an unused slot. It is an inner class of the MIDlet,
     * so the static GameCanvas creates it through owner.new.
     */
    class MenuScreen {

        String title;
        String items[];
        /**
         * Index of the first line shown; draw shows items scroll to scroll + 3.
         */
        int scroll = 0;
        /**
         * Rows of {rank, score text}, where the score text is emptyScore or a decimal number.
         */
        String scores[][];
        String emptyScore = " - - - ";
        /**
         * Integer form of an empty slot in addScore; every stored score ranks above it because
         * addScore ignores scores of zero or less.
         */
        int emptyValue = -1;
        String storeName = "JewelleryHexaN30i";
        RecordStore store = null;
        byte slots = 5;
        boolean visible;

        /**
         * Every slot starts ranked 1 to 5 and empty, which is what loadScores leaves in place when
         * the store holds no records yet.
         */
        public MenuScreen() {
            scores = new String[slots][2];
            for (int i = 0; i < scores.length; i++) {
                scores[i][0] = "" + (i + 1);
                scores[i][1] = emptyScore;
            }
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * Resets scroll to the top. For the title "High scores" the given items are ignored and
         * the lines are built from the stored table, with " Point" after filled slots, e.g. "1.
         * 120 Point" or "2.  - - - ".
         */
        private void setContent(String title, String items[]) {
            this.title = title;
            scroll = 0;
            if (title.equals("High scores")) {
                loadScores();
                String itemList[] = new String[slots];
                for (int i = 0; i < scores.length; i++) {
                    if (scores[i][1].equals(emptyScore)) {
                        itemList[i] = scores[i][0] + ". " + scores[i][1];
                    } else {
                        itemList[i] = scores[i][0] + ". " + scores[i][1] + " Point";
                    }
                }
                this.items = itemList;

            } else {
                this.items = items;
            }
        }

        /**
         * Needs at least one item, because the scroll bar divides by items.length.
         */
        public void draw(Graphics g) {

            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(0x88a0e0);
            Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(titleFont);
            // A two-pixel rule across the top; a white gap is later cut into it behind the title.
            g.fillRect(0, 3, screenWidth, 2);

            // Trimming before padding keeps the title from gaining spaces on every redraw, since
            // the padded text is stored back into title.
            title = (" " + title.trim() + " ");
            int titleWidth = 0;
            // The gap width is built as the sum of each character's width.
            for (int i = 0; i < title.length(); i++) {
                titleWidth += titleFont.stringWidth(title.substring(i, i + 1));
            }
            int titleX = screenWidth / 2 - titleWidth / 2;
            g.setColor(0xffffff);
            g.fillRect(titleX, 3, titleWidth, 2);

            g.setColor(0x000000);
            g.drawString(title, titleX, 0, Graphics.TOP | Graphics.LEFT);

            Font itemFont = Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL);
            g.setFont(itemFont);
            // Up to four lines, 12 pixels apart from y 14; indices past the end of items are
            // skipped.
            for (int i = scroll; i < scroll + 4; i++) {
                if (i < items.length) {
                    g.drawString(items[i], 0, 14 + (i - scroll) * 12, Graphics.TOP | Graphics.LEFT);
                }
            }

            int scX = screenWidth - 2;
            int scW = 2;
            // The thumb starts at y 13 and moves by scroll / items.length of a travel of
            // screenHeight - 22 pixels; its height is screenHeight / items.length. With 22 lines
            // and scroll 11 it sits halfway along that travel.
            int scY = 13 + scroll * (screenHeight - 12 - 10) / items.length;
            int scH = screenHeight / items.length;
            g.setColor(0x88a0e0);
            g.fillRect(scX, 12, scW, 44);
            g.setColor(0x0000ff);
            g.fillRect(scX, scY, scW, scH);
            g.setColor(0xffffff);
            // One-pixel white lines above and below set the thumb off from the track.
            g.fillRect(scX, scY - 1, scW, 1);
            g.fillRect(scX, scY + scH, scW, 1); 

            // White box behind the Back caption at the bottom right.
            g.fillRect(screenWidth - 30, screenHeight - 12, 40, 12);
            g.setColor(0x000000);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Back", 70, 55, Graphics.TOP | Graphics.LEFT);

        }

        public void scrollUp() {
            scroll--;
            if (scroll < 0) {
                scroll = 0;
            }
        }

        /**
         * Scrolling stops when the last item is the first line shown; with 5 items scroll stops at
         * 4.
         */
        public void scrollDown() {
            scroll++;
            if (scroll >= items.length - 1) {
                scroll = items.length - 1;
            }
        }

        /**
         * Reads records 1 to 5 into the slots in order, creating the store if it does not exist.
         * Any exception, such as a record id not yet present, ends the loop and leaves that slot
         * and the later ones as they were, so a new store keeps the empty entries. Errors while
         * closing, including a store that never opened, are ignored.
         */
        public void loadScores() {
            try {

                store = RecordStore.openRecordStore(storeName, true);

                for (int i = 0; i < scores.length; i++) {
                    scores[i][0] = "" + (i + 1);
                    scores[i][1] = new String(store.getRecord(i + 1));
                }
            } catch (Exception e) {
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

        /**
         * Inserts a positive score into the descending table and drops the lowest entry. Scores
         * are reloaded first so the table matches the store before it is rewritten.
         */
        public void addScore(int score) {
            int intScores[] = new int[slots];
            if (score <= 0) {
                return;
            }
            int newEntry = score;

            loadScores();

            // Empty slots become -1 so that any positive score ranks above them.
            for (int i = 0; i < scores.length; i++) {
                if (scores[i][1].equals(emptyScore)) {
                    intScores[i] = emptyValue;
                } else {
                    intScores[i] = Integer.parseInt(scores[i][1]);
                }
            }

            // Carries the new score down the list: each slot keeps the larger value and the
            // smaller moves on. With 50, 30, -1, -1, -1 and a new 40, slot 0 keeps 50 and carries
            // 40, slot 1 takes 40 and carries 30, slot 2 takes 30 and carries -1, giving 50, 40,
            // 30, -1, -1; the last carried value is dropped. Equal scores are both kept.
            for (int i = 0; i < intScores.length; i++) {
                int tempItem = intScores[i];
                intScores[i] = Math.max(newEntry, tempItem);
                newEntry = Math.min(newEntry, tempItem);
            }

            for (int i = 0; i < intScores.length; i++) {
                scores[i][1] = intScores[i] == emptyValue ? emptyScore : "" + intScores[i];
            }

            saveScores();
        }

        /**
         * Writes the five slots as records 1 to 5. Ids below getNextRecordID already exist and are
         * overwritten; the others are added. On a new store next is 1, so all five are added in
         * order and receive ids 1 to 5.
         */
        public void saveScores() {
            try {
                store = RecordStore.openRecordStore(storeName, true);
                int next = store.getNextRecordID();

                for (int i = 1; i <= slots; i++) {
                    if (i >= next) {
                        store.addRecord(scores[i - 1][1].getBytes(), 0, scores[i - 1][1].getBytes().length);
                    } else {
                        store.setRecord(i, scores[i - 1][1].getBytes(), 0, scores[i - 1][1].getBytes().length);
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * The game itself. The run thread calls update each tick, update draws the current state into
     * boardBuffer, and paint copies that buffer to the screen, adding the falling piece during
     * play. The board is 84 cells, 7 columns by 12 rows, each holding a block index or -1. The
     * falling piece is tracked by col and by row in half-cell steps from 0 to 24, so it falls 2.5
     * pixels a step. update and keyPressed are synchronized, so a key press never runs in the
     * middle of a tick.
     */
    static class GameCanvas extends FullCanvas implements Runnable {

        /**
         * selected is the highlighted menu position and optionCount the number of entries in the
         * current menu type.
         */
        private Menu menu;
        private byte selected, optionCount;
        /**
         * One row per menu type, each a list of label indices ending with -1: 0 is empty, 1 the
         * title menu, 2 settings, 3 the in-game menu. A label's index doubles as the action code
         * passed to menuAction.
         */
        private byte menuItems[][];
        /**
         * The current menu's action codes copied from menuItems, with the sound and vibrate
         * entries set to show the current setting; unused positions hold -1.
         */
        private byte itemActions[];
        private String labels[];
        private MenuScreen screen;
        private String creditLines[];
        private String instructionLines[];
        /**
         * Counts run-loop ticks up to 15; drawSplash leaves the splash when it reaches 15.
         */
        private int splashTicks;
        /**
         * Index into menuItems of the menu now loaded; the right soft key and action 13 act
         * differently per type.
         */
        private int menuType;
        private boolean soundOn;
        private boolean vibrateOn;
        /**
         * While set, the piece does not move down and gameplay keys are ignored; menu openings and
         * most menu actions set it.
         */
        private boolean paused;
        private Sound sound0, sound1, sound2, sound3, sound4, sound5;
        byte soundData0[], soundData1[], soundData2[], soundData3[], soundData4[], soundData5[];
        /**
         * Tick lengths in milliseconds: 150 outside play and 400 at game start; placePiece
         * shortens the tick by delayStep while it is at least delayFloor, and clearMarked resets
         * it when the level rises.
         */
        private final long delayMenu = 150, delayFloor = 90, delayStart = 400, delayStep = 10;
        private long delay;
        /**
         * boardBuffer is the off-screen frame every state draws into, savedBoard keeps the last
         * frame of a lost game for the game-over screen, and pieceImage holds the falling piece as
         * three stacked blocks, 7 by 15 pixels.
         */
        Image splashLogo;
        Image logo;
        Image pressImage;
        Image boxImage;
        Image digitImages[];
        Image charImages[];
        Image pieceImage;
        Image boardImage;
        Image boardBuffer;
        Image savedBoard;
        /**
         * boardGraphics draws into boardBuffer; screenGraphics is the Graphics handed to paint in
         * the splash state, which moveCursor and rotatePiece draw through directly.
         */
        Graphics boardGraphics, screenGraphics;
        Random random;
        /**
         * When set, rollPieces makes the next falling piece all block 7 or all block 8; placePiece
         * sets one after a large clear and resets both after rolling.
         */
        boolean force7 = false, force8 = false;
        /**
         * Row-major board: cell r * 7 + c holds -1 for empty or a block image index.
         */
        int cells[];
        /**
         * Cells chosen for removal by the mark methods and findMatches, consumed by clearMarked.
         */
        boolean marked[];
        /**
         * current is the falling piece from top (0) to bottom (2); next is the preview.
         */
        int current[], next[];
        byte cellCount;
        /**
         * Set by clearMarked's animation frames; paint's first repaint after such a frame copies
         * the buffer without adding the piece, then clears it.
         */
        boolean boardDirty;
        /**
         * Cell row is row / 2. timer drives the title blink and the countdown, matchCount totals
         * marked cells during one placement, and charFrame with comboTimer choose the character
         * animation.
         */
        int col, row, score, cheats, level, timer, matchCount, charFrame, comboTimer;
        /**
         * previewDrawn says the preview is up to date in the buffer, busy blocks shifting and
         * rotating while placePiece runs, and fastFall asks the next tick to drop the piece.
         */
        boolean animUp, previewDrawn, busy, fastFall;
        String title = "Jewellery Hexa";
        private final JewelleryHexaN30i owner;

        public GameCanvas(JewelleryHexaN30i midlet) {
            owner = midlet;
            menuItems = new byte[][]{
                {-1},
                {4, 5, 6, 7, 8, 9, -1},
                {0, 2, 13, -1},
                {10, 11, 12, 0, 2, 5, 13, 9, -1},};

            // Ten slots fit the longest row, the in-game menu's eight entries plus its -1 end
            // marker.
            itemActions = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
            labels = new String[]{"Sound on", "Sound off",
                "Vibrate on", "Vibrate off",
                "New game", "Instructions", "High scores", "Settings", "Credits", "Exit", "Pause", "Resume", "Restart", "Back to menu", "3 frames", "5 frames", "10 frames", "Game mode",};
            creditLines = new String[]{" ByteFox:", "  eng.bytefox.example",
                " Starlane:", "  www.starlane.",
                "  example"};
            instructionLines = new String[]{"It is a Tetris ",
                "version where ",
                "objects in ",
                "combinations of 3 ",
                "is falling down.",
                "They have to be ",
                "rearranged not to ",
                "fill the screen. ",
                "To be able to ",
                "rearrange the ",
                "falling objects",
                "Left -key 4",
                "Right -Key 6",
                "Turn around -key 5",
                "Fall quicker -key 8",
                "Cheat -Key 2",
                "Also look out for ",
                "special items. ",
                "They will help you. ",
                "To get the them ",
                "you need vaporise ",
                "7 items at once. "};
            menuType = 0;
            soundOn = true;
            vibrateOn = true;
            // Tone data for Nokia's Sound class in FORMAT_TONE; playSound(n) plays the Sound built
            // from soundDatan.
            soundData0 = new byte[]{2, 74, 58, 64, 4, 0, -87, 28, -59, 24, 97, -122, 26, 97, -86, 26, -119, -58, 28, 98, -55, -64, -116, 20, 114, 6, 32, 97, -122, 24, 105, -122, -96, 113, -121, 24, -78, 112, 43, 2, -48, 49, 5, 26, 97, -90, 28, 97, -56, 28, -126, -56, -80, -117, 10, -64, -100, 8, -63, 70, -96, 105, -122, -104, 114, 7, 40, 114, 43, 34, -62, 44, 43, 3, 16, 49, 3, 80, 48, -61, 12, 38, -62, -84, 38, -126, 108, 81, -90, 16, 97, -90, 44, -101, 12, 48, -86, 9, -96, -85, 20, 113, -117, 42, -61, 12, 42, -125, 76, 48, -61, 12, 42, -62, 108, 34, -62, 12, 42, -62, 108};
            soundData1 = new byte[]{2, 74, 58, 64, 4, 0, 57, 28, -59, 24, 73, -122, 24, 97, -122, 26, 97, -58, 44, -118, 20, 113, 11, 34, -126, 104, 81, -94, 16, 97, -90, 28, 98, -56, -80, -118, 20, 113, 6, -112, 97};
            soundData2 = new byte[]{2, 74, 58, 64, 4, 0, 39, 32, -59, 21, 97, 56, 17, -126, 78, 49, 68, -40, 69, -119, 57, 3, 80, 56, -61, 76, 52, -126, 8, 32, 64};
            soundData3 = new byte[]{2, 74, 58, -128, 64, 1, -110, 77, -88, -126, -48, 39, 0, 0, 0, 0, 65, 39, 32, 0};
            soundData4 = new byte[]{2, 74, 58, -128, 64, 1, -110, 77, -88, -126, -48, 39, 0, 0, 0, 0, 65, 39, 32, 0};
            soundData5 = new byte[]{2, 74, 58, 64, 4, 0, 15, 36, -59, 22, -127, -120, 21, -127, 104};
            delay = delayMenu;
            force7 = false;
            force8 = false;
            // Screen size is read once here and stored on the MIDlet for every class that draws.
            owner.screenWidth = this.getWidth();
            owner.screenHeight = this.getHeight();
            cellCount = 84;
            cells = new int[cellCount];
            marked = new boolean[cellCount];
            current = new int[3];
            next = new int[3];
            // Seeded from the clock, so the block sequence differs between runs.
            random = new Random(System.currentTimeMillis());
            try {
                splashLogo = Image.createImage("/ldc.png");
                logo = Image.createImage("/logo.png");
                pressImage = Image.createImage("/press.png");
                boxImage = Image.createImage("/box.png");
                boardImage = Image.createImage("/board.png");
                // The block strip is cut into nine 7 by 5 images by drawing it at x = -7 * i into
                // each blank image; the digit strip is cut the same way, 3 pixels apart. If a load
                // throws, the images after it stay null.
                owner.blockImages = new Image[9];
                Image blocks = Image.createImage("/block.png");
                for (int i = 0; i < owner.blockImages.length; i++) {
                    owner.blockImages[i] = Image.createImage(7, 5);
                    owner.blockImages[i].getGraphics().drawImage(blocks, -7 * i, 0, Graphics.LEFT | Graphics.TOP);
                }
                charImages = new Image[6];

                for (int i = 0; i < charImages.length; i++) {
                    charImages[i] = Image.createImage("/char_" + i + ".png");
                }
                digitImages = new Image[10];
                Image digits = Image.createImage("/num.png");
                for (int i = 0; i < digitImages.length; i++) {
                    digitImages[i] = Image.createImage(3, 6);
                    digitImages[i].getGraphics().drawImage(digits, -3 * i, 0, Graphics.LEFT | Graphics.TOP);
                }
            } catch (IOException e) {
                System.out.println("Image load error");
            }
            boardBuffer = Image.createImage(owner.screenWidth, owner.screenHeight);
            savedBoard = Image.createImage(owner.screenWidth, owner.screenHeight);
            boardGraphics = boardBuffer.getGraphics();
            pieceImage = Image.createImage(7, 15);
            // Starts on the title menu, type 1, which stays inactive until a key is pressed on the
            // title screen.
            menu = new Menu(labels);
            this.setMenuType(1);
            menu.setTitle(title);
            // MenuScreen is an inner class of the MIDlet, so this static nested class needs owner
            // to create it.
            screen = owner.new MenuScreen();
            sound0 = new Sound(soundData0, Sound.FORMAT_TONE);
            sound1 = new Sound(soundData1, Sound.FORMAT_TONE);
            sound2 = new Sound(soundData2, Sound.FORMAT_TONE);
            sound3 = new Sound(soundData3, Sound.FORMAT_TONE);
            sound4 = new Sound(soundData4, Sound.FORMAT_TONE);
            sound5 = new Sound(soundData5, Sound.FORMAT_TONE);
            owner.state = STATE_SPLASH;

        }

        /**
         * Runs one tick: draws the view for the current state into boardBuffer, then requests a
         * repaint. It is called by run and, after each menu action, by menuAction.
         */
        public synchronized void update() {

            switch (owner.state) {
                case STATE_SPLASH:
                    drawSplash();
                    break;
                case STATE_TITLE:
                    // Returning to the title restores the menu tick length.
                    delay = delayMenu;
                    drawTitle();
                    break;
                case STATE_PROMPT:
                    drawPrompt();
                    break;
                case STATE_PLAYING:
                    drawPlaying();
                    break;
                case STATE_GAME_OVER:
                    drawGameOver();
                    break;
                case STATE_COUNTDOWN:
                    drawCountdown();
                    break;
            }
            this.repaint();
        }

        /**
         * The logo is drawn on the first tick and then released; the buffer, never cleared here,
         * keeps the picture. Because splashTicks rises after each update, the state moves to the
         * title on the sixteenth tick, a little over two seconds at 150 ms, unless a key skips it.
         */
        private void drawSplash() {
            String poweredBy = "Powered by";
            String company = "ByteFox";

            if (splashLogo != null) {
                boardGraphics.drawImage(splashLogo, (owner.screenWidth - splashLogo.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
            }
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            boardGraphics.setFont(font);
            boardGraphics.setColor(0x88a0e0);
            // Centred as (width - text width) / 2, since the shift binds after the subtraction.
            boardGraphics.drawString(poweredBy, owner.screenWidth - font.stringWidth(poweredBy) >> 1, 35, Graphics.LEFT | Graphics.TOP);
            boardGraphics.drawString(company, owner.screenWidth - font.stringWidth(company) >> 1, 49, Graphics.LEFT | Graphics.TOP);

            if (splashTicks == 15) {
                // The state changes before playSound because playSound stays silent in the splash
                // state.
                owner.state = STATE_TITLE;
                playSound(0);
            } else {
                splashLogo = null;
            }
            System.gc();
        }

        /**
         * Shows, in order of priority, an open text page, the menu over the logo, or the logo with
         * a blinking press image.
         */
        private void drawTitle() {
            if (screen.isVisible()) {
                screen.draw(boardGraphics);
            } else {
                boardGraphics.drawImage(logo, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (menu.isActive()) {
                    menu.draw(boardGraphics, selected, optionCount, itemActions);
                } else {
                    timer++;
                    // Both conditions hold only when timer mod 12 is 0 or 1, so the image shows on
                    // two ticks in twelve, e.g. timer 12 and 13, then 24 and 25.
                    if (timer % 6 < 2 && timer % 4 <= 1) {
                        boardGraphics.drawImage(pressImage, owner.screenWidth / 2, owner.screenHeight - 10,Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }

        /**
         * STATE_PROMPT is the "Press 5 key" screen shown before a game.
         */
        public void drawPrompt() {

            clearScreen();
            boardGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            boardGraphics.drawImage(boxImage, (owner.screenWidth - boxImage.getWidth()) / 2, (owner.screenHeight - boxImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

            boardGraphics.setColor(0x000000);
            String prompt = "Press 5 key";
            Font font = boardGraphics.getFont();
            boardGraphics.drawString(prompt, owner.screenWidth - font.stringWidth(prompt) >> 1, 28, Graphics.LEFT | Graphics.TOP);
            // The pause box is drawn before any page or menu so they cover it.
            drawPauseOverlay();

            if (screen.isVisible()) {
                screen.draw(boardGraphics);
            } else if (menu.isActive()) {
                menu.draw(boardGraphics, selected, optionCount, itemActions);
            }

        }

        /**
         * Empties the board, resets score, level, three cheats and the 400 ms tick, then starts a
         * four-tick countdown.
         */
        public void startGame() {
            for (int i = 0; i < cellCount; i++) {
                cells[i] = -1;
            }
            score = 0;
            level = 1;
            cheats = 3;
            delay = delayStart;
            busy = false;
            fastFall = false;
            boardGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            drawStats();
            // Rolling twice makes both pieces fresh: the first call moves the preview left from
            // before (all zeros at first launch) into current, and the second replaces it with a
            // random one.
            rollPieces();
            rollPieces();
            owner.state = STATE_COUNTDOWN;
            timer = 4;
            charFrame = 0;
            comboTimer = 0;
            animUp = true;
        }

        /**
         * With timer set to 4, the ticks with timer 4 and 3 show Ready, the tick with 2 shows Go,
         * and the tick with 1 redraws the board and stats, draws an empty string and starts play.
         * The post-decrement in the first test lowers timer on every tick.
         */
        public void drawCountdown() {
            clearScreen();
            boardGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            boardGraphics.drawImage(boxImage, (owner.screenWidth - boxImage.getWidth()) / 2, (owner.screenHeight - boxImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            boardGraphics.setColor(0x000000);
            String count = "";
            if (timer-- > 2) {
                count = "Ready";
            } else if (timer > 0) {
                count = "Go";
            } else {
                boardGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawStats();
                owner.state = STATE_PLAYING;
            }
            Font font = boardGraphics.getFont();
            boardGraphics.drawString(count, owner.screenWidth - font.stringWidth(count) >> 1, 28, Graphics.LEFT | Graphics.TOP);
        }

        /**
         * Blanks and redraws the three number fields at x 73: score at y 5, cheats left at y 13
         * and level at y 21.
         */
        public void drawStats() {
            boardGraphics.setColor(0xffffff);
            boardGraphics.fillRect(73, 5, 16, 5);
            boardGraphics.fillRect(73, 13, 16, 5);
            boardGraphics.fillRect(73, 21, 16, 5);
            boardGraphics.setColor(0x000000);
            drawNumber(73, 5, Integer.toString(score));
            drawNumber(73, 13, Integer.toString(cheats));
            drawNumber(73, 21, Integer.toString(level));
        }

        /**
         * Draws text as digit glyphs at x, y, 5 pixels per digit. text may contain only the
         * characters 0–9.
         */
        private void drawNumber(int x, int y, String text) {
            int length = text.length();
            for (int i = 0; i < length; i++) {
                int digit = Integer.parseInt(text.substring(i, i + 1));
                boardGraphics.drawImage(digitImages[digit], x + i * 5, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        /**
         * Promotes the preview to the falling piece, or a forced all-7 or all-8 piece, and picks a
         * new random preview. The falling piece is redrawn into pieceImage top to bottom, and the
         * cursor returns to column 3, row 0, above the board.
         */
        public void rollPieces() {

            for (byte i = 0; i < 3; i++) {
                if (force7) {
                    current[i] = 7;
                } else if (force8) {
                    current[i] = 8;
                } else {
                    current[i] = next[i];
                }
                // nextInt can be negative, so the remainder lies in -5 to 5 and abs folds it to 0
                // to 5; blocks 6 to 8 never come from here.
                next[i] = Math.abs(random.nextInt() % 6);
            }
            Graphics g = pieceImage.getGraphics();
            for (int i = 0; i < 3; i++) {
                g.drawImage(owner.blockImages[current[i]], 0, i * 5, Graphics.LEFT | Graphics.TOP);
            }
            for (int i = 0; i < 3; i++) {
                // The preview slot is drawn and then covered by the new falling piece; clearing
                // previewDrawn makes the next tick's drawUpcoming put the preview back.
                boardGraphics.drawImage(owner.blockImages[next[i]], 55, 8 + i * 5, 0);
            }
            boardGraphics.drawImage(pieceImage, 55, 8, 0);
            previewDrawn = false;
            col = 3;
            row = 0;

        }

        /**
         * Advances the piece one step each tick, then draws overlays. While paused the whole board
         * is rebuilt in the buffer, because paint then copies only the buffer without adding the
         * piece.
         */
        public void drawPlaying() {
            dropPiece(fastFall);

            if (paused) {
                drawBoard();
            }
            drawPauseOverlay();
            if (screen.isVisible()) {
                screen.draw(boardGraphics);
            } else if (menu.isActive()) {
                menu.draw(boardGraphics, selected, optionCount, itemActions);
            }

        }

        /**
         * Rebuilds the buffer: background, preview, the falling piece, then the settled cells at 2
         * + c * 7, 2 + r * 5.
         */
        public void drawBoard() {

            boardGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < next.length; i++) {
                boardGraphics.drawImage(owner.blockImages[next[i]], 55, 8 + i * 5, Graphics.LEFT | Graphics.TOP);
            }

            // The piece's bottom edge sits at 2 + row * 2.5; row 10 puts its top at y 12. Integer
            // division drops the half pixel on odd rows.
            boardGraphics.drawImage(pieceImage, 2 + col * 7, 2 + row * 5 / 2 - 15, 0);
            for (int r = 0; r < 12; r++) {
                for (int c = 0; c < 7; c++) {
                    int i = r * 7 + c;
                    if (cells[i] >= 0) {
                        boardGraphics.drawImage(owner.blockImages[cells[i]], 2 + c * 7, 2 + r * 5, 0);
                    }
                }
            }

        }

        /**
         * Rebuilds the buffer without the falling piece and repaints; used when play resumes, as
         * paint adds the piece while boardDirty is false.
         */
        public void redrawBoard() {

            sleep(10);
            clearScreen();
            boardGraphics.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < next.length; i++) {
                boardGraphics.drawImage(owner.blockImages[next[i]], 55, 8 + i * 5, Graphics.LEFT | Graphics.TOP);
            }
            for (int r = 0; r < 12; r++) {
                for (int c = 0; c < 7; c++) {
                    int i = r * 7 + c;
                    if (cells[i] >= 0) {
                        boardGraphics.drawImage(owner.blockImages[cells[i]], 2 + c * 7, 2 + r * 5, 0);
                    }
                }
            }
            drawStats();
            this.repaint();
        }

        /**
         * One fall step per tick. A normal step places the piece at row 24 or when the cursor
         * cell, just below the piece, is filled; otherwise it moves half a cell down unless
         * paused. A fast fall jumps straight to the first such row and leaves placing to the next
         * tick.
         */
        public void dropPiece(boolean fastFall) {
            toggleAnim();
            if (fastFall) {
                playSound(4);
                drawUpcoming();
                int fallRow = row;
                // Scans half rows downward until the bottom or a filled cell; from row 4 in an
                // empty column it stops at 24.
                while (fallRow < 24) {
                    if (cells[fallRow / 2 * 7 + col] != -1) {
                        break;
                    }
                    fallRow++;
                }
                moveCursor(col, fallRow);
                this.fastFall = false;
            } else {

                if (!previewDrawn) {
                    drawUpcoming();
                }

                // Row 24 is tested first because its cursor index, 84 + col, lies past the board.
                if (row == 24) {
                    placePiece();
                } else {
                    if (cells[row / 2 * 7 + col] != -1) {
                        placePiece();
                    } else if (!paused) {
                        moveCursor(col, row + 1);
                    }
                }
            }
        }

        /**
         * Draws the preview once per piece; rollPieces clears previewDrawn.
         */
        public void drawUpcoming() {

            if (previewDrawn) {
                return;
            }
            for (int i = 0; i < next.length; i++) {
                boardGraphics.drawImage(owner.blockImages[next[i]], 55, 8 + i * 5, Graphics.LEFT | Graphics.TOP);
            }
            previewDrawn = true;
        }

        /**
         * Draws the move straight through screenGraphics rather than the buffer: it paints black
         * over the piece's old area, draws pieceImage at the new place, stores the position and
         * requests a repaint. paint must have captured screenGraphics in the splash state
         * beforehand.
         */
        public void moveCursor(int newCol, int newRow) {

            int oldX = col * 7;
            int oldY = row * 5 / 2;

            screenGraphics.setColor(0x000000);

            // From row 6 down the whole 15-pixel piece lies on the board; above it the piece's top
            // is above y 2, so only the part from y 2 to its bottom edge is blacked out. Row 4
            // clears 10 pixels from y 2.
            if (row < 6) {
                screenGraphics.fillRect(2 + oldX, 2, 7, oldY);
            } else {
                screenGraphics.fillRect(2 + oldX, 2 + oldY - 15, 7, 15);
            }
            screenGraphics.drawImage(pieceImage, 2 + newCol * 7, 2 + newRow * 5 / 2 - 15, 0);

            col = newCol;
            row = newRow;

            this.repaint();
        }

        /**
         * Lands the falling piece, runs the removals it causes and rolls the next piece. Removal
         * works in passes: a special block first, then findMatches until no line remains, each
         * pass scoring with a multiplier one higher than the last. The game ends here when a block
         * would land above the top row in column 3.
         */
        public void placePiece() {

            matchCount = 0;
            busy = true;
            boolean cheat = false;
            // A cheat piece is recognised by its bottom block being block 6.
            if (current[2] == 6) {
                cheat = true;
            }

            // The cursor cell is just below the piece, so the loop steps up a row before storing
            // each block and the bottom block current[2] goes in the row above the cursor. With
            // row 24 and col 3, cells 80, 73 and 66 receive current[2], current[1] and current[0].
            int index = cursorIndex();
            int chain = 1;

            for (byte i = 2; i >= 0; i--) {
                index -= 7;
                // A block that would go above row 0 is not stored. In column 3, where pieces
                // start, this ends the game unless it is a cheat piece: the frame with the piece
                // drawn in is kept for the game-over screen and the score goes into the high-score
                // table.
                if (index < 0) {
                    if (!cheat && col == 3) {
                        playSound(2);

                        owner.state = STATE_GAME_OVER;
                        Graphics savedGraphics = savedBoard.getGraphics();
                        boardGraphics.drawImage(pieceImage, 2 + col * 7, 2 + row * 5 / 2 - 15, 0);
                        savedGraphics.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                        screen.addScore(score);
                        return;
                    }
                } else {
                    cells[index] = current[i];
                }
            }

            // The tick shrinks by 10 ms per landing while it is at least 90, so it can reach 80;
            // clearMarked raises the level once it finds 90 or less.
            if (delay >= delayFloor) {
                delay -= delayStep;
            }

            // Specials act through the bottom block: 7 clears a 5 by 5 area around the cursor plus
            // every block equal to current[0], 8 clears the cursor's column, and a cheat clears
            // the cursor cell's colour and current[0]'s blocks. Each pass raises chain.
            if (current[2] == 7) {
                vibrate();
                markSameColor();
                clearMarked(chain++);
            }

            if (current[2] == 8) {
                vibrate();
                markColumn();
                clearMarked(chain++);
            }

            if (cheat) {
                vibrate();
                markCursorMatches();
                clearMarked(chain++);
            }

            // After each removal and fall, findMatches looks again; every pass clears at least
            // three filled cells, so the loop ends.
            while (findMatches()) {
                clearMarked(chain++);
            }

            // Seven or more cells cleared by one placement earn a special piece, unless a cheat
            // waits in the preview or this piece was already special, judged by current[0]. chain
            // is one more than the number of passes: one pass leaves 2 and gives a 7 piece, two
            // passes leave 3 and give an 8 piece.
            if (matchCount >= 7 && next[0] != 6 && current[0] != 7 && current[0] != 8) {
                if (chain % 2 == 0) {
                    force7 = true;
                } else {
                    force8 = true;
                }
            }

            // Settled cells only; paint adds the falling piece at its own position.
            boardGraphics.drawImage(boardImage, 0, 0, 0);
            for (int r = 0; r < 12; r++) {
                for (int c = 0; c < 7; c++) {
                    int i = r * 7 + c;
                    if (cells[i] >= 0) {
                        boardGraphics.drawImage(owner.blockImages[cells[i]], 2 + c * 7, 2 + r * 5, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            // comboTimer counts placements: a clearing one sets it to 5 and uses frames from 2,
            // other ones lower it by one and use frames from 0 until it drops below -5, then
            // frames from 4. From a new game, the sixth placement without a clear is the first to
            // reach -6.
            comboTimer--;
            if (matchCount > 0) {
                charFrame = 2;
                comboTimer = 5;
                animUp = true;
            } else if (comboTimer >= -5) {
                charFrame = 0;
                animUp = true;
            } else if (comboTimer < -5) {
                charFrame = 4;
                animUp = true;
            }

            // The force flags are reset only after rollPieces has read them; resetting them
            // earlier would lose the earned special piece.
            rollPieces();
            drawStats();
            toggleAnim();
            this.repaint();
            matchCount = 0;
            force7 = false;
            force8 = false;
            busy = false;
        }

        /**
         * Alternates charFrame up and down by one, so the character flips between two images
         * starting at the base frame set in placePiece; it is drawn straight into the buffer at
         * (52, 30).
         */
        public void toggleAnim() {
            if (animUp) {
                charFrame++;
                animUp = false;
            } else {
                charFrame--;
                animUp = true;
            }
            boardGraphics.drawImage(charImages[charFrame], 52, 30, Graphics.LEFT | Graphics.TOP);
        }

        /**
         * The cell just below the falling piece; at row 24 this is 84 + col, past the board.
         */
        public int cursorIndex() {
            return row / 2 * 7 + col;
        }

        /**
         * Rebuilds marked for a 7 piece: every cell equal to current[0], plus every filled cell in
         * the 5 by 5 square around the cursor cell. Only the square's cells add to matchCount. The
         * square is tested by row and column, so it stops at the board edges instead of wrapping
         * to the next row.
         */
        public void markSameColor() {

            int index = cursorIndex();
            int i = -1;
            int n = cellCount;
            // Clears all 84 marks; i is pre-incremented, so it runs 0 to 83.
            while (n-- > 0) {
                marked[++i] = false;
            }

            int centerRow = index / 7;
            int centerCol = index % 7;

            i = -1;
            for (int r = 0; r < 12; r++) {
                for (int c = 0; c < 7; c++) {
                    i++;

                    if (cells[i] == current[0]) {
                        marked[i] = true;
                    }

                    // every block within two rows and columns of the cursor
                    if (centerRow - 2 <= i / 7
                            && i / 7 <= centerRow + 2
                            && centerCol - 2 <= i % 7
                            && i % 7 <= centerCol + 2
                            && cells[i] > -1) {
                        marked[i] = true;
                        matchCount++;
                    }

                }

            }

        }

        /**
         * Marks and counts every filled cell of the cursor's column, rows 0 to 11.
         */
        public void markColumn() {

            int index = cursorIndex();
            int i = -1;
            int n = cellCount;
            while (n-- > 0) {
                marked[++i] = false;
            }

            int c = index % 7;
            for (i = 0; i < 12; i++) {
                int t = c + i * 7;
                if (cells[t] >= 0) {
                    marked[t] = true;
                    matchCount++;
                }
            }
        }

        /**
         * For a cheat piece: marks every cell of the cursor cell's colour and every cell equal to
         * current[0]. At the bottom the cursor lies past the board and the colour becomes 100,
         * which no cell holds, since cells only take -1 or block indices 0 to 8.
         */
        public void markCursorMatches() {

            int index = cursorIndex();
            int color;

            if (index >= cellCount) {
                color = 100;
            } else {
                color = cells[index];
            }

            int i = -1;
            int n = cellCount;
            while (n-- > 0) {
                marked[++i] = false;
            }

            i = -1;
            for (int r = 0; r < 12; r++) {
                for (int c = 0; c < 7; c++) {
                    i++;
                    if (cells[i] == color || cells[i] == current[0]) {
                        marked[i] = true;
                        matchCount++;
                    }
                }
            }
        }

        /**
         * Animates the removal of the marked cells: adjusts the speed, blinks them, empties them,
         * adds score, then lets the blocks above fall one row per frame until nothing moves. Each
         * frame is drawn into the buffer and repainted with a 15 ms pause, so the calling tick
         * lasts through the whole animation.
         */
        public void clearMarked(int multiplier) {

            // The level rises only once the tick is 90 ms or less; the tick then restarts at 400 -
            // level * 10 using the old level, 390 when leaving level 1. Otherwise it changes by 10
            // - level * 10: nothing at level 1, 10 ms faster at level 2.
            if (delay <= delayFloor) {
                delay = delayStart - level * delayStep;
                level++;
            }

            else {
                delay += delayStep - level * delayStep;
            }

            playSound(5);

            // Seven frames with flash 6 down to 0: odd frames cover marked cells with a flat
            // colour and even ones redraw their blocks, so they blink three times and end visible.
            for (int flash = 7; flash-- > 0;) {
                int i = -1;
                boardGraphics.setColor(0xffdeff);
                for (int r = 0; r < 12; r++) {
                    for (int c = 0; c < 7; c++) {
                        int cx = 2 + c * 7;
                        int cy = 2 + r * 5;
                        if (marked[++i]) {
                            if ((flash & 1) != 0) {
                                boardGraphics.fillRect(cx, cy, 7, 5);
                            } else {
                                boardGraphics.drawImage(owner.blockImages[cells[i]], cx, cy, 0);
                            }
                        } else if (cells[i] >= 0) {
                            boardGraphics.drawImage(owner.blockImages[cells[i]], cx, cy, 0);
                        }
                    }
                }
                boardDirty = true;
                drawStats();
                toggleAnim();
                this.repaint();
                sleep(15);
            }

            int count = 0;
            int i = -1;
            for (int r = 0; r < 12; r++) {
                for (int c = 0; c < 7; c++) {
                    i++;
                    if (marked[i]) {
                        count++;
                        cells[i] = -1;
                    }
                }
            }

            // Removing n cells scores (n - 2) times the pass multiplier: 3 cells in the first pass
            // give 1, 5 cells in a second pass give 6.
            if (count > 2) {
                score += (count - 2) * multiplier;
            }

            // Each pass draws one fall frame, then drops every block that has a gap below it by
            // one row.
            for (;;) {
                // This local row shadows the cursor field, which is left unchanged.
                int row = -1;
                int cx = 0;
                int cy = -1;
                boolean moved = false;

                boardGraphics.setColor(0xffdeff);
                for (int c = 0; c < 7; c++) {

                    // redraw the settled blocks at the bottom of the column
                    for (row = 12 - 1; row >= 0; row--) {
                        int block = cells[row * 7 + c];
                        cx = 2 + c * 7;
                        cy = 2 + row * 5;
                        if (block < 0) {
                            break;
                        }
                        boardGraphics.drawImage(owner.blockImages[block], cx, cy, 0);
                    }
                    // Rows 0 to row, above the settled stack, are painted over before the falling
                    // blocks are drawn back at their current rows. A full column leaves row at -1
                    // and fills nothing.
                    boardGraphics.fillRect(cx, 2, 7, (row + 1) * 5);

                    // A gap only in row 0 has nothing above it that could fall.
                    if (row == 0) {
                        continue;
                    }


                    for (int r = row; r >= 0; r--) {
                        int block = cells[r * 7 + c];
                        cy = 2 + r * 5;
                        if (block < 0) {
                            continue;
                        }
                        boardGraphics.drawImage(owner.blockImages[block], cx, cy, 0);

                        // Any block above the first gap means the column still has to fall.
                        moved = true;
                    }
                }

                boardDirty = true;
                drawStats();
                toggleAnim();
                this.repaint();

                // The loop ends after drawing one frame in which no column has a block above a
                // gap.
                if (!moved) {
                    break;
                }

                // Scanning each column from the bottom moves a block down at most one row per
                // pass, because a cell just emptied is next tested against the one above it.
                for (int t = 0; t < 7; t++) {
                    for (int y = 12 - 1; y > 0; y--) {
                        i = y * 7 + t;
                        if (cells[i] == -1 && cells[i - 7] >= 0) {
                            cells[i] = cells[i - 7];
                            cells[i - 7] = -1;
                        }

                    }

                }

                sleep(15);

            }

        }

        /**
         * Rebuilds marked from every straight line of three equal filled cells, adds the number of
         * marked cells to matchCount and returns whether any cell was marked. Longer runs are
         * covered by overlapping triples, so a run of four marks all four.
         */
        public boolean findMatches() {

            int i = -1;
            int n = cellCount;
            while (n-- > 0) {
                marked[++i] = false;
            }

            // runs through interior cells in all four directions
            for (int cy = 1; cy < 11; cy++) {
                for (int cx = 1; cx < 6; cx++) {
                    int t = cy * 7 + cx;
                    int color = cells[t];
                    if (color == -1) {
                        continue;
                    }

                    if (cells[t - 7 - 1] == color && cells[t + 7 + 1] == color) {
                        marked[t] = marked[t - 7 - 1]= marked[t + 7 + 1] = true;
                    }
                    if (cells[t - 7] == color && cells[t + 7] == color) {
                        marked[t] = marked[t - 7] = marked[t + 7] = true;
                    }
                    if (cells[t - 7 + 1] == color && cells[t + 7 - 1] == color) {
                        marked[t] = marked[t - 7 + 1] = marked[t + 7 - 1] = true;
                    }
                    if (cells[t - 1] == color && cells[t + 1] == color) {
                        marked[t] = marked[t - 1] = marked[t + 1] = true;
                    }

                }

            }

            // horizontal runs in the top and bottom rows
            for (int pos = 0; pos < 5; pos -= 77, pos++) {

                // pos runs 0 to 4 for triples starting in row 0 and, after adding 77, 77 to 81 for
                // the same columns in row 11; the loop update takes the 77 back off before
                // stepping to the next column.
                if (cells[pos] != -1 && cells[pos] == cells[pos + 1] && cells[pos] == cells[pos + 2]) {
                    marked[pos] = marked[pos + 1] = marked[pos + 2] = true;
                }
                pos += 77;
                if (cells[pos] != -1 && cells[pos] == cells[pos + 1] && cells[pos] == cells[pos + 2]) {
                    marked[pos] = marked[pos + 1] = marked[pos + 2] = true;
                }
            }

            // vertical runs in the leftmost and rightmost columns
            for (int start = 0; start < 70; start -= 6, start += 7) {
                // start walks column 0 at 0, 7, up to 63, so triple tops lie in rows 0 to 9;
                // adding 6 tests column 6 in the same row, and the update's -6 then +7 returns to
                // column 0 one row down.
                if (cells[start] != -1 && cells[start] == cells[start + 7] && cells[start] == cells[start + 14]) {
                    marked[start] = marked[start + 7] = marked[start + 14] = true;
                }
                start += 6;
                if (cells[start] != -1 && cells[start] == cells[start + 7] && cells[start] == cells[start + 14]) {
                    marked[start] = marked[start + 7] = marked[start + 14] = true;
                }
            }


            // Counted after all marking, so a cell lying in two lines counts once.
            for (int t = 0; t < cellCount; t++) {
                if (marked[t]) {
                    matchCount++;
                }

            }

            for (int t = 0; t < cellCount; t++) {
                if (marked[t]) {
                    return true;
                }

            }
            return false;
        }

        /**
         * Redraws the saved final board with the Game Over box each tick; a key pressed with no
         * menu or page open goes to the prompt for a new game.
         */
        public void drawGameOver() {

            boardGraphics.drawImage(savedBoard, 0, 0, 0);

            boardGraphics.drawImage(boxImage, (owner.screenWidth - boxImage.getWidth()) / 2, (owner.screenHeight - boxImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            boardGraphics.setColor(0x000000);
            String prompt = "Game Over";
            Font font = boardGraphics.getFont();
            boardGraphics.drawString(prompt, owner.screenWidth - font.stringWidth(prompt) >> 1, 28, Graphics.LEFT | Graphics.TOP);
            drawPauseOverlay();

            if (screen.isVisible()) {
                screen.draw(boardGraphics);
            } else if (menu.isActive()) {
                menu.draw(boardGraphics, selected, optionCount, itemActions);
            }
        }

        /**
         * Clears to white and copies the buffer. In unpaused play the falling piece is added at
         * its position except on the repaint after a removal frame; in the splash state the
         * Graphics is kept in screenGraphics for direct drawing later.
         */
        public void paint(Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
            if (owner.state == STATE_PLAYING) {
                if (!paused) {
                    if (boardDirty) {
                        g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                        boardDirty = false;
                    } else {
                        g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(pieceImage, 2 + col * 7, 2 + row * 5 / 2 - 15, 0);
                    }
                } else {
                    g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            } else if (owner.state == STATE_SPLASH) {
                screenGraphics = g;
                g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Tries these cases in order: leave the splash, open the title menu, scroll or close an
         * open text page, open the menu with a soft key, run or leave the menu with a soft key,
         * move the selection, and only when not paused the gameplay keys. Codes -6 and -7 are the
         * Nokia left and right soft keys; 50, 52, 53, 54 and 56 are the characters 2, 4, 5, 6 and
         * 8.
         */
        public synchronized void keyPressed(int keyCode) {
            // Id -1 starts no sound; with sound on, the call only stops playing sounds and the
            // vibration.
            playSound(-1);
            this.getGameAction(keyCode);

            if (owner.state == STATE_SPLASH) {
                owner.state = STATE_TITLE;
                playSound(0);
            } 
            else if (owner.state == STATE_TITLE && !menu.isActive()) {
				menu.setActive(true);
			}
            
            
            else if ((owner.state == STATE_TITLE || owner.state == STATE_PROMPT || owner.state == STATE_PLAYING || owner.state == STATE_GAME_OVER)
                    && screen.isVisible()) {
                // Codes -2 and 56 scroll down, -1 and 50 scroll up, and the soft keys, -5, space
                // or 5 close the page.
                switch (keyCode) {
                    case -2:
                    case 56:
                        screen.scrollDown();
                        break;
                    case -1:
                    case 50:
                        screen.scrollUp();
                        break;
                    case -7:
                    case -6:
                    case -5:
                    case 32:
                    case 53:
                        screen.setVisible(false);
                        break;
                }
            } else if ((owner.state == STATE_TITLE || owner.state == STATE_PROMPT || owner.state == STATE_PLAYING || owner.state == STATE_GAME_OVER)
                    && !menu.isActive() && (keyCode == -7 || keyCode == -6)) {
                // Opening the menu with a soft key pauses play, which freezes the piece.
                paused = true;
                menu.setActive(true);
            } else if ((owner.state == STATE_TITLE || owner.state == STATE_PROMPT || owner.state == STATE_PLAYING || owner.state == STATE_GAME_OVER)
                    && menu.isActive() && (keyCode == -7 || keyCode == -6)) {

                // The left soft key runs the selected entry. The right one closes the title or
                // in-game menu, the in-game one also resuming play through action 11, and from
                // settings goes back through action 13.
                if (keyCode == -6) {
                    paused = false;
                    menuAction(itemActions[selected]);
                } else {
                    if (menuType == 1 || menuType == 3) {
                        paused = false;
                        menu.setActive(false);
                        if (menuType == 3) {
                            menuAction(11);
                        }
                    } else {
                        menuAction(13);
                    }

                }

            } else if ((owner.state == STATE_TITLE || owner.state == STATE_PROMPT || owner.state == STATE_PLAYING || owner.state == STATE_GAME_OVER) && menu.isActive()) {
                // Up and down move the selection and wrap at both ends: up from 0 goes to
                // optionCount - 1.
                switch (keyCode) {
                    case -1:
                        selected--;
                        if (selected < 0) {
                            selected = (byte) (optionCount - 1);
                        }
                        break;
                    case -2:
                        selected++;
                        if (selected >= optionCount) {
                            selected = 0;
                        }
                        break;
                }
            } else if (!paused) {
                switch (owner.state) {
                    case STATE_PROMPT:
                        // Any key reaching this point at the prompt starts the game.
                        startGame();
                        break;
                    case STATE_PLAYING:
                        switch (keyCode) {
                            case 52:
                                shiftPiece(-1);
                                break;
                            case 53:
                                rotatePiece();
                                break;
                            case 54:
                                shiftPiece(1);
                                break;

                            case 50:
                                // cheat
                                if (next[0] != 6) {
                                    useCheat();
                                }
                                break;
                        }
                        break;
                    case STATE_GAME_OVER:
                        enterPrompt();
                        break;
                }
            }
        }

        /**
         * Fast fall starts on release of 8 and takes effect in the next tick's dropPiece.
         */
        public void keyReleased(int keyCode) {
            this.getGameAction(keyCode);
            if (owner.state == STATE_PLAYING && !paused) {
                switch (keyCode) {
                    case 56:
                        fastFall = true;
                        break;
                }
            }
        }

        /**
         * Moves the piece one column if it is not landing, not at row 24, not at the board edge,
         * and the neighbouring cell in the cursor row is empty.
         */
        public void shiftPiece(int dx) {

            if (busy) {
                return;
            }
            // Same cell as cursorIndex; at row 24 it lies past the board, so no shift happens.
            int index = row / 2 * 7 + col;
            if (index >= cellCount) {
                return;
            }
            if (dx < 0) {
                if (col <= 0) {
                    return;
                }
                if (cells[index - 1] != -1) {
                    return;
                }

            } else {
                if (col >= 6) {
                    return;
                }
                if (cells[index + 1] != -1) {
                    return;
                }

            }
            moveCursor(col + dx, row);
        }

        /**
         * Cycles the blocks downward: the bottom block moves to the top, so A, B, C from the top
         * becomes C, A, B. The new image is drawn straight to the screen through screenGraphics.
         */
        public void rotatePiece() {
            if (busy) {
                return;
            }
            playSound(3);
            int tmp = current[2];
            current[2] = current[1];
            current[1] = current[0];
            current[0] = tmp;
            Graphics pieceGraphics = pieceImage.getGraphics();
            for (int i = 0; i < current.length; i++) {
                pieceGraphics.drawImage(owner.blockImages[current[i]], 0, i * 5, 0);
            }
            screenGraphics.drawImage(pieceImage, 2 + col * 7, 2 + row * 5 / 2 - 15, 0);
        }

        /**
         * Spends one cheat to make the preview a piece of three block 6; nothing happens with none
         * left.
         */
        public void useCheat() {

            if (cheats <= 0) {
                return;
            }

            for (int i = 0; i < 3; i++) {
                next[i] = 6;
            }
            for (int i = 0; i < next.length; i++) {

                boardGraphics.drawImage(owner.blockImages[next[i]], 55, 8 + i * 5, 0);
            }
            cheats--;
            drawStats();
            this.repaint();
        }

        /**
         * Fills the shared text page and shows it over the current state until a closing key hides
         * it.
         */
        private void showScreen(String title, String items[]) {
            screen.setContent(title, items);
            screen.setVisible(true);
        }

        /**
         * Loads a menu type's action codes into itemActions, counts its entries and sets the sound
         * and vibrate entries to the current settings: code 0 or 1 for sound, 2 or 3 for vibrate,
         * at positions 0 and 1 in settings and 3 and 4 in the in-game menu. The selection returns
         * to the first entry.
         */
        public void setMenuType(int menuType) {
            this.menuType = menuType;
            for (int i = 0; i < itemActions.length; i++) {
                itemActions[i] = -1;
            }

            // The -1 end marker is copied but not counted: the in-game row of 9 values gives 8
            // options.
            optionCount = (byte) (menuItems[menuType].length - 1);
            System.arraycopy(menuItems[menuType], 0, itemActions, 0, menuItems[menuType].length);

            // Type 0 has no entries, so the settings step is skipped.
            if (optionCount <= 0) {
                return;
            }
            if (soundOn) {

                if (this.menuType == 2) {
                    itemActions[0] = 0;
                } else if (this.menuType == 3) {
                    itemActions[3] = 0;
                }
            } else if (this.menuType == 2) {
                itemActions[0] = 1;
            } else if (this.menuType == 3) {
                itemActions[3] = 1;
            }

            if (vibrateOn) {
                if (this.menuType == 2) {
                    itemActions[1] = 2;
                } else if (this.menuType == 3) {
                    itemActions[4] = 2;
                }
            } else if (this.menuType == 2) {
                itemActions[1] = 3;
            } else if (this.menuType == 3) {
                itemActions[4] = 3;
            }

            selected = 0;

        }

        /**
         * Runs one action code, which is also the index of its label, then redraws at once through
         * update.
         */
        void menuAction(int action) {

            switch (action) {
                case 4:
                    enterPrompt();
                    break;
                case 5:
                    paused = true;
                    showScreen("Instructions", instructionLines);
                    break;
                case 6:
                    showScreen("High scores", null);
                    break;
                case 7:
                    menu.setTitle("Settings");
                    setMenuType(2);
                    break;
                case 8:
                    showScreen("Credits", creditLines);
                    break;
                case 9:
                    menu.setActive(false);
                    exitGame();
                    break;
                case 10:
                    menu.setActive(false);
                    paused = true;
                    break;
                case 11:
                    menu.setActive(false);
                    paused = false;
                    redrawBoard();
                    break;
                case 12:
                    enterPrompt();
                    break;
                // Back: from settings or the in-game menu it loads the title menu and sets the
                // title state; from the in-game menu it also closes the menu and unpauses.
                case 13:
                    switch (menuType) {
                        case 2:
                        case 4:
                            menu.setTitle(title);
                            setMenuType(1);
                            break;
                        case 3:
                            menu.setTitle(title);
                            setMenuType(1);
                            menu.setActive(false);
                            paused = false;
                            break;
                    }
                    selected = 0;
                    owner.state = STATE_TITLE;
                    break;

                case 14:
                    returnToMenu(7);
                    break;
                case 15:
                    returnToMenu(5);
                    break;
                case 16:
                    returnToMenu(0);
                    break;
                case 17:
                    menu.setTitle("Game mode");
                    setMenuType(4);
                    break;
                // Sound and vibrate entries flip their setting and swap the entry's code in place,
                // at the position setMenuType uses for the current type; choosing Sound on in
                // settings turns sound off and shows Sound off.
                case 0:
                    paused = true;
                    soundOn = false;
                    if (menuType == 2) {
                        itemActions[0] = 1;
                    } else if (menuType == 3) {
                        itemActions[3] = 1;
                    }
                    break;
                case 1:
                    paused = true;
                    soundOn = true;
                    if (menuType == 2) {
                        itemActions[0] = 0;
                    } else if (menuType == 3) {
                        itemActions[3] = 0;
                    }
                    break;
                case 2:
                    paused = true;
                    vibrateOn = false;
                    if (menuType == 2) {
                        itemActions[1] = 3;
                    } else if (menuType == 3) {
                        itemActions[4] = 3;
                    }
                    break;
                case 3:
                    paused = true;
                    vibrateOn = true;
                    if (menuType == 2) {
                        itemActions[1] = 2;
                    } else if (menuType == 3) {
                        itemActions[4] = 2;
                    }
                    break;
            }
            update();
        }

        /**
         * Restores the title caption and the title menu.
         */
        private void returnToMenu(int type) {
            menu.setTitle(title);
            setMenuType(1);
        }

        /**
         * Prepares a new game: unpauses, loads the in-game menu for later, closes the menu and
         * shows the prompt, where a key press calls startGame.
         */
        public void enterPrompt() {
            paused = false;
            menu.setTitle(title);
            setMenuType(3);
            owner.state = STATE_PROMPT;
            menu.setActive(false);
            playSound(1);
        }

        /**
         * Draws the centred box with Pause over the buffer while paused.
         */
        public void drawPauseOverlay() {
            if (paused) {
                boardGraphics.setColor(0x000000);
                boardGraphics.drawImage(boxImage, (owner.screenWidth - boxImage.getWidth()) / 2, (owner.screenHeight - boxImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                String prompt = "Pause";
                Font font = boardGraphics.getFont();
                boardGraphics.drawString(prompt, owner.screenWidth - font.stringWidth(prompt) >> 1, 28, Graphics.LEFT | Graphics.TOP);
            }
        }

        public void clearScreen() {
            boardGraphics.setColor(0xffffff);
            boardGraphics.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
        }

        /**
         * Vibrates for 300 ms when enabled; an IllegalStateException from DeviceControl is ignored
         * so the removal goes on.
         */
        public void vibrate() {

            if (vibrateOn) {
                try {
                    DeviceControl.startVibra(50, 300);
                } catch (IllegalStateException e) {
                }
            }
        }

        /**
         * Game loop: runs a tick, then sleeps for what remains of delay, never less than 25 ms.
         * With delay 400 and a 30 ms tick it sleeps 370; a tick that runs a removal animation
         * outlasts delay and is followed by 25 ms.
         */
        public void run() {

            long start, end;
            for (;;) {
                start = System.currentTimeMillis();
                update();
                end = System.currentTimeMillis();

                long padding = delay - (end - start);

                sleep(padding > 25 ? padding : 25);

                if (splashTicks < 15) {
                    splashTicks++;
                }
            }
        }

        /**
         * An interruption only ends the sleep early.
         */
        private void sleep(long duration) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
            }
        }

        /**
         * notifyDestroyed does not call destroyApp, so destroyApp is called first.
         */
        public void exitGame() {
            owner.destroyApp(false);
            owner.notifyDestroyed();
        }

        /**
         * Reads length bytes from a resource with a single read call; on any exception the message
         * is printed and whatever array was allocated by then, possibly null, is returned.
         */
        private byte[] readSound(String name, int length) {

            byte data[] = null;

            try {
                InputStream is = this.getClass().getResourceAsStream("/" + name);
                data = new byte[length];
                is.read(data, 0, length);
                is.close();

            } catch (Exception e) {
                System.out.println("sound file read error " + e);
            }

            return data;
        }

        /**
         * Does nothing with sound off or in the splash state. Otherwise each of the six sounds
         * whose getState() returns 0 is stopped, the sound numbered id plays once, and vibration
         * is stopped; an id outside 0 to 5 only runs the stops.
         */
        private void playSound(int id) {
            if (soundOn && owner.state != STATE_SPLASH) {
                if (sound0.getState() == 0) {
                    sound0.stop();
                }
                if (sound1.getState() == 0) {
                    sound1.stop();
                }
                if (sound2.getState() == 0) {
                    sound2.stop();
                }
                if (sound3.getState() == 0) {
                    sound3.stop();
                }
                if (sound4.getState() == 0) {
                    sound4.stop();
                }
                if (sound5.getState() == 0) {
                    sound5.stop();
                }

                switch (id) {
                    case 0:
                        sound0.play(1);
                        break;
                    case 1:
                        sound1.play(1);
                        break;
                    case 2:
                        sound2.play(1);
                        break;
                    case 3:
                        sound3.play(1);
                        break;
                    case 4:
                        sound4.play(1);
                        break;
                    case 5:
                        sound5.play(1);
                        break;
                }

                DeviceControl.stopVibra();
            }

        }

        /**
         * Title, settings and in-game menu, drawn as a MenuScreen page listing the labels of the
         * entries, with the selected entry framed. Of the four lines the page shows, the last lies
         * under the soft-key captions, so the selected entry is kept among the first three. The
         * left soft key runs it and the right one goes back.
         */
        class Menu {

            String labels[];
            String title;
            boolean active;
            /**
             * First visible entry, moved so the selection stays within the first three lines.
             */
            int top = 0;
            /**
             * A separate MenuScreen used only for drawing the menu, apart from the text page in
             * screen.
             */
            MenuScreen page = owner.new MenuScreen();

            public Menu(String labels[]) {
                this.labels = labels;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setActive(boolean active) {
                this.active = active;
            }

            public boolean isActive() {
                return active;
            }

            /**
             * Turns action codes into labels, moves top so selected lies in top to top + 2, and
             * draws through page; selecting entry 5 with top 0 sets top to 3.
             */
            public void draw(Graphics g, byte selected, byte optionCount, byte itemActions[]) {
                String items[] = new String[optionCount];
                for (int i = 0; i < optionCount; i++) {
                    items[i] = labels[itemActions[i]];
                }
                if (selected < top) {
                    top = selected;
                } else if (selected > top + 2) {
                    top = selected - 2;
                }
                // setContent resets scroll to 0, so top is applied after it.
                page.setContent(title, items);
                page.scroll = top;
                page.draw(g);

                g.setColor(0x0000ff);
                // Frames the selected line, matching the page's 12-pixel line pitch from y 13.
                g.drawRect(0, 13 + (selected - top) * 12, owner.screenWidth - 4, 12);
                g.setColor(0xffffff);
                g.fillRect(0, owner.screenHeight - 12, 30, 12);
                g.setColor(0x000000);
                g.drawString("Select", 0, 55, Graphics.TOP | Graphics.LEFT);
            }
        }

    }
}
