/*
 * Runs the game's top-level screen flow: the number in currentState picks what paint draws and
 * which keys it reacts to on each frame. A change of screen is requested by setting pendingState,
 * either through setPendingState or directly inside paint. It only takes effect when
 * applyPendingState runs, which records previousState, resets the counters and starts the Screen
 * object or resets the cursor tied to the new state. loadResources must run before loadSprites,
 * because loadSprites fills loaders into the GameScreen that loadResources creates, and paint
 * needs both. The menu callbacks onMenuSelect and onOptionSelect bump save-record counters, change
 * settings and then save.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

    static int currentState;
    /**
     * -1 means no change is requested, and applyPendingState returns at once while this is
     * negative. A later request in the same frame overwrites an earlier one.
     */
    private static int pendingState = -1;
    /**
     * The pause state (6) and the help state (4) return to this state when closed.
     */
    private static int previousState = -1;

    /**
     * In state 0 this cycles 0..7, and the prompt is drawn only while it is below 4, so it blinks
     * on for four frames and off for four.
     */
    static int animTick;
    static int subState;
    /**
     * The highlighted row, shared by drawOptions and state 32. It is reset to 0 when entering
     * states 2, 20, 22, 25 and 32, so no menu opens with a stale row.
     */
    static int selection;
    
    private GameScreen settings;
    private TextTable textList;
    /**
     * The help page being shown, from 0 to pageCount - 1. It is reset when state 4 is entered.
     */
    private int scrollPos;
    /**
     * The number of 13-line help pages, rounded up. For example, 27 lines gives 27 / 13 = 2, and
     * the remainder of 1 makes it 3.
     */
    private int pageCount;
    private int lineCount;
    private StringBuffer labelText;
    private Image background;
    private static Screen titleMusic;
    static Screen pickupSound;
    private static Screen levelClearedSound;
    private static Screen gameOverSound;
    static Screen explosionSound;
    private static Screen selectionSound;
    private static Screen levelStartSound;
    
    private LevelLoader imageBank;
    private String optionLabels;
    public Menu menu;
    
    {
        // menu labels, 7 characters each
        labelText = new StringBuffer("\u5f00 \u59cb \u6e38 \u620f"
				    +"\u6e38 \u620f \u5e2e \u52a9"
				    +"\u9000 \u51fa \u6e38 \u620f"
				    +"\u7ee7 \u7eed \u6e38 \u620f"
				    +"\u91ce \u6218 \u5546 \u5e97"
				    +"\u5766 \u514b \u5347 \u7ea7"
				    +"\u7279 \u6b8a \u5f39 \u836f"
				    +"\u80fd \u91cf \u5347 \u7ea7"
				    +"\u8d2d \u4e70 \u5766 \u514b"
				    +"\u97f3\u6548    \u5f00 "
				    +"\u5929\u5730\u6e38\u4e13\u533a  \u519b"
				    +" \u529f \u699c ");
        
        // Each label is 4 characters long, and state 32 cuts out label n at [n*4, n*4+4).
        optionLabels = "\u5e73\u539f" +
			"\u9ad8\u5730" +
			"\u8352\u91ce" +
			"\u90e8\u843d" +
			"\u57ce\u5e02" +
			"\u593a\u8fd8" +
			"\u76f4\u6363" +
			"\u9ec4\u9f99";     // "平原", "高地", "荒野", "部落", "城市", "夺还", "直捣", "黄龙"
    }
    
    public GameScreen2(GameCanvas canvas) {
        // The canvas argument is not stored. A start value of -1 means the first transition
        // records -1 as previousState.
        currentState = -1;
    }

    public final void loadResources() throws IOException {
        GameCanvas.loadRecord();
        menu = new Menu(this);
	// On the first run, when save byte 1 is 0, the code marks the record as set up and writes 1
	// into byte 129, which onMenuSelect later treats as maxCount.
	if (GameCanvas.readSaveByte(1) == 0) {
	    GameCanvas.writeSaveByte((byte)1, 1);
	    GameCanvas.writeSaveByte((byte)1, 129);
	}
        settings = new GameScreen(this);
        LevelLoader loader = new LevelLoader('r', 0, 0);
        menu.load(loader);
        background = loader.getImage();
	// Sprite, GameScreen tables, TileMap globals, help text, labels and statLevels all come in
	// sequence from the same 'r' stream, so changing the order of these reads would misread every
	// later block.
	Sprite.init(loader.getStream());
        GameScreen.loadTables(loader.getStream());
        TileMap.loadGlobals(loader.getStream());
        this.textList = new TextTable(loader.getStream());
        lineCount = textList.size;
        pageCount = textList.size / 13;
        if (lineCount % 13 != 0) {
	    pageCount++;
	}
        settings.labels = new TextTable(loader.getStream());
        loader.getStream().readFully(settings.statLevels);
        loader.finish();
        // The loader is finished at once, and GameScreen holds it for later use.
        settings.tileSprites = new LevelLoader('p', 24, 12);
        settings.tileSprites.finish();
    }

    public final void loadSprites() throws IOException {
        titleMusic = new Screen(0);
        // This Screen is built but no reference to it is kept.
        new Screen(1);
        pickupSound = new Screen(2);
        levelClearedSound = new Screen(3);
        gameOverSound = new Screen(4);
	explosionSound = new Screen(105);
        selectionSound = new Screen(6);
	levelStartSound = new Screen(7);
	settings.soundLoader = new LevelLoader('s', 40, 20);
	settings.soundLoader.finish();
	// Every imageBank.image() call in this class reads from the 's' loader.
	imageBank = settings.soundLoader;
	settings.levelLoader = new LevelLoader('m', 0, 0);
	settings.levelLoader.finish();
	settings.effectLoader = new LevelLoader('i', 23, 23);
	settings.effectLoader.finish();
    }

    public final void applyPendingState() {
        if (pendingState < 0) {
	    return;
	}
        previousState = currentState;
        currentState = pendingState;
        pendingState = -1;
        // Clearing animTick restarts the blink cycle of state 0 on each entry.
        animTick = subState = 0;
	switch (currentState) {
	case 0: 
	    GameCanvas.pushScreen(titleMusic);
	    break;
	case 17: 
	    GameCanvas.replaceScreen(levelStartSound);
	    break;
	case 19: 
	    GameCanvas.replaceScreen(gameOverSound);
	    break;
	case 21: 
	    GameCanvas.replaceScreen(levelClearedSound);
	    break;
	case 4: 
	    scrollPos = 0;
	    break;
	case 2: 
	    selection = 0;
	    background = null;
	    break;
	case 20: 
	case 25: 
	    selection = 0;
	    break;
	case 32: 
	    selection = 0;
	    break;
	case 16: 
	    // Both key fields are set to the no-key value, so a key still held from the previous
	    // screen is not acted on in the first gameplay frame.
	    GameCanvas.previousKey = 268435455;
	    GameCanvas.currentKey = 268435455;
	    break;
	case 22: 
	    selection = 0;
	    break;
	default:
	    break;
	}
    }

    public static void setPendingState(int i) {
        pendingState = i;
    }

    /**
     * Anchor 20 (TOP|LEFT) at x 6 puts the label at the bottom-left. drawRightText uses anchor 24
     * (TOP|RIGHT) at x 170 to mirror it on the right.
     */
    public static void drawLeftText(String s, int i) {
        GameCanvas.graphics.setColor(i);
        GameCanvas.graphics.drawString(s, 6, 193, 20);
    }

    public static void drawRightText(String s, int i) {
        GameCanvas.graphics.setColor(i);
        GameCanvas.graphics.drawString(s, 170, 193, 24);
    }

    public final void paint(Graphics g) {
        // While a Menu is open it draws instead of the current state, and no key handling for that
        // state runs until the depth returns to 0.
        if (Menu.depth > 0) {
	    menu.draw(g);
	    return;
	}
	int choice;
	int unlocked, y, row, line;
	String text;
        switch (currentState) {
	case 0: 
	    // 268435455 is the value previousKey holds when no key is pressed. Any other value counts as
	    // "press any key" and leads to the main menu.
	    if (GameCanvas.previousKey != 268435455) {
		GameCanvas.popScreen();
                pendingState = 2;
	    }
            GameCanvas.graphics.drawImage(background, 0, 0, 20);
            if (animTick < 4) {
		drawOutlinedText(GameCanvas.graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb"
				, 88, 180, 17, 0, 16777215);
	    }
            // The tick is pre-incremented, then masked to the range 0..7.
            animTick = ++animTick & 7;
	    break;
        
	case 2: 
	    drawBackground(g, 0, 208);
	    // 174864 is 0x2AB10, so rows 0 to 4 map to label entries 0, 1, 11, 10 and 2, which are the
	    // cases handled below.
	    choice = drawOptions(g, 5, 174864, 4);
	    switch (choice) {
	    case 10:
		GameState.state = 0;
		menu.contentId = 6;
		Menu.setDepth(17413);
		break;
        
	    case 2:
		GameState.state = 0;
		menu.contentId = 262;
		Menu.setDepth(17413);
		break;
        
	    case 11:
		settings.selectedIndex = -1;
                pendingState = 5;
		break;
        
	    case 1:
                pendingState = 4;
		break;
        
	    case 0:
		// Save byte 17 is 0 only before the first start. That start goes straight to level 0 and
		// sets the byte.
		if (GameCanvas.readSaveByte(17) == 0) {
		    settings.startLevel(0);
		    GameCanvas.writeSaveByte((byte)1, 17);
		    GameCanvas.saveRecord();
		} else if (GameCanvas.readSaveBits(1492, 6) == 0) {
		    menu.goTo(6, false, false);
		} else {
                    pendingState = 32;
		}
		break;
	    }
	    break;
        
	case 16: 
	    settings.handleInput();
            settings.updateGame();
	    settings.drawFrame(g);
	    break;

	case 17:
	    settings.drawLevelStart(g);
	    break;

	case 6: 
	    switch (GameCanvas.previousKey) {
	    case -7:
                pendingState = 2;
		break;
     
	    case -5:
	    case -6:
	    case 53:
                pendingState = previousState;
		break;
	    }
	    g.setColor(16777185);
	    g.fillRect(0, 90, 176, 16);
	    g.fillRect(0, 191, 176, 16);
	    g.setColor(12632254);
	    g.drawString("\u6682        \u505c", 88, 91, 17);
	    drawLeftText("\u7ee7\u7eed", 12632254);
	    drawRightText("\u9000\u51fa", 12632254);
	    break;
        
	case 7: 
	    GameCanvas.clearScreen(0);
	    switch (GameCanvas.previousKey) {
	    case -7:
		GameCanvas.sfxVolume = 0;
                pendingState = 0;
		break;
        
	    case -5:
	    case -6:
	    case 53:
		GameCanvas.sfxVolume = 100;
                pendingState = 0;
		break;
	    }
	    drawBackground(g, 73, 61);
	    g.setColor(16777215);
	    drawOutlinedText(g, "\u8981\u6253\u5f00\u97f3\u6548\u5417?", 88, 97, 17,
                            681859, 14474468);
	    drawLeftText("\u6253\u5f00", 16777215);
	    drawRightText("\u5173\u95ed", 16777215);
	    break;
        
	case 25: 
	    settings.drawMap(g, true);
	    // 231269 is 0x38765, so rows 0 to 4 map to entries 5, 6, 7, 8 and 3.
	    choice = drawOptions(g, 5, 231269, 4);
	    switch (choice) {
	    case 5:
		// onMenuSelect(1) sets cursor.kind to 3, so this offer disappears after it has been taken
		// once.
		if (!(settings.cursor.kind == 3)) {
		    menu.goTo(1, false, false);
		}
		break;
        
	    case 6:
		// Below 9 the menu offers item 2, which raises maxCount and refills the counts. From 9 on
		// it offers item 3, which only refills them.
		if (!(settings.maxCount < 9)) {
		    menu.goTo(3, false, false);
		} else {
		    menu.goTo(2, false, false);
		}
		break;
        
	    case 7:
		menu.goTo(4, false, false);
		break;
        
	    case 8:
		// onMenuSelect(5) raises lives by one, so this offer stops at 9.
		if (settings.lives < 9) {
		    menu.goTo(5, false, false);
		}
		break;
        
	    case 3:
                pendingState = 16;
		break;
	    }
	    break;
        
	case 32: 
	    drawBackground(g, 0, 208);
	    // Rows up to this index can be chosen. For example, save byte 97 = 14 unlocks rows 0 to 2.
	    // A positive counter (1492, 7), raised by onMenuSelect(7), unlocks all four.
	    unlocked = GameCanvas.readSaveByte(97) / 7;
	    if (GameCanvas.readSaveBits(1492, 7) > 0) {
		unlocked = 4;
	    }
	    switch (GameCanvas.previousKey) {
	    case -1:
	    case 50:
		GameCanvas.replaceScreen(selectionSound);
		selection = GameCanvas.previousIndex(selection, 4, true);
		break;
        
	    case -2:
	    case 56:
		GameCanvas.replaceScreen(selectionSound);
		selection = GameCanvas.nextIndex(selection, 4, true);
		break;
        
	    case -6:
	    case -5:
	    case 53:
		if (selection <= unlocked) {
		    settings.startLevel(selection);
		} else if (GameCanvas.readSaveBits(1492, 7) == 0) {
		    menu.goTo(7, false, false);
		}
		break;
        
	    case -7:
                pendingState = 2;
		break;
	    }
	    y = 24;
	    for (row = 0; row < 4; row++) {
	        g.drawImage(imageBank.image(19), 88, y, 17);
		if (row == selection) {
                    g.drawImage(imageBank.image(20), 88, y, 17);
		    drawOutlinedText(g,
				    optionLabels.substring(row << 2,
							   (row << 2) + 4)
				    , 88, y + 12, 17, 681859,
				    row > unlocked ? 6187626 : 14474468);
		} else {
		    g.setColor(row > unlocked ? 6187626 : 3772952);
		    g.drawSubstring(optionLabels, row << 2, 4, 88,
				    y + 12, 17);
		}
		y += 40;
	    }
	    break;
        
	case 18: 
	    break;
        
	case 4: 
	    switch (GameCanvas.previousKey) {
	    case -3:
	    case 52:
		// Paging passes false to previousIndex and nextIndex. The arrows below are drawn only when
		// a page exists in that direction.
		scrollPos = GameCanvas.previousIndex(scrollPos, pageCount, false);
		break;
        
	    case -4:
	    case 54:
		scrollPos = GameCanvas.nextIndex(scrollPos, pageCount, false);
		break;
                
            case -7:
                pendingState = previousState;
		break;
	    }
	    drawBackground(g, 0, 208);
            g.setColor(12632254);
	    if (scrollPos > 0) {
		g.drawLine(6, 104, 6, 98);
		g.drawLine(5, 104, 2, 101);
		g.drawLine(2, 101, 5, 98);
	    }
	    if (scrollPos < pageCount - 1) {
		g.drawLine(169, 104, 169, 98);
		g.drawLine(170, 104, 173, 101);
		g.drawLine(173, 101, 170, 98);
	    }
	    y = 7;
            line = scrollPos * 13;
	    for (row = 0; row < 13 && line < lineCount; row++, line++) {
		text = this.textList.text(line);
		g.drawString(text, 10, y, 20);
		y += 14;
	    }
	    g.drawString(new StringBuffer().append("- ").append(scrollPos + 1)
                    .append("/").append(pageCount).append(" -").toString(),
                    88, 194, 17);
	    drawCornerIcon(g);
	    break;
        
	case 21: 
	    settings.drawLevelCleared(g);
	    break;
        
	case 19: 
	    settings.drawGameOver(g);
	    break;
        
        case 20:
	    settings.drawMap(g, true);
	    // 10548 is 0x2934, so rows 0 to 3 map to entries 4, 3, 9 and 2. Entry 9 is the label whose
	    // last character follows sfxVolume.
	    choice = drawOptions(g, 4, 10548, 24);
	    switch (choice) {
	    case 3:
                pendingState = 16;
		break;
        
	    case 4:
                pendingState = 25;
		break;
        
            case 9:
                GameCanvas.toggleSound(pickupSound);
                break;
	    case 2:
                pendingState = 2;
		break;
	    }
	    break;
        
	case 5: 
	    drawMenuList(g);
	    break;
        
	case 22: 
	    settings.paintPlay(g);
	    break;
        
	case 24: 
	    GameCanvas.clearScreen(0);
	    try {
		// An exception is caught here and paint returns normally, with the state left as it is.
		settings.loadLevel(settings.level + 1, true);
            } catch (Exception e) {
		break;
	    }
	    break;
        
	case 23: 
	    settings.drawDialog(g);
	    break;
        
	case 33: 
	    settings.drawMessage(g);
	    break;
        
	case 9: 
	case 3: 
	    break;
        }
    }

    // draws an outline around the centred text; the outline is always placed around x = 88
    public static void drawOutlinedText
	(Graphics g, String s, int x, int y, int anchor, int outlineColor,
	 int textColor) {
        
        // Four copies drawn one pixel left, right, up and down make a one-pixel outline, and the
        // text colour is drawn over them. The anchor argument is not used, and 17 (TOP|HCENTER) is
        // always applied.
        g.setColor(outlineColor);
        g.drawString(s, 87, y, 17);
        g.drawString(s, 89, y, 17);
        g.drawString(s, 88, y - 1, 17);
        g.drawString(s, 88, y + 1, 17);
        
        g.setColor(textColor);
        g.drawString(s, 88, y, 17);
    }

    // draws the value as six digits at a fixed position using a vertical strip of digit images
    public static int drawNumber
	(Graphics g, Image image, int x, int y, int value, int minDigits,
	 boolean centered, int areaWidth, int offsetX, int offsetY) {
        String s = Long.toString(value);
        int length = s.length();
        // Shorter values are padded with zeros, so 42 becomes "000042". Longer values keep all
        // their digits.
        if (6 > length) {
            s = new StringBuffer()
                    .append("0000000000000000"
                            .substring(0, 6 - length)).append(s).toString();
            length = 6;
	}
        int drawX = 140;
        // The clip shows one 6-pixel-high band. Each digit image is shifted up by digit*6, so the
        // strip's glyph for that digit lands in the band, with '0' at the top of the strip.
        g.setClip(140, 200, length * 6, 6);
        for (int k = 0; k < length; k++) {
            g.drawImage(image, drawX, 200
                    - (s.charAt(k) - '0') * 6, 20);
	    drawX += 6;
	}
        g.setClip(0, 0, 176, 208);
        // The position is fixed, so the return value is always 140.
        return 140;
    }

    // each 4-bit nibble of packedIndices selects one 7-character label
    private int drawOptions(Graphics g, int maxIndex, int packedIndices, int startY) {
        int result = -1;
	int j, y, entry;
	switch (GameCanvas.previousKey) {
	case -6:
	case -5:
	case 53:
	    // The result is the label entry of the selected row, or -1 when no confirm key was
	    // pressed. For example, in state 2 with row 2 selected, (174864 >> 8) & 0xf = 11.
	    result = packedIndices >> (selection << 2) & 0xf;
	    break;
	case -2:
	case 56:
	    GameCanvas.replaceScreen(selectionSound);
	    selection = GameCanvas.nextIndex(selection, maxIndex, true);
	    break;
	case -1:
	case 50:
	    GameCanvas.replaceScreen(selectionSound);
	    selection = GameCanvas.previousIndex(selection, maxIndex, true);
	    break;
	default:
	    break;
	}
        
	// Character 69 is rewritten on every call so the label follows GameCanvas.sfxVolume without rebuilding
	// the buffer.
	labelText.setCharAt(69, GameCanvas.sfxVolume != 0 ? '\u5f00' : '\u5173');
        // Entries are 7 characters each and the buffer holds 84 characters, so nibble values run
        // 0..11. Entry 9 covers indices 63 to 69, so character 69 is its last character.
        String labels = labelText.toString();
	y = startY;
	for (j = 0; j < maxIndex; j++, y += 40) {
            g.drawImage(imageBank.image(19), 88, y, 17);
	    entry = packedIndices >> (j << 2) & 0xf;
	    if (j == selection) {
                g.drawImage(imageBank.image(20), 88, y, 17);
                drawOutlinedText(g, labels.substring(entry * 7,
                        entry * 7 + 7), 88,
                        y + 12, 17,
                        681859, 14474468);
	    } else {
		drawOutlinedText(g, labels.substring(entry * 7,
						     entry * 7 + 7),
				 88, y + 12, 17, 0, 3772952);
	    }
	}
	    
	return result;
    }
    
    public final void drawCornerIcon(Graphics g) {
        g.drawImage(imageBank.image(0), 168, 200, 3);
    }

    private void drawMenuList(Graphics g) {
	drawBackground(g, 0, 208);
        switch (GameCanvas.previousKey) {
        case -7:
        case -5:
        case -6:
        case 53:
            // Every key handled here, including confirm, returns to the main menu. This screen
            // only displays.
            pendingState = 2;
            break;
        default:
            break;
        }
        int y = 4;
        for (int i = 0; i < 5; i++, y += 40) {
            g.drawImage(imageBank.image(19), 88, y, 17);
            // selectedIndex is set to -1 before this state is entered from the main menu, so in
            // that case no row is highlighted.
            if (i == (settings.selectedIndex)) {
                g.drawImage(imageBank.image(20), 88, y, 17);
                drawOutlinedText(g, new StringBuffer().append
                        (GameCanvas.readSaveBits(1044, i)).append("").toString(),
                        88, y + 12, 17, 16760832, 14474468);
            } else {
                drawOutlinedText(g, new StringBuffer().append
                        (GameCanvas.readSaveBits(1044, i)).append("").toString(),
                        88, y + 12, 17, 681859, 14474468);
            }
        }
	drawCornerIcon(g);
    }
    
    public final void drawBackground(Graphics g, int top, int height) {
	int y = top + 10;
	// The clip keeps the tiles between the 10-pixel top band and the 11-pixel bottom band. With
	// top 0 and height 208, tile rows start at y = 10, 50, 90, 130 and 170, and the bottom edge is
	// drawn at y = 197.
	g.setClip(0, y, 176, height - 11 - 10);
	for (; y < top + height - 11; y += 40) {
	    for (int x = 7; x < 168; x += 40)
		g.drawImage(imageBank.image(8), x, y, 20);
	    g.drawImage(imageBank.image(9), 0, y, 20);
	    g.drawImage(imageBank.image(10), 168, y, 20);
	}
	// The clip is restored to the full 176x208 area before the edge images are drawn.
	g.setClip(0, 0, 176, 208);
	g.drawImage(imageBank.image(11), 0, top, 20);
	g.drawImage(imageBank.image(7), 0, top + height - 11, 20);
    }

    public final void onMenuSelect(int i) {
        // A total counter (1364, 0) and a per-item counter (1492, i) are raised before the item's
        // effect. Other screens read these to unlock or skip offers, and saveRecord at the end
        // makes them persist.
        GameCanvas.writeSaveBits(GameCanvas.readSaveBits(1364, 0) + 1, 1364, 0);
	GameCanvas.writeSaveBits(GameCanvas.readSaveBits(1492, i) + 1, 1492, i);
	switch (i) {
	case 8:
            settings.finishLevel();
            break;
            
	case 2:
	    settings.maxCount++;
	    GameCanvas.writeSaveByte(settings.maxCount, 129);
            settings.countA = settings.maxCount;
            settings.countB = settings.maxCount;
            settings.countC = settings.maxCount;
	    break;
        
	case 3:
            settings.countA = settings.maxCount;
            settings.countB = settings.maxCount;
            settings.countC = settings.maxCount;
	    break;
        
	case 1:
            settings.cursor.kind = 3;
	    break;
        
	case 6:
            pendingState = 32;
	    break;
        
	case 5:
            settings.lives++;
	    GameCanvas.writeSaveByte(settings.lives, 113);
	    break;
	}
        GameCanvas.saveRecord();
    }

    public final void onOptionSelect(int i) {
	GameCanvas.writeSaveBits(GameCanvas.readSaveBits(1428, 0) + 1, 1428, 0);
	// The Menu is closed first, so paint goes back to drawing the current state.
	Menu.setDepth(0);
	switch(i) {
	case 8:
	    settings.saveHighScore();
	    break;
	}
	GameCanvas.saveRecord();
    }
}
