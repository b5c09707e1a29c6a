/*
 * Collects the game's fixed numbers and text in one place: screen and playfield sizes, on-screen
 * coordinates, timings, label strings, image and data file names, and two lookup tables. The class
 * has no instances and needs no call order, because other classes read its static members
 * directly. Every int and String member except stageIndex is a compile-time constant. Java copies
 * each such value into every class that uses it, so those classes must be recompiled before a
 * change here takes effect.
 */
package mac;

/**
 * Related values are not grouped by position, so a layout change usually means finding every
 * constant that repeats the same number.
 */
public class GameConfig {

    /**
     * The base layout is SCREEN_WIDTH 176 by SCREEN_HEIGHT 208. Many widths below
     * (PLAYFIELD_WIDTH, WINDOW_WIDTH, MENU_WIDTH, HUD_WIDTH, PANEL_WIDTH, BOARD_WIDTH and others)
     * repeat 176 as their own literal instead of referring to this one.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int PLAYFIELD_WIDTH = 176;
    public static final int RANK_COUNT = 6;

    public static final String stageClearMessage = "Stage clear !";

    public static final int WINDOW_WIDTH = 176;
    public static final int TEXT_BOX_WIDTH = 120;
    /**
     * Equal values in different names stay independent: BOSS_PHASES, MAX_COMBO, ENEMY_ROWS and
     * NAME_LENGTH all hold 11, and editing one leaves the others unchanged.
     */
    public static final int BOSS_PHASES = 11;
    public static final int VISIBLE_HEIGHT = 166;
    public static final int SHOT_DELAY = 8;
    public static final int ITEM_SIZE = 14;
    public static final int SPRITE_SIZE = 256;
    public static final int BUTTON_HEIGHT = 48;

    public static final String scoreInPrompt = "Your score in";

    public static final int BAR_Y = 28;
    public static final int TILE_SIZE = 32;
    public static final int BLINK_RATE = 9;
    public static final int TIMER_LIMIT = 13;
    public static final int BULLET_SIZE = 32;
    public static final int EXTRA_LIVES = 2;
    /**
     * The wide layout is WIDE_SCREEN_WIDTH 320 by WIDE_SCREEN_HEIGHT 240, and the WIDE_PLAYFIELD,
     * WIDE_WINDOW, WIDE_MENU, WIDE_BOARD and WIDE_PANEL widths each repeat 320.
     */
    public static final int WIDE_SCREEN_WIDTH = 320;
    public static final int SHADOW_OFFSET = 32;
    public static final int ICON_COUNT = 8;
    public static final int GAME_AREA_HEIGHT = 192;
    public static final int ROW_SPACING = 30;
    public static final int TIMEOUT = 60;
    public static final int MAX_COMBO = 11;
    public static final int ANIM_FRAMES = 32;
    public static final int SHIP_WIDTH = 40;
    public static final int ENEMY_ROWS = 11;
    public static final int MENU_WIDTH = 176;
    public static final int ICON_SPACING = 64;
    public static final int MARGIN = 31;
    /**
     * Half of the wide width written as a literal: 320 / 2 = 160, so it will not follow
     * WIDE_SCREEN_WIDTH if that changes.
     */
    public static final int HALF_WIDE_WIDTH = 160;
    public static final int SCREEN_HEIGHT = 208;

    public static final String shotDownLabel = "Shot Down:";

    public static final int BONUS_STEP = 41;
    public static final int HUD_WIDTH = 176;
    public static final int TEXT_INDENT = 23;
    public static final int PANEL_WIDTH = 176;
    public static final int BACKGROUND_WIDTH = 256;
    public static final int PLAYFIELD_HEIGHT = 208;
    public static final int DIGIT_COUNT = 7;
    public static final int HUD_Y = 152;

    public static final String hallOfFameTitle = "Hall of fame";

    public static final int ITEM_ROWS = 19;
    public static final int LOGO_Y = 140;
    public static final int MENU_Y = 140;
    public static final int ICON_HEIGHT = 18;
    public static final int BOARD_WIDTH = 176;
    public static final int LEVEL_TIME = 60;
    public static final int CHAR_LIMIT = 31;
    public static final int STEP_SIZE = 15;
    public static final int SHAKE_SIZE = 13;
    public static final int CREDIT_STEPS = 50;
    public static final int HINT_GAP = 12;
    public static final int TRAIN_LENGTH = 468;
    public static final int TITLE_WIDTH = 176;
    public static final int STAGE_LENGTH = 387;

    public static final String positionMessage = "position !";

    public static final String congratulationsMessage
        = "Congratulations !";

    public static final int BAR_STEP = 8;
    public static final int GLOW_SIZE = 24;
    public static final int WIDE_CENTER_Y = 120;
    public static final int BAR_LENGTH = 26;
    public static final int SHOT_DOWN_X = 59;
    public static final int NAME_X = 56;
    public static final int SLIDE_SPEED = 20;
    public static final int SLIDE_STEP = 8;
    public static final int WAVE_DELAY = 20;
    public static final int SCORE_Y = 129;
    public static final int HINT_HEIGHT = 48;
    public static final int ENEMY_WIDTH = 32;

