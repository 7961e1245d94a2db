/*
 * Runs a penguin ball-pushing game on a 176×208 full-screen canvas. run is the thread body: every
 * 50 ms it hands the last stored key to handleInput and asks for a repaint. paint composes each
 * frame through renderState into one persistent offscreen image whose graphics are shifted down 28
 * pixels, and renderState both draws and advances the game according to state; states 12 and 13
 * close and reopen a black wipe before switching to nextState. Stages 0 to 6 cycle: even stages
 * are best-of-three matches in which both sides throw balls across a field bounded by x 18..158
 * and y 32..112, and odd stages are bonus rounds. Ball, paddle, aimer and hole data live in static
 * int arrays shared by the physics helpers, which move each ball along a decelerating straight run
 * from a stored origin and rebase that origin on every bounce; the top five scores persist as five
 * ints in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A Nokia FullCanvas that is also the Runnable for its own loop: run only sleeps and dispatches,
 * while paint and handleInput, both synchronized on this canvas, do all drawing, state changes and
 * game logic.
 */
final class PenguinWarCanvas extends FullCanvas implements Runnable {

    /**
     * Kept for platformRequest from the promo page and for notifyDestroyed when Exit is chosen in
     * the main menu.
     */
    private MIDlet midlet;

    private int cycleCounter = 0;

    // Nokia扩展绘图接口，用于旋转和翻转图片
    DirectGraphics directGraphics;

    /**
     * 本局的帧计数
     */
    private int gameTicks = 0;

    /**
     * 游戏动画帧
     */
    private int animationFrame = 0;

    /**
     * 当前画面状态
     */
    private int state = -1;

    /**
     * 过场结束后进入的状态
     */
    private int nextState = -1;

    /**
     * 加时赛炸弹是否在场
     */
    private boolean bombFlying = false;

    /**
     * 炸弹爆炸
     */
    private boolean explodePending = false;

    /**
     * 炸弹倒计时
     */
    private int countdown = 0;

    /**
     * 过场黑幕的高度
     */
    private static int wipeOffset = 0;

    private static boolean spareFlag = false;
    /**
     * Set by keyPressed and cleared by run once handleInput has read lastKeyCode.
     */
    private static boolean keyPending = false;
    /**
     * While false, state 0 loads the next image on each frame.
     */
    private static boolean loadingDone = false;

    /**
     * Enables the moving aimer: drawAimer runs and applyAimerKick lets balls hit it. tickTimers
     * turns it on at tick 300 except in stage 6, initAimer turns it on at once for stage 5, and
     * drawAimer turns it off when aimer[4] drops below 0.
     */
    private static boolean aimerActive = false;
    /**
     * Set when launchBallWithSide fires a power shot; on even stages the next play frame is filled
     * white after the balls are drawn and before the paddles, which gives a one-frame flash.
     */
    private static boolean needsClear = false;

    /**
     * Added to gameTicks % 8 to choose one of the eight drawAimSprite poses; at its initial 0 the
     * pose cycles 0 to 7, one step per tick.
     */
    private int aimOffset = 0;

    /**
     * 菜单选中项
     */
    private static int menuSelection = 0;

    /**
     * 上一次被按下的键
     */
    private static int lastKeyCode = 0;

    private static int reserveCount = 0;
    private static int spareValue = 0;
    private static int loadProgress = 0;
    /**
     * Player throws since the last power shot, counted only on even stages. launchBallWithSide
     * fires a power shot once it exceeds 3 + roundIndex and then resets it, and drawHud's second
     * bar shows how far it has climbed.
     */
    private static int launchCount = 0;
    /**
     * Pixels added to the player's x each frame by drawPaddles; set to plus or minus
     * paddleData[0][2] by the left and right keys, and zeroed by the fire keys, the field edges
     * and the result screens.
     */
    private static int playerVelocity = 0;
    /**
     * Filled by countBallsPerSide: balls owned by the opponent's side ([9] == -1) and by the
     * player's side ([9] == 0).
     */
    private static int farSideCount = 0;
    private static int nearSideCount = 0;
    /**
     * Running total across all stages of a run; it goes into highScores when the opponent wins two
     * rounds, and is reset to 0 by the pause menu's restart and by handleInput in state 7.
     */
    private static int score = 0;
    /**
     * 最高分
     */
    private static int[] highScores = new int[5];
    /**
     * 0为玩家胜局数，1为对手胜局数
     */
    private static int[] roundWins = new int[2];
    /**
     * 当前关卡
     */
    private static int stage = 0;
    /**
     * Number of stages cleared in this run; it rises with stage but is not wrapped by startRound's
     * % 7. It shortens the opponent's stun (50 - 2*roundIndex) and raises the power-shot threshold
     * (3 + roundIndex).
     */
    private static int roundIndex = 0;
    /**
     * 场地中移动的目标物
     */
    private static int[] aimer = new int[6];
    /**
     * Set by drawAimer when a ball thrown by the player hits the aimer in its last form (aimer[4]
     * == 0); state 9 then draws the prize above the penguin and marks itemCollected for stages 0,
     * 2 and 4.
     */
    private static boolean shotScored = false;

    /**
     * 奖品
     */
    private static int[] itemCollected = new int[3];
    /**
     * 目标物移动方向
     */
    private static int aimStep = 1;
    /**
     * Base image indices of the opponent's three-frame walk (opponentFrameBase + 0..2) and
     * two-frame stunned animation (opponentAltFrameBase + 0..1); initPaddles picks them per stage.
     */
    private static int opponentFrameBase = 0;
    private static int opponentAltFrameBase = 0;
    /**
     * Position of the ball currently being stepped. The collision helpers read and move these, and
     * bounceOffRect and bounceOffWalls test them rather than ballData[k][7..8], so each substep
     * must set them before those calls.
     */
    private static int ballX;
    private static int ballY;
    /**
     * One row per ball, with row 8 used for the overtime bomb: [0],[1] origin of the current
     * straight run, [2] heading in degrees with y growing downward, [3] speed shifted left by 11,
     * [4] drag (-10 wherever it is set here), [5] kind (0 hidden, 1 ball, 2 bomb-style sprite),
     * [6] run length from the origin computed at launch, [7],[8] current position, [9] owner (0
     * resting on the player's side, -1 resting on the opponent's side, 1 thrown by the player, 2
     * thrown by the opponent).
     */
    private static int[][] ballData = new int[11][10];
    /**
     * Stage 3 holes, one row for each of eight holes: [0] mode (0 hidden, 1 peeking, 2 fully up, 4
     * just hit), [1] hit count, [2] frames left before drawOpponent rerolls the mode.
     */
    private static int[][] targetStates = new int[10][3];
    /**
     * Row 0 is the player, row 1 the opponent: [0] x, [1] baseline y (115 and 38), [2] pixels per
     * step, [3] mode (0 normal, 2 stunned), [4] stun frames left, [5] ball being targeted or -1,
     * [8] ball being held or -1; [6] and [7] are only zeroed.
     */
    private static int[][] paddleData = new int[2][10];
    /**
     * Graphics of offscreenImage; renderState's state -1 translates it down 28 pixels once and the
     * shift persists, which is why full-buffer fills here start at y -28.
     */
    Graphics offscreenGraphics;
    /**
     * 离屏幕图片和图形对象
     */
    Image offscreenImage = null;
    /**
     * Swapped between the title, ranking, help and per-stage pictures; each swap nulls the old
     * reference before creating the new one, so the old picture can be collected first.
     */
    private Image backgroundImage = null;
    /**
     * The two loading-screen pictures, shown while progress is below 40 and below 80, and dropped
     * once loading finishes.
     */
    private Image loadingBarImage = null;
    private Image loadingBarDimImage = null;
    /**
     * Menu highlight pictures, drawn over the title picture for menuSelection 0 to 3.
     */
    private Image startImage = null;
    private Image rankImage = null;
    private Image helpImage = null;
    private Image exitImage = null;
    /**
     * 游戏字体
     */
    Font gameFont;

    /**
     * 球的运动速度
     */
    private static int currentSpeed;
    /**
     * 运动中的球的位掩码
     */
    private static int movingBallMask;
    /**
     * One bit per ball, set while bounceOffWalls backs that ball out of a wall; only initBalls
     * clears it.
     */
    private static int wallBounceMask;
    /**
     * 球总共的数量
     */
    private static int ballCount = 0;
    /**
     * Per-ball bitmask of partners it has already collided with; collideBalls skips a pair when
     * each has the other's bit. Resting and wall hits reset a mask to 1024, which keeps only bit
     * 10 and so clears every partner bit for indices 0 to 9.
     */
    private static int[] bounceCooldown = new int[11];
    private int spareCounter;
    /**
     * Frames between rerolls of each stage 3 hole's mode, one entry per hole.
     */
    private static int[] targetRespawnTimes = {10, 9, 11, 15, 10, 13, 14, 16};
    /**
     * Field positions of the eight stage 3 holes, in three rows at y 80, 63 and 45.
     */
    private static int[][] targetPositions = {{36, 80}, {80, 80}, {129, 80}, {48, 63}, {108, 63}, {33, 45}, {84, 45}, {128, 45}};
    /**
     * Start spots for eight balls: four on the opponent's baseline (y 35) and four on the player's
     * (y 110).
     */
    private static int[][] ballStartPositions = {{33, 35}, {68, 35}, {108, 35}, {143, 35}, {33, 110}, {68, 110}, {108, 110}, {143, 110}};

    /**
     * Loaded in this order, one per frame in state 0, into images; every draw call addresses them
     * by index, so inserting or reordering a name shifts every later index (drawNumber relies on
     * the digits sitting at 4 to 13).
     */
    private String[] imageNames = {
        "ballfar.png", "ball.png", "ballnear.png", "penguinb.png", "n0.png", "n1.png", "n2.png",
        "n3.png", "n4.png", "n5.png", "n6.png", "n7.png", "n8.png", "n9.png",
        "pgdd1.png", "pgdd2.png", "pgdd3.png", "pgyd1.png", "pgyd2.png", "catyd1.png",
        "catyd2.png", "catyd3.png", "catdd2.png", "catdd3.png", "pgjy1.png", "pgjy3.png",
        "pgjy4.png", "pgsb1.png", "pgsb2.png", "pgsl1.png", "pgsl2.png", "cake.png", "egg1.png",
        "egg2.png", "pghead.png", "cathead.png", "koalahead.png", "mousehead.png", "pandahead.png",
        "holdbars.png", "holdbarl.png", "huapen.png", "ya.png", "flower.png", "can1.png",
        "can2.png", "jian1.png", "canjian2.png", "yifu1.png", "yifu2.png", "fish.png",
        "leaf.png", "cheese.png", "bamboo.png", "hole.png", "boom2.png", "boom3.png", "boom7.png",
        "boom4.png", "boom5.png", "boom6.png", "koalayd1.png", "koalayd2.png", "koalayd3.png",
        "koaladd1.png", "koaladd2.png", "mouseyd1.png", "mouseyd2.png", "mouseyd3.png",
        "mousedd1.png", "mousedd2.png", "pandayd1.png", "pandayd2.png", "pandayd3.png",
        "pandadd1.png", "pandadd2.png", "sword1.png", "wsl.png", "wsb.png",
        "wjss.png", "wgg.png", "wtt.png", "wtcyx.png", "wcs.png"
    };
    private Image[] images = new Image[imageNames.length];
    /**
     * Help text for state 8 when menuSelection is 1, drawn one line every 13 pixels on black.
     */
    private static String[] introLines = {"              企鹅大战",
        "这是一个企鹅推球比赛的游戏。",
        "把球都推到对方那边算胜利。超",
        "时则球少的那方算胜利，相同则", "进入加时赛。", "加时赛中，炸弹在任意一方静止",
        "十秒会爆炸，超时也会爆炸，", "炸到算失败。",
        "娱乐关不论胜负，游戏结束都算",
        "过关。",
        "              示例游戏",
        "        www.studio.example",
        "           0000-00000000",
        "       support@studio.example"};

    /**
     * Flipped by the * key during play; turning it on calls playRoundMusic with the current stage
     * parity.
     */
    private static boolean musicOn = true;
    private static boolean shotPending;

    /**
     * Seeded from the clock; used for the stage 1 and overtime throw angles and for the stage 3
     * hole modes.
     */
    Random random = new Random(System.currentTimeMillis());

    /**
     * 0到90度的正弦表，放大4096倍
     */
    private static int[] sinTable = {
        0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };
    /**
     * Text of the page shown while showingPromo is set; handleInput passes the fourth entry to
     * platformRequest.
     */
    private String[] promoLines = {"精彩仍在继续！", "请下载正式版", "地址：", "http://mbox.monternet.com/4g/w?url=http://f/MasCmd?c=AppRequest&cat=42001&s=Catalog&app=APP_ID"};
    /**
     * While true, paint skips renderState and draws the promo page, so the game does not advance;
     * waitAndShowPromo and state 7 set it, and the right soft key in handleInput clears it.
     */
    private boolean showingPromo = false;
    /**
     * Vertical offset added to every line drawWrappedText draws; textTotalHeight sums line heights
     * while drawEnabled is false.
     */
    private int textOffset = 0;
    private int textTotalHeight = 0;
    private boolean drawEnabled = false;

    /**
     * Creates the 176×208 offscreen buffer every frame is composed in; fonts, saved scores and
     * images load later, in states -1 and 0.
     */
    PenguinWarCanvas(MIDlet midlet) {
        this.midlet = midlet;
        offscreenImage = Image.createImage(176, 208);
        this.offscreenGraphics = this.offscreenImage.getGraphics();
    }

