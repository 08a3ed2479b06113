// Build-time generator of the game's placeholder data packs, run by the build as
// java -Dfile.encoding=UTF-8 -Djava.awt.headless=true src/build/MakePacks.java <outDir>.
// Packs outDir/l r c p s i m: ushort N, N int entry lengths, then the N entries (a PNG, or big-endian
// DataOutputStream data; length 0 = unused slot). Text tables: ushort count, then writeUTF lines.
// Also writes the silent MIDI sounds 0..4, 6, 7 and 105.mid. Every image is one plain colour.
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakePacks {
    interface W { void w(DataOutputStream d) throws IOException; }

    static File out;

    public static void main(String[] a) throws Exception {
        out = new File(a[0]);
        out.mkdirs();
        pack("l", png(120, 40, 0x203828));

        int[][] t = new int[32][];
        for (int k = 0; k < 32; k++) t[k] = new int[] {0, 0, 1, 1, 0, 0, 0, 20, 0};
        t[0] = new int[] {6, 0, 2, 3, 0, 0, 0, 20, 0};
        for (int k = 1; k <= 3; k++) t[k] = new int[] {17, 0, 2, 2, 4, 4, k, 20, 13 + k};
        for (int k = 4; k <= 13; k++) t[k] = new int[] {37, 0, 4, 2, 0, 0, k, 20, 0};
        t[14] = new int[] {18, 0, 1, 1, 1, 8, 14, 6, 0};
        t[15] = new int[] {18, 0, 1, 1, 2, 8, 15, 6, 0};
        t[16] = new int[] {18, 0, 1, 1, 3, 10, 16, 6, 0};
        t[17] = new int[] {34, 0, 1, 1, 1, 6, 17, 6, 0};
        t[19] = new int[] {23, 0, 1, 1, 8, 8, 18, 8, 0};
        for (int k = 28; k < 32; k++) t[k] = new int[] {33, 10 * (k - 27), 2, 2, k - 27, k == 30 ? 3 : 2, k - 9, 20, 17};
        pack("r",
            bytes(d -> text(d, "更多精彩游戏 尽在天地游专区", "http://localhost/",
                "坦克升级: 坦克直接升到三级", "弹药升级: 特殊弹药上限加一并补满", "补充弹药: 补满全部特殊弹药",
                "能量升级: 奖励持续时间加长", "购买坦克: 增加一条生命", "开启完整游戏: 继续后面的关卡",
                "开启全部战区: 任选战区开始", "继续游戏: 补满生命继续本关")),
            png(176, 208, 0x304830),
            bytes(d -> { d.writeByte(32); for (int c = 0; c < 9; c++) for (int[] r : t) d.writeByte(r[c]); }),
            bytes(d -> {
                d.writeShort(24);
                for (int i = 0; i < 24; i++) d.writeByte(0);
                for (int i = 0; i < 24; i++) d.writeByte(-20);
                for (int i = 0; i < 24; i++) d.writeByte(i == 2 || i == 5 ? 4 : i == 0 || i == 14 ? 0 : 1);
            }),
            bytes(d -> {
                d.writeByte(0); d.writeInt(0); d.writeByte(0);
                for (int k = 0; k < 7; k++) d.writeInt(k == 3 || k == 4 ? 0 : 0x7FFF);
                for (int i = 0; i < 256; i++) d.writeShort(-1);
            }),
            bytes(d -> text(d, "【操作说明】", "方向键或2468移动", "5键或确定键开火", "*键 呼叫空袭",
                "0键 发射导弹", "#键 修筑围墙", "左软键 暂停菜单", "右软键 野战商店", "【游戏目标】",
                "守住基地不被摧毁", "消灭敌军坦克过关", "【奖励道具】", "打碎砖块可得道具", "生命 火力 装甲",
                "空袭 导弹 围墙", "护盾 连发 冻结", "道具效果有时限", "商店可买升级道具", "生命用完游戏结束",
                "祝你旗开得胜!")),
            bytes(d -> text(d, "获得一条生命", "坦克升级 火力增强", "装甲加一", "装甲补满", "空袭加一 按*键呼叫空袭",
                "导弹加一 按0键发射导弹", "围墙加一 按#键修筑围墙", "无敌护盾 敌弹无效", "连发炮弹 威力加强",
                "敌军冻结 敌坦克停止", "方向键移动 5键开火 守住基地")),
            bytes(d -> { for (int x : new int[] {20, 36, 52, 68, 84, 100, 116, 132, 148, 160, 88}) d.writeByte(x); }));

        int[] terrain = {0x3C8C28, 0xD2B478, 0x8C6440, 0x2850C8, 0x808080, 0xF0F0F8, 0x505050};
        byte[][] cp = new byte[14][];
        for (int k = 0; k < 7; k++) { cp[k] = png(20, 20, terrain[k] >> 1 & 0x7F7F7F); cp[k + 7] = png(80, 80, terrain[k]); }
        pack("c", cp);

        byte[][] p = new byte[24][];
        for (int k = 0; k < 24; k++)
            p[k] = png(20, 20, k == 1 ? 0x9C4A1C : k == 2 ? 0xA0A0A8 : k == 5 ? 0xF0D020 : k == 14 ? 0x5A2E10 : hue(k / 24f));
        pack("p", p);

        int[] sz = {14, 14, 24, 40, 16, 16, 40, 40, 30, 30, 20, 20, 16, 16, 176, 11, 40, 40, 7, 40, 8, 40, 176, 10,
            176, 60, 176, 60, 8, 8, 24, 24, 176, 140, 64, 64, 64, 64, 150, 32, 150, 32, 14, 14, 80, 18, 80, 18, 6, 60, 10, 4};
        byte[][] s = new byte[40][];
        for (int k = 0; k < 40; k++) {
            int w = k < 26 ? sz[2 * k] : k < 36 ? 12 : k == 36 ? 176 : 18, h = k < 26 ? sz[2 * k + 1] : k < 36 ? 16 : k == 36 ? 20 : 14;
            s[k] = png(w, h, k == 8 ? 0x2C3A30 : k == 7 || k == 9 || k == 10 || k == 11 ? 0x18201A : k == 19 ? 0x5A6A8A
                : k == 20 ? 0x9AB0D8 : k == 36 ? 0x202020 : hue(k / 40f));
        }
        pack("s", s);

        byte[][] im = new byte[23][];
        for (int k = 0; k < 23; k++)
            im[k] = k == 0 ? png(60, 20, 0xFF8020) : k < 4 ? png(40, 80, 0x20A0E0 + 0x202010 * k)
                : k < 14 ? png(40, 20, hue((k - 4) / 10f)) : k < 18 ? png(6, 24, new int[] {0xFFFFFF, 0xFFFF80, 0xFFFF00, 0xFF3030}[k - 14])
                : k == 18 ? png(8, 32, 0x00FFFF) : png(40, 80, 0x801818 + 0x281010 * (k - 19));
        pack("i", im);

        byte[][] m = new byte[45][];
        Arrays.fill(m, new byte[0]);
        for (int l = 1; l <= 28; l++) m[l - 1] = level(l);
        for (int k = 0; k < 5; k++) m[28 + 4 * k] = intro(k);
        pack("m", m);

        byte[] mid = bytes(d -> { d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(0x60);
            d.writeBytes("MTrk"); d.writeInt(4); d.writeInt(0x00FF2F00); });
        for (int n : new int[] {0, 1, 2, 3, 4, 6, 7, 105})
            try (FileOutputStream f = new FileOutputStream(new File(out, n + ".mid"))) { f.write(mid); }
    }

    static int hue(float h) { return Color.HSBtoRGB(h, 0.7f, 0.95f) & 0xFFFFFF; }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        return o.toByteArray();
    }

    static byte[] bytes(W w) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        w.w(d);
        d.flush();
        return o.toByteArray();
    }

    static void text(DataOutputStream d, String... lines) throws IOException {
        d.writeShort(lines.length);
        for (String l : lines) d.writeUTF(l);
    }

    static void pack(String name, byte[]... e) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(out, name))))) {
            d.writeShort(e.length);
            for (byte[] b : e) d.writeInt(b.length);
            for (byte[] b : e) d.write(b);
        }
    }

    static void map(DataOutputStream d, int n, byte[] kind, byte[] cell, List<int[]> ev) throws IOException {
        d.writeByte(n); d.writeByte(n);
        d.write(new byte[n * n]);
        d.write(kind);
        int cells = 0;
        for (byte b : cell) if (b != 0) cells++;
        d.writeShort(cells);
        for (int i = 0; i < n * n; i++) if (cell[i] != 0) { d.writeByte(cell[i]); d.writeByte(i % n); d.writeByte(i / n); d.writeByte(1); }
        d.writeShort(ev.size());
        for (int[] e : ev) { d.writeByte(e[0]); d.writeByte(e[1]); d.writeByte(e[2]); }
    }

    static byte[] level(int l) throws IOException {
        int ch = (l - 1) / 7, n = 12 + 2 * ch, h = n / 2, gp = n / 3;
        byte[] kind = new byte[n * n], cell = new byte[n * n];
        Arrays.fill(kind, (byte) new int[] {0, 1, 2, 5}[ch]);
        for (int x = 0; x < n; x++) kind[x + (h - 1) * n] = 3;
        for (int g = 0; g < 3; g++) { int x = g * gp + (l + g) % (gp - 2); kind[x + (h - 1) * n] = kind[x + 1 + (h - 1) * n] = kind[0]; }
        cell[h + (n - 1) * n] = 5;
        for (int i : new int[] {h - 1 + (n - 1) * n, h + 1 + (n - 1) * n, h - 1 + (n - 2) * n, h + (n - 2) * n, h + 1 + (n - 2) * n}) cell[i] = 1;
        List<Integer> rows = new ArrayList<>(), bricks = new ArrayList<>();
        for (int y = 2; y <= n - 4; y++) if (y <= h - 3 || y > h) rows.add(y);
        for (int k = 0; bricks.size() < 16 + l % 5 * 2; k++) {
            int i = (k * 7 + l * 3) % (n - 1) + rows.get(k % rows.size()) * n;
            if (cell[i] == 0 && cell[i + 1] == 0) { cell[i] = cell[i + 1] = 1; bricks.add(i); bricks.add(i + 1); }
        }
        for (int k = 0, steel = 0; steel < 2 + l % 3; k++) {
            int i = (k * 5 + l) % n + rows.get((k * 3 + 1) % rows.size()) * n;
            if (cell[i] == 0) { cell[i] = 2; steel++; }
        }
        List<int[]> ev = new ArrayList<>(List.of(new int[] {1, 0, 0}, new int[] {1, h, 0}, new int[] {1, n - 1, 0},
            new int[] {2, h - 3, n - 1}, new int[] {3, h, n - 1}));
        for (int k = 0; k < 4; k++) { int i = bricks.get(k * bricks.size() / 4 + 1); ev.add(new int[] {4, i % n, i / n}); }
        return bytes(d -> map(d, n, kind, cell, ev));
    }

    static byte[] intro(int ch) throws IOException {
        String[][] msg = {{"第一章 平原", "敌军正向我方基地逼近", "坦克部队 出击!"},
            {"第二章 高地", "敌军部落盘踞在高地", "夺还高地 出击!"},
            {"第三章 荒野", "敌军残部逃入荒野", "乘胜追击 出击!"},
            {"第四章 城市", "敌军司令部就在城中", "直捣黄龙 出击!"},
            {"恭喜你取得最终胜利", "直捣黄龙 敌军溃败", "感谢游玩"}};
        return bytes(d -> {
            map(d, 12, new byte[144], new byte[144], List.of());
            text(d, "2222000055550000".repeat(4).substring(0, 60), "8888000055550000".repeat(4).substring(0, 60),
                "0000888800005555".repeat(4).substring(0, 60));
            text(d, msg[ch]);
            d.writeByte(3);
            for (int[] a : new int[][] {{-27, 5, 8, 2}, {ch % 4, 3, 2, 8}, {(ch + 1) % 4, 7, 2, 8}})
                for (int v : a) d.writeByte(v);
        });
    }
}
