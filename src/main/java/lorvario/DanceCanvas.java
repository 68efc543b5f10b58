/*
 * Runs a four-lane rhythm game on one Canvas, where paint dispatches on screen to a draw method
 * that both renders and advances that screen's animation, so each repaint is one frame. keyPressed
 * changes screens on the soft keys and, during a round, stores the lane pressed in pendingMove,
 * which drawGame passes to checkHit on the next frame. Chart notes move from activeNotes, the
 * falling queue, into pendingNotes when they bounce or flyingNotes when they fly off. Misses, the
 * time gauge and lives decide when completeLevel ends the round and hands over to the results
 * screen. High scores, the unlocked level and the sound setting are written to a record store, and
 * two nested canvases show help and about pages.
 */
package lorvario;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class DanceCanvas extends Canvas{

    /**
     * Raw key codes compared in keyPressed and in both nested canvases; drawSettings pairs the
     * label drawn at x 2 with keyOk and the one at x 200 with keyBack.
     */
    int keyOk = -6;
    int keyBack = -7;

    static final byte LEVEL_EASY   = 1;
    static final byte LEVEL_NORMAL = 2;
    static final byte LEVEL_HARD   = 3;
    /**
     * Values of screen, switched on by paint and keyPressed. SCREEN_HELP and SCREEN_ABOUT have no
     * case in paint because HelpCanvas and AboutCanvas are put on the display for them instead.
     */
    static final byte SCREEN_INTRO        = 1;
    static final byte SCREEN_MENU         = 2;
    static final byte SCREEN_LEVEL        = 3;
    static final byte SCREEN_SETTINGS     = 4;
    static final byte SCREEN_RECORDS      = 5;
    static final byte SCREEN_HELP         = 6;
    static final byte SCREEN_ABOUT        = 7;
    static final byte SCREEN_GAME         = 8;
    static final byte SCREEN_RESULT       = 9;


    /**
     * Chart whose notes rows hold x, y and lane button (0 to 3) per note; the round moves notes by
     * writing y in place.
     */
    ChartLoader track;
    RepaintThread loop;

    Random random = new Random();

    //image resources
    static Image imgSky,imgTile,imgPadFrame,imgBarFrame,imgPadButtons,imgMeter,imgSlider,imgSliderFrame,
                 imgDot,imgNote,imgHitEffect,imgDigits,imgComboBanner,imgComboText,
                 imgComboCount,imgTopBar,imgCursor,imgMenuArrow,imgButtons,imgSoftKeys,
                 imgOver,imgPassed,imgMissBar,imgPerfectBar,imgGoodBar,imgStar,imgBlank,imgLevelLabels;

    /**
     * Round frames are drawn here first, so the paused screen and the end banner can show the last
     * frame again without redrawing the round. It is 240 by 301, the same as the width and height
     * resetGame sets.
     */
    Image offscreen;
    Graphics bufferGraphics;


    byte screen;
    /**
     * Read for blinking and timing; drawRound reads it for the banner, completeLevel sets it to 0
     * at phase 26 and drawResults sets it to 0 when the tally ends.
     */
    int frame;
    int width,height;
    int score;

    /**
     * Best score per level at index level-1, stored by saveRecords.
     */
    int[] highScores = new int[3];
    byte level;
    /**
     * Highest level the picker can select, raised by updateHighScore. LEFT and RIGHT on the level
     * picker wrap between LEVEL_EASY and this value, so it must be at least LEVEL_EASY.
     */
    byte unlockedLevel;
    /**
     * Lane pressed since the last frame, 0 to 3, or -1 for none. drawGame sets it back to -1 after
     * checkHit has used it, so one press counts for one frame only.
     */
    byte pendingMove;
    /**
     * Pixels each falling note moves down per frame, set by configureLevel.
     */
    byte speed;

    /* six-slot active note queue for gameplay. */
    int[] activeNotes = new int[6];
    
    //notes flying off after a late hit
    //[i][0] - number of note
    //[i][1] - rise speed type
    int[][] flyingNotes = new int[6][2];
    
    //notes bouncing after a hit
    //[i][0] - number of note
    //[i][1] - step in bounceDeltas
    int[][] pendingNotes = new int[6][2];
    /**
     * Upward steps in pixels for a bouncing note, one per frame. The first eleven add up to 60 and
     * the last eleven to -60, so after 22 frames the note is back at the height where it was hit
     * and then falls on at speed.
     */
    int[] bounceDeltas = {10,9,9,7,7,5,5,3,3,1,1,-1,-1,-3,-3,-5,-5,-7,-7,-9,-9,-10};
    /**
     * Banner drawn by drawGame: 1 for a miss, 2 for a hit counted in perfectCount, 3 for the first
     * hit counted in goodCount, 4 for a later one with its streak. 0 or -1 hides it.
     */
    byte comboState;
    /**
     * Frames the banner has been up; drawGame hides the banner when this reaches 2.
     */
    byte comboTimer;
    /**
     * Row 0 to 4 of the main menu, matching the cases in keyPressed.
     */
    byte menuIndex;
    /**
     * 1 for on and 0 for off; saved as the last byte of the record.
     */
    byte soundOn;
    /**
     * Animation counter for the high score screen, wrapped at 10000.
     */
    int idleCounter;

    /**
     * Starting x of the intro buttons; drawIntro uses the first five and moves each 19 px left per
     * frame. Each of those five minus 97 is a multiple of 19 (477 is 20 steps away), so every
     * button stops exactly at x 97, where drawMainMenu draws them.
     */
    int[] buttonSlide = {192, 306, 363, 420, 477, 533};

    //background tile positions
    //[i][0,1] X,Y
    int[][] bgTiles = new int[20][2];

    /**
     * Set by hideNotify; paint then shows drawPaused, and lane keys are ignored.
     */
    boolean paused;
    /**
     * 0 while playing, 1 to 25 while the round winds down and completeLevel counts up, 26 to 79
     * while drawRound shows the end banner, and 80 hands over to the results screen.
     */
    byte phase;

    /**
     * True when this round unlocked the next level. It picks the banner image, the results soft
     * key, and what OK does on the results screen.
     */
    boolean unlockFlag;
    /**
     * Progress bar width, 0 to 64 in steps of 4, taken from elapsed time; 64 starts the end of the
     * round.
     */
    int timeGauge;
    /**
     * Two rows of dots. A miss takes one from maxLives when lives is not above it, and otherwise
     * takes one from lives, so the two rows empty in turn.
     */
    byte lives;
    byte maxLives;
    /**
     * Lets drawResults compute starCount and reset frame only once per results screen.
     */
    boolean needTally = true;
    int starCount;
    /**
     * Sum of the three counts at round end; it is the divisor for the bars, the stars and the
     * unlock test.
     */
    int totalNotes;
    /**
     * Animated values counted up by drawResults toward perfectCount, missCount and goodCount.
     */
    int tallyPerfect;
    int tallyMiss;
    int tallyGood;
    int missCount;
    int perfectCount;
    int goodCount;
    /**
     * Hits in a row counted in goodCount; a miss or a hit counted in perfectCount sets it back to
     * 0.
     */
    int streak;
    /**
     * While true, advanceTrack feeds the next chart note. drawGame clears it 55, 57 or 59 s into
     * the round depending on level, and when the gauge overshoots 64.
     */
    boolean timerRunning;
    Player player;
    long startTime;
    long nowTime;
    /**
     * Per lane: [0] active flag, [1] variant 0 or 1, [2] frame counter; allocated anew by
     * resetGame.
     */
    byte[][] hitEffects;
    /**
     * Set by checkHit just before advanceTrack, which files the hit note in flyingNotes and clears
     * the flag.
     */
    boolean pendingFlyOff;
    /**
     * Step of the small spinning line under the score, 0 to 20.
     */
    byte cursorTick;


	/**
	 * Builds the offscreen buffer, loads the easy chart, lays out the background tiles and starts
	 * the RepaintThread paused. Any exception is only printed, leaving later fields unset.
	 */
	public DanceCanvas(){

        try {

            offscreen = Image.createImage(240,301);

            bufferGraphics = offscreen.getGraphics();

            track = new ChartLoader();
            level = LEVEL_EASY;
            track.loadDefault(level);

            for (int i=0; i<20; i++){
                // Four columns by five rows of 88 px tiles, starting one tile up and left: x runs
                // -88 to 176 and y -88 to 264, so shifting them by up to 88 px still covers the
                // 240 by 301 screen.
                bgTiles[i][0] = 88*((i%4)-1);
                bgTiles[i][1] = 88*((i/4)-1);
            }

            // Sets width, height and screen to SCREEN_INTRO before the loop first draws.
            resetGame();
            System.gc();

            loop = new RepaintThread(this);
            // The loop starts paused; showNotify releases it when the canvas is shown.
            loop.paused = true;
            loop.start();

        }
        catch (Exception e){
            e.printStackTrace();
        }
        
	}


	protected void paint(Graphics g){

        // Each draw method also moves its screen's animation on, so paint is the frame step.
        // Screens with no case here draw nothing.
        switch (screen){

            case SCREEN_INTRO:
                drawIntro(g);
                break;

            case SCREEN_MENU:
                drawMainMenu(g);
                break;

            case SCREEN_LEVEL:
                drawLevelPicker(g);
                break;

            case SCREEN_SETTINGS:
                drawSettings(g);
                break;

            case SCREEN_RECORDS:
                drawHighScores(g);
                break;

            case SCREEN_GAME:
                if(paused==false){
                    drawRound(g);

                }
                else{
                    drawPaused(g);
                }
                break;

            case SCREEN_RESULT:
                drawResults(g);
                break;

        }

	}

    /**
     * Background for the intro, menu and level screens: four color bands, then the top image and
     * the image centered at y 215.
     */
    void drawTopBar(Graphics g){

        g.setColor(0x7B00FF);
        g.fillRect(0,0,49,height);

        g.setColor(0x99FFCA);
        g.fillRect(49,0,50,height);

        g.setColor(0x51FF00);
        g.fillRect(90,0,48,height);

        g.setColor(0xFF9500);
        g.fillRect(130,0,149,height);


        g.drawImage(imgTopBar,0,2,0);
        g.drawImage(imgCursor,width/2,215,Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * Each call draws the five buttons at their buttonSlide x and moves each one still right of 97
     * by 19. The fifth starts farthest out at 477 and needs 20 moves, so on the 21st call it sits
     * at 97 and its else branch switches to the menu. By then all the other buttons have stopped.
     */
    void drawIntro(Graphics g){

        drawTopBar(g);

        drawClipped(g,buttonSlide[0],113,imgButtons,0,0,38,20);
        if(buttonSlide[0]>97){
            buttonSlide[0] = buttonSlide[0]-19;
        }

        drawClipped(g,buttonSlide[1],133,imgButtons,39,0,38,20);
        if(buttonSlide[1]>97){
            buttonSlide[1] = buttonSlide[1]-19;
        }

        drawClipped(g,buttonSlide[2],153,imgButtons,78,0,38,20);
        if(buttonSlide[2]>97){
            buttonSlide[2] = buttonSlide[2]-19;
        }

        drawClipped(g,buttonSlide[3],173,imgButtons,117,0,38,20);
        if(buttonSlide[3]>97){
            buttonSlide[3] = buttonSlide[3]-19;
        }

        drawClipped(g,buttonSlide[4],193,imgButtons,158,0,38,20);
        if(buttonSlide[4]>97){
            buttonSlide[4] = buttonSlide[4]-19;
        }

        else{
            screen = SCREEN_MENU;
        }

    }

    void drawMainMenu(Graphics g){

        drawTopBar(g);

        // Arrow y is 110 plus 20 per row, 3 px above each 20 px button row starting at 113.
        g.drawImage(imgMenuArrow,67,110+(20*menuIndex),0);

        drawClipped(g,97,113,imgButtons,0,0,38,20);
        drawClipped(g,97,133,imgButtons,39,0,38,20);
        drawClipped(g,97,153,imgButtons,78,0,38,20);
        drawClipped(g,97,173,imgButtons,117,0,38,20);
        drawClipped(g,97,193,imgButtons,158,0,38,20);
        drawClippedImage(g,imgSoftKeys,200,219,192,0,40,40);
        drawClippedImage(g,imgSoftKeys,2,219,232,0,38,40);

    }


    /**
     * Note x for level n is 30+38n (68, 106 or 144), so the highlighted sprite, drawn only when
     * frame is a multiple of 3, blinks over the current level.
     */
    void drawLevelPicker(Graphics g){

        drawTopBar(g);

        for (byte i=0;i<3;i++){
            drawClipped(g,30+38*(i+1),130,imgNote,70,0,35,35);
        }

        if(frame%3==0){
            drawClipped(g,30+38*level,130,imgNote,105,0,35,35);
        }

        for (byte i=0;i<3;i++){
            // Labels sit at 75+38i, 7 px right of and 5 px below each note sprite.
            drawClipped(g,33+42+38*i,135,imgLevelLabels,21*i,0,21,21);
        }

        drawClippedImage(g,imgSoftKeys,200,219,270,0,38,40);
        drawClippedImage(g,imgSoftKeys,2,219,232,0,38,40);

    }

    /**
     * Plain text screen; one of two labels is chosen by soundOn. keyPressed toggles and saves it.
     */
    void drawSettings(Graphics g){

        g.setColor(0xFFFFFF);
        g.fillRect(0,0,width,height);

        g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_LARGE));

        g.setColor(0x00FFFF);
        g.fillRect(0,0,width,23);

        g.setColor(128,128,128);
        g.drawLine(0,23,width,23);

        g.setColor(0,0,255);
        g.fillRect(0,29,width,25);

        g.setColor(0x000000);

        g.drawString("设置",width/2,1,Graphics.TOP|Graphics.HCENTER);

        g.drawString("声音：",3,30,0);

        if(soundOn==1){
            g.drawString("开启",142,30,0);
        }
        else{
            g.drawString("关闭",142,30,0);
        }

        g.drawString("返回",200,219,0);
        g.drawString("更改",2,219,0);

    }

    void drawHighScores(Graphics g){

        // Tiles move 1 px right and down per frame. Once tile 0 reaches x 0 after 88 frames, all
        // step back 88, so the pattern repeats without a jump.
        for (int i=0; i<20; i++){
            drawClipped(g,bgTiles[i][0],bgTiles[i][1],imgTile,0,0,88,88);
            bgTiles[i][0]++;
            bgTiles[i][1]++;
        }

        if(bgTiles[0][0]==0){
            for (int i=0; i<20; i++){
                bgTiles[i][0] = bgTiles[i][0]-88;
                bgTiles[i][1] = bgTiles[i][1]-88;
            }
        }

        drawClipped(g,240-160,30,imgButtons,78,0,38,20);

        for (byte i=0; i<3; i++){
            // Sprite column (idleCounter+i)%4 gives each of the three rows a different phase of
            // the same four-frame cycle.
            drawClipped(g,45,60+40*i,imgNote,35*((idleCounter+i)%4),0,35,35);
            drawClipped(g,47+5,66+40*i,imgLevelLabels,21*i,0,21,21);
            drawScore(g,160,67+40*i,highScores[i]);
        }

        // idleCounter advances only on every fourth frame.
        if(frame%4==0){
            if(idleCounter==10000){
                idleCounter = 0;
            }
            else{
                idleCounter++;
            }

        }
        drawClippedImage(g,imgSoftKeys,200,219,270,0,38,40);

    }


    /**
     * Renders the round in three stages by phase: live play, a frozen frame with the end banner,
     * then the hand-over to results.
     */
    void drawRound(Graphics g){

        if(phase<26){
            // Drawn into offscreen, then copied 20 px up, so the top 20 rows of the buffer stay
            // off screen.
            drawGame(bufferGraphics);
            g.drawImage(offscreen,0,-20,0);
            g.setColor(0xE8EB01);
            g.fillRect(0,height-15,width,20);

            drawClippedImage(g,imgSoftKeys,200,219,270,0,38,40);
            drawClippedImage(g,imgSoftKeys,2,219,310,0,39,40);

        }
        else if (phase <80){
            g.drawImage(offscreen,0,-20,0);

            g.setColor(0xE8EB01);
            g.fillRect(0,height-15,width,15);

                if(unlockFlag){
                // completeLevel set frame to 0 at phase 26, so the passed image blinks on even
                // frames up to 50 and then stays.
                if(frame<=50){
                    if(frame%2==0){
                        g.drawImage(imgPassed,91,54,0);
                    }
                }
                else{
                    g.drawImage(imgPassed,91,54,0);
                }
            }
            else{
                g.drawImage(imgOver,86,54,0);
            }

            phase++;
        }
        else{

            // frame is set to 0 so the results animation starts from its first step.
            screen = SCREEN_RESULT;
            frame = 0;

        }
    }


	/**
	 * One round frame. It reads the clock, applies the pending press through checkHit, animates
	 * hit effects and the three note queues, counts misses, draws the score and gauges, and ends
	 * the round when lives run out or the gauge is full. checkHit runs before notes move, so it
	 * sees last frame's positions.
	 */
	void drawGame(Graphics g){

        byte i = 0;

        // resetGame sets frame to 0, so the round clock is restarted during its first frames.
        if (frame<3){
            startTime = System.currentTimeMillis();
            nowTime = startTime;
        }


        //backdrop
        g.drawImage(imgSky,0,0,0);
        // A random strip offset of 0 to 24 in steps of 6 and a random meter fill of 0 to 59 px
        // change every frame.
        drawClipped(g,22,206,imgPadButtons,6*randomInt(5),0,31,31);
        g.drawImage(imgPadFrame,22,206,0);

        drawClipped(g,208+2,7,imgMeter,0,0,12,60);
        g.setColor(0xFFFFFF);
        g.fillRect(210,7,12,randomInt(60));
        g.drawImage(imgBarFrame,210,7,0);

        //X: 24,71,118,165

        if (timeGauge<64){
            // Hits are only tested while the gauge is not full, so no scoring happens during
            // wind-down.
            checkHit(g,pendingMove);
        }

        pendingMove = -1;


        for (i=0; i<4; i++){
            if (hitEffects[i][0] == 1){ //if is active

                    // Sprite column is |3*variant - counter%4|. Variant 0 runs counter 0 to 8,
                    // showing columns 0,1,2,3,0,1,2,3,0; variant 1 runs 3 to 11, showing
                    // 0,3,2,1,0,3,2,1,0. Each ends after nine frames.
                    drawClipped(g,24+47*i,140,imgHitEffect,35*Math.abs(3*hitEffects[i][1]-hitEffects[i][2]%4),0,35,35);
                hitEffects[i][2] = (byte)(hitEffects[i][2]+1);

                if(hitEffects[i][2] == 9+3*hitEffects[i][1]){ //if finished
                    hitEffects[i][0] = 0;
                }
            }
        }



        //draw moving notes
        for(i=0;i<6;i++){

            // Notes are drawn only between y -12 and 140; 140 is also the bottom of the hit window
            // in checkHit.
            if (activeNotes[i] >= 0){ //valid note

                //check if in visible range
                if ( (track.notes[activeNotes[i]][1] > -12) && (track.notes[activeNotes[i]][1] <= 140) ){
                    drawClipped(g,track.notes[activeNotes[i]][0],track.notes[activeNotes[i]][1],imgNote,track.notes[activeNotes[i]][2]*35,0,35,35);

                }

                if ( (track.notes[activeNotes[i]][1] > -12) && (track.notes[activeNotes[i]][1] < 16) ){
                    // While a note overlaps the top 16 rows, that strip of sky is drawn again over
                    // it, so notes seem to come out from behind the top edge.
                    drawClipped(g,0,0,imgSky,0,0,width,16);
                }

                // Moves on even when out of view, so miss detection below still sees the note
                // pass.
                track.notes[activeNotes[i]][1] += speed;
            }

            if (flyingNotes[i][0] >= 0){ //valid note

                //check if in visible range
                if ( (track.notes[flyingNotes[i][0]][1] > -12) && (track.notes[flyingNotes[i][0]][1] <= 140) ){

                    // Flying notes are drawn like falling ones but move up.
                    drawClipped(g,track.notes[flyingNotes[i][0]][0],track.notes[flyingNotes[i][0]][1],imgNote,track.notes[flyingNotes[i][0]][2]*35,0,35,35);

                }

                if ( (track.notes[flyingNotes[i][0]][1] > -12) && (track.notes[flyingNotes[i][0]][1] < 16) ){
                    drawClipped(g,0,0,imgSky,0,0,width,16);
                }


                //move notes
                if (flyingNotes[i][1] == 1){
                    // Type 1 rises 20 px per frame and type 2 rises 30 px; the slot is freed once
                    // the note is above -12.
                    track.notes[flyingNotes[i][0]][1] -= 20;
                }
                else if (flyingNotes[i][1] == 2){
                    track.notes[flyingNotes[i][0]][1] -= 30;
                }
                if (track.notes[flyingNotes[i][0]][1] <= -12){
                    flyingNotes[i][0] = -1; //end of sequence
                }


            }


            //draw notes bouncing after a hit
            if (pendingNotes[i][0] >= 0){

                //check if in visible range
                if (track.notes[pendingNotes[i][0]][1] <= 140 ){
                    // Bouncing notes have no top limit because they start near the hit line and
                    // rise only 60 px.
                    drawClipped(g,track.notes[pendingNotes[i][0]][0],track.notes[pendingNotes[i][0]][1],imgNote,track.notes[pendingNotes[i][0]][2]*35,0,35,35);

                }

                //move notes
                if (pendingNotes[i][1]<bounceDeltas.length){
                    // Subtracting a positive delta moves the note up.
                    track.notes[pendingNotes[i][0]][1] -= bounceDeltas[pendingNotes[i][1]];
                    pendingNotes[i][1]++;
                }
                else{
                    // After the 22 steps the note falls like a chart note and can still be hit
                    // again or missed.
                    track.notes[pendingNotes[i][0]][1] += speed;
                }
            }
        }


        nowTime = System.currentTimeMillis();
        // After this many ms the chart feed stops, so remaining notes drain away.
        if(level==LEVEL_EASY){

            if((timerRunning) && (nowTime-startTime>55000) ){
                timerRunning = false;
            }
        }
        else if(level==LEVEL_NORMAL){

            if((timerRunning) && (nowTime-startTime>57000) ){
                timerRunning = false;
            }
        }
        else{

            if((timerRunning) && (nowTime-startTime>59000) ){
                timerRunning = false;
            }

        }

        //miss
        if ( pendingNotes[0][0] >= 0 && track.notes[pendingNotes[0][0]][1] > 140+speed ){

            // A head bouncing note below 140+speed is past where checkHit accepts it (y-speed at
            // most 140), so it counts as a miss and leaves the queue.
            shiftFallen();
            comboState = 1;
            comboTimer = 0;
            streak = 0;
            missCount++;

            // On easy, starting at 5 and 5, misses take maxLives to 4, then lives to 4, then
            // maxLives to 3, and so on, so the tenth miss brings lives to 0.
            if (lives == maxLives){
                maxLives--;
            }
            else if(lives < maxLives){
                maxLives--;
            }
            else{
                lives--;
            }

        }

        //miss
        if ( activeNotes[0] >= 0 && track.notes[activeNotes[0]][1] > 140+speed ){

            // pendingFlyOff is false here, so advanceTrack only shifts the queue and feeds the
            // next note.
            advanceTrack(0,0);
            comboState = 1;
            comboTimer = 0;
            streak = 0;
            missCount++;

            if (lives == maxLives){
                maxLives--;
            }
            else if(lives < maxLives){
                maxLives--;
            }
            else{
                lives--;
            }
        }


        // Banner sprites come from one text strip cut at x 0, 32, 66 and 82.
        if (comboState>0){

        	g.drawImage(imgComboBanner,35,61,0);

            switch (comboState){

                case 1:
                    drawClipped(g,107,65,imgComboText,0,0,32,15);
                    break;

                case 2:
                    drawClipped(g,115,66,imgComboText,66,0,16,15);
                    break;

                case 3:
            	   	drawClipped(g,98,66,imgComboText,32,0,50,15);
                    break;

                case 4:
            		drawClipped(g,107,65,imgComboText,82,0,33,15);
            		drawClipped(g,104,90,imgComboCount,130,0,17,17);
            		// The strip holds digits 0 to 9 only, 13 px each.
            		if(streak>9){
            			streak = 9;
            		}
            		drawClipped(g,104+23,90,imgComboCount,13*streak,0,13,17);
                    break;

                default:
                    break;

            }

            // The banner stays for two frames: the timer goes 0 to 1, then 1 to 2, which sets the
            // state to -1.
            comboTimer++;

            if (comboTimer==2){
                comboState = -1; //end of sequence
            }

        }

        // Capped so the six digits of drawScore can show it.
        if(score>999999){
            score = 999999;
        }

        drawScore(g,83,183,score);


        g.setColor(0x0000FF);
        
        // The line points a different way every 5 ticks, turning once per 20 ticks.
        if(cursorTick%20>=0 && cursorTick%20<5){
            g.drawLine(110,224,116,224);
        }
        else if(cursorTick%20>=5 && cursorTick%20<10){
            g.drawLine(116,224,116,229);
        }
        else if(cursorTick%20>=10 && cursorTick%20<15){
            g.drawLine(116,224,121,224);
        }
        else{
            g.drawLine(116,224,116,218);
        }

        // Ticks advance only while playing; 20 wraps to 0.
        if(timeGauge<64 && phase==0){
            if(cursorTick==20){
                cursorTick = 0;
            }
            else{
                cursorTick++;
            }
        }
    	


        //progress gauge
        if (timeGauge > 64){
            // If a slow frame lets the computed value pass 64, this pulls it back and also stops
            // the chart feed.
            timeGauge = 64;
            timerRunning = false;
        }

        g.drawImage(imgSlider,130,214,0);
        g.setColor(128,128,128);
        // Gray covers the unfilled part of the bar, from 130+gauge for 75-gauge px.
        g.fillRect(130+timeGauge,214,75-timeGauge,15);
        g.drawImage(imgSliderFrame,129,214,0);


        if (timeGauge<64 && phase == 0){
            // 19*elapsed/65000 rises by one about every 3421 ms and is scaled to 4 px, so it
            // reaches 16 (gauge 64) at 54737 ms. It is computed after drawing, so the bar shows it
            // next frame.
            timeGauge = (int)(4*(19*(nowTime-startTime)/65000));
        }


        //draw lives
        for (i=0; i<lives; i++){
            g.drawImage(imgDot,185-13*i,177,0);
        }

        //draw max lives
        for (i=0; i<maxLives; i++){
            g.drawImage(imgDot,185-13*i,195,0);
        }

        // At 0 lives, phase jumps to 22 and lives to -1 so this runs once; completeLevel then runs
        // each frame, and phase reaches 26 on the fourth frame counting this one.
        if(lives<=0){
            if(lives==0){
                phase = 22;
                lives = -1;
            }
            completeLevel();
        }
        else if(timeGauge==64){

            // With the gauge full, the round waits for notes to leave the screen. Once none are
            // visible checkTrackClear sets phase 25, so completeLevel ends the round at once;
            // otherwise phase rises by one per frame and ends it after at most 26 frames.
            checkTrackClear();
            completeLevel();

        }

	}

    /**
     * Counts notes still in view in the three queues and frees slots whose notes have left.
     * Bouncing notes use only the lower bound because they never rise above the top.
     */
    void checkTrackClear(){

        byte i;
        byte counter = 0;

        for (i=0; i<6; i++ ){

            if (activeNotes[i] >= 0){ //valid note

                if ((track.notes[activeNotes[i]][1] > -12) && (track.notes[activeNotes[i]][1] <= 140)){
                    counter++;
                }

                else{ //stop draw
                    activeNotes[i] = -1; //end of sequence
                }

            }

            if (flyingNotes[i][0] >= 0){ //valid note

                if ((track.notes[flyingNotes[i][0]][1] > -12) && (track.notes[flyingNotes[i][0]][1] <= 140)){
                    counter++;
                }

                else{ //stop draw
                    flyingNotes[i][0] = -1;
                }

            }


            if (pendingNotes[i][0] >= 0){ //valid note

                if (track.notes[pendingNotes[i][0]][1] <= 140){
                    counter++;

                }

                else{ //stop draw
                    pendingNotes[i][0] = -1;
                }

            }

        }

        if (counter == 0){
            phase = 25;
        }

    }

    /**
     * Runs once per frame during wind-down. The totals, high score update and player release
     * happen only on the frame phase reaches 26, and frame is reset for the banner's blinking.
     */
    void completeLevel(){

        phase++;

        if (phase == 26){
            totalNotes = missCount+perfectCount+goodCount;
            updateHighScore();
            if(soundOn==1){

                controlMusic(3);
            }
            frame = 0;

        }

    }

    /**
     * Shows the last round frame from offscreen and advances nothing, so a paused round stays
     * frozen.
     */
    void drawPaused(Graphics g){

        g.drawImage(offscreen,0,-20,0);

        g.setColor(0xE8EB01);
        g.fillRect(0,height-15,width,15);

    	drawClippedImage(g,imgSoftKeys,200,219,270,0,38,40);
        drawClippedImage(g,imgSoftKeys,2,219,310,0,39,40);

    }

    void drawResults(Graphics g){

    	int offset = 30;
        int i;

        // Same moving tile background as the high score screen.
        for (i=0; i<20; i++){
            drawClipped(g,bgTiles[i][0],bgTiles[i][1],imgTile,0,0,88,88);
            bgTiles[i][0]++;
            bgTiles[i][1]++;
        }

        if(bgTiles[0][0]==0){
            for (i=0; i<20; i++){
                bgTiles[i][0] = bgTiles[i][0]-88;
                bgTiles[i][1] = bgTiles[i][1]-88;
            }
        }


    	drawClipped(g,25+offset,16,imgComboText,0,0,32,15);
    	drawClipped(g,32+offset,69,imgComboText,66,0,16,15);
    	drawClipped(g,15+offset,122,imgComboText,32,0,50,15);

    	g.drawImage(imgMissBar,98+offset,16,0);
    	g.drawImage(imgPerfectBar,98+offset,69,0);
    	g.drawImage(imgGoodBar,98+offset,122,0);

        g.setColor(0x000000);
        // Black covers the part of each 63 px bar not yet counted: for 20 notes and a tally of 5,
        // 63-63*5/20 leaves 48 px covered.
        g.fillRect(101+offset,19,63-63*tallyMiss/totalNotes,11);
        g.fillRect(101+offset,72,63-63*tallyPerfect/totalNotes,11);
        g.fillRect(101+offset,125,63-63*tallyGood/totalNotes,11);

        // Tallies rise by 5 per frame and may pass the count for one frame before being set to it;
        // a count of 12 shows 0, 5, 10, 15, then 12.
        if(tallyPerfect<perfectCount){
            tallyPerfect += 5;
        }
        else{
            tallyPerfect = perfectCount;
        }

        if(tallyMiss<missCount){
            tallyMiss += 5;
        }
        else{
            tallyMiss = missCount;
        }

        if(tallyGood<goodCount){
            tallyGood += 5;
        }
        else{
            tallyGood = goodCount;
        }



        // Once all three tallies match, the numbers appear. The first time, starCount becomes
        // goodCount in tenths of totalNotes, e.g. 17 of 20 gives 8, and frame is reset so the
        // stars start lighting.
        if((tallyPerfect+tallyMiss+tallyGood)==totalNotes){

            drawNumber(g,167+offset,36,missCount);
            drawNumber(g,167+offset,89,perfectCount);
            drawNumber(g,167+offset,142,goodCount);

            if(needTally){
                starCount = (10*goodCount)/totalNotes;
                frame = 0;
                needTally = false;
            }
        }


        for(i=0;i<10;i++){
        	// Ten dim stars are drawn first; lit ones are drawn over them.
        	drawClipped(g,9+(i*16)+offset,165,imgStar,13,0,13,14);

        }

        // Lights one star every 5 frames until starCount is reached.
        if(frame/5<starCount){
            for(i=0;i<frame/5;i++){
            	drawClipped(g,9+(i*16)+offset,165,imgStar,0,0,13,14);
            }
        }
        else{

            for(i=0;i<starCount;i++){
            	drawClipped(g,9+(i*16)+offset,165,imgStar,0,0,13,14);

            }

        }

        drawClippedImage(g,imgSoftKeys,200,219,270,0,38,40);

        // The left soft key image depends on whether this round unlocked a level.
        if (!unlockFlag){
            drawClippedImage(g,imgSoftKeys,2,219,310,0,38,40);
        }
        else{
            drawClippedImage(g,imgSoftKeys,2,219,350,0,38,40);

        }


    }

    /**
     * Right-aligned at x: each digit goes 11 px left of the previous one, lowest digit first, and
     * the do-while prints 0 as a single digit. Digit d comes from x 9*d in the 9 px digit strip.
     */
    void drawNumber(Graphics g, int x, int y, int number){
    	do{
    		x -= 11;
    		drawClipped(g,x,y,imgDigits,(number%10)*9,0,9,13);
    		number /= 10;
    	}while(number!=0);
    }

    /**
     * Always six digits with leading zeros, lowest digit at x; higher digits of larger numbers are
     * not shown.
     */
    void drawScore(Graphics g, int x, int y, int number){
    	for(int i=0; i<6; i++){
    		drawClipped(g,x-11*i,y,imgDigits,(number%10)*9,0,9,13);
    		number /= 10;
    	}
    }

    /**
     * Draws the regionW by regionH part of sprite found at offsetX, offsetY onto destX, destY. It
     * clips to the target rectangle and shifts the whole image so the wanted part falls under it,
     * then resets the clip to the full screen so later drawing is not cut off.
     */
    public void drawClipped(Graphics g, int destX, int destY, Image sprite, int offsetX, int offsetY, int regionW, int regionH){
       g.setClip(destX,destY,regionW,regionH);
       g.drawImage(sprite,destX-offsetX,destY-offsetY,0);
       g.setClip(0,0,width,height);
    }


    /**
     * nextInt % range lies between -(range-1) and range-1, so abs gives 0 to range-1; range must
     * not be 0.
     */
    public int randomInt(int range){

    	return Math.abs(random.nextInt()%range);
    }


    /**
     * Pauses the loop and repaints once, so the current screen stays visible while hidden. A
     * round is paused as pauseApp does it, so its music and clock do not run on while hidden.
     */
    public void hideNotify(){
        loop.paused = true;
        if (screen == SCREEN_GAME){
            if(soundOn==1){
                controlMusic(3);
            }
            paused = true;
            pendingMove = -1;
        }

        this.repaint();
        this.serviceRepaints();

    }

    public void showNotify() {
        // A round hidden during play (phase 0) stays paused and can only be restarted or left with
        // the soft keys. One hidden during wind-down or the banner resumes by itself.
        if(paused==true && phase>0){
            paused = false;
        }
        loop.paused = false;
        this.repaint();
        this.serviceRepaints();

    }

    /**
     * parent 0 names the head of activeNotes and 1 the head of pendingNotes; type is the fly-off
     * speed stored with the note. If no flyingNotes slot is free, the note is not filed.
     */
    void advanceTrack(int parent, int type){

        short i;
        if (pendingFlyOff){ //if the hit note flies off

            for(i=0;i<6;i++){ //add the note to the flying queue
                if(flyingNotes[i][0] == -1){
                    if (parent==0){
                        flyingNotes[i][0] = activeNotes[0];
                    }
                    else{
                        flyingNotes[i][0] = pendingNotes[0][0];
                    }
                    flyingNotes[i][1] = type;
                    break;
                }
            }

            pendingFlyOff = false; //reset flag

        }

        // A hit on a bouncing note only files it into flyingNotes. The active queue must not
        // shift, because that note was never its head.
        if (parent==1){
            return;
        }

        // Moves every falling note one place toward the head, dropping the note just hit or
        // missed.
        for (i=0;i<5;i++){
            activeNotes[i] = activeNotes[i+1];
        }

        if (timerRunning){

            // After the shift slot 5 still holds the last index, so adding 1 takes the next chart
            // note in order. Its y is set a fixed gap above slot 4: 91, 90 or 84 px, which at
            // speeds 7, 9 and 10 spaces notes 13, 10 and 8.4 frames apart.
            activeNotes[5]++;

            switch (level){
                case LEVEL_EASY:
                    track.notes[activeNotes[5]][1] = track.notes[activeNotes[4]][1]-91;
                    break;

                case LEVEL_NORMAL:
                    track.notes[activeNotes[5]][1] = track.notes[activeNotes[4]][1]-90;
                    break;

                case LEVEL_HARD:
                    track.notes[activeNotes[5]][1] = track.notes[activeNotes[4]][1]-84;
                    break;

                default:
            }

        }
        else{

            // Once the feed stops, the tail is emptied and the queue drains.
            activeNotes[5] = -1;

        }


    }


    /**
     * Drops the head of the bounce queue and empties the last slot.
     */
    void shiftFallen(){

        int j;
        for(j=0;j<5;j++){
            pendingNotes[j][0] = pendingNotes[j+1][0];
            pendingNotes[j][1] = pendingNotes[j+1][1];

        }

        pendingNotes[5][0] = -1;
        pendingNotes[5][1] = 0;

    }
    /**
     * parent 0 files the head of activeNotes in the first free bounce slot at step 0; checkHit
     * calls it before advanceTrack shifts that head away. parent 1 moves the head bouncing note
     * behind the others and restarts its bounce: for a, b, c the loop counts 2 others, shifts to
     * b, c, and puts a at index 2.
     */
    void queueNote(int parent){

        int i;
        if (parent==0){ //chart note

            for (i=0;i<6;i++){

                // If all six slots are in use, the note is not kept once advanceTrack shifts it
                // out.
                if (pendingNotes[i][0] == -1){

                    pendingNotes[i][0] = activeNotes[0];
                    pendingNotes[i][1] = 0;
                    break;
                }

            }

        }

        else{ //pending note hit again

            int note = pendingNotes[0][0];

            int counter = 0;
            for (i=1;i<6;i++){ //scan entire queue

                if(pendingNotes[i][0] != -1){
                    counter++;
                }

                pendingNotes[i-1][0] = pendingNotes[i][0];
                pendingNotes[i-1][1] = pendingNotes[i][1];
            }

            pendingNotes[counter][0] = note;
            pendingNotes[counter][1] = 0;

        }

    }


    /**
     * Tests the pressed button against the head of the bounce queue, then the head of the falling
     * queue; one press can score on both. A note counts when its button matches and y-speed is
     * above 112 and at most 140.
     */
    void checkHit(Graphics g, byte button){

        int i;

        //pending note
        if ( pendingNotes[0][0] >= 0 && track.notes[pendingNotes[0][0]][2] == button && track.notes[pendingNotes[0][0]][1]-speed > 112 && track.notes[pendingNotes[0][0]][1]-speed <= 140 ){

            int flag = 0;
            byte type = 0;

            // On easy, y-speed up to 120 sets flag only, 121 to 127 sets flag and type 1, and 128
            // to 140 sets type 2. Hard has no result with type 0, so no note bounces there.
            switch (level){

                case LEVEL_EASY:
                    if ( (track.notes[pendingNotes[0][0]][1]-speed) <= 120 ){
                        flag = 1;
                    }
                    else if ( (track.notes[pendingNotes[0][0]][1]-speed) <= 127 ){
                        flag = 1;
                        type = 1;
                    }
                    else{
                        type = 2;
                    }
                    break;

                case LEVEL_NORMAL:
                    if ( (track.notes[pendingNotes[0][0]][1]-speed) <= 121 ){
                        flag = 1;
                    }
                    else if ( (track.notes[pendingNotes[0][0]][1]-speed) <= 131 ){
                        flag = 1;
                        type = 1;
                    }
                    else{
                        type = 2;
                    }
                    break;

                case LEVEL_HARD:
                    if ( (track.notes[pendingNotes[0][0]][1]-speed) <= 127 ){
                        flag = 1;
                        type = 1;
                    }
                    else{
                        type = 2;
                    }
                    break;

                default:
            }


            // A flagged hit breaks the streak and scores a flat 2000.
            if (flag != 0){
                comboState = 2;
                comboTimer = 0;
                streak = 0;
                score += 2000;

                perfectCount++;
            }

            else{

                if (streak==0){
                    comboState = 3;
                }
                else{
                    comboState = 4;
                }
                comboTimer = 0;
                streak++;
                goodCount++;

                // A streak of n below 10 adds 3000n, so the third hit in a row adds 9000; from 10
                // on, each adds 5000.
                if (streak<10){
                    score += streak*3000;
                }
                else{
                    score += 5000;
                }

            }

            // Lane x values 24, 71, 118 and 165 divide by 47 to give columns 0 to 3, the rows of
            // hitEffects.
            int x = track.notes[pendingNotes[0][0]][0]/47;
            hitEffects[x][0] = 1;
            // Picks one of the two effect variants with even odds.
            if(randomInt(10)<5){
                hitEffects[x][1] = 1;
                hitEffects[x][2] = 3;
            }
            else{
                hitEffects[x][1] = 0;
                hitEffects[x][2] = 0;
            }


            if (type > 0){
                // advanceTrack files the bounce head in flyingNotes before shiftFallen drops it;
                // otherwise the note bounces again.
                pendingFlyOff = true;
                advanceTrack(1,type);
                shiftFallen();
            }
            else{
                queueNote(1);
            }

        }


        // Same window and scoring for the head falling note.
        if ( activeNotes[0] >= 0 && track.notes[activeNotes[0]][2] == button && track.notes[activeNotes[0]][1]-speed > 112 && track.notes[activeNotes[0]][1]-speed <= 140  ){

            int flag = 0;
            byte type = 0;

            switch (level){

                case LEVEL_EASY:
                    if ( (track.notes[activeNotes[0]][1]-speed) <= 120 ){
                        flag = 1;
                    }
                    else if ( (track.notes[activeNotes[0]][1]-speed) <= 127 ){
                        flag = 1;
                        type = 1;
                    }
                    else{
                        type = 2;
                    }
                    break;

                case LEVEL_NORMAL:
                    if ( (track.notes[activeNotes[0]][1]-speed) <= 121 ){
                        flag = 1;
                    }
                    else if ( (track.notes[activeNotes[0]][1]-speed) <= 131 ){
                        flag = 1;
                        type = 1;
                    }
                    else{
                        type = 2;
                    }
                    break;

                case LEVEL_HARD:
                    if ( (track.notes[activeNotes[0]][1]-speed) <= 127 ){
                        flag = 1;
                        type = 1;
                    }
                    else{
                        type = 2;
                    }
                    break;

                default:
            }


            if (flag != 0){
                comboState = 2;
                comboTimer = 0;
                streak = 0;
                score += 2000;

                perfectCount++;
            }

            else{

                if (streak==0){
                    comboState = 3;
                }
                else{
                    comboState = 4;
                }
                comboTimer = 0;
                streak++;
                goodCount++;

                if (streak<10){
                    score += streak*3000;
                }
                else{
                    score += 5000;
                }

            }


            int x = track.notes[activeNotes[0]][0]/47;
            hitEffects[x][0] = 1;
            if(randomInt(10)<5){
                hitEffects[x][1] = 1;
                hitEffects[x][2] = 3;
            }
            else{
                hitEffects[x][1] = 0;
                hitEffects[x][2] = 0;
            }

            if (type > 0){
                pendingFlyOff = true;
            }
            else{
                queueNote(0);
            }
            // Runs after queueNote, since it shifts activeNotes[0] out; with pendingFlyOff set, it
            // first files the note in flyingNotes.
            advanceTrack(0,type);

        }

    }

    /**
     * Clears round and menu state and points activeNotes at chart notes 0 to 5. Level, lives,
     * speed, high scores, unlockedLevel, soundOn and the tile and intro positions are left as they
     * are. It sets screen to SCREEN_INTRO, which startGame and the results screen replace.
     */
    void resetGame(){

        width = 240;
        height = 301;

        score = 0;

        screen = SCREEN_INTRO;
        frame = 0;
        pendingMove = -1;
        comboState = 0; //inactive
        comboTimer = 0;

        //menu options
        menuIndex = 0;

        idleCounter = 0;
        paused = false;
        phase = 0;
        unlockFlag = false;
        timeGauge = 0;
        needTally = true;
        starCount = 0;
        totalNotes = 0;
        tallyPerfect = 0;
        tallyMiss = 0;
        tallyGood = 0;
        missCount = 0;
        perfectCount = 0;
        goodCount = 0;
        streak = 0;
        cursorTick = 0;
        timerRunning = true;
        pendingFlyOff = false;
        hitEffects = new byte[4][3];

        for(int i=0; i<6; i++){

            //onscreen notes
            activeNotes[i] = i;

            flyingNotes[i][0] = -1;
            flyingNotes[i][1] = 0;
            pendingNotes[i][0] = -1;
            pendingNotes[i][1] = 0;

        }


    }

    /**
     * Sets lives and speed for the level and reloads its chart; it must follow resetGame, which
     * sets neither.
     */
    void configureLevel(){

        switch (level){

            case LEVEL_EASY:
                lives = 5;
                maxLives = 5;
                speed = 7;
                break;

            case LEVEL_NORMAL:
                lives = 4;
                maxLives = 4;
                speed = 9;
                break;

            case LEVEL_HARD:
                lives = 3;
                maxLives = 3;
                speed = 10;
                break;

            default:
        }

        track.loadDefault(level);

    }

    /**
     * The first switch handles each screen's soft keys and returns when it used the key. Other
     * keys fall through to keyToAction, which moves the menu row, the level choice or the lane
     * press.
     */
    public void keyPressed(int keyCode){

        //handle screen specific soft keys first
        switch(screen){

            case SCREEN_MENU:

            	if (keyCode == keyBack) {
            		DJ.quit();
            		break;
            	}
                
                else if(keyCode==keyOk || keyCode == -5){
                    switch(menuIndex){

                        case 0:
                            screen = SCREEN_LEVEL;
                            break;

                        case 1:
                            screen = SCREEN_SETTINGS;
                            break;

                        case 2:
                            screen = SCREEN_RECORDS;
                            idleCounter = 0;
                            break;
                        case 3:
                            screen = SCREEN_HELP;
                            // The nested canvas takes the display; its Back key sets screen to
                            // SCREEN_MENU and shows this canvas again.
                            Display.getDisplay(DJ.instance).setCurrent(new HelpCanvas(this));
                            break;

                        case 4:
                            screen = SCREEN_ABOUT;
                            Display.getDisplay(DJ.instance).setCurrent(new AboutCanvas(this));
                            break;

                        default:
                    }
                }

                break;

            case SCREEN_LEVEL:
             	if (keyCode == keyBack) {
             		screen = SCREEN_MENU;
             		return;
             	}
                else if(keyCode==keyOk){
                    startGame();
                    return;
                }
                break;


            case SCREEN_SETTINGS:
                if (keyCode == keyOk) {
                    // Toggles, then saves; if saving fails, the toggle is undone so the shown
                    // setting matches the stored one.
                    soundOn = (byte)((soundOn==0) ? 1 : 0);
                    try{
                        saveRecords();
                    }
                    catch(Exception e){
                        soundOn = (byte)((soundOn==0) ? 1 : 0);
                        e.printStackTrace();
                    }
                    return;
                }
             	else if (keyCode == keyBack) {
                    screen = SCREEN_MENU;
                    return;
            	}
                break;

            case SCREEN_RECORDS:
             	if (keyCode == keyBack) {
                    screen = SCREEN_MENU;
                    return;
            	}
                break;

            case SCREEN_GAME:

            	// Only while playing: Back goes to the menu and OK restarts, and both release the
            	// player first.
            	if (keyCode == keyBack && phase==0) {
                        screen = SCREEN_MENU;
                        if(soundOn==1){
                            controlMusic(3);
                        }
                    return;
                }
             	else if (keyCode == keyOk  && phase==0) {
                    if(soundOn==1){

                        controlMusic(3);
                    }
                    startGame();
                    return;
                }

            	break;


            case SCREEN_RESULT:

                if (keyCode == keyBack) {
                    screen = SCREEN_MENU;
                    return;
                }

                else if (keyCode == keyOk) {

                    // After hard there is no next level, so OK goes back to the picker.
                    if(level==LEVEL_HARD){
                        screen = SCREEN_LEVEL;
                    }
                    else{
                            // unlockFlag is read before resetGame clears it, so the replay uses
                            // the level just unlocked.
                            if (unlockFlag){
                                level = unlockedLevel;
                            }
                            resetGame();
                            configureLevel();
                            screen = SCREEN_GAME;
                            if(soundOn==1){
                                controlMusic(0);
                            }


                    }

                    return;

                }

                break;

        }



        //handle the remaining controls
        switch(keyToAction(keyCode)){

            case UP:
                if (screen == SCREEN_MENU){
                    // Wraps between rows 0 and 4.
                    menuIndex = (menuIndex==0) ? 4 : --menuIndex;
                }
                else if (screen == SCREEN_GAME && paused==false){
                    // Lanes are UP 2, DOWN 1, LEFT 0 and RIGHT 3, compared with each note's button
                    // in checkHit.
                    pendingMove = 2;
                }
                break;


            case DOWN:
                if (screen == SCREEN_MENU){
                    menuIndex = (menuIndex==4) ? 0 : ++menuIndex;
                }
                else if (screen == SCREEN_GAME && paused==false){
                    pendingMove = 1;
                }
                break;


            case LEFT:
                if (screen == SCREEN_LEVEL){
                    // Wraps within LEVEL_EASY to unlockedLevel, so locked levels cannot be picked.
                    level = (level==LEVEL_EASY) ? unlockedLevel : --level;
                }
                else if (screen == SCREEN_GAME && paused==false){
                    pendingMove = 0;
                }
                break;

            case RIGHT:
                if (screen == SCREEN_LEVEL){
                    level = (level==unlockedLevel) ? LEVEL_EASY : ++level;
                }
                else if (screen == SCREEN_GAME && paused==false){
                    pendingMove = 3;
                }
                break;

            default:
        }


    }

    /**
     * resetGame must come before configureLevel, and the screen changes to the round only once
     * both are done.
     */
    void startGame(){
        resetGame();
        configureLevel();
        
        screen = SCREEN_GAME;
        if(soundOn==1){

            //prepare audio and start
        	//playback.
            controlMusic(0);
        }

    }

    //maps the number keys 2, 8, 4, 6 and 5 to game actions
    public int keyToAction(int keyCode){

            // Number keys are tested first, so they act whatever getGameAction returns for them;
            // all other keys use getGameAction.
            if(keyCode == KEY_NUM2){
                return UP;
            }
            else if(keyCode == KEY_NUM8){
                return DOWN;
            }
            else if(keyCode == KEY_NUM4){
                return LEFT;
            }
            else if(keyCode == KEY_NUM6){
                return RIGHT;
            }
            else if(keyCode == KEY_NUM5){
                return FIRE;
            }
            return getGameAction(keyCode);
    }

    /**
     * Keeps the best score per level and unlocks the next level when this one is the highest
     * unlocked and at least 8 in 10 notes were counted in goodCount: 16 of 20 gives 160/20 = 8 and
     * unlocks, 15 gives 7 and does not. Saves only when something changed.
     */
    void updateHighScore(){

        boolean changed = false;

        if (level==LEVEL_EASY){
            if (highScores[0] < score){
                highScores[0] = score;
                changed = true;
            }

            if((unlockedLevel==LEVEL_EASY) && (((10*goodCount)/totalNotes) >= 8)){
                unlockedLevel = LEVEL_NORMAL;
                unlockFlag = true;
                changed = true;
            }

        }

        else if (level==LEVEL_NORMAL){
            if (highScores[1] < score){
                highScores[1] = score;
                changed = true;
            }

            if((unlockedLevel==LEVEL_NORMAL) && (((10*goodCount)/totalNotes) >= 8)){
                unlockedLevel = LEVEL_HARD;
                unlockFlag = true;
                changed = true;
            }

        }

        else if (level==LEVEL_HARD){

            if (highScores[2] < score){
                highScores[2] = score;
                changed = true;
            }
        }

        if (changed){
            try{
                saveRecords();
            }
            catch(Exception e){
                // saveRecords has printed it. The round ends with the scores it has.
            }
        }

    }

    /**
     * The record is 14 bytes: three high scores as big-endian ints, then unlockedLevel, then
     * soundOn. The store is opened without creating it, and record 1 is overwritten in place.
     * A failure is printed and thrown on, and the store is closed once it was opened.
     */
    void saveRecords() throws Exception{


        RecordStore rs = null;

        try{
            rs = RecordStore.openRecordStore("dance", false);

        byte[] data = new byte[14];
        // Each score is packed high byte first; 70000 (0x00011170) gives bytes 0x00, 0x01, 0x11,
        // 0x70.
        data[0] = (byte)((highScores[0]>>24)&0xff);
        data[1] = (byte)((highScores[0]>>16)&0xff);
        data[2] = (byte)((highScores[0]>>8)&0xff);
        data[3] = (byte)((highScores[0])&0xff);
        data[4] = (byte)((highScores[1]>>24)&0xff);
        data[5] = (byte)((highScores[1]>>16)&0xff);
        data[6] = (byte)((highScores[1]>>8)&0xff);
        data[7] = (byte)((highScores[1])&0xff);
        data[8] = (byte)((highScores[2]>>24)&0xff);
        data[9] = (byte)((highScores[2]>>16)&0xff);
        data[10] = (byte)((highScores[2]>>8)&0xff);
        data[11] = (byte)((highScores[2])&0xff);
        data[12] = unlockedLevel;
        data[13] = soundOn;

        try{

            rs.setRecord(1, data, 0, data.length);

        }

        finally{

            rs.closeRecordStore();


        }

        }


        catch(Exception e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * State 0 creates and starts a player for the MIDI resource, 1 resumes it, 2 stops it if it is
     * running, and 3 releases it and clears the field. Nothing happens when sound is off; failures
     * are printed and ignored.
     */
    void controlMusic(int state){

        if(soundOn==0){
            return;
        }

        try{
            switch(state){

                case 0:
                    player = Manager.createPlayer(getClass().getResourceAsStream("/1.mid"), "audio/midi");

                    player.realize();

                    player.prefetch();
                    player.start();
                    break;

                case 1:
                    if (player!=null){
                        player.start();
                    }
                    break;


                case 2:
                    if (player!=null && player.getState()==Player.STARTED){
                        player.stop();
                    }
                    break;

                case 3:
                    if (player!=null){
                        player.deallocate();
                        player.close();
                        player = null;
                        System.gc();
                    }
                    break;

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as drawClipped, with the image passed first.
     */
    public void drawClippedImage(Graphics g, Image sprite, int destX, int destY, int offsetX, int offsetY, int regionW, int regionH){
        g.setClip(destX,destY,regionW,regionH);
        g.drawImage(sprite,destX-offsetX,destY-offsetY,0);
        g.setClip(0,0,width,height);
     }

    /**
     * Six text pages, 0 to 5, drawn with the game's width and height. OK and DOWN go forward and
     * UP goes back, all wrapping; Back returns to the game canvas on the menu.
     */
    static class HelpCanvas extends Canvas{

        DanceCanvas game;
        byte page;

        public HelpCanvas(DanceCanvas game){
            this.game = game;
            page = 0;
        }

        public void paint(Graphics g){

            g.setColor(0xFFFFFF);
            g.fillRect(0,0,game.width,game.height);

            g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_LARGE));

            g.setColor(0x00FFFF);
            g.fillRect(0,0,game.width,23);

            g.setColor(128,128,128);
            g.drawLine(0,23,game.width,23);


            g.setColor(0x000000);
            g.drawString("游戏帮助",game.width/2,1,Graphics.TOP|Graphics.HCENTER);

            if(page==0){
                g.drawString("游戏描述:",0,30,0);
                g.drawString("本游戏不仅是一款很精",0,50,0);
                g.drawString("彩时尚的游戏，它还可",0,70,0);
                g.drawString("以锻炼并提高大脑的反",0,90,0);
                g.drawString("应能力，同时锻炼手指",0,110,0);
                g.drawString("的协调功能。",0,130,0);
            }

            else if(page==1){
                g.drawString("游戏使用规则:",0,30,0);
                g.drawString("游戏会随乐曲播放完毕",0,50,0);
                g.drawString("而结束，在屏幕左下方",0,70,0);
                g.drawString("有两排浅蓝色的能量球",0,90,0);
                g.drawString("级别越高能量球越少，",0,110,0);
                g.drawString("每错过一个彩球能量球",0,130,0);
                g.drawString("就减少一个，当能量球",0,150,0);
            }

            else if(page==2){
                g.drawString("消失后，游戏会自动结",0,30,0);
                g.drawString("束。",0,50,0);
                g.drawString("游戏分为易、中、难3",0,70,0);
                g.drawString("个级别，每通过一级后",0,90,0);
                g.drawString("才可进入更高一级，在",0,110,0);
                g.drawString("统计画面如果有8个以",0,130,0);
                g.drawString("上的星星高亮显示，才",0,150,0);
            }

            else if(page==3){
                g.drawString("可以升级。",0,30,0);
                g.drawString("游戏操作方法:",0,70,0);
                g.drawString("四方向键左",0,90,0);
                g.drawString("，对应绿色的彩球。",0,110,0);
                g.drawString("四方向键下",0,130,0);
                g.drawString("，对应紫色的彩球。",0,150,0);
            }

            else if(page==4){
                g.drawString("四方向键上",0,30,0);
                g.drawString("，对应黄色的彩球。",0,50,0);
                g.drawString("四方向键右",0,70,0);
                g.drawString("，对应红色的彩球。",0,90,0);
                g.drawString("联系我们:",0,130,0);
                g.drawString("客服电话:010-55550100",0,150,0);
            }

            else{
                g.drawString("客服E-MAIL:",0,30,0);
                g.drawString("support@games.example",0,50,0);
            }

            g.drawString("返回",200,219,0);
            g.drawString("更多",2,219,0);

        }

        public void keyPressed(int keyCode){

             if (keyCode == game.keyBack) {

                game.screen = SCREEN_MENU;

                Display.getDisplay(DJ.instance).setCurrent(game);

                return;

            }

             else if (keyCode == game.keyOk) {
                 // Wraps from the last page to the first.
                 page = (page==5) ? 0 : ++page;
                 this.repaint();
                 this.serviceRepaints();
                 return;
             }


            // Any other key still repaints, even when the page does not change.
            switch(getGameAction(keyCode)){

                case UP:
                    page = (page==0) ? 5 : --page;
                    break;

                case DOWN:
                    page = (page==5) ? 0 : ++page;
                    break;

            }

            this.repaint();
            this.serviceRepaints();

        }

    }

    /**
     * A static text page; only Back has an effect, returning to the game canvas on the menu.
     */
    static class AboutCanvas extends Canvas{

        DanceCanvas game;


        public AboutCanvas(DanceCanvas game){
            this.game = game;
        }

        public void paint(Graphics g){

            g.setColor(0xFFFFFF);
            g.fillRect(0,0,game.width,game.height);

            g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

            g.setColor(0x00FFFF);
            g.fillRect(0,0,game.width,23);

            g.setColor(128,128,128);
            g.drawLine(0,23,game.width,23);


            g.setColor(0x000000);
            g.drawString("关于",game.width/2,1,Graphics.TOP|Graphics.HCENTER);

            g.drawString("名称：DJ球-眉飞色舞",3,30,0);
            g.drawString("版本：1.0",3,50,0);
            g.drawString("厂商：EXAMPLE STUDIO",3,70,0);
            g.drawString("版权：© EXAMPLE STUDIO",3,90,0);
            g.drawString("网址：www.games.example",3,110,0);
            g.drawString("安装后：67KB",3,130,0);
            g.drawString("安装前：61KB",3,150,0);

            g.drawString("返回",200,219,0);

        }

         public void keyPressed(int keyCode){

             if (keyCode == game.keyBack) {

                game.screen = SCREEN_MENU;

                Display.getDisplay(DJ.instance).setCurrent(game);

             }

         }




    }

}