    public void run() {
        while (true) {
            // Called before the sleep, so once a round has been won each pass takes about a second
            // longer.
            waitAndShowPromo();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }

            // Keys are stored by keyPressed and handled here on the game thread, one per 50 ms
            // pass; a second press in the same pass replaces the first. handleInput and paint
            // share the canvas lock, so a key is never handled in the middle of a frame.
            if (keyPending == true) {//处理按下的键
                handleInput();
                keyPending = false;
            }
            //渲染界面
            repaint();
        }
    }

    /**
     * Clears the canvas to white, then either draws the promo page straight onto the device
     * graphics or composes the current state into offscreenImage and copies it to (0, 0). The
     * offscreen image is not cleared here, so a state that draws only part of it, such as the
     * closing wipe, keeps the previous frame underneath.
     */
    public synchronized void paint(Graphics g) {//画板
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (showingPromo) {
            drawPromo(g);
        } else {
            renderState(this.offscreenGraphics);
            g.drawImage(this.offscreenImage, 0, 0, 0);
        }
    }

    public void renderState(Graphics g) {
        if (animationFrame > 8192) {
            animationFrame = 1;
        }
        // Each case both draws and advances its screen: -1 init, 0 loading, 1 stage intro on the
        // ranking picture, 3 main menu, 5 play, 7 promo, 8 help, 9 round won or bonus stage
        // finished, 10 round lost, 11 tie, 12 closing wipe, 13 opening wipe, 14 pause menu.
        switch (this.state) {
            case -1:// 加载分数存档
                // The translate accumulates on the persistent offscreen graphics and every later
                // frame inherits the 28-pixel shift, so this case must run only once.
                g.translate(0, 28);
                // Reads the saved top five first; when no record exists highScores keeps its
                // zeros.
                loadHighScores();//加载存储

                // DirectGraphics wraps the same offscreen graphics and is used for the rotated and
                // flipped sprites.
                directGraphics = DirectUtils.getDirectGraphics(g);
                //初始化字体
                gameFont = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
                /*
                 * FACE_SYSTEM 系统字体
                 * STYLE_PLAIN 字体样式 ，无效果，正常字体
                 * SIZE_SMALL 字体大小 ，小号
                 */

                try {
                    loadingBarImage = Image.createImage("/m.png");
                    loadingBarDimImage = Image.createImage("/md.png");
                } catch (Exception e) {
                }
                animationFrame = 0;//动画帧
                loadProgress = 0;//装载进度
                state = 0;
                break;
            // Loading: one image per frame, with one of two loading pictures shown while progress
            // climbs from 0 to 80 over the name list.
            case 0:
                // Progress reaches 80 once the last index (83 of the 84 names) has loaded, since
                // it is index*80/83.
                if (loadProgress >= 80) {//已装载
                    animationFrame = 0;
                    if (loadingBarImage != null) {
                        loadingBarImage = null;
                    }
                    if (loadingBarDimImage != null) {
                        loadingBarDimImage = null;
                    }
                    animationFrame = 0;//动画帧
                    try {//加载主页图片
                        backgroundImage = Image.createImage("/title.png");
                        startImage = Image.createImage("/start.png");
                        helpImage = Image.createImage("/help.png");
                        exitImage = Image.createImage("/exit.png");
                        rankImage = Image.createImage("/topfive.png");
                    } catch (Exception e) {
                    }
                    loadProgress = 0;//装载进度
                    loadingDone = false;
                    // Goes to the main menu through the closing wipe: state 12 runs first and
                    // hands over to nextState when the bars meet.
                    nextState = 3;
                    state = 12;
                    // Asks for the dropped loading pictures to be collected before the menu
                    // starts.
                    System.gc();//进行系统垃圾回收
                    break;
                }
                if (false == loadingDone) {//每帧加载一张图片
                    try {
                        int length = imageNames.length;
                        // A frame after the last name retries the last image instead of reading
                        // past the array.
                        if (animationFrame >= length) {
                            animationFrame = length - 1;
                        }
                        try {//从jar包中按路径名创建和加载图片
                            images[animationFrame] = Image.createImage("/" + imageNames[animationFrame]);
                            // Progress moves only on a successful load; for example index 42 gives
                            // 42*80/83 = 40, the point where the loading picture switches.
                            loadProgress = ((animationFrame * 80) / (length - 1));
                        } catch (Exception e) {
                        }
                        animationFrame += 1;
                    } catch (Exception e) {
                    }
                }
                /*显示加载画面*/
                if (loadProgress < 40) {
                    g.drawImage(loadingBarImage, 24, 12, 0);
                    break;
                }
                if (loadProgress < 80) {
                    g.drawImage(loadingBarDimImage, 27, 12, 0);
                    break;
                }
                break;
            // Stage intro on the ranking picture: heads stack down the right column, the heads of
            // opponents already passed are replaced by the player's head (index 34), the slot for
            // the current stage blinks, and the player sprite hops beside the row for that stage.
            case 1:
                animationFrame++;
                g.drawImage(backgroundImage, 0, -28, 0);
                // stage % 7 picks the layout; each case is the one before with one more slot
                // replaced by index 34, and on odd stages one of the middle-column icons 60, 54
                // and 39 blinks.
                switch (stage % 7) {
                    case 0:
                        g.drawImage(images[38], 154, 4, 17);
                        g.drawImage(images[37], 154, 40, 17);
                        g.drawImage(images[36], 154, 74, 17);
                        // (animationFrame >> 1) % 2 flips every two frames, so the current slot
                        // blinks with a four-frame period.
                        if ((animationFrame >> 1) % 2 == 0) {
                            g.drawImage(images[35], 154, 108, 17);
                        }
                        g.drawImage(images[60], 123, 22, 3);
                        g.drawImage(images[54], 123, 57, 3);
                        g.drawImage(images[39], 123, 93, 3);
                        // The hop: ((animationFrame >> 3) % 2) << 2 lifts the sprite 4 pixels for
                        // 8 frames out of every 16; the row moves up as the stage rises (y 109,
                        // 73, 37, 2 after the -28).
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 137 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                        break;
                    case 1:
                        g.drawImage(images[38], 154, 4, 17);
                        g.drawImage(images[37], 154, 40, 17);
                        g.drawImage(images[36], 154, 74, 17);
                        g.drawImage(images[35], 154, 115, 17);
                        g.drawImage(images[60], 123, 22, 3);
                        g.drawImage(images[54], 123, 57, 3);
                        if ((animationFrame >> 1) % 2 == 0) {
                            g.drawImage(images[39], 123, 93, 3);
                        }
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 137 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                        break;
                    case 2:
                        g.drawImage(images[38], 154, 4, 17);
                        g.drawImage(images[37], 154, 40, 17);
                        if ((animationFrame >> 1) % 2 == 0) {
                            g.drawImage(images[36], 154, 74, 17);
                        }
                        g.drawImage(images[34], 154, 115, 17);
                        g.drawImage(images[60], 123, 22, 3);
                        g.drawImage(images[54], 123, 57, 3);
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 101 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                        break;
                    case 3:
                        g.drawImage(images[38], 154, 4, 17);
                        g.drawImage(images[37], 154, 40, 17);
                        g.drawImage(images[34], 154, 74, 17);
                        g.drawImage(images[34], 154, 115, 17);
                        g.drawImage(images[60], 123, 22, 3);
                        if ((animationFrame >> 1) % 2 == 0) {
                            g.drawImage(images[54], 123, 57, 3);
                        }
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 101 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                        break;
                    case 4:
                        g.drawImage(images[38], 154, 4, 17);
                        if ((animationFrame >> 1) % 2 == 0) {
                            g.drawImage(images[37], 154, 40, 17);
                        }
                        g.drawImage(images[34], 154, 74, 17);
                        g.drawImage(images[34], 154, 115, 17);
                        g.drawImage(images[60], 123, 22, 3);
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 65 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                        break;
                    case 5:
                        g.drawImage(images[38], 154, 4, 17);
                        g.drawImage(images[34], 154, 40, 17);
                        g.drawImage(images[34], 154, 74, 17);
                        g.drawImage(images[34], 154, 115, 17);
                        if ((animationFrame >> 1) % 2 == 0) {
                            g.drawImage(images[60], 123, 22, 3);
                        }
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 65 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                        break;
                    case 6:
                        if ((animationFrame >> 1) % 2 == 0) {
                            g.drawImage(images[38], 154, 4, 17);
                        }
                        g.drawImage(images[34], 154, 40, 17);
                        g.drawImage(images[34], 154, 74, 17);
                        g.drawImage(images[34], 154, 115, 17);
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 30 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                        break;
                    default:
                }
                // After 375 frames the intro starts the round by itself; a select press after
                // frame 20 does the same in handleInput.
                if (animationFrame > 375) {
                    startRound();
                    nextState = 5;
                    state = 12;
                }

                break;
            // Main menu: the title picture plus the highlight picture for menuSelection.
            case 3:/*游戏主界面*/
                try {
                    // This sleep happens inside paint, while holding the canvas lock and on top of
                    // run's own 50 ms, so handleInput cannot run during it.
                    Thread.sleep(50);
                } catch (Exception e1) {
                }
                g.drawImage(backgroundImage, 0, -28, 0);
                switch (menuSelection) {
                    case 0:
                        g.drawImage(startImage, 37, 80, 0);
                        break;
                    case 1:
                        g.drawImage(helpImage, 16, 124, 0);
                        break;
                    case 2:
                        g.drawImage(rankImage, 96, 128, 0);

                        break;
                    case 3:
                        g.drawImage(exitImage, 125, 90, 0);
                        break;
                }
                break;
            case 5:/*游戏界面*/
                // Per-stage frame order: HUD, opponent AI, opponent, balls (which also runs the
                // physics), updateGame (ticks and end of round), paddles. updateGame may switch
                // state, and the rest of this frame still draws the play screen.
                switch (stage) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        drawHud(g);
                        updateAi();
                        drawOpponent(g);
                        moveAndDrawBalls(g);
                        updateGame();
                        // The power-shot flash is drawn after the balls, so on that frame only the
                        // paddles and the aimer show over white.
                        if (needsClear) {
                            g.setColor(0xffffff);//把整个屏幕全为白色
                            g.fillRect(0, 0 - 28, 176, 208);
                            needsClear = false;
                        }
                        drawPaddles(g);
                        if (aimerActive) {
                            // gameTicks % 8 steps the aimer pose once per tick.
                            drawAimer(g, aimOffset + (gameTicks % 8));//0-7
                        }
                        break;
                    case 1:
                        // Stage 1 only: throws the next hidden ball every 50 ticks.
                        spawnBall();//生成一个球
                        drawHud(g);
                        updateAi();
                        drawOpponent(g);
                        moveAndDrawBalls(g);
                        updateGame();
                        drawPaddles(g);
                        break;
                    case 3:
                        // Stage 3 has no opponent AI; drawOpponent times and draws the holes
                        // instead.
                        drawHud(g);
                        drawOpponent(g);
                        moveAndDrawBalls(g);
                        updateGame();
                        drawPaddles(g);
                        break;
                    case 5:
                        drawHud(g);
                        updateAi();
                        drawOpponent(g);
                        moveAndDrawBalls(g);
                        if (aimerActive) {
                            drawAimer(g, aimOffset + (gameTicks % 8));
                        }

                        updateGame();
                        drawPaddles(g);
                        break;

                }

                break;

            // Switches paint over to the promo page; once it is set, handleInput takes its promo
            // branch instead of case 7.
            case 7:
                animationFrame += 1;
                showingPromo = true;
                break;
            // Help: menuSelection switches between the text page (1) and the help picture (0); the
            // blinking sprite in the lower right is drawn rotated 270 degrees through
            // DirectGraphics.
            case 8:
                animationFrame += 1;
                if (menuSelection == 1) {
                    g.setFont(gameFont);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0 - 28, 176, 208);
                    g.setColor(255, 255, 255);
                    for (int line = 0; line < introLines.length; line++) {
                        g.drawString(introLines[line], 5,
                                2 + line * 13 - 28, 0);
                    }
                } else {
                    g.drawImage(backgroundImage, 0, -28, 0);
                }
                if ((animationFrame >> 1) % 2 == 0) {

                    this.directGraphics.drawImage(images[76], 160, 136, 0, 270);

                }
                break;
            // Shared end screen for a won round and for any finished bonus stage. On even stages
            // the player cheers with images 29 and 30; the prize earned through shotScored is
            // drawn above and recorded in itemCollected.
            case 9:
                playerVelocity = 0;
                animationFrame += 1;
                drawHud(g);
                drawOpponent(g);
                moveAndDrawBalls(g);
                if (stage % 2 == 0) {
                    g.drawImage(this.images[29 + (animationFrame >> 1) % 2], paddleData[0][0],
                            paddleData[0][1] - 15 - ((animationFrame >> 3) % 2 << 3), 17);

                } else {
                    drawPaddles(g);
                }
                if (shotScored) {
                    switch (stage) {
                        case 0:
                            g.drawImage(images[31], paddleData[0][0], paddleData[0][1] - 15 - ((animationFrame >> 3) % 2 << 3) - 13, 17);
                            itemCollected[0] = 1;
                            break;
                        case 2:
                            g.drawImage(images[42], paddleData[0][0], paddleData[0][1] - 15 - ((animationFrame >> 3) % 2 << 3) - 6, 17);
                            g.drawImage(images[43], paddleData[0][0], paddleData[0][1] - 15 - ((animationFrame >> 3) % 2 << 3) - 13, 17);
                            itemCollected[1] = 1;
                            break;
                        case 4:
                            g.drawImage(images[49], paddleData[0][0], paddleData[0][1] - 15 - ((animationFrame >> 3) % 2 << 3) + 7, 17);
                            itemCollected[2] = 1;
                            break;
                    }
                }
                // In stage 5 the aimer has been pushed to a baseline; the explosion is drawn on
                // the baseline it is nearer to and stops after its first blink.
                if (stage == 5) {
                    int screenX = perspectiveX(aimer[0], aimer[1]);
                    if (aimerActive) {
                        if (aimer[1] < 72) {
                            g.drawImage(images[55 + (animationFrame / 4 % 2)],
                                    screenX, 35, 3);
                        } else {
                            g.drawImage(images[55 + (animationFrame / 4 % 2)],
                                    screenX, 110, 3);
                        }
                    }

                    if (animationFrame / 4 % 2 == 1) {
                        aimerActive = false;
                    }
                }

                g.setColor(0, 0, 0);
                // Message picture: 80 when the stage is cleared (two round wins or any bonus
                // stage), 77 for a single won round.
                if ((roundWins[0] == 2) || (stage % 2 == 1)) {
                    g.drawImage(images[80], 88, 64, 17);
                } else {
                    g.drawImage(images[77], 88, 64, 17);
                }
                // After 375 frames (or a select press after frame 20, in handleInput) the result
                // is applied: a bonus stage or a second round win advances stage and roundIndex
                // and goes to the stage intro, while otherwise a new round of the same stage
                // starts.
                if (animationFrame > 375) {
                    if (stage % 2 != 0) {
                        roundWins[0] = 0;
                        roundWins[1] = 0;
                        animationFrame = 0;
                        stage += 1;
                        roundIndex += 1;
                        try {
                            if (backgroundImage != null) {
                                backgroundImage = null;
                            }
                            backgroundImage = Image.createImage("/ranking.png");

                        } catch (Exception e) {
                        }
                        nextState = 1;
                        state = 12;
                    } else if (roundWins[0] == 2) {
                        stage += 1;
                        roundIndex += 1;
                        roundWins[0] = 0;
                        roundWins[1] = 0;
                        animationFrame = 0;
                        try {
                            if (backgroundImage != null) {
                                backgroundImage = null;
                            }
                            backgroundImage = Image.createImage("/ranking.png");


                        } catch (Exception e) {
                        }
                        nextState = 1;
                        state = 12;
                    } else {
                        startRound();
                        nextState = 5;
                        state = 12;
                    }
                }
                break;
            // Lost round: the player shows the loss frames; picture 81 means the match is lost
            // (two opponent wins) and 78 a single lost round.
            case 10:
                playerVelocity = 0;
                animationFrame += 1;
                drawHud(g);
                drawOpponent(g);
                moveAndDrawBalls(g);
                g.drawImage(images[27 + (animationFrame >> 1) % 2], paddleData[0][0] - 9, paddleData[0][1] - 15, 0);

                g.setColor(0, 0, 0);
                if (roundWins[1] >= 2) {
                    g.drawImage(images[81], 88, 64, 17);
                } else {
                    g.drawImage(images[78], 88, 64, 17);
                }

                if (aimerActive && stage == 5) {
                    if (aimerActive) {
                        g.drawImage(images[55 + animationFrame / 4 % 2],
                                aimer[0], 110, 3);
                    }
                    if (animationFrame / 4 % 2 == 1) {
                        aimerActive = false;
                    }
                }

                // After 375 frames a lost match ends the run: the score enters the top five, which
                // is saved, stage progress and prizes are cleared and the promo page follows; a
                // single lost round just replays the stage.
                if (animationFrame >= 375) {
                    if (roundWins[1] >= 2) {
                        // Inserts the score by carrying it down the descending list: at each slot
                        // a larger carried value swaps in and the old entry is carried on. For
                        // example [500,300,100,0,0] with 350 becomes [500,350,300,100,0]; a score
                        // equal to an entry goes below it.
                        int entry = score;

                        // 把本次得分插入排行榜
                        for (int slot = 0; slot < 5; slot++) {
                            if (highScores[slot] < entry) {
                                int pushed = highScores[slot];
                                highScores[slot] = entry;
                                entry = pushed;
                            }
                        }
                        saveHighScores();
                        roundWins[0] = 0;
                        roundWins[1] = 0;
                        animationFrame = 0;
                        roundIndex = 0;
                        stage = 0;
                        itemCollected[0] = 0;
                        itemCollected[1] = 0;
                        itemCollected[2] = 0;
                        try {
                            if (backgroundImage != null) {
                                backgroundImage = null;
                            }
                            backgroundImage = Image.createImage("/ranking.png");
                        } catch (Exception e) {
                        }
                        nextState = 7;
                        state = 12;
                    } else {
                        startRound();
                        nextState = 5;
                        state = 12;
                    }
                }
                break;
            // Tie at time-out: shows picture 79 until a key after frame 20 makes handleInput start
            // the overtime round with the bomb.
            case 11:
                playerVelocity = 0;
                animationFrame += 1;
                drawHud(g);
                drawOpponent(g);
                moveAndDrawBalls(g);
                drawPaddles(g);
                g.setColor(0, 0, 0);
                g.drawImage(images[79], 88, 64, 17);

                break;
            // Closing wipe: bars grow from the top and bottom over the last frame left in
            // offscreenImage. From 0 it takes 19 frames to pass 110 (19*6 = 114); music starts
            // only when the next screen is play.
            case 12:
                coverScreen(g);
                if (wipeOffset >= 110) {
                    if (nextState == 5) {
                        if (stage % 2 == 0) {
                            playRoundMusic(0);
                        } else if (stage % 2 == 1) {
                            playRoundMusic(1);
                        }
                    } else {
                        stopRoundMusic(0);
                        stopRoundMusic(1);
                    }
                    // 104 is half of 208, so the two bars together cover the whole buffer when the
                    // opening wipe begins.
                    wipeOffset = 104;
                    state = 13;
                }

                break;
            // Opening wipe: draws a still version of the next screen under the shrinking bars
            // (play runs neither AI nor updateGame here), then enters nextState once the bars are
            // gone, 18 frames after 104.
            case 13:
                switch (nextState) {
                    case 1:
                        animationFrame += 1;
                        g.drawImage(backgroundImage, 0, -28, 0);
                        switch (stage % 7) {
                            case 0:
                                g.drawImage(images[38], 154, 4, 17);
                                g.drawImage(images[37], 154, 40, 17);
                                g.drawImage(images[36], 154, 74, 17);
                                if ((animationFrame >> 1) % 2 == 0) {
                                    g.drawImage(images[35], 154, 108, 17);
                                }
                                g.drawImage(images[60], 123, 22, 3);
                                g.drawImage(images[54], 123, 57, 3);
                                g.drawImage(images[39], 123, 93, 3);
                                g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 137 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                                break;
                            case 1:
                                g.drawImage(images[38], 154, 4, 17);
                                g.drawImage(images[37], 154, 40, 17);
                                g.drawImage(images[36], 154, 74, 17);
                                g.drawImage(images[35], 154, 115, 17);
                                g.drawImage(images[60], 123, 22, 3);
                                g.drawImage(images[54], 123, 57, 3);
                                if ((animationFrame >> 1) % 2 == 0) {
                                    g.drawImage(images[39], 123, 93, 3);
                                }
                                g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 137 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                                break;
                            case 2:
                                g.drawImage(images[38], 154, 4, 17);
                                g.drawImage(images[37], 154, 40, 17);
                                if ((animationFrame >> 1) % 2 == 0) {
                                    g.drawImage(images[36], 154, 74, 17);
                                }
                                g.drawImage(images[34], 154, 115, 17);
                                g.drawImage(images[60], 123, 22, 3);
                                g.drawImage(images[54], 123, 57, 3);
                                g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 101 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                                break;
                            case 3:
                                g.drawImage(images[38], 154, 4, 17);
                                g.drawImage(images[37], 154, 40, 17);
                                g.drawImage(images[34], 154, 74, 17);
                                g.drawImage(images[34], 154, 115, 17);
                                g.drawImage(images[60], 123, 22, 3);
                                if ((animationFrame >> 1) % 2 == 0) {
                                    g.drawImage(images[54], 123, 57, 3);
                                }
                                g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 101 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                                break;
                            case 4:
                                g.drawImage(images[38], 154, 4, 17);
                                if ((animationFrame >> 1) % 2 == 0) {
                                    g.drawImage(images[37], 154, 40, 17);
                                }
                                g.drawImage(images[34], 154, 74, 17);
                                g.drawImage(images[34], 154, 115, 17);
                                g.drawImage(images[60], 123, 22, 3);
                                g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 65 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                                break;
                            case 5:
                                g.drawImage(images[38], 154, 4, 17);
                                g.drawImage(images[34], 154, 40, 17);
                                g.drawImage(images[34], 154, 74, 17);
                                g.drawImage(images[34], 154, 115, 17);
                                if ((animationFrame >> 1) % 2 == 0) {
                                    g.drawImage(images[60], 123, 22, 3);
                                }
                                g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 65 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                                break;
                            case 6:
                                if ((animationFrame >> 1) % 2 == 0) {
                                    g.drawImage(images[38], 154, 4, 17);
                                }
                                g.drawImage(images[34], 154, 40, 17);
                                g.drawImage(images[34], 154, 74, 17);
                                g.drawImage(images[34], 154, 115, 17);
                                g.drawImage(images[29 + (animationFrame >> 1) % 2], 28, 30 - ((animationFrame >> 3) % 2 << 2) - 28, 17);
                                break;
                        }
                        break;
                    case 3:
                        g.drawImage(backgroundImage, 0, -28, 0);
                        switch (menuSelection) {
                            case 0:
                                g.drawImage(startImage, 37, 80, 0);
                                break;
                            case 1:
                                g.drawImage(helpImage, 16, 124, 0);
                                break;
                            case 2:
                                g.drawImage(rankImage, 96, 128, 0);
                                break;
                            case 3:
                                g.drawImage(exitImage, 125, 90, 0);
                                break;
                        }
                        break;
                    case 5:
                        drawHud(g);
                        drawOpponent(g);
                        moveAndDrawBalls(g);
                        drawPaddles(g);
                        break;
                    case 8:
                        if (menuSelection == 1) {
                            g.setFont(gameFont);
                            g.setColor(0, 0, 0);
                            g.fillRect(0, 0 - 28, 176, 208);
                            g.setColor(255, 255, 255);
                            for (int line = 0; line < introLines.length; line++) {
                                g.drawString(introLines[line], 5,
                                        2 + line * 13 - 28, 0);
                            }
                        } else {
                            g.drawImage(backgroundImage, 0, -28, 0);
                        }
                        if ((animationFrame >> 1) % 2 == 0) {

                            directGraphics.drawImage(images[76], 160, 136, 0, 270);

                        }

                        break;
                }
                revealScreen(g);
                if (wipeOffset <= 0) {
                    wipeOffset = 0;
                    this.state = this.nextState;
                }
                break;
            // Pause menu over picture 82: selection 0 (left) restarts from the title and selection
            // 1 (right) resumes; the selected penguin animates.
            case 14:
                try {
                    Thread.sleep(50);
                } catch (Exception e1) {
                }
                animationFrame += 1;

                g.drawImage(backgroundImage, 0, -28, 0);
                g.drawImage(images[82], 88, 40, 17);
                switch (menuSelection) {
                    case 0:
                        g.drawImage(images[29], 120, 75, 17);
                        g.drawImage(images[27 + (animationFrame >> 1) % 2],
                                60, 75, 17);
                        break;
                    case 1:
                        g.drawImage(images[29 + (animationFrame >> 1) % 2], 120, 75 - ((animationFrame >> 3) % 2 << 3), 17);
                        g.drawImage(images[27],
                                60, 75, 17);
                        break;
                }
                break;
        }
    }

    public void keyPressed(int keyCode) {//按键在主循环中处理
        keyPending = true;
        lastKeyCode = keyCode;
    }

    /**
     * 处理输入
     */
    private synchronized void handleInput() {
        // Promo page: the select keys (5, -5, -6) open the fourth promo line through
        // platformRequest; if that throws, the key is treated as the right soft key (-7), which
        // goes back to the main menu and clears roundWins so waitAndShowPromo stops reopening the
        // page.
        if (this.showingPromo) {
            if ((lastKeyCode == KEY_NUM5) || (lastKeyCode == -6) || (lastKeyCode == -5)) {
                try {
                    midlet.platformRequest(promoLines[3]);
                } catch (Exception e) {
                    lastKeyCode = -7;
                }
            }
            if (lastKeyCode == -7) {
                state = 3;
                roundWins[0] = 0;
                roundWins[1] = 0;
                showingPromo = false;
                try {
                    if (backgroundImage != null) {
                        backgroundImage = null;
                    }
                    backgroundImage = Image.createImage("/title.png");
                } catch (Exception e) {
                }
            }
            return;

        }
        int slot = 0;

        // Dispatch on the screen being shown; states -1, 0, 12 and 13 have no case and ignore
        // keys.
        switch (state) {
            case 1:/*关卡介绍*/
                // A key counts only between frames 20 and 375; any key in that window also
                // restarts the 375-frame auto-start by zeroing the frame counter.
                if ((animationFrame >= 20) && (animationFrame < 375)) {
                    animationFrame = 0;
                    if ((-6 == lastKeyCode) || (KEY_NUM5 == lastKeyCode) || (-5 == lastKeyCode)) {
                        startRound();
                        nextState = 5;
                        state = 12;
                    }
                }
                break;
            case 3:/*游戏开始界面*/
                // -4, -2 and 8 step forward and -3, -1 and 2 step backward through the four
                // entries, wrapping at both ends.
                if ((-4 == lastKeyCode) || (KEY_NUM8 == lastKeyCode) || (-2 == lastKeyCode)) {
                    menuSelection += 1;
                    if (menuSelection > 3) {
                        menuSelection = 0;
                    }
                }
                if ((-3 == lastKeyCode) || (KEY_NUM2 == lastKeyCode) || (-1 == lastKeyCode)) {
                    menuSelection -= 1;
                    if (menuSelection < 0) {
                        menuSelection = 3;
                    }
                }
                // Select: 0 starts (ranking picture, then the stage intro), 1 opens help, 2 goes
                // to the promo page, 3 quits after cleanup.
                if ((-6 == lastKeyCode) || (KEY_NUM5 == lastKeyCode) || (-5 == lastKeyCode)) {
                    gameTicks = 0;
                    switch (menuSelection) {
                        case 0:  /*开始*/
                            try {
                                this.backgroundImage = Image.createImage("/ranking.png");
                            } catch (Exception e) {
                            }
                            this.nextState = 1;
                            this.state = 12;
                            break;
                        case 1:  /*游戏说明*/
                            try {
                                this.backgroundImage = Image.createImage("/helpb.png");
                                menuSelection = 0;
                            } catch (Exception e) {
                            }
                            nextState = 8;
                            state = 12;
                            break;
                        case 2:/*查看排名*/
                            backgroundImage = null;
                            nextState = 7;
                            state = 12;

                            break;
                        case 3:/*退出*/
                            cleanup();
                            midlet.notifyDestroyed();
                            break;

                    }

                }
                break;
            case 5: /*游戏界面*/
                if (-6 == lastKeyCode) {// 左软键，打开暂停菜单
                    menuSelection = 0;
                    stopRoundMusic(0);
                    stopRoundMusic(1);
                    state = 14;
                }
                if (KEY_STAR == lastKeyCode) {// *键
                    if (musicOn == true) {
                        musicOn = false;
                        stopRoundMusic(0);
                        stopRoundMusic(1);
                    } else {
                        musicOn = true;
                        if (stage % 2 == 0) {
                            playRoundMusic(0);
                        } else {
                            playRoundMusic(1);
                        }
                    }
                }
                // Walking and throwing happen only while the player is in mode 0; a stunned player
                // (mode 2) can only mash left or right.
                switch (paddleData[0][3]) {
                    case 0:
                        if ((-4 == lastKeyCode) || (KEY_NUM6 == lastKeyCode)) {

                            playerVelocity = paddleData[0][2]; //右移
                        }
                        if ((-3 == lastKeyCode) || (KEY_NUM4 == lastKeyCode)) {
                            playerVelocity = -paddleData[0][2];    //左移
                        }
                        if (-2 == lastKeyCode) {

                        }
                        // Up, 5 or select stops walking and either throws the held ball straight
                        // up (270 degrees, speed 7) or, with nothing held or targeted, tries to
                        // pick one up; stage 1 is not in the list, so there these keys only stop
                        // the walk.
                        if ((-1 == lastKeyCode) || (KEY_NUM5 == lastKeyCode) || (-5 == lastKeyCode)) {
                            playerVelocity = 0;

                            switch (stage) {
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    if ((paddleData[0][8] != -1)) {
                                        // % ballCount keeps the index inside the live ball rows.
                                        launchBallWithSide(paddleData[0][8] % ballCount, 270, 7, 1);
                                    } else if ((paddleData[0][5] == -1) && (paddleData[0][8] == -1)) {
                                        pickUpBall(0);
                                    }
                                    break;
                            }
                        }
                        break;
                    case 2:
                        // Mashing while stunned: on a tick divisible by 10 (right) or 15 (left)
                        // the stun timer drops to 2, so tickTimers ends the stun on the third tick
                        // after.
                        if (((-4 == lastKeyCode) || (KEY_NUM6 == lastKeyCode)) && (gameTicks % 10 == 0)) {
                            paddleData[0][4] = 2;
                        }
                        if (((-3 == lastKeyCode) || (KEY_NUM4 == lastKeyCode)) && (gameTicks % 15 == 0)) {
                            paddleData[0][4] = 2;
                        }
                        break;
                }
                break;
            case 7:
                // After 20 frames any key clears the score and returns to the title menu.
                if (animationFrame >= 20) {//停留20帧
                    menuSelection = 0;
                    animationFrame = 0;
                    score = 0;
                    backgroundImage = null;
                    loadTitleScreen();
                    nextState = 3;
                    state = 12;
                }
                break;
            case 8:
                // These keys flip between the help picture and the text page; the right soft key
                // returns to the menu.
                if ((-6 == lastKeyCode) || (KEY_NUM5 == lastKeyCode) || (-2 == lastKeyCode) || (-1 == lastKeyCode) || (-5 == lastKeyCode)) {
                    menuSelection += 1;
                    menuSelection %= 2;
                }
                if ((-7 == lastKeyCode)) {
                    animationFrame = 0;
                    menuSelection = 0;
                    backgroundImage = null;
                    try {
                        if (backgroundImage != null) {
                            backgroundImage = null;
                        }
                        backgroundImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                    nextState = 3;
                    state = 12;
                }
                break;
            case 9:
                // Ignores keys before frame 20 and from frame 375, where renderState applies the
                // result itself; otherwise it performs the same advance or replay as renderState's
                // case 9.
                if (animationFrame >= 20) {
                    if (animationFrame >= 375) {
                        return;
                    }
                    animationFrame = 0;
                    if ((stage % 2 == 0)) {
                        if (roundWins[0] == 2) {
                            stage += 1;
                            roundIndex += 1;
                            roundWins[0] = 0;
                            roundWins[1] = 0;
                            try {
                                if (backgroundImage != null) {
                                    backgroundImage = null;
                                }
                                backgroundImage = Image.createImage("/ranking.png");
                            } catch (Exception e) {
                            }
                            nextState = 1;
                            state = 12;

                        } else {
                            startRound();
                            nextState = 5;
                            state = 12;
                        }
                    } else {
                        roundWins[0] = 0;
                        roundWins[1] = 0;
                        stage += 1;
                        roundIndex += 1;
                        try {
                            if (backgroundImage != null) {
                                backgroundImage = null;
                            }
                            backgroundImage = Image.createImage("/ranking.png");
                        } catch (Exception e) {
                        }
                        nextState = 1;
                        state = 12;
                    }

                }
                break;
            case 10:
                // Same window as state 9; a lost match saves the top five and goes to the promo
                // page, a single lost round replays the stage.
                if (animationFrame >= 20) {
                    if (animationFrame >= 375) {
                        return;
                    }
                    animationFrame = 0;
                    if (roundWins[1] >= 2) {
                        try {
                            if (backgroundImage != null) {
                                backgroundImage = null;
                            }
                            backgroundImage = Image.createImage("/ranking.png");
                        } catch (Exception e) {
                        }
                        int entry = score;

                        for (slot = 0; slot < 5; slot++) {
                            if (highScores[slot] < entry) {
                                int pushed = highScores[slot];
                                highScores[slot] = entry;
                                entry = pushed;
                            }
                        }
                        saveHighScores();
                        roundWins[0] = 0;
                        roundWins[1] = 0;
                        roundIndex = 0;
                        stage = 0;
                        itemCollected[0] = 0;
                        itemCollected[1] = 0;
                        itemCollected[2] = 0;
                        nextState = 7;
                        state = 12;
                    } else {
                        startRound();
                        nextState = 5;
                        state = 12;
                    }
                }
                break;
            case 11:
                // Overtime start: a fresh round of the same stage plus a ninth ball, the bomb
                // (kind 2), placed at field (110, 67) and thrown from the player's side at speed 6
                // at a random angle of 135..154 or 235..254, so it stays a player ball until it
                // settles.
                if (animationFrame >= 20) {
                    animationFrame = 0;
                    startRound();
                    if (stage % 2 == 0) {
                        playRoundMusic(0);
                    } else if (stage % 2 == 1) {
                        playRoundMusic(1);
                    }
                    // 加时赛：放入第9颗球作为炸弹
                    bombFlying = true;
                    explodePending = false;
                    // The bomb may rest on a baseline for 100 ticks before it blows;
                    // moveAndDrawBalls shows countdown*9/100, which is 9 at the start.
                    countdown = 100;
                    gameTicks = 0;
                    ballCount = 9;
                    ballData[8][7] = ballData[8][0] = 110;
                    ballData[8][8] = ballData[8][1] = 67;
                    ballData[8][6] = (ballData[8][3] = ballData[8][2] = 0);
                    ballData[8][4] = -10;
                    ballData[8][5] = 2;
                    int angle = Math.abs(random.nextInt()) % 20 + 135;
                    if ((animationFrame % 3 == 0)) {
                        angle = Math.abs(random.nextInt()) % 20 + 235;
                    }
                    launchBallWithSide(8, angle, 6, 1);
                    // Goes straight to play with no wipe.
                    state = 5;
                }
                break;
            case 14:
                // Select in the pause menu: 0 wipes the run's stage, prizes, score and round wins
                // and returns to the title, 1 resumes play with the stage's music.
                if ((-6 == lastKeyCode) || (KEY_NUM5 == lastKeyCode) || (-5 == lastKeyCode)) {
                    switch (menuSelection) {
                        case 0:
                            stage = 0;
                            roundIndex = 0;
                            itemCollected[0] = 0;
                            itemCollected[1] = 0;
                            itemCollected[2] = 0;
                            score = 0;
                            gameTicks = 0;
                            roundWins[0] = 0;
                            roundWins[1] = 0;
                            loadTitleScreen();
                            nextState = 3;
                            state = 12;
                            menuSelection = 0;
                            break;
                        case 1:
                            animationFrame = 0;
                            if (stage % 2 == 0) {
                                playRoundMusic(0);
                            } else {
                                playRoundMusic(1);
                            }
                            state = 5;
                            break;
                    }
                }
                if ((-7 == lastKeyCode)) {
                    animationFrame = 0;
                    menuSelection = 0;
                    if (stage % 2 == 0) {
                        playRoundMusic(0);
                    } else {
                        playRoundMusic(1);
                    }
                    state = 5;
                }
                if ((-4 == lastKeyCode) || (KEY_NUM6 == lastKeyCode)) {
                    menuSelection = 1;
                }
                if ((-3 == lastKeyCode) || (KEY_NUM4 == lastKeyCode)) {
                    menuSelection = 0;
                }
                break;
        }
    }

    /**
     * Nothing happens on release, so a walk started by a press stops only through another key, the
     * field edge or a screen change.
     */
    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    /**
     * 覆盖屏幕
     * @param g
     */
    private void coverScreen(Graphics g) {
        // Both bars are wipeOffset high, one from the top of the buffer (y -28 after the
        // translate) and one ending at its bottom.
        g.setColor(0);//黑色
        wipeOffset += 6;
        g.fillRect(0, -28, 176, wipeOffset);
        g.fillRect(0, 208 - wipeOffset - 28, 176, wipeOffset);
    }

    /**
     * 掀起屏幕
     * @param g
     */
    private void revealScreen(Graphics g) {
        g.setColor(0);
        wipeOffset -= 6;
        g.fillRect(0, -28, 176, wipeOffset);
        g.fillRect(0, 208 - wipeOffset - 28, 176, wipeOffset);
    }

    public void loadTitleScreen() {
        unloadBackground();
        try {
            backgroundImage = Image.createImage("/title.png");
        } catch (Exception e) {
        }
    }

    public void unloadBackground() {
        if (backgroundImage != null) {
            backgroundImage = null;
        }
    }

    /**
     * Resets everything for a fresh round of the current stage and loads /bg<stage>.png;
     * roundWins, score and roundIndex are left alone, so a replayed round keeps the match tally.
     */
    public void startRound() {
        // Wraps after stage 6 so the seven-stage cycle repeats while roundIndex keeps counting.
        stage = (stage % 7);
        shotScored = false;
        bombFlying = false;
        aimerActive = false;
        initAimer();
        playerVelocity = 0;
        gameTicks = 0;
        animationFrame = 0;
        launchCount = 0;
        initBalls();
        initPaddles();
        try {
            if (backgroundImage != null) {
                backgroundImage = null;
            }
            backgroundImage = Image.createImage("/bg" + stage + ".png");
        } catch (Exception e) {
        }
    }

    /**
     * Folds any integer angle into 0..359 and then onto the 0..90 table by quadrant; for example
     * 200 gives -sinTable[20] = -1400, and -30 becomes 330, giving -2048. With y growing downward,
     * 90 points down the screen and 270 up.
     */
    private int sinScaled(int angle) {
        int i = angle % 360;
        if (i < 0) {
            i += 360;
        }
        if (i <= 90) {
            return sinTable[i];
        }
        if (i <= 180) {
            return sinTable[180 - i];
        }
        if (i <= 270) {
            return -sinTable[i - 180];
        }
        return -sinTable[360 - i];
    }

    /**
     * cos(a) = sin(90 - a); for example 180 gives sinScaled(-90), which folds to 270 and returns
     * -4096.
     */
    private int cosScaled(int angle) {
        return sinScaled(90 - angle);
    }

    /**
     * Projects a length onto x as length*cos/4096, e.g. componentX(100, 60) = 100*2048 >> 12 = 50;
     * the length must stay under 524288 so the product fits an int.
     */
    private int componentX(int length, int angle) {
        return length * cosScaled(angle) >> 12;
    }

    private int componentY(int length, int angle) {
        return length * sinScaled(angle) >> 12;
    }

    /**
     * Heading of (dx, dy) in whole degrees 0..359 with y pointing down, so (0, 1) gives 90 and (0,
     * -1) gives 270; (0, 0) gives 0.
     */
    public int angleDegrees(int dx, int dy) {
        int angle = -1;
        boolean useCos;
        long squared;
        if ((dx >= 0) && (dy == 0)) {
            angle = 0;
        } else if ((dx == 0) && (dy > 0)) {
            angle = 90;
        } else if ((dx < 0) && (dy == 0)) {
            angle = 180;
        } else if ((dx == 0) && (dy < 0)) {
            angle = 270;
        } else {
            // 在第一象限中二分查找平方比值对应的角度
            useCos = Math.abs(dx) <= Math.abs(dy);
            int low = 0;
            int high = 90;
            if (useCos) {
                squared = dx * dx;
            } else {
                squared = dy * dy;
            }
            // ratio is the squared cosine (steep case) or squared sine (flat case) of the angle in
            // units of 4096, taken from the smaller component: with dx = dy = 10 it is
            // 100*4096/200 = 2048.
            int ratio = (int) ((squared << 12) / (dx * dx + dy * dy));
            while (low <= high) {
                int mid = (low + high) / 2;
                int current;
                int next;
                if (useCos) {
                    current = cosScaled(mid) * cosScaled(mid) >> 12;
                    next = cosScaled(mid + 1) * cosScaled(mid + 1) >> 12;
                } else {
                    current = sinScaled(mid) * sinScaled(mid) >> 12;
                    next = sinScaled(mid + 1) * sinScaled(mid + 1) >> 12;
                }
                // The answer is mid + 1 when the ratio lies between the squared values at mid and
                // mid + 1; for (10, 10) the search narrows to mid 44, where cos² falls from 2118
                // to 2047, and returns 45.
                if (useCos) {
                    if ((current >= ratio) && (next <= ratio)) {
                        angle = mid + 1;
                    }
                } else if ((current <= ratio) && (next >= ratio)) {
                    angle = mid + 1;
                }
                if (angle != -1) {
                    break;
                }
                if (useCos) {
                    if ((current < ratio) && (next < ratio)) {
                        high = mid - 1;
                    } else {
                        low = mid + 1;
                    }
                } else if ((current > ratio) && (next > ratio)) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            // Mirrors the first-quadrant result into the quadrant of (dx, dy); for example (-10,
            // 10) gives 180 - 45 = 135.
            if ((dx < 0) && (dy > 0)) {
                angle = 180 - angle;
            } else if ((dx < 0) && (dy < 0)) {
                angle = 180 + angle;
            } else if ((dx > 0) && (dy < 0)) {
                angle = 360 - angle;
            }
        }
        return angle;
    }

    /**
     * 角度
     */
    private int angleBetween(int startX, int startY, int endX, int endY) {
        // Heading from the start point to the end point.
        return angleDegrees(endX - startX, endY - startY);
    }

    /**
     * 两点的距离
     */
    private int distanceBetween(int x1, int y1, int x2, int y2) {
        return vectorLength(x1 - x2, y1 - y2);
    }

    /**
     * 场地坐标按透视换算为屏幕x坐标
     */
    private int perspectiveX(int x, int y) {
        // Field x 88 is the centre line and keeps its screen position at every depth.
        int offset = x - 88;
        int depth = y - 40;
        int scale = offset;
        if (offset > 0) {
            // The scale for this depth: 45 at y=40 rising by 5 per 14 rows, e.g. y=110 gives
            // 5*70/14+45 = 70, so the near line keeps full width.
            scale = Math.abs(5 * depth / 14 + 45);
        } else if (offset < 0) {
            scale = Math.abs(-5 * depth / 14 - 45);
        }
        // Offset scaled by scale/70 then moved back to the centre; at y=110 and x=158 this returns
        // 158, at y=40 it returns 88+70*45/70 = 133.
        return offset * scale / 70 + 88;
    }

    /**
     * Fixed squeeze toward the centre for the opponent's row, e.g. x 158 becomes 70*9/14 + 88 =
     * 133, the same as perspectiveX at y 40.
     */
    private int compressX(int x) {
        return (x - 88) * 9 / 14 + 88;
    }

    /**
     * Puts both sides at the centre (x 88) of their baselines and sets their walking speeds: stage
     * 1 is faster for both (3 px per step), and stage 6 gives the opponent 2 instead of 1.
     */
    private void initPaddles() {
        paddleData[0][0] = 88;
        paddleData[0][1] = 115;
        if (stage == 1) {
            paddleData[0][2] = 3;
        } else {
            paddleData[0][2] = 2;
        }
        paddleData[0][3] = 0;//paddleState
        paddleData[0][4] = 0;//stateTimer
        paddleData[0][5] = -1;//targetBallIndex
        paddleData[0][6] = 0;
        paddleData[0][7] = 0;
        paddleData[0][8] = -1;//heldBallIndex

        paddleData[1][0] = 88;
        paddleData[1][1] = 38;
        if (stage == 6) {
            paddleData[1][2] = 2;
        } else if (stage == 1) {
            paddleData[1][2] = 3;
        } else {
            paddleData[1][2] = 1;
        }
        paddleData[1][3] = 0;
        paddleData[1][4] = 0;
        paddleData[1][5] = -1;
        paddleData[1][6] = 0;
        paddleData[1][7] = 0;
        paddleData[1][8] = -1;
        int i;
        // Chooses the opponent's sprite bases; stage 3 first rearms all eight holes with timer 0,
        // so each rerolls on its first frame, and then falls through to share stage 4's bases.
        switch (stage) {
            case 0:
                opponentFrameBase = 19;
                opponentAltFrameBase = 22;
                break;
            case 2:
            case 1:
                opponentFrameBase = 61;
                opponentAltFrameBase = 64;
                break;
            case 3:
                for (i = 0; i < 8; i++) {
                    targetStates[i][2] = 0;
                }
            case 4:
                opponentFrameBase = 66;
                opponentAltFrameBase = 69;
                break;
            case 5:
            case 6:
                opponentFrameBase = 71;
                opponentAltFrameBase = 74;
                break;
        }
    }

    /**
     * aimer holds [0] x, [1] y, [2] hit flash frames, [3] hits toward losing a form, [4] forms
     * left (1 or 2 here, 1000 for stage 5), [5] owner of the last ball to hit it. It starts at
     * field (10, 67) stepping right, and the first drawAimer clamps x up to 18.
     */
    private void initAimer() {
        aimStep = 1;
        switch (stage) {
            case 0:
                aimer[0] = 10;
                aimer[1] = 67;
                aimer[2] = 0;
                aimer[3] = 0;
                aimer[4] = 1;
                break;
            case 2:
            case 4:
                aimer[0] = 10;
                aimer[1] = 67;
                aimer[2] = 0;
                aimer[3] = 0;
                aimer[4] = 2;
                break;
            case 5:
                aimer[0] = 10;
                aimer[1] = 67;
                aimer[2] = 0;
                aimer[3] = 0;
                aimer[4] = 1000;
                aimerActive = true;
                break;
            case 1:
                break;
            case 3:
                break;
        }
    }

    /**
     * Sets up the stage's balls and their owners. Match stages and stage 5 start four balls on
     * each baseline; stage 1 keeps eight hidden balls at (110, 67) for spawnBall; stage 3 lines
     * six balls up on the player's baseline at x 38, 58 and so on up to 138.
     */
    private void initBalls() {
        currentSpeed = 0;  //速度
        movingBallMask = 0; //运动掩码
        wallBounceMask = 0;//撞墙掩码
        ballCount = 0;
        ballX = 0;
        ballY = 0;
        switch (stage) {
            case 0:
            case 2:
            case 4:
            case 6:
                ballCount = 8;//初始球个数为8，0-7个
                for (int i = 0; i < ballCount; i++) {
                    bounceCooldown[i] = 0;
                    //球x,y
                    ballData[i][0] = ballData[i][7] = ballStartPositions[i][0];
                    ballData[i][1] = ballData[i][8] = ballStartPositions[i][1];
                    ballData[i][6] = (ballData[i][3] = ballData[i][2] = 0);
                    ballData[i][4] = -10;
                    ballData[i][5] = 1;
                    // Owner comes from the starting row: y 110 belongs to the player (0), y 35 to
                    // the opponent (-1).
                    if (ballData[i][8] >= 110) {
                        ballData[i][9] = 0;//玩家一方是0
                    }
                    if (ballData[i][8] <= 35) {
                        ballData[i][9] = -1;//对方是-1
                    }
                }
                // Row 8 is parked hidden at (0, 0) so overtime can reuse it; chooseTargetBall
                // compares its y with 35, which 0 does not match.
                bounceCooldown[8] = 0;
                ballData[8][7] = ballData[8][0] = 0;
                ballData[8][8] = ballData[8][1] = 0;
                ballData[8][6] = (ballData[8][3] = ballData[8][2] = 0);
                ballData[8][4] = -10;
                ballData[8][5] = 0;
                break;
            case 1:
                ballCount = 8;
                for (int i = 0; i < ballCount; i++) {
                    ballData[i][7] = ballData[i][0] = 110;
                    ballData[i][8] = ballData[i][1] = 67;
                    ballData[i][6] = (ballData[i][3] = ballData[i][2] = 0);
                    ballData[i][4] = -10;
                    ballData[i][5] = 0;
                }
                break;
            case 3:
                ballCount = 6;
                for (int i = 0; i < ballCount; i++) {
                    ballData[i][7] = ballData[i][0] = 38 + i * 20;
                    ballData[i][8] = ballData[i][1] = 110;
                    ballData[i][6] = (ballData[i][3] = ballData[i][2] = 0);
                    ballData[i][4] = -10;
                    ballData[i][5] = 2;
                    ballData[i][9] = 0;
                }
                break;
            case 5:
                ballCount = 8;
                for (int i = 0; i < ballCount; i++) {
                    ballData[i][0] = ballData[i][7] = ballStartPositions[i][0];
                    ballData[i][1] = ballData[i][8] = ballStartPositions[i][1];
                    ballData[i][6] = (ballData[i][3] = ballData[i][2] = 0);
                    ballData[i][4] = -10;
                    ballData[i][5] = 1;

                    if (ballData[i][8] >= 110) {
                        ballData[i][9] = 0;
                    }
                    if (ballData[i][8] <= 35) {
                        ballData[i][9] = -1;
                    }
                }
                break;
        }
    }

    /**
     * Remaining travel for a speed value under constant deceleration, speed²/(8192*|drag|). The
     * motion code lowers speed by |drag/10| (1 for drag -10) each substep and places the ball at
     * origin + ([6] - this) along its heading. A throw at 7 stores 14336, giving 2508; after one
     * frame of 10 substeps 14326 gives 2505, so the ball moved 3 pixels. The power-shot speed
     * 28672 squares to 822083584, still inside int range.
     */
    private int computeSpeed(int speed, int drag) {
        return speed * speed / (8192 * Math.abs(drag));
    }

    /**
     * Length of (dx, dy) as the larger component divided by the cosine or sine of its angle from
     * the tables; for example (10, 10) gives angle 45 and 40960/2896 = 14.
     */
    private int vectorLength(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if ((absX == 0) && (absY == 0)) {
            return 0;
        }
        if ((absX == 0) && (absY != 0)) {
            return absY;
        }
        if ((absX != 0) && (absY == 0)) {
            return absX;
        }

        if (absX >= absY) {
            return Math.abs((absX << 12) / cosScaled(angleDegrees(absX, absY)));
        }
        return Math.abs((absY << 12) / sinScaled(angleDegrees(absX, absY)));
    }

    /**
     * One Newton step toward the square root of value: the average of guess and value/guess; guess
     * must not be 0.
     */
    private int newtonStep(int guess, int value) {
        return (guess + value / guess) / 2;
    }

    /**
     * Redirects a ball that is already moving: first advances it one substep along its old heading
     * and makes that point the new origin, then stores the new heading, the speed shifted left by
     * 11 and the new run length. It leaves the owner [9] and launchCount untouched.
     */
    private void launchBall(int ballIndex, int angle, int speed) {
        ballData[ballIndex][3] -= Math.abs(ballData[ballIndex][4] / 10);
        currentSpeed = computeSpeed(ballData[ballIndex][3], ballData[ballIndex][4]);
        int dx = componentX(ballData[ballIndex][6] - currentSpeed, ballData[ballIndex][2]);
        int dy = componentY(ballData[ballIndex][6] - currentSpeed, ballData[ballIndex][2]);
        // Origin and current position both become the advanced point, so the new run starts there.
        ballX = ballData[ballIndex][0] = (ballData[ballIndex][7] = ballData[ballIndex][0] + dx);
        ballY = ballData[ballIndex][1] = (ballData[ballIndex][8] = ballData[ballIndex][1] + dy);
        ballData[ballIndex][2] = angle;
        ballData[ballIndex][3] = (Math.abs(speed) << 11);
        ballData[ballIndex][4] = -10;
        ballData[ballIndex][6] = computeSpeed(ballData[ballIndex][3], ballData[ballIndex][4]);
        shotPending = false;
        movingBallMask |= 1 << ballIndex;
    }

    /**
     * Starts a throw by one side (1 player, 2 opponent): frees that side's hold and target, sets
     * heading and speed, and marks the ball as that side's thrown ball in [9].
     */
    private void launchBallWithSide(int ballIndex, int angle, int speed, int side) {
        if (side == 1) {
            paddleData[0][5] = -1;//targetBallIndex
            paddleData[0][8] = -1;//heldBallIndex

            if (stage % 2 == 0) {
                launchCount += 1;
            }

        }
        if (side == 2) {
            paddleData[1][5] = -1;
            paddleData[1][8] = -1;
        }

        ballData[ballIndex][2] = angle;
        ballData[ballIndex][3] = (Math.abs(speed) << 11);
        // 次数攒够后，这一球高速射向对手
        if (launchCount > 3 + roundIndex) {
            needsClear = true;
            int lead = 0;
            // Lead: while the opponent is walking toward a ball, the shot aims 12 + stage pixels
            // further in the direction it is heading, e.g. 14 pixels in stage 2.
            if ((paddleData[1][3] == 0) && (paddleData[1][5] != -1)) {
                lead = ballData[paddleData[1][5]][0] - paddleData[1][0] > 0 ? 1 : -1;
            }
            launchCount = 0;
            // 28672 is 14 << 11, twice a normal throw at 7.
            ballData[ballIndex][3] = 28672;
            // Aimed from the ball's current spot at the opponent's position plus the lead.
            ballData[ballIndex][2] = angleDegrees(paddleData[1][0] - ballData[ballIndex][7] + lead * (12 + stage), paddleData[1][1] - ballData[ballIndex][8]);
        }

        ballData[ballIndex][4] = -10;
        ballData[ballIndex][6] = computeSpeed(ballData[ballIndex][3], ballData[ballIndex][4]);
        ballData[ballIndex][9] = side;
        shotPending = false;
        movingBallMask |= 1 << ballIndex;
    }

    private int integerSqrt(int distance, int drag) {
        // Squares back through the same scale as computeSpeed; starting the guess at the product
        // itself means the loop only stops once the estimate stops shrinking.
        int product = 8192 * Math.abs(drag) * distance;
        int guess = product;
        int next = newtonStep(guess, product);
        while (guess > next) {
            guess = next;
            next = newtonStep(guess, product);
        }
        return guess;
    }

    /**
     * 飞向对方一侧的球中x坐标最小者的x坐标
     */
    public int incomingBallX() {

        // Used by the stage 1 opponent; 200 marks a ball that is not a candidate, and if the
        // chosen x is still 200 or lies outside 18..158 the result is 71.
        int i = 0;
        int[] targetX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        for (i = 0; i < ballCount; i++) {
            targetX[i] = 200;
            if ((ballData[i][5] != 0) && (ballData[i][3] != 0) && (ballData[i][9] != -1) && (ballData[i][8] <= 85)) {
                // Normalises the stored heading to 0..359 in place as a side effect.
                ballData[i][2] = ballData[i][2] % 360;
                if (ballData[i][2] < 0) {
                    ballData[i][2] += 360;
                }
                if (ballData[i][2] > 180) {
                    targetX[i] = ballData[i][7];
                }
            }
        }
        i = 0;
        for (int j = 0; j < ballCount; j++) {
            if ((targetX[j] != 200) && (ballData[j][9] != -1) && (ballData[j][9] != 0) && (ballData[j][5] != 0) && (targetX[i] >= targetX[j])) {
                i = j;
            }
        }
        if ((targetX[i] < 18) || (targetX[i] > 158)) {
            targetX[i] = 71;
        }
        return targetX[i];
    }

    /**
     * Opponent (1): takes its targeted ball only when standing within 2 pixels of it, and lifts it
     * to y 37. Player (0): with nothing held or targeted, grabs a resting ball on the player's
     * baseline within 8 pixels, the highest qualifying index winning, and lifts it to y 100.
     * Neither side picks up from tick 1500 on.
     */
    public void pickUpBall(int playerIndex) {
        if ((playerIndex == 1) && (gameTicks < 1500)) {
            if ((paddleData[1][5] != -1) && (paddleData[1][8] == -1)) {
                if (Math.abs(paddleData[1][0] - ballData[paddleData[1][5]][7]) < 3) {
                    paddleData[1][8] = paddleData[1][5];
                    ballData[paddleData[1][8]][8] = ballData[paddleData[1][8]][1] = 37;
                }

            }

        } else if ((playerIndex == 0) && (gameTicks < 1500)) {
            boolean found = false;
            if ((paddleData[0][5] == -1) && (paddleData[0][8] == -1)) {
                for (int i = 0; i < ballCount; i++) {
                    if ((ballData[i][5] != 0) && (ballData[i][3] == 0) && (ballData[i][8] == 110) &&
                            (Math.abs(paddleData[0][0] - ballData[i][7]) < 9)) {
                        found = true;
                        paddleData[0][8] = (paddleData[0][5] = i);
                    }
                }
                if (found) {
                    ballData[paddleData[0][8]][8] = ballData[paddleData[0][8]][1] = 100;
                }
            }
        }
    }

    /**
     * Moves the opponent one step of its speed toward targetX and returns true when it ends within
     * 5 pixels; a target equal to its x steps it left.
     */
    public boolean stepTowardX(int targetX) {
        if (targetX - paddleData[1][0] > 0) {
            paddleData[1][0] += paddleData[1][2];
        } else {
            paddleData[1][0] -= paddleData[1][2];
        }
        if (Math.abs(targetX - paddleData[1][0]) <= 5) {
            return true;
        }
        return false;
    }

    /**
     * While nothing is held and time remains, targets the nearest resting ball whose origin is on
     * the opponent's baseline (y 35), or -1 if there is none; a bomb resting there overrides the
     * choice. Then walks toward the target and tries a pickup once within 5 pixels.
     */
    public void chooseTargetBall() {
        int nearest = 0;
        int j;
        if ((paddleData[1][8] == -1) && (gameTicks < 1500)) {
            // Index 9 is a sentinel whose distance 1200 is never lowered, because ballCount is at
            // most 9 and the loops stop before index 9.
            nearest = 9;
            int[] distances = {1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200};
            for (j = 0; j < ballCount; j++) {
                if ((ballData[j][5] != 0) && (ballData[j][3] == 0) && (ballData[j][1] == 35)) {
                    distances[j] = Math.abs(ballData[j][7] - paddleData[1][0]);
                }
            }
            for (j = 0; j < ballCount; j++) {
                if (distances[nearest] > distances[j]) {
                    nearest = j;
                }
            }
            if (nearest == 9) {
                nearest = -1;
            }
            if (ballData[8][1] == 35) {
                nearest = 8;
            }
            paddleData[1][5] = nearest;
        }
        if ((paddleData[1][5] != -1) && (paddleData[1][8] == -1) && (stepTowardX(ballData[paddleData[1][5]][0]))) {
            pickUpBall(1);
        }

    }

    /**
     * Stage 5 opponent: with a ball in hand, walks under the aimer and throws straight down (90
     * degrees, speed 7) once within 5 pixels.
     */
    public void throwAtAimer() {
        if ((paddleData[1][5] != -1) && (paddleData[1][8] != -1)) {
            countBallsPerSide();
            if (stepTowardX(aimer[0])) {
                launchBallWithSide(paddleData[1][8] % ballCount, 90, 7, 2);
            }
        }
    }

    /**
     * Match stages: throws the held ball straight down at once, except while the player is stunned
     * and the opponent's side holds more than one ball, when it first walks over to the player's
     * x.
     */
    public void tryShoot() {
        if ((paddleData[1][5] != -1) && (paddleData[1][8] != -1)) {
            if (paddleData[0][3] == 2) {
                countBallsPerSide();
                if (farSideCount <= 1) {
                    launchBallWithSide(paddleData[1][8] % ballCount, 90, 7, 2);
                } else if (stepTowardX(paddleData[0][0])) {
                    launchBallWithSide(paddleData[1][8] % ballCount, 90, 7, 2);
                }
            } else {
                launchBallWithSide(paddleData[1][8] % ballCount, 90, 7, 2);
            }
        }
    }

    /**
     * Stage 3 has no opponent, and stage 1's opponent only slides its bar toward incomingBallX.
     */
    public void updateAi() {
        switch (stage) {
            case 0:
            case 2:
            case 4:
            case 6:
                if (paddleData[1][3] == 0) {
                    cycleCounter = cycleCounter++ % 15;
                    if (cycleCounter == 0) {
                        chooseTargetBall();
                    }
                    tryShoot();
                }
                break;
            case 5:
                if (paddleData[1][3] == 0) {
                    cycleCounter = cycleCounter++ % 15;
                    if (cycleCounter == 0) {
                        chooseTargetBall();//选择目标
                    }
                    throwAtAimer();
                }
                break;
            case 3:
                break;
            case 1:
                stepTowardX(incomingBallX());//移向来球的位置
                break;

        }

    }

    /**
     * Draws the stage background, collected prizes and the HUD: the time and power bars appear
     * only on match stages, the holes only in stage 3, and the round-win marks of both sides on
     * every stage.
     */
    public void drawHud(Graphics g) {
        g.drawImage(backgroundImage, 0, -28, 0);

        if (itemCollected[0] == 1) {
            g.drawImage(images[31], 67, 153, 0);

        }
        if (itemCollected[1] == 1) {
            g.drawImage(images[43], 115 - 14, 152, 0);
            g.drawImage(images[42], 115 - 14, 160, 0);

        }
        if (itemCollected[2] == 1) {
            g.drawImage(images[48], 134, 153, 0);
        }
        int elapsedWidth;
        switch (stage) {
            case 2:
            case 4:
            case 6:
            case 0:
                // The dark cover over the time bar shrinks from the left as ticks pass; at tick
                // 750 it spans only x 61 to 84.
                elapsedWidth = gameTicks * 48 / 1500;//计时
                if (elapsedWidth > 48) {
                    elapsedWidth = 48;
                }
                g.setColor(0x4a0404);
                g.fillRect(37 + elapsedWidth, 5, 48 - elapsedWidth, 6);//剩余时间条
                // Power bar shrinks with launchCount out of 3 + roundIndex launches.
                g.fillRect(88 + 4, 5, 48 - launchCount * 48 / (3 + roundIndex), 6);
                drawNumber(g, 6, score, 68, -19);//显示游戏总得分
                g.drawImage(images[34], 39, -22 - 2, 0);//玩家头像
                // Opponent head by stage: (stage + 1)/2 gives 35 for stage 0, 36 for stages 1 and
                // 2, 37 for 3 and 4, and 38 for 5 and 6.
                g.drawImage(images[35 + (stage + 1) / 2], 119, -22 - 2, 0);//对手头像

                break;
            case 1:
            case 5:
                drawNumber(g, 6, score, 68, -19);
                g.drawImage(images[34], 39, -22 - 2, 0);
                g.drawImage(images[35 + (stage + 1) / 2], 119, -22 - 2, 0);
                break;
            case 3:
                for (int k = 0; k < 8; k++) {
                    int holeX = perspectiveX(targetPositions[k][0], targetPositions[k][1]);

                    g.drawImage(images[54], holeX, targetPositions[k][1], 17);
                }
                drawNumber(g, 6, score, 68, -19);//显示游戏总得分
                g.drawImage(images[34], 39, -22 - 2, 0);//玩家头像
                g.drawImage(images[35 + (stage + 1) / 2], 119, -22 - 2, 0);
                break;
        }

        if (roundWins[0] > 0) {
            g.drawImage(images[50], 24, -22, 0);//胜局标志
            if (roundWins[0] == 2) {
                g.drawImage(images[50], 9, -22, 0);
            }

        }
        if (roundWins[1] > 0) {
            // The opponent's win marks use a stage-specific picture, 50 + stage/2.
            g.drawImage(images[50 + (stage / 2)], 143, -22, 0);
            if (roundWins[1] == 2) {
                g.drawImage(images[50 + (stage / 2)], 158, -22, 0);
            }
        }
    }

    /**
     * Draws the aimer in one of eight poses by picking one of two frames and a DirectGraphics
     * transform: 90, 180 and 270 rotate, 16384 flips vertically and 16564 is that flip plus a
     * 180-degree rotation; anchor 3 centres the image on the point.
     */
    public void drawAimSprite(Graphics g, int direction, int frame1, int frame2, int x) {
        switch (direction) {
            case 0:
                g.drawImage(images[frame1], x, aimer[1], 3);
                break;
            case 2:
                directGraphics.drawImage(images[frame1], x, aimer[1] - 2, 3, 90);
                break;
            case 6:
                directGraphics.drawImage(images[frame1], x, aimer[1] - 2, 3, 270);
                break;
            case 1:
                directGraphics.drawImage(images[frame2], x, aimer[1] - 1, 3, 180);
                break;
            case 5:
                g.drawImage(images[frame2], x, aimer[1] - 1, 3);
                break;
            case 3:
                directGraphics.drawImage(images[frame2], x, aimer[1] - 1, 3, 16384);
                break;
            case 7:
                directGraphics.drawImage(images[frame2], x, aimer[1] - 2, 3, 16564);
                break;
            case 4:
                directGraphics.drawImage(images[frame1], x, aimer[1], 3, 180);
                break;
        }
    }

    /**
     * Moves the aimer one pixel, bouncing between x 18 and 158, runs its hit sequence and then
     * draws it for the current stage.
     */
    public void drawAimer(Graphics g, int direction) {
        aimer[0] += aimStep;

        if (aimer[0] > 158) {
            aimer[0] = 158;
            aimStep = -1;
        }
        if (aimer[0] < 18) {
            aimer[0] = 18;
            aimStep = 1;
        }
        // Squeeze for the aimer's row, e.g. x 158 becomes 70*115/140 + 88 = 145; stage 5 uses the
        // full perspective instead because its aimer changes depth.
        int screenX = (aimer[0] - 88) * 115 / 140 + 88;
        if (stage == 5) {
            screenX = perspectiveX(aimer[0], aimer[1]);
        }
        // Hit sequence: kickBall sets [2] to 9 and each frame counts it down. At 6 the hit is
        // counted, scoring 10 if the player threw the ball; every 8 counted hits cost one form in
        // [4], and a hit on the last form (0) forces [3] to 100 so the aimer is used up at once.
        if (aimer[2] > 0) {
            aimer[2] -= 1;

            if (aimer[2] == 6) {
                aimer[3] += 1;
                if (aimer[5] == 1) {
                    score += 10;
                    if (aimer[4] == 0) {
                        shotScored = true;
                    }
                }
                if (aimer[4] == 0) {
                    aimer[3] = 100;
                }
            }
            // The +10 label shows for the last eight frames of a hit by the player ([2] from 7
            // down to 0).
            if ((aimer[5] == 1)) {
                if (aimer[2] <= 7) {
                    drawNumber(g, 2, 10, screenX, aimer[1] - 10);
                }
            }
            if (aimer[3] > 7) {
                aimer[4] -= 1;
                aimer[3] = 0;
            }
            if (aimer[4] < 0) {
                aimerActive = false;
                aimer[4] = 0;
            }
        }
        // Odd [2] values skip drawing, so the aimer flickers during a hit; the per-stage sprites
        // show fewer pieces as forms are lost.
        if (aimer[2] % 2 == 0) {
            switch (stage) {
                case 0:
                    if (aimer[4] == 1) {
                        drawAimSprite(g, direction, 32, 33, screenX);
                    }
                    if (aimer[4] == 0) {
                        g.drawImage(images[31], screenX, aimer[1], 3);
                    }
                    break;
                case 2:
                    if (aimer[4] == 2) {
                        g.drawImage(images[41], screenX, aimer[1], 3);
                    }
                    if (aimer[4] == 1) {
                        g.drawImage(images[41], screenX, aimer[1], 3);
                        g.drawImage(images[42], screenX, aimer[1] - 7, 3);
                    }
                    if (aimer[4] == 0) {
                        g.drawImage(images[41], screenX, aimer[1], 3);
                        g.drawImage(images[42], screenX, aimer[1] - 7, 3);
                        g.drawImage(images[43], screenX, aimer[1] - 14, 3);
                    }
                    break;
                case 4:
                    if (aimer[4] == 2) {

                        if (aimStep >= 0) {
                            // 8192 is DirectGraphics' horizontal flip, used while the aimer moves
                            // right.
                            directGraphics.drawImage(images[44 + (gameTicks / 8 % 2)], screenX, aimer[1], 3, 8192);//水平翻转
                        } else if (aimStep < 0) {
                            g.drawImage(images[44 + (gameTicks / 8 % 2)], screenX, aimer[1], 3);
                        }
                    }
                    if (aimer[4] == 1) {
                        drawAimSprite(g, direction, 46, 47, screenX);
                    }
                    if (aimer[4] == 0) {
                        g.drawImage(images[48], screenX, aimer[1], 3);
                    }
                    break;
                case 5:
                    // (y - 32)/30 picks the depth frame, e.g. y 67 gives 1.
                    int depthIndex = (aimer[1] - 32) / 30;
                    g.drawImage(images[58 + depthIndex - (gameTicks / 2 % 2)], screenX, aimer[1], 3);
                    break;
            }
        }
    }

    /**
     * Draws the opponent at its squeezed x in walk or stunned frames; in stage 3 it instead
     * advances and draws the eight holes, so hole timers move on every frame that draws the
     * opponent, result screens included.
     */
    public void drawOpponent(Graphics g) {
        int opponentX = compressX(paddleData[1][0]);
        switch (stage) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
                if (paddleData[1][3] == 0) {
                    // (gameTicks >> 1) % 3 cycles three walk frames, two ticks each.
                    g.drawImage(images[opponentFrameBase + (gameTicks >> 1) % 3], opponentX, paddleData[1][1] - 13, 17);

                } else if (paddleData[1][3] == 2) {
                    g.drawImage(images[opponentAltFrameBase + (paddleData[1][4] >> 2) % 2], opponentX, paddleData[1][1] - 12, 17);
                }
                break;
            case 1:
                if (paddleData[1][3] == 0) {
                    g.drawImage(images[opponentFrameBase + (gameTicks >> 1) % 3], opponentX, paddleData[1][1] - 13, 17);

                } else if (paddleData[1][3] == 2) {
                    g.drawImage(images[opponentAltFrameBase + (paddleData[1][4] >> 2) % 2], opponentX, paddleData[1][1] - 10, 17);
                }
                break;
            case 3:
                for (int j = 0; j < 8; j++) {
                    targetStates[j][2]--;
                    if (targetStates[j][2] < 0) {
                        // A hole whose timer ran out rerolls its mode 0..2 at random; a hit hole
                        // (mode 4) first adds one to its hit count.
                        targetStates[j][2] = targetRespawnTimes[j];
                        if (targetStates[j][0] == 4) {
                            targetStates[j][1] += 1;
                        }
                        targetStates[j][0] = Math.abs(random.nextInt()) % 3;//随机决定洞中目标的状态
                    }
                    int holeX = perspectiveX(targetPositions[j][0], targetPositions[j][1]);
                    // A hit sets the timer to 400, so the +10 and the explosion show for its first
                    // 8 frames here (399 down to 392).
                    if (targetStates[j][2] > 391) {
                        drawNumber(g, 2, 10, holeX - 5, targetPositions[j][1] - 18);
                        g.drawImage(images[55 + ((targetStates[j][2] / 4) % 2)], holeX, targetPositions[j][1] - 8, 17);
                    }
                    if (targetStates[j][0] == 1) {
                        // Clips the sprite so only its top 5 pixels (peeking) or 10 pixels raised
                        // by 5 (up) rise out of the hole; the clip is then restored to the whole
                        // screen in field coordinates.
                        g.setClip(holeX - 10, targetPositions[j][1], 20, 5);
                        g.drawImage(images[67], holeX, targetPositions[j][1], 17);
                        g.setClip(0, 0 - 28, getWidth(), getHeight());
                    } else if (targetStates[j][0] == 2) {
                        g.setClip(holeX - 10, targetPositions[j][1] - 5, 20, 10);
                        g.drawImage(images[67], holeX, targetPositions[j][1] - 5, 17);
                        g.setClip(0, 0 - 28, getWidth(), getHeight());
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Three-phase dotted pattern under the stage 1 opponent bar, changing every 8 ticks; the third
     * phase adds a white line.
     */
    public void drawGrassPattern(Graphics g, int x, int y) {
        g.setColor(197, 254, 177);
        int i;
        switch ((gameTicks / 8) % 3) {
            case 0:
                for (i = 0; i < 5; i++) {
                    g.fillRect(2 + i * 2 + x, 6 + y, 1, 1);
                    g.fillRect(3 + i * 2 + x, 7 + y, 1, 1);
                }
                break;
            case 1:
                for (i = 0; i < 5; i++) {
                    g.fillRect(4 + i * 2 + x, 6 + y, 1, 1);
                    g.fillRect(2 + i * 2 + x, 7 + y, 1, 1);
                }
                break;
            case 2:
                for (i = 0; i < 5; i++) {
                    g.fillRect(3 + i * 2 + x, 6 + y, 1, 1);
                    g.fillRect(4 + i * 2 + x, 7 + y, 1, 1);
                }
                g.setColor(255, 255, 255);
                g.fillRect(1 + x, 2 + y, 11, 1);
                break;
        }
    }

    /**
     * Moves and draws the player, draws both bars in stage 1 and shows the time-up picture from
     * tick 1500. The position update lives here, so the player moves only on frames that draw
     * paddles.
     */
    public void drawPaddles(Graphics g) {
        int opponentX;
        if (gameTicks >= 1500) {
            g.setColor(255, 0, 0);
            g.drawImage(images[83], 88, 34, 17);
        }
        if (stage == 1) {
            opponentX = compressX(paddleData[1][0]);
            g.drawImage(images[39], opponentX, 35, 17);

            drawGrassPattern(g, opponentX - 7, 35);
            g.drawImage(images[40], paddleData[0][0], 103, 17);
        }
        if ((paddleData[0][3] == 0) && (gameTicks < 1500)) {
            paddleData[0][0] += playerVelocity;
        }
        // Clamped to the field's x range 18..158; reaching an edge also stops the walk.
        if (paddleData[0][0] >= 158) {
            paddleData[0][0] = 158;
            playerVelocity = 0;
        }
        if (paddleData[0][0] <= 18) {
            paddleData[0][0] = 18;
            playerVelocity = 0;
        }
        // Sprite: idle or walk frames when empty-handed, carrying frames when holding, and three
        // stunned frames (14 to 16) while the mode is 2.
        if (paddleData[0][3] == 0) {
            if (paddleData[0][8] == -1) {
                if (playerVelocity == 0) {
                    g.drawImage(images[3], paddleData[0][0], paddleData[0][1] - 15, 17);
                } else {
                    g.drawImage(images[17 + ((gameTicks >> 1) % 2)], paddleData[0][0], paddleData[0][1] - 15, 17);
                }
            } else if (paddleData[0][8] != -1) {
                if (playerVelocity == 0) {
                    g.drawImage(images[25], paddleData[0][0], paddleData[0][1] - 15, 17);
                } else {
                    g.drawImage(images[24 + ((gameTicks >> 1) % 3)], paddleData[0][0], paddleData[0][1] - 15, 17);
                }
            }
        } else if (paddleData[0][3] == 2) {
            g.drawImage(images[14 + ((paddleData[0][4] >> 2) % 3)], paddleData[0][0], paddleData[0][1] - 9, 17);
        }
    }

    /**
     * Steps every ball once per frame and draws it. Hidden balls only lose their moving bit;
     * resting balls on a baseline are spread apart; fast balls take 10 substeps with every
     * collision check; slower moving balls are relaunched at speed 5 so they keep rolling until a
     * baseline stops them.
     */
    public void moveAndDrawBalls(Graphics g) {
        for (int k = 0; k < ballCount; k++) {
            if (ballData[k][5] == 0) {
                // Clears ball k's bit in the 16-bit moving mask.
                movingBallMask &= 65535 ^ 1 << k;

            } else {
                if (ballData[k][3] == 0) {
                    // 静止在底线上的球互相推开
                    if ((ballData[k][8] == 35) || (ballData[k][8] == 110)) {
                        for (int n = 0; n < ballCount; n++) {
                            if (((ballData[n][8] == 35) || (ballData[n][8] == 110)) && (paddleData[1][8] != k) &&
                                    (paddleData[0][8] != k) && (paddleData[1][8] != n) && (paddleData[0][8] != n)) {
                                int dx = ballData[n][7] - ballData[k][7];
                                int dy = ballData[n][8] - ballData[k][8];
                                // Two resting balls closer than 12 pixels (distance² under 144)
                                // each move 1 pixel apart per frame; held balls are left out so
                                // they stay under their paddle.
                                if (dx * dx + dy * dy < 144) {
                                    if (dx >= 0) {
                                        ballData[n][7] += 1;
                                        ballData[k][7] -= 1;
                                    } else {
                                        ballData[k][7] += 1;
                                        ballData[n][7] -= 1;
                                    }
                                    if (ballData[n][7] < 18) {
                                        ballData[n][7] = 18;
                                    } else if (ballData[n][7] > 158) {
                                        ballData[n][7] = 158;
                                    }
                                }
                            }
                        }
                    }
                    // The resting position becomes both origin and drawn spot and is also
                    // published through ballX and ballY.
                    ballData[k][0] = ballX = ballData[k][7];
                    ballData[k][1] = ballY = ballData[k][8];
                    movingBallMask &= 65535 ^ 1 << k;
                    // A resting ball forgets all its collision partners.
                    bounceCooldown[k] = 1024;
                } else if (Math.abs(ballData[k][3]) > 8192) {
                    // 每帧分10步移动并检测碰撞
                    for (int n = 1; n < 11; n++) {
                        // Each substep lowers speed by one drag step and places the ball at origin
                        // + ([6] - remaining distance) along its heading; the checks that follow
                        // may rebase the origin.
                        ballData[k][3] -= Math.abs(ballData[k][4] / 10);
                        currentSpeed = computeSpeed(ballData[k][3], ballData[k][4]);
                        int dx = componentX(ballData[k][6] - currentSpeed, ballData[k][2]);
                        int dy = componentY(ballData[k][6] - currentSpeed, ballData[k][2]);
                        ballData[k][7] = (ballX = ballData[k][0] + dx);
                        ballData[k][8] = (ballY = ballData[k][1] + dy);

                        bounceOffWalls(k, n);
                        resetBallIfOut(k);
                        if (stage == 3) {
                            checkTargetHits(k);
                        }
                        checkGoalHits(k, n);
                        applyAimerKick(k, n);
                        // Only thrown balls (owner 1 or 2) collide with other thrown balls.
                        if ((ballData[k][9] == 0) || (ballData[k][9] == -1)) {
                        } else {
                            collideBalls(k, n);
                        }
                        // Headings are brought back into 0..359 after each substep because the
                        // bounce code can produce values outside it.
                        ballData[k][2] %= 360;
                        if (ballData[k][2] < 0) {
                            ballData[k][2] += 360;
                        }
                        // 避免球几乎水平运动
                        if ((ballData[k][2] >= 0) && (ballData[k][2] < 5)) {
                            // Rebasing at 5, 175, 185 or 355 degrees keeps every heading at least
                            // 5 degrees from horizontal, so the ball keeps some vertical travel.
                            launchBall(k, 5, ballData[k][3] >> 11);
                        } else if ((ballData[k][2] > 175) && (ballData[k][2] <= 180)) {
                            launchBall(k, 175, ballData[k][3] >> 11);
                        } else if ((ballData[k][2] > 180) && (ballData[k][2] < 185)) {
                            launchBall(k, 185, ballData[k][3] >> 11);
                        } else if ((ballData[k][2] > 355) && (ballData[k][2] < 360)) {
                            launchBall(k, 355, ballData[k][3] >> 11);
                        }
                    }

                } else {
                    // Speed at or below 8192 (4 << 11) but not zero: the ball is relaunched at 5
                    // (10240) along the same heading, so it does not settle mid-field.
                    launchBall(k, ballData[k][2], 5);
                }
                if (ballData[k][5] != 0) {
                    if (paddleData[0][8] == k) {
                        ballData[k][0] = ballData[k][7] = paddleData[0][0];
                        // The held player ball shifts between x - 2 and x every 4 ticks.
                        int wobble = ((gameTicks >> 2) % 2) << 1;
                        wobble -= 2;
                        ballData[paddleData[0][8]][7] += wobble;
                    }
                    if (paddleData[1][8] == k) {
                        ballData[k][0] = ballData[k][7] = paddleData[1][0];
                    }
                    // Depth index from y: 35 gives 0 (far), 67 gives 1, 110 gives 2 (near); it
                    // picks both the ball picture and the bomb-style frame, which runs from 57 to
                    // 60.
                    int depthIndex = (ballData[k][8] - 32) / 30;
                    int screenX = perspectiveX(ballData[k][7], ballData[k][8]);
                    if (ballData[k][5] == 1) {
                        g.drawImage(images[0 + depthIndex], screenX, ballData[k][8], 3);
                    } else if (ballData[k][5] == 2) {
                        g.drawImage(images[58 + depthIndex - (gameTicks / 2 % 2)], screenX, ballData[k][8] - 3, 3);
                    }
                    // Ball 8 is the overtime bomb. Its countdown digit shows only while
                    // animationFrame is 0, as it is during play; once an explosion is due, the
                    // blast frames are drawn until (animationFrame / 4) % 2 is 1, and then the
                    // bomb is hidden.
                    if (k == 8) {
                        // countdown 100 shows 9, and 50 shows 4.
                        int seconds = countdown * 9 / 100;
                        if (animationFrame == 0) {
                            drawNumber(g, 1, seconds, screenX, ballData[k][8]);
                        }
                        if ((explodePending) && (bombFlying)) {
                            g.drawImage(images[55 + (animationFrame / 4 % 2)], screenX, ballData[k][8] - 3, 3);//爆炸
                            if (animationFrame / 4 % 2 == 1) {
                                explodePending = false;
                                bombFlying = false;
                                ballData[8][5] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stage 1 feeder: at ticks 25, 75, 125 and so on up to 425, the ball numbered gameTicks/50 is
     * shown and thrown as a player ball at speed 6, e.g. tick 125 throws ball 2. The angle is
     * 135..154, or 235..254 when the tick is a multiple of 3, as at tick 75.
     */
    public void spawnBall() {
        if ((gameTicks % 50 == 25) && (gameTicks / 50 <= ballCount)) {
            int angle = Math.abs(random.nextInt()) % 20 + 135;
            if ((gameTicks % 3 == 0)) {
                angle = Math.abs(random.nextInt()) % 20 + 235;
            }
            int ball = gameTicks / 50;
            ballData[ball][5] = 1;
            launchBallWithSide(ball, angle, 6, 1);
        }
    }

    /**
     * Match rules. Before tick 1500 a round ends as soon as every ball rests on one side; all on
     * the opponent's side is a player win (+50). From tick 1500, once every ball has settled, more
     * balls on the opponent's side means a player win, more on the player's side a loss, and a tie
     * goes to overtime (state 11). With the bomb in play, time-out or a spent countdown makes it
     * explode, and the side it rests on loses the round.
     */
    public void checkRoundEnd() {
        if (gameTicks < 1500) {
            if (farSideCount == ballCount) {
                roundWins[0]++;
                // A ball held by the losing side is dropped back onto its baseline, so the result
                // screens draw it resting.
                if (paddleData[1][8] != -1) {
                    ballData[paddleData[1][8]][8] = ballData[paddleData[1][8]][1] = 35;
                    paddleData[1][8] = -1;
                }
                paddleData[1][5] = -1;
                score += 50;
                state = 9;
            } else if (nearSideCount == ballCount) {
                roundWins[1]++;
                if (paddleData[0][8] != -1) {
                    ballData[paddleData[0][8]][8] = ballData[paddleData[0][8]][1] = 110;
                    paddleData[0][8] = -1;
                }
                state = 10;
            }
        } else if ((gameTicks >= 1500) && (farSideCount + nearSideCount == ballCount)) {
            if (bombFlying) {
                explodePending = true;
            } else if (farSideCount > nearSideCount) {
                roundWins[0]++;
                if (paddleData[1][8] != -1) {
                    ballData[paddleData[1][8]][8] = ballData[paddleData[1][8]][1] = 35;
                    paddleData[1][8] = -1;
                }
                paddleData[1][5] = -1;
                score += 50;
                state = 9;
            } else if (farSideCount < nearSideCount) {
                roundWins[1]++;
                if (paddleData[0][8] != -1) {
                    ballData[paddleData[0][8]][8] = ballData[paddleData[0][8]][1] = 110;
                    paddleData[0][8] = -1;
                }
                state = 10;
            } else if (farSideCount == nearSideCount) {
                state = 11;
            }

        }
        if ((explodePending) && (bombFlying)) {
            if (ballData[8][8] == 35) {
                roundWins[0]++;
                System.out.println("bomb_blast--win_lose[0]--" + roundWins[0]);
                if (paddleData[1][8] != -1) {
                    ballData[paddleData[1][8]][8] = ballData[paddleData[1][8]][1] = 35;
                    paddleData[1][8] = -1;
                }
                paddleData[1][5] = -1;
                score += 50;
                state = 9;
            } else if (ballData[8][8] == 110) {
                roundWins[1]++;

                if (paddleData[0][8] != -1) {
                    ballData[paddleData[0][8]][8] = ballData[paddleData[0][8]][1] = 110;
                    paddleData[0][8] = -1;
                }
                state = 10;
            }
        }
    }

    public void countBallsPerSide() {
        farSideCount = 0;
        nearSideCount = 0;
        // Owners 1 and 2, thrown and not yet settled, count for neither side, so the two counts
        // add up to ballCount only when every ball has settled.
        for (int i = 0; i < ballCount; i++) {
            if (ballData[i][9] == -1) {
                farSideCount++;
            } else if (ballData[i][9] == 0) {
                nearSideCount++;
            }
        }
    }

    /**
     * Per-tick timers for play: arms the aimer at tick 300 except in stage 6, runs the bomb
     * countdown only while the bomb rests on a baseline (any flight refills it to 100), and counts
     * down both stun timers, returning a side to mode 0 one tick after its timer reaches 0.
     */
    public void tickTimers() {
        if ((gameTicks == 300) && (stage != 6)) {
            aimerActive = true;
        }
        if (bombFlying) {
            if ((ballData[8][8] == 35) || (ballData[8][8] == 110)) {
                countdown -= 1;
            } else {
                countdown = 100;
            }
            if (countdown <= 0) {
                explodePending = true;
            }
        }
        if (paddleData[0][4] > 0) {
            paddleData[0][4] -= 1;
        } else {
            paddleData[0][3] = 0;
            paddleData[0][4] = 0;
        }
        if (paddleData[1][4] > 0) {
            paddleData[1][4] -= 1;
            // The opponent's stun timer starts at 50 - 2*roundIndex, so this +10 comes 5 ticks
            // into the stun; with roundIndex 1 it starts at 48 and pays at 43.
            if (paddleData[1][4] == 50 - (roundIndex << 1) - 5) {
                score += 10;
            }
        } else {
            paddleData[1][3] = 0;
            paddleData[1][4] = 0;
        }
    }

    /**
     * Advances gameTicks once per play frame and applies each stage's end rule: match stages run
     * tickTimers, countBallsPerSide and checkRoundEnd, and bonus stages score and move to state 9
     * themselves.
     */
    public void updateGame() {
        int resting = 0;
        gameTicks += 1;
        switch (stage) {
            case 0:
            case 2:
            case 4:
            case 6:
                tickTimers();
                countBallsPerSide();//数出双方阵营的球数
                checkRoundEnd();
                break;
            case 1:
                // Stage 1 ends when every ball rests once spawning is over (from tick 450 with
                // eight balls), or at tick 1500, paying 10 for each ball on the opponent's side.
                if (gameTicks / 50 > ballCount) {
                    resting = 0;
                    for (int j = 0; j < ballCount; j++) {
                        if (ballData[j][3] == 0) {
                            resting++;
                        }
                    }
                    if (resting == ballCount) {
                        countBallsPerSide();
                        if (paddleData[1][8] != -1) {
                            ballData[paddleData[1][8]][8] = ballData[paddleData[1][8]][1] = 35;
                            paddleData[1][8] = -1;
                        }
                        paddleData[1][5] = -1;
                        score += farSideCount * 10;
                        state = 9;
                    }
                }
                if (gameTicks >= 1500) {
                    countBallsPerSide();
                    score += farSideCount * 10;
                    if (paddleData[1][8] != -1) {
                        ballData[paddleData[1][8]][8] = ballData[paddleData[1][8]][1] = 35;
                        paddleData[1][8] = -1;
                    }
                    paddleData[1][5] = -1;
                    state = 9;
                }
                break;
            case 3:
                // Stage 3: a hit hole's timer starts at 400 and ordinary timers stay at 16 or
                // below, so all eight at 20 or more means every hole was hit within the last 380
                // frames; that pays 50, and otherwise the stage ends at tick 750.
                boolean allHit = true;
                for (int j = 0; j < 8; j++) {
                    if (targetStates[j][2] < 20) {
                        allHit = false;
                    }
                }
                if (allHit) {//打中所有目标后加分
                    score += 50;
                    state = 9;
                } else if (gameTicks >= 750) {
                    state = 9;
                }
                break;
            case 5:
                tickTimers();
                // Stage 5: pushing the aimer up to y 43 or less pays 100, letting it reach y 102
                // ends with nothing, and lasting to tick 750 pays 50.
                if (aimer[1] <= 43) {
                    score += 100;
                    state = 9;
                } else if (aimer[1] >= 102) {
                    state = 9;
                }
                if (gameTicks >= 750) {
                    score += 50;
                    state = 9;
                }
                break;
        }
    }

    /**
     * Match stages: any thrown ball, whichever side threw it, that lands on the player's baseline
     * within 7 pixels of the player stuns it for 45 ticks and makes it drop what it holds; one
     * landing on the opponent's baseline within 7 pixels stuns the opponent for 50 - 2*roundIndex
     * ticks. Stage 1 bounces balls off both bars instead.
     */
    public void checkGoalHits(int ballIndex, int step) {
        switch (stage) {
            case 0:
            case 2:
            case 4:
            case 6:
                if ((ballData[ballIndex][9] != 0) && (ballData[ballIndex][9] != -1)) {
                    if (ballData[ballIndex][8] == 110) {
                        if (Math.abs(ballData[ballIndex][7] - paddleData[0][0]) < 8) {
                            paddleData[0][3] = 2;//被球击中，进入眩晕状态
                            paddleData[0][4] = 45;
                            if (paddleData[0][8] != -1) {
                                ballData[paddleData[0][8]][8] = ballData[paddleData[0][8]][1] = 110;
                                paddleData[0][8] = -1;
                            }
                            paddleData[0][5] = -1;

                        }

                    } else if (ballData[ballIndex][9] != -1) {
                        if ((ballData[ballIndex][8] == 35) && (Math.abs(ballData[ballIndex][7] - paddleData[1][0]) < 8)) {
                            paddleData[1][3] = 2;
                            paddleData[1][4] = 50 - (roundIndex << 1);
                            if (paddleData[1][8] != -1) {
                                ballData[paddleData[1][8]][8] = ballData[paddleData[1][8]][1] = 35;
                                paddleData[1][8] = -1;
                            }
                        }
                    }
                }
                break;
            case 1:
                // The bars are 30 pixels wide and 2 deep, at y 42 for the opponent and 105 for the
                // player.
                bounceOffRect(ballIndex, step, paddleData[1][0] - 15, 42, 30);
                bounceOffRect(ballIndex, step, paddleData[0][0] - 15, 105, 30);
                break;

        }
    }

    /**
     * Stage 1 bar bounce: if the substep point is strictly inside the bar, backs the ball along
     * its path until it is out, mirrors the heading vertically, rebases the origin there and
     * relaunches 2 speed steps faster; for example a stored speed of 12000 (5 after >> 11) leaves
     * at 7.
     */
    public void bounceOffRect(int ball, int step, int x, int y, int width) {
        int right = x + width;
        int left = x;
        int bottom = y + 2;
        int top = y;
        if ((ballX >= right) || (ballX <= left) || (ballY >= bottom) || (ballY <= top) || (ballData[ball][5] == 0)) {
            return;
        }
        boolean insideY = false;
        if ((ballY < bottom) && (ballY > top)) {
            insideY = true;
        }
        // 沿原路径后退，直到离开挡板区域
        while ((ballX < right) && (ballX > left) && (ballY < bottom) && (ballY > top)) {
            ballData[ball][3] += Math.abs(ballData[ball][4] / 10);
            currentSpeed = computeSpeed(ballData[ball][3], ballData[ball][4]);
            ballX = ballData[ball][0] + componentX(ballData[ball][6] - currentSpeed, ballData[ball][2]);
            ballY = ballData[ball][1] + componentY(ballData[ball][6] - currentSpeed, ballData[ball][2]);
        }
        if (insideY) {
            ballData[ball][2] = 360 - ballData[ball][2];
        }
        ballData[ball][7] = (ballData[ball][0] = ballX);
        ballData[ball][8] = (ballData[ball][1] = ballY);
        ballData[ball][6] = currentSpeed;
        ballX = (ballData[ball][0] + componentX(ballData[ball][6] - currentSpeed * (step - 1) / 10, ballData[ball][2]));
        ballY = (ballData[ball][1] + componentY(ballData[ball][6] - currentSpeed * (step - 1) / 10, ballData[ball][2]));
        ballData[ball][3] += Math.abs(ballData[ball][4] / 10);
        currentSpeed = computeSpeed(ballData[ball][3], ballData[ball][4]);
        ballData[ball][6] = currentSpeed;
        launchBall(ball, ballData[ball][2], (ballData[ball][3] >> 11) + 2);
    }

    /**
     * Aimer collision: within radius + 5 of (targetX, targetY) the hit is recorded (stage 5 nudges
     * the aimer 10 pixels up or down, other stages start the aimer's hit sequence), the ball is
     * backed out along its path, clamped inside the field and its velocity reflected off the line
     * between the two centres.
     */
    public void kickBall(int ballIndex, int step, int targetX, int targetY, int radius) {
        int velocityX = componentX(ballData[ballIndex][3], ballData[ballIndex][2]);
        int velocityY = componentY(ballData[ballIndex][3], ballData[ballIndex][2]);
        int dx = targetX - ballData[ballIndex][7];
        int dy = targetY - ballData[ballIndex][8];
        // With radius 6 a squared distance up to 120 counts as a hit, and the back-out loop below
        // runs until it exceeds 121.
        if (dx * dx + dy * dy <= (5 + radius) * (5 + radius) - 1) {
            if (stage == 5) {
                ballData[ballIndex][2] = ballData[ballIndex][2] % 360;
                if (ballData[ballIndex][2] < 0) {
                    ballData[ballIndex][2] += 360;
                }
                if (ballData[ballIndex][9] == 1) {
                    score += 10;
                }
                // A heading of 180 to 359 moves up the screen, toward the opponent, so the aimer
                // is pushed up; stage 5 ends when it reaches y 43.
                if (ballData[ballIndex][2] >= 180) {
                    aimer[1] -= 10;
                } else if (ballData[ballIndex][2] < 180) {
                    aimer[1] += 10;
                }
            } else {
                aimer[2] = 9;
                aimer[5] = ballData[ballIndex][9];
            }
            while (dx * dx + dy * dy <= (5 + radius) * (5 + radius)) {
                ballData[ballIndex][3] += Math.abs(ballData[ballIndex][4] / 10);
                currentSpeed = computeSpeed(ballData[ballIndex][3], ballData[ballIndex][4]);
                ballX = (ballData[ballIndex][7] = ballData[ballIndex][0] + componentX(ballData[ballIndex][6] - currentSpeed, ballData[ballIndex][2]));
                ballY = (ballData[ballIndex][8] = ballData[ballIndex][1] + componentY(ballData[ballIndex][6] - currentSpeed, ballData[ballIndex][2]));
                dx = targetX - ballX;
                dy = targetY - ballY;
            }
            if (ballX < 18) {
                ballX = 18;
            } else if (ballX > 158) {
                ballX = 158;
            }
            if (ballY < 32) {
                ballY = 32;
            } else if (ballY > 112) {
                ballY = 112;
            }
            // 沿碰撞法线方向反弹
            int angle = angleDegrees(dx, dy);
            int cos = cosScaled(angle);
            int sin = sinScaled(angle);
            // Splits the velocity into its component along the centre line (normal) and across it
            // (tangent), flips the normal and rebuilds the vector; the new heading and speed then
            // come from angleDegrees and vectorLength.
            int normal = velocityX * cos + velocityY * sin >> 12;
            int tangent = velocityX * sin - velocityY * cos >> 12;
            int reflected = -normal;
            int newX = reflected * cos + tangent * sin >> 12;
            int newY = reflected * sin - tangent * cos >> 12;
            ballData[ballIndex][2] = angleDegrees(newX, newY);
            ballData[ballIndex][3] = vectorLength(newX, newY);
            ballData[ballIndex][7] = (ballData[ballIndex][0] = ballX);
            ballData[ballIndex][8] = (ballData[ballIndex][1] = ballY);
            ballData[ballIndex][6] = computeSpeed(ballData[ballIndex][3], ballData[ballIndex][4]);
            currentSpeed = ballData[ballIndex][6];
            ballX = (ballData[ballIndex][0] + componentX(ballData[ballIndex][6] - currentSpeed * (step - 1) / 10, ballData[ballIndex][2]));
            ballY = (ballData[ballIndex][1] + componentY(ballData[ballIndex][6] - currentSpeed * (step - 1) / 10, ballData[ballIndex][2]));
            ballData[ballIndex][3] += Math.abs(ballData[ballIndex][4] / 10);
            currentSpeed = computeSpeed(ballData[ballIndex][3], ballData[ballIndex][4]);
            ballData[ballIndex][6] = currentSpeed;
        }

    }

    /**
     * Stage 3: a ball within 9 pixels on both axes of a fully raised target scores 10, marks the
     * hole hit for 400 frames and returns the ball to rest on the player's baseline at x 28 +
     * 20*ball. A ball resting on the far baseline is returned the same way without scoring.
     */
    public void checkTargetHits(int ball) {
        for (int i = 0; i < 8; i++) {
            int dx = ballData[ball][7] - targetPositions[i][0];
            int dy = ballData[ball][8] - targetPositions[i][1];
            if ((dx > -10) && (dx < 10) && (dy > -10) && (dy < 10) && (targetStates[i][0] == 2)) {
                targetStates[i][0] = 4;
                targetStates[i][2] = 400;
                movingBallMask &= 65535 ^ 1 << ball;
                ballData[ball][0] = ballData[ball][7] = 28 + ball * 20;
                ballData[ball][8] = ballData[ball][1] = 110;
                ballData[ball][6] = (ballData[ball][3] = ballData[ball][2] = 0);
                ballData[ball][4] = -10;
                ballData[ball][5] = 2;
                ballData[ball][9] = 0;
                score += 10;
            }
            if ((ballData[ball][9] == -1) && (ballData[ball][8] == 35)) {
                movingBallMask &= 65535 ^ 1 << ball;
                ballData[ball][0] = ballData[ball][7] = 28 + ball * 20;
                ballData[ball][8] = ballData[ball][1] = 110;
                ballData[ball][6] = (ballData[ball][3] = ballData[ball][2] = 0);
                ballData[ball][4] = -10;
                ballData[ball][5] = 2;
                ballData[ball][9] = 0;
            }
        }
    }

    /**
     * Baseline stop: going below y 110 gives the ball to the player's side and going above y 35 to
     * the opponent's; a ball owned that way whose y equals 35 or 110 stops at ballX, ballY and
     * loses its moving bit. A ball that crosses a baseline, bounces off the wall behind it and
     * comes back therefore settles once its y reaches that baseline.
     */
    public void resetBallIfOut(int ball) {
        if (ballData[ball][8] > 110) {
            ballData[ball][9] = 0;
        }
        if (ballData[ball][8] < 35) {
            ballData[ball][9] = -1;
        }
        if (((ballData[ball][9] == 0) || (ballData[ball][9] == -1)) && ((ballData[ball][8] == 35) || (ballData[ball][8] == 110))) {
            ballData[ball][3] = 0;
            currentSpeed = 0;
            ballData[ball][0] = ballData[ball][7] = ballX;
            ballData[ball][1] = ballData[ball][8] = ballY;
            ballData[ball][6] = 0;
            movingBallMask &= 65535 ^ 1 << ball;
        }
    }

    /**
     * Field walls are x 18 and 158, y 32 and 112. An escaped ball is walked back along its path by
     * undoing deceleration steps until it is inside, its heading is mirrored for each wall touched
     * (180 - a for a side, 360 - a for top or bottom, both at a corner), and its origin is rebased
     * there with [6] set to the remaining distance. For example 30 degrees off the right wall
     * becomes 150.
     */
    public void bounceOffWalls(int ball, int step) {
        boolean hitSide = false;
        boolean hitTopOrBottom = false;
        if (((ballX >= 18) && (ballX <= 158) && (ballY >= 32) && (ballY <= 112)) || (ballData[ball][5] == 0)) {
            return;
        }
        bounceCooldown[0] = 1024;
        bounceCooldown[ball] = 1024;
        if ((ballX < 18) || (ballX > 158)) {
            hitSide = true;
        }
        if ((ballY < 32) || (ballY > 112)) {
            hitTopOrBottom = true;
        }
        while ((ballX < 18) || (ballX > 158) || (ballY < 32) || (ballY > 112)) {
            wallBounceMask |= 1 << ball;
            ballData[ball][3] += Math.abs(ballData[ball][4] / 10);
            currentSpeed = computeSpeed(ballData[ball][3], ballData[ball][4]);
            ballX = (ballData[ball][0] + componentX(ballData[ball][6] - currentSpeed, ballData[ball][2]));
            ballY = (ballData[ball][1] + componentY(ballData[ball][6] - currentSpeed, ballData[ball][2]));
        }
        if (hitSide) {
            ballData[ball][2] = 180 - ballData[ball][2];
        }
        if (hitTopOrBottom) {
            ballData[ball][2] = 360 - ballData[ball][2];
        }
        ballData[ball][7] = (ballData[ball][0] = ballX);
        ballData[ball][8] = (ballData[ball][1] = ballY);
        ballData[ball][6] = currentSpeed;
        ballX = (ballData[ball][0] + componentX(ballData[ball][6] - currentSpeed * (step - 1) / 10, ballData[ball][2]));
        ballY = (ballData[ball][1] + componentY(ballData[ball][6] - currentSpeed * (step - 1) / 10, ballData[ball][2]));
        ballData[ball][3] += Math.abs(ballData[ball][4] / 10);
        currentSpeed = computeSpeed(ballData[ball][3], ballData[ball][4]);
        ballData[ball][6] = currentSpeed;
    }

    public void applyAimerKick(int ball, int step) {
        if (aimerActive) {
            kickBall(ball, step, aimer[0], aimer[1], 6);
        }
    }

    /**
     * Bounce between two thrown balls: a pair closer than about 11 pixels (distance² of 120 or
     * less) not yet marked in both partner masks is marked, the stepping ball is backed out until
     * distance² exceeds 121, and the two swap their velocity components along the centre line
     * while keeping their tangential ones, as for equal masses.
     */
    public void collideBalls(int ball, int step) {
        int velocityX = componentX(ballData[ball][3], ballData[ball][2]);
        int velocityY = componentY(ballData[ball][3], ballData[ball][2]);
        for (int other = 0; other < ballCount; other++) {
            if ((ball == other) || (ballData[other][5] == 0)) {
                continue;
            }
            if ((ballData[other][9] == -1) || (ballData[other][9] == 0)) {
                continue;
            }
            int dx = ballData[other][7] - ballData[ball][7];
            int dy = ballData[other][8] - ballData[ball][8];

            if ((bounceCooldown[ball] >> other) % 2 == 1 && (bounceCooldown[other] >> ball) % 2 == 1) {
                continue;
            }
            if (dx * dx + dy * dy > 120) {
                continue;
            }

            bounceCooldown[ball] |= 1 << other;
            bounceCooldown[other] |= 1 << ball;
            movingBallMask |= 1 << other;
            currentSpeed = computeSpeed(ballData[other][3], ballData[other][4]);
            ballData[other][0] += componentX(ballData[other][6] - currentSpeed, ballData[other][2]);
            ballData[other][1] += componentY(ballData[other][6] - currentSpeed, ballData[other][2]);
            // 后退直到两球分开
            while (dx * dx + dy * dy <= 121) {
                ballData[ball][3] += Math.abs(ballData[ball][4] / 10);
                currentSpeed = computeSpeed(ballData[ball][3], ballData[ball][4]);
                ballX = (ballData[ball][7] = ballData[ball][0] + componentX(ballData[ball][6] - currentSpeed, ballData[ball][2]));
                ballY = (ballData[ball][8] = ballData[ball][1] + componentY(ballData[ball][6] - currentSpeed, ballData[ball][2]));
                dx = ballData[other][7] - ballX;
                dy = ballData[other][8] - ballY;
            }
            if (ballX < 18) {
                ballX = 18;
            } else if (ballX > 158) {
                ballX = 158;
            }
            if (ballY < 32) {
                ballY = 32;
            } else if (ballY > 112) {
                ballY = 112;
            }
            // 沿连心线交换法向速度
            int angle = angleDegrees(dx, dy);
            int cos = cosScaled(angle);
            int sin = sinScaled(angle);
            int otherVelocityX = componentX(ballData[other][3], ballData[other][2]);
            int otherVelocityY = componentY(ballData[other][3], ballData[other][2]);
            int normal = velocityX * cos + velocityY * sin >> 12;
            int otherNormal = otherVelocityX * cos + otherVelocityY * sin >> 12;
            int tangent = velocityX * sin - velocityY * cos >> 12;
            int otherTangent = otherVelocityX * sin - otherVelocityY * cos >> 12;
            // sum and diff perform the swap: (sum + diff) >> 1 equals otherNormal and (sum - diff)
            // >> 1 equals normal; with normal 10 and otherNormal -4, sum is 6 and diff -14, so
            // this ball gets -4 and the other 10.
            int sum = normal + otherNormal;
            int diff = otherNormal - normal;
            int newNormal = sum + diff >> 1;
            int otherNewNormal = sum - diff >> 1;
            velocityX = newNormal * cos + tangent * sin >> 12;
            int otherNewX = otherNewNormal * cos + otherTangent * sin >> 12;
            velocityY = newNormal * sin - tangent * cos >> 12;
            int otherNewY = otherNewNormal * sin - otherTangent * cos >> 12;
            ballData[ball][2] = angleDegrees(velocityX, velocityY);
            ballData[ball][3] = vectorLength(velocityX, velocityY);
            ballData[other][2] = angleDegrees(otherNewX, otherNewY);
            ballData[other][3] = vectorLength(otherNewX, otherNewY);
            ballData[ball][7] = (ballData[ball][0] = ballX);
            ballData[ball][8] = (ballData[ball][1] = ballY);
            ballData[ball][6] = computeSpeed(ballData[ball][3], ballData[ball][4]);
            ballData[other][6] = computeSpeed(ballData[other][3], ballData[other][4]);
            currentSpeed = ballData[ball][6];
            ballX = (ballData[ball][0] + componentX(ballData[ball][6] - currentSpeed * (step - 1) / 10, ballData[ball][2]));
            ballY = (ballData[ball][1] + componentY(ballData[ball][6] - currentSpeed * (step - 1) / 10, ballData[ball][2]));
        }
    }

    public void playRoundMusic(int index) {
    }

    public void stopRoundMusic(int index) {
    }

    public void cleanup() {//退出前调用
    }

    /**
     * 读取高分记录
     */
    private void loadHighScores() {
        // Reads five big-endian ints from record 1 of the "Penguinwars" store; when readRecord
        // returns null the stream constructor throws, and the catch leaves highScores as it was.
        try {
            byte[] data = readRecord("Penguinwars");
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 5; i++) {
                highScores[i] = input.readInt();
            }
            input.close();
            input = null;


        } catch (Exception e) {
        }
    }

    /**
     * Opens the named store, creating it if absent, reads record 1 and closes the store in
     * finally; any failure, such as a fresh store with no record 1, gives null.
     */
    private final byte[] readRecord(String name) {
        byte[] data = null;
        RecordStore store = null;//RecordStore类用于管理RMS记录存储
        try {
            store = RecordStore.openRecordStore(name, true);//打开一个记录存储器实例，参数为记录存储名字和记录存储若不存在是否新建
            data = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Adds the data as the first record of an empty store, where record ids start at 1, and
     * overwrites record 1 otherwise; returns false if either the write or the close fails.
     */
    private final boolean writeRecord(String name, byte[] data, int dataLength) {
        boolean result = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, dataLength);//添加新纪录，参数：要添加的数据，数据起始位置，数据的长度，单位byte
            } else {
                store.setRecord(1, data, 0, dataLength);
            }
            result = true;
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 保存高分记录
     */
    private final void saveHighScores() {
        // Serialises the five scores as 20 bytes into record 1; failures are swallowed.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < 5; i++) {
                output.writeInt(highScores[i]);
            }
            writeRecord("Penguinwars", stream.toByteArray(), stream.size());
            output.close();
            output = null;

            stream.close();
            stream = null;
        } catch (Exception e) {
        }
    }

    public void drawNumber(Graphics g, int places, int value, int x, int y) {
        int length = Integer.toString(value).length();
        // Pads value with leading zeros to places digits and draws each as a digit image from
        // index 4; value must not have more digits than places.
        StringBuffer sb = new StringBuffer(places);
        int padding = Math.abs(places - length);
        for (int k = 0; k < padding; k++) {
            sb.append(0);
        }
        sb.append(value);
        String padded = sb.toString();
        // Only the value's own digits are drawn, at columns places - length to places - 1, so the
        // number is right-aligned in a field places*7 pixels wide; score 120 with 6 places draws
        // 1, 2 and 0 at x + 21, x + 28 and x + 35.
        for (int k = places - length; k < places; k++) {
            int digit = Integer.parseInt(padded.substring(k, k + 1));
            g.drawImage(this.images[4 + digit], x + k * 7, y, 0);
        }
    }

    /**
     * Called at the top of every run pass: once either side has won a round it sleeps a second and
     * switches paint to the promo page, and keeps doing so until roundWins is cleared, which the
     * promo page's right soft key does.
     */
    public void waitAndShowPromo() {
        if ((roundWins[0] >= 1) || (roundWins[1] >= 1)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.showingPromo = true;
        }
    }

    /**
     * Drawn straight onto the device graphics, so no 28-pixel shift applies; the clip is set to
     * the full screen before the black fill.
     */
    public void drawPromo(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16777215);
        drawWrappedText(g, this.promoLines, 20, 20, 136, 160);

    }

    /**
     * Draws each string wrapped to width at clipX, one line per font height + 2 from clipY +
     * textOffset; an entry of "l" draws a horizontal rule instead. It ends by drawing the two soft
     * key labels in the bottom corners, each under its own clip.
     */
    public void drawWrappedText(Graphics g, String[] text, int clipX, int clipY, int width, int height) {
        int start = 0;
        int lineY = clipY;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        g.setClip(clipX, clipY, width, height);
        for (int n = 0; n < text.length; n++) {
            start = 0;
            if (!text[n].equals("l")) {
                // 按宽度自动换行
                for (int end = 1; end <= text[n].length(); end++) {
                    // A line is cut at end when text[start..end) fits the width but one more
                    // character would not, or when end reaches the string's length; if 9
                    // characters fit, the first line is characters 0 to 8 and the next starts at
                    // 9.
                    if (end == text[n].length() || (g.getFont().stringWidth(text[n].substring(start, end)) <= width)
                            && (g.getFont().stringWidth(text[n].substring(start, end + 1)) > width)) {
                        g.drawString(text[n].substring(start, end), clipX, this.textOffset + lineY, 0);
                        lineY += g.getFont().getHeight() + 2;
                        if (!this.drawEnabled) {
                            this.textTotalHeight += g.getFont().getHeight() + 2;
                        }
                        start = end;
                        if ((!this.drawEnabled || lineY + this.textOffset >= clipY) && this.drawEnabled
                                && lineY + this.textOffset > clipY + height) {
                            return;
                        }
                    }
                }
            } else {
                g.drawLine(clipX, this.textOffset + lineY + (g.getFont().getHeight() / 2), clipX + width, this.textOffset + lineY + (g.getFont().getHeight() / 2));
                lineY += g.getFont().getHeight() + 2;
                if (!this.drawEnabled) {
                    this.textTotalHeight += g.getFont().getHeight() + 2;
                }
            }
        }
        g.setClip(10, getHeight() - 20, 30, 20);
        g.drawString("确定", 10, getHeight() - 20, 20);
        g.setClip(getWidth() - 40, getHeight() - 20, 30, 20);
        g.drawString("返回", getWidth() - 40, getHeight() - 20, 20);
    }
}
