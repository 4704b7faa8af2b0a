/*
 * Runs the whole application as one state machine on a 128 by 128 area. The states are loading
 * (-2), a timed splash (-1), the main menu (1), play (2), the pause menu (3), dialogs (4 and 8),
 * the stats menu (9) and exit (5). update advances a shared millisecond clock and calls tick. tick
 * rebuilds the key masks, runs the current state's logic, turns a pending dialog mode into a state
 * request, and then applies any request through applyStateRequest. applyStateRequest tears down
 * the old state, builds the new one and loads or frees font frames by the pair of states, and
 * render draws by the same state value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Extends GameScreen and calls its inherited helpers for lifecycle, frame timing, strings, glyphs
 * and text drawing.
 */
public final class PopeyeCanvas extends GameScreen {

    /**
     * Holds the MIDlet-Version property with any leading Version: prefix cut off, and stays null
     * when the property is absent.
     */
    String appVersion;
    /**
     * Holds the Internal-Version property, or null when the property is absent.
     */
    String internalVersion;
    /**
     * Holds the link that dialog mode 4 passes to SoundManager.openUrl; it stays null when the
     * property is absent.
     */
    String moreGamesUrl;

    /**
     * _w and _h are set to 128 again on lifecycle events 0 and 4, and _mw and _mh always hold
     * their halves, which centre the splash glyph.
     */
    private int   _w        = 128;
    private int   _h        = 128;
    /**
     * Field initialisers run in declaration order, so _w and _h already hold 128 here and the
     * halves come out as 64.
     */
    private int   _mw       = _w >> 1;
    private int   _mh       = _h >> 1;

    /**
     * Created in the constructor and again on lifecycle event 0, then handed to the game and to
     * every menu.
     */
    private InputState          input;
    /**
     * Stays null until loading step 5 creates it and wires it to the settings, the accumulator and
     * input.
     */
    private GameScreen2         game;
    /**
     * One holder serves the main, pause and stats menus in turn, and it is set to null when play
     * starts from the menu and on exit.
     */
    private LineDrawer          menu;
    /**
     * Its values are read in loading step 3, and the Add Tokens cheat adds 50 to it.
     */
    private Accumulator         hud;
    /**
     * Persistent settings are created on lifecycle event 0 and filled in loading step 0. Slot 7,
     * when not negative, becomes KeyMap.languageIndex.
     */
    private ItemFlags           config;
    /**
     * Holds the current state value. It changes only in applyStateRequest, in the constructor, and
     * on lifecycle event 3.
     */
    private int                 state;
    /**
     * Holds the next loading step. Steps 0 to 5 each run in their own tick, value 6 ends loading,
     * and render shows it as progress out of 6.
     */
    private int                 initStep;
    private SpriteFrame[]       splashGlyphs;

    /**
     * Holds the milliseconds that the state logic receives this tick, which is either the frame
     * time or the fixed 66 ms step of stage 5.
     */
    private int                 _dt;
    /**
     * Holds the static running total of all frame times. Splash timing, toggle throttling and the
     * cheat timeout all compare against it.
     */
    private static int          _now;
    /**
     * Holds milliseconds left over between frames in fixed-step mode, which are spent as extra
     * steps or lent to short frames.
     */
    private int                 _acc;
    private int                 splashStart;

    /**
     * Holds a single pending transition. requestState fills these three fields, and
     * applyStateRequest consumes them at the end of tick.
     */
    private boolean             stateRequested;
    private int                 requestedState;
    private int                 requestedArg;
    /**
     * Holds the clock value of the last accepted sound or vibration toggle.
     */
    private int lastToggleTime = -1;

    /**
     * Selects which dialog is open in states 4 and 8, which sets both the key handling in tick and
     * the background drawn in render.
     */
    private int                 dialogMode;

    private LineDrawer          dialog;
    /**
     * Holds a dialog mode to open on the next tick, where -1 means none.
     */
    private int                 pendingMode = -1;
    /**
     * msgTitle also acts as the loading bar label, and while it is null, render in state -2 shows
     * only loadingText.
     */
    private String msgTitle, msgBody;
    /**
     * Holds the milliseconds left to show the overlay message. decayMessage counts it down, and
     * paintMessage draws the message only while the value is positive.
     */
    private int    msgTicks;
    private static boolean cheatsEnabled = false;

    /**
     * Tracks progress through a cheat sequence. cheatRow is the row being entered, cheatPos is the
     * index of the next expected key, and cheatKeyTime is the clock value of the last accepted
     * key.
     */
    private static int  cheatKeyTime;
    private static byte cheatPos, cheatRow;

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

    /**
     * Holds one bit per cheat row, equal to 1 shifted left by the row index, which is flipped when
     * that row's sequence completes.
     */
    int                 cheatFlags;
    private String loadingText = "Please wait...";

