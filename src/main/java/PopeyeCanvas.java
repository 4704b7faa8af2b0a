import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PopeyeCanvas extends GameScreen {

    String appVersion;
    String internalVersion;
    String moreGamesUrl;

    private int   _w        = 128;
    private int   _h        = 128;
    /**
     * These are half of the fixed 128 size, so 64 each. They are used as the screen centre.
     */
    private int   _mw       = _w >> 1;
    private int   _mh       = _h >> 1;

    private InputState          input0;
    private GameScreen2         game;
    private LineDrawer          menu;
    private Accumulator         hud;
    private ItemFlags           cfg2;
    private int                 state2;
    private int                 initStep;
    private SpriteFrame[]       _gl;

    private int                 _dt;
    /**
     * The clock and the cheat-entry progress are static, so they are shared by every instance and
     * keep their values across instances.
     */
    private static int          _now;
    private int                 _acc;
    private int                 _entryT;

    private boolean             _sDirty;
    private int                 _sNext;
    private int                 _sArg;
    private int _prevStateArg = -1;

    private int                 _mode;

    private LineDrawer          dialog;
    private int                 _pendMode = -1;
    private String msgTitle, msgBody;
    private int    msgTicks;
    private static boolean gCheats = false;

    private static int  gCheatT0;
    private static byte gCpos, gCidx;

    /**
     * Key sequences that enable the cheats, one row per cheat.
     */
    private static final int[][] CHEATS = {
        { 0x0200,0x40,0x40,0x04000 },
        { 0x2000,0x800,0x1000,0x100,0x20,0x04000 },
        { 0x04000,0x0200,0x40,0x80,0x80 },
        { 0x0800,0x40,0x04000,0x1000 },
        { 0x0100,0x1000,0x2000,0x4000 },
        { 0x40,0x40,0x0800,0x1000 },
        { 0x1000,0x40,0x40,0x4000 },
        { 0x80,0x4000,0x40 },
        { 0x20,0x800,0x40,0x40 } };

    int                 gFlags;
    private String loadingText = "Please wait...";

    public PopeyeCanvas(MIDlet midlet1) {
        super(midlet1);
        String s1;
        String s2;
        String s3;
        // Capacity and all three parallel arrays must stay the same length. They are cleared only
        // after allocation.
        CacheUtil.capacity = 31;
        CacheUtil.keys = new int[31];
        CacheUtil.values = new Object[31];
        CacheUtil.dirty = new boolean[31];
        CacheUtil.clearAll();
        CacheUtil.scratchInts = new int[40];
        // Cheats are enabled only by a property value that parseIntOr turns into a positive
        // number. A missing property, or a value of 0 or less, disables them.
        if ((s1 = super.midlet.getAppProperty("PP-Cheats-Enabled")) != null) {
            if (GameScreen.parseIntOr(s1, 0) > 0) {
                gCheats = true;
            } else {
                gCheats = false;
            }
        } else {
            gCheats = false;
        }
        if ((s1 = super.midlet.getAppProperty("MIDlet-Version")) != null) {
            /*
             * This checks for a Version:, otherwise it just retrieves the MIDlet-
             * Version value
             */
            if (s1.startsWith("Version:")) {
                s1 = s1.substring("Version:".length());
            }
            appVersion = s1;
        }
        if ((s2 = super.midlet.getAppProperty("Internal-Version")) != null) {
            internalVersion = s2;
        } else {
            internalVersion = null;
        }
        if ((s3 = super.midlet.getAppProperty("More-Namco-Games-URL")) != null) {
            moreGamesUrl = s3;
        }
        input0 = new InputState(this);
        // Construction starts in the loading state with the first step. The config, the counter
        // and the game are created later, by onLifecycle(0) and by the loading steps.
        state2 = -2;
        initStep = 0;
        SoundManager.init(midlet1);
    }

    public final void onLifecycle(int event) {
        if (event == 0) {
            _w = 128;
            _h = 128;
            _mw = _w >> 1;
            _mh = _h >> 1;
            input0 = new InputState(this);
            cfg2 = new ItemFlags(this);
            hud = new Accumulator(this);
            resetFrameTime();
            // Frames are capped at 1000 ms while loading, and the splash later lowers the cap to
            // 100.
            setMaxFrameTime(1000);
        } else if (event == 1) {
            if (state2 == -1) {
                _entryT = _now;
            }
            if (state2 >= 0) {
                game.pause();
                input0.reset();
            }
        } else if (event == 2) {
            // On show, a game in progress is moved to the pause menu at once through _switch,
            // without waiting for the next tick.
            if (state2 == -1) {
                _entryT = _now;
            }
            if (state2 >= 0) {
                input0.reset();
                switch (state2) {
                    case 2:
                        requestState(3, 0);
                        _switch();
                        break;
                    default:
                        break;
                }
            }
        } else if (event == 5) {
            if (state2 >= 0) {
                // Config data is null until the first loading step, so sound stays off before
                // then.
                if (cfg2.data != null) {
                    SoundManager.setSoundEnabled(cfg2.isLocked());
                } else {
                    SoundManager.setSoundEnabled(false);
                }
                switch (state2) {
                    case 1:
                        switch (menu.getScreen()) {
                            case 1:
                            case 3:
                                SoundManager.playSound(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        switch (_mode) {
                            case 2:
                            case 4:
                            case 5:
                                SoundManager.playSound(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (event == 4) {
            // The size is always reset to the fixed 128 by 128, and every existing view is told.
            _w = 128;
            _h = 128;
            _mw = _w >> 1;
            _mh = _h >> 1;
            if (game != null) {
                game.setViewport(_w, _h);
            }
            if (menu != null) {
                menu.setWidth(_w);
            }
            if (dialog != null) {
                dialog.setWidth(_w);
            }
            switch (state2) {
                case 4:
                // These states always hold a dialog, so it is refreshed without a null check.
                case 8: {
                    FontRenderer fontrenderer = FontRenderer.getInstance();
                    LineDrawer current = dialog;
                    fontrenderer.measureWidth(fontrenderer.getFrames(false));
                    current.refresh();
                    break;
                }
                default:
                    break;
            }
        } else if (event == 3) {
            // The exit state is set directly, so none of the teardown in _switch runs here.
            state2 = 5;
            SoundManager.silence();
        }
        // The base handler runs after this class for every event.
        super.onLifecycle(event);
    }

    /**
     * This frees game resources and sound, then builds a fresh main menu. The first flag is passed
     * through to the menu.
     */
    private void _res(boolean first) {
        if (game != null) {
            game.release();
        }
        SoundManager.stopSounds();
        InfoPanel.reset();
        menu = LineDrawer.createMenu(first, this, input0, cfg2, hud, game);
    }

    /**
     * This only records the request, and _switch applies it later. If it is called more than once
     * before that, the last call wins. The argument travels with the request and lets _switch
     * choose how to tear down state 8.
     */
    public final void requestState(int i, int j) {
        _sDirty = true;
        _sNext = i;
        _sArg = j;
    }

    /**
     * This applies a recorded request once. Setup for the new state depends on which state is
     * being left. Font frame and cache handling follows from the old and new states together, and
     * runs after the per-state setup.
     */
    private void _switch() {
        if (!_sDirty) {
            return;
        }
        _sDirty = false;
        int oldState2, newState2;
        oldState2 = state2;
        newState2 = _sNext;
        state2 = newState2;
        int j = _sArg;
        switchState:
        switch (state2) {
            case -2:
                initStep = 0;
                break;
            case -1:
                msgTitle = null;
                _entryT = _now;
                break;
            case 1:
                input0.reset();
                switch (oldState2) {
                    // Coming from the splash, the first dialog or stats, everything loaded so far
                    // is dropped before the first-time menu is built.
                    case -1:
                    case 4:
                    case 9:
                        unload();
                        CacheUtil.clearAll();
                        System.gc();
                        _res(true);
                        break;
                    case 3:
                    case 2:
                        _res(false);
                        break;
                    case 6:
                    case 7:
                        InfoPanel.popSlots();
                        break;
                    case 8:
                        // The argument is the dialog mode that asked to return. Mode 3 came from a
                        // game, so the menu is rebuilt. The other modes popped a dialog over the
                        // existing menu.
                        switch (j) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                dialog = null;
                                InfoPanel.popSlots();
                                break;
                            case 3:
                                _res(false);
                                break;
                        }
                        break;
                }
                break;
            case 2:
                input0.reset();
                switch (oldState2) {
                    case 1:
                        InfoPanel.reset();
                        menu = null;
                        game.reset();
                        break;
                    case 3:
                    case 9:
                        InfoPanel.popSlots();
                        menu = null;
                        break;
                    case 8:
                        InfoPanel.popSlots();
                        dialog = null;
                        break;
                }
                break;
            case 3:
                switch (oldState2) {
                    case 2:
                        SoundManager.stopSounds();
                        InfoPanel.pushSlots();
                        menu = LineDrawer.createPauseMenu(this, input0, cfg2, hud, game);
                        break;
                    case 8:
                        InfoPanel.popSlots();
                        dialog = null;
                        break;
                }
                break;
            case 5: // exit
                switch (oldState2) {
                    case 9:
                    case 3:
                    case 2:
                        game.release();
                    // fall through
                    case 1:
                        menu = null;
                        break;
                }
                ((PopeyeMIDlet) midlet).destroyApp(true);
                break;
            case 9:
                switch (oldState2) {
                    case 2:
                        SoundManager.stopSounds();
                        InfoPanel.pushSlots();
                        break;
                    case 9:
                        break;
                    default:
                        // Entering 9 from any state other than 2 or 9 leaves the outer switch
                        // without building the stats menu. The font handling below still runs.
                        break switchState;
                }
                menu = LineDrawer.createStatsMenu(this, input0, cfg2, game.stats, game, hud, j);
                break;
        }
        InfoPanel.setImageMode(state2);
        FontRenderer fontrenderer = FontRenderer.getInstance();
        int k = state2;
        int i1 = oldState2;
        // In the inner switches, the default branches deliberately fall into the empty cases that
        // follow them. Leaving state 1 for anything but 2, 6, 7 or 8 releases caches and clears
        // frames. Leaving state 2 keeps caches only when going to 3 or 9.
        switch (i1) {
            case 1:
                switch (k) {
                    case 2:
                        fontrenderer.clearFrames(true, true);
                        break;
                    default:
                        fontrenderer.releaseCaches();
                        fontrenderer.clearFrames(false, true);
                    case 6:
                    case 7:
                    case 8:
                        break;
                }
                break;
            case 2:
                fontrenderer.clearFrames(false, true);
                switch (k) {
                    default:
                        fontrenderer.releaseCaches();
                    case 3:
                    case 9:
                        break;
                }
                break;
            case 3:
                switch (k) {
                    case 1:
                        fontrenderer.releaseCaches();
                        break;
                    case 2:
                        fontrenderer.clearFrames(true, true);
                        break;
                }
                break;
            case 8:
                switch (k) {
                    case 1:
                        fontrenderer.releaseCaches();
                        break;
                }
                break;
            case 9:
                switch (k) {
                    case 2:
                        fontrenderer.clearFrames(false, false);
                        break;
                }
                break;
        }
        switch (k) {
            case 2:
                fontrenderer.loadRegions(1);
                fontrenderer.loadRegions(2);
                fontrenderer.loadRegions(0);
                fontrenderer.loadFrames(1);
                fontrenderer.loadFrames(2);
                fontrenderer.loadFrames(6);
                fontrenderer.loadFrames(9);
                fontrenderer.loadFrames(10);
                break;
            case 1:
            case 4:
            case 8:
                fontrenderer.ensureFrames(true);
                break;
            case 6:
            case 7:
                fontrenderer.ensureFrames(false);
                break;
            case -1:
                fontrenderer.ensureFrames(false);
                break;
            case 5:
                fontrenderer.releaseCaches();
                fontrenderer.clearFrames(true, true);
                break;
            case 3:
            case 9:
                fontrenderer.ensureFrames(true);
                break;
        }
    }

    private boolean _tickInner() {
        switch (state2) {
            // In the exit state the input masks are not rebuilt. Otherwise they are cleared and
            // rebuilt from the current key codes on every tick.
            case 5:
                break;
            default:
                InputState inputstate = input0;
                inputstate.pressedMask = 0;
                inputstate.heldMask = 0;
                inputstate.recordKey(0x20000, (byte) 1);
                inputstate.recordKey(0x80000, (byte) 2);
                inputstate.recordKey(0x100000, (byte) 5);
                inputstate.recordKey(0x40000, (byte) 6);
                inputstate.recordKey(0x200000, (byte) 8);
                inputstate.recordKey(0x20, (byte) 16);
                inputstate.recordKey(0x40, (byte) 17);
                inputstate.recordKey(0x80, (byte) 18);
                inputstate.recordKey(0x100, (byte) 19);
                inputstate.recordKey(0x200, (byte) 20);
                inputstate.recordKey(0x400, (byte) 21);
                inputstate.recordKey(0x800, (byte) 22);
                inputstate.recordKey(0x1000, (byte) 23);
                inputstate.recordKey(0x2000, (byte) 24);
                inputstate.recordKey(0x4000, (byte) 25);
                inputstate.recordKey(0x8000, (byte) 10);
                inputstate.recordKey(0x10000, (byte) 3);
                inputstate.recordKey(0x1000000, (byte) 4);
                inputstate.recordKey(0x1000000, (byte) 15);
                inputstate.recordKey(0x400000, (byte) 27);
                inputstate.recordKey(0x800000, (byte) 29);
                inputstate.latched = true;
                break;
        }
        switch (state2) {
            // Loading runs one step per tick so that render can draw a progress bar between steps,
            // passing initStep out of 6. Steps 0 to 5 run in order. The seventh tick finds no
            // step, requests the splash, and rewinds initStep.
            case -2: { /* loading, one step per tick */
                FontRenderer fontrenderer = FontRenderer.getInstance();
                fontrenderer.display = this;
                boolean stepped;
                switch (initStep) {
                    case 0: {
                        boolean firstRun = false;
                        ItemFlags configinfo = cfg2;
                        configinfo.data = CacheUtil.bytesToInts(0, configinfo.length, false, configinfo.host);
                        boolean loaded;
                        // No stored config means first run. Fresh data gets -1 in slot 7 so that
                        // the key setting below is left alone, and then it receives defaults.
                        // Throughout this class, sound follows isLocked and vibration follows
                        // isHidden.
                        if (configinfo.data == null) {
                            configinfo.data = new int[configinfo.length];
                            configinfo.data[7] = -1;
                            loaded = false;
                        } else {
                            loaded = true;
                        }
                        if (!loaded) {
                            firstRun = true;
                            ItemFlags configinfo1 = cfg2;
                            configinfo1.setActive(false);
                            configinfo1.setVisible(true);
                            configinfo1.data[3] = 0;
                            configinfo1.data[4] = 0;
                            configinfo1.setHidden(false);
                            configinfo1.setLocked(true);
                        }
                        SoundManager.setVibrationEnabled(cfg2.isHidden());
                        if (firstRun && !cfg2.decodeData()) {
                            showHint();
                        }
                        SoundManager.setSoundEnabled(cfg2.isLocked());
                        if (cfg2.data[7] >= 0) {
                            KeyMap.pressedKeys = cfg2.data[7];
                        }
                        // This read text is the caption for the loading bar. While it is null,
                        // render shows plain loading text instead. Entering state -1 clears it
                        // again so it is not painted as a message.
                        if (msgTitle == null) {
                            loadStrings(9216);
                            msgTitle = readString(61);
                        }
                        // These glyphs are only for the splash in state -1, where render reads
                        // _gl[0]. They are dropped after the splash. The same tick then opens the
                        // mode 0 dialog and leaves -1, so render never sees -1 with _gl null.
                        _gl = loadGlyphs(1024);
                        initStep++;
                        stepped = true;
                        break;
                    }
                    case 1:
                        InfoPanel.setHost(this);
                        LineDrawer.init(this);
                        initStep++;
                        stepped = true;
                        break;
                    case 2:
                        SoundManager.loadSounds(new String[] {"snd0", "snd1", "snd2", "snd3", "snd4", "snd5", "snd6", "snd7",
                                "snd8", "snd9", "snd10", "snd11", "snd12", "snd13", "snd14", "snd15", "snd16", "snd17",
                                "snd18", "snd19", "snd20", "snd21", "snd22", "snd23"}, 0);
                        SoundManager.setSoundEnabled(cfg2.isLocked());
                        initStep++;
                        stepped = true;
                        break;
                    case 3: {
                        Accumulator accumulator = hud;
                        accumulator.values = CacheUtil.bytesToInts(2, 5, true, accumulator.host);
                        initStep++;
                        stepped = true;
                        break;
                    }
                    case 4:
                        ScoreTable.setHost(this);
                        initStep++;
                        stepped = true;
                        break;
                    case 5:
                        game = new GameScreen2(cfg2, hud);
                        game.setListener(this);
                        game.setViewport(128, 128);
                        game.setHandler(input0);
                        initStep++;
                        stepped = true;
                        break;
                    default:
                        stepped = false;
                        break;
                }
                if (!stepped) {
                    requestState(-1, 0);
                    initStep = 0;
                }
                break;
            }
            case -1:
                // The splash holds for just over 2000 ms of shared time. Then the frame-time cap
                // is lowered from the 1000 used while loading to 100.
                if (_now - _entryT > 2000) {
                    resetFrameTime();
                    setMaxFrameTime(100);
                    _pendMode = 0;
                    _gl = null;
                }
                break;
            case 1:
                menu.update(_dt);
                decayMessage(_dt);
                checkCheats();
                if (menu.getState() != 1) {
                    ensureCharBuffer(_now);
                }
                break;
            case 2:
                game.update(_dt);
                ensureCharBuffer(_now);
                decayMessage(_dt);
                break;
            case 3:
                menu.update(_dt);
                checkCheats();
                ensureCharBuffer(_now);
                decayMessage(_dt);
                break;
            case 4:
            case 13:
            case 8: {
                dialog.update(_dt);
                PopeyeCanvas popeyecanvas2 = this;
                // Each dialog mode maps two or three held masks to outcomes. Mode 0 sets sound off
                // or on, or switches to the text of mode 1. Mode 1 goes back to mode 0 or exits.
                // Modes 2 and 5 return to the menu or exit, on opposite masks. Mode 3 returns to
                // the pause menu or aborts the game. Mode 4 opens the link and then exits.
                switch (_mode) {
                    case 0:
                        if (popeyecanvas2.input0.isHeld(0x800000)) {
                            popeyecanvas2.cfg2.setLocked(false);
                            SoundManager.setSoundEnabled(popeyecanvas2.cfg2.isLocked());
                            if (!popeyecanvas2.cfg2.decodeData()) {
                                popeyecanvas2.showHint();
                            }
                            // The current mode is passed as the argument, so _switch can tell
                            // which dialog is closing.
                            popeyecanvas2.requestState(1, popeyecanvas2._mode);
                        } else if (popeyecanvas2.input0.isHeld(0x600400)) {
                            popeyecanvas2.cfg2.setLocked(true);
                            SoundManager.setSoundEnabled(popeyecanvas2.cfg2.isLocked());
                            popeyecanvas2.requestState(1, popeyecanvas2._mode);
                            if (!popeyecanvas2.cfg2.decodeData()) {
                                popeyecanvas2.showHint();
                            }
                        } else if (popeyecanvas2.input0.isHeld(0x1000000)) {
                            popeyecanvas2._mode = 1;
                            String as[] = CacheUtil.wrapText(popeyecanvas2, InfoPanel.getHostText(69),
                                    FontRenderer.getInstance().getFrames(false).frames, 96);
                            popeyecanvas2.dialog.setLines(as);
                            InfoPanel.setRightSlot(24);
                            InfoPanel.setLeftSlot(23);
                        }
                        break;
                    case 1:
                        if (popeyecanvas2.input0.isHeld(0x1800000)) {
                            popeyecanvas2._mode = 0;
                            String as1[] = CacheUtil.wrapText(popeyecanvas2, InfoPanel.getHostText(68),
                                    FontRenderer.getInstance().getFrames(false).frames, 96);
                            popeyecanvas2.dialog.setLines(as1);
                            InfoPanel.setRightSlot(24);
                            InfoPanel.setLeftSlot(23);
                        } else if (popeyecanvas2.input0.isHeld(0x400000)) {
                            popeyecanvas2.requestState(5, 0);
                        }
                        break;
                    case 2:
                        if (popeyecanvas2.input0.isHeld(0x1800000)) {
                            popeyecanvas2.requestState(1, popeyecanvas2._mode);
                        } else if (popeyecanvas2.input0.isHeld(0x400000)) {
                            popeyecanvas2.requestState(5, 0);
                        }
                        break;
                    case 3:
                        if (popeyecanvas2.input0.isHeld(0x1800000)) {
                            popeyecanvas2.requestState(3, 0);
                        } else if (popeyecanvas2.input0.isHeld(0x400000)) {
                            popeyecanvas2.game.abort();
                            popeyecanvas2.requestState(1, popeyecanvas2._mode);
                        }
                        break;
                    case 4: // more games
                        if (popeyecanvas2.input0.isHeld(0x1800000)) {
                            popeyecanvas2.requestState(1, popeyecanvas2._mode);
                        } else if (popeyecanvas2.input0.isHeld(0x400000)) {
                            // Any failure to open the link is ignored, so the exit still happens.
                            try {
                                SoundManager.openUrl(popeyecanvas2.moreGamesUrl);
                            } catch (Exception _ex) {
                            }
                            popeyecanvas2.requestState(5, 0);
                        }
                        break;
                    case 5:
                        if (popeyecanvas2.input0.isHeld(0x1800000)) {
                            popeyecanvas2.requestState(5, 0);
                        } else if (popeyecanvas2.input0.isHeld(0x400000)) {
                            popeyecanvas2.requestState(1, popeyecanvas2._mode);
                        }
                        break;
                }
                decayMessage(_dt);
                break;
            }
            case 9:
                game.update(_dt);
                if (menu != null) {
                    menu.update(_dt);
                }
                ensureCharBuffer(_now);
                decayMessage(_dt);
                break;
        }
        // A pending mode opens a dialog. Mode 0 enters state 4, and modes 2, 3 and 4 enter state
        // 8. Other modes request no state and leave the slot ids and text id at 0. Slots are
        // pushed first so that leaving the dialog can pop back to the previous ones.
        if (_pendMode >= 0) {
            _mode = _pendMode;
            _pendMode = -1;
            int trifectaMode = 0, trifectaLeft = 0, trifectaText = 0;
            switch (_mode) {
                case 0:
                    requestState(4, 0);
                    trifectaMode = 24;
                    trifectaLeft = 23;
                    trifectaText = 68;
                    break;
                case 2:
                    requestState(8, 0);
                    trifectaMode = 24;
                    trifectaLeft = 23;
                    trifectaText = 69;
                    break;
                case 3:
                    requestState(8, 0);
                    trifectaMode = 24;
                    trifectaLeft = 23;
                    trifectaText = 72;
                    break;
                case 4:
                    requestState(8, 0);
                    trifectaMode = 24;
                    trifectaLeft = 23;
                    trifectaText = 73;
                    break;
            }
            dialog = LineDrawer.createDialog(this, -1);
            // Mode 6 shows a single selector line. Its text id is offset by the current key
            // setting, for example 83 + 2 = 85.
            if (_mode == 6) {
                String s4[] = new String[3];
                s4[0] = " ";
                s4[1] = (new StringBuffer()).append("<   ").append(InfoPanel.getHostText(83 + KeyMap.pressedKeys)).append("   >").toString();
                s4[2] = " ";
                dialog.setLines(s4);
            } else {
                String s5[] = CacheUtil.wrapText(this, InfoPanel.getHostText(trifectaText),
                        FontRenderer.getInstance().getFrames(false).frames, 96);
                dialog.setLines(s5);
            }
            InfoPanel.pushSlots();
            InfoPanel.setRightSlot(trifectaMode);
            InfoPanel.setLeftSlot(trifectaLeft);
        }
        // Requested state changes are applied only here, after this tick's logic and pending
        // dialog mode are handled. The return value is therefore tested against the new state. It
        // is true only while state 2 is in game stage 5, which keeps the fixed-step loop in
        // update() going.
        _switch();
        switch (state2) {
            case 2:
                return game.getStage() == 5;
            default:
                return false;
        }
    }

    /**
     * Each call advances the shared clock by the frame time. Normally the whole elapsed time
     * becomes one tick. While the game is in stage 5, ticks are cut into fixed 66 ms steps so that
     * game logic sees a steady step. For example, a 150 ms frame gives two 66 ms ticks, and the 18
     * ms left over goes into _acc.
     */
    public final void update() {
        int i = getFrameTime();
        this._now += i;
        if (input0 != null) {
            input0.latched = false;
        }
        boolean flag = false;
        PopeyeCanvas popeyecanvas = this;
        switch (popeyecanvas.state2) {
            case 2:
                if (popeyecanvas.game.getStage() == 5) {
                    flag = true;
                }
                break;
        }
        if (!flag) {
            _dt = i;
            swapKeyStates();
            _tickInner();
            return;
        }
        // fixed 66 ms steps while the game is in stage 5
        byte byte0 = 0;
        int j = 66;
        int k = i;
        // This loop consumes whole 66 ms steps only while more than 66 ms remain, so a frame of
        // exactly 66 ms falls through to the single-tick path below. It returns at once when
        // _tickInner reports that stage 5 is over, so the rest of the frame is not run at the
        // fixed step.
        do {
            if (k <= j) {
                break;
            }
            _dt = j;
            swapKeyStates();
            if (!_tickInner()) {
                return;
            }
            k -= j;
            byte0++;
        } while (true);
        // This runs only after at least one fixed step. The remainder is banked in _acc. Once the
        // bank exceeds 66 ms it is paid out as extra steps. For example, _acc 50 plus a remainder
        // of 20 gives one extra tick and leaves 4.
        if (byte0 > 0) {
            _acc += k;
            for (; _acc > j; _acc -= j) {
                _dt = j;
                swapKeyStates();
                if (!_tickInner()) {
                    return;
                }
            }
            return;
        }
        // A short frame borrows from the bank to make up a full step. For example, with a 40 ms
        // frame the gap is 26. If _acc is 30, _dt becomes 66 and _acc becomes 4. If _acc is only
        // 10, _dt becomes 50 and _acc becomes 0.
        _dt = i;
        if (_dt < j) {
            int l = j - _dt;
            if (l < _acc) {
                _acc -= l;
                _dt = j;
            } else {
                _dt += _acc;
                _acc = 0;
            }
        }
        swapKeyStates();
        _tickInner();
    }

    private void ensureCharBuffer(int i) {
        int flag = 0;
        boolean flag1 = true;
        // A sound or vibration toggle is accepted at most once every 250 ms. The start value of -1
        // lets the first press act at once. If both masks are held, both settings flip in one
        // call.
        if (input0.isHeld(0x10000) || input0.isHeld(0x8000)) {
            if (_prevStateArg <= 0) {
                _prevStateArg = i;
                flag1 = false;
            } else if (i - _prevStateArg > 250) {
                _prevStateArg = i;
                flag1 = false;
            }
        }
        if (input0.isHeld(0x10000) && !flag1) {
            cfg2.setHidden(!cfg2.isHidden());
            SoundManager.setVibrationEnabled(cfg2.isHidden());
            if (cfg2.isHidden()) {
                SoundManager.vibrate2(100);
            }
            flag = 1;
        }
        if (input0.isHeld(0x8000) && !flag1) {
            cfg2.setLocked(!cfg2.isLocked());
            SoundManager.setSoundEnabled(cfg2.isLocked());
            SoundManager.playSound(15);
            flag = 1;
        }
        // Input is reset after a toggle so the same press does not also reach the menu or game.
        // The hint is not shown while the game is in stage 5.
        if (flag != 0) {
            if (!cfg2.decodeData() && game.getStage() != 5) {
                showHint();
            }
            input0.reset();
        }
    }

    /**
     * The mode is applied on the next tick, after that tick's state logic and before _switch.
     */
    final void setPendingMode(int mode) {
        _pendMode = mode;
    }

    private static void _resetCheats() {
        gCpos = 0;
        gCidx = -1;
    }

    /**
     * Cheat entry works only in the menu or pause menu, and only when enabled by the application
     * property. The first key picks the row whose first entry is held, with the earlier row
     * winning. Every row must therefore start with a distinct mask, or a later row could never be
     * entered.
     */
    private final void checkCheats() {
        PopeyeCanvas popeyecanvas;
        switch ((popeyecanvas = this).state2) {
            case 1:
            case 3:
                if (!gCheats) {
                    return;
                }
                if (gCpos == 0) {
                    for (byte byte0 = 0; byte0 < CHEATS.length; byte0++) {
                        if (CHEATS[byte0] != null && input0.isHeld(CHEATS[byte0][gCpos])) {
                            gCidx = byte0;
                            gCpos++;
                            gCheatT0 = _now;
                            return;
                        }
                    }

                } else {
                    // Later keys count only when input reports ready. A wrong key restarts entry.
                    // More than 1000 ms after the last correct key also restarts it.
                    if (input0.isReady()) {
                        if (input0.isHeld(CHEATS[gCidx][gCpos])) {
                            gCpos++;
                            gCheatT0 = _now;
                            if (gCpos >= CHEATS[gCidx].length) {
                                String s1 = null;
                                boolean flag = true;
                                boolean showState = true;
                                String s = null;
                                int i = 0;
                                switch (gCidx) {
                                    case 0:
                                        s = "Extra Info";
                                        i = 1;
                                        flag = true;
                                        break;

                                    case 1:
                                        s = "Invincible";
                                        i = 2;
                                        break;

                                    case 2:
                                        s = "Infinite Lives";
                                        i = 4;
                                        break;

                                    case 3:
                                        s = "Round Override";
                                        i = 8;
                                        popeyecanvas.cfg2.data[5] = 14;
                                        popeyecanvas.cfg2.setCounter(46);
                                        showState = false;
                                        break;

                                    case 4:
                                        s = "XCEPT 1";
                                        i = 16;
                                        if (popeyecanvas.state2 == 3) {
                                            popeyecanvas.game.onAction(0);
                                        }
                                        showState = false;
                                        break;

                                    case 5:
                                        s = "Olives Stay";
                                        i = 32;
                                        break;

                                    case 6:
                                        s = "Frame Rate";
                                        i = 64;
                                        break;

                                    case 7:
                                        s = "Add 10 Lives";
                                        i = 128;
                                        if (popeyecanvas.state2 == 3) {
                                            popeyecanvas.game.onAction(1);
                                        }
                                        showState = false;
                                        break;

                                    case 8:
                                        s = "Add Tokens";
                                        i = 256;
                                        popeyecanvas.hud.add(50);
                                        showState = false;
                                        break;

                                    default:
                                        flag = false;
                                        break;
                                }
                                // Each cheat owns one bit of gFlags, which is toggled on
                                // completion. Rows 3, 4, 7 and 8 instead act once, and they show
                                // their name without ON or OFF. Rows 4 and 7 act only from the
                                // pause menu.
                                popeyecanvas.gFlags ^= i;
                                if (i != 0 && flag) {
                                    if (showState) {
                                        if ((popeyecanvas.gFlags & i) != 0) {
                                            s1 = "ON";
                                        } else {
                                            s1 = "OFF";
                                        }
                                    }
                                    popeyecanvas.showMessage(s, s1, 500);
                                }
                                _resetCheats();
                            }
                        } else {
                            _resetCheats();
                        }
                    }
                    if (_now > gCheatT0 + 1000) {
                        _resetCheats();
                    }
                }
                break;
        }
    }

    /**
     * The text is stored upper-cased. The duration is in milliseconds of tick time.
     */
    private void showMessage(String s, String s1, int i) {
        msgTitle = s;
        msgBody = s1;
        if (msgTitle != null) {
            msgTitle = msgTitle.toUpperCase();
        }
        if (msgBody != null) {
            msgBody = msgBody.toUpperCase();
        }
        msgTicks = i;
    }

    public final void showHint() {
        showMessage(InfoPanel.getHostText(64), InfoPanel.getHostText(66), 2000);
    }

    private final void decayMessage(int i) {
        if (msgTicks > 0) {
            msgTicks -= i;
        }
    }

    private final void paintMessage(Graphics g, int i, int j) {
        if (msgTicks > 0 && msgTitle != null) {
            setGlyphs(FontRenderer.getInstance().loadFrames(10).frames);
            int k = getFontHeight();
            int i1 = k;
            if (msgBody != null) {
                k += i1;
            }
            int j1 = (j - k) / 2;
            int k2 = stringWidth(msgTitle);
            int l1 = k2;
            if (msgBody != null) {
                int i2 = stringWidth(msgBody);
                if (i2 > l1) {
                    l1 = i2;
                }
            }
            // The box is centred on the screen with a 4 px margin. For example, a 60 px line on a
            // 128 px screen gives x = 30 and a width of 68.
            int j2 = (i - l1) / 2 - 4;
            int k1 = l1 + 8;
            int l = j1 - 4;
            int l2 = k + 8;
            g.setColor(0xffffff);
            g.fillRect(j2, l, k1, l2);
            g.setColor(0xc0c0c0);
            g.drawRect(j2, l, k1, l2);
            int i3 = i / 2;
            // Anchor 17 is HCENTER | TOP in MIDP Graphics.
            drawString(g, msgTitle, i3, j1, 17);
            if (msgBody != null) {
                drawString(g, msgBody, i3, j1 + i1, 17);
            }
            if (msgTicks == 0) {
                msgTitle = null;
                msgBody = null;
            }
        }
    }

    public final void render(Graphics g) {
        int line = _w;
        int count = _h;
        PopeyeCanvas popeyecanvas = this;
        switch (popeyecanvas.state2) {
            case -2:
                if (popeyecanvas.msgTitle == null) {
                    PopeyeCanvas.drawSplashText(g, this, popeyecanvas.loadingText, line, count);
                    return;
                }
                GameScreen2.drawBar(g, this, this.msgTitle, 0, line, count, this.initStep, 6, true);
                return;
            case -1:
                g.setColor(0);
                g.fillRect(0, 0, popeyecanvas._w, popeyecanvas._h);
                g.setColor(0xffffff);
                short h = popeyecanvas._gl[0].height;
                short w = popeyecanvas._gl[0].width;
                // The white band is h + 2 tall and centred vertically. With _mh 64 and a 20 px
                // glyph, the band starts at 53 and the glyph is drawn at 54.
                int y = (popeyecanvas._mh - (h >> 1)) - 1;
                int x = popeyecanvas._mw - (w >> 1);
                g.fillRect(0, y, popeyecanvas._w, h + 2);
                popeyecanvas._gl[0].draw(g, x, popeyecanvas._mh - (h >> 1), 0);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, line, count);
                }
                return;
            case 1:
                menu.render(g, line, count);
                InfoPanel.drawSlots(g, line, count);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, line, count);
                }
                break;
            case 2:
                game.render(g);
                InfoPanel.drawHeader(g, line, count, game);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, line, count);
                }
                break;
            case 3:
                game.render(g);
                menu.render(g, line, count);
                InfoPanel.drawSlots(g, line, count);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, line, count);
                }
                break;
            case 4:
            case 8:
                // Mode 3 opens from a game in progress, so the game stays visible behind its
                // dialog. The other modes clear the screen to black.
                switch (_mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        g.setColor(0); g.fillRect(0, 0, line, count);
                        break;
                    case 3:
                        game.render(g);
                        break;
                }
                dialog.render(g, line, count);
                InfoPanel.drawSlots(g, line, count);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, line, count);
                }
                break;
            case 9:
                game.render(g);
                menu.render(g, line, count);
                InfoPanel.drawSlots(g, line, count);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, line, count);
                }
                break;
        }
    }

    /**
     * This draws the same text id that loading reads as its bar caption.
     */
    public static void drawSplash(Graphics g, GameScreen li, int style, int density) {
        PopeyeCanvas.drawSplashText(g, li, InfoPanel.getHostText(61), style, density);
    }

    /**
     * Despite their names, style and density are used as the width and height of the cleared area,
     * and their halves as the text centre. Anchor 65 is HCENTER | BASELINE.
     */
    private static void drawSplashText(Graphics g, GameScreen li, String text, int style, int density) {
        g.setColor(0);
        g.fillRect(0, 0, style, density);
        g.setColor(0xffffff);
        li.setFontStyle(0);
        li.drawString(g, text, style >> 1, density >> 1, 65);
    }
}
