// Build-time generator of the game's placeholder data packs, run by the build as
// java -Dfile.encoding=UTF-8 -Djava.awt.headless=true src/build/MakePacks.java <outDir>.
// Packs outDir/l r c p s i m: ushort N, N int entry lengths, then the N entries (a PNG, or big-endian
// DataOutputStream data; length 0 = unused slot). Text tables: ushort count, then writeUTF lines.
// Also writes the silent MIDI sounds 0..4, 6, 7 and 105.mid. Every image is one plain colour or blank.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MakePacks {
    static File outputDirectory;

    public static void main(String[] args) throws IOException {
        outputDirectory = new File(args[0]);
        outputDirectory.mkdirs();
        writeLoadingPack();
        writeResourcePack();
        writeTerrainPack();
        writeCellPack();
        writeInterfacePack();
        writeSpritePack();
        writeMapPack();
        writeSounds();
    }

    // Pack l, read by GameCanvas while the game starts: the loading image.
    static void writeLoadingPack() throws IOException {
        byte[][] entries = new byte[1][];
        entries[0] = plainImage(120, 40, 0x203828);
        writePack("l", entries);
    }

    // Pack r, read in this order by GameScreen2.loadResources: Menu's pages, the title image,
    // Sprite.init's tables, GameScreen.loadTables, TileMap.loadGlobals, the help text, the
    // power-up labels and the x of each label's HUD slot (GameScreen.statLevels).
    static void writeResourcePack() throws IOException {
        byte[][] entries = new byte[8][];
        entries[0] = textTable(new String[] {
            "更多精彩游戏 尽在天地游专区",
            "http://localhost/",
            "坦克升级: 坦克直接升到三级",
            "弹药升级: 特殊弹药上限加一并补满",
            "补充弹药: 补满全部特殊弹药",
            "能量升级: 奖励持续时间加长",
            "购买坦克: 增加一条生命",
            "开启完整游戏: 继续后面的关卡",
            "开启全部战区: 任选战区开始",
            "继续游戏: 补满生命继续本关"});
        entries[1] = plainImage(176, 208, 0x304830);
        entries[2] = spriteTables();
        entries[3] = cellTables();
        entries[4] = terrainTables();
        entries[5] = textTable(new String[] {
            "【操作说明】",
            "方向键或2468移动",
            "5键或确定键开火",
            "*键 呼叫空袭",
            "0键 发射导弹",
            "#键 修筑围墙",
            "左软键 暂停菜单",
            "右软键 野战商店",
            "【游戏目标】",
            "守住基地不被摧毁",
            "消灭敌军坦克过关",
            "【奖励道具】",
            "打碎砖块可得道具",
            "生命 火力 装甲",
            "空袭 导弹 围墙",
            "护盾 连发 冻结",
            "道具效果有时限",
            "商店可买升级道具",
            "生命用完游戏结束",
            "祝你旗开得胜!"});
        entries[6] = textTable(new String[] {
            "获得一条生命",
            "坦克升级 火力增强",
            "装甲加一",
            "装甲补满",
            "空袭加一 按*键呼叫空袭",
            "导弹加一 按0键发射导弹",
            "围墙加一 按#键修筑围墙",
            "无敌护盾 敌弹无效",
            "连发炮弹 威力加强",
            "敌军冻结 敌坦克停止",
            "方向键移动 5键开火 守住基地"});
        entries[7] = labelSlots();
        writePack("r", entries);
    }

    // Sprite.init: the number of kinds, then one table a column, one byte a kind: the flags, the
    // score, the frames a picture shows, the pictures of a cycle, the power, the speed, the image,
    // the size and the kind of shell it fires.
    static byte[] spriteTables() throws IOException {
        int[][] kinds = new int[32][];
        for (int kind = 0; kind < 32; kind++) {
            kinds[kind] = new int[] {0, 0, 1, 1, 0, 0, 0, 20, 0};
        }
        // Kind 0: the explosion.
        kinds[0] = new int[] {6, 0, 2, 3, 0, 0, 0, 20, 0};
        // Kinds 1..3: the player's tank, one a grade.
        for (int kind = 1; kind <= 3; kind++) {
            kinds[kind] = new int[] {17, 0, 2, 2, 4, 4, kind, 20, 13 + kind};
        }
        // Kinds 4..13: the power-ups.
        for (int kind = 4; kind <= 13; kind++) {
            kinds[kind] = new int[] {37, 0, 4, 2, 0, 0, kind, 20, 0};
        }
        // Kinds 14..16: the player's shells, 17: the enemy's shell, 19: the missile.
        kinds[14] = new int[] {18, 0, 1, 1, 1, 8, 14, 6, 0};
        kinds[15] = new int[] {18, 0, 1, 1, 2, 8, 15, 6, 0};
        kinds[16] = new int[] {18, 0, 1, 1, 3, 10, 16, 6, 0};
        kinds[17] = new int[] {34, 0, 1, 1, 1, 6, 17, 6, 0};
        kinds[19] = new int[] {23, 0, 1, 1, 8, 8, 18, 8, 0};
        // Kinds 28..31: the enemy tanks.
        for (int kind = 28; kind < 32; kind++) {
            int grade = kind - 27;
            int speed = 2;
            if (kind == 30) {
                speed = 3;
            }
            kinds[kind] = new int[] {33, 10 * grade, 2, 2, grade, speed, kind - 9, 20, 17};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(32);
        for (int column = 0; column < 9; column++) {
            for (int kind = 0; kind < 32; kind++) {
                data.writeByte(kinds[kind][column]);
            }
        }
        return bytes.toByteArray();
    }

    // GameScreen.loadTables: the number of cell types, then each type's image x offset, its y
    // offset and its durability.
    static byte[] cellTables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(24);
        for (int type = 0; type < 24; type++) {
            data.writeByte(0);
        }
        for (int type = 0; type < 24; type++) {
            data.writeByte(-20);
        }
        for (int type = 0; type < 24; type++) {
            int durability = 1;
            if (type == 0 || type == 14) {
                durability = 0;
            }
            if (type == 2 || type == 5) {
                durability = 4;
            }
            data.writeByte(durability);
        }
        return bytes.toByteArray();
    }

    // TileMap.loadGlobals: the format, the type mask, no overlay pairs, the solid mask of each of
    // the 7 terrain kinds (0 for kinds 3 and 4, the blocking ones), then 256 unused frames.
    static byte[] terrainTables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        data.writeInt(0);
        data.writeByte(0);
        for (int kind = 0; kind < 7; kind++) {
            int solidMask = 0x7FFF;
            if (kind == 3 || kind == 4) {
                solidMask = 0;
            }
            data.writeInt(solidMask);
        }
        for (int frame = 0; frame < 256; frame++) {
            data.writeShort(-1);
        }
        return bytes.toByteArray();
    }

    // The x at which GameScreen.drawDialog points its arrow for each label, the HUD slot that
    // drawHud draws: lives and the tank at 23, the armour bar at 31, airstrikes at 52, missiles at
    // 76, walls at 100, the bonus icon at 114; the first-level tip is centred.
    static byte[] labelSlots() {
        return new byte[] {23, 23, 31, 31, 52, 76, 100, 114, 114, 114, 88};
    }

    // Pack c, read by TileMap.loadGlobals: the overlay strips of the 7 terrain kinds (0..6), then
    // their base sheets (7..13), 20-pixel cells four a row.
    static void writeTerrainPack() throws IOException {
        int[] colours = {0x3C8C28, 0xD2B478, 0x8C6440, 0x2850C8, 0x808080, 0xF0F0F8, 0x505050};
        byte[][] entries = new byte[14][];
        for (int kind = 0; kind < 7; kind++) {
            entries[kind] = plainImage(20, 20, colours[kind] >> 1 & 0x7F7F7F);
            entries[kind + 7] = plainImage(80, 80, colours[kind]);
        }
        writePack("c", entries);
    }

    // Pack p, GameScreen.tileSprites: the 24 cell types' images; 1 brick, 2 steel, 5 the base and
    // 14 the wall that '#' builds.
    static void writeCellPack() throws IOException {
        int[] colours = new int[24];
        for (int type = 0; type < 24; type++) {
            colours[type] = hue(type / 24f);
        }
        colours[1] = 0x9C4A1C;
        colours[2] = 0xA0A0A8;
        colours[5] = 0xF0D020;
        colours[14] = 0x5A2E10;
        byte[][] entries = new byte[24][];
        for (int type = 0; type < 24; type++) {
            entries[type] = plainImage(20, 20, colours[type]);
        }
        writePack("p", entries);
    }

    // Pack s, GameScreen.soundLoader, drawn by the menus and the HUD: 40 interface images; 24 the
    // HUD's 6-pixel digit strip, 26..35 the digits, 36 the HUD frame and 37..39 the bonus icons.
    // The last four are blank, so the armour bar and the bonus timer under them show.
    static void writeInterfacePack() throws IOException {
        int[] widths = {14, 24, 16, 40, 30, 20, 16, 176, 40, 7, 8, 176, 176, 176, 8, 24, 176, 64, 64, 150,
            150, 14, 80, 80, 6, 10};
        int[] heights = {14, 40, 16, 40, 30, 20, 16, 11, 40, 40, 40, 10, 60, 60, 8, 24, 140, 64, 64, 32,
            32, 14, 18, 18, 60, 4};
        int[] colours = new int[36];
        for (int image = 0; image < 36; image++) {
            colours[image] = hue(image / 40f);
        }
        colours[7] = 0x18201A;
        colours[8] = 0x2C3A30;
        colours[9] = 0x18201A;
        colours[10] = 0x18201A;
        colours[11] = 0x18201A;
        colours[19] = 0x5A6A8A;
        colours[20] = 0x9AB0D8;
        byte[][] entries = new byte[40][];
        for (int image = 0; image < 26; image++) {
            entries[image] = plainImage(widths[image], heights[image], colours[image]);
        }
        for (int image = 26; image < 36; image++) {
            entries[image] = plainImage(12, 16, colours[image]);
        }
        entries[36] = blankImage(176, 20);
        for (int image = 37; image < 40; image++) {
            entries[image] = blankImage(18, 14);
        }
        writePack("s", entries);
    }

    // Pack i, GameScreen.effectLoader, drawn by Sprite: 0 the explosion, 1..3 the player's tank,
    // 4..13 the power-ups, 14..17 the shells, 18 the missile and 19..22 the enemy tanks.
    static void writeSpritePack() throws IOException {
        int[] shellColours = {0xFFFFFF, 0xFFFF80, 0xFFFF00, 0xFF3030};
        byte[][] entries = new byte[23][];
        entries[0] = plainImage(60, 20, 0xFF8020);
        for (int image = 1; image < 4; image++) {
            entries[image] = plainImage(40, 80, 0x20A0E0 + 0x202010 * image);
        }
        for (int image = 4; image < 14; image++) {
            entries[image] = plainImage(40, 20, hue((image - 4) / 10f));
        }
        for (int image = 14; image < 18; image++) {
            entries[image] = plainImage(6, 24, shellColours[image - 14]);
        }
        entries[18] = plainImage(8, 32, 0x00FFFF);
        for (int image = 19; image < 23; image++) {
            entries[image] = plainImage(40, 80, 0x801818 + 0x281010 * (image - 19));
        }
        writePack("i", entries);
    }

    // Pack m, GameScreen.levelLoader: entry level - 1 for levels 1..28, the chapter intros at 28,
    // 32, 36 and 40 and the ending at 44; the other entries are empty.
    static void writeMapPack() throws IOException {
        byte[][] entries = new byte[45][];
        for (int entry = 0; entry < 45; entry++) {
            entries[entry] = new byte[0];
        }
        for (int level = 1; level <= 28; level++) {
            entries[level - 1] = level(level);
        }
        for (int chapter = 0; chapter < 5; chapter++) {
            entries[28 + 4 * chapter] = intro(chapter);
        }
        writePack("m", entries);
    }

    // A square level of 7 a chapter, larger each chapter: the chapter's ground, a water strip with
    // three gaps, the base at the bottom behind bricks, rows of bricks, a few steel cells, spawn
    // points (event 1) along the top, the start (2), the goal (3) on the base and four power-up
    // events (4) on bricks.
    static byte[] level(int level) throws IOException {
        int chapter = (level - 1) / 7;
        int size = 12 + 2 * chapter;
        int middle = size / 2;
        int gapSpacing = size / 3;
        int[] groundKinds = {0, 1, 2, 5};
        byte ground = (byte) groundKinds[chapter];
        byte[] kinds = new byte[size * size];
        byte[] cells = new byte[size * size];
        for (int i = 0; i < size * size; i++) {
            kinds[i] = ground;
        }
        int stripStart = (middle - 1) * size;
        for (int x = 0; x < size; x++) {
            kinds[stripStart + x] = 3;
        }
        for (int gap = 0; gap < 3; gap++) {
            int x = gap * gapSpacing + (level + gap) % (gapSpacing - 2);
            kinds[stripStart + x] = ground;
            kinds[stripStart + x + 1] = ground;
        }
        int bottom = (size - 1) * size;
        cells[bottom + middle] = 5;
        cells[bottom + middle - 1] = 1;
        cells[bottom + middle + 1] = 1;
        cells[bottom - size + middle - 1] = 1;
        cells[bottom - size + middle] = 1;
        cells[bottom - size + middle + 1] = 1;

        int[] rows = new int[size];
        int rowCount = 0;
        for (int y = 2; y <= size - 4; y++) {
            if (y <= middle - 3 || y > middle) {
                rows[rowCount] = y;
                rowCount++;
            }
        }
        int[] bricks = new int[size * size];
        int brickCount = 0;
        for (int k = 0; brickCount < 16 + level % 5 * 2; k++) {
            int i = (k * 7 + level * 3) % (size - 1) + rows[k % rowCount] * size;
            if (cells[i] == 0 && cells[i + 1] == 0) {
                cells[i] = 1;
                cells[i + 1] = 1;
                bricks[brickCount] = i;
                bricks[brickCount + 1] = i + 1;
                brickCount += 2;
            }
        }
        int steelCount = 0;
        for (int k = 0; steelCount < 2 + level % 3; k++) {
            int i = (k * 5 + level) % size + rows[(k * 3 + 1) % rowCount] * size;
            if (cells[i] == 0) {
                cells[i] = 2;
                steelCount++;
            }
        }

        int[][] events = new int[9][];
        events[0] = new int[] {1, 0, 0};
        events[1] = new int[] {1, middle, 0};
        events[2] = new int[] {1, size - 1, 0};
        events[3] = new int[] {2, middle - 3, size - 1};
        events[4] = new int[] {3, middle, size - 1};
        for (int k = 0; k < 4; k++) {
            int i = bricks[k * brickCount / 4 + 1];
            events[5 + k] = new int[] {4, i % size, i / size};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        writeMap(data, size, kinds, cells, events);
        return bytes.toByteArray();
    }

    // A chapter intro (chapter 4 is the ending), read by GameScreen.loadLevel: an empty map, the
    // actors' scripts (Sprite.setChar), the lines shown, then the actors: the player's tank and two
    // enemy tanks.
    static byte[] intro(int chapter) throws IOException {
        String[][] lines = {
            {"第一章 平原高地", "敌军正向我方基地逼近", "坦克部队 出击!"},
            {"第二章 荒野部落", "敌军部落盘踞在荒野", "扫平部落 出击!"},
            {"第三章 城市夺还", "敌军残部占据了城市", "夺还城市 出击!"},
            {"第四章 直捣黄龙", "敌军司令部就在前方", "直捣黄龙 出击!"},
            {"恭喜你取得最终胜利", "直捣黄龙 敌军溃败", "感谢游玩"}};
        int[][] actors = {{-27, 5, 8, 2}, {chapter % 4, 3, 2, 8}, {(chapter + 1) % 4, 7, 2, 8}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        writeMap(data, 12, new byte[144], new byte[144], new int[0][]);
        writeText(data, new String[] {script("2222000055550000"), script("8888000055550000"), script("0000888800005555")});
        writeText(data, lines[chapter]);
        data.writeByte(actors.length);
        for (int actor = 0; actor < actors.length; actor++) {
            for (int value = 0; value < 4; value++) {
                data.writeByte(actors[actor][value]);
            }
        }
        return bytes.toByteArray();
    }

    // An actor's script: the pattern repeated to 60 steps.
    static String script(String pattern) {
        StringBuffer script = new StringBuffer();
        while (script.length() < 60) {
            script.append(pattern);
        }
        script.setLength(60);
        return script.toString();
    }

    // A map as TileMap and GameScreen.readMap read it: the size, the tile indexes (all 0), the
    // terrain kinds, the non-empty cells (type, x, y, health 1), then the events (type, x, y).
    static void writeMap(DataOutputStream data, int size, byte[] kinds, byte[] cells, int[][] events) throws IOException {
        data.writeByte(size);
        data.writeByte(size);
        data.write(new byte[size * size]);
        data.write(kinds);
        int cellCount = 0;
        for (int i = 0; i < size * size; i++) {
            if (cells[i] != 0) {
                cellCount++;
            }
        }
        data.writeShort(cellCount);
        for (int i = 0; i < size * size; i++) {
            if (cells[i] != 0) {
                data.writeByte(cells[i]);
                data.writeByte(i % size);
                data.writeByte(i / size);
                data.writeByte(1);
            }
        }
        data.writeShort(events.length);
        for (int event = 0; event < events.length; event++) {
            data.writeByte(events[event][0]);
            data.writeByte(events[event][1]);
            data.writeByte(events[event][2]);
        }
    }

    // The sounds that Screen plays, /<id>.mid: a MIDI file with one empty track.
    static void writeSounds() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(0x60);
        data.writeBytes("MTrk");
        data.writeInt(4);
        data.writeInt(0x00FF2F00);
        byte[] sound = bytes.toByteArray();
        int[] sounds = {0, 1, 2, 3, 4, 6, 7, 105};
        for (int i = 0; i < sounds.length; i++) {
            FileOutputStream file = new FileOutputStream(new File(outputDirectory, sounds[i] + ".mid"));
            file.write(sound);
            file.close();
        }
    }

    static int hue(float hue) {
        return Color.HSBtoRGB(hue, 0.7f, 0.95f) & 0xFFFFFF;
    }

    static byte[] plainImage(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        return png(image);
    }

    // A fully transparent image.
    static byte[] blankImage(int width, int height) throws IOException {
        return png(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // A text table as TextTable reads it: the line count, then the lines.
    static byte[] textTable(String[] lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeText(new DataOutputStream(bytes), lines);
        return bytes.toByteArray();
    }

    static void writeText(DataOutputStream data, String[] lines) throws IOException {
        data.writeShort(lines.length);
        for (int i = 0; i < lines.length; i++) {
            data.writeUTF(lines[i]);
        }
    }

    static void writePack(String name, byte[][] entries) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(outputDirectory, name))));
        data.writeShort(entries.length);
        for (int i = 0; i < entries.length; i++) {
            data.writeInt(entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            data.write(entries[i]);
        }
        data.close();
    }
}