    public PopeyeCanvas(MIDlet app) {
        super(app);
        String property;
        String internal;
        String url;
        // The keys, values and dirty arrays all match the capacity of 31 and exist before clearAll
        // runs over them.
        CacheUtil.capacity = 31;
        CacheUtil.keys = new int[31];
        CacheUtil.values = new Object[31];
        CacheUtil.dirty = new boolean[31];
        CacheUtil.clearAll();
        CacheUtil.scratchInts = new int[40];
        // Cheats turn on only when the property parses to a positive number, such as 1. A value of
        // 0, or no property, leaves them off.
        if ((property = super.midlet.getAppProperty("PP-Cheats-Enabled")) != null) {
            if (GameScreen.parseIntOr(property, 0) > 0) {
                cheatsEnabled = true;
            } else {
                cheatsEnabled = false;
            }
        } else {
            cheatsEnabled = false;
        }
        if ((property = super.midlet.getAppProperty("MIDlet-Version")) != null) {
            /*
             * This checks for a Version:, otherwise it just retrieves the MIDlet-
             * Version value
             */
            if (property.startsWith("Version:")) {
                // Only the prefix itself is removed, so any space that follows it stays in
                // appVersion.
                property = property.substring("Version:".length());
            }
            appVersion = property;
        }
        if ((internal = super.midlet.getAppProperty("Internal-Version")) != null) {
            internalVersion = internal;
        } else {
            internalVersion = null;
        }
        if ((url = super.midlet.getAppProperty("More-Namco-Games-URL")) != null) {
            moreGamesUrl = url;
        }
        input = new InputState(this);
        // Construction starts in the loading state with the first step. The config, the counter
        // and the game are created later, by onLifecycle(0) and by the loading steps.
        state = -2;
        initStep = 0;
        SoundManager.init(app);
    }

