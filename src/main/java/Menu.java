import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The purchase and portal dialog. While depth is above 0 it draws instead of the game and takes the
 * keys. goTo offers purchase entry 1..8, charged through the operator's billing; otherwise the
 * portal page shows, and with bit 256 of contentId the game ends when it closes. texts holds the
 * portal page in line 0, its link in line 1 and the offer of entry n in line n + 1.
 */
public final class Menu {
    static int depth;
    int contentId;
    private GameScreen2 screen;
    private TextTable texts;
    private int entry;

    public Menu(GameScreen2 screen) {
        this.screen = screen;
    }

    public static void setDepth(int value) {
        depth = value;
    }

    public void load(LevelLoader loader) throws IOException {
        texts = new TextTable(loader.getStream());
    }

    public void goTo(int id, boolean first, boolean second) {
        entry = id;
        GameState.state = 0;
        setDepth(1);
    }

    public void draw(Graphics g) {
        int key = GameCanvas.previousKey;
        boolean confirm = key == -6 || key == -5 || key == 53;
        screen.drawBackground(g, 0, 208);
        g.setColor(14474468);
        if (entry == 0) {
            drawLines(g, texts.text(0), 60);
            g.drawString(texts.text(1), 88, 120, 17);
            GameScreen2.drawLeftText("\u8fdb\u5165", 16777215);
            GameScreen2.drawRightText("\u8fd4\u56de", 16777215);
            if (confirm) {
                try {
                    Gamelet.instance.platformRequest(texts.text(1));
                } catch (Exception e) {
                }
            }
            if (confirm || key == -7) {
                setDepth(0);
                if ((contentId & 256) != 0) {
                    GameCanvas.requestStop();
                }
            }
            return;
        }
        int id = entry;
        if (GameState.state == 0) {
            drawLines(g, texts.text(id + 1), 60);
            GameScreen2.drawLeftText("\u8d2d\u4e70", 16777215);
            GameScreen2.drawRightText("\u8fd4\u56de", 16777215);
            if (confirm) {
                GameState.state = Billing.charge(id) ? 1 : 2;
            } else if (key == -7) {
                entry = 0;
                screen.onOptionSelect(id);
            }
            return;
        }
        // Step 1 tells that the charge went through, step 2 that it did not.
        drawLines(g, GameState.state == 1 ? "\u8d2d\u4e70\u6210\u529f" : "\u652f\u4ed8\u672a\u6210\u529f", 90);
        GameScreen2.drawLeftText("\u786e\u5b9a", 16777215);
        if (confirm || key == -7) {
            entry = 0;
            if (GameState.state == 1) {
                setDepth(0);
                screen.onMenuSelect(id);
            } else {
                screen.onOptionSelect(id);
            }
        }
    }

    private static void drawLines(Graphics g, String s, int y) {
        for (int i = 0; i < s.length(); i += 11, y += 16) {
            g.drawString(s.substring(i, Math.min(i + 11, s.length())), 88, y, 17);
        }
    }
}