    public static final String medalsLabel = "Medals:";

    /**
     * Half of the 176-pixel base width, 176 / 2 = 88. It is the same number as HALF_SCREEN_WIDTH
     * but written separately.
     */
    public static final int CENTER_X = 88;
    public static final int ENEMY_HEIGHT = 32;
    public static final int HEADER_Y = 39;
    public static final int LOGO_PAD = 20;
    public static final int TABLE_X = 34;
    public static final int NAME_GAP = 12;
    public static final int TURRET_SIZE = 32;
    public static final int BONUS_SIZE = 32;
    public static final int NAME_ENTRY_X = 42;
    public static final int FIRST_STAGE = 1;
    public static final int LAST_STAGE = 5;
    public static final int EXPLOSION_SIZE = 32;
    public static final int TABLE_ROW = 34;
    public static final int CHAR_HEIGHT = 48;
    public static final int TABLE_Y = 96;
    public static final int WINDOW_HEIGHT = 208;
    public static final int MENU_HEIGHT = 208;
    public static final int BOARD_HEIGHT = 208;
    public static final int TEXT_HEIGHT = 200;
    public static final int RANK_X = 47;
    public static final int FONT_HEIGHT = 14;
    public static final int MAP_HEIGHT = 632;

    /**
     * A data file name kept here beside the image names. Unlike the entries of imageFileNames, it
     * is a single String constant and is inlined into the classes that use it.
     */
    public static final String stageDataFile = "stg.dat";

    public static final int FADE_TIME = 30;
    public static final int NAME_ROW = 33;
    public static final int CURSOR_STEP = 12;
    public static final int CURSOR_Y = 43;
    public static final int MENU_X = 20;
    public static final int ICON_SIZE = 32;
    public static final int BANNER_Y = 46;
    public static final int TABLE_STEP = 10;
    public static final int TABLE_PAD = 16;
    public static final int WIDE_PLAYFIELD_WIDTH = 320;
    public static final int CHAR_SPACING = 12;
    /**
     * Another 176 / 2 = 88 literal. If the base width changes, this value and CENTER_X must be
     * updated by hand.
     */
    public static final int HALF_SCREEN_WIDTH = 88;
    public static final int BAR_WIDTH = 50;
    public static final int WIDE_WINDOW_WIDTH = 320;
    public static final int SCORE_TABLE_WIDTH = 176;
    public static final int WIDE_MENU_WIDTH = 320;
    public static final int BOSS_SIZE = 48;
    public static final int ARROW_SIZE = 32;
    public static final int ITEM_GAP = 22;
    public static final int TABLE_WIDTH = 80;
    public static final int SCORE_ENTRIES = 10;
    public static final int TABLE_GAP = 9;
    public static final int GRID_SIZE = 16;
    public static final int VIEW_HEIGHT = 160;
    public static final int SCORE_TITLE_Y = 45;
    public static final int INFO_ROW = 29;
    public static final int SLIDE_LENGTH = 50;
    public static final int INTRO_WIDTH = 176;
    public static final int INFO_X = 55;
    public static final int INFO_Y = 54;
    public static final int MEDAL_X = 66;
    public static final int PANEL_HEIGHT = 208;
    public static final int STRIP_WIDTH = 160;
    public static final int MENU_ROW_HEIGHT = 64;
    public static final int HP_BAR_WIDTH = 25;
    public static final int DIGIT_HEIGHT = 16;
    public static final int DIGIT_WIDTH = 17;
    public static final int SPAWN_DELAY = 20;
    public static final int WIDE_BOARD_WIDTH = 320;
    public static final int MEDALS_Y = 53;
    public static final int LOGO_HEIGHT = 51;
    public static final int LEVEL_COUNT = 5;
    public static final int BOMBS_X = 35;
    public static final int LOGO_OFFSET = 9;
    public static final int BLINK_DELAY = 10;
    public static final int ICON_WIDTH = 16;
    public static final int TABLE_HEIGHT = 80;
    public static final int KILL_RATE_Y = 52;
    public static final int WIDE_SCREEN_HEIGHT = 240;
    public static final int PLAYER_WIDTH = 32;
    public static final int BOMB_SIZE = 40;
    public static final int PLAYER_HEIGHT = 32;
    public static final int PORTRAIT_SIZE = 24;
    public static final int BAR_X = 27;
    public static final int TANK_SIZE = 48;
    public static final int COLUMN_X = 80;
    public static final int ROW_Y = 38;
    public static final int SHOT_DOWN_Y = 49;
    public static final int SCORE_ROW = 37;
    public static final int MISSILE_LENGTH = 32;
    public static final int LIVES_X = 36;
    public static final int PLAYER_LIVES = 6;
    public static final int MENU_ITEM_HEIGHT = 21;
    public static final int INTRO_DELAY = 60;
    public static final int MAP_WIDTH = 256;
    public static final int SCORE_WIDTH = 300;
    public static final int CHAR_X = 58;
    public static final int LOADING_WIDTH = 176;
    public static final int WIDE_PANEL_WIDTH = 320;
    public static final int DIALOG_WIDTH = 176;
    public static final int FADE_STEPS = 8;
    public static final int FONT_CHAR_WIDTH = 32;
    public static final int KILL_RATE_X = 78;
    public static final int MAP_LENGTH = 544;

