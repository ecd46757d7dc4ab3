/*
 * Runs a MIDP game's lifecycle and its non-game screens. init reads two packed resource blobs into
 * resourceBytes, cuts images and big-endian int tables out of them by global offset, starts a
 * timer that runs frameTask every 50 ms, and opens on screen 29. setScreen rebuilds menuData, four
 * ints per row, which layoutItems turns into ScrollingTextPanel rows; paintScreen draws those rows
 * over the off-screen board that drawBoard renders into buffer. loadText reads all text once into
 * one shared char array indexed by textOffsets, and settings plus the layouts table persist
 * through loadRecord and saveRecord as a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PoolMIDlet extends MIDlet implements GameTables
{
    public final String[] players;
    public int xOffset;
    public PoolCanvas screen;
    public GameTask frameTask;
    public Timer timer;
    public Display display;
    /**
     * Starts true, so paintScreen draws nothing until startApp clears it; pauseApp sets it again.
     */
    boolean paused;
    /**
     * One flag per key index 0 to 18, allocated in init; pollKey and pollGameKey read and clear
     * them.
     */
    public boolean[] keyPressed;
    /**
     * Holds -1 while setScreen is rebuilding a screen, which paintScreen's case -1 draws as
     * nothing; otherwise it is the id last passed to setScreen.
     */
    public byte screenId;
    public Font font;
    public int fontHeight;
    public int charWidth;
    /**
     * Backdrop image that paintScreen copies first for every menu and text screen; drawBoard
     * creates or adopts it once and redraws into it.
     */
    Image buffer;
    Image splashImage;
    Image cardsImage;
    Image chipsImage;
    Image boxTopLeftImage;
    Image boxTopRightImage;
    Image boxBottomLeftImage;
    Image boxBottomRightImage;
    Image topBarImage;
    Image titleImage;
    /**
     * Top-left corner of the frame, set by drawBoard and used by paintScreen to place the menu
     * rows.
     */
    int boardLeft;
    int boardTop;
    /**
     * Seven reusable rows; layoutItems and paintScreen index them by menu row, so a menu can have
     * at most seven rows.
     */
    public ScrollingTextPanel[] items;
    public int[] menuData;
    /**
     * Index of the first row whose state is 1, or -1 when no row has that state.
     */
    public int selectedIndex;
    public int totalHeight;
    /**
     * Two blobs: index 0 is freed in init once its images are cut, index 1 stays loaded for the
     * menu tables and later images.
     */
    byte[][] resourceBytes;
    /**
     * Persisted as one byte. Bit 0x40 makes setScreen(2) build its fixed menu, and destroyApp sets
     * the value to 64.
     */
    byte options;
    public char[] textChars;
    public short[] textOffsets;
    int[] scratch;
    String charset;
    String fontChars;
    boolean drawing;
    boolean painting;
    /**
     * Set when settings changed; setScreen writes the record on the way into screen 1 or 18, and
     * destroyApp writes it on exit.
     */
    boolean saveNeeded;
    int boardWidth;
    /**
     * Height of the menu area inside the frame, 16 less than the frame height; paintScreen centres
     * rows in it and clips to it.
     */
    int menuAreaHeight;
    /**
     * Defaults to 100. It is stored as one byte, so only 0 to 255 survives a save and reload.
     */
    public int difficulty;
    public int speed;
    public int pendingKey;
    public int lastMode;
    public int bonusBits;
    /**
     * 352 ints in 88 groups of four, created by loadRecord when a valid record is found;
     * saveRecord writes them all after the header.
     */
    public int[] layouts;
    public int hintCount;
    public boolean initialized;
    
    /**
     * Sets defaults only; the display, images, panels, keys and timer are created by init, which
     * startApp calls on the first start.
     */
    public PoolMIDlet() {
        this.players = new String[] { "Player 1", "Player 2" };
        this.paused = true;
        this.screenId = -1;
        this.items = new ScrollingTextPanel[7];
        this.resourceBytes = new byte[2][];
        this.scratch = new int[2];
        this.charset = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
        this.fontChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.'!?-* ";
        this.difficulty = 100;
        this.speed = 100;
        this.pendingKey = -1;
        this.lastMode = 0;
        this.bonusBits = 0;
        this.hintCount = 0;
        this.initialized = false;
    }
    
    /**
     * The first blob stays loaded until all six images cut from it exist. It is then dropped
     * before the second blob is allocated, so resourceBytes never references both at once. The
     * System.gc calls between steps free memory before each large allocation.
     */
    public void init() {
        System.gc();
        this.display = Display.getDisplay(this);
        // The size must match the resource, because loadImage and readBytes treat every offset
        // below 9509 as a position in this array.
        this.resourceBytes[0] = new byte[9509];
        try {
            System.gc();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/rditch");
            int i = 0;
            int read = 0;
            // read may return fewer bytes than requested, so the loop keeps reading until the
            // array is full or the stream ends.
            while (i != this.resourceBytes[0].length && read != -1) {
                read = resourceAsStream.read(this.resourceBytes[0], i, this.resourceBytes[0].length - i);
                i += read;
            }
            resourceAsStream.close();
            System.gc();
        }
        catch (Exception ex) {}
        // screen must exist before setScreen and drawBoard run, since both read its size and
        // fields.
        this.screen = new PoolCanvas(this);
        // Each image is a slice of the first blob at a given offset and length, and all six
        // offsets lie below 9509.
        this.cardsImage = this.loadImage(3643, 172);
        this.chipsImage = this.loadImage(3815, 164);
        this.boxTopLeftImage = this.loadImage(3979, 160);
        this.boxTopRightImage = this.loadImage(4139, 159);
        this.boxBottomLeftImage = this.loadImage(4298, 159);
        this.boxBottomRightImage = this.loadImage(4457, 160);
        // Once this blob is dropped, any later offset must be 9509 or more. Every later offset
        // used in this class is.
        this.resourceBytes[0] = null;
        // Offsets from 9509 on map into this array at offset - 9509, so it covers global offsets
        // 9509 to 18273.
        this.resourceBytes[1] = new byte[8765];
        try {
            System.gc();
            final InputStream resourceAsStream2 = this.getClass().getResourceAsStream("/r0");
            int j = 0;
            int read2 = 0;
            while (j != this.resourceBytes[1].length && read2 != -1) {
                read2 = resourceAsStream2.read(this.resourceBytes[1], j, this.resourceBytes[1].length - j);
                j += read2;
            }
            resourceAsStream2.close();
            System.gc();
        }
        catch (Exception ex2) {}
        this.frameTask = new GameTask(this);
        (this.timer = new Timer()).schedule(this.frameTask, 0L, 50L);
        // The 19 slots match the 0 to 18 loops in pollKey and pollGameKey.
        this.keyPressed = new boolean[19];
        for (int k = 0; k < this.items.length; ++k) {
            this.items[k] = new ScrollingTextPanel(this, true);
        }
        // Screen 29 loads its logo from a separate image file, not from the blobs.
        this.setScreen(29);
    }
    
    /**
     * Loads saved settings first, falling back to level 0 when no valid record exists. It then
     * fills textChars with 181 entries and measures the font. It must run before getString,
     * formatText or anything that reads resource text.
     */
    public void loadText() {
        if (!this.loadRecord()) {
            this.screen.selectedLevel = 0;
        }
        System.gc();
        try {
            // The arrays are allocated once, so a second call reuses them and overwrites the same
            // slots.
            if (this.textChars == null) {
                this.textChars = new char[4500];
                this.textOffsets = new short[182];
            }
            // readUTF expects each entry as a two-byte length followed by modified UTF-8 bytes.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/text"));
            for (int i = 0; i < 181; ++i) {
                final char[] chars = dataInputStream.readUTF().toCharArray();
                // Entry i is copied to position textOffsets[i], and its end becomes the start of
                // entry i + 1, while textOffsets[0] stays 0. Example: lengths 5 and 3 give offsets
                // 0, 5 and 8. All 181 entries together must fit in 4500 chars.
                System.arraycopy(chars, 0, this.textChars, this.textOffsets[i], chars.length);
                this.textOffsets[i + 1] = (short)(this.textOffsets[i] + chars.length);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        System.gc();
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        this.charWidth = this.font.stringWidth("\u6d4b");
    }
    
    /**
     * Renders the static background into buffer: a fill, the top bar with its centred title, an
     * inner panel and a tiled frame. It also records boardLeft, boardTop, boardWidth and
     * menuAreaHeight for paintScreen. It reads items[0].getLineHeight, so the panels created in
     * init must already exist.
     */
    public void drawBoard() {
        // buffer is created only once. A background image offered by the canvas is adopted, and
        // the canvas field is cleared so only buffer refers to it.
        if (this.buffer == null) {
            if (this.screen.background == null) {
                this.buffer = this.createBuffer(this.screen.screenWidth, this.screen.screenHeight);
            }
            else {
                this.buffer = this.screen.background;
                this.screen.background = null;
            }
        }
        System.gc();
        // All three images are sliced from the second blob on every call. The frame image is local
        // and is dropped when the method returns.
        final Image frameImage = this.loadImage(11679, 593);
        this.topBarImage = this.loadImage(12272, 194);
        this.titleImage = this.loadImage(12466, 835);
        final Graphics graphics = this.buffer.getGraphics();
        // Example: a width of 176 gives frameWidth = 164, boardLeft = 8 and boardWidth = 144. A
        // line height of 12 gives frameHeight = 104 and menuAreaHeight = 88.
        final int frameWidth = this.screen.screenWidth - 4 - 8;
        final int frameHeight = (this.items[0].getLineHeight() + 2) * 8 - 8;
        final int spaceBelowBar = this.screen.screenHeight - this.topBarImage.getHeight();
        // The frame is centred horizontally and then shifted 2 px right.
        this.boardLeft = (this.screen.screenWidth - frameWidth >> 1) + 2;
        // boardTop centres the frame in the space below the top bar.
        this.boardTop = this.topBarImage.getHeight() + (this.screen.screenHeight - this.topBarImage.getHeight() - frameHeight >> 1);
        this.boardWidth = frameWidth - 16 - 4;
        this.menuAreaHeight = frameHeight - 16;
        // A frame taller than the space below the bar is moved up until its bottom meets the
        // bottom of the screen, overlapping the bar. Example: screen 208 tall, bar 40, frame 180:
        // space 168, boardTop 40 - 12 = 28, and the bottom lands at 208.
        if (frameHeight > spaceBelowBar) {
            this.boardTop = this.topBarImage.getHeight() - (frameHeight - spaceBelowBar);
        }
        graphics.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        graphics.setColor(25906);
        graphics.fillRect(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        // Anchor 17 is TOP | HCENTER, so x is the image's centre. The title is then centred
        // vertically inside the bar.
        graphics.drawImage(this.topBarImage, this.screen.screenWidth >> 1, 0, 17);
        graphics.drawImage(this.titleImage, this.screen.screenWidth >> 1, this.topBarImage.getHeight() - this.titleImage.getHeight() >> 1, 17);
        // The inner panel uses the same colour that paintScreen gives unselected rows as back
        // colour, so those rows blend into the panel.
        graphics.setColor(21794);
        graphics.fillRect(this.boardLeft + 3, this.boardTop + 3, frameWidth - 10, frameHeight - 14);
        // Frame is drawn clockwise from the top-left corner, tiling edge pieces from the frame image
        final int boardLeft = this.boardLeft;
        final int boardTop = this.boardTop;
        // Each frame piece uses four framePieces entries: source x, source y, width and height in
        // the frame image. The clip cuts that piece out of the sheet.
        graphics.setClip(boardLeft, boardTop, GameTables.framePieces[2], GameTables.framePieces[3]);
        // Anchor 20 is TOP | LEFT. Offsetting the draw by the piece's source position places that
        // piece under the clip.
        graphics.drawImage(frameImage, boardLeft - GameTables.framePieces[0], boardTop - GameTables.framePieces[1], 20);
        // Top-edge tiles run from the end of the top-left corner to where the top-right corner
        // begins. A last tile that reaches past rightX is overdrawn by the corner drawn next.
        int topX = boardLeft + GameTables.framePieces[2];
        final int rightX = boardLeft + frameWidth - GameTables.framePieces[10];
        while (topX < rightX) {
            graphics.setClip(topX, boardTop, GameTables.framePieces[6], GameTables.framePieces[7]);
            graphics.drawImage(frameImage, topX - GameTables.framePieces[4], boardTop - GameTables.framePieces[5], 20);
            topX += GameTables.framePieces[6];
        }
        graphics.setClip(rightX, boardTop, GameTables.framePieces[10], GameTables.framePieces[11]);
        graphics.drawImage(frameImage, rightX - GameTables.framePieces[8], boardTop - GameTables.framePieces[9], 20);
        // Right-edge tiles run down from below the top-right corner to where the bottom-right
        // corner begins, and that corner is drawn over any overshoot.
        int rightY = boardTop + GameTables.framePieces[11];
        final int bottomY = boardTop + frameHeight - GameTables.framePieces[31];
        while (rightY < bottomY) {
            graphics.setClip(rightX, rightY, GameTables.framePieces[18], GameTables.framePieces[19]);
            graphics.drawImage(frameImage, rightX - GameTables.framePieces[16], rightY - GameTables.framePieces[17], 20);
            rightY += GameTables.framePieces[19];
        }
        graphics.setClip(rightX, bottomY, GameTables.framePieces[30], GameTables.framePieces[31]);
        graphics.drawImage(frameImage, rightX - GameTables.framePieces[28], bottomY - GameTables.framePieces[29], 20);
        // The bottom edge is tiled right to left, starting one tile width left of the bottom-right
        // corner.
        int bottomX = rightX - GameTables.framePieces[26];
        // This works out to boardLeft again, since rightX = boardLeft + frameWidth - framePieces[10].
        final int leftX = rightX - (frameWidth - GameTables.framePieces[10]);
        while (bottomX > leftX) {
            graphics.setClip(bottomX, bottomY, GameTables.framePieces[26], GameTables.framePieces[27]);
            graphics.drawImage(frameImage, bottomX - GameTables.framePieces[24], bottomY - GameTables.framePieces[25], 20);
            bottomX -= GameTables.framePieces[26];
        }
        graphics.setClip(leftX, bottomY, GameTables.framePieces[22], GameTables.framePieces[23]);
        graphics.drawImage(frameImage, leftX - GameTables.framePieces[20], bottomY - GameTables.framePieces[21], 20);
        // The left edge is tiled upward from just above the bottom-left corner and stops at
        // boardTop + 11.
        int leftY = bottomY - GameTables.framePieces[15];
        final int leftEnd = boardTop + 11;
        while (leftY >= leftEnd) {
            graphics.setClip(leftX, leftY, GameTables.framePieces[14], GameTables.framePieces[15]);
            graphics.drawImage(frameImage, leftX - GameTables.framePieces[12], leftY - GameTables.framePieces[13], 20);
            leftY -= GameTables.framePieces[15];
        }
        // After the loop, leftY is below leftEnd and the rows between leftEnd and the last drawn
        // tile are still bare. leftY is raised to at most 2 px above leftEnd, and the partial tile
        // is clipped to start at leftEnd. Example: leftEnd 50, tile height 8, loop ending at 45:
        // leftY becomes 48 and the clip covers 50 to 55, which are tile rows 2 to 7.
        if (leftY < leftEnd - 2) {
            leftY = leftEnd - 2;
        }
        if (leftY < leftEnd) {
            graphics.setClip(leftX, leftEnd, GameTables.framePieces[14], GameTables.framePieces[15] - (leftEnd - leftY));
            graphics.drawImage(frameImage, leftX - GameTables.framePieces[12], leftY - GameTables.framePieces[13], 20);
        }
        // The top-left corner is drawn last, over the top end of the left edge.
        graphics.setClip(leftX, boardTop, GameTables.framePieces[2], GameTables.framePieces[3]);
        graphics.drawImage(frameImage, leftX - GameTables.framePieces[0], boardTop - GameTables.framePieces[1], 20);
        graphics.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
    }
    
    /**
     * Opens the record store, creating it if needed, and reads record 1. It returns true only when
     * the record starts with the marker byte, and fills difficulty, options, bonusBits and layouts
     * in place. If the store has no record 1, getRecord throws; the exception is caught, so a
     * first run returns false and the fields keep their values.
     */
    public boolean loadRecord() {
        RecordStore store = null;
        boolean loaded = false;
        ByteArrayInputStream input = null;
        try {
            store = RecordStore.openRecordStore("Snooker", true);
            input = new ByteArrayInputStream(store.getRecord(1));
            // Record layout: marker byte 17, difficulty, options, bonusBits low byte then high
            // byte, then every layouts value as a big-endian int. With 352 values that is 5 + 1408
            // = 1413 bytes. Any other first byte leaves the defaults and returns false.
            if (input.read() == 17) {
                this.difficulty = (input.read() & 0xFF);
                this.options = (byte)input.read();
                // Little-endian 16 bits. Example: bytes 0x05 then 0x01 give 0x0105, which is 261.
                this.bonusBits = ((input.read() & 0xFF) | (input.read() & 0xFF) << 8);
                loaded = true;
                // layouts is created only once, as 88 groups led by -1. The loop below then
                // overwrites all 352 values.
                if (this.layouts == null) {
                    this.layouts = new int[352];
                    for (int i = 0; i < 88; ++i) {
                        this.layouts[i << 2] = -1;
                        this.layouts[(i << 2) + 1] = 0;
                        this.layouts[(i << 2) + 2] = 0;
                        this.layouts[(i << 2) + 3] = 0;
                    }
                }
                // Past the end of a short record, read() returns -1, and -1 & 0xFF gives 255. A
                // missing value therefore comes back as -1. This covers a 5-byte record written
                // while layouts was null.
                for (int i = 0; i < this.layouts.length; ++i) {
                    // Four bytes per value, big-endian, in the reverse of saveRecord's writes.
                    this.layouts[i] = ((input.read() & 0xFF) << 24 | (input.read() & 0xFF) << 16 | (input.read() & 0xFF) << 8 | (input.read() & 0xFF) << 0);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                input.close();
            }
            catch (Exception ex2) {}
            try {
                store.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        // The null check lets this run before init has created frameTask. Otherwise it makes the
        // same reset as saveRecord, pauseApp and setScreen.
        if (this.frameTask != null) {
            this.frameTask.lastTickTime = 0;
        }
        return loaded;
    }
    
    /**
     * Replaces the whole store. The old store is deleted and a new one gets a single record, which
     * in a new store is record 1, where loadRecord reads it.
     */
    public void saveRecord() {
        System.gc();
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(17);
            // write keeps only the low 8 bits, so difficulty round-trips only in 0 to 255;
            // loadRecord reads it back unsigned.
            output.write(this.difficulty);
            // options is written as its low byte, and loadRecord casts it back to byte, so
            // negative values round-trip.
            output.write(this.options);
            output.write(this.bonusBits & 0xFF);
            output.write(this.bonusBits >> 8 & 0xFF);
            // With layouts null, only the 5 header bytes are written.
            if (this.layouts != null) {
                for (int i = 0; i < this.layouts.length; ++i) {
                    output.write(this.layouts[i] >> 24 & 0xFF);
                    output.write(this.layouts[i] >> 16 & 0xFF);
                    output.write(this.layouts[i] >> 8 & 0xFF);
                    output.write(this.layouts[i] >> 0 & 0xFF);
                }
            }
            output.close();
            final byte[] record = output.toByteArray();
            try {
                // Deleting throws when no store exists yet, for example on the first save. The
                // exception is only printed, and the store is created just below.
                RecordStore.deleteRecordStore("Snooker");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            final RecordStore store = RecordStore.openRecordStore("Snooker", true);
            try {
                store.addRecord(record, 0, record.length);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            store.closeRecordStore();
        }
        catch (Exception ex3) {}
        // frameTask is used without a null check, so saveRecord must run after init.
        this.frameTask.lastTickTime = 0;
    }
    
    /**
     * Returns the highest-numbered pressed key, or -1, and clears all 19 flags, so each press is
     * reported once. Example: with flags 3 and 7 set, it returns 7 and both are cleared.
     */
    public int pollKey() {
        int key = -1;
        for (int i = 0; i < 19; ++i) {
            if (this.keyPressed[i]) {
                key = i;
            }
            this.keyPressed[i] = false;
        }
        return key;
    }
    
    /**
     * Works like pollKey, but keys 2, 8, 12 and 13 are neither reported nor cleared, so they stay
     * pending for a later pollKey call.
     */
    public int pollGameKey() {
        int key = -1;
        for (int i = 0; i < 19; ++i) {
            if (i != 12 && i != 13 && i != 2 && i != 8) {
                if (this.keyPressed[i]) {
                    key = i;
                }
                this.keyPressed[i] = false;
            }
        }
        return key;
    }
    
    /**
     * init runs on the first start only. Later starts after pauseApp just show the canvas again
     * and clear paused.
     */
    public void startApp() {
        if (!this.initialized) {
            this.init();
            this.initialized = true;
        }
        this.display.setCurrent(this.screen);
        this.paused = false;
    }
    
    /**
     * Clears pending keys both in the canvas and here, so presses made before the pause are not
     * reported afterwards.
     */
    public void pauseApp() {
        this.paused = true;
        this.screen.clearKeys();
        for (int i = 0; i < this.keyPressed.length; ++i) {
            this.keyPressed[i] = false;
        }
        // Pausing on screen 18 redraws buffer and switches to screen 19, so on resume the app
        // shows screen 19 instead of 18.
        if (this.screenId == 18) {
            this.drawBoard();
            this.setScreen(19);
        }
        this.frameTask.lastTickTime = 0;
    }
    
    /**
     * On exit from screen 18 in gameMode 0 after a shot, the canvas saves the game, options
     * becomes 0x40 and a record write is forced. That bit makes setScreen(2) build its fixed menu
     * on the next run.
     */
    public void destroyApp(final boolean unconditional) {
        if (this.screenId == 18 && this.screen.gameMode == 0 && this.screen.shotTaken) {
            this.screen.saveGame();
            this.options = 64;
            this.saveNeeded = true;
        }
        if (this.saveNeeded) {
            this.saveRecord();
        }
        this.pauseApp();
        // The timer is cancelled only after saving and pausing, and the display is released before
        // notifyDestroyed.
        this.timer.cancel();
        this.display.setCurrent(null);
        this.notifyDestroyed();
    }
    
    public void setScreen(int id) {
        // Leaving screen 31 frees its splash image and builds buffer, which every menu screen
        // draws first.
        if (this.screenId == 31) {
            this.splashImage = null;
            this.drawBoard();
        }
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].image = null;
        }
        System.gc();
        // This compares against the previous screen. Only a real change drops pending keys and
        // restarts the tick count; re-entering the same screen keeps them.
        if (id != this.screenId) {
            this.pollKey();
            this.frameTask.tickCount = 0;
        }
        this.frameTask.lastTickTime = 0;
        this.screenId = -1;
        // A pending save is written only on the way into screen 1 or 18, and the flag is then
        // cleared so it happens once.
        if (this.saveNeeded && (id == 1 || id == 18)) {
            this.saveRecord();
            this.saveNeeded = false;
        }
        switch (id) {
            case 1: {
                // The length passed to readInts is in bytes. Here 96 bytes give 24 ints, which is
                // six rows of four.
                this.menuData = this.readInts(17634, 96);
                this.layoutItems();
                break;
            }
            case 2: {
                this.menuData = this.readInts(17730, 48);
                // With options bit 0x40 set, a fixed four-row table replaces the one just read:
                // text 125 with no target, then texts 4, 5 and 6 with targets 5, 32 and 1. All
                // rows have state 1, so row 0 starts selected.
                if ((this.options & 0x40) != 0x0) {
                    this.menuData = new int[16];
                    this.menuData[0] = 125;
                    this.menuData[1] = -1;
                    this.menuData[2] = 0;
                    this.menuData[3] = 1;
                    this.menuData[4] = 4;
                    this.menuData[5] = 5;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                    this.menuData[8] = 5;
                    this.menuData[9] = 32;
                    this.menuData[10] = 0;
                    this.menuData[11] = 1;
                    this.menuData[12] = 6;
                    this.menuData[13] = 1;
                    this.menuData[14] = 0;
                    this.menuData[15] = 1;
                }
                this.layoutItems();
                break;
            }
            case 3: {
                this.screen.playerTurnReady = true;
                this.menuData = this.readInts(18018, 96);
                this.layoutItems();
                // Rows from lastOpen + 1 up to row 3 get the colour layoutItems uses for state 2,
                // where lastOpen = 1 + (133 - difficulty) / 33. Example: difficulty 100 gives
                // lastOpen 2, so only row 3 changes; difficulty 34 gives 1 + 99 / 33 = 4, so no
                // row changes.
                for (int item = 3, lastOpen = 1 + (100 - this.difficulty + 33) / 33; item > lastOpen; --item) {
                    this.items[item].textColor = 34867;
                }
                // Row 4 gets the same colour whenever difficulty is above 10.
                if (this.difficulty > 10) {
                    this.items[4].textColor = 34867;
                    break;
                }
                break;
            }
            case 4: {
                this.menuData = this.readInts(17778, 64);
                this.layoutItems();
                break;
            }
            case 5: {
                this.menuData = this.readInts(17778, 64);
                this.layoutItems();
                break;
            }
            case 7: {
                this.menuData = this.readInts(17874, 32);
                this.layoutItems();
                break;
            }
            case 8: {
                this.menuData = this.readInts(17906, 48);
                this.layoutItems();
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // Screens 9 to 14 show text entries 15 to 20 in one panel. With menuData null,
                // paintScreen draws only items[0].
                this.items[0].setResourceText(15 + id - 9, this.screen.screenWidth - 16, 0, -1);
                this.menuData = null;
                break;
            }
            case 16: {
                this.items[0].setResourceText(123, this.screen.screenWidth - 16, 0, -1);
                this.menuData = null;
                break;
            }
            case 18: {
                this.pendingKey = -1;
                this.screen.drawBackground();
                this.screen.resetLevel();
                // extraWidth is 0 above 160 px, -13 below 120 px, and -(160 - width) / 3 in
                // between. Example: width 130 gives -10. Because it is negative, the width passed
                // below grows: 130 + 10 - xOffset.
                final int extraWidth = (this.screen.screenWidth > 160) ? 0 : (-((this.screen.screenWidth < 120) ? 13 : ((160 - this.screen.screenWidth) / 3)));
                // gameMode bit 0 opens a dialog with text 22 and sets canvas state 12. Otherwise,
                // when bit 1 is also clear, the canvas shows its message; with only bit 1 set,
                // neither happens.
                if ((this.screen.gameMode & 0x1) != 0x0) {
                    (this.screen.dialog = new ScrollingTextPanel(this, false)).setResourceText(22, this.screen.screenWidth - extraWidth - this.xOffset, 3, -1);
                    this.screen.state = 12;
                    break;
                }
                if ((this.screen.gameMode & 0x2) == 0x0) {
                    this.screen.showMessage();
                    break;
                }
                break;
            }
            case 19: {
                this.menuData = this.readInts(18210, 64);
                // menuData[11] is row 2's state, and any non-zero gameMode sets it to 2.
                if (this.screen.gameMode != 0) {
                    this.menuData[11] = 2;
                }
                this.layoutItems();
                break;
            }
            case 20: {
                this.menuData = this.readInts(18114, 96);
                this.layoutItems();
                break;
            }
            case 21: {
                this.menuData = this.readInts(17954, 64);
                this.layoutItems();
                // Forces items[1].mode to 100 when speed or difficulty is 1, after layoutItems has
                // set the mode from the table.
                if (this.speed == 1 || this.difficulty == 1) {
                    this.items[1].mode = 100;
                    break;
                }
                break;
            }
            case 22: {
                this.menuData = this.readInts(18210, 64);
                this.menuData = new int[24];
                // Rows 0 to 4 show texts 30 to 34 with no target, and row 5 shows text 6 with
                // target 20.
                for (int i = 0; i < 20; i += 4) {
                    this.menuData[i] = 30 + (i >> 2);
                    this.menuData[i + 1] = -1;
                    this.menuData[i + 2] = 0;
                    this.menuData[i + 3] = 1;
                }
                this.menuData[20] = 6;
                this.menuData[21] = 20;
                this.menuData[22] = 0;
                this.menuData[23] = 1;
                this.layoutItems();
                break;
            }
            case 23: {
                this.menuData = this.readInts(18210, 64);
                this.menuData = new int[20];
                // Rows 0 to 3 show texts 31 to 34 with no target, and row 4 shows text 6 with
                // target 20.
                for (int j = 0; j < 16; j += 4) {
                    this.menuData[j] = 31 + (j >> 2);
                    this.menuData[j + 1] = -1;
                    this.menuData[j + 2] = 0;
                    this.menuData[j + 3] = 1;
                }
                this.menuData[16] = 6;
                this.menuData[17] = 20;
                this.menuData[18] = 0;
                this.menuData[19] = 1;
                this.layoutItems();
                break;
            }
            case 24: {
                this.menuData = this.readInts(18210, 64);
                this.menuData = new int[24];
                // Row 0 shows text 170 in state 3, which layoutItems gives its own colour and
                // never picks as the selection.
                this.menuData[0] = 170;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 3;
                // Group 0 to 3 is selectable when (100 - difficulty) / 33 reaches it, or when every
                // bonus bit below 3 * group is set. The masks are 0, 7, 63 and 511, so the first
                // entry always passes.
                for (int k = 4; k < 20; k += 4) {
                    final int group = (k >> 2) - 1;
                    final int mask = (1 << group * 3) - 1;
                    // Row group + 1 shows text 7 + group and targets 25 + group, the screens
                    // handled by the case for 25 to 28.
                    this.menuData[k] = 7 + group;
                    this.menuData[k + 1] = 25 + group;
                    this.menuData[k + 2] = 0;
                    this.menuData[k + 3] = 2;
                    if ((100 - this.difficulty) / 33 >= group) {
                        this.menuData[k + 3] = 1;
                    }
                    else if ((this.bonusBits & mask) == mask) {
                        this.menuData[k + 3] = 1;
                    }
                }
                // The last row shows text 6 and targets 1.
                this.menuData[20] = 6;
                this.menuData[21] = 1;
                this.menuData[22] = 0;
                this.menuData[23] = 1;
                this.layoutItems();
                break;
            }
            case 25:
            case 26:
            case 27:
            case 28: {
                this.menuData = this.readInts(18210, 64);
                this.menuData = new int[20];
                // group runs from 0 to 3 for screens 25 to 28.
                final int group = id - 25;
                this.menuData[0] = 7 + group;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 3;
                for (int l = 4; l < 16; l += 4) {
                    this.menuData[l] = 36 + ((l >> 2) - 1);
                    // The group owns bonus bits 3 * group to 3 * group + 2. A set bit moves the text
                    // id from 36..38 up to 39..41. Example: screen 26 checks bits 3, 4 and 5.
                    if ((this.bonusBits & 1 << group * 3 + ((l >> 2) - 1)) != 0x0) {
                        this.menuData[l] += 3;
                    }
                    this.menuData[l + 1] = -1;
                    this.menuData[l + 2] = 0;
                    this.menuData[l + 3] = 1;
                }
                this.menuData[16] = 6;
                // The last row targets 24, the screen that lists the four groups.
                this.menuData[17] = 24;
                this.menuData[18] = 0;
                this.menuData[19] = 1;
                this.layoutItems();
                break;
            }
            case 29: {
                try {
                    // A failed load is ignored, and splashImage keeps its previous value.
                    this.splashImage = Image.createImage("/mig_logo.png");
                }
                catch (IOException ex) {}
                break;
            }
            case 30: {
                // Both later splash images are sliced from the second blob. Screen 31's image, at
                // 3820 bytes, is freed when that screen is left.
                this.splashImage = this.loadImage(13301, 420);
                break;
            }
            case 31: {
                this.splashImage = this.loadImage(13814, 3820);
                break;
            }
            case 32: {
                // Three rows: text 23 in state 0, which layoutItems neither colours nor selects,
                // then text 125 with target 3, and text 6 with target 2.
                this.menuData = new int[12];
                this.menuData[0] = 23;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 0;
                this.menuData[4] = 125;
                this.menuData[5] = 3;
                this.menuData[6] = 0;
                this.menuData[7] = 1;
                this.menuData[8] = 6;
                this.menuData[9] = 2;
                this.menuData[10] = 0;
                this.menuData[11] = 1;
                this.layoutItems();
                break;
            }
            case 33:
            case 34:
            case 35:
            case 36: {
                this.menuData = new int[8];
                // Screens 33 to 36 show texts 126 to 129. The second row targets id + 1, which
                // chains 33, 34, 35 and 36; on screen 36 it shows text 6 and targets 1.
                this.menuData[0] = 126 + (id - 33);
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 0;
                if (id == 36) {
                    this.menuData[4] = 6;
                    this.menuData[5] = 1;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                }
                else {
                    this.menuData[4] = 125;
                    this.menuData[5] = id + 1;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                }
                this.layoutItems();
                break;
            }
        }
        // screenId is set last, so it stays -1 while the case above runs.
        this.screenId = (byte)id;
    }
    
    // menuData holds four ints per item: text id, target, mode, state
    public void layoutItems() {
        // Sets up one panel per row and sums each panel's height plus a 1 px gap into totalHeight,
        // which starts at 1. menuData must not hold more than seven rows, one for each panel.
        this.selectedIndex = -1;
        this.totalHeight = 1;
        for (int i = 0; i < this.menuData.length >> 2; ++i) {
            // A text id of -1 keeps the panel's current text, though its mode is still set below.
            if (this.menuData[i << 2] != -1) {
                // Mode 4 rows use a different colour pair and a fixed width of 100 instead of
                // boardWidth.
                if (this.menuData[(i << 2) + 2] != 4) {
                    this.items[i].setFormattedResourceText(this.menuData[i << 2], 1, this.menuData[(i << 2) + 2], 16777215, 21794, this.boardWidth);
                }
                else {
                    this.items[i].setFormattedResourceText(this.menuData[i << 2], 1, this.menuData[(i << 2) + 2], 0, 16777215, 100);
                }
            }
            // States 2 and 3 set their own text colours; states 0 and 1 leave textColor as the
            // panel already had it.
            if (this.menuData[(i << 2) + 3] == 2) {
                this.items[i].textColor = 34867;
            }
            if (this.menuData[(i << 2) + 3] == 3) {
                this.items[i].textColor = 15710802;
            }
            this.items[i].mode = (byte)this.menuData[(i << 2) + 2];
            if (this.selectedIndex == -1 && this.menuData[(i << 2) + 3] == 1) {
                this.selectedIndex = i;
            }
            this.totalHeight += this.items[i].getHeight() + 1;
        }
    }
    
    /**
     * Draws the current screen, and nothing while paused.
     */
    public void paintScreen(final Graphics graphics) {
        if (this.paused) {
            return;
        }
        // Waits until neither drawing nor painting is set, then holds painting until the end of
        // the method.
        while (this.drawing || this.painting) {}
        this.painting = true;
        PoolCanvas.randomInt(2);
        switch (this.screenId) {
            // -1 is set while setScreen rebuilds a screen, so nothing is drawn then.
            case -1: {
                break;
            }
            case 18: {
                this.screen.drawFrame(graphics);
                break;
            }
            case 29: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.screen.screenWidth, this.screen.screenHeight);
                // (screenWidth - imageWidth) >> 1 and the matching height term centre the splash
                // image with a TOP | LEFT anchor.
                graphics.drawImage(this.splashImage, this.screen.screenWidth - this.splashImage.getWidth() >> 1, this.screen.screenHeight - this.splashImage.getHeight() >> 1, 20);
                break;
            }
            case 30:
            case 31: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screen.screenWidth, this.screen.screenHeight);
                graphics.drawImage(this.splashImage, this.screen.screenWidth - this.splashImage.getWidth() >> 1, this.screen.screenHeight - this.splashImage.getHeight() >> 1, 20);
                break;
            }
            default: {
                // buffer comes from drawBoard, so drawBoard must have run before any of these
                // screens is shown.
                graphics.drawImage(this.buffer, 0, 0, 20);
                if (this.menuData == null) {
                    this.items[0].paint(graphics, 0, this.screen.screenHeight - 1);
                    break;
                }
                int menuHeight = 0;
                for (int i = 0; i < this.menuData.length >> 2; ++i) {
                    menuHeight += this.items[i].getHeight();
                }
                // The menu is centred vertically in the menu area. The height sum here leaves out
                // the 1 px gaps.
                int y = this.boardTop + (this.menuAreaHeight - menuHeight >> 1);
                for (int i = 0; i < this.menuData.length >> 2; ++i) {
                    // The clip keeps every row inside the menu area, so rows that fall outside it
                    // are cut off.
                    graphics.setClip(this.boardLeft + 8, this.boardTop, this.boardWidth, this.menuAreaHeight);
                    // The selected row is painted with a highlight back colour and text colour 0.
                    // Its own textColor is restored right after, so the highlight never stays in
                    // the panel.
                    final int textColor = this.items[i].textColor;
                    if (i == this.selectedIndex) {
                        this.items[i].backColor = 14988122;
                        this.items[i].textColor = 0;
                    }
                    else {
                        this.items[i].backColor = 21794;
                    }
                    this.items[i].paint(graphics, this.boardLeft + 8, y);
                    this.items[i].textColor = textColor;
                    y += this.items[i].getHeight() + 1;
                }
                break;
            }
        }
        graphics.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        this.painting = false;
    }
    
    // Offsets below 9509 address the first resource blob, the rest the second one
    public Image loadImage(final int offset, final int length) {
        // Example: offset 12272 maps to blob 1 at 12272 - 9509 = 2763. A slice must lie entirely
        // inside one blob.
        final int start = (offset < 9509) ? offset : (offset - 9509);
        final int blob = (offset < 9509) ? 0 : 1;
        final byte[] bytes = new byte[length];
        System.arraycopy(this.resourceBytes[blob], start, bytes, 0, length);
        // createImage decodes the bytes as an encoded image file, so each slice must be one
        // complete image.
        return Image.createImage(bytes, 0, length);
    }
    
    /**
     * Uses the same offset-to-blob mapping as loadImage and returns a new array holding the slice.
     */
    public byte[] readBytes(final int offset, final int length) {
        final byte[] bytes = new byte[length];
        final int start = (offset < 9509) ? offset : (offset - 9509);
        final int blob = (offset < 9509) ? 0 : 1;
        System.arraycopy(this.resourceBytes[blob], start, bytes, 0, length);
        return bytes;
    }
    
    /**
     * length counts bytes, and each group of four forms one big-endian int. Example: bytes 00 00
     * 01 02 give 258, and 64 bytes give 16 ints.
     */
    public int[] readInts(final int offset, final int length) {
        final byte[] bytes = this.readBytes(offset, length);
        final int[] values = new int[length >> 2];
        for (int i = 0; i < length; i += 4) {
            values[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8) + (bytes[i + 3] & 0xFF);
        }
        return values;
    }
    
    /**
     * Image.createImage(width, height) returns a mutable image, so drawBoard can draw into it
     * through getGraphics.
     */
    public Image createBuffer(final int width, final int height) {
        final Image image = Image.createImage(width, height);
        System.gc();
        return image;
    }
    
    // Copies the text range, substituting the "%N" marker with the given characters
    public char[] replaceMarker(final char[] text, final int start, final int end, final char[] insert) {
        // The result is sized for exactly one marker: length - 2 + insert.length. Example: "A %N
        // B", 6 chars, with "xy" gives the 6 chars "A xy B".
        final int length = end - start;
        final char[] result = new char[length - 2 + insert.length];
        int pos = 0;
        for (int i = 0; i < length; ++i) {
            // The i != length - 1 test keeps a final '%' from reading one char past the range.
            if (i != length - 1 && text[start + i] == '%' && text[start + i + 1] == 'N') {
                System.arraycopy(insert, 0, result, pos, insert.length);
                pos += insert.length;
                ++i;
            }
            else {
                result[pos++] = text[start + i];
            }
        }
        return result;
    }
    
    public char[] formatText(final int id, final char[] insert) {
        // Entry id spans textOffsets[id] to textOffsets[id + 1], so id can be 0 to 180.
        return this.replaceMarker(this.textChars, this.textOffsets[id], this.textOffsets[id + 1], insert);
    }
    
    public char[] getFormattedText(final int id, final int insertId) {
        // The inserted chars come from text entry insertId, read with getString.
        return this.replaceMarker(this.textChars, this.textOffsets[id], this.textOffsets[id + 1], this.getString(insertId).toCharArray());
    }
    
    public String getString(final int id) {
        // Builds a new String from entry id, using the same textOffsets range as formatText.
        return new String(this.textChars, this.textOffsets[id], this.textOffsets[id + 1] - this.textOffsets[id]);
    }
}
