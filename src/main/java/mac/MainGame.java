/*
 * Runs one frame per paint call. Each call reads keys, advances the logic and timers of the screen
 * chosen by gameState and menuState, and draws that screen, so state changes and drawing happen
 * together. Play frames run handleInput and scrollBackground, then draw the 208-row background
 * ring, nine sprite layers, weapon effects, dialogue and the HUD. Menu screens cache their static
 * backdrops in bufferImage, and a pause request freezes the frame there for the pause menu.
 * updateActor drives one multi-part enemy per call, and loadScores and saveScores keep the
 * eight-entry score table and two settings in a 74-byte record.
 */
package mac;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainGame {
    static final int BONUS_LIMIT = 235;
    static final int BONUS_TIMER = 285;
    static final int BOX_OFFSET = 43;
    static final int DEMO_Y = 46;
    static final int DIALOG_START = 0;
    static final int ANIM_SPEED = 33;
    static final int FLASH_STEPS = 9;
    static final int END_LIMIT = 582;
    static final int FRAME_LIMIT = 387;
    static final int HELP_ICON_Y = 71;
    static final int HELP_Y = 58;
    static final int HINT_VISIBLE_Y = 410;
    static final int HUD_Y = 80;
    static final int ICON_Y = 203;
    static final int ICON_SIZE = 14;
    static final int KILL_COUNT = 14;
    static final int LABEL_GAP = 38;
    static final int LINE_B = 54;
    static final int LINE_C2 = 68;
    static final int LINE_D2 = 70;
    static final int LINE_H = 41;
    static final int LINE_I = 35;
    static final int LIST_SPACING = 42;
    static final int MAP_ROWS = 71;
    static final int MAP_WIDTH = 539;
    static final int MAX_ENTRIES = 152;
    static final int MODE_NONE = 0;
    static final int MENU_GAP = 46;
    static final int MENU_TOP = 36;
    static final int MENU_X = 61;
    static final int NAME_Y = 47;
    static final int PAD_15 = 15;
    static final int PANEL_HEIGHT = 180;
    static final int PAUSE_LIMIT = 179;
    static final int PAUSE_Y = 466;
    static final int PLAYER_Y = 118;
    static final int ROW_OFFSET_H = 217;
    static final int ROW_OFFSET_I = 351;
    static final int SCORE_Y = 46;
    static final int SCORE_Y_UNUSED = 32;
    static final int SCREEN_BOTTOM = 420;
    static final int SCROLL_LIMIT = 18;
    static final int SLOT_COUNT = 83;
    static final int SPAWN_LIMIT = 281;
    static final int SPLASH_Y = 151;
    static final int SPRITE_TOP = 332;
    static final int STATUS_Y = 35;
    static final int TEXT_GAP = 38;
    static final int TEXT_ROW = 78;
    static final int TITLE_X = 235;
    static final int CREDIT_Y = 51;
    static final int TITLE_Y = 52;
    static final int PANEL_RIGHT = 214;
    static final int PANEL_LIMIT = 507;
    static final int HIT_FLASH = 19;
    private static Image arrowDownImage;
    private static Image arrowUpImage;
    /**
     * Help text pager, built on the first drawHelp call and then reused. Nothing here sets it back
     * to null, so its page position survives leaving and re-entering the help screen.
     */
    static WrappedText dialogBox = null;
    static Image demoImage = null;
    /**
     * Off-screen 176×208 copy of the screen. While a pause is requested, paint draws into it
     * instead of the display, and the pause state then shows it as the frozen frame. The options,
     * credits and high-score screens also draw their backdrop here once and copy it every frame.
     */
    static Image bufferImage = Image.createImage(176, 208);
    /**
     * Three initials edited on the name-entry screen. They are seeded from the slot's old name
     * when a new high score is inserted, and written back to highScoreNames every frame.
     */
    public static char[] playerName = new char[3];
    /**
     * Step of keyMasks reached so far on the options screen. It starts over when no matching key
     * arrives within 1000 ms of the last match.
     */
    static int comboCounter;
    static int hitIndex = -1;
    /**
     * Correction added to the ring row of the current tile row in scrollBackground. It is captured
     * when the tile map wraps back to row 0.
     */
    static int scrollOffset = 0;
    static int lastIndex = -1;
    /**
     * Options cursor, 0 to 5. Values 0–1 are the bottom pair, 2–3 the hardMode pair and 4–5 the
     * musicOn pair, matching the pointer positions in drawOptionsMenu.
     */
    static int menuCursor = 0;
    /**
     * Counts down once per options frame, and the screen is blanked while it is odd. Setting it to
     * 10 therefore gives five black frames alternating with normal ones.
     */
    static int blinkTimer;
    static long keyHoldStart;
    /**
     * Marker printed by the debug overlay. paint and loadScores set it to fixed values as they
     * pass certain steps.
     */
    static int debugStep = -1;
    /**
     * Pixel scroll of the ending text. -1 means the last line is on screen and scrolling has
     * stopped.
     */
    public static int pageScroll = 0;
    /**
     * Working copies of the two settings, here and in hardMode, while the options screen is open.
     * They reach soundSetting and hardModeSetting only when cursor 0 is confirmed.
     */
    public static boolean musicOn;
    public static boolean repaintFlag = false;
    /**
     * Title-menu key block. Other screens set it to 1 or 3 when returning to the title, so the key
     * that closed them is not also taken as a menu choice.
     */
    public static int transitionTicks = 0;
    public static int summaryCount = 0;
    public static int backgroundScroll = 0;
    public static boolean hardMode;
    /**
     * Frame counter shared by the high-score table, for its slide-in and row blink, and by the
     * name-entry screen, for the cursor blink.
     */
    public static int slideTimer = 0;
    public static boolean levelEnded = false;
    static int menuType;
    public static int creditsTimer = 0;
    /**
     * Table slot of the newly inserted score, or -1 when no row should blink. The name-entry
     * screen writes its initials to this slot.
     */
    public static int highlightIndex = 0;
    public static int nameCursor;
    /**
     * Index of the first ending line on screen. It moves on by one each time pageScroll passes a
     * multiple of 12.
     */
    public static int endingLine = 0;
    public static long elapsedTicks = 0L;
    public static int mode;
    public static int optionsTicks = 0;
    public static int noteScroll = 0;
    public static int frameCount = 0;
    /**
     * Frame count for the two ending sprites, which each move 2 pixels per frame.
     */
    public static int endScrollY;
    /**
     * Timestamp used by two waits. The loading screen appears only 2000 ms after the last splash
     * frame, and the ending leaves by itself 5000 ms after its text stops.
     */
    public static long startTimeMs;
    /**
     * Per-column shortening of the laser beam, indexed by column offset + 9. The centre column is
     * full length and the outermost lose 6 pixels. Its 19 entries cover offsets -9 to 9, so
     * beamWidth / 2 must stay within 9.
     */
    static final int[] shadeTable = {6, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 6};
    /**
     * Radio text for each stage index, shown two lines at a time. A stage with an empty array has
     * no dialogue.
     */
    static final String[][] dialogueLines = {new String[0], new String[]{"前方发现敌人指挥舰，", "注意首先击毁炮台！"}, new String[]{"我们将要通过陨石区，", "武器自动关闭...", "小心你的飞机，", "不要碰到陨石！"}, new String[0], new String[]{"已进入目标伏击区，", "务必消灭敌人战舰!"}, new String[0], new String[]{"Beware! a big", "bomber approaches ...", "his offensive power", "is really huge!"}, new String[0], new String[]{"This is the entrance", "to their secret base", "We must now destroy", "the guardian!"}, new String[0], new String[]{"The final fight", "awaits ! I know this", "boss has a weak", "point! ...Good luck!"}};
    /**
     * Text of the ending scroll. The empty strings are blank 12-pixel rows used as spacing.
     */
    static final String[] endingLines = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "试玩版已结束", "", "", "请您下载正式版游戏，享受更多乐趣", "", "", "", "", "", "", "", ""};
    // Glyph widths of the bitmap font, starting at the space character
    static final int[] charWidths = {4, 5, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 7, 5, 7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 4, 7, 8, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8};
    /**
     * Lines of the credits roll, which loops through them. Empty strings leave blank rows.
     */
    static final String[] creditLines = {"时空要塞(试玩版)", "", "示例互动", "工作室", "版权所有", "", "开发组", "", "项目经理", "王一", "", "策划", "李二", "", "主程序", "张三", "", "程序", "赵四", "", "美术设计", "钱五", "", "示例互动为您带来", "更多无线娱乐产品", "www.games.example", "", "", "示例互动", "荣誉出品", "", "", "", "", ""};
    // Key sequence that toggles the hidden flag on the options screen
    static final int[] keyMasks = {65536, 16384, 4096, 4096};

    private static void drawHelp(Graphics g) {
        // Both arrow images are loaded together on the first call only. A load failure is
        // swallowed and leaves them null.
        if (arrowDownImage == null) {
            try {
                arrowUpImage = Image.createImage("/arrawup.png");
                arrowDownImage = Image.createImage("/arrawdown.png");
            } catch (Exception e) {
            }
        }
        drawBackground(g);
        g.setColor(15790320);
        GameCanvas.drawFrame(g, 59, 70, 12, 127, 0, 36, 18);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (dialogBox == null) {
            String helpText = "【描述】\n    以知名动漫《太空堡垒》为故事背景的飞行射击动作类游戏，游戏场景华丽，场面火爆，操作简单，让用户在游戏中实现王牌飞行员的梦想。\n【规则】\n    消灭每一关大怪或者得到足够的奖牌积分就可以过关，顺利过完所有关卡，游戏胜利\n【操作】\n    数字键2/8/4/6为上/下/左/右方向键；数字键5发射子弹，长按积气发射激光。游戏中按左软键进入菜单，按＃键：切换飞机的三种形态，按数字键0：放雷\n\n【提示】\n    游戏提供多形态战斗机以及激光、导弹等多种火力，给玩家带来操作快感和视觉刺激。";
            // Page height is a whole number of lines. With a font height of 13 the line step is
            // 18, and 133 / 18 gives 7 lines, so each page is 126 pixels.
            int lineHeight = g.getFont().getHeight() + 5;
            int linesPerPage = 133 / lineHeight;
            dialogBox = new WrappedText(helpText, 5, 50, 164, lineHeight * linesPerPage, 5, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        dialogBox.paint(g, 5, 50);
        // The full-screen clip is set again after the text, so the arrows at y 198, below the text
        // area, are not cut off.
        g.setClip(0, 0, 176, 208);
        if (dialogBox.hasPrevious()) {
            g.drawImage(arrowUpImage, 156, 198, 0);
        }
        // The down arrow sits just right of the up arrow, with the up image's width plus 2 pixels
        // as the offset.
        if (dialogBox.hasNext()) {
            g.drawImage(arrowDownImage, 156 + arrowUpImage.getWidth() + 2, 198, 0);
        }
    }

    public static void scrollBackground() {
        // Stages 3 and 4, and a scroll speed of zero, add no rows to the background buffer.
        if (GameCanvas.stage == 3 || GameCanvas.stage == 4) {
            return;
        }
        if (GameCanvas.scrollSpeed == 0) {
            return;
        }
        // Tiled mode treats backgroundImage as a 208-row ring. startY is the ring row that paint
        // shows at the top of the screen: 208 - scrollPos / 8, modulo 208, since 1664 is 8 × 208.
        // Each call paints scrollSpeed fresh rows starting there.
        if (GameCanvas.tileBackground) {
            int startY = (208 - GameCanvas.scrollPos % 1664 / 8) % 208;
            // backgroundScroll is the running total of scrollSpeed. Taken modulo the map's pixel
            // height, it picks the tile row to paint, so the map is read from its bottom upwards,
            // 208 pixels ahead of the scroll.
            backgroundScroll += GameCanvas.scrollSpeed;
            int drawn = 0;
            Graphics g = GameCanvas.backgroundImage.getGraphics();
            Image tile = GameCanvas.bitmaps[GameCanvas.tilesetIndex];
            int row = (GameCanvas.mapHeight - 1 - (208 + backgroundScroll) % GameCanvas.mapHeight) / GameCanvas.tileHeight;
            // rowY is where that tile row starts in the ring. It is kept at or above startY, so
            // the first piece may begin partway through the row.
            int rowY = 208 - (GameCanvas.mapRows - row) * GameCanvas.tileHeight % 208 + scrollOffset;
            if (rowY > startY) {
                rowY -= 208;
            }
            // When the map is on row 0 and the scroll has just wrapped past the map height (within
            // this call's scrollSpeed, 5 pixels early), rowY is stored in scrollOffset to align
            // the rows that follow the wrap.
            if (row == 0 && (208 + backgroundScroll + 5) % GameCanvas.mapHeight < GameCanvas.scrollSpeed) {
                scrollOffset = rowY;
            }
            // Each pass paints one horizontal piece, from startY to the end of the current tile
            // row. It is capped at scrollSpeed rows and at the bottom of the ring. clipped marks a
            // piece cut short, and in that case the same tile row continues on the next pass.
            while (drawn < GameCanvas.scrollSpeed) {
                boolean clipped = false;
                // tilesetIndex is updated here, but tile was read before the loop, so a change
                // only shows on the next call.
                int tilesetId = GameCanvas.stageTilesetIds[GameCanvas.stage];
                GameCanvas.tilesetIndex = GameCanvas.tilesetBitmaps[tilesetId];
                int pieceHeight = rowY + GameCanvas.tileHeight - startY;
                if (pieceHeight > GameCanvas.scrollSpeed) {
                    pieceHeight = GameCanvas.scrollSpeed;
                    clipped = true;
                }
                if (pieceHeight + startY > 208) {
                    pieceHeight = 208 - startY;
                    clipped = true;
                }
                for (int col = 0; col < GameCanvas.mapColumns; col++) {
                    // Map cells are 1-based indices into the tileset grid. A cell value of 7 in a
                    // 4-column tileset is index 6, the tile at column 2, row 1. The whole tileset
                    // is drawn shifted by that tile's offset, so only that tile falls inside the
                    // clip.
                    int cell = GameCanvas.tileMap[row][col] - 1;
                    int cellX = cell % GameCanvas.tilesetColumns * GameCanvas.tileWidth;
                    int cellY = cell / GameCanvas.tilesetColumns * GameCanvas.tileHeight;
                    g.setClip(col * GameCanvas.tileWidth, startY, GameCanvas.tileWidth, pieceHeight);
                    g.drawImage(tile, col * GameCanvas.tileWidth - cellX, rowY - cellY, 0);
                }
                drawn += pieceHeight;
                startY += pieceHeight;
                if (!clipped || pieceHeight <= 0) {
                    row++;
                    rowY += GameCanvas.tileHeight;
                }
                // Both positions wrap. Past the last map row the map restarts at row 0, and past
                // ring row 208 painting resumes at row 0.
                if (row >= GameCanvas.mapRows) {
                    row = 0;
                }
                if (startY >= 208) {
                    startY = 0;
                }
                // rowY drops by 208 whenever it leaves the ring or passes startY, which keeps it
                // in the same frame of reference as startY.
                if (rowY >= 208 || rowY > startY) {
                    rowY -= 208;
                }
            }
            return;
        }
        // Stage 10 in background mode 3 fills the new rows with bitmap 1. The left 80 columns get
        // it flipped horizontally and the next 80 get it as is, from row 160 - scrollPos / 8.
        if (GameCanvas.backgroundMode == 3 && GameCanvas.stage == 10) {
            int y = 160 - GameCanvas.scrollPos / 8;
            int w = GameCanvas.scrollSpeed;
            Graphics g = GameCanvas.backgroundImage.getGraphics();
            DirectGraphics gs = DirectUtils.getDirectGraphics(g);
            g.setClip(0, y, 80, w);
            gs.drawImage(GameCanvas.bitmaps[1], 0, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(80, y, 80, w);
            gs.drawImage(GameCanvas.bitmaps[1], 0, 0, 0, 0);
        }
    }

    public static void drawBackground(Graphics g) {
        // The clip is reset to the full 176×208 screen before bitmap 28 is drawn, so a clip left
        // by earlier drawing cannot trim the backdrop.
        g.setClip(0, 0, 176, 208);
        g.drawImage(GameCanvas.bitmaps[28], 0, 0, 0);
    }

    public static void drawOptionsMenu(Graphics g) {
        int px;
        int py;
        drawBackground(g);
        GameCanvas.drawFrame(g, 59, 70, 11, 381, 0, 36, 18);
        GameCanvas.drawFrame(g, 42, 21, 39, 196, 0, 56, 14);
        // Each setting pair draws the chosen value with bitmap 43 and the other value with 42. The
        // same 43/42 choice marks the focused bottom button.
        if (musicOn) {
            GameCanvas.drawFrame(g, 43, 20, 68, 168, 0, 14, 14);
            GameCanvas.drawFrame(g, 42, 59, 68, 182, 0, 14, 14);
        } else {
            GameCanvas.drawFrame(g, 42, 20, 68, 168, 0, 14, 14);
            GameCanvas.drawFrame(g, 43, 59, 68, 182, 0, 14, 14);
        }
        GameCanvas.drawFrame(g, 42, 21, 125, 406, 0, 28, 14);
        if (!hardMode) {
            GameCanvas.drawFrame(g, 43, 88, 125, 168, 0, 14, 14);
            GameCanvas.drawFrame(g, 42, 127, 125, 182, 0, 14, 14);
        } else {
            GameCanvas.drawFrame(g, 42, 88, 125, 168, 0, 14, 14);
            GameCanvas.drawFrame(g, 43, 127, 125, 182, 0, 14, 14);
        }
        GameCanvas.drawFrame(g, 7, 85, 146, 0, 0, 20, 14);
        GameCanvas.drawFrame(g, 7, 124, 143, 0, 14, 20, 18);
        if (menuCursor == 0) {
            GameCanvas.drawFrame(g, 43, 21, 183, 252, 0, 28, 14);
        } else {
            GameCanvas.drawFrame(g, 42, 21, 183, 252, 0, 28, 14);
        }
        if (menuCursor == 1) {
            GameCanvas.drawFrame(g, 43, 117, 183, 280, 0, 28, 14);
        } else {
            GameCanvas.drawFrame(g, 42, 117, 183, 280, 0, 28, 14);
        }
        // Pointer position for each cursor value. Rows 183, 125 and 68 hold cursors 0–1, 2–3 and
        // 4–5, and any other value puts the pointer at 0, 0.
        switch (menuCursor) {
            case 0:
                px = 12;
                py = 183;
                break;
            case 1:
                px = 108;
                py = 183;
                break;
            case 2:
                px = 79;
                py = 125;
                break;
            case 3:
                px = 118;
                py = 125;
                break;
            case 4:
                px = 11;
                py = 68;
                break;
            case 5:
                px = 50;
                py = 68;
                break;
            default:
                px = 0;
                py = 0;
                break;
        }
        GameCanvas.drawFrame(g, 13, px, py, 7, 0, 7, 11);
    }

    public static void drawPauseMenu(Graphics g) {
        // Covers the screen with 20×20 tiles of bitmap 31. The 9 by 11 tiles give 180×220, enough
        // to fill the 176×208 view.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                g.setClip(GameCanvas.viewportX + (i * 20), (j * 20) + GameCanvas.viewportY, 20, 20);
                g.drawImage(GameCanvas.bitmaps[31], GameCanvas.viewportX + (i * 20), (j * 20) + GameCanvas.viewportY, 0);
            }
        }
        GameCanvas.drawFrame(g, 59, 70, 39, 273, 0, 36, 18);
        int srcX = 0;
        int textWidth = 0;
        // Four items are stacked 16 pixels apart from y 72, each centred. srcX and textWidth pick
        // each label from the strip, and item 1 is drawn as a label plus a sound-state graphic.
        for (int item = 0; item < 4; item++) {
            switch (item) {
                case 0:
                    srcX = 0;
                    textWidth = 28;
                    break;
                case 1:
                    srcX = 196;
                    textWidth = 56;
                    break;
                case 2:
                    srcX = 56;
                    textWidth = 56;
                    break;
                case 3:
                    srcX = 112;
                    textWidth = 28;
                    break;
                default:
                    break;
            }
            if (item == 1) {
                int x;
                int w;
                if (GameCanvas.soundSetting) {
                    x = 168;
                    w = 14;
                } else {
                    x = 182;
                    w = 18;
                }
                // The label (56 wide), an 8-pixel gap and the state graphic are centred as one
                // unit. With sound on that is 56 + 8 + 14 = 78 pixels, so the label starts at x
                // 49.
                int startX = (176 - (textWidth + w + 8)) / 2;
                if (item == GameCanvas.menuIndex) {
                    GameCanvas.drawFrame(g, 43, startX + textWidth + 8, 48 + (item * 16) + 24, x, 0, w, 14);
                    GameCanvas.drawFrame(g, 43, startX, 48 + (item * 16) + 24, 196, 0, 56, 14);
                } else {
                    GameCanvas.drawFrame(g, 42, startX + textWidth + 8, 48 + (item * 16) + 24, x, 0, w, 14);
                    GameCanvas.drawFrame(g, 42, startX, 48 + (item * 16) + 24, 196, 0, 56, 14);
                }
            } else if (item == GameCanvas.menuIndex) {
                GameCanvas.drawFrame(g, 43, (176 - textWidth) / 2, 48 + (item * 16) + 24, srcX, 0, textWidth, 14);
            } else {
                GameCanvas.drawFrame(g, 42, (176 - textWidth) / 2, 48 + (item * 16) + 24, srcX, 0, textWidth, 14);
            }
        }
        // Input is read while drawing, so each call is also one menu tick. Down (or the 0x8000
        // bit) and up (or 0x200) move the focus, and any other key activates the focused item.
        if ((GameCanvas.keys & GameCanvas.BIT_DOWN) != 0L || (GameCanvas.keys & 0x8000L) != 0L) {
            GameCanvas.menuIndex++;
        } else if ((GameCanvas.keys & GameCanvas.BIT_UP) != 0L || (GameCanvas.keys & 0x200L) != 0L) {
            GameCanvas.menuIndex--;
        } else if (GameCanvas.keys != 0L) {
            switch (GameCanvas.menuIndex) {
                case 0:
                    // Resume: the score table is saved, play state 1 is restored and gameTicks is
                    // cleared.
                    GameCanvas.gameState = 1;
                    saveScores();
                    GameCanvas.gameTicks = 0L;
                    break;
                case 1:
                    // Toggles sound and keeps soundOn in step with the setting.
                    GameCanvas.soundSetting = !GameCanvas.soundSetting;
                    GameCanvas.soundOn = GameCanvas.soundSetting;
                    break;
                case 2:
                    // Goes back to the title menu with a 3-tick key block, calls startGame and
                    // saves the table.
                    GameCanvas.gameState = 5;
                    GameCanvas.menuState = 0;
                    transitionTicks = 3;
                    GameCanvas.menuIndex = 0;
                    System.gc();
                    GameCanvas.startGame();
                    saveScores();
                    break;
                case 3:
                    // Sets gameState 2, the same state the title menu sets for its -1 target,
                    // after saving.
                    GameCanvas.gameState = 2;
                    saveScores();
                    break;
                default:
                    break;
            }
        }
        // Focus wraps at both ends: 4 goes to 0 and -1 goes to 3.
        if (GameCanvas.menuIndex >= 4) {
            GameCanvas.menuIndex = 0;
        }
        if (GameCanvas.menuIndex < 0) {
            GameCanvas.menuIndex = 3;
        }
    }

    public static void drawLoadingBar(Graphics g) {
        GameCanvas.drawFrame(g, 41, 71, 150, 0, 0, 35, 11);
        int y = 170;
        // The bar scales 0–100 progress to 0–109 pixels, drawn as 4-pixel blocks from x 33 whose
        // red falls from 255 towards 65 along the bar. At progress 50 the width is 54, giving 14
        // blocks, the last at offset 52 with red 255 - 190 × 52 / 54 = 73.
        int width = (109 * GameCanvas.loadProgress) / 100;
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < width; i += 4) {
            g.setColor(255 - ((190 * i) / width), 0, 0);
            g.fillRect(i + 33, y, 4, 5);
        }
    }

    /**
     * Draws a frame from a horizontal strip with a DirectGraphics transform. The caller's clip
     * covers frameWidth columns at x, so shifting the image left by one or two widths shows the
     * second or third frame. Unknown modes fall back to a vertical flip.
     */
    private static void drawActorSprite(Graphics g, GameObject obj, Image img, int x, int screenY) {
        int x2 = x;
        int transform = 0;
        // flipMode sets both the frame shift and the transform. Modes 3, 5 and 7 combine a
        // one-width shift with a flip or a rotation.
        switch (obj.flipMode) {
            case 0:
                break;
            case 1:
                x2 -= obj.frameWidth;
                break;
            case 2:
                x2 -= obj.frameWidth * 2;
                break;
            case 3:
                x2 -= obj.frameWidth;
                transform = DirectGraphics.FLIP_VERTICAL;
                break;
            case 4:
                transform = DirectGraphics.FLIP_VERTICAL;
                break;
            case 5:
                x2 -= obj.frameWidth;
                transform = DirectGraphics.ROTATE_180;
                break;
            case 6:
                transform = DirectGraphics.FLIP_HORIZONTAL;
                break;
            case 7:
                x2 -= obj.frameWidth;
                transform = DirectGraphics.FLIP_HORIZONTAL;
                break;
            default:
                transform = DirectGraphics.FLIP_VERTICAL;
                break;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, GameCanvas.viewportX + x2, GameCanvas.viewportY + screenY, 0, transform);
    }

    static int stringWidth(String text) {
        // Width in the GameCanvas font. paint uses it to centre or right-align drawText strings.
        return GameCanvas.font.stringWidth(text);
    }

    static int digitWidth(String text) {
        // Sums glyph widths from charWidths, indexed by character minus space. Characters outside
        // the table add nothing. "12" gives 4 + 7 = 11 pixels. paint uses it to centre drawNumber
        // text.
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            int c = text.charAt(i) - ' ';
            if (c >= 0 && c < charWidths.length) {
                width += charWidths[c];
            }
        }
        return width;
    }

    public static void paint(Graphics g) {
        // Re-entrancy guard: a call made while another paint is running returns at once. The early
        // returns below clear the flag again, as the final line does.
        if (GameCanvas.painting) {
            return;
        }
        GameCanvas.painting = true;
        // updateKeyState runs before any state below reads keys.
        GameCanvas.updateKeyState();
        Graphics g1 = g;
        // While a pause is requested, this frame goes into bufferImage instead of the screen, so
        // the pause state can show it frozen behind its menu.
        if (GameCanvas.pauseRequest > 0) {
            g1 = bufferImage.getGraphics();
        }
        switch (GameCanvas.gameState) {
            case 0:
                // Splash: the logo is drawn on white only when the countdown is 24, and later
                // splash frames draw nothing over it. At 0, three bitmaps are loaded and the
                // loading state 8 begins.
                if (GameCanvas.splashCountdown == 24) {
                    g1.setColor(16777215);
                    g1.fillRect(0, 0, 176, 208);
                    Image logo = null;
                    try {
                        logo = Image.createImage("/logo.png");
                    } catch (Exception e) {
                    }
                    g1.drawImage(logo, 28, 50, 0);
                    logo = null;
                    System.gc();
                }
                if (GameCanvas.splashCountdown == 0) {
                    GameCanvas.loadImage(29, 0);
                    GameCanvas.loadImage(41, 0);
                    GameCanvas.loadImage(36, 0);
                    g1.setClip(0, 0, 176, 208);
                    GameCanvas.gameState = 8;
                    debugStep = 100;
                } else {
                    GameCanvas.splashCountdown--;
                }
                // Reset on every splash frame, so state 8's 2000 ms wait counts from the last one.
                startTimeMs = System.currentTimeMillis();
                break;
            case 1: {
                frameCount++;
                g1.setClip(GameCanvas.viewportX, GameCanvas.viewportY, 176, 208);
                if (GameCanvas.gameState != 6) {
                    // While shakeAmount is positive and even, the game logic runs twice per frame.
                    // Each step runs handleInput and then scrolls the background. A change of
                    // gameState, a pause, or the stage-end menu state ends the frame before
                    // anything is drawn.
                    int steps = 1;
                    if (GameCanvas.shakeAmount > 0 && GameCanvas.shakeAmount % 2 == 0) {
                        steps = 2;
                    }
                    try {
                        int st = GameCanvas.gameState;
                        for (int i = 0; i < steps; i++) {
                            GameCanvas.handleInput();
                            if (GameCanvas.menuState == 6 && GameCanvas.gameState == 5) {
                                GameCanvas.painting = false;
                                return;
                            }
                            if (!GameCanvas.paused) {
                                scrollBackground();
                            }
                            if (st != GameCanvas.gameState || GameCanvas.paused) {
                                GameCanvas.painting = false;
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Logic exceptions are printed, and the frame is still drawn.
                        e.printStackTrace();
                    }
                }
                try {
                    if (GameCanvas.shakeAmount <= 0) {
                        // backgroundImage is a 208-row ring drawn twice, one copy above the other,
                        // so the wrap seam lands on screen. With scrollPos 800, scrollPos / 8 is
                        // 100 and bgHeight is 108: ring rows 108–207 fill screen rows 0–99, and
                        // ring rows 0–107 fill screen rows 100–207.
                        int bgHeight = 208 - ((GameCanvas.scrollPos / 8) % 208);
                        g1.drawImage(GameCanvas.backgroundImage, GameCanvas.viewportX + GameCanvas.backgroundOffsetX, GameCanvas.viewportY - bgHeight, 0);
                        g1.drawImage(GameCanvas.backgroundImage, GameCanvas.viewportX + GameCanvas.backgroundOffsetX, (GameCanvas.viewportY - bgHeight) + 208, 0);
                    } else {
                        int bgHeight = 208 - ((GameCanvas.scrollPos / 8) % 208);
                        // Shaking draws the background in 4-pixel strips, each shifted sideways by
                        // shakeOffsets[r] × shakeAmount / 10, with r stepping through the table
                        // from shakeAmount / 2. The columns a shift uncovers are filled by drawing
                        // the ring again one screen width away, so the background wraps
                        // horizontally.
                        int r = GameCanvas.shakeAmount / 2;
                        for (int stripY = 0; stripY < 208; stripY += 4) {
                            // Picks whichever of the two stacked copies covers this strip, split
                            // at row 208 - bgHeight.
                            int y = stripY < 208 - bgHeight ? GameCanvas.viewportY - bgHeight : (GameCanvas.viewportY - bgHeight) + 208;
                            r = (r + 1) % GameCanvas.shakeOffsets.length;
                            int dx = (GameCanvas.shakeOffsets[r] * GameCanvas.shakeAmount) / 10;
                            g1.setClip(GameCanvas.viewportX, stripY + GameCanvas.viewportY, 176, 4);
                            g1.drawImage(GameCanvas.backgroundImage, GameCanvas.viewportX + dx + GameCanvas.backgroundOffsetX, y, 0);
                            if (dx > 0) {
                                g1.setClip(GameCanvas.viewportX, stripY + GameCanvas.viewportY, dx, 4);
                                g1.drawImage(GameCanvas.backgroundImage, ((GameCanvas.viewportX + dx) - 176) + GameCanvas.backgroundOffsetX, y, 0);
                            } else {
                                g1.setClip(GameCanvas.viewportX + dx + 176, stripY + GameCanvas.viewportY, -dx, 4);
                                g1.drawImage(GameCanvas.backgroundImage, GameCanvas.viewportX + dx + 176 + GameCanvas.backgroundOffsetX, y, 0);
                            }
                        }
                    }
                    // Layers are drawn 0 to 8, so higher layers cover lower ones.
                    // slotCounts[layer] caps the non-null slots visited, and hidden objects (bitmap
                    // -1) still count toward it.
                    for (int layer = 0; layer < 9; layer++) {
                        int shown = 0;
                        for (int slot = 0; slot < GameCanvas.sprites[layer].length && shown < GameCanvas.slotCounts[layer]; slot++) {
                            if (GameCanvas.sprites[layer][slot] != null) {
                                GameObject obj = GameCanvas.sprites[layer][slot];
                                if (obj.bitmap != -1) {
                                    // Objects of usage 50200 in variant 2 also get a beam from
                                    // their position to the screen bottom. While deltaX is not
                                    // negative, two lines are drawn at centerX ± (7 - deltaX).
                                    // Once it is negative, a fading band spans 3/4 of |deltaX| on
                                    // each side: deltaX -16 gives columns -12 to 8 in steps of 4.
                                    if (obj.usage == 50200 && obj.variant == 2) {
                                        g1.setClip(GameCanvas.viewportX, GameCanvas.viewportY, 176, 208);
                                        if (obj.deltaX < 0) {
                                            int minX = (obj.deltaX * 3) / 4;
                                            int maxX = -minX;
                                            for (int col = minX; col < maxX; col += 4) {
                                                g1.setColor(255 - ((Math.abs(col) * 200) / 16), 0, 0);
                                                g1.fillRect(GameCanvas.viewportX + col + obj.centerX, obj.centerY + GameCanvas.viewportY, 4, (GameCanvas.viewportY + 208) - obj.centerY);
                                            }
                                        } else {
                                            g1.setColor(255, 0, 0);
                                            int xl = GameCanvas.viewportX + obj.centerX + (7 - obj.deltaX);
                                            g1.drawLine(xl, obj.centerY + GameCanvas.viewportY, xl, GameCanvas.viewportY + 208);
                                            int xr = GameCanvas.viewportX + obj.centerX + (obj.deltaX - 7);
                                            g1.drawLine(xr, obj.centerY + GameCanvas.viewportY, xr, GameCanvas.viewportY + 208);
                                        }
                                    }
                                    // A missing bitmap records its index in debugText. The draw
                                    // below then throws, the catch switches to gameState 3, and
                                    // that state prints debugText.
                                    Image img = GameCanvas.bitmaps[obj.bitmap];
                                    if (img == null) {
                                        GameCanvas.debugText = new StringBuffer().append("bitmap = ").append(obj.bitmap).toString();
                                    }
                                    // Objects are centred on (centerX, centerY) and are frameWidth
                                    // by frameHeight. The clip is trimmed so it starts at 0 and
                                    // ends by 176 across and 208 down.
                                    int bx = obj.centerX - (obj.frameWidth / 2);
                                    int by = obj.centerY - (obj.frameHeight / 2);
                                    int ch;
                                    int cy;
                                    if (by < 0) {
                                        ch = obj.frameHeight + by;
                                        cy = 0;
                                    } else if (by + obj.frameHeight > 208) {
                                        cy = by;
                                        ch = 208 - by;
                                    } else {
                                        cy = by;
                                        ch = obj.frameHeight;
                                    }
                                    int cw;
                                    int cx;
                                    if (bx < 0) {
                                        cw = obj.frameWidth + bx;
                                        cx = 0;
                                    } else if (bx + obj.frameWidth > 176) {
                                        cx = bx;
                                        cw = 176 - bx;
                                    } else {
                                        cx = bx;
                                        cw = obj.frameWidth;
                                    }
                                    g1.setClip(cx + GameCanvas.viewportX, cy + GameCanvas.viewportY, cw, ch);
                                    // frameX and frameY move the sheet so the wanted frame lies
                                    // under the clip. Bitmaps 2 and 14 go through drawActorSprite
                                    // instead, for strip frames and flips.
                                    if (obj.bitmap != 2 && obj.bitmap != 14) {
                                        g1.drawImage(img, (GameCanvas.viewportX + bx) - obj.frameX, (by - obj.frameY) + GameCanvas.viewportY, 0);
                                    } else {
                                        drawActorSprite(g1, obj, img, bx, by);
                                    }
                                }
                                shown++;
                            }
                        }
                        // On stage 8, from stageProgress 55, a piece of backgroundImage is drawn
                        // at x 35 at the top of the screen between layers 5 and 6. Layers 6 to 8
                        // still draw over it.
                        if (GameCanvas.stage == 8 && GameCanvas.stageProgress >= 55 && layer == 5) {
                            GameCanvas.drawImage(g1, GameCanvas.backgroundImage, GameCanvas.viewportX + 35, GameCanvas.viewportY, 35, 0, 90, 36);
                        }
                    }
                } catch (Exception e) {
                    GameCanvas.gameState = 3;
                }
                // Debug overlay: writes each visible object's timer on both sides of it, using the
                // same layer and slot walk as the drawing above.
                if (GameCanvas.debugDraw) {
                    g1.setClip(0, 0, 120, 160);
                    for (int layer = 0; layer < 9; layer++) {
                        int shown = 0;
                        for (int slot = 0; slot < GameCanvas.sprites[layer].length && shown < GameCanvas.slotCounts[layer]; slot++) {
                            if (GameCanvas.sprites[layer][slot] != null) {
                                GameObject obj = GameCanvas.sprites[layer][slot];
                                if (obj.bitmap != -1 && obj.timer != -1) {
                                    g1.setColor(0, 0, 0);
                                    g1.drawString(new StringBuffer().append("").append(obj.timer).toString(), ((GameCanvas.viewportX + obj.centerX) - (obj.frameWidth / 2)) - 16, obj.centerY + GameCanvas.viewportY, 0);
                                    g1.drawString(new StringBuffer().append("").append(obj.timer).toString(), (GameCanvas.viewportX + obj.centerX) + (obj.frameWidth / 2), obj.centerY + GameCanvas.viewportY, 0);
                                }
                            }
                        }
                    }
                }
                // The charge bar shows when flashTimer is 2 or at least 4. Values 1 and 3 skip it,
                // so a short charge flickers.
                if (GameCanvas.flashTimer > 0 && GameCanvas.flashTimer < 4 && GameCanvas.flashTimer % 2 == 0 || GameCanvas.flashTimer >= 4) {
                    int charge = GameCanvas.clamp(GameCanvas.flashTimer, 0, 18);
                    g1.setClip(GameCanvas.viewportX, GameCanvas.viewportY, 176, 208);
                    g1.setColor(0, 0, 0);
                    g1.fillRect(GameCanvas.viewportX + 3, GameCanvas.viewportY + 208 - 10, 20, 5);
                    g1.setColor(0, 0, 0);
                    // The bar grows one pixel per tick up to 18. It is drawn in 2-pixel segments
                    // fading from yellow toward red.
                    for (int seg = 0; seg < charge; seg += 2) {
                        g1.setColor(255, 255 - 255 * seg / 18, 0);
                        g1.fillRect(GameCanvas.viewportX + 4 + seg, GameCanvas.viewportY + 208 - 9, 2, 3);
                    }
                }
                // A firing flash draws a vertical beam from the top of the screen to 16 pixels
                // above the player, one column per offset from -beamWidth / 2 to +beamWidth / 2.
                // Colour runs from white at the centre to (0, 169, 255) at the edges, and
                // shadeTable shortens the outer columns. fireFlash then falls by 4 per frame and
                // stops at 0.
                if (GameCanvas.fireFlash > 0) {
                    g1.setClip(GameCanvas.viewportX, GameCanvas.viewportY, 176, 208);
                    if (GameCanvas.player.centerY > 16) {
                        int w = GameCanvas.beamWidth / 2;
                        for (int col = -w; col <= w; col++) {
                            int idx = col + 9;
                            int dxA = Math.abs(col);
                            g1.setColor(255 - ((dxA * 255) / w), 86 + (169 - ((dxA * 86) / w)), 255);
                            g1.fillRect(GameCanvas.viewportX + GameCanvas.player.centerX + col, GameCanvas.viewportY, 1, (GameCanvas.player.centerY - 16) - shadeTable[idx]);
                        }
                    }
                    GameCanvas.fireFlash -= 4;
                    if (GameCanvas.fireFlash < 0) {
                        GameCanvas.fireFlash = 0;
                    }
                } else if (GameCanvas.flashTimer > 0) {
                    int size = 18;
                    int h = 18;
                    int ly = GameCanvas.player.centerY - GameCanvas.player.frameHeight;
                    if (ly < 0) {
                        h += ly;
                        ly = 0;
                    }
                    GameCanvas.drawFrame(g1, 24, (GameCanvas.viewportX + GameCanvas.player.centerX) - (size / 2), ly + GameCanvas.viewportY, (3 - (GameCanvas.flashTimer % 4)) * size, 0, size, h);
                }
                if (GameCanvas.debugDraw) {
                    g1.setColor(255, 0, 0);
                    g1.setClip(0, 0, 176, 208);
                    g1.drawString(new StringBuffer().append("").append(GameCanvas.gameTicks).toString(), 20, 50, 0);
                    g1.drawString(new StringBuffer().append("").append(debugStep).toString(), 20, 65, 0);
                }
                if (GameCanvas.dialogueShown) {
                    g1.setClip(GameCanvas.viewportX, GameCanvas.viewportY, 176, 208);
                    // Dialogue shows two lines per page. rows is the page count (5 lines give 3),
                    // and scrollStep splits dialogueDelay evenly among the pages. dialogueTimer
                    // grows by scrollSpeed every frame. Whenever it is positive after a page is
                    // drawn, the index moves on by 2 and scrollStep is subtracted.
                    int rows = (dialogueLines[GameCanvas.stage].length + 1) >> 1;
                    int scrollStep = GameCanvas.dialogueDelay / rows;
                    if (GameCanvas.dialogueIndex < dialogueLines[GameCanvas.stage].length) {
                        g1.setColor(0, 0, 0);
                        g1.fillRect(0, 40, GameCanvas.dialogBoxImage.getWidth(), GameCanvas.dialogBoxImage.getHeight());
                        GameCanvas.drawFrame(g1, 46, 5, 45, 0, 0, 25, 18);
                        GameCanvas.drawText(g1, dialogueLines[GameCanvas.stage][GameCanvas.dialogueIndex], 35, 40);
                        if (GameCanvas.dialogueIndex + 1 < dialogueLines[GameCanvas.stage].length) {
                            GameCanvas.drawText(g1, dialogueLines[GameCanvas.stage][GameCanvas.dialogueIndex + 1], 35, 56);
                        }
                        if (GameCanvas.dialogueTimer > 0) {
                            GameCanvas.dialogueIndex += 2;
                            GameCanvas.dialogueTimer -= scrollStep;
                        }
                    }
                    GameCanvas.dialogueTimer += GameCanvas.scrollSpeed;
                }
                if (GameCanvas.hudShown) {
                    // Stage banner: a title piece, then three 18-pixel frames 27 pixels apart. The
                    // middle frame's source x is (stage + 2) × 18, so stage 0 uses 36.
                    int hudX = 52;
                    int hudStripY = GameCanvas.viewportY + 104;
                    GameCanvas.drawFrame(g1, 59, GameCanvas.viewportX + hudX, hudStripY - 24, 309, 0, 72, 18);
                    GameCanvas.drawFrame(g1, 59, GameCanvas.viewportX + hudX, hudStripY, 0, 0, 18, 18);
                    int hudX2 = hudX + 27;
                    GameCanvas.drawFrame(g1, 59, GameCanvas.viewportX + hudX2, hudStripY, (GameCanvas.stage + 2) * 18, 0, 18, 18);
                    GameCanvas.drawFrame(g1, 59, GameCanvas.viewportX + hudX2 + 27, hudStripY, 18, 0, 18, 18);
                }
                // The score is always shown as five digits. 1234 becomes "01234", and larger
                // totals keep only their low five digits.
                GameCanvas.displayedScore = GameCanvas.totalScore;
                String scoreText = "";
                int remaining = GameCanvas.totalScore;
                for (int digit = 0; digit < 5; digit++) {
                    scoreText = new StringBuffer().append(remaining % 10).append(scoreText).toString();
                    remaining /= 10;
                }
                GameCanvas.drawNumber(g1, scoreText, 28, 9, 0);
                // Lives and bombs show at most four icons each, placed right to left from x 155.
                int lifeCount = GameCanvas.lives;
                if (GameCanvas.lives > 4) {
                    lifeCount = 4;
                }
                for (int life = 0; life < lifeCount; life++) {
                    GameCanvas.drawFrame(g1, 44, 155 - (life * 16), 3, 0, 0, 16, 16);
                }
                int bombCount = GameCanvas.bombs;
                if (GameCanvas.bombs > 4) {
                    bombCount = 4;
                }
                for (int bomb = 0; bomb < bombCount; bomb++) {
                    GameCanvas.drawFrame(g1, 45, 155 - (bomb * 10), 192, 0, 0, 9, 14);
                }
                // A pause request of 2 becomes 1 after this frame, and 1 switches to pause state
                // 6. Both frames were drawn into bufferImage, which state 6 shows behind the menu.
                if (GameCanvas.pauseRequest == 1) {
                    GameCanvas.gameState = 6;
                    GameCanvas.pauseRequest = 0;
                    break;
                }
                if (GameCanvas.pauseRequest == 2) {
                    GameCanvas.pauseRequest = 1;
                }
                break;
            }
            case 3:
                // Error screen: a white background with the two debug strings.
                g1.setClip(0, 0, 176, 208);
                g1.setColor(255, 255, 255);
                g1.fillRect(0, 0, 176, 208);
                g1.setColor(0, 0, 0);
                if (GameCanvas.debugText != null) {
                    g1.drawString(GameCanvas.debugText, 0, GameCanvas.viewportY, 0);
                }
                if (GameCanvas.debugText2 != null) {
                    g1.drawString(GameCanvas.debugText2, 0, GameCanvas.viewportY + 20, 0);
                }
                break;
            case 5:
                switch (GameCanvas.menuState) {
                    case 0: {
                        // Title menu. The two side arrows move 0 to 5 pixels outward as demoBlink
                        // counts from 0 to 10. For 4 frames after a left or right move, bitmap 16
                        // replaces the item label, whose source x and width come from the switch
                        // below.
                        int menuY = 150;
                        int offsetR = 43;
                        GameCanvas.drawFrame(g1, 36, 0, 0, 0, 0, 176, 208);
                        if (demoImage == null) {
                            try {
                                demoImage = Image.createImage("/demo.png");
                            } catch (Exception e) {
                            }
                        }
                        GameCanvas.drawImage(g1, demoImage, 0, 0, 0, 0, 43, 12);
                        GameCanvas.drawFrame(g1, 13, offsetR - (GameCanvas.demoBlink / 2), menuY, 0, 0, 7, 11);
                        GameCanvas.drawFrame(g1, 13, (176 - offsetR) - 7 + (GameCanvas.demoBlink / 2), menuY, 7, 0, 7, 11);
                        GameCanvas.demoBlink++;
                        if (GameCanvas.demoBlink > 10) {
                            GameCanvas.demoBlink = 0;
                        }
                        if (GameCanvas.menuDelay > 0) {
                            GameCanvas.drawFrame(g1, 16, 63, menuY, 0, 0, 50, 12);
                            GameCanvas.menuDelay--;
                        } else {
                            int ow = 0;
                            int ox = 0;
                            switch (GameCanvas.menuIndex) {
                                case 0:
                                    ox = 308;
                                    ow = 28;
                                    break;
                                case 1:
                                    ox = 28;
                                    ow = 28;
                                    break;
                                case 2:
                                    ox = 434;
                                    ow = 28;
                                    break;
                                case 3:
                                    ox = 336;
                                    ow = 42;
                                    break;
                                case 4:
                                    ox = 378;
                                    ow = 28;
                                    break;
                                case 5:
                                    ox = 112;
                                    ow = 28;
                                    break;
                                default:
                                    break;
                            }
                            GameCanvas.drawFrame(g1, 42, 176 - ow >> 1, menuY, ox, 0, ow, 14);
                        }
                        // Keys are ignored while transitionTicks is positive. It counts down on
                        // every title frame.
                        if (transitionTicks <= 0) {
                            if ((GameCanvas.keys & GameCanvas.BIT_RIGHT) != 0L || (GameCanvas.keys & 0x2000L) != 0L) {
                                GameCanvas.menuIndex++;
                                GameCanvas.menuDelay = 4;
                                if (GameCanvas.menuIndex == GameCanvas.menuCount) {
                                    GameCanvas.menuIndex = 0;
                                }
                            } else if ((GameCanvas.keys & GameCanvas.BIT_LEFT) != 0L || (GameCanvas.keys & 0x800L) != 0L) {
                                GameCanvas.menuIndex--;
                                if (GameCanvas.menuIndex < 0) {
                                    GameCanvas.menuIndex = GameCanvas.menuCount - 1;
                                }
                                GameCanvas.menuDelay = 4;
                            } else if (GameCanvas.keys != 0L) {
                                // A select key jumps to menuTargets for the item and prepares that
                                // state. State 1 starts with menuIndex 1, the score table gets no
                                // highlight, options take working copies of the settings, -1 sets
                                // gameState 2, and credits restart their timer.
                                GameCanvas.menuState = GameCanvas.menuTargets[GameCanvas.menuIndex];
                                GameCanvas.menuDelay = 0;
                                GameCanvas.menuIndex = 0;
                                if (GameCanvas.menuState == 1) {
                                    GameCanvas.menuIndex = 1;
                                } else if (GameCanvas.menuState == 4) {
                                    slideTimer = 0;
                                    highlightIndex = -1;
                                } else if (GameCanvas.menuState == 2) {
                                    optionsTicks = 0;
                                    hardMode = GameCanvas.hardModeSetting;
                                    musicOn = GameCanvas.soundSetting;
                                    menuCursor = 0;
                                } else if (GameCanvas.menuState == -1) {
                                    GameCanvas.gameState = 2;
                                } else if (GameCanvas.menuState == 3) {
                                    creditsTimer = 0;
                                }
                            }
                        }
                        transitionTicks--;
                        break;
                    }
                    case 1:
                        // New game: counts the retry, resets lives to 3, bombs to 1, and clears
                        // score, medals, rating and stage, then passes to state 5 with a reload
                        // requested.
                        GameCanvas.retries++;
                        GameCanvas.currentRankValue = 0;
                        GameCanvas.menuState = 5;
                        GameCanvas.needsReload = true;
                        GameCanvas.levelInit = true;
                        GameCanvas.lives = 3;
                        GameCanvas.bombs = 1;
                        GameCanvas.rating = 0;
                        GameCanvas.medals = 0;
                        GameCanvas.stageTimer = 0;
                        GameCanvas.totalScore = 0;
                        GameCanvas.loadProgress = 0;
                        GameCanvas.stage = 0;
                        System.gc();
                        break;
                    case 2: {
                        if (blinkTimer > 0) {
                            blinkTimer--;
                        }
                        // A blanked frame skips everything else in this state for that frame, key
                        // handling included.
                        if (blinkTimer % 2 == 1) {
                            g1.setColor(0, 0, 0);
                            g1.setClip(0, 0, 176, 208);
                            g1.fillRect(0, 0, 176, 208);
                            break;
                        }
                        // The key-sequence tracker is reset on the first options frame. The
                        // sequence advances when the key for the current step is in keys, and more
                        // than 1000 ms since the last match starts it over. The fourth match flips
                        // helpShownFlag and starts a 10-frame blink.
                        if (optionsTicks == 0) {
                            comboCounter = 0;
                            keyHoldStart = 0L;
                            blinkTimer = 0;
                        }
                        if ((GameCanvas.keys & keyMasks[comboCounter]) != 0L) {
                            comboCounter++;
                            keyHoldStart = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - keyHoldStart > 1000L) {
                            comboCounter = 0;
                        }
                        if (comboCounter == 4) {
                            GameCanvas.helpShownFlag = !GameCanvas.helpShownFlag;
                            comboCounter = 0;
                            blinkTimer = 10;
                        }
                        // The static screen is drawn into bufferImage on the first frame, and
                        // again only when the cursor moves. Each frame copies it and adds the
                        // music notes and the bitmap 6 picture.
                        if (optionsTicks == 0) {
                            drawOptionsMenu(bufferImage.getGraphics());
                        }
                        GameCanvas.drawImage(g1, bufferImage, 0, 0, 0, 0, 176, 208);
                        if (musicOn) {
                            for (int noteY = 12; noteY < 44; noteY += 16) {
                                GameCanvas.drawFrame(g1, 22, 127, noteY + (15 - (noteScroll % 16)), 0, 0, 5, 12);
                                GameCanvas.drawFrame(g1, 22, 132, noteY + (15 - (noteScroll % 16)), 0, 0, 5, 12);
                            }
                            noteScroll += 6;
                        }
                        GameCanvas.drawFrame(g1, 6, 108, 60, 0, 0, 48, 32);
                        int old = menuCursor;
                        // 10252 combines the 2052 and 8200 masks that move the name-entry cursor
                        // left and right. Either one flips the cursor within its pair (0↔1, 2↔3,
                        // 4↔5).
                        if ((GameCanvas.keys & 10252) != 0L) {
                            menuCursor ^= 1;
                        } else if ((GameCanvas.keys & 513) != 0L) {
                            if (menuCursor < 4) {
                                if (menuCursor < 2) {
                                    if (hardMode) {
                                        menuCursor = 3;
                                    } else {
                                        menuCursor = 2;
                                    }
                                } else if (musicOn) {
                                    menuCursor = 4;
                                } else {
                                    menuCursor = 5;
                                }
                            }
                        } else if ((GameCanvas.keys & 32770) != 0L) {
                            if (menuCursor > 1) {
                                if (menuCursor > 3) {
                                    if (hardMode) {
                                        menuCursor = 3;
                                    } else {
                                        menuCursor = 2;
                                    }
                                } else {
                                    menuCursor -= 2;
                                }
                            }
                        } else if (GameCanvas.keys != 0L) {
                            switch (menuCursor) {
                                case 0:
                                    GameCanvas.menuState = 0;
                                    transitionTicks = 1;
                                    GameCanvas.menuIndex = 0;
                                    GameCanvas.soundSetting = musicOn;
                                    GameCanvas.hardModeSetting = hardMode;
                                    saveScores();
                                    break;
                                case 1:
                                    GameCanvas.menuState = 0;
                                    GameCanvas.menuIndex = 0;
                                    transitionTicks = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Moving onto a setting value selects it, so each working copy follows the
                        // cursor.
                        switch (menuCursor) {
                            case 2:
                                hardMode = false;
                                break;
                            case 3:
                                hardMode = true;
                                break;
                            case 4:
                                musicOn = true;
                                break;
                            case 5:
                                musicOn = false;
                                break;
                            default:
                                break;
                        }
                        if (old != menuCursor) {
                            drawOptionsMenu(bufferImage.getGraphics());
                        }
                        optionsTicks++;
                        break;
                    }
                    case 3: {
                        if (creditsTimer == 0) {
                            drawBackground(bufferImage.getGraphics());
                        }
                        GameCanvas.drawImage(g1, bufferImage, 0, 0, 0, 0, 176, 208);
                        int idx = creditsTimer / 12 - 15;
                        for (int row = 0; row < 15; row++) {
                            if (idx >= 0) {
                                idx %= creditLines.length;
                                GameCanvas.drawText(g1, creditLines[idx], 176 - stringWidth(creditLines[idx]) >> 1, 12 + row * 12 + (11 - creditsTimer % 12));
                            }
                            idx++;
                        }
                        // Any key returns to the title with a 3-tick key block.
                        if (GameCanvas.keys != 0L) {
                            GameCanvas.menuIndex = 0;
                            GameCanvas.menuState = 0;
                            transitionTicks = 3;
                        }
                        creditsTimer++;
                        break;
                    }
                    case 4: {
                        // The title slides up 2 pixels per frame from y 176 and stops at 16 after
                        // 80 frames. Up to eight rows follow, 20 pixels apart, while they stay
                        // above y 188. Each row shows the name, "lv" plus the stage, and the score
                        // padded to five digits.
                        if (slideTimer == 0) {
                            drawBackground(bufferImage.getGraphics());
                        }
                        GameCanvas.drawImage(g1, bufferImage, 0, 0, 0, 0, 176, 208);
                        int innerTop = 16 + (160 - (slideTimer * 2));
                        if (innerTop < 16) {
                            innerTop = 16;
                        }
                        GameCanvas.drawFrame(g1, 59, 61, innerTop, 417, 0, 54, 18);
                        innerTop += 22;
                        int hsIdx = 0;
                        for (; hsIdx < 8 && innerTop < 188; innerTop += 20, hsIdx++) {
                            int itemX = 14;
                            String scoreStr = "";
                            int rest = GameCanvas.highScores[hsIdx];
                            for (int digit = 0; digit < 5; digit++) {
                                scoreStr = new StringBuffer().append(rest % 10).append(scoreStr).toString();
                                rest /= 10;
                            }
                            // The new entry's row is hidden on odd frames so it blinks. A
                            // highlightIndex of -1 matches no row.
                            if ((hsIdx == highlightIndex && slideTimer % 2 == 0) || hsIdx != highlightIndex) {
                                String stageStr = new StringBuffer().append("lv").append(GameCanvas.entryStages[hsIdx]).toString();
                                GameCanvas.drawNumber(g1, new StringBuffer().append("").append(GameCanvas.highScoreNames[hsIdx]).toString(), itemX, innerTop, 1);
                                itemX += 50;
                                GameCanvas.drawNumber(g1, stageStr, itemX, innerTop, 1);
                                itemX += 50;
                                GameCanvas.drawNumber(g1, scoreStr, itemX, innerTop, 1);
                            }
                        }
                        slideTimer++;
                        if (GameCanvas.keys != 0L) {
                            GameCanvas.menuState = 0;
                            transitionTicks = 3;
                            GameCanvas.menuIndex = 0;
                        }
                        break;
                    }
                    case 5:
                        // Menu state 5 starts play unless nextStagePending is set.
                        if (!GameCanvas.nextStagePending) {
                            GameCanvas.gameState = 1;
                        }
                        break;
                    case 6:
                        // Passes straight to the summary screen, counting visits in summaryCount.
                        GameCanvas.menuState = 7;
                        summaryCount++;
                        break;
                    case 7: {
                        // Mission summary: a title, a greeting and one right-aligned value per
                        // line, 14 pixels apart, starting at y 16.
                        drawBackground(g1);
                        int lineGap = 16;
                        int lineH = 14;
                        int iconStep = 12;
                        int iconSize = 18;
                        int iconGap = 16;
                        GameCanvas.drawText(g1, "任务完成", (176 - stringWidth("任务完成")) / 2, lineGap);
                        int y1 = lineGap + lineH;
                        GameCanvas.drawText(g1, "恭喜", (176 - stringWidth("恭喜")) / 2, y1);
                        int y2 = y1 + lineH * 2;
                        GameCanvas.drawText(g1, "* 击落数:", iconGap, y2);
                        String killsText = new StringBuffer().append("").append(GameCanvas.kills).toString();
                        GameCanvas.drawText(g1, killsText, 176 - iconGap - stringWidth(killsText), y2);
                        int y3 = y2 + lineH;
                        // The kill-rate line appears only when enemiesSpawned is positive. 37
                        // kills of 50 spawned shows 74%.
                        if (GameCanvas.enemiesSpawned > 0) {
                            GameCanvas.drawText(g1, "* 杀伤率:", iconGap, y3);
                            String rate = GameCanvas.enemiesSpawned == 0 ? "0%" : new StringBuffer().append(GameCanvas.kills * 100 / GameCanvas.enemiesSpawned).append("%").toString();
                            GameCanvas.drawText(g1, rate, 176 - iconGap - stringWidth(rate), y3);
                            y3 += lineH;
                        }
                        GameCanvas.drawText(g1, "* 总分数:", iconGap, y3);
                        String scoreText = new StringBuffer().append("").append(GameCanvas.totalScore).toString();
                        GameCanvas.drawText(g1, scoreText, 176 - iconGap - stringWidth(scoreText), y3);
                        int y4 = y3 + lineH;
                        GameCanvas.drawText(g1, "* 评  价:", iconGap, y4);
                        // rating maps to five ranks with thresholds at 50, 100, 150 and 200. A
                        // rating of 120 picks rankNames[2].
                        int rankIdx = GameCanvas.rating < 50 ? 0 : GameCanvas.rating < 100 ? 1 : GameCanvas.rating < 150 ? 2 : GameCanvas.rating < 200 ? 3 : 4;
                        String ratingStr = GameConfig.rankNames[rankIdx];
                        GameCanvas.drawText(g1, ratingStr, 176 - iconGap - stringWidth(ratingStr), y4);
                        int y5 = y4 + lineH;
                        GameCanvas.drawText(g1, "* 奖  章:", iconGap, y5);
                        String medalsText = new StringBuffer().append("").append(GameCanvas.medals).toString();
                        GameCanvas.drawText(g1, medalsText, 176 - iconGap - stringWidth(medalsText), y5);
                        // Medals are drawn as icons, 12 per row since (176 - 32) / 12 is 12, and
                        // at most four rows (48 icons), 17 pixels apart. A full row spans 11 × 12
                        // + 18 = 150 pixels, so it starts at x 13.
                        int iconTop = y5 + (lineH + lineH / 6);
                        int iconCount = (176 - iconGap * 2) / iconStep;
                        int count = GameCanvas.medals;
                        if (count > iconCount * 4) {
                            count = iconCount * 4;
                        }
                        int startX = (176 - ((iconCount - 1) * iconStep + iconSize)) / 2;
                        for (int icon = 0; icon < count; icon++) {
                            GameCanvas.drawFrame(g1, 17, startX + icon % iconCount * iconStep, iconTop + icon / iconCount * 17, 8 * iconSize, 0, iconSize, iconSize);
                        }
                        // A key leads to the ending from stage 2 onward. Earlier stages load the
                        // next stage through state 5 with nextStagePending set.
                        if (GameCanvas.keys != 0L) {
                            if (GameCanvas.stage >= 2) {
                                GameCanvas.menuState = 9;
                                pageScroll = 0;
                                endingLine = 0;
                                endScrollY = 0;
                            } else {
                                GameCanvas.menuState = 5;
                                GameCanvas.needsReload = true;
                                GameCanvas.loadProgress = 0;
                                GameCanvas.levelInit = true;
                                GameCanvas.nextStagePending = true;
                                System.gc();
                            }
                        }
                        break;
                    }
                    case 8: {
                        int top = 16;
                        int lineH = 15;
                        // Name entry for a new high score. The rank shown is highlightIndex + 1,
                        // centred with digitWidth: rank 3 is 7 pixels wide and starts at x 84.
                        int inputY = lineH * 8 + top + 20;
                        drawBackground(g1);
                        GameCanvas.drawFrame(g1, 59, 49, top, 417, 0, 54, 18);
                        int y5 = top + 3 * lineH;
                        GameCanvas.drawText(g1, "恭喜", (176 - stringWidth("恭喜")) / 2, y5);
                        int y6 = y5 + lineH;
                        GameCanvas.drawText(g1, "您的得分在名人榜第", (176 - stringWidth("您的得分在名人榜第")) / 2, y6);
                        int y7 = y6 + lineH;
                        String rankStr = new StringBuffer().append("").append(highlightIndex + 1).toString();
                        GameCanvas.drawNumber(g1, rankStr, (176 - digitWidth(rankStr)) / 2, y7, 1);
                        int y8 = y7 + lineH;
                        GameCanvas.drawText(g1, "位 !", (176 - stringWidth("位 !")) / 2, y8);
                        GameCanvas.drawText(g1, "名字缩写:", (176 - stringWidth("名字缩写:")) / 2, inputY - 12);
                        int curX = 60;
                        GameCanvas.drawNumber(g1, "* ", curX, inputY, 1);
                        GameCanvas.drawNumber(g1, " ", curX + 8, inputY, 1);
                        curX += 16;
                        String str = new String(playerName, 0, playerName.length);
                        for (int letter = 0; letter < 3; letter++) {
                            // The letter under the cursor blinks, shown for 4 frames of every 8.
                            if (letter != nameCursor || slideTimer % 8 < 4) {
                                GameCanvas.drawNumber(g1, str.substring(letter, letter + 1), curX, inputY, 1);
                            }
                            curX += 8;
                        }
                        GameCanvas.drawNumber(g1, " ", curX, inputY, 1);
                        GameCanvas.drawNumber(g1, "*", curX + 8, inputY, 1);
                        // 2052 and 8200 move the cursor within 0–2. 513 and 32770 step the letter
                        // forward and back, wrapping between 'Z' and 'A'.
                        if ((GameCanvas.keys & 2052) != 0L) {
                            if (nameCursor > 0) {
                                nameCursor--;
                            }
                        } else if ((GameCanvas.keys & 8200) != 0L && nameCursor < 2) {
                            nameCursor++;
                        } else if ((GameCanvas.keys & 513) != 0L) {
                            if (playerName[nameCursor] == 'Z') {
                                playerName[nameCursor] = 'A';
                            } else {
                                playerName[nameCursor] = (char) (playerName[nameCursor] + 1);
                            }
                        } else if ((GameCanvas.keys & 32770) != 0L) {
                            if (playerName[nameCursor] == 'A') {
                                playerName[nameCursor] = 'Z';
                            } else {
                                playerName[nameCursor] = (char) (playerName[nameCursor] - 1);
                            }
                        } else if (GameCanvas.keys != 0L) {
                            // Any other key confirms the letter. After the third letter the table
                            // is saved and the score table is shown with the new row blinking.
                            // slideTimer is set to -1, so the increment below starts the table at
                            // 0.
                            nameCursor++;
                            if (nameCursor == 3) {
                                saveScores();
                                GameCanvas.menuState = 4;
                                slideTimer = -1;
                            }
                        }
                        // The name is written to the table every frame, so the record saved above
                        // already holds the letters entered on earlier frames.
                        GameCanvas.highScoreNames[highlightIndex] = new String(playerName);
                        slideTimer++;
                        break;
                    }
                    case 9:
                        // Ending: over a black screen, two 32×32 frames from bitmap 2 move in at 2
                        // pixels per frame, one down from y -32 and one up from 208.
                        if (pageScroll >= 0) {
                            g1.setColor(0, 0, 0);
                            g1.setClip(0, 0, 176, 208);
                            g1.fillRect(0, 0, 176, 208);
                            GameCanvas.drawFrame(g1, 2, 20, (endScrollY * 2) - 32, 128, 0, 32, 32);
                            GameCanvas.drawFrame(g1, 2, 124, 208 - (endScrollY * 2), 0, 0, 32, 32);
                            endScrollY++;
                            // endingLine is the first visible line, and pageScroll is the
                            // pixel offset within 12-pixel rows.
                            int lineIdx = endingLine;
                            int lineY = -(pageScroll % 12);
                            while (lineY < 208 && lineIdx < endingLines.length) {
                                GameCanvas.drawText(g1, endingLines[lineIdx], (176 - stringWidth(endingLines[lineIdx])) / 2, lineY);
                                lineIdx++;
                                lineY += 12;
                            }
                            // Once the last line has been drawn on screen, scrolling stops:
                            // pageScroll becomes -1 and the 5000 ms wait starts.
                            if (lineIdx == endingLines.length) {
                                pageScroll = -1;
                                startTimeMs = System.currentTimeMillis();
                            } else {
                                pageScroll++;
                                if (pageScroll % 12 == 0) {
                                    endingLine++;
                                }
                            }
                        }
                        // A key leaves once 10 pixels have scrolled or the text has stopped.
                        // Otherwise the ending leaves by itself 5 s after stopping. exitDelay
                        // 10000 makes state 7 go straight to the high-score check.
                        if ((GameCanvas.keys != 0L && (pageScroll > 10 || pageScroll == -1)) || (pageScroll == -1 && System.currentTimeMillis() - startTimeMs > 5000L)) {
                            GameCanvas.exitDelay = 10000;
                            GameCanvas.gameState = 7;
                            GameCanvas.stage = 4;
                        }
                        break;
                    case 10:
                        drawHelp(g1);
                        // Up and down page the help text when there is a page in that direction.
                        // Any other key returns to the title.
                        if ((GameCanvas.keys & 513) != 0L) {
                            if (dialogBox.hasPrevious()) {
                                dialogBox.scrollUp();
                            }
                            break;
                        }
                        if ((GameCanvas.keys & 32770) != 0L) {
                            if (dialogBox.hasNext()) {
                                dialogBox.scrollDown();
                            }
                            break;
                        }
                        if (GameCanvas.keys != 0L) {
                            GameCanvas.menuIndex = 0;
                            GameCanvas.menuState = 0;
                            transitionTicks = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Pause: the frozen frame from bufferImage under the pause menu, which also
                // handles the keys.
                GameCanvas.drawImage(g1, bufferImage, 0, 0, 0, 0, 176, 208);
                drawPauseMenu(g1);
                break;
            case 7:
                // After 60 frames, or on a key after 30, the final score is checked against the
                // table.
                if (GameCanvas.exitDelay > 60 || (GameCanvas.keys != 0L && GameCanvas.exitDelay > 30)) {
                    levelEnded = true;
                    int newScore = GameCanvas.totalScore;
                    GameCanvas.gameState = 5;
                    int rank = 0;
                    // rank is the first slot whose score is below the new one, so a tie ranks
                    // under the existing entry. With scores 900, 800, ... a score of 850 gets rank
                    // 1. A score no higher than the eighth gives rank 8 and no entry.
                    while (rank < 8 && newScore <= GameCanvas.highScores[rank]) {
                        rank++;
                    }
                    if (rank < 8) {
                        GameCanvas.menuState = 8;
                        highlightIndex = rank;
                        // Slots rank to 6 move down one place, so the eighth entry is dropped. The
                        // name in the new slot is the one just shifted down, and it only seeds
                        // playerName as the starting initials.
                        for (int sv = 6; sv >= rank; sv--) {
                            GameCanvas.highScoreNames[sv + 1] = GameCanvas.highScoreNames[sv];
                            GameCanvas.entryStages[sv + 1] = GameCanvas.entryStages[sv];
                            GameCanvas.rankValues[sv + 1] = GameCanvas.rankValues[sv];
                            GameCanvas.highScores[sv + 1] = GameCanvas.highScores[sv];
                        }
                        GameCanvas.highScoreNames[rank] = new String(GameCanvas.highScoreNames[rank]);
                        GameCanvas.rankValues[rank] = GameCanvas.currentRankValue;
                        GameCanvas.highScores[rank] = newScore;
                        GameCanvas.entryStages[rank] = GameCanvas.stage;
                        nameCursor = 0;
                        playerName[0] = GameCanvas.highScoreNames[rank].charAt(0);
                        playerName[1] = GameCanvas.highScoreNames[rank].charAt(1);
                        playerName[2] = GameCanvas.highScoreNames[rank].charAt(2);
                    } else {
                        highlightIndex = -1;
                        GameCanvas.menuState = 4;
                    }
                    // slideTimer restarts for either the name-entry blink or the score-table
                    // slide.
                    slideTimer = 0;
                } else {
                    // A white band opens from the middle, growing 2 pixels up and 2 down per
                    // frame. It is no longer drawn once halfHeight passes 104, after exitDelay 52.
                    int halfHeight = GameCanvas.exitDelay * 2;
                    int middleY = 104;
                    if (halfHeight <= middleY) {
                        g1.setColor(255, 255, 255);
                        g1.setClip(GameCanvas.viewportX, (middleY - halfHeight) + GameCanvas.viewportY, 176, halfHeight * 2);
                        g1.fillRect(GameCanvas.viewportX, (middleY - halfHeight) + GameCanvas.viewportY, 176, halfHeight * 2);
                        GameCanvas.drawFrame(g1, 59, 57, GameCanvas.viewportY + 88 - 6, 165, 0, 72, 18);
                    }
                }
                GameCanvas.exitDelay++;
                break;
            case 8:
                // The loading screen is drawn only once 2000 ms have passed since the last splash
                // frame.
                if (System.currentTimeMillis() - startTimeMs > 2000L) {
                    GameCanvas.drawFrame(g1, 36, 0, 0, 0, 0, 176, 208);
                    drawLoadingBar(g1);
                }
                debugStep = 200;
                break;
            default:
                break;
        }
        GameCanvas.painting = false;
    }

    /**
     * Per-frame update of one multi-part object. It moves down until centerY reaches 36, where it
     * is pinned, and every call first sets it inactive with bitmap 20. Variants cycle 0 → 1 → 2 →
     * 0, and any variant with health 0 or less goes to 9. children needs at least 18 entries.
     */
    public static void updateActor(GameObject obj) {
        // Moves down by scrollSpeed until centerY reaches 36, then stays pinned at 36.
        if (obj.centerY < 36) {
            obj.centerY += GameCanvas.scrollSpeed;
        } else {
            obj.centerY = 36;
        }
        // Every variant starts inactive with bitmap 20. Variants 2 and 9 switch it back on.
        obj.active = false;
        obj.bitmap = 20;
        switch (obj.variant) {
            case 0:
                if (obj.health > 0) {
                    // Variant 0 walks radius over children 0 to 15, one child per frame except
                    // when deltaX is a multiple of 4. Children with kind below 9 get deltaX -1,
                    // width 16 and count -1. After child 15, radius is -1, and the next frame
                    // enters variant 1 with radius 64.
                    if (obj.radius >= 0) {
                        if (obj.deltaX % 4 != 0) {
                            if (obj.children[obj.radius].kind < 9) {
                                obj.children[obj.radius].deltaX = -1;
                                obj.children[obj.radius].width = 16;
                                obj.children[obj.radius].count = -1;
                            }
                            obj.radius++;
                            if (obj.radius > 15) {
                                obj.radius = -1;
                            }
                        }
                        obj.deltaX--;
                        break;
                    }
                    obj.variant = 1;
                    obj.radius = 64;
                    break;
                }
                obj.stateTimer = 0;
                obj.variant = 9;
                break;
            case 1:
                if (obj.health > 0) {
                    // When children 0 and 1 both have kind above 8, variant 2 starts at once. The
                    // rest of this frame still runs, and the countdown below re-enters variant 2
                    // in the same way.
                    if (obj.children[0].kind > 8 && obj.children[1].kind > 8) {
                        obj.radius = 0;
                        obj.variant = 2;
                        obj.deltaX = obj.cycleLength;
                    }
                    if (obj.radius < 0) {
                        break;
                    }
                    // deltaX counts from cycleLength down to 0, and then children 16 and 17
                    // restart. In between they get width 32 and count -1 every third frame.
                    // radius, starting at 64, bounds the whole variant.
                    if (obj.deltaX <= 0) {
                        if (obj.children[16].kind < 9) {
                            obj.children[16].radius = 1;
                            obj.children[16].deltaX = 0;
                            obj.children[16].width = 32;
                            obj.children[16].count = -1;
                        }
                        if (obj.children[17].kind < 9) {
                            obj.children[17].radius = 1;
                            obj.children[17].deltaX = 0;
                            obj.children[17].width = 32;
                            obj.children[17].count = -1;
                        }
                        obj.deltaX = obj.cycleLength;
                    } else {
                        if (obj.children[16].kind < 9) {
                            obj.children[16].deltaX++;
                            if (obj.deltaX % 3 == 0) {
                                obj.children[16].width = 32;
                                obj.children[16].count = -1;
                            }
                        }
                        if (obj.children[17].kind < 9) {
                            obj.children[17].deltaX++;
                            if (obj.deltaX % 3 == 0) {
                                obj.children[17].width = 32;
                                obj.children[17].count = -1;
                            }
                        }
                        obj.deltaX--;
                    }
                    obj.radius--;
                    if (obj.radius <= 0) {
                        obj.radius = 0;
                        obj.variant = 2;
                        obj.deltaX = obj.cycleLength;
                    }
                    break;
                }
                obj.stateTimer = 0;
                obj.variant = 9;
                break;
            case 2:
                if (obj.health > 0) {
                    obj.active = true;
                    obj.beamState = 1;
                    obj.bitmap = 19;
                    // Variant 2 counts deltaX down from cycleLength. It then drops it 4 per
                    // frame to -cycleLength while testing the player.
                    if (obj.deltaX > 0) {
                        obj.stateTimer = 1;
                        obj.deltaX--;
                        break;
                    }
                    if (obj.deltaX > -obj.cycleLength) {
                        obj.deltaX -= 4;
                        obj.stateTimer = 1;
                        // The beam zone is below the object and within |deltaX| of x 80: at deltaX
                        // -20 that is 60 < x < 100. Any player in the zone gets dodgeSpeed, -8
                        // left of 80 and 8 otherwise. Its count rises only in variant 1, when not
                        // invincible and with count not negative.
                        if (GameCanvas.player.centerY > obj.centerY && GameCanvas.player.centerX > 80 + obj.deltaX && GameCanvas.player.centerX < 80 - obj.deltaX) {
                            if (GameCanvas.player.count >= 0 && GameCanvas.invincibleTimer <= 0 && GameCanvas.player.variant == 1) {
                                GameCanvas.player.count++;
                            }
                            if (GameCanvas.player.centerX < 80) {
                                GameCanvas.dodgeSpeed = -8;
                                break;
                            }
                            GameCanvas.dodgeSpeed = 8;
                        }
                        break;
                    }
                    // Once deltaX reaches -cycleLength, one more step takes it below, and the
                    // object returns to variant 0 with beamState 0. With cycleLength 20 that is 20
                    // frames of countdown, 5 frames of beam and one to finish.
                    obj.stateTimer = 0;
                    obj.deltaX--;
                    if (obj.deltaX < -obj.cycleLength) {
                        obj.beamState = 0;
                        obj.variant = 0;
                    }
                    break;
                }
                obj.active = false;
                obj.stateTimer = 0;
                obj.variant = 9;
                break;
            case 9:
                if (obj.health > 0) {
                    obj.active = true;
                    break;
                }
                // Bitmap -1 hides the object in paint. Each frame spawns a random explosion and
                // moves the player up 2. After 50 frames stateTimer passes 99 and explosionDone
                // is set.
                obj.bitmap = -1;
                obj.active = false;
                obj.stateTimer += 2;
                GameCanvas.spawnExplosion(GameCanvas.randomRange(0, 176), GameCanvas.randomRange(0, 208));
                GameCanvas.player.centerY -= 2;
                if (obj.stateTimer > 99) {
                    GameCanvas.player.variant = 2;
                    obj.explosionDone = true;
                    break;
                }
                GameCanvas.player.variant = 3;
                break;
            default:
                break;
        }
    }

    // Record layout per entry: 4-byte little-endian score, 3-char name, stage, rank value; then two setting flags
    public static void loadScores() {
        RecordStore rs = null;
        try {
            // Opens the store, creating it if needed. A record holds 8 entries of 9 bytes plus the
            // two flag bytes, 74 in all, and only record 1 is read.
            rs = RecordStore.openRecordStore("SibScores_", true);
            if (rs.getNumRecords() > 0) {
                int recordId = 1;
                debugStep = 0;
                byte[] data = rs.getRecord(recordId);
                int offset = 0;
                for (int i = 0; i < 8; i++) {
                    // Little-endian: the bytes 0x10, 0x27, 0, 0 give 10000.
                    GameCanvas.highScores[i] = (data[offset] & 255) | ((data[offset + 1] & 255) << 8) | ((data[offset + 2] & 255) << 16) | ((data[offset + 3] & 255) << 24);
                    offset += 4;
                    // Names are 3 bytes decoded with the platform default charset. The stage and
                    // rank value are unsigned bytes, 0 to 255.
                    GameCanvas.highScoreNames[i] = new String(data, offset, 3);
                    int offset2 = offset + 3;
                    GameCanvas.entryStages[i] = data[offset2] & 255;
                    offset2++;
                    GameCanvas.rankValues[i] = data[offset2] & 255;
                    offset = offset2 + 1;
                }
                GameCanvas.soundSetting = data[offset] == 1;
                GameCanvas.hardModeSetting = data[offset + 1] == 1;
            } else {
                // An empty store gets the default table and settings (sound on, hard mode off),
                // which are then written as its first record.
                for (int i = 0; i < 8; i++) {
                    GameCanvas.highScores[i] = GameCanvas.defaultScores[i];
                    GameCanvas.entryStages[i] = GameCanvas.defaultStages[i];
                    GameCanvas.highScoreNames[i] = GameCanvas.defaultNames[i];
                    GameCanvas.rankValues[i] = GameCanvas.defaultRanks[i];
                }
                GameCanvas.soundSetting = true;
                GameCanvas.hardModeSetting = false;
                byte[] b = new byte[74];
                int offset3 = 0;
                for (int i = 0; i < 8; i++) {
                    int v = GameCanvas.highScores[i];
                    b[offset3] = (byte) (v & 255);
                    b[offset3 + 1] = (byte) ((v >> 8) & 255);
                    b[offset3 + 2] = (byte) ((v >> 16) & 255);
                    b[offset3 + 3] = (byte) ((v >> 24) & 255);
                    int offset4 = offset3 + 4;
                    b[offset4] = (byte) GameCanvas.highScoreNames[i].charAt(0);
                    b[offset4 + 1] = (byte) GameCanvas.highScoreNames[i].charAt(1);
                    b[offset4 + 2] = (byte) GameCanvas.highScoreNames[i].charAt(2);
                    int offset5 = offset4 + 3;
                    b[offset5] = (byte) GameCanvas.entryStages[i];
                    b[offset5 + 1] = (byte) GameCanvas.rankValues[i];
                    offset3 = offset5 + 2;
                }
                if (GameCanvas.soundSetting) {
                    b[offset3] = 1;
                } else {
                    b[offset3] = 0;
                }
                int offset8 = offset3 + 1;
                if (GameCanvas.hardModeSetting) {
                    b[offset8] = 1;
                } else {
                    b[offset8] = 0;
                }
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure, a short record included, closes and deletes the store and falls back to
            // the default table in memory. The next load then starts from an empty store.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("SibScores_");
                } catch (Exception e2) {
                }
            }
            for (int i = 0; i < 8; i++) {
                GameCanvas.highScores[i] = GameCanvas.defaultScores[i];
                GameCanvas.entryStages[i] = GameCanvas.defaultStages[i];
                GameCanvas.highScoreNames[i] = GameCanvas.defaultNames[i];
                GameCanvas.rankValues[i] = GameCanvas.defaultRanks[i];
            }
        }
    }

    /**
     * Writes the same 74-byte layout, replacing record 1 or adding it to an empty store. Each name
     * character keeps only its low 8 bits. Failures are ignored, so the table stays in memory
     * unsaved; the store is closed all the same.
     */
    public static void saveScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SibScores_", true);
            byte[] b = new byte[74];
            int offset = 0;
            for (int i = 0; i < 8; i++) {
                int v = GameCanvas.highScores[i];
                b[offset] = (byte) (v & 255);
                b[offset + 1] = (byte) ((v >> 8) & 255);
                b[offset + 2] = (byte) ((v >> 16) & 255);
                b[offset + 3] = (byte) ((v >> 24) & 255);
                int offset2 = offset + 4;
                b[offset2] = (byte) GameCanvas.highScoreNames[i].charAt(0);
                b[offset2 + 1] = (byte) GameCanvas.highScoreNames[i].charAt(1);
                b[offset2 + 2] = (byte) GameCanvas.highScoreNames[i].charAt(2);
                int offset3 = offset2 + 3;
                b[offset3] = (byte) GameCanvas.entryStages[i];
                b[offset3 + 1] = (byte) GameCanvas.rankValues[i];
                offset = offset3 + 2;
            }
            if (GameCanvas.soundSetting) {
                b[offset] = 1;
            } else {
                b[offset] = 0;
            }
            int offset6 = offset + 1;
            if (GameCanvas.hardModeSetting) {
                b[offset6] = 1;
            } else {
                b[offset6] = 0;
            }
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }
}
