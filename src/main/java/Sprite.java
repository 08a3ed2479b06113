import java.io.DataInputStream;
import java.io.IOException;

/**
 * Everything that moves on the play field. flags & 15 is the role: 1 tank, 2 shell, 5 power-up
 * (drawn under the tiles), 6 explosion (drawn above), 7 missile; flags & 48 is the side, 16 the
 * player's and 32 the enemy's. init reads one table a column, one byte a kind: the flags, the
 * score, the frames a picture shows, the pictures of a cycle, the power, the pixels moved a step,
 * the image, its size and the kind of shell the kind fires. A picture is a column of the image;
 * tanks, shells and missiles have a row a direction, up, left, right, down.
 */
public final class Sprite {
    static byte[] typeFlags;
    static byte[] scoreValue;
    static byte[] frameCount;
    static byte[] cycleCount;
    private static byte[] startPower;
    private static byte[] speed;
    private static byte[] imageIndex;
    private static byte[] size;
    private static byte[] shotKind;

    private final GameScreen game;
    final int index;
    boolean alive;
    boolean hidden;
    int x;
    int y;
    int prevX;
    int prevY;
    int flags;
    byte kind;
    byte power;
    int direction;
    int frame;
    int cycle;
    private Sprite owner;
    private Sprite target;

    Sprite(GameScreen game, int index) {
        this.game = game;
        this.index = index;
    }

    static void init(DataInputStream dis) throws IOException {
        int count = dis.readUnsignedByte();
        typeFlags = readTable(dis, count);
        scoreValue = readTable(dis, count);
        frameCount = readTable(dis, count);
        cycleCount = readTable(dis, count);
        startPower = readTable(dis, count);
        speed = readTable(dis, count);
        imageIndex = readTable(dis, count);
        size = readTable(dis, count);
        shotKind = readTable(dis, count);
    }

    private static byte[] readTable(DataInputStream dis, int count) throws IOException {
        byte[] table = new byte[count];
        dis.readFully(table);
        return table;
    }

    /**
     * A new sprite stays hidden until its first step.
     */
    void spawn(int kind, int x, int y, int direction) {
        this.kind = (byte) kind;
        flags = typeFlags[kind];
        power = startPower[kind];
        this.x = prevX = x;
        this.y = prevY = y;
        this.direction = direction;
        frame = cycle = 0;
        owner = target = null;
        hidden = true;
        alive = true;
    }

    void reset() {
        alive = false;
    }

    void draw(int cameraX, int cameraY) {
        int s = size[kind];
        int role = flags & 15;
        int row = role == 1 || role == 2 || role == 7 ? (direction >> 1) - 1 : 0;
        GameCanvas.drawClipped(game.effectLoader.image(imageIndex[kind]), cameraX + x - s / 2, cameraY + y - s / 2, cycle * s, row * s, s, s);
    }

    void step() {
        hidden = false;
        prevX = x;
        prevY = y;
        animate();
        switch (flags & 15) {
            case 1:
                drive();
                break;
            case 2:
            case 7:
                fly();
                break;
            case 5:
                if (game.checkBlocked(this) == 4) {
                    game.applyPowerUp(this);
                    reset();
                }
                break;
            case 6:
                // An explosion ends when its cycle comes round again.
                if (frame == 0 && cycle == 0) {
                    reset();
                }
                break;
            default:
                break;
        }
    }

    /**
     * One move of the chapter intro's script: a direction digit moves, '5' fires, anything else
     * waits.
     */
    void setChar(char c) {
        prevX = x;
        prevY = y;
        animate();
        if (c == '2' || c == '4' || c == '6' || c == '8') {
            direction = c - '0';
            move(speed[kind]);
        } else if (c == '5') {
            fire(true);
        }
    }

    /**
     * A shell from the tank's front; single allows it only while none of this tank's shells flies.
     */
    Sprite fire(boolean single) {
        if (single) {
            for (int i = 1; i < 32; i++) {
                if (game.sprites[i].alive && game.sprites[i].owner == this) {
                    return null;
                }
            }
        }
        Sprite shell = game.findFreeSprite();
        if (shell != null) {
            shell.spawn(shotKind[kind], x, y, direction);
            shell.move(10);
            shell.owner = this;
        }
        return shell;
    }

    /**
     * Launches a sprite of the kind from this tank at the nearest tank of the other side.
     */
    Sprite findTarget(byte kind) {
        Sprite nearest = null;
        int best = 0;
        for (int i = 0; i < 32; i++) {
            Sprite s = game.sprites[i];
            if (s.alive && (s.flags & 15) == 1 && (s.flags & 48) != (flags & 48)) {
                int d = Math.abs(s.x - x) + Math.abs(s.y - y);
                if (nearest == null || d < best) {
                    nearest = s;
                    best = d;
                }
            }
        }
        if (nearest == null) {
            return null;
        }
        Sprite launched = game.findFreeSprite();
        if (launched != null) {
            launched.spawn(kind, x, y, direction);
            launched.target = nearest;
        }
        return launched;
    }

    private void animate() {
        if (++frame >= frameCount[kind]) {
            frame = 0;
            cycle = (cycle + 1) % cycleCount[kind];
        }
    }

    private void move(int step) {
        if (direction == 2) {
            y -= step;
        } else if (direction == 4) {
            x -= step;
        } else if (direction == 6) {
            x += step;
        } else if (direction == 8) {
            y += step;
        }
    }

    private static int directionTo(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 4 : 6;
        }
        return dy < 0 ? 2 : 8;
    }

    /**
     * An enemy tank drives on, turns when blocked and now and then where it stands on a cell's
     * centre, half the time towards the base, and fires. Bonus 11 holds it still.
     */
    private void drive() {
        if (game.lastBonusType == 11) {
            return;
        }
        move(speed[kind]);
        int blocked = game.checkTerrain(this);
        if (blocked == 4) {
            x = prevX;
            y = prevY;
        } else if (blocked != 0) {
            GameScreen.snapToGrid(this);
        }
        if (blocked != 0 || (x % 20 == 10 && y % 20 == 10 && GameCanvas.randomMask(7) == 0)) {
            int turn = GameCanvas.randomMask(1) == 0
                    ? directionTo(game.getGoalX() * 20 + 10 - x, game.getGoalY() * 20 + 10 - y)
                    : GameCanvas.randomInRange(1, 4) * 2;
            if (turn != direction) {
                GameScreen.snapToGrid(this);
                direction = turn;
            }
        }
        if (GameCanvas.randomMask(15) == 0) {
            fire(true);
        }
    }

    /**
     * Shells and missiles fly on; a missile first turns towards its target. What they meet ends
     * them: the map's edge, a cell or a tank, which moveTo damages, or another shell.
     */
    private void fly() {
        if (target != null && target.alive) {
            direction = directionTo(target.x - x, target.y - y);
        }
        move(speed[kind]);
        switch (game.checkCollision(this)) {
            case 0:
                return;
            case 2:
            case 4:
                game.moveTo(this, x, y);
                break;
            case 5:
                game.sprites[game.towerHit].reset();
                break;
            default:
                break;
        }
        reset();
    }
}
