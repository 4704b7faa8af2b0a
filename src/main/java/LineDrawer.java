import javax.microedition.lcdui.Graphics;

/**
 * The menus, the pause menu, the results panel and the dialogs: lines drawn in a white box above
 * the soft keys. A menu screen holds the host text id of each of its lines in items, and draws the
 * chosen one on a grey bar. Pages, the results and dialogs only show their lines.
 */
final class LineDrawer {

    // Masks that PopeyeCanvas.tick records: the arrows with the digits 2, 8, 4 and 6. Select
    // is fire, 5 and the left soft key, and back is the right soft key and clear, as in the
    // dialogs.
    private static final int UP = 0x20080, DOWN = 0x42000, LEFT = 0x80200, RIGHT = 0x100800;
    private static final int SELECT = 0x600400, BACK = 0x1800000;

    /**
     * Screens 1 to 4 belong to state 1 and clear the screen. Pause and results draw over the game.
     * Dialogs are screen -1.
     */
    private static final int MAIN = 1, PAGE = 2, OPTIONS = 3, LANGUAGE = 4, PAUSE = 5, RESULTS = 6;

    /**
     * Items are host text ids. 105 is the start round or stage, which takes the label the game
     * gives that count: 115 for round (data[3]) in mode A and 105 for stage (data[4]) in mode B.
     */
    private static final int[] MAIN_ITEMS = { 1, 2, 3, 4, 5, 6, 7 };
    private static final int[] OPTION_ITEMS = { 8, 9, 10, 11, 12, 105 };
    private static final int[] PAUSE_ITEMS = { 13, 8, 9, 14 };

    /**
     * Title by results entry: 0 round result, 1 and 2 a won end, 3 and 4 a lost end.
     */
    private static final int[] RESULT_TITLES = { 26, 27, 27, 28, 28 };

    /**
     * Pairs of a host text id and the stats count it labels.
     */
    private static final int[] COUNTS = { 31, 8, 32, 9, 33, 10, 34, 11, 35, 13, 36, 15, 37, 16, 38, 19, 39, 20 };

    /**
     * Set by init; wrap, save and render all use it, so init has to run before any of them.
     */
    private static PopeyeCanvas host;

    /**
     * The last dialog made. The language screen draws it, since PopeyeCanvas fills the mode 6
     * selector without leaving state 1.
     */
    private static LineDrawer dialog;

    private int screen;
    private int[] items;
    private String[] lines;
    private int cursor;
    private int top;
    /**
     * Stays 1 until the first render sets it, so scrolling before that stops one line short of the
     * end.
     */
    private int rows = 1;
    /**
     * Zero until measured; render measures it on its first frame.
     */
    private int lineH;
    /**
     * wrap uses width - 32, so lines wrap at 96 px until setWidth changes it.
     */
    private int width = 128;
    private InputState input;
    private ItemFlags cfg;

    private LineDrawer(int screen, String[] lines, InputState input, ItemFlags cfg) {
        this.screen = screen;
        this.lines = lines;
        this.input = input;
        this.cfg = cfg;
    }

    static void init(PopeyeCanvas canvas) {
        host = canvas;
    }

    /**
     * The title tune plays when the menu follows the splash, the first dialog or the results.
     */
    static LineDrawer createMenu(boolean first, PopeyeCanvas canvas, InputState input, ItemFlags cfg, Accumulator hud, GameScreen2 game) {
        if (first) {
            SoundManager.playSound(0);
        }
        LineDrawer menu = new LineDrawer(MAIN, null, input, cfg);
        menu.open(MAIN, MAIN_ITEMS, null);
        return menu;
    }

    static LineDrawer createPauseMenu(PopeyeCanvas canvas, InputState input, ItemFlags cfg, Accumulator hud, GameScreen2 game) {
        LineDrawer menu = new LineDrawer(PAUSE, null, input, cfg);
        menu.open(PAUSE, PAUSE_ITEMS, null);
        return menu;
    }