    /**
     * Handles numbered lifecycle events, then always passes the event on to the superclass. Event
     * 0 builds input, settings and accumulator. Events 1 and 2 restart the splash timer and reset
     * input. Event 5 reapplies sound, event 4 resizes, and event 3 enters exit.
     */
    public final void onLifecycle(int event) {
        if (event == 0) {
            _w = 128;
            _h = 128;
            _mw = _w >> 1;
            _mh = _h >> 1;
            input = new InputState(this);
            config = new ItemFlags(this);
            hud = new Accumulator(this);
            // The frame time limit is 1000 here, and it drops to 100 when the splash ends.
            resetFrameTime();
            setMaxFrameTime(1000);
        } else if (event == 1) {
            // Restarting splashStart makes the splash run a full 2000 ms again from this point.
            if (state == -1) {
                splashStart = _now;
            }
            // In any state from the menu onward, the game is paused and input is cleared, even
            // while a menu is showing.
            if (state >= 0) {
                game.pause();
                input.reset();
            }
        } else if (event == 2) {
            // On show, a game in progress is moved to the pause menu at once through applyStateRequest,
            // without waiting for the next tick.
            if (state == -1) {
                splashStart = _now;
            }
            if (state >= 0) {
                input.reset();
                // Play is moved straight to the pause menu, so the game does not resume running
                // while the app is shown again.
                switch (state) {
                    case 2:
                        requestState(3, 0);
                        applyStateRequest();
                        break;
                    default:
                        break;
                }
            }
        } else if (event == 5) {
            // With no settings data yet, sound is forced off instead of read from the settings.
            if (state >= 0) {
                if (config.data != null) {
                    SoundManager.setSoundEnabled(config.isSoundOn());
                } else {
                    SoundManager.setSoundEnabled(false);
                }
                // Once sound is reapplied, main menu screens 1 and 3 and dialog modes 2, 4 and 5
                // start sound 0 again.
                switch (state) {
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
                        switch (dialogMode) {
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
            // The size stays fixed at 128 whatever the display reports, and it is pushed to
            // whichever of the game, menu and dialog exist.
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
            switch (state) {
                case 4:
                case 8: {
                    // The two dialog states refresh their dialog after the font frames are
                    // measured.
                    FontRenderer fontrenderer = FontRenderer.getInstance();
                    LineDrawer current = dialog;
                    fontrenderer.measureHeight(fontrenderer.getFrames(false));
                    current.refresh();
                    break;
                }
                default:
                    break;
            }
        } else if (event == 3) {
            // The exit state is set directly, so none of the teardown in applyStateRequest runs here.
            state = 5;
            SoundManager.silence();
        }
        super.onLifecycle(event);
    }

    /**
     * Releases the game if one exists, stops sounds and resets the info panel, then builds a new
     * main menu. first is true when arriving from the splash, the first dialog or the stats menu.
     */
    private void buildMainMenu(boolean first) {
        if (game != null) {
            game.release();
        }
        SoundManager.stopSounds();
        InfoPanel.reset();
        menu = LineDrawer.createMenu(first, this, input, config, hud, game);
    }

    /**
     * This only records the request, and applyStateRequest applies it later. If it is called more than once
     * before that, the last call wins. The argument travels with the request and lets applyStateRequest
     * choose how to tear down state 8.
     */
    public final void requestState(int newState, int arg) {
        stateRequested = true;
        requestedState = newState;
        requestedArg = arg;
    }

    /**
     * Returns at once when nothing is pending. Otherwise it runs three passes: setup for the new
     * state chosen by the old one, font cleanup chosen by the old and new pair, and font loading
     * for the new state. For example, pause (3) to play (2) pops the slots and clears menu, then
     * calls clearFrames(true, true) and loads the play regions and frames.
     */
    private void applyStateRequest() {
        if (!stateRequested) {
            return;
        }
        // The flag is cleared before the switch, so a requestState call made during the switch is
        // kept for a later call.
        stateRequested = false;
        int oldState, newState;
        oldState = state;
        newState = requestedState;
        // state changes before setup runs, so from here on the old state is known only through
        // oldState.
        state = newState;
        int arg = requestedArg;
        switchState:
        switch (state) {
            case -2:
                initStep = 0;
                break;
            case -1:
                msgTitle = null;
                splashStart = _now;
                break;
            case 1:
                input.reset();
                // From the splash, the first dialog or stats, everything is freed and a first menu
                // is built. From play or pause, a normal menu is built. From states 6 and 7, only
                // the slots are popped. From state 8, arg (the closing dialog mode) decides.
                switch (oldState) {
                    case -1:
                    case 4:
                    case 9:
                        // Frees everything loaded so far and empties the cache before the
                        // collection, so the menu is built on released memory.
                        unload();
                        CacheUtil.clearAll();
                        System.gc();
                        buildMainMenu(true);
                        break;
                    case 3:
                    case 2:
                        buildMainMenu(false);
                        break;
                    case 6:
                    case 7:
                        InfoPanel.popSlots();
                        break;
                    case 8:
                        // Mode 3 arrives after the game was aborted, so the menu is rebuilt. The
                        // other modes close the dialog and pop the slots that opening it pushed.
                        switch (arg) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                dialog = null;
                                InfoPanel.popSlots();
                                break;
                            case 3:
                                buildMainMenu(false);
                                break;
                        }
                        break;
                }
                break;
            case 2:
                input.reset();
                // From the menu a new round starts with a game reset. From pause or stats the
                // slots pushed when play was left are popped, and from a dialog its slots are
                // popped.
                switch (oldState) {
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
                // Entering pause from play saves the slot layout and builds the pause menu.
                // Returning from a dialog only pops the dialog's slots.
                switch (oldState) {
                    case 2:
                        SoundManager.stopSounds();
                        InfoPanel.pushSlots();
                        menu = LineDrawer.createPauseMenu(this, input, config, hud, game);
                        break;
                    case 8:
                        InfoPanel.popSlots();
                        dialog = null;
                        break;
                }
                break;
            case 5: // exit
                // The fall through means that from play, pause or stats the game is released and
                // menu is then cleared, while from the menu only menu is cleared.
                switch (oldState) {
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
                // Stats opens from play or again from stats with a new arg. From any other old
                // state, the labelled break skips building the menu, though state is still 9.
                switch (oldState) {
                    case 2:
                        SoundManager.stopSounds();
                        InfoPanel.pushSlots();
                        break;
                    case 9:
                        break;
                    default:
                        break switchState;
                }
                menu = LineDrawer.createStatsMenu(this, input, config, game.stats, game, hud, arg);
                break;
        }
        // This runs for every applied request, including one whose setup was skipped by the
        // labelled break.
        InfoPanel.setImageMode(state);
        FontRenderer fontrenderer = FontRenderer.getInstance();
        int current = state;
        // Font cleanup depends on the pair of states. Cases with no entry for the pair keep their
        // frames and caches.
        switch (oldState) {
            case 1:
                switch (current) {
                    case 2:
                        fontrenderer.clearFrames(true, true);
                        break;
                    // Any target other than 2, 6, 7 and 8 frees caches and frames, then falls into
                    // the empty cases below.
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
                // Leaving play always clears frames. Any target but pause or stats also releases
                // caches, falling through to the empty cases.
                fontrenderer.clearFrames(false, true);
                switch (current) {
                    default:
                        fontrenderer.releaseCaches();
                    case 3:
                    case 9:
                        break;
                }
                break;
            case 3:
                switch (current) {
                    case 1:
                        fontrenderer.releaseCaches();
                        break;
                    case 2:
                        fontrenderer.clearFrames(true, true);
                        break;
                }
                break;
            case 8:
                switch (current) {
                    case 1:
                        fontrenderer.releaseCaches();
                        break;
                }
                break;
            case 9:
                switch (current) {
                    case 2:
                        fontrenderer.clearFrames(false, false);
                        break;
                }
                break;
        }
        // Each new state then loads what it draws. Play loads regions 1, 2 and 0 and frames 1, 2,
        // 6, 9 and 10. Menus and dialogs ensure frames with true, the splash and states 6 and 7
        // with false, and exit frees all.
        switch (current) {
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

    /**
     * Runs one logic step and returns true only while play is still in stage 5 after the request
     * is applied, which tells update to keep taking fixed steps.
     */
    private boolean tick() {
        switch (state) {
            case 5:
                break;
            default:
                InputState inputstate = input;
                // Both masks are zeroed first, so during this tick a mask can be set only by the
                // recordKey calls that follow.
                inputstate.downMask = 0;
                inputstate.justPressedMask = 0;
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
                // latched is set once the masks are rebuilt, and update clears it at the start of
                // the next frame.
                inputstate.latched = true;
                break;
        }
        switch (state) {
            // Runs one loading step per tick, so render can show progress between steps.
            case -2: { /* loading, one step per tick */
                FontRenderer fontrenderer = FontRenderer.getInstance();
                // The font renderer needs its display set before any strings or glyphs are loaded
                // in the steps below.
                fontrenderer.display = this;
                boolean stepped;
                switch (initStep) {
                    case 0: {
                        boolean firstRun = false;
                        ItemFlags settings = config;
                        settings.data = CacheUtil.bytesToInts(0, settings.length, false, settings.host);
                        boolean loaded;
                        // No stored config means first run. Fresh data gets -1 in slot 7 so that
                        // the key setting below is left alone, and then it receives defaults.
                        // Throughout this class, sound follows isSoundOn and vibration follows
                        // isVibrationOn.
                        if (settings.data == null) {
                            settings.data = new int[settings.length];
                            settings.data[7] = -1;
                            loaded = false;
                        } else {
                            loaded = true;
                        }
                        if (!loaded) {
                            firstRun = true;
                            ItemFlags firstRunSettings = config;
                            firstRunSettings.setHard(false);
                            firstRunSettings.setModeA(true);
                            firstRunSettings.data[3] = 0;
                            firstRunSettings.data[4] = 0;
                            firstRunSettings.setVibrationOn(false);
                            firstRunSettings.setSoundOn(true);
                        }
                        // Vibration and sound are applied from the settings, whether those were
                        // loaded or just defaulted.
                        SoundManager.setVibrationEnabled(config.isVibrationOn());
                        if (firstRun && !config.saveData()) {
                            showHint();
                        }
                        SoundManager.setSoundEnabled(config.isSoundOn());
                        // Language is taken from slot 7 only when that slot is not negative, so on
                        // a first run KeyMap.languageIndex is left as it was.
                        if (config.data[7] >= 0) {
                            KeyMap.languageIndex = config.data[7];
                        }
                        // Strings are loaded and text 61 becomes the loading bar label only while
                        // no title is set yet.
                        if (msgTitle == null) {
                            loadStrings(9216);
                            msgTitle = readString(61);
                        }
                        // These glyphs are only for the splash in state -1, where render reads
                        // splashGlyphs[0]. They are dropped after the splash. The same tick then opens the
                        // mode 0 dialog and leaves -1, so render never sees -1 with splashGlyphs null.
                        splashGlyphs = loadGlyphs(1024);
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
                        // Loads the 24 sounds snd0 to snd23, then sets the sound switch again from
                        // the settings.
                        SoundManager.loadSounds(new String[] {"snd0", "snd1", "snd2", "snd3", "snd4", "snd5", "snd6", "snd7",
                                "snd8", "snd9", "snd10", "snd11", "snd12", "snd13", "snd14", "snd15", "snd16", "snd17",
                                "snd18", "snd19", "snd20", "snd21", "snd22", "snd23"}, 0);
                        SoundManager.setSoundEnabled(config.isSoundOn());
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
                        // The game is wired to this canvas as listener, to the fixed 128 by 128
                        // viewport, and to the shared input.
                        game = new GameScreen2(config, hud);
                        game.setListener(this);
                        game.setViewport(128, 128);
                        game.setHandler(input);
                        initStep++;
                        stepped = true;
                        break;
                    default:
                        stepped = false;
                        break;
                }
                // Once initStep passes 5, the default branch reports no step. Six ticks run steps
                // 0 to 5, and the seventh requests the splash, which applies at the end of that
                // same tick.
                if (!stepped) {
                    requestState(-1, 0);
                    initStep = 0;
                }
                break;
            }
            case -1:
                // The splash ends once more than 2000 ms of frame time have passed since
                // splashStart.
                if (_now - splashStart > 2000) {
                    resetFrameTime();
                    setMaxFrameTime(100);
                    pendingMode = 0;
                    splashGlyphs = null;
                }
                break;
            case 1:
                menu.update(_dt);
                decayMessage(_dt);
                checkCheats();
                // Toggle keys are skipped while the menu's own state is 1.
                if (menu.getState() != 1) {
                    checkToggleKeys(_now);
                }
                break;
            case 2:
                game.update(_dt);
                checkToggleKeys(_now);
                decayMessage(_dt);
                break;
            case 3:
                menu.update(_dt);
                checkCheats();
                checkToggleKeys(_now);
                decayMessage(_dt);
                break;
            case 4:
            case 13:
            case 8: {
                dialog.update(_dt);
                PopeyeCanvas canvas = this;
                // Each dialog mode maps two or three pressed masks to outcomes. Mode 0 sets sound off
                // or on, or switches to the text of mode 1. Mode 1 goes back to mode 0 or exits.
                // Modes 2 and 5 return to the menu or exit, on opposite masks. Mode 3 returns to
                // the pause menu or aborts the game. Mode 4 opens the link and then exits.
                switch (dialogMode) {
                    case 0:
                        if (canvas.input.wasPressed(0x800000)) {
                            canvas.config.setSoundOn(false);
                            SoundManager.setSoundEnabled(canvas.config.isSoundOn());
                            if (!canvas.config.saveData()) {
                                canvas.showHint();
                            }
                            // The current mode is passed as the argument, so applyStateRequest can tell
                            // which dialog is closing.
                            canvas.requestState(1, canvas.dialogMode);
                        } else if (canvas.input.wasPressed(0x600400)) {
                            canvas.config.setSoundOn(true);
                            SoundManager.setSoundEnabled(canvas.config.isSoundOn());
                            canvas.requestState(1, canvas.dialogMode);
                            // Here the request comes before the save, unlike the branch above.
                            // Both orders act alike, since requests apply only at the end of tick.
                            if (!canvas.config.saveData()) {
                                canvas.showHint();
                            }
                        } else if (canvas.input.wasPressed(0x1000000)) {
                            // Mode 1 reuses the same dialog with new wrapped text and reset slots,
                            // and no state change is requested.
                            canvas.dialogMode = 1;
                            // Text is wrapped to 96 pixels using the font frames from
                            // getFrames(false).
                            String lines[] = CacheUtil.wrapText(canvas, InfoPanel.getHostText(69),
                                    FontRenderer.getInstance().getFrames(false).frames, 96);
                            canvas.dialog.setLines(lines);
                            InfoPanel.setRightSlot(24);
                            InfoPanel.setLeftSlot(23);
                        }
                        break;
                    case 1:
                        if (canvas.input.wasPressed(0x1800000)) {
                            canvas.dialogMode = 0;
                            String lines[] = CacheUtil.wrapText(canvas, InfoPanel.getHostText(68),
                                    FontRenderer.getInstance().getFrames(false).frames, 96);
                            canvas.dialog.setLines(lines);
                            InfoPanel.setRightSlot(24);
                            InfoPanel.setLeftSlot(23);
                        } else if (canvas.input.wasPressed(0x400000)) {
                            canvas.requestState(5, 0);
                        }
                        break;
                    case 2:
                        if (canvas.input.wasPressed(0x1800000)) {
                            canvas.requestState(1, canvas.dialogMode);
                        } else if (canvas.input.wasPressed(0x400000)) {
                            canvas.requestState(5, 0);
                        }
                        break;
                    case 3:
                        if (canvas.input.wasPressed(0x1800000)) {
                            canvas.requestState(3, 0);
                        } else if (canvas.input.wasPressed(0x400000)) {
                            // The menu request carries arg 3, so applyStateRequest rebuilds the
                            // main menu after the abort.
                            canvas.game.abort();
                            canvas.requestState(1, canvas.dialogMode);
                        }
                        break;
                    case 4: // more games
                        if (canvas.input.wasPressed(0x1800000)) {
                            canvas.requestState(1, canvas.dialogMode);
                        } else if (canvas.input.wasPressed(0x400000)) {
                            // Any exception from opening the link is ignored, and exit is
                            // requested either way.
                            try {
                                SoundManager.openUrl(canvas.moreGamesUrl);
                            } catch (Exception ignored) {
                            }
                            canvas.requestState(5, 0);
                        }
                        break;
                    case 5:
                        if (canvas.input.wasPressed(0x1800000)) {
                            canvas.requestState(5, 0);
                        } else if (canvas.input.wasPressed(0x400000)) {
                            canvas.requestState(1, canvas.dialogMode);
                        }
                        break;
                }
                decayMessage(_dt);
                break;
            }
            // The game keeps updating under the stats menu. menu is checked because state 9 can be
            // entered without building it.
            case 9:
                game.update(_dt);
                if (menu != null) {
                    menu.update(_dt);
                }
                checkToggleKeys(_now);
                decayMessage(_dt);
                break;
        }
        // Each mode maps to a state, a slot pair and a text id. Mode 0 requests state 4 with text
        // 68, and modes 2, 3 and 4 request state 8 with texts 69, 72 and 73. Other modes request
        // nothing and use slots and text id 0.
        if (pendingMode >= 0) {
            dialogMode = pendingMode;
            pendingMode = -1;
            int rightSlot = 0, leftSlot = 0, textId = 0;
            switch (dialogMode) {
                case 0:
                    requestState(4, 0);
                    rightSlot = 24;
                    leftSlot = 23;
                    textId = 68;
                    break;
                case 2:
                    requestState(8, 0);
                    rightSlot = 24;
                    leftSlot = 23;
                    textId = 69;
                    break;
                case 3:
                    requestState(8, 0);
                    rightSlot = 24;
                    leftSlot = 23;
                    textId = 72;
                    break;
                case 4:
                    requestState(8, 0);
                    rightSlot = 24;
                    leftSlot = 23;
                    textId = 73;
                    break;
            }
            dialog = LineDrawer.createDialog(this, -1);
            // Mode 6 shows the current language name between arrows, taken from text 83 plus the
            // language index, so index 2 shows text 85.
            if (dialogMode == 6) {
                String lines[] = new String[3];
                lines[0] = " ";
                lines[1] = new StringBuffer().append("<   ").append(InfoPanel.getHostText(83 + KeyMap.languageIndex)).append("   >").toString();
                lines[2] = " ";
                dialog.setLines(lines);
            } else {
                String lines[] = CacheUtil.wrapText(this, InfoPanel.getHostText(textId),
                        FontRenderer.getInstance().getFrames(false).frames, 96);
                dialog.setLines(lines);
            }
            // The current slots are pushed before the new ones are set, so closing the dialog can
            // pop them back.
            InfoPanel.pushSlots();
            InfoPanel.setRightSlot(rightSlot);
            InfoPanel.setLeftSlot(leftSlot);
        }
        // Applied last, so requests from the state logic and from the pending dialog above take
        // effect before the next render. When both request, the dialog's request is the one kept.
        applyStateRequest();
        switch (state) {
            case 2:
                return game.getStage() == 5;
            default:
                return false;
        }
    }

    /**
     * Adds the frame time to the shared clock. It then runs tick once with that time or, while
     * play is in stage 5, in fixed 66 ms steps, carrying leftover time in _acc.
     */
    public final void update() {
        int elapsed = getFrameTime();
        _now += elapsed;
        if (input != null) {
            input.latched = false;
        }
        boolean fixedStep = false;
        PopeyeCanvas popeyecanvas = this;
        switch (popeyecanvas.state) {
            case 2:
                if (popeyecanvas.game.getStage() == 5) {
                    fixedStep = true;
                }
                break;
        }
        // Outside stage 5 a single tick gets the full frame time and _acc is untouched.
        if (!fixedStep) {
            _dt = elapsed;
            swapKeyStates();
            tick();
            return;
        }
        // fixed 66 ms steps while the game is in stage 5
        byte steps = 0;
        int step = 66;
        int remaining = elapsed;
        // This loop consumes whole 66 ms steps only while more than 66 ms remain, so a frame of
        // exactly 66 ms falls through to the single-tick path below. It returns at once when
        // tick reports that stage 5 is over, so the rest of the frame is not run at the
        // fixed step.
        do {
            if (remaining <= step) {
                break;
            }
            _dt = step;
            swapKeyStates();
            if (!tick()) {
                return;
            }
            remaining -= step;
            steps++;
        } while (true);
        // After at least one whole step, the remainder goes into _acc and extra steps run while
        // _acc exceeds 66. For example, 150 ms gives two steps and leaves 18; with _acc at 60 it
        // becomes 78, which runs one more step and leaves 12.
        if (steps > 0) {
            _acc += remaining;
            for (; _acc > step; _acc -= step) {
                _dt = step;
                swapKeyStates();
                if (!tick()) {
                    return;
                }
            }
            return;
        }
        // A frame of at most 66 ms runs one tick, borrowing from _acc to bring _dt toward 66. For
        // example, 50 ms with _acc at 30 has a gap of 16, giving _dt 66 and _acc 14; with _acc at
        // 10 it gives _dt 60 and _acc 0.
        _dt = elapsed;
        if (_dt < step) {
            int gap = step - _dt;
            if (gap < _acc) {
                _acc -= gap;
                _dt = step;
            } else {
                _dt += _acc;
                _acc = 0;
            }
        }
        swapKeyStates();
        tick();
    }

    /**
     * Flips vibration on mask 0x10000 and sound on mask 0x8000, saves the settings, then clears
     * input after any toggle.
     */
    private void checkToggleKeys(int now) {
        int toggled = 0;
        boolean blocked = true;
        // A sound or vibration toggle is accepted at most once every 250 ms. The start value of -1
        // lets the first press act at once. If both masks are pressed, both settings flip in one
        // call.
        if (input.wasPressed(0x10000) || input.wasPressed(0x8000)) {
            // A last time of 0 or below counts as no earlier toggle. After a toggle at 1000, a
            // press at 1200 is blocked and one at 1251 is accepted.
            if (lastToggleTime <= 0) {
                lastToggleTime = now;
                blocked = false;
            } else if (now - lastToggleTime > 250) {
                lastToggleTime = now;
                blocked = false;
            }
        }
        if (input.wasPressed(0x10000) && !blocked) {
            config.setVibrationOn(!config.isVibrationOn());
            SoundManager.setVibrationEnabled(config.isVibrationOn());
            if (config.isVibrationOn()) {
                // The 100 ms buzz runs only when vibration has just been turned on.
                SoundManager.vibrate(100);
            }
            toggled = 1;
        }
        if (input.wasPressed(0x8000) && !blocked) {
            config.setSoundOn(!config.isSoundOn());
            SoundManager.setSoundEnabled(config.isSoundOn());
            SoundManager.playSound(15);
            toggled = 1;
        }
        if (toggled != 0) {
            // A failed save shows the hint, except while play is in stage 5.
            if (!config.saveData() && game.getStage() != 5) {
                showHint();
            }
            input.reset();
        }
    }

    /**
     * The mode is applied on the next tick, after that tick's state logic and before applyStateRequest.
     */
    final void setPendingMode(int mode) {
        pendingMode = mode;
    }

    /**
     * -1 marks no row chosen. The row is read only once cheatPos has left 0, and the step that
     * moves cheatPos off 0 also sets the row.
     */
    private static void resetCheatEntry() {
        cheatPos = 0;
        cheatRow = -1;
    }

    /**
     * Cheat entry works only in the menu or pause menu, and only when enabled by the application
     * property. The first key picks the row whose first entry is pressed, with the earlier row
     * winning. Every row must therefore start with a distinct mask, or a later row could never be
     * entered.
     */
    private final void checkCheats() {
        PopeyeCanvas popeyecanvas;
        switch ((popeyecanvas = this).state) {
            case 1:
            case 3:
                if (!cheatsEnabled) {
                    return;
                }
                // At position 0, the loop accepts the first key of the first matching row. Later
                // keys are checked only once input reports ready.
                if (cheatPos == 0) {
                    for (byte row = 0; row < CHEATS.length; row++) {
                        if (CHEATS[row] != null && input.wasPressed(CHEATS[row][cheatPos])) {
                            cheatRow = row;
                            cheatPos++;
                            cheatKeyTime = _now;
                            return;
                        }
                    }

                } else {
                    // While input is not ready, keys are not checked, but the timeout below still
                    // runs.
                    if (input.isReady()) {
                        // A wrong key drops the sequence, and so does a gap of more than 1000 ms
                        // after the last accepted key. Row 7, for example, needs 0x80, 0x4000 and
                        // 0x40 in turn, each within a second of the one before.
                        if (input.wasPressed(CHEATS[cheatRow][cheatPos])) {
                            cheatPos++;
                            cheatKeyTime = _now;
                            if (cheatPos >= CHEATS[cheatRow].length) {
                                String stateText = null;
                                boolean known = true;
                                boolean showState = true;
                                String name = null;
                                int bit = 0;
                                switch (cheatRow) {
                                    case 0:
                                        name = "Extra Info";
                                        bit = 1;
                                        known = true;
                                        break;

                                    case 1:
                                        name = "Invincible";
                                        bit = 2;
                                        break;

                                    case 2:
                                        name = "Infinite Lives";
                                        bit = 4;
                                        break;

                                    case 3:
                                        name = "Round Override";
                                        bit = 8;
                                        // Round Override writes settings slot 5 and the best stage
                                        // directly.
                                        popeyecanvas.config.data[5] = 14;
                                        popeyecanvas.config.setBestStage(46);
                                        showState = false;
                                        break;

                                    case 4:
                                        name = "XCEPT 1";
                                        bit = 16;
                                        if (popeyecanvas.state == 3) {
                                            popeyecanvas.game.onAction(0);
                                        }
                                        showState = false;
                                        break;

                                    case 5:
                                        name = "Olives Stay";
                                        bit = 32;
                                        break;

                                    case 6:
                                        name = "Frame Rate";
                                        bit = 64;
                                        break;

                                    case 7:
                                        name = "Add 10 Lives";
                                        bit = 128;
                                        if (popeyecanvas.state == 3) {
                                            popeyecanvas.game.onAction(1);
                                        }
                                        showState = false;
                                        break;

                                    case 8:
                                        name = "Add Tokens";
                                        bit = 256;
                                        // Add Tokens adds 50 to the accumulator in either menu.
                                        popeyecanvas.hud.add(50);
                                        showState = false;
                                        break;

                                    default:
                                        known = false;
                                        break;
                                }
                                // Each cheat owns one bit of cheatFlags, which is toggled on
                                // completion. Rows 3, 4, 7 and 8 instead act once, and they show
                                // their name without ON or OFF. Rows 4 and 7 act only from the
                                // pause menu.
                                popeyecanvas.cheatFlags ^= bit;
                                // A row without a case keeps bit 0 and known false, so the toggle
                                // does nothing and no message shows.
                                if (bit != 0 && known) {
                                    if (showState) {
                                        if ((popeyecanvas.cheatFlags & bit) != 0) {
                                            stateText = "ON";
                                        } else {
                                            stateText = "OFF";
                                        }
                                    }
                                    // The message lasts 500 ms, and stateText stays null for the
                                    // one-shot rows, so only the name shows.
                                    popeyecanvas.showMessage(name, stateText, 500);
                                }
                                resetCheatEntry();
                            }
                        } else {
                            resetCheatEntry();
                        }
                    }
                    if (_now > cheatKeyTime + 1000) {
                        resetCheatEntry();
                    }
                }
                break;
        }
    }

    /**
     * Stores upper-case copies of both lines and the display time in milliseconds. A null body
     * shows the title alone.
     */
    private void showMessage(String title, String body, int duration) {
        msgTitle = title;
        msgBody = body;
        if (msgTitle != null) {
            msgTitle = msgTitle.toUpperCase();
        }
        if (msgBody != null) {
            msgBody = msgBody.toUpperCase();
        }
        msgTicks = duration;
    }

    /**
     * Shows texts 64 and 66 for 2000 ms. It is called here after a failed settings save.
     */
    public final void showHint() {
        showMessage(InfoPanel.getHostText(64), InfoPanel.getHostText(66), 2000);
    }

    /**
     * Counts down by the elapsed milliseconds and can go below zero. The message stops showing
     * once the count is 0 or less.
     */
    private final void decayMessage(int elapsed) {
        if (msgTicks > 0) {
            msgTicks -= elapsed;
        }
    }

    /**
     * Draws a white box with a grey border, sized to the wider line plus 4 pixels on each side and
     * centred. For a 60 pixel title with font height 10 and no body on 128 by 128, the box has x
     * 30, width 68, y 55 and height 18.
     */
    private final void paintMessage(Graphics g, int width, int height) {
        if (msgTicks > 0 && msgTitle != null) {
            // Frames 10 are selected before measuring, so font height and string widths match the
            // text drawn.
            setGlyphs(FontRenderer.getInstance().loadFrames(10).frames);
            int textHeight = getFontHeight();
            int lineHeight = textHeight;
            if (msgBody != null) {
                textHeight += lineHeight;
            }
            int textY = (height - textHeight) / 2;
            int textWidth = stringWidth(msgTitle);
            if (msgBody != null) {
                int bodyWidth = stringWidth(msgBody);
                if (bodyWidth > textWidth) {
                    textWidth = bodyWidth;
                }
            }
            int boxX = (width - textWidth) / 2 - 4;
            int boxWidth = textWidth + 8;
            int boxY = textY - 4;
            int boxHeight = textHeight + 8;
            g.setColor(0xffffff);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(0xc0c0c0);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            int centerX = width / 2;
            drawString(g, msgTitle, centerX, textY, Graphics.HCENTER | Graphics.TOP);
            if (msgBody != null) {
                drawString(g, msgBody, centerX, textY + lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
            if (msgTicks == 0) {
                msgTitle = null;
                msgBody = null;
            }
        }
    }

    /**
     * Draws by state. Every state after loading paints the message overlay last, above menus, game
     * and dialogs.
     */
    public final void render(Graphics g) {
        int width = _w;
        int height = _h;
        PopeyeCanvas popeyecanvas = this;
        switch (popeyecanvas.state) {
            case -2:
                // Before strings load, only the plain loading text shows. After that, a bar shows
                // msgTitle with initStep as progress out of 6.
                if (popeyecanvas.msgTitle == null) {
                    PopeyeCanvas.drawSplashText(g, this, popeyecanvas.loadingText, width, height);
                    return;
                }
                GameScreen2.drawBar(g, this, this.msgTitle, 0, width, height, this.initStep, 6, true);
                return;
            case -1:
                // A white band two pixels taller than the splash glyph crosses the screen at its
                // centre, and the glyph sits one pixel below the band top. For a glyph 40 high,
                // the band starts at y 43 and the glyph at 44.
                g.setColor(0);
                g.fillRect(0, 0, popeyecanvas._w, popeyecanvas._h);
                g.setColor(0xffffff);
                short h = popeyecanvas.splashGlyphs[0].height;
                short w = popeyecanvas.splashGlyphs[0].width;
                int y = (popeyecanvas._mh - (h >> 1)) - 1;
                int x = popeyecanvas._mw - (w >> 1);
                g.fillRect(0, y, popeyecanvas._w, h + 2);
                popeyecanvas.splashGlyphs[0].draw(g, x, popeyecanvas._mh - (h >> 1), 0);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, width, height);
                }
                return;
            case 1:
                menu.render(g, width, height);
                InfoPanel.drawSlots(g, width, height);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, width, height);
                }
                break;
            case 2:
                game.render(g);
                InfoPanel.drawHeader(g, width, height, game);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, width, height);
                }
                break;
            case 3:
                game.render(g);
                menu.render(g, width, height);
                InfoPanel.drawSlots(g, width, height);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, width, height);
                }
                break;
            case 4:
            case 8:
                // Dialog mode 3 draws the game behind the dialog. The other listed modes clear the
                // area to black first.
                switch (dialogMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        g.setColor(0); g.fillRect(0, 0, width, height);
                        break;
                    case 3:
                        game.render(g);
                        break;
                }
                dialog.render(g, width, height);
                InfoPanel.drawSlots(g, width, height);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, width, height);
                }
                break;
            case 9:
                game.render(g);
                menu.render(g, width, height);
                InfoPanel.drawSlots(g, width, height);
                if (popeyecanvas.msgTitle != null) {
                    popeyecanvas.paintMessage(g, width, height);
                }
                break;
        }
    }

    /**
     * Draws host text 61 centred on an area it clears to black.
     */
    public static void drawSplash(Graphics g, GameScreen screen, int width, int height) {
        PopeyeCanvas.drawSplashText(g, screen, InfoPanel.getHostText(61), width, height);
    }

    /**
     * The width and height are those of the cleared area, and their halves give the text centre.
     */
    private static void drawSplashText(Graphics g, GameScreen screen, String text, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        // Font style 0 is chosen before drawing. The text is centred horizontally with its
        // baseline on the centre line.
        screen.setFontStyle(0);
        screen.drawString(g, text, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
}