    /**
     * This is the only member here without final, so it is mutable state shared by the whole
     * program. It starts at 5, any class may assign it because it is public, and each reader sees
     * the last value written. It is not a compile-time constant, so users read the current field
     * value rather than a copied literal.
     */
    public static int stageIndex = 5;

    public static final int STAGE_COUNT = 3;
    public static final int CHAR_Y = 57;
    public static final int CURSOR_X = 44;
    public static final int LIST_Y = 22;

    public static final String scoreLabel = "Score:";

    /**
     * Six ascending offsets, beginning at 0. Declaring the array final fixes only the reference,
     * so its elements can still be overwritten, and every reader would see such a write.
     */
    public static final int[] stageOffsets = {0, 1035, 2582, 6177, 6700, 8247};

    public static final int MENU_ROW_COUNT = 6;
    public static final int FADE_STEP = 4;

    /**
     * A table of 16-bit values. Java accepts these int literals in a short initializer only
     * because each one fits the signed range. The largest here, 10292, is well under 32767; a
     * value above that would not compile without a cast.
     */
    public static final short[] spawnTable = new short[] {
        0,4782,806,331,2552,797,2294,369,0,0,0,0,967,182,890,0,1701,895,3011,0,0,0,258,4142,662,0,505,181,4410,0,1274,107,567,0,
        0,0,0,0,0,0,0,0,1656,1083,253,201,347,0,0,0,10292,0,1519,0,0,675,730,394,0,1791,248,0
    };

    /**
     * Image names are reached only by their position in the array, so inserting, removing or
     * reordering an entry shifts the index of every later name.
     */
    public static final String[] imageFileNames = {
        "1p.png","bigboom.png","e1.png","missile_fire1.png","e3.png","e2.png","mainActor.png",
        "HPonoff.png","Selection_bloc_05.png","Selection_bloc_blanc_07.png","Selection_persos_T_07.png",
        "Tank_T_04.png","Typo_siberian.png","arrow.png","e5.png","bigtank.png","blur.png","bonus.png",
        "boss2.png","boss5.png","boss5_normal.png","bulbe.png","bullet.png","e6.png","charge_beam.png",
        "controls1.png","explosion.png","enbullet1.png","bg.png","logo.png","grande_tourelle.png","grille.png",
        "iceblock.png","icon.png","interface.png","interface2.png","intro_1.png","intro_2.png","intro_3.png",
        "intro_demo.png","intro_full.png","loading.png","menu.png","menu_sel.png","mini_1up.png","mini_bomb.png",
        "perso.png","rocket.png","selection_blocbas_05.png","selection_blochaut_05.png","1stg.png",
        "siberian_foret_neige.png","2stg.png","siberian_train.png","siberian_train_debut.png","tourelle4.png",
        "tourelle_avion_T.png","tourelle_tankbato_T_01.png","train.png","typoB.png","typo_alpha_score_T_07.png",""
    };

    public static final int SCROLL_LENGTH = 1152;
    public static final int SCORE_X = 54;
    public static final int SCROLL_SPEED = 20;
    public static final int LINE_HEIGHT = 24;

    public static final String yourNameLabel = "Your name:";

    public static final int ROW_HEIGHT = 12;
    public static final int TITLE_DELAY = 60;
    public static final int ORIGIN = 0;
    public static final int TEXT_AREA_WIDTH = 176;

    /**
     * Rank letters indexed from 0, with "S" at 0 through "D" at 4. The array has five entries, so
     * an index of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] rankNames = new String[] {
        "S", "A", "B", "C", "D"
    };

    public static final int HINT_WIDTH = 32;
    public static final int LETTER_COUNT = 12;
    public static final int MENU_ITEM_COUNT = 9;

    /**
     * Labels keep their punctuation inside the string: the colon here, and the space before the
     * exclamation mark in stageClearMessage and positionMessage. Changing that wording means
     * editing these literals.
     */
    public static final String rankLabel = "Rank:";

    public static final int NAME_Y = 110;
    public static final int TEXT_X = 20;
    public static final int NAME_LENGTH = 11;

    public static final String killRateLabel = "Kill Rate:";

    public static final int RANK_Y = 95;

}