    /**
     * The game draws its preview behind this and takes the keys itself. Only entries 2 and 3 go
     * back to the menu by themselves, so the others show the continue label.
     */
    static LineDrawer createStatsMenu(PopeyeCanvas canvas, InputState input, ItemFlags cfg, CounterArray stats, GameScreen2 game, Accumulator hud, int entry) {
        // That is 14 lines: the title, four summary lines and the nine counts (18 entries in
        // COUNTS, taken in pairs).
        String[] ls = new String[5 + (COUNTS.length >> 1)];
        ls[0] = InfoPanel.getHostText(RESULT_TITLES[entry]);
        ls[1] = pair(29, String.valueOf(stats.get(2)));
        // Counts 0 and 1 start at 0 and are shown from 1, so a first round reads 1.
        ls[2] = pair(115, String.valueOf(stats.get(0) + 1));
        ls[3] = pair(105, String.valueOf(stats.get(1) + 1));
        ls[4] = pair(30, String.valueOf(hud.values[0]));
        for (int i = 0; i < COUNTS.length; i += 2) {
            ls[5 + (i >> 1)] = pair(COUNTS[i], String.valueOf(stats.get(COUNTS[i + 1])));
        }
        InfoPanel.setLeftSlot(entry == 2 || entry == 3 ? -1 : 13);
        InfoPanel.setRightSlot(-1);
        return new LineDrawer(RESULTS, ls, input, cfg);
    }

    /**
     * PopeyeCanvas sets the lines, the soft keys and reads the keys.
     */
    static LineDrawer createDialog(PopeyeCanvas canvas, int screen) {
        // Kept in a static field so the language screen can draw it.
        return dialog = new LineDrawer(screen, null, null, null);
    }

