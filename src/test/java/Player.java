import java.util.Random;

/**
 * Plays the game through Host as a person would: answers the sound question, picks menu lines
 * with the keys, and in play holds the keys that walk and climb the hero to the item thrown
 * first. The game's random numbers are fixed at the start of each game, so a run repeats.
 */
final class Player {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The y of each floor, top to bottom; a larger y is lower.
     */
    static final int[] FLOORS = { 38, 56, 74, 92 };

    interface Until {
        boolean done() throws Exception;
    }

    final Host host;
    final PopeyeCanvas canvas;
    final GameScreen2 game;
    final ItemFlags config;
    /**
     * The key now held down, 0 for none.
     */
    private int held;

    /** Starts the MIDlet and answers the sound question with no: the main menu is up. */
    Player() throws Exception {
        host = Host.menu();
        canvas = host.canvas;
        game = (GameScreen2) Host.get(canvas, "game");
        config = (ItemFlags) Host.get(canvas, "config");
    }

    /** Play, the first line of the main menu. */
    void play() throws Exception {
        host.key(FIRE);
        host.step();
        // Seeded after the step that enters the game, so each run from here repeats the same
        // throws.
        Host.set(game, "random", new Random(7));
    }

    int state() throws Exception {
        return host.state("state");
    }

    int stage() {
        return game.getStage();
    }

    int get(String field) throws Exception {
        return ((Integer) Host.get(game, field)).intValue();
    }

    Sprite sprite(String field) throws Exception {
        return (Sprite) Host.get(game, field);
    }

    /** Steps with the keys as they are until the condition holds; false if it never does. */
    boolean wait(int steps, Until until) throws Exception {
        // The condition is checked before each step and once more after the last, so a condition
        // met by the final step still counts.
        for (int i = 0; i < steps; i++) {
            if (until.done()) {
                return true;
            }
            host.step();
        }
        return until.done();
    }

    /** Plays (chasing items while the game is in play) until the condition holds. */
    boolean chase(int steps, Until until) throws Exception {
        for (int i = 0; i < steps; i++) {
            if (until.done()) {
                hold(0);
                return true;
            }
            // Keys are held only in play (stage 5, state 2), so none carries over into a menu or
            // the curtain.
            hold(stage() == 5 && state() == 2 ? aim() : 0);
            host.step();
        }
        hold(0);
        return until.done();
    }

    /** Walks the hero into the brute while in play, until the condition holds. */
    boolean meet(int steps, final Until until) throws Exception {
        final Sprite brute = sprite("actor");
        boolean done = wait(steps, () -> {
            // The brute's position is read again every step, so the hero follows it as it moves.
            hold(stage() == 5 && state() == 2 ? toward(brute.worldX >> 8, brute.worldY >> 8) : 0);
            return until.done();
        });
        // Release so that no key stays down after the wait.
        hold(0);
        return done;
    }

    /** Holds one key (0 for none) until the next call. */
    void hold(int key) {
        // Keys are pressed and released only on a change, so holding one key gives a single press.
        if (held != key) {
            if (held != 0) {
                canvas.keyReleased(held);
            }
            if (key != 0) {
                canvas.keyPressed(key);
            }
            held = key;
        }
    }

    /** A key toward the baby waiting to be caught, else the oldest item in the air. */
    private int aim() throws Exception {
        Sprite[] sprites = (Sprite[]) Host.get(game, "sprites");
        Sprite target = null;
        for (int i = 0; i < get("spriteCount"); i++) {
            Sprite s = sprites[i];
            // The baby waiting to be caught wins at once over any item.
            if (s.phase == 15 && s.timer == 2) {
                target = s;
                break;
            }
            // Among items in phase 14, or in phase 16 and up with low bits under 3, the smallest
            // phaseStart is the oldest.
            if ((s.phase >= 16 && (s.phase & 15) < 3 || s.phase == 14) && (target == null || s.phaseStart < target.phaseStart)) {
                target = s;
            }
        }
        return target == null ? 0 : toward(target.worldX >> 8, target.worldY >> 8);
    }

    /** Walks along a floor, or to the stair that leads toward the floor under y, and climbs it. */
    int toward(int x, int y) throws Exception {
        Sprite hero = sprite("playerSprite");
        int hx = hero.worldX >> 8, hy = hero.worldY >> 8;
        int floor = 92;
        // Scanning from the lowest floor up leaves the highest floor at or below y: y 50 gives 56.
        // Any y past 92 keeps 92.
        for (int i = FLOORS.length - 1; i >= 0; i--) {
            if (y <= FLOORS[i]) {
                floor = FLOORS[i];
            }
        }
        // On phases 63, 64 and 69 to 72 the hero keeps climbing toward the floor. Only 61 and 62
        // go on to walk. Any other phase gets no key.
        switch (hero.phase) {
            case 63: case 64: case 69: case 70: case 71: case 72:
                return floor < hy ? UP : DOWN;
            case 61: case 62:
                break;
            default:
                return 0;
        }
        if (floor == hy) {
            // A band of 1 on each side lets the hero stop near x rather than turn back and forth.
            return x < hx - 1 ? LEFT : x > hx + 1 ? RIGHT : 0;
        }
        // Markers come in groups of four shorts: x, y, one not read here, kind. Kinds 212 and 216
        // serve going up, 210 and 214 going down. Only those on the hero's floor count, and the
        // nearest in x wins.
        short[] marks = (short[]) Host.get(game, "activeMarkers");
        int best = -1;
        for (int i = 0; i < marks.length; i += 4) {
            int kind = marks[i + 3];
            boolean stair = floor < hy ? kind == 212 || kind == 216 : kind == 210 || kind == 214;
            if (stair && marks[i + 1] == hy && (best < 0 || Math.abs(marks[i] - hx) < Math.abs(marks[best] - hx))) {
                best = i;
            }
        }
        // No stair leads that way from this floor, so no key.
        if (best < 0) {
            return 0;
        }
        // Walk until within 2 of the stair's x, then climb.
        if (Math.abs(marks[best] - hx) > 2) {
            return marks[best] < hx ? LEFT : RIGHT;
        }
        return floor < hy ? UP : DOWN;
    }

    /** Types digits, one a key press, as the cheat entry reads them. */
    void type(int... digits) {
        for (int d : digits) {
            // '0' + d gives the digit keys' codes, 48 to 57.
            host.key('0' + d);
        }
    }

    /** Lets the cheats of the PP-Cheats-Enabled property be typed. */
    static void cheatsOn() throws Exception {
        // The field is static, so it stays on for every later Player in the same run.
        java.lang.reflect.Field f = PopeyeCanvas.class.getDeclaredField("cheatsEnabled");
        f.setAccessible(true);
        f.set(null, Boolean.TRUE);
    }

    /** From the main menu: the options, down to line n, one key there, back to the main menu. */
    void option(int n, int key) {
        host.key(DOWN);
        host.key(FIRE);
        for (int i = 0; i < n; i++) {
            host.key(DOWN);
        }
        host.key(key);
        host.key(RIGHT_SOFT);
    }

    /** In play: the pause menu, a cheat typed there (its 8s and 2s move the line), continue. */
    void pauseCheat(int... digits) throws Exception {
        host.key(RIGHT_SOFT);
        type(digits);
        host.key(UP);
        while (((Integer) Host.get(Host.get(canvas, "menu"), "cursor")).intValue() != 0) {
            host.key(DOWN);
        }
        host.key(FIRE);
    }
}
