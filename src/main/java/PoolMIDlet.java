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
    boolean paused;
    public boolean[] keyPressed;
    public byte screenId;
    public Font font;
    public int fontHeight;
    public int charWidth;
    Image buffer;
    Image splashImage;
    Image cardsImage;
    Image chipsImage;
    Image buttonImage;
    Image digitsImage;
    Image tableImage;
    Image panelImage;
    Image topBarImage;
    Image titleImage;
    int boardLeft;
    int boardTop;
    public ScrollingTextPanel[] items;
    public int[] menuData;
    public int selectedIndex;
    public int totalHeight;
    byte[][] resourceBytes;
    byte options;
    public char[] textChars;
    public short[] textOffsets;
    int[] scratch;
    String charset;
    String fontChars;
    boolean drawing;
    boolean painting;
    boolean saveNeeded;
    int boardWidth;
    int idleCounter;
    public int difficulty;
    public int speed;
    public int pendingKey;
    public int lastMode;
    public int bonusBits;
    public int[] scores;
    public int hintCount;
    public boolean initialized;
    
    /**
     * paused stays true until startApp. Screen -1 paints nothing.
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
    
    public void init() {
        System.gc();
        this.display = Display.getDisplay(this);
        // A single read may return fewer bytes than requested, so reading loops until the buffer
        // is full or the stream ends.
        this.resourceBytes[0] = new byte[9509];
        try {
            System.gc();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/rditch");
            int i = 0;
            int read = 0;
            while (i != this.resourceBytes[0].length && read != -1) {
                read = resourceAsStream.read(this.resourceBytes[0], i, this.resourceBytes[0].length - i);
                i += read;
            }
            resourceAsStream.close();
            System.gc();
        }
        catch (Exception ex) {}
        this.screen = new PoolCanvas(this);
        this.cardsImage = this.loadImage(3643, 172);
        this.chipsImage = this.loadImage(3815, 164);
        this.buttonImage = this.loadImage(3979, 160);
        this.digitsImage = this.loadImage(4139, 159);
        this.tableImage = this.loadImage(4298, 159);
        this.panelImage = this.loadImage(4457, 160);
        // The first blob is released here, before the second one is allocated, so only one blob is
        // held at a time. Any loadImage or readBytes with an offset below 9509 made after this
        // line hits a null array. That is why every image from the first blob is decoded just
        // above.
        this.resourceBytes[0] = null;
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
        this.keyPressed = new boolean[19];
        for (int k = 0; k < this.items.length; ++k) {
            this.items[k] = new ScrollingTextPanel(this, true);
        }
        this.setScreen(29);
    }
    
    public void loadText() {
        if (!this.loadRecord()) {
            this.screen.selectedLevel = 0;
        }
        System.gc();
        try {
            // The arrays are allocated once and reused on later calls.
            if (this.textChars == null) {
                this.textChars = new char[4500];
                this.textOffsets = new short[182];
            }
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/text"));
            // There are 181 strings packed back to back. String i spans textOffsets[i] to
            // textOffsets[i + 1], and textOffsets[0] stays 0. All of them together must fit in
            // 4500 chars.
            for (int i = 0; i < 181; ++i) {
                final char[] chars = dataInputStream.readUTF().toCharArray();
                System.arraycopy(chars, 0, this.textChars, this.textOffsets[i], chars.length);
                this.textOffsets[i + 1] = (short)(this.textOffsets[i] + chars.length);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        System.gc();
        // Proportional face, plain style, small size.
        this.font = Font.getFont(64, 0, 8);
        this.fontHeight = this.font.getHeight();
        this.charWidth = this.font.stringWidth("\u6d4b");
    }
    
    public void drawBoard() {
        // The buffer takes over the canvas background when one exists, so two full-screen images
        // are not kept.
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
        final Image image = this.loadImage(11679, 593);
        this.topBarImage = this.loadImage(12272, 194);
        this.titleImage = this.loadImage(12466, 835);
        final Graphics graphics = this.buffer.getGraphics();
        // Example: a width of 176 gives n = 164, boardLeft = 8 and boardWidth = 144. A line height
        // of 12 gives n2 = 104 and idleCounter = 88. idleCounter is used as the menu area height
        // in paintScreen.
        final int n = this.screen.screenWidth - 4 - 8;
        final int n2 = (this.items[0].getLineHeight() + 2) * 8 - 8;
        final int n3 = this.screen.screenHeight - this.topBarImage.getHeight();
        this.boardLeft = (this.screen.screenWidth - n >> 1) + 2;
        this.boardTop = this.topBarImage.getHeight() + (this.screen.screenHeight - this.topBarImage.getHeight() - n2 >> 1);
        this.boardWidth = n - 16 - 4;
        this.idleCounter = n2 - 16;
        if (n2 > n3) {
            this.boardTop = this.topBarImage.getHeight() - (n2 - n3);
        }
        graphics.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        graphics.setColor(25906);
        graphics.fillRect(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        graphics.drawImage(this.topBarImage, this.screen.screenWidth >> 1, 0, 17);
        graphics.drawImage(this.titleImage, this.screen.screenWidth >> 1, this.topBarImage.getHeight() - this.titleImage.getHeight() >> 1, 17);
        graphics.setColor(21794);
        graphics.fillRect(this.boardLeft + 3, this.boardTop + 3, n - 10, n2 - 14);
        // Frame is drawn clockwise from the top-left corner, tiling edge pieces from the frame image
        final int boardLeft = this.boardLeft;
        final int boardTop = this.boardTop;
        int n4 = boardLeft;
        // Each frame piece uses four framePieces entries: source x, source y, width and height in
        // the frame image. The clip cuts that piece out of the sheet.
        graphics.setClip(boardLeft, boardTop, GameTables.framePieces[2], GameTables.framePieces[3]);
        graphics.drawImage(image, n4 - GameTables.framePieces[0], boardTop - GameTables.framePieces[1], 20);
        int n5 = n4 + GameTables.framePieces[2];
        final int n6 = n4 + n - GameTables.framePieces[10];
        while (n5 < n6) {
            graphics.setClip(n5, boardTop, GameTables.framePieces[6], GameTables.framePieces[7]);
            graphics.drawImage(image, n5 - GameTables.framePieces[4], boardTop - GameTables.framePieces[5], 20);
            n5 += GameTables.framePieces[6];
        }
        final int n8 = n6;
        graphics.setClip(n6, boardTop, GameTables.framePieces[10], GameTables.framePieces[11]);
        graphics.drawImage(image, n6 - GameTables.framePieces[8], boardTop - GameTables.framePieces[9], 20);
        int n9 = boardTop + GameTables.framePieces[11];
        final int n10 = boardTop + n2 - GameTables.framePieces[31];
        while (n9 < n10) {
            graphics.setClip(n8, n9, GameTables.framePieces[18], GameTables.framePieces[19]);
            graphics.drawImage(image, n8 - GameTables.framePieces[16], n9 - GameTables.framePieces[17], 20);
            n9 += GameTables.framePieces[19];
        }
        final int n11 = boardTop;
        graphics.setClip(n8, n10, GameTables.framePieces[30], GameTables.framePieces[31]);
        graphics.drawImage(image, n8 - GameTables.framePieces[28], n10 - GameTables.framePieces[29], 20);
        int n12 = n8 - GameTables.framePieces[26];
        // This works out to boardLeft again, since n6 = boardLeft + n - framePieces[10].
        final int n13 = n8 - (n - GameTables.framePieces[10]);
        while (n12 > n13) {
            graphics.setClip(n12, n10, GameTables.framePieces[26], GameTables.framePieces[27]);
            graphics.drawImage(image, n12 - GameTables.framePieces[24], n10 - GameTables.framePieces[25], 20);
            n12 -= GameTables.framePieces[26];
        }
        graphics.setClip(n13, n10, GameTables.framePieces[22], GameTables.framePieces[23]);
        graphics.drawImage(image, n13 - GameTables.framePieces[20], n10 - GameTables.framePieces[21], 20);
        int n14 = n10 - GameTables.framePieces[15];
        final int n15 = n11 + 11;
        // The left edge is tiled upward from the bottom corner down to the top plus 11. The gap
        // that remains is filled by one tile shifted up by at most 2 px and clipped to start at
        // the top plus 11.
        while (n14 >= n15) {
            graphics.setClip(n13, n14, GameTables.framePieces[14], GameTables.framePieces[15]);
            graphics.drawImage(image, n13 - GameTables.framePieces[12], n14 - GameTables.framePieces[13], 20);
            n14 -= GameTables.framePieces[15];
        }
        if (n14 < n15 - 2) {
            n14 = n15 - 2;
        }
        if (n14 < n15) {
            graphics.setClip(n13, n15, GameTables.framePieces[14], GameTables.framePieces[15] - (n15 - n14));
            graphics.drawImage(image, n13 - GameTables.framePieces[12], n14 - GameTables.framePieces[13], 20);
        }
        graphics.setClip(n13, n11, GameTables.framePieces[2], GameTables.framePieces[3]);
        graphics.drawImage(image, n13 - GameTables.framePieces[0], n11 - GameTables.framePieces[1], 20);
        // Restores the full clip so later drawing into the buffer is not limited to the last frame
        // piece.
        graphics.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
    }
    
    public boolean loadRecord() {
        RecordStore open = null;
        boolean b = false;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            open = RecordStore.openRecordStore("Snooker", true);
            byteArrayInputStream = new ByteArrayInputStream(open.getRecord(1));
            // Record layout: marker byte 17, difficulty, options, bonusBits low byte then high
            // byte, then every score as a big-endian int. With 352 scores that is 5 + 1408 = 1413
            // bytes. Any other first byte leaves the defaults and returns false.
            if (byteArrayInputStream.read() == 17) {
                this.difficulty = (byteArrayInputStream.read() & 0xFF);
                this.options = (byte)byteArrayInputStream.read();
                this.bonusBits = ((byteArrayInputStream.read() & 0xFF) | (byteArrayInputStream.read() & 0xFF) << 8);
                b = true;
                if (this.scores == null) {
                    this.scores = new int[352];
                    for (int i = 0; i < 88; ++i) {
                        this.scores[i << 2] = -1;
                        this.scores[(i << 2) + 1] = 0;
                        this.scores[(i << 2) + 2] = 0;
                        this.scores[(i << 2) + 3] = 0;
                    }
                }
                // Past the end of a short record, read() returns -1, and -1 & 0xFF gives 255. A
                // missing score therefore comes back as -1. This covers a 5-byte record written
                // while scores was null.
                for (int n = 0; n < this.scores.length; ++n) {
                    this.scores[n] = ((byteArrayInputStream.read() & 0xFF) << 24 | (byteArrayInputStream.read() & 0xFF) << 16 | (byteArrayInputStream.read() & 0xFF) << 8 | (byteArrayInputStream.read() & 0xFF) << 0);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                byteArrayInputStream.close();
            }
            catch (Exception ex2) {}
            try {
                open.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        if (this.frameTask != null) {
            this.frameTask.lastTickTime = 0;
        }
        return b;
    }
    
    public void saveRecord() {
        System.gc();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(17);
            // Only the low byte of difficulty and the low 16 bits of bonusBits are stored, so
            // values beyond those ranges do not survive a reload.
            byteArrayOutputStream.write((byte)this.difficulty);
            byteArrayOutputStream.write(this.options);
            byteArrayOutputStream.write((byte)(this.bonusBits & 0xFF));
            byteArrayOutputStream.write((byte)(this.bonusBits >> 8 & 0xFF));
            // With scores null, only the 5 header bytes are written.
            if (this.scores != null) {
                for (int i = 0; i < this.scores.length; ++i) {
                    byteArrayOutputStream.write(this.scores[i] >> 24 & 0xFF);
                    byteArrayOutputStream.write(this.scores[i] >> 16 & 0xFF);
                    byteArrayOutputStream.write(this.scores[i] >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.scores[i] >> 0 & 0xFF);
                }
            }
            byteArrayOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            try {
                // The store is deleted and recreated so the single record added to the new store
                // gets id 1, which is the id loadRecord reads back.
                RecordStore.deleteRecordStore("Snooker");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            final RecordStore open = RecordStore.openRecordStore("Snooker", true);
            try {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            open.closeRecordStore();
        }
        catch (Exception ex3) {}
        this.frameTask.lastTickTime = 0;
    }
    
    /**
     * Returns the highest-numbered pressed key, or -1 if none, and clears all 19 flags.
     */
    public int pollKey() {
        int n = -1;
        for (int i = 0; i < 19; ++i) {
            if (this.keyPressed[i]) {
                n = i;
            }
            this.keyPressed[i] = false;
        }
        return n;
    }
    
    public int pollGameKey() {
        int n = -1;
        for (int i = 0; i < 19; ++i) {
            // Keys 2, 8, 12 and 13 are never returned here, and their flags are left set for
            // pollKey.
            if (i != 12 && i != 13 && i != 2 && i != 8) {
                if (this.keyPressed[i]) {
                    n = i;
                }
                this.keyPressed[i] = false;
            }
        }
        return n;
    }
    
    public void startApp() {
        // init runs only on the first start, since startApp is called again after every pause.
        if (!this.initialized) {
            this.init();
            this.initialized = true;
        }
        this.display.setCurrent(this.screen);
        this.paused = false;
    }
    
    public void pauseApp() {
        this.paused = true;
        this.screen.clearKeys();
        for (int i = 0; i < this.keyPressed.length; ++i) {
            this.keyPressed[i] = false;
        }
        // The game screen is swapped for menu 19 on pause, with the board buffer rebuilt first
        // because menu screens paint from it.
        if (this.screenId == 18) {
            this.drawBoard();
            this.setScreen(19);
        }
        this.frameTask.lastTickTime = 0;
    }
    
    public void destroyApp(final boolean b) {
        // A game in mode 0 with at least one shot taken is stored before exit.
        if (this.screenId == 18 && this.screen.gameMode == 0 && this.screen.shotTaken) {
            this.screen.saveGame();
            // Bit 0x40 of options makes setScreen(2) replace its menu with the fixed four-item
            // list.
            this.options = 64;
            this.saveNeeded = true;
        }
        if (this.saveNeeded) {
            this.saveRecord();
        }
        this.pauseApp();
        this.timer.cancel();
        this.display.setCurrent(null);
        this.notifyDestroyed();
    }
    
    public void setScreen(int n) {
        // Leaving screen 31 frees its splash image and builds the board buffer that the menu
        // screens paint from.
        if (this.screenId == 31) {
            this.splashImage = null;
            this.drawBoard();
        }
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].image = null;
        }
        System.gc();
        // Entering a different screen drains pending keys and restarts the tick count. Re-entering
        // the same screen keeps the count.
        if (n != this.screenId) {
            this.pollKey();
            this.frameTask.tickCount = 0;
        }
        this.frameTask.lastTickTime = 0;
        // screenId stays -1 while the new screen is set up, so paintScreen draws nothing from
        // half-built state. The real id is stored only at the end.
        this.screenId = -1;
        // Saving is deferred until the main menu (1) or the game screen (18) is entered.
        if (this.saveNeeded && (n == 1 || n == 18)) {
            this.saveRecord();
            this.saveNeeded = false;
        }
        switch (n) {
            case 1: {
                this.menuData = this.readInts(17634, 96);
                this.layoutItems();
                break;
            }
            case 2: {
                this.menuData = this.readInts(17730, 48);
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
                // Example: difficulty 100 gives 1 + 33 / 33 = 2, so item 3 is greyed. Difficulty
                // 67 gives 3, and nothing is greyed by this loop.
                for (int n2 = 3, n3 = 1 + (100 - this.difficulty + 33) / 33; n2 > n3; --n2) {
                    this.items[n2].textColor = 34867;
                }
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
                int selectedIndex = 0;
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
                // Screens 9 to 14 show text ids 15 to 20.
                this.items[0].setResourceText(15 + n - 9, this.screen.screenWidth - 16, 0, -1);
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
                // Extra dialog width for narrow screens: 0 above 160 px, 13 below 120 px,
                // otherwise (160 - width) / 3. Example: a width of 130 gives 10.
                final int n4 = (this.screen.screenWidth > 160) ? 0 : (-((this.screen.screenWidth < 120) ? 13 : ((160 - this.screen.screenWidth) / 3)));
                if ((this.screen.gameMode & 0x1) != 0x0) {
                    (this.screen.dialog = new ScrollingTextPanel(this, false)).setResourceText(22, this.screen.screenWidth - n4 - this.xOffset, 3, -1);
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
                if (this.speed == 1 || this.difficulty == 1) {
                    this.items[1].mode = 100;
                    break;
                }
                break;
            }
            case 22: {
                this.menuData = this.readInts(18210, 64);
                this.menuData = new int[24];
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
                this.menuData[0] = 170;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 3;
                // Entry n5 (0 to 3) is selectable when (100 - difficulty) / 33 reaches n5, or when
                // every bonus bit below 3 * n5 is set. The masks are 0, 7, 63 and 511, so the
                // first entry always passes.
                for (int k = 4; k < 20; k += 4) {
                    final int n5 = (k >> 2) - 1;
                    final int n6 = (1 << n5 * 3) - 1;
                    this.menuData[k] = 7 + n5;
                    this.menuData[k + 1] = 25 + n5;
                    this.menuData[k + 2] = 0;
                    this.menuData[k + 3] = 2;
                    if ((100 - this.difficulty) / 33 >= n5) {
                        this.menuData[k + 3] = 1;
                    }
                    else if ((this.bonusBits & n6) == n6) {
                        this.menuData[k + 3] = 1;
                    }
                }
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
                final int n7 = n - 25;
                this.menuData[0] = 7 + n7;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 3;
                for (int l = 4; l < 16; l += 4) {
                    this.menuData[l] = 36 + ((l >> 2) - 1);
                    // Group n7 owns bonus bits 3 * n7 to 3 * n7 + 2. A set bit moves the text id
                    // from 36..38 up to 39..41. Example: screen 26 checks bits 3, 4 and 5.
                    if ((this.bonusBits & 1 << n7 * 3 + ((l >> 2) - 1)) != 0x0) {
                        final int[] menuData = this.menuData;
                        final int n8 = l;
                        menuData[n8] += 3;
                    }
                    this.menuData[l + 1] = -1;
                    this.menuData[l + 2] = 0;
                    this.menuData[l + 3] = 1;
                }
                this.menuData[16] = 6;
                this.menuData[17] = 24;
                this.menuData[18] = 0;
                this.menuData[19] = 1;
                this.layoutItems();
                break;
            }
            case 29: {
                try {
                    this.splashImage = Image.createImage("/mig_logo.png");
                }
                catch (IOException ex) {}
                break;
            }
            case 30: {
                this.splashImage = this.loadImage(13301, 420);
                break;
            }
            case 31: {
                this.splashImage = this.loadImage(13814, 3820);
                break;
            }
            case 32: {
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
                this.menuData[0] = 126 + (n - 33);
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 0;
                if (n == 36) {
                    this.menuData[4] = 6;
                    this.menuData[5] = 1;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                }
                else {
                    this.menuData[4] = 125;
                    // Screens 33 to 35 each lead to the next one, and screen 36 leads back to
                    // screen 1.
                    this.menuData[5] = n + 1;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                }
                this.layoutItems();
                break;
            }
        }
        this.screenId = (byte)n;
    }
    
    // menuData holds four ints per item: text id, target, mode, state
    public void layoutItems() {
        this.selectedIndex = -1;
        // Starts at 1 and adds 1 px below each item.
        this.totalHeight = 1;
        // State 1 marks an item selectable, and the first such item becomes the selection. State 2
        // greys the text, and state 3 uses the highlight colour. Text id -1 keeps the old text but
        // still counts toward the height.
        for (int i = 0; i < this.menuData.length >> 2; ++i) {
            if (this.menuData[i << 2] != -1) {
                if (this.menuData[(i << 2) + 2] != 4) {
                    this.items[i].setFormattedResourceText(this.menuData[i << 2], 1, this.menuData[(i << 2) + 2], 16777215, 21794, this.boardWidth);
                }
                else {
                    this.items[i].setFormattedResourceText(this.menuData[i << 2], 1, this.menuData[(i << 2) + 2], 0, 16777215, 100);
                }
            }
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
    
    public void paintScreen(final Graphics graphics) {
        if (this.paused) {
            return;
        }
        // Spins until no board drawing or other paint is in progress.
        while (this.drawing || this.painting) {}
        this.painting = true;
        PoolCanvas.randomInt(2);
        switch (this.screenId) {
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
                graphics.drawImage(this.buffer, 0, 0, 20);
                if (this.menuData == null) {
                    this.items[0].paint(graphics, 0, this.screen.screenHeight - 1);
                    break;
                }
                int n = 0;
                for (int n2 = 0; n2 < this.menuData.length >> 2; ++n2) {
                    n += this.items[n2].getHeight();
                }
                // The menu is centred vertically in the idleCounter-high area. The height sum here
                // leaves out the 1 px gaps.
                int n3 = this.boardTop + (this.idleCounter - n >> 1);
                for (int n4 = 0; n4 < this.menuData.length >> 2; ++n4) {
                    graphics.setClip(this.boardLeft + 8, this.boardTop, this.boardWidth, this.idleCounter);
                    final int textColor = this.items[n4].textColor;
                    if (n4 == this.selectedIndex) {
                        final int n5 = n3 + (this.items[n4].getHeight() >> 1);
                        // The selection colours are applied only for this paint. The item's own
                        // text colour is restored afterwards.
                        this.items[n4].backColor = 14988122;
                        this.items[n4].textColor = 0;
                    }
                    else {
                        this.items[n4].backColor = 21794;
                    }
                    this.items[n4].paint(graphics, this.boardLeft + 8, n3);
                    this.items[n4].textColor = textColor;
                    n3 += this.items[n4].getHeight() + 1;
                }
                break;
            }
        }
        graphics.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        this.painting = false;
    }
    
    // Offsets below 9509 address the first resource blob, the rest the second one
    public Image loadImage(final int n, final int n2) {
        final int n3 = (n < 9509) ? n : (n - 9509);
        final int n4 = (n < 9509) ? 0 : 1;
        final byte[] array = new byte[n2];
        System.arraycopy(this.resourceBytes[n4], n3, array, 0, n2);
        return Image.createImage(array, 0, n2);
    }
    
    public byte[] readBytes(final int n, final int n2) {
        final byte[] array = new byte[n2];
        final int n3 = (n < 9509) ? n : (n - 9509);
        final int n4 = (n < 9509) ? 0 : 1;
        System.arraycopy(this.resourceBytes[n4], n3, array, 0, n2);
        return array;
    }
    
    public int[] readInts(final int n, final int n2) {
        final byte[] bytes = this.readBytes(n, n2);
        // Length must be a multiple of 4. Values are read big-endian, so 96 bytes give 24 ints.
        final int[] array = new int[n2 >> 2];
        for (int i = 0; i < n2; i += 4) {
            array[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8) + (bytes[i + 3] & 0xFF);
        }
        return array;
    }
    
    public Image createBuffer(final int n, final int n2) {
        final Image mutableImage = Image.createImage(n, n2);
        System.gc();
        return mutableImage;
    }
    
    // Copies the text range, substituting the "%N" marker with the given characters
    public char[] replaceMarker(final char[] array, final int n, final int n2, final char[] array2) {
        final int n3 = n2 - n;
        // Sized for exactly one "%N" in the range. The text must contain exactly one marker and
        // must not end in a lone "%".
        final char[] array3 = new char[n3 - 2 + array2.length];
        int n4 = 0;
        for (int i = 0; i < n3; ++i) {
            // A '%' in the last position is copied as is, because there is no character after it
            // to test.
            if (i != n3 - 1 && array[n + i] == '%' && array[n + i + 1] == 'N') {
                System.arraycopy(array2, 0, array3, n4, array2.length);
                n4 += array2.length;
                ++i;
            }
            else {
                array3[n4++] = array[n + i];
            }
        }
        return array3;
    }
    
    public char[] formatText(final int n, final char[] array) {
        return this.replaceMarker(this.textChars, this.textOffsets[n], this.textOffsets[n + 1], array);
    }
    
    public char[] getFormattedText(final int n, final int n2) {
        return this.replaceMarker(this.textChars, this.textOffsets[n], this.textOffsets[n + 1], this.getString(n2).toCharArray());
    }
    
    /**
     * Valid ids are 0 to 180.
     */
    public String getString(final int n) {
        return new String(this.textChars, this.textOffsets[n], this.textOffsets[n + 1] - this.textOffsets[n]);
    }
}