    /**
     * A 4 px rule: a grey line h px thick in a black band.
     */
    static void drawHLine(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, 4);
        g.setColor(0xc0c0c0);
        // The grey line is centred in the band: h = 1 or 2 starts 1 px down, and h = 4 fills the
        // band.
        g.fillRect(x, y + ((4 - h) >> 1), w, h);
        // InfoPanel draws its labels in the colour left here.
        g.setColor(0);
    }

    private static String pair(int id, String value) {
        return InfoPanel.getHostText(id) + ": " + value;
    }

    /**
     * Menus get the select and back labels, except back on the main menu and select on pages.
     */
    private void open(int s, int[] it, String[] ls) {
        screen = s;
        items = it;
        // A menu gets a fresh array that render fills through label(). The language screen has
        // neither items nor lines and draws the dialog instead.
        lines = it != null ? new String[it.length] : ls;
        cursor = 0;
        top = 0;
        InfoPanel.setLeftSlot(s == PAGE ? -1 : 21);
        InfoPanel.setRightSlot(s == MAIN ? -1 : 22);
    }

    private String[] wrap(String text) {
        // 16 px of margin on each side of a wrapped line, inside the box's own 4 px inset.
        return CacheUtil.wrapText(host, text, FontRenderer.getInstance().getFrames(false).frames, width - 32);
    }

    /**
     * A failed write shows the hint, as PopeyeCanvas does after its own config saves.
     */
    private void save() {
        if (!cfg.saveData()) {
            host.showHint();
        }
    }

    final void update(int dt) {
        // PopeyeCanvas reads the keys of dialogs.
        if (screen < 0) {
            return;
        }
        // Down wins if both arrows are down. d is always -1, 0 or 1.
        int d = input.wasPressed(DOWN) ? 1 : input.wasPressed(UP) ? -1 : 0;
        switch (screen) {
            case PAGE:
            case RESULTS:
                // With 14 lines and 6 rows shown, top stays in 0 to 8. Since rows never exceeds
                // lines.length, the upper bound is never below 0.
                top = Math.max(0, Math.min(top + d, lines.length - rows));
                if (screen == PAGE && input.wasPressed(SELECT | BACK)) {
                    open(MAIN, MAIN_ITEMS, null);
                }
                return;
            case LANGUAGE:
                // Each change reloads the strings in the new language and has PopeyeCanvas build
                // the selector again, after giving back the slots its last push saved.
                if (input.wasPressed(LEFT | RIGHT)) {
                    // Adding 4 steps back one language without going negative, so left from 0
                    // gives 4. label shows ids 83 to 87 for the five languages.
                    KeyMap.languageIndex = (KeyMap.languageIndex + (input.wasPressed(RIGHT) ? 1 : 4)) % 5;
                    host.loadStrings(9216);
                    InfoPanel.resetTextCache();
                    InfoPanel.popSlots();
                    host.setPendingMode(6);
                } else if (input.wasPressed(SELECT | BACK)) {
                    InfoPanel.popSlots();
                    // The language is written to the config only on leaving, not at each change.
                    cfg.data[7] = KeyMap.languageIndex;
                    save();
                    open(OPTIONS, OPTION_ITEMS, null);
                }
                return;
        }
        // Only the main, options and pause menus reach this point, so items is set. Adding
        // items.length keeps the sum non-negative, so up from 0 wraps to the last item.
        cursor = (cursor + d + items.length) % items.length;
        // Back does nothing on the main menu, which also hides its back label.
        if (input.wasPressed(BACK)) {
            if (screen == PAUSE) {
                host.requestState(2, 0);
            } else if (screen == OPTIONS) {
                open(MAIN, MAIN_ITEMS, null);
            }
        } else if (input.wasPressed(SELECT) || screen == OPTIONS && input.wasPressed(LEFT | RIGHT)) {
            act(items[cursor], input.wasPressed(LEFT) ? -1 : 1);
        }
    }

    /**
     * Step is -1 for left and 1 otherwise. Option changes are saved at once; left and right change
     * them too.
     */
    private void act(int item, int step) {
        switch (item) {
            case 1:
                // PopeyeCanvas resets the game on the way from state 1 to 2.
                host.requestState(2, 0);
                return;
            case 2:
                open(OPTIONS, OPTION_ITEMS, null);
                return;
            case 3: {
                // Rank, score, then round and stage counted from 1.
                ScoreTable.loadRecords();
                // One title line plus one line per record. With no records, only the title is
                // shown.
                String[] ls = new String[ScoreTable.countRecords() + 1];
                ls[0] = InfoPanel.getHostText(3);
                for (int i = 1; i < ls.length; i++) {
                    // For example, score 1200 at round 0 and stage 4 reads "1. 1200  1-5".
                    ls[i] = i + ". " + ScoreTable.getRecordField(i - 1, 0) + "  " + (ScoreTable.getRecordField(i - 1, 1) + 1) + "-" + (ScoreTable.getRecordField(i - 1, 2) + 1);
                }
                ScoreTable.clearRecords();
                open(PAGE, null, ls);
                return;
            }
            case 4:
                open(PAGE, null, wrap(InfoPanel.getHostText(25)));
                return;
            case 5:
                // getText builds text 40 with the version.
                open(PAGE, null, wrap(InfoPanel.getText(40, 0)));
                return;
            case 6:
                host.setPendingMode(4);
                return;
            case 7:
                host.setPendingMode(2);
                return;
            case 13:
                host.requestState(2, 0);
                return;
            case 14:
                host.setPendingMode(3);
                return;
            case 10:
                // The selector comes from PopeyeCanvas; this screen only takes the keys and draws
                // the dialog.
                open(LANGUAGE, null, null);
                host.setPendingMode(6);
                return;
            case 8:
                cfg.setSoundOn(!cfg.isSoundOn());
                SoundManager.setSoundEnabled(cfg.isSoundOn());
                // The toggles break rather than return so they reach save() below; the items that
                // return save nothing.
                break;
            case 9:
                cfg.setVibrationOn(!cfg.isVibrationOn());
                SoundManager.setVibrationEnabled(cfg.isVibrationOn());
                break;
            case 11:
                cfg.setModeA(!cfg.isModeA());
                break;
            case 12:
                cfg.setHard(!cfg.isHard());
                break;
            case 105: {
                // The start goes round from 0 to the best reached: data[5] in mode A, data[6] in B.
                int i = cfg.isModeA() ? 3 : 4;
                // n is the number of starts offered. For example, best 14 gives n = 15, and left
                // from 0 goes to 14.
                int n = cfg.data[i + 2] + 1;
                cfg.data[i] = (cfg.data[i] + step + n) % n;
                break;
            }
        }
        save();
    }

    private String label(int item) {
        switch (item) {
            case 8:
                return pair(8, InfoPanel.getHostText(cfg.isSoundOn() ? 15 : 16));
            case 9:
                return pair(9, InfoPanel.getHostText(cfg.isVibrationOn() ? 15 : 16));
            case 10:
                return pair(10, InfoPanel.getHostText(83 + KeyMap.languageIndex));
            case 11:
                return pair(11, InfoPanel.getHostText(cfg.isModeA() ? 17 : 18));
            case 12:
                return pair(12, InfoPanel.getHostText(cfg.isHard() ? 20 : 19));
            case 105:
                return cfg.isModeA() ? pair(115, String.valueOf(cfg.data[3] + 1)) : pair(105, String.valueOf(cfg.data[4] + 1));
        }
        return InfoPanel.getHostText(item);
    }

    /**
     * The box is 4 px in from each side and centred above the soft keys, with a rule above and
     * below as the soft-key boxes have. Menu lines are built each frame, so the * and # toggles
     * show at once.
     */
    final void render(Graphics g, int w, int h) {
        if (screen > 0 && screen < PAUSE) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        if (screen == LANGUAGE) {
            dialog.render(g, w, h);
            return;
        }
        // Measured here, as the menu font is not loaded yet when the pause menu and the results are
        // made.
        if (lineH == 0) {
            refresh();
        }
        int area = h - InfoPanel.getRowHeight();
        // The two 4 px rules and the 4 px padding above and below take 16 px. For example, area
        // 112 with lineH 12 gives 8 rows.
        rows = Math.min(lines.length, (area - 16) / lineH);
        if (items != null) {
            // Scrolls just enough to keep the cursor in view. For example, with 5 rows, cursor 6
            // and top 0, top becomes 2.
            top = Math.min(cursor, Math.max(top, cursor - rows + 1));
        }
        // Centres the block of rows in the space above the soft keys.
        int y = (area - rows * lineH) >> 1;
        drawHLine(g, 4, y - 8, w - 8, 1);
        g.setColor(0xffffff);
        g.fillRect(4, y - 4, w - 8, rows * lineH + 8);
        drawHLine(g, 4, y + rows * lineH + 4, w - 8, 1);
        host.setGlyphs(FontRenderer.getInstance().getFrames(false).frames);
        for (int k = top; k < top + rows; k++, y += lineH) {
            if (items != null) {
                // Only the rows on screen get their labels rebuilt.
                lines[k] = label(items[k]);
                if (k == cursor) {
                    g.setColor(0xc0c0c0);
                    g.fillRect(4, y, w - 8, lineH);
                }
            }
            g.setColor(0);
            // Anchor 17 is HCENTER | TOP.
            host.drawString(g, lines[k], w >> 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Screens 1 and 3, the main menu and the options, keep the title tune.
     */
    final int getScreen() {
        return screen;
    }

    /**
     * 1 while the menu edits the config itself (options and language), which keeps the * and #
     * toggles off.
     */
    final int getState() {
        return screen == OPTIONS || screen == LANGUAGE ? 1 : 0;
    }

    final void setWidth(int w) {
        width = w;
    }

    /**
     * Measures the line height again, after a font change.
     */
    final void refresh() {
        // Adds 2 px to the font height; drawing at y + 1 leaves 1 px above and below the text.
        lineH = FontRenderer.getInstance().measureHeight(FontRenderer.getInstance().getFrames(false)) + 2;
    }

    final void setLines(String[] ls) {
        lines = ls;
        // Resets top so that a shorter set of lines is not scrolled past its end.
        top = 0;
    }
}
