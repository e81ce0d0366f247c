/*
 * Runs a falling-stone puzzle game on a 128x160 full-screen canvas. startThread launches run,
 * which repeats update, repaint, serviceRepaints and a sleep of dauerGrundGeschwindigkeit
 * milliseconds until gamequit is set. update calls tank_spiellogik on the play field (anzeige 1)
 * and tasten on every other screen, then turns the frame's event flags into sound effects. Key
 * callbacks only set flags (cursor_*, feuer, enter, lastmenu) that the next update consumes, and
 * paint draws the screen that anzeige names. Stones, balls and explosions live in parallel
 * fixed-size arrays where a negative type, image or frame marks a free slot, and settings, high
 * scores and names persist in record 1 of a record store through pruefe_daten.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Loop thread created by startThread; run leaves its loop once gamequit is true.
	 */
	Thread thread;
   private KaromatiX midlet;

	/**
	 * Divisor that scales a random long down to a handful of values: after dividing by 2,000,000,
	 * a factor of 5 gives a quotient in -2..2 and a factor of 9 gives one in -4..4 (see
	 * create_ran_richtung and create_ran_stein).
	 */
	long zufall_teiler;
	/**
	 * Vertical adjustment set in paint for bomb, colour and shaker balls: subtracting 2 from the
	 * half height of 7 draws those sprites 2 pixels lower than the clock ball.
	 */
	int g3d;
	/**
	 * Confirmation flag read by tasten on submenus; setScreen resets it, so one press leaves a
	 * screen only once.
	 */
	int enter;
	int screenWidth;
	int screenHeight;
	int mainMenuState;
	/**
	 * Fire flag: 1 from a confirm key on the play field until the key is released, the screen
	 * changes, or the frame in which a stone is dropped.
	 */
	int feuer;
	/**
	 * Set and level offered by the fourth entry of the new-game screen; they are written to the
	 * record store when quitting with a paused game.
	 */
	int lastgame_set;
	int lastgame_level;
	/**
	 * Sleep in milliseconds between frames of run; frame-based counters such as Zeit and levelende
	 * therefore scale with it.
	 */
	int dauerGrundGeschwindigkeit;
	/**
	 * Counts update calls; setScreen and starteLevel reset it. tank_update uses it to animate the
	 * clock ball every second frame, and paint uses it for the fuse frames.
	 */
	int frame_count;
	int pauseTimer;
	/**
	 * Countdown after a level is cleared: it is set to 40 and decremented once per frame, the
	 * captions depend on its range, and at 1 the next level starts.
	 */
	int levelende;
	/**
	 * Highest level reached in sets 1, 2 and 3, each stored in one signed byte of the record.
	 */
	int highscore1;
	int highscore2;
	int highscore3;
	/**
	 * Anchor combinations for drawString: right-aligned and centred captions.
	 */
	int captionrechts;
	int captionmitte;
	/**
	 * Size of the group counted by the running suchlogik search; steine_entfernen removes the
	 * group only when it is above 2.
	 */
	int zus_laenge;
	/**
	 * Help page shown, kept within 1..6 by tasten.
	 */
	int hilfeseite;
	/**
	 * Stone set 1..3. It chooses the layout files, the high-score slot and the name-tag row (index
	 * minus one).
	 */
	int aktuellerSachsatz;
	/**
	 * Remaining time in frames. It starts at start_zeit and drops by one per play frame down to
	 * -10; reaching 0 ends the game unless the level is cleared. A caught clock ball adds 100
	 * (capped), and a destroyed moving stone costs 30.
	 */
	int Zeit;
	/**
	 * Full time in frames, also the scale of the time bar.
	 */
	int start_zeit;
	// index of the ball currently held by the cannon, -1 if none
	int gefangene_kugel;
	/**
	 * Intro animation: introloescheScreen is the phase 0..4 and introscreenAnzeigen the frame
	 * within it; paint advances both.
	 */
	int introscreenAnzeigen;
	int introloescheScreen;

	/**
	 * Ends the run loop, which then calls destroyApp on the midlet.
	 */
	boolean gamequit;
	/**
	 * Set once Zeit reaches 0 with the level not cleared; starteLevel and tank_highscore clear it.
	 */
	boolean spiel_vorbei;
	/**
	 * Set when no stone of types 0..8 remains apart from the one on the cannon; it stops cannon
	 * control and starts levelende.
	 */
	boolean level_geschafft;
	boolean sound_effekte_on;
	boolean hintergrund_on;
	/**
	 * True while a game is paused on the main menu. It adds the resume entry there and makes
	 * quitting save the position.
	 */
	boolean continue_game;
	/**
	 * Menu screens are drawn only while this is true. Key presses and setScreen set it, and paint
	 * clears it after each menu redraw.
	 */
	boolean mustRepaint;
	boolean sound_musik_on;
	boolean neuer_steinwechsel;
	/**
	 * Per-frame event flags: the game logic sets them, update turns each set flag into a sound
	 * effect and clears all of them at the start of the next frame.
	 */
	boolean ton_punkte;
	boolean ton_fallenlassen;
	boolean tkurz_aktion;
	boolean ton_zus_laenge;
	boolean ton_rotatew;
	boolean punkteBonus;
	boolean ton_explosion;
	boolean ton_levelklar;
	/**
	 * True only in the frame in which Zeit reaches exactly 0, so the time-out sound plays once.
	 */
	boolean zeit_vorbei;

	/**
	 * Sprite images filled by loadImages(0); an image that fails to load stays null.
	 */
	Image background;
	Image stoneImage;
	Image cannonImage;
	Image wheelImage;
	Image explosionImage;
	Image bombImage;
	Image fuseImage;
	Image colorImage;
	Image chainImage;
	Image headerImage;
	Image railRightImage;
	Image railLeftImage;
	Image railBottomImage;
	Image logoImage;
	Image menuBackground;
	Image shakerImage;
	Image arrowImage;
	Image clockImage;
	Image trackImage;
	Image introLogoImage;
	Image copyrightImage;
	Image menuArrowImage;

	/**
	 * Current screen number; tasten and paint dispatch on it. 1 is the play field, 2 the main
	 * menu, 4 the help pages, 5 the sound and background toggles, 8 the set choice, 9 the
	 * information text, 10 the intro fade, 11 the high-score table and 12 name entry.
	 */
	int anzeige;
	int aktuellesLevel;
	/**
	 * Selected letter, 0..7, on the name-entry screen.
	 */
	int nameposition;
	/**
	 * Highlighted menu entry. Up and down keys change it by one, tasten clamps it for each screen,
	 * and a confirm key copies it into aktion.
	 */
	int lastmenu;
	/**
	 * Highlighted help arrow: 1 left, 2 right.
	 */
	int hilfepfeil;
	/**
	 * Menu command to run this frame; tasten resets it to 0 after handling, so a command runs
	 * once.
	 */
	int aktion;
	/**
	 * Which of rnd1..rnd3 create_random uses next, cycling 1, 2, 3.
	 */
	int zufall_quelle;
	/**
	 * Type last handed to the cannon; create_stein searches onward from it.
	 */
	int aktuelle_farbe;

	/**
	 * Direction flags, 1 while the key is held. Some handlers reset them after one step, so a held
	 * key moves a menu cursor only once.
	 */
	short cursor_hoch = 0;
	short cursor_runter = 0;
	short cursor_rechts = 0;
	short cursor_links = 0;

	/**
	 * Stone cell size in pixels. Positions lie on an 8-pixel half grid, so diagonal neighbours
	 * differ by 8 on both axes and stones in one column by 16.
	 */
	int steinbreite = 16;
	int halbe_steinbreite = 8;

	/**
	 * Parallel stone arrays indexed by slot; stein_typ -1 marks a free slot. Types 0..8 move and
	 * match, higher types stay put, and type 11 is the fixed top row built by starteLevel.
	 * stein_img is the sprite column, bewegung 1 means riding the cannon, and langsamfall 1 means
	 * still moving. suchhandle marks stones reached by a search, and stein_50punkte_bonus is the
	 * ball type released on removal (-1 for none).
	 */
	int[] stein_x;
	int[] stein_y;
	int[] stein_typ;
	int[] stein_img;
	int[] bewegung;
	int[] langsamfall;
	int[] suchhandle;
	int[] stein_50punkte_bonus;

	/**
	 * stein_platz is the free-slot search cursor. tank_spiellogik resets it to 0 each frame and
	 * neuer_stein pre-increments it, so neuer_stein never fills slot 0.
	 */
	int max_steine = 100;
	int stein_platz = 0;

	/**
	 * Cannon state. kanone_x is the drawn position and kanone_x_to the target on the 8-pixel grid,
	 * kept within kanone_xmax2..kanone_xmax. kanone is the sprite frame (negative hides it).
	 * bewegung_kanone is 0 when a stone is needed, 1 when loaded and 2 while recoiling. flugstein
	 * is the slot of the stone on the cannon, or -1.
	 */
	int kanone_x;
	int kanone_y;
	int kanone;
	int kanone_x_to;
	int kanone_xmax2;
	int kanone_xmax;
	int bewegung_kanone;
	int flugstein;

	/**
	 * create_random draws from these three in turn; initGame advances rnd2 by 11 draws and rnd3 by
	 * 13 before use.
	 */
	Random rnd1;
	Random rnd2;
	Random rnd3;

	/**
	 * Requests a redraw of the header and time bar; paint clears it after drawing.
	 */
	boolean finaliseHG;
	/**
	 * Requests a redraw of the side rails, which lie outside the area paint clears each frame; it
	 * is set when a ball leaves through the bottom.
	 */
	boolean redraw_rand;
	boolean HG_auffrischen;

	/**
	 * Explosion slots: explosionsframe -1 is free, and 0..4 is the animation frame, advanced once
	 * per play frame.
	 */
	int max_flashs = 35;
	int[] explosions_x;
	int[] explosions_y;
	int[] explosionsframe;
	int[] explosionstyp;
	int flash_platz;

	/**
	 * Ball slots: ball_img -1 is free. ball_status 0 falls under gravity, 1 is held by the cannon,
	 * and 2 is shot upward at constant speed. ball_speed is in pixels per frame (negative is
	 * upward), and ball_spin is the colour row for type 2.
	 */
	int max_kugeln = 15;
	int[] ball_x;
	int[] ball_y;
	int[] ball_img;
	int[] ball_typ;
	int[] ball_spin;
	int[] ball_speed;
	int[] ball_status;
	int ball_platz;

	/**
	 * Level layout cells read by loadLayout, indexed from 1. layoutRow is the file row, layoutType
	 * and layoutColor are the bytes read, and -1 in every array marks an unused cell.
	 */
	int[] layoutY;
	int[] layoutX;
	int[] layoutRow;
	short[] layoutType;
	short[] layoutColor;

	/**
	 * 69 rows alternate 6 and 7 cells: 35*6 + 34*7 = 448 cells at indexes 1..448, which fits this
	 * size.
	 */
	int layout_groesse = 455;

	/**
	 * Width of the time-bar fill (0..58) and the width drawn last time; the bar is redrawn only
	 * when they differ or the header is refreshed.
	 */
	int timeposition = 0;
	int timeposition_alt = 1;

	/**
	 * Localized strings loaded by loadTexts; entries 0..66 are filled.
	 */
	String[] texts;
	SoundManager sound;
	/**
	 * Three 8-character names, one per set, stored in bytes 8..31 of the record; nametagString
	 * holds them as strings for the high-score screen.
	 */
	char[][] nametagZeichen;
	String[] nametagString;

	/**
	 * Fixes the screen size at 128x160 and creates the sound manager; arrays and images are
	 * created later in initGame.
	 */
	public GameCanvas(KaromatiX playkaromatix)
	{
		screenWidth = 128;
		screenHeight = 160;
		sound = new SoundManager();
		midlet = playkaromatix;
	}

	public void hide()
	{

		hideNotify();
	}
	
		/**
		 * Reads a level file into the layout arrays: two leading bytes, then 69 rows alternating 6
		 * and 7 cells, with a type byte and a colour byte per cell. layoutY receives the
		 * horizontal position and layoutX the vertical one, which is how neue_layout_reihe passes
		 * them on.
		 */
		private void loadLayout(String filename)
	{
		
		DataInputStream fis = new DataInputStream(getClass().getResourceAsStream(filename));
		int max_level_reihe = 0, reihe_y = 0, reihe_x = halbe_steinbreite, stein_nr = 0, handle = 0;
		// neuer_stein pre-increments this cursor, so resetting it lets later allocations start
		// again at slot 1.
		stein_platz = 0;
		
		try
			{
				// The first two bytes are read and not examined.
				byte magic1 = (byte)fis.read(); 
				byte magic2 = (byte)fis.read(); 
				
				for(int steinreihe = 1; steinreihe < 70; steinreihe++)
				{				
				// handle alternates 1, 0, 1, ..., so row 1 has 6 cells, row 2 has 7, and so on.
				if (handle == 1)
					handle = 0;
				else
					handle = 1;
				
				if (handle == 1)
					{
					max_level_reihe = 6;
					// 64 - 56 + 16 = 24: a 6-cell row spans 24, 40, ..., 104, shifted half a cell
					// against the 7-cell rows.
					reihe_y = 64 - 7*halbe_steinbreite + steinbreite;
					}
				
				if (handle == 0)
					{		
					max_level_reihe = 7;
					// 64 - 56 + 8 = 16: a 7-cell row spans 16, 32, ..., 112.
					reihe_y = 64 - 7*halbe_steinbreite + halbe_steinbreite;
					}
				
				for (int steinspalte = 1; steinspalte < max_level_reihe + 1; steinspalte++)
				{
					stein_nr++;

					layoutY[stein_nr] = reihe_y;

					layoutX[stein_nr] = reihe_x;
					
					// At the end of the stream read() returns -1, which is stored as -1;
					// neue_layout_reihe places only types above 0.
					layoutType[stein_nr] = (short)fis.read();
					layoutColor[stein_nr] = (short)fis.read();
					layoutRow[stein_nr] = steinreihe;
					
					reihe_y += steinbreite;
				}
				
				// Each file row sits 8 pixels further along, so consecutive rows interlock on the
				// half grid.
				reihe_x += halbe_steinbreite;
				}
			}
		catch(IOException err)
			{
				// Cells read before the error stay in the arrays.
				err.printStackTrace();
				return;
			}
		finally
			{
				try
					{
					fis.close();
					}
				catch(IOException err) {}
			}
		

		System.gc();

	}
	
		/**
		 * Appends ".png" to the name; returns null if creating the image throws an IOException.
		 */
		private Image loadImage(String filename)
	{
		Image i=null;
	    try
        	{
		    i = Image.createImage(filename + ".png");
        	}
    	catch (IOException _oException)
        	{
		
        	}
	    return i;

	}

	/**
	 * art 0 loads every sprite. art 1 drops the intro logo, which setScreen requests on entering
	 * the main menu. Garbage collection runs before and after to release memory.
	 */
	private void loadImages(int art)
	{
		
		System.gc();

		
		if (art == 0)
			{
 
				stoneImage = loadImage("/res/steine2"); 
				cannonImage = loadImage("/res/kanone"); 
				wheelImage = loadImage("/res/rad"); 
				headerImage = loadImage("/res/hgbrett"); 
				railRightImage = loadImage("/res/hgrr"); 
				railBottomImage = loadImage("/res/hgru"); 
				railLeftImage = loadImage("/res/hgrl"); 
				logoImage = loadImage("/res/logo"); 
				menuBackground = loadImage("/res/hgmenue"); 
				bombImage = loadImage("/res/bombe"); 
				fuseImage = loadImage("/res/zuend"); 
				clockImage = loadImage("/res/uhr"); 
				shakerImage = loadImage("/res/shaker"); 
				colorImage = loadImage("/res/farbe"); 
				arrowImage = loadImage("/res/pfeil"); 
				chainImage = loadImage("/res/kette"); 
				trackImage = loadImage("/res/schiene"); 
				introLogoImage = loadImage("/res/iecom"); 				
				copyrightImage = loadImage("/res/copyright"); 				
				menuArrowImage = loadImage("/res/menu_arrow"); 				

				explosionImage = loadImage("/res/expl1");
				background = loadImage("/res/hg");			
			}			

		if (art == 1)
			{
			if(introLogoImage != null)
				introLogoImage = null;		
			}

		System.gc();
	}

	/**
	 * Resets a stone slot to free. Negative indexes are ignored, so a flugstein of -1 can be
	 * passed.
	 */
	private void clearStone(int Stein)
	{
		if(Stein > -1)
			{
			stein_typ[Stein] = -1;

			stein_img[Stein] = 0;

			bewegung[Stein] = 0;
			
			stein_x[Stein] = 0;

			stein_y[Stein] = 0;

			suchhandle[Stein] = 0;

			stein_50punkte_bonus[Stein] = -1;
			}
	}

	private void clearEffect(int flash)
	{
		explosionsframe[flash] = -1;
		explosionstyp[flash] = -1;
		explosions_x[flash] = 0;
		explosions_y[flash] = 0;
	}


	/**
	 * Frees a ball slot. Negative indexes are ignored, so a gefangene_kugel of -1 can be passed.
	 */
	private void clearBall(int kugel)
	{
		if(kugel > -1)
			{
			ball_img[kugel] = -1;
			ball_typ[kugel] = -1;
			ball_spin[kugel] = -1;
			ball_x[kugel] = 0;
			ball_y[kugel] = 0;
			ball_speed[kugel] = 0;
			ball_status[kugel] = 0;
			}
	}


	private void clearLayout(int nr)
	{
		layoutY[nr] = -1;
		layoutX[nr] = -1;
		layoutType[nr] = -1;
		layoutColor[nr] = -1;
		layoutRow[nr] = -1;
	}

	/**
	 * Reads 67 strings from the language resource. Each entry runs up to ';' and is followed by
	 * two bytes of line break. Bytes are cast straight to char, so only single-byte characters
	 * come through unchanged. Any exception stops reading and leaves the later entries null.
	 */
	private void loadTexts()
	{
		String filename="/res/lang_EN.txt";
		String wert = new String();

		try
		{
			InputStream fis = midlet.getClass().getResourceAsStream(filename);

		for (int i = 0; i<67; i++) 
			{
				wert = "";

				char c;

				do
				{
				c = (char)fis.read();
				if (c != ';')
					wert = wert + c;
				}
				while (c != ';');

				texts[i] = wert;

				// skip the line break after each entry
				fis.read();
				fis.read();
			}

			fis.close();

		}
		
		catch (Exception _e)
		{
			System.out.println("Fehler beim Sprachdatei-Lesen.");
		}

	}



	/**
	 * Allocates all arrays, loads the texts, stored settings and images, then shows the intro.
	 * texts and nametagZeichen must exist before pruefe_daten(1) and setScreen use them.
	 */
	public void initGame()
	{		

		enter = 0;
        
		texts = new String[80];
		loadTexts();

		nametagZeichen = new char[3][8];

		for(int i = 0; i < 3; i++)
			for(int z = 0; z < 8; z++)
				nametagZeichen[i][z] = ' ';

		nametagString = new String[3];


		continue_game = false;


		rnd1 = new Random();
		zufall_quelle = 1;
		mustRepaint = false;

		// 9223372036854 is about Long.MAX_VALUE / 1,000,000; create_ran_richtung shows the
		// resulting range.
		zufall_teiler = 9223372036854L;

        stein_x = new int[max_steine];
        stein_y = new int[max_steine];
        stein_typ = new int[max_steine];
        stein_img = new int[max_steine];
        bewegung = new int[max_steine];
        langsamfall = new int[max_steine];
        suchhandle = new int[max_steine];
		stein_50punkte_bonus = new int[max_steine];

		
        for (int i = 0; i < max_steine; i++)
            clearStone(i);

		explosions_x = new int[max_flashs];
        explosions_y = new int[max_flashs];
        explosionsframe = new int[max_flashs];
		explosionstyp = new int[max_flashs];

        for (int i = 0; i < max_flashs; i++)
            clearEffect(i);

        ball_x = new int[max_kugeln];
        ball_y = new int[max_kugeln];
		ball_speed = new int[max_kugeln];
        ball_img = new int[max_kugeln];
		ball_typ = new int[max_kugeln];
		ball_spin = new int[max_kugeln];
		ball_status = new int[max_kugeln];

        for (int i = 0; i < max_kugeln; i++)
            clearBall(i);

        layoutY = new int[layout_groesse];
        layoutX = new int[layout_groesse];
        layoutType = new short[layout_groesse];
        layoutColor = new short[layout_groesse];
        layoutRow = new int[layout_groesse];

        for (int j = 0; j < layout_groesse; j++)
            clearLayout(j);

        dauerGrundGeschwindigkeit = 60;
        frame_count = 0;
        pauseTimer = 0;

        gamequit = false;

 		feuer=0;
       
        sound_effekte_on = true;
 
		// Sound starts enabled; after pruefe_daten loads the stored settings, whatever is stored
		// as off is disabled again.
		sound.enableEffects();
        
        sound_musik_on = true;
        
		sound.enableMusic();

        lastgame_set = 1; 

        lastgame_level = 0;

        hintergrund_on = true;
        

		kanone = -1;

		highscore1 = 0;
		highscore2 = 0;
		highscore3 = 0;
		
        // Overwrites the defaults above with record 1, first creating the store with a default
        // record if it does not exist.
        pruefe_daten(1);

        if(!sound_effekte_on)
            sound.disableEffects();

        if(!sound_musik_on)
            sound.disableMusic();

		captionrechts = Graphics.TOP | Graphics.RIGHT;
		captionmitte = Graphics.TOP | Graphics.HCENTER; 

		rnd2 = new Random();

        // Advancing rnd2 and rnd3 by different counts puts the three generators at different
        // points in their sequences.
        for (int ia = 0; ia < 11; ia++)
         rnd2.nextLong();


		loadImages(0);

		rnd3 = new Random();

        for (int ib = 0; ib < 13; ib++)
         rnd3.nextLong();


        mainMenuState = 1;
        this.setScreen(10);

    }

	/**
	 * art 1 loads record 1 into the fields; any other value writes the fields to it. Record
	 * layout: bytes 0..2 hold the effects, music and background flags, 3..5 the high scores of
	 * sets 1..3, 6 the last set, 7 the last level, and 8..31 the three 8-character names. Letter i
	 * of set s's name is at 8 + (s-1)*8 + i, so set 2, letter 3 is byte 19.
	 */
	private void pruefe_daten(int art)
	{
		RecordStore rs = null;

        try
        {
            try
            {
                // Opening without create throws when the store is missing, which leads to creating
                // it with a default record.
                rs = RecordStore.openRecordStore("meins", false);
            }
            catch(Exception Ex)
            {
                System.out.println("Fehler beim RecordStore-Öffnen.");
				System.out.println("neues RecordStore angelegt");
                rs = RecordStore.openRecordStore("meins", true);

				byte r [] = new byte[32];

				// Default record: effects and music on, background off, zero high scores and
				// level, and names made of spaces. The first record added to a new store gets id
				// 1, the id later reads and writes use.
				r[0] = 1;
				r[1] = 1;
				r[2] = 0;
				r[3] = 0;
				r[4] = 0;
				r[5] = 0;
				r[6] = 0;
				r[7] = 0;

				int help = 8;

				for(int i = 0; i < 3; i++)
					for(int z = 0; z < 8; z++)
					{
					r[help] = ' ';
					help++;
					}


                rs.addRecord(r, 0, r.length);


            }

			// Bytes are read as signed values, so stored numbers come back unchanged for 0..127.
			if(art == 1)
			{

					byte r2 [] = rs.getRecord(1);


                	highscore1 = r2[3];
	                highscore2 = r2[4];
		            highscore3 = r2[5];
					lastgame_set = r2[6];
					lastgame_level = r2[7];

					if(r2[0] == 0)
						sound_effekte_on = false;
					else
						sound_effekte_on = true;

					if(r2[1] == 0)
						sound_musik_on = false;
					else
						sound_musik_on = true;

					if(r2[2] == 0)
						hintergrund_on = false;
					else
						hintergrund_on = true;


					int help = 8;
					
					for(int i = 0; i < 3; i++)
						for(int z = 0; z < 8; z++)
							{
							nametagZeichen[i][z] = (char)r2[help];
							help++;
							}
				

				
			}
			else
			{

					// A fresh 32-byte array replaces the whole record, and every byte is set
					// below.
					byte r2 [] = new byte[32];
	
					r2[3] = (byte)highscore1;
					r2[4] = (byte)highscore2;
					r2[5] = (byte)highscore3;
					r2[6] = (byte)lastgame_set;
					r2[7] = (byte)lastgame_level;
					
					if(sound_effekte_on)
						r2[0] = 1;
					else
						r2[0] = 0;

					if(sound_musik_on)
						r2[1] = 1;
					else
						r2[1] = 0;

					if(hintergrund_on)
						r2[2] = 1;
					else
						r2[2] = 0;
	

					int help = 8;

					for(int i = 0; i < 3; i++)
						for(int z = 0; z < 8; z++)
						{
						r2[help] = (byte)nametagZeichen[i][z];
						help++;
						}

					rs.setRecord(1, r2, 0, r2.length);



			}
			

		}
		catch(Exception Ex)
        {
            System.out.println("Fehler beim RecordStore-Bearbeiten.");
        }
        finally
        {
            // Closing runs even after an error. If the store never opened, rs is null and the
            // resulting exception is caught and printed.
            try
            {
                rs.closeRecordStore();
				rs = null;
				System.gc();
            }
            catch(Exception Ex)
            {
                System.out.println("Fehler beim RecordStore-Schließen.");
            }
        }
    }


	public void startThread()
	{
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Frame loop: game logic, then repaint and a synchronous paint through serviceRepaints, then
	 * the sleep. Leaving the loop destroys the midlet.
	 */
	public void run()
	{
		while(!gamequit)
		{
			update();
			repaint();
	        serviceRepaints();
			try
			{
				Thread.sleep(dauerGrundGeschwindigkeit); 
			}
			catch(Exception _e){}
		}
		if(gamequit)
			midlet.destroyApp(false);
	}

	public void stopGame()
	{

		gamequit = true;

	}

	/**
	 * Records the level reached in the current set. It goes to name entry (screen 12) on a new
	 * best and to the main menu otherwise. art 2 (time ran out) first subtracts one because the
	 * current level was not finished: running out on level 5 records 4. art 1 follows level 21,
	 * which records 21.
	 */
	private void tank_highscore(int art)
   {
		if(art == 2)
			aktuellesLevel = aktuellesLevel - 1;


        int hiscore_new = 0;
        
        if((aktuellerSachsatz == 1) && (aktuellesLevel > highscore1))
        {
            highscore1 = aktuellesLevel;
            hiscore_new = 1;
        }

        if((aktuellerSachsatz == 2) && (aktuellesLevel > highscore2))
        {
            highscore2 = aktuellesLevel;
            hiscore_new = 1;
        }


        if((aktuellerSachsatz == 3) && (aktuellesLevel > highscore3))
        {
            highscore3 = aktuellesLevel;
            hiscore_new = 1;
        }


        if(hiscore_new == 1)
        {
            this.setScreen(12);
        }
        else
        {
            this.setScreen(2);
            mustRepaint = true;
        }

		spiel_vorbei = false;


	 }




   /**
    * Confirm key. On menus it copies the highlighted entry into aktion, on name entry it also sets
    * enter, and on the play field it sets feuer. After a game over it goes to the result only once
    * Zeit is below -8; Zeit falls by one per frame from 0 and stops at -10, so this is 9 frames
    * after the time ran out.
    */
   private void tank_enter()
	{

        if(anzeige > 1)
            aktion = lastmenu;

        if(anzeige == 12)
            enter = 1;


        if(anzeige == 1)
        {
			feuer = 1;
			if (spiel_vorbei && (Zeit < -8))
				{
				tank_highscore(2);
				mustRepaint = true;
				}

        }
    }

	/**
	 * Resets feuer and all direction flags first, so only the most recent key counts. Each
	 * direction accepts three codes; 1, 2, 5 and 6 equal the Canvas game-action constants UP,
	 * LEFT, RIGHT and DOWN.
	 */
	public void keyPressed(int keyCode)
	{

		mustRepaint = true;

		feuer = 0;

        cursor_links=0;
        cursor_rechts = 0;

        cursor_hoch = 0;
        cursor_runter = 0;


        if(keyCode== 2 || keyCode== KEY_NUM4 || keyCode == -3)
        {
            cursor_links=1;
        }

        if(keyCode== 5 || keyCode== KEY_NUM6 || keyCode == -4)
        {
            cursor_rechts=1;
        }

        if(keyCode== 6 || keyCode== KEY_NUM8 || keyCode == -2)
        {
            cursor_runter = 1;

            // On menus, down moves the highlight one entry further; tasten clamps the range for
            // each screen.
            if((anzeige > 1))
                lastmenu++;
        }


        if(keyCode== 1 || keyCode== KEY_NUM2 || keyCode == -1)
        {
            cursor_hoch = 1;

            if((anzeige > 1))
                lastmenu--;
        }


        if(keyCode== KEY_NUM5 || keyCode == -5 || keyCode == -6 )
        {
            tank_enter();
        }
            

        // Code -7 has several effects. It resumes from the main menu when a game is paused, and
        // pauses a running game to the main menu. It sets enter, so submenus return. After a game
        // over without a pause, it goes to the result.
        if(keyCode==-7)
        {
            if ((continue_game) && (anzeige == 2))
            aktion = 1;

            if ((spiel_vorbei == false) && (level_geschafft == false) && (anzeige == 1))
            {
	                continue_game = true;
			        this.setScreen(2);
        	        mustRepaint=true;			
            }

			enter = 1;

            if ((spiel_vorbei) && ((continue_game == false)))
            {
                tank_highscore(2);
                mustRepaint = true;
            }

            
        }

}

    /**
     * Releases clear the matching flag; all four confirm codes, -7 included, clear feuer.
     */
    public void keyReleased(int keyCode)
    {
	
        if(keyCode== 2 || keyCode== KEY_NUM4 || keyCode == -3)
        {
            cursor_links=0;
        }
        if(keyCode== 5 || keyCode== KEY_NUM6 || keyCode == -4)
        {
            cursor_rechts=0;
        }
        
        

        if(keyCode== 6 || keyCode== KEY_NUM8 || keyCode == -2)
        {
            cursor_runter=0;
        }

        if(keyCode== 1 || keyCode== KEY_NUM2 || keyCode == -1)
        {
            cursor_hoch=0;
        }

		
        if(keyCode== KEY_NUM5 || keyCode == -5 || keyCode == -6 || keyCode == -7)
        {
			feuer = 0;
        }

    }


    /**
     * Resets input and menu state before switching anzeige, so presses from the previous screen do
     * not carry over.
     */
    private void setScreen(int nummer)
    {

		enter = 0;
		feuer = 0;
        
        mustRepaint = true;


		lastmenu = 1;
		hilfepfeil = 2;
		frame_count = 0;

        aktion = 0;

        hilfeseite = 1;

        // Main menu: frees the intro logo, starts the music, and highlights entry 1 (resume) when
        // a game is paused, otherwise entry 2, the first one shown.
        if(nummer == 2)
        {
            
			loadImages(1);

			sound.playMusic();

			lastmenu = 2;

			if (continue_game)
				lastmenu = 1;

            mainMenuState = 2;
        }

    	
        if(nummer == 10)
        {
            introscreenAnzeigen = 0;
            introloescheScreen = 0;
        }

    	// Name entry prefills the current set's name with 'A's.
    	if(nummer == 12)
        {
            nameposition = 0;
            
            for(int i = 0; i < 8; i++)
                nametagZeichen[aktuellerSachsatz-1][i] = 'A';
            
        }

    	if(nummer == 4)
        {
            
            lastmenu = 3;
        }


        // Builds the three display names; a name of eight spaces shows texts[62] instead.
        if(nummer == 11)
        {
            
			nametagString[0] = "";

			for(int i = 0; i < 8; i++)
                nametagString[0] = (nametagString[0] + nametagZeichen[0][i]);

			nametagString[1] = "";

			for(int i = 0; i < 8; i++)
                nametagString[1] = (nametagString[1] + nametagZeichen[1][i]);

			nametagString[2] = "";

			for(int i = 0; i < 8; i++)
                nametagString[2] = (nametagString[2] + nametagZeichen[2][i]);
   
    

            if(nametagString[0].equals("        "))
                nametagString[0] = texts[62];
            
			if(nametagString[1].equals("        "))
                nametagString[1] = texts[62];
   
			if(nametagString[2].equals("        "))
                nametagString[2] = texts[62];
           

		}
    
        anzeige = nummer;
    }

  
    /**
     * Places a stone in the next free slot after stein_platz. flieg 1 makes it ride the cannon and
     * records it in flugstein; bonus is the ball type it releases when removed.
     */
    private void neuer_stein(int x, int y, int art, int flieg, int bonus)
    {
        do
        	{
            stein_platz++;
        	}
        while((stein_typ[stein_platz] > -1) && (stein_platz < max_steine));

        stein_typ[stein_platz] = art;
        stein_x[stein_platz] = x;
        stein_y[stein_platz] = y;
        stein_img[stein_platz] = 0;
        langsamfall[stein_platz] = 0;
		stein_50punkte_bonus[stein_platz] = bonus;

        if(flieg == 1)
        {

            bewegung[stein_platz] = 1;

            flugstein = stein_platz;
        }
        else
        {

            bewegung[stein_platz] = 0;
        }

    }



    /**
     * Starts an explosion in the next free effect slot after flash_platz; if no slot below
     * max_flashs is free, nothing is shown.
     */
    private void neuer_flash(int x, int y, int typ)
    {
        do
            flash_platz++;
        while((flash_platz < max_flashs) && ((explosionsframe[flash_platz]) > -1));

        if(flash_platz >= max_flashs)
            return;

        explosionsframe[flash_platz] = 0;
        explosions_x[flash_platz] = x;
        explosions_y[flash_platz] = y;
        explosionstyp[flash_platz] = 0;

    }

    

	/**
	 * Returns the next long from rnd1, rnd2 and rnd3 in turn.
	 */
	private long create_random()
    {
        long ret = 0;

        zufall_quelle++;
        if(zufall_quelle > 3)
            zufall_quelle = 1;


        if(zufall_quelle == 1)
            ret = rnd1.nextLong();
        if(zufall_quelle == 2)
            ret = rnd2.nextLong();
        if(zufall_quelle == 3)
            ret = rnd3.nextLong();
        return ret;
    }

    /**
     * Maps a random long to 0..4. Dividing the long by 2,000,000 gives at most about ±4.61e12,
     * multiplying by 5 about ±2.31e13, and dividing by zufall_teiler gives -2..2 after truncation
     * toward zero. Adding 2 yields 0..4, the spin values kugel_wirkung handles.
     */
    private int create_ran_richtung()
    {
        return (int)(create_random()/2000000*5/zufall_teiler + 2);
    }

	/**
	 * Starts a ball at the removed stone's position; if every slot is busy, no ball appears.
	 */
	private void neuer_ball(int xTo, int y, int t)
	{
					do	
						ball_platz++;


					while((ball_platz < max_kugeln) && (ball_img[ball_platz] > -1));

					if(ball_platz >= max_kugeln)
						return;

                    ball_img[ball_platz] = 0;


					ball_x[ball_platz] = xTo;
					ball_y[ball_platz] = y;

					// tank_update increments the speed before moving, so a new ball moves by -3,
					// -2, -1, 0, +1, ... pixels in its first frames.
					ball_speed[ball_platz] = -4;

					ball_typ[ball_platz] = t;

					ball_spin[ball_platz] = create_ran_richtung(); 

	}

	/**
	 * Centres the cannon at x 64 and y 8*13 - 8 + 16 = 112. Its target range is 64 ± 40, i.e.
	 * 24..104, the span of a 6-cell row.
	 */
	private void tank_kugel_anfang()
	{
		kanone = 0;
		kanone_x = screenWidth / 2;
		kanone_y = halbe_steinbreite * 13 - halbe_steinbreite + 16;
		kanone_x_to = screenWidth / 2;
		kanone_xmax2 = kanone_x_to - 5 * halbe_steinbreite;
		kanone_xmax = kanone_x_to + 5 * halbe_steinbreite;
		bewegung_kanone = 0;
	}

	/**
	 * Creates the stones for the current level from ten layout rows. Levels beyond 7 fold back by
	 * 7 (8 → 1, 15 → 1, 21 → 7), matching the seven-level bands for which starteLevel loads files.
	 * Folded level n uses rows (n-1)*10 to (n-1)*10 + 9.
	 */
	private void neue_layout_reihe()
	{
		int level = aktuellesLevel;

		if(level > 7)
			level -= 7;

		if(level > 7)
			level -= 7;

		int erste_reihe = (level - 1) * 10;
		int letzte_reihe = erste_reihe + 9;

		for (int nr = 0; nr < layout_groesse; nr++)
		{
			// layoutY is passed as x and layoutX as y, moved up by the band start and down by 16:
			// for level 1, row 1 (layoutX 8) lands at y 24. Types and colours are stored plus one,
			// so a type byte of 0 is an empty cell and a colour byte of 0 gives no bonus ball
			// (-1).
			if((layoutRow[nr] >= erste_reihe) && (layoutRow[nr] <= letzte_reihe) && (layoutType[nr] > 0))
				neuer_stein(layoutY[nr], layoutX[nr] - erste_reihe*halbe_steinbreite + 16, layoutType[nr] - 1, 0, layoutColor[nr] - 1);
		}
	}

	/**
	 * Clears the field for a new level but keeps stones of type 11 and above (the top row). It
	 * hides the cannon (kanone -10) and sets bewegung_kanone to 0, so the next play frame reloads
	 * it with frame 7. Effect slot 0 is skipped; neuer_flash never fills it.
	 */
	private void mache_leeres_feld()
	{
		stein_platz = 0;
		flugstein = -1;

		for (int i = 0; i < max_steine; i++)
		{
			if(stein_typ[i] < 11)
				clearStone(i);
		}

		for (int i = 0; i < max_kugeln; i++)
			clearBall(i);

		kanone = -10;
		bewegung_kanone = 0;

		for (int i = 1; i < max_flashs; i++)
			clearEffect(i);
	}

    /**
     * Enters the play field. sachsatz and spiellevel both 99 resume a paused game: phase stays 1
     * and nothing is reset. Otherwise the field is cleared and the level rebuilt. xx 1 (forced for
     * level 1) also rebuilds the top row, recentres the cannon and loads the file for the level's
     * band. xx 0 (advancing a level) keeps the layout already loaded unless the level opens a new
     * band.
     */
    private void starteLevel(int sachsatz, int spiellevel, int xx)
    	{
	
        sound.stopMusic();

        continue_game = false;
		
        int phase = 0;

        ton_levelklar = true;
        finaliseHG = true;
        redraw_rand = true;
        HG_auffrischen = true;



        start_zeit = 1300;

	
        // phase ends at 2 unless both arguments are 99.
        phase++;

        if(sachsatz != 99 || spiellevel != 99)
            phase++;

        if(phase == 2)
        {
			mache_leeres_feld();

            aktuellesLevel = spiellevel;
            aktuellerSachsatz = sachsatz;

            frame_count = 0;

            aktuelle_farbe = 1;

            Zeit = start_zeit;

            gefangene_kugel = -1;

            spiel_vorbei = false;

            level_geschafft = false;

            levelende = -1;
            
            if(spiellevel == 1)
                xx = 1;

            if(xx == 1)
            {
                for(int i = 0; i < max_steine; i++)
                    clearStone(i);

                // Top row: seven type 11 stones at x 16, 32, ..., 112 and y 16.
                for(int i =  -3; i < 4; i=i+1)
    					neuer_stein(64+(steinbreite*i), 16, 11, 0, -1);

                tank_kugel_anfang();
                
                // Level 1 is skipped here because the checks below load its file.
                if(aktuellesLevel != 1)
				{
					if(aktuellerSachsatz == 1)
					{
						if(aktuellesLevel > 1 && aktuellesLevel <= 7)
							loadLayout("/res/set1.l");

						if(aktuellesLevel > 7 && aktuellesLevel <= 14)
							loadLayout("/res/set12.l");

						if(aktuellesLevel > 14 && aktuellesLevel <= 22)
							loadLayout("/res/set13.l");

					}

				
					if(aktuellerSachsatz == 2)
					{
						if(aktuellesLevel > 1 && aktuellesLevel <= 7)
							loadLayout("/res/set2.l");


						if(aktuellesLevel > 7 && aktuellesLevel <= 14)
							loadLayout("/res/set22.l");

						if(aktuellesLevel > 14 && aktuellesLevel <= 22)
							loadLayout("/res/set23.l");

					}

					if(aktuellerSachsatz == 3)
					{
						if(aktuellesLevel > 1 && aktuellesLevel <= 7)
							loadLayout("/res/set3.l");

						if(aktuellesLevel > 7 && aktuellesLevel <= 14)
							loadLayout("/res/set32.l");

						if(aktuellesLevel > 14 && aktuellesLevel <= 22)
							loadLayout("/res/set33.l");


					}

                }
            }


            // Levels 1, 8 and 15 open a new band, so their file is loaded even when advancing with
            // xx 0. For other levels reached with xx 0, the arrays still hold the band loaded
            // earlier.
            if((aktuellerSachsatz == 1) && (aktuellesLevel == 1))
                loadLayout("/res/set1.l");

            if((aktuellerSachsatz == 1) && (aktuellesLevel == 8))
                loadLayout("/res/set12.l");

            if((aktuellerSachsatz == 1) && (aktuellesLevel == 15))
                loadLayout("/res/set13.l");

            if((aktuellerSachsatz == 2) && (aktuellesLevel == 1))
                loadLayout("/res/set2.l");

            if((aktuellerSachsatz == 2) && (aktuellesLevel == 8))
                loadLayout("/res/set22.l");

            if((aktuellerSachsatz == 2) && (aktuellesLevel == 15))
                loadLayout("/res/set23.l");

            if((aktuellerSachsatz == 3) && (aktuellesLevel == 1))
                loadLayout("/res/set3.l");

            if((aktuellerSachsatz == 3) && (aktuellesLevel == 8))
                loadLayout("/res/set32.l");

            if((aktuellerSachsatz == 3) && (aktuellesLevel == 15))
                loadLayout("/res/set33.l");

            neue_layout_reihe();

        }

        // anzeige is assigned directly, so enter, feuer and lastmenu keep their values.
        anzeige = 1;
    }

	/**
	 * Handles menu input on each frame outside the play field: it clamps lastmenu, runs the
	 * command in aktion for the current screen, then clears aktion.
	 */
	private void tasten()
	{
        if(lastmenu < 1)
            lastmenu = 1;

        if(anzeige == 2)
        {


            if(lastmenu > 7)
                lastmenu = 7;

            // Without a paused game the resume entry is not shown, so the highlight stays within
            // 2..7.
            if ((!continue_game) && (lastmenu < 2))
                lastmenu = 2;



            // aktion 1 resumes the paused game through starteLevel(99, 99, 0). Entries 2 to 6 open
            // the new-game, options, high-score, help and information screens, and 7 quits.
            if(aktion == 1)
            {
                tkurz_aktion = true;

                    starteLevel(99,99, 0);
                    
					}

                else
					if(aktion == 2)
					{
						tkurz_aktion = true;
							this.setScreen(8);

						} 
					else
						if(aktion == 3)
						{
							tkurz_aktion = true;
							this.setScreen(5);

							}
						else
						if(aktion == 4)
						{
							tkurz_aktion = true;
							this.setScreen(11);

							} 
						else
                            if(aktion == 5)
								{
								tkurz_aktion = true;
								this.setScreen(4);

							} 
							else
								if(aktion == 6)
									{

									tkurz_aktion = true;
										this.setScreen(9);

								} 
								else
                                    if(aktion == 7)
                                    {
                                        // Quitting with a paused game saves its set and level, so
                                        // the new-game screen can offer to continue there.
                                        if(continue_game)
                                        {
                                            lastgame_set = aktuellerSachsatz;
                                            lastgame_level = aktuellesLevel;
                                            pruefe_daten(2);
                                        }
                                        gamequit=true;
                                    }
                                }




            if(anzeige==4)
            {
                aktion = 0;

				// Left and right turn pages within 1..6. The flags are cleared, so a held key
				// turns only one page.
				if(cursor_links==1)
				{
                    hilfepfeil=1;
                    aktion=1;
                    cursor_links=0;

				}

                if(cursor_rechts==1)
				{
					hilfepfeil=2;
					aktion=2;
                        
                        cursor_rechts=0;

				}

		        if((aktion == 1) && (hilfeseite > 1))
                    hilfeseite--;

                if(enter == 1)
                {
					tkurz_aktion = true;
                    this.setScreen(2);

				}

                if((aktion == 2) && (hilfeseite < 6))
					hilfeseite=hilfeseite+1;

		
			}


			if(anzeige==5)
			{
                if(lastmenu > 3)
                    lastmenu = 3;

				
				if(aktion == 1)
				{
					sound_effekte_on = !(sound_effekte_on);

					aktion = 0;

					if(sound_effekte_on == false)
						sound.disableEffects();
					else
						sound.enableEffects();
						
        				
				}

				if(aktion == 2)
				{
					sound_musik_on = !(sound_musik_on);

					aktion = 0;

					if(sound_musik_on == false)
					{
						sound.disableMusic();
						sound.stopMusic();
								
					}
					else
						sound.enableMusic();
				}
				
				if(aktion == 3)
				{
					hintergrund_on = !hintergrund_on;

					aktion = 0;

				}

                if(enter == 1)
				{

					// The click effect plays only when music is off.
					if(sound_musik_on == false)
						tkurz_aktion = true;

					// Settings are written to the record store on leaving the options screen.
					pruefe_daten(2);

                    this.setScreen(2);

				}

			}

            if(anzeige == 8)
            {

                // The fourth entry, continue at the saved level, exists only when a level was
                // saved.
                if(lastgame_level > 0)
                {
                    if(lastmenu > 4)
                        lastmenu = 4;
                }
                else
                    if(lastmenu > 3)
                        lastmenu = 3;


                // Entries 1..3 start that set at level 1 with a full rebuild (xx 1); entry 4
                // continues at the saved set and level.
                if(aktion == 1)
                    starteLevel(1, 1, 1);

                if(aktion == 2)
                    starteLevel(2, 1, 1);

                if(aktion == 3)
                    starteLevel(3, 1, 1);

                if(aktion == 4)
                    starteLevel(lastgame_set, lastgame_level, 1);

                if(enter == 1)
                {
					tkurz_aktion = true;
                    this.setScreen(2);

				}

			}


            if(anzeige == 9)
            {

				lastmenu = 1;

                if(enter == 1)
				{
					tkurz_aktion = true;

                    this.setScreen(2);
				}

			}

            if(anzeige == 10)
            {
                lastmenu = 0;
            }


            if(anzeige == 11)
            {

                if(enter == 1)
				{
					tkurz_aktion = true;

                    this.setScreen(2);
				}

			}
			
            if(anzeige == 12)
            {

                // The letter cursor moves within 0..7. The flags are cleared, so a held key moves
                // one place.
                if((cursor_links == 1) && (nameposition > 0))
				{
					nameposition--;

                    cursor_links = 0;
				}

                if((cursor_rechts == 1) && (nameposition < 7))
				{
                    nameposition++;

                    cursor_rechts = 0;
				}

                if(cursor_hoch == 1)
				{
				 
					cursor_hoch = 0;

					// Up cycles space → 'A' → ... → 'Z' and then stays at 'Z'.
					if(nametagZeichen[aktuellerSachsatz - 1][nameposition] == ' ')
					{
						nametagZeichen[aktuellerSachsatz - 1][nameposition] = 'A';

					}
					else 

					if(nametagZeichen[aktuellerSachsatz - 1][nameposition] < 'Z')
					{
						nametagZeichen[aktuellerSachsatz - 1][nameposition]+=1;
					}

				}

				if(cursor_runter == 1)
				{
				

					cursor_runter = 0;

					// Down steps back toward 'A', goes from 'A' to space, and stays at space.
					if(nametagZeichen[aktuellerSachsatz - 1][nameposition] == ' ')
					{
						nametagZeichen[aktuellerSachsatz - 1][nameposition] = ' ';

					}
					else 
					if(nametagZeichen[aktuellerSachsatz - 1][nameposition] == 'A')
					{
						nametagZeichen[aktuellerSachsatz - 1][nameposition] = ' ';

					}
					else
					{
						nametagZeichen[aktuellerSachsatz - 1][nameposition]--;
					}

				}


                if(enter == 1)
                {
					tkurz_aktion = true;

					// Saves the name together with the new high score, then shows the table.
					pruefe_daten(2);

                    this.setScreen(11);

					mustRepaint = true;

				}

			}

        	aktion = 0;
		 }

	// marks all stones of the same type diagonally connected to the given one
	private boolean suchlogik(int stein)
	{
		// Depth-first search from the given stone; suchhandle marks each stone once, so zus_laenge
		// counts the group. The start stone is counted only when reached back from a neighbour.
		// For a chain A-B-C searched from A: B is marked (1), then A from B (2), then C from B
		// (3), giving 3. A lone pair gives 2 and is not removed.
		for (int p = 0; p < max_steine; p++)
		{
			if((stein_typ[p] > -1) && (stein != p))
			{
				int dx = stein_x[stein] - stein_x[p];
				int dy = stein_y[stein] - stein_y[p];
				int nachbar = 0;

				if(((stein_x[stein] == stein_x[p] + halbe_steinbreite) && (stein_y[stein] == stein_y[p] + halbe_steinbreite))
					|| ((stein_x[stein] == stein_x[p] + halbe_steinbreite) && (stein_y[stein] == stein_y[p] - halbe_steinbreite))
					|| ((stein_x[stein] == stein_x[p] - halbe_steinbreite) && (stein_y[stein] == stein_y[p] + halbe_steinbreite))
					|| ((stein_x[stein] == stein_x[p] - halbe_steinbreite) && (stein_y[stein] == stein_y[p] - halbe_steinbreite)))
					nachbar = 1;

				if((suchhandle[p] == 0) && (nachbar == 1) && (stein_typ[p] == stein_typ[stein]))
				{
					suchhandle[p] = 1;
					zus_laenge++;
					suchlogik(p);
				}
			}
		}
		return true;
	}

	/**
	 * Removes the group marked by the last search when it has more than two stones: each marked
	 * stone of types 0..9 explodes and releases its bonus ball, if it has one. tank_spiellogik
	 * resets zus_laenge before each stone, so only a search made in the same iteration triggers
	 * removal.
	 */
	private void steine_entfernen()
	{
		if(zus_laenge > 2)
		{
			ton_zus_laenge = true;
			neuer_steinwechsel = false;

			for (int g = 0; g < max_steine; g++)
			{
				if((stein_typ[g] > -1) && (stein_typ[g] < 10) && (suchhandle[g] == 1))
				{
					neuer_flash(stein_x[g], stein_y[g], stein_typ[g]);

					if(stein_50punkte_bonus[g] > -1)
						neuer_ball(stein_x[g], stein_y[g], stein_50punkte_bonus[g]);

					clearStone(g);
				}
			}
			return;
		}
	}

	/**
	 * Same scaling as create_ran_richtung with a factor of 9: the quotient lies in -4..4, so the
	 * result is a type 0..8.
	 */
	private int create_ran_stein()
	{
		return (int)(create_random()/2000000*9/zufall_teiler + 4);
	}

	/**
	 * Picks the next type for the cannon by cycling onward from aktuelle_farbe to the next type
	 * 0..8 present among stones that are not moving. Example: last type 1, present {0, 4}: 2 and 3
	 * are skipped and 4 is chosen; the next call wraps past 8 to 0. With no such stone, it returns
	 * 0.
	 */
	private int create_stein()
    {
        int anzahl = 0;
        boolean[] farbe_vorhanden = new boolean[9];

        for (int f = 0; f < 9; f++)
            farbe_vorhanden[f] = false;

        for (int i = 0; i < max_steine; i++)
        {
            if((stein_typ[i] > -1) && (stein_typ[i] < 9) && (langsamfall[i] == 0))
            {
                anzahl++;

                for (int f = 0; f < 9; f++)
                {
                    if(stein_typ[i] == f)
                        farbe_vorhanden[f] = true;
                }
            }
        }

        int color = aktuelle_farbe;

        // The search loop ends because at least one flag is true whenever anzahl > 0.
        if(anzahl > 0)
        {
            // next colour that is still present on the field
            do
            {
                color++;
                if(color > 8)
                    color = 0;
            } while(!farbe_vorhanden[color]);
        }
        else
            color = 0;

        aktuelle_farbe = color;
        return color;
    }

	/**
	 * Effect of a shot ball (status 2). It hits on reaching y < 10, when a stone sits 8 pixels
	 * above it, or when a stone sits 8 pixels to either side at the same height; exact comparisons
	 * work because shots start on the 8-pixel grid and move 8 pixels per frame. On a hit, every
	 * type 0..8 stone within 16 pixels on both axes changes. Type 2 recolours it by spin (0→3,
	 * 1→0, 2→2, 3→1, 4→6), type 4 gives it a random type, and type 1 destroys it.
	 */
	private void kugel_wirkung(int kugel, int x, int y, int typ, int spin)
	{
		int treffer = 0;

		if(ball_y[kugel] < 10)
			treffer = 1;

		for (int p = 0; p < max_steine; p++)
		{
			if(stein_typ[p] > -1)
			{
				if((x == stein_x[p]) && (y == stein_y[p] + halbe_steinbreite))
					treffer = 1;

				if((x == stein_x[p] - halbe_steinbreite) && (y == stein_y[p]))
					treffer = 1;

				if((x == stein_x[p] + halbe_steinbreite) && (y == stein_y[p]))
					treffer = 1;
			}
		}

		if(treffer == 1)
		{
			neuer_flash(ball_x[kugel], ball_y[kugel], 0);

			for (int p = 0; p < max_steine; p++)
			{
				if((stein_typ[p] > -1) && (stein_typ[p] < 9))
				{
					if((stein_x[p] - x >= -steinbreite) && (stein_x[p] - x <= steinbreite) && (stein_y[p] - y >= -steinbreite) && (stein_y[p] - y <= steinbreite))
					{
						if(typ == 2)
						{
							if(spin == 0)
								stein_typ[p] = 3;

							if(spin == 1)
								stein_typ[p] = 0;

							if(spin == 2)
								stein_typ[p] = 2;

							if(spin == 3)
								stein_typ[p] = 1;

							if(spin == 4)
								stein_typ[p] = 6;

							neuer_flash(stein_x[p], stein_y[p], stein_typ[p]);
							ton_rotatew = true;
						}

						if(typ == 4)
						{
							stein_typ[p] = create_ran_stein();
							neuer_flash(stein_x[p], stein_y[p], stein_typ[p]);
							ton_punkte = true;
						}

						if(typ == 1)
						{
							neuer_flash(stein_x[p], stein_y[p], stein_typ[p]);
							clearStone(p);
							ton_zus_laenge = true;
						}
					}

					clearBall(kugel);
					finaliseHG = true;
				}
			}
			return;
		}
	}

	/**
	 * Effect of a shot arrow: any type 0..8 stone 8 pixels directly above it is destroyed, and the
	 * arrow passes on upward. A stone of type 9 or higher there, or reaching y < 10, ends the
	 * arrow with an explosion.
	 */
	private void pfeil_wirkung(int kugel, int x, int y, int typ, int spin)
	{
		int glasgefunden = 0;

		if(ball_y[kugel] < 10)
		{
			neuer_flash(ball_x[kugel], ball_y[kugel], 0);
			clearBall(kugel);
			ton_explosion = true;
			finaliseHG = true;
		}

		for (int p = 0; p < max_steine; p++)
		{
			if((stein_typ[p] > -1) && (x == stein_x[p]) && (y == stein_y[p] + halbe_steinbreite))
			{
				if(stein_typ[p] < 9)
				{
					neuer_flash(stein_x[p], stein_y[p], stein_typ[p]);
					clearStone(p);
					ton_explosion = true;
				}
				else
					glasgefunden = 1;
			}
		}

		if(glasgefunden == 1)
		{
			neuer_flash(ball_x[kugel], ball_y[kugel], 0);
			clearBall(kugel);
			ton_explosion = true;
			finaliseHG = true;
		}
	}
   
	/**
	 * Draws the screen chosen by anzeige. The play field is redrawn on every call, but menus only
	 * while mustRepaint is set. The intro fade advances one step per call.
	 */
	public void paint(Graphics g)
   {

        g.setColor(0, 0, 0);

        
        if(anzeige == 10)
        {
            g.setClip(0, 0, 128, 160);


                if(introloescheScreen == 0)
                {
                    // Phase 0: the grey fades from 240 to 0 in steps of 20 over 13 frames.
                    int color = 240 - 20*introscreenAnzeigen;

                    g.setColor(color, color, color);

                    g.fillRect(0, 0, 128, 128);


                    if(introscreenAnzeigen < 12)
                        introscreenAnzeigen++;
                    else
                    {
                        introloescheScreen = 1;
                        introscreenAnzeigen = 0;
                    }

                }

                if(introloescheScreen == 1)
                {
                    // Phase 1: the box behind the logo brightens from 0 to 240. Phase 2 holds it
                    // white for 21 frames, and phase 3 fades it from 255 down to 15. Phase 4
                    // blacks it for 5 frames and opens the main menu.
                    int color = 0 + 20*introscreenAnzeigen;
                    g.setColor(color, color, color);

                    g.fillRect(24, 57, 80, 13);
                    g.drawImage(introLogoImage, 24, 57, 0);

                    if(introscreenAnzeigen < 12)
                        introscreenAnzeigen++;
                    else
                    {
                        introloescheScreen = 2;
                        introscreenAnzeigen = 0;
                    }

                }

                if(introloescheScreen == 2)
                {
                    int color = 255;
                    g.setColor(color, color, color);

                    g.fillRect(24, 57, 80, 13);
                    g.drawImage(introLogoImage, 24, 57, 0);

                    if(introscreenAnzeigen < 20)
                        introscreenAnzeigen++;
                    else
                    {
                        introloescheScreen = 3;
                        introscreenAnzeigen = 0;
                    }

                }

                if(introloescheScreen == 3)
                {
                    int color = 255 - 20*introscreenAnzeigen;
                    g.setColor(color, color, color);


                    g.fillRect(24, 57, 80, 13);
                    g.drawImage(introLogoImage, 24, 57, 0);

                    if(introscreenAnzeigen < 12)
                        introscreenAnzeigen++;
                    else
                    {
                        introloescheScreen = 4;
                        introscreenAnzeigen = 0;
                    }

                }

                if(introloescheScreen == 4)
                {
                    g.setColor(0, 0, 0);

                    g.fillRect(24, 57, 80, 13);

                    if(introscreenAnzeigen < 4)
                        introscreenAnzeigen++;
                    else
                        setScreen(2);


                }

    		
            Font ud = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(ud);

        }



        if(anzeige == 1)
        {

            g.setClip(3, 17, 122, 109);
            g.fillRect(3, 17, 122, 109);
		

			if (hintergrund_on)
			{
		            g.setClip(3, 17, 122, 109);
					g.drawImage(background, 3, 17, 0);

			}

			g.drawImage(menuArrowImage, 112, 119, 0);

            // The rails are drawn only on request, as they lie outside the area cleared each
            // frame.
            if(redraw_rand)
            {
                g.setClip(0, 17, 4, 110);
                g.drawImage(railLeftImage, -1, 17, 0);

                g.setClip(124, 17, 4, 110);
                g.drawImage(railRightImage, 124, 17, 0);

                redraw_rand = false;
            }

                        int e = 0;
                        int f = 0;

                            g.setClip(0, 125, 128, 3);
                            g.drawImage(railBottomImage, 0, 125, 0);

                            g.setClip(0, 97, 128, 4);
                            g.drawImage(chainImage, 0, 97, 0);

                            g.setClip(0, 113, 128, 4);
                            g.drawImage(trackImage, 0, 113, 0);

                        for (int z = 0; z < max_steine; z++)
                        {
                            if(stein_typ[z] > -1)
                            {
                                if(stein_typ[z] < 10)
                                {


f = stein_x[z] - halbe_steinbreite;
e = stein_y[z] - halbe_steinbreite;

g.setClip(f, e, steinbreite, steinbreite);

// The stone sheet has one 16-pixel row per type and one column per stein_img. Shifting the image
// by those amounts puts cell (stein_img, type) under the clip. Example: type 3, img 1 at (40, 56)
// draws the image at (16, 0), and the clip at (32, 48) shows sheet pixels 16..31 by 48..63.
g.drawImage(stoneImage, stein_x[z] - (stein_img[z]*steinbreite) -halbe_steinbreite, stein_y[z] - (stein_typ[z]*steinbreite) - halbe_steinbreite, 0);

    
								}
                                else
                                {

                                    // Types 10 and above all use sheet row 9, but the clip starts
                                    // at stein_y rather than stein_y - 8, so the visible 16 pixels
                                    // are sheet rows 152..167.
                                    f = stein_x[z] - halbe_steinbreite;
                                    e = stein_y[z];

                                    g.setClip(f, e, steinbreite, steinbreite);

                                    g.drawImage(stoneImage, stein_x[z] - (0*steinbreite) -halbe_steinbreite, stein_y[z] - (9*steinbreite) - halbe_steinbreite, 0);


                                }
                            }
                        }




                        // Balls are sprite strips with one frame per ball_img. The colour ball
                        // also takes its row from ball_spin, and the bomb's fuse cycles with
                        // frame_count % 4.
                        for (int o = 0; o < max_kugeln; o++)
                        {
                            if(ball_img[o] > -1)
                            {
                                if(ball_typ[o] == 0)
                                {
                                    f = 7;

                                    e = 7;

                                    g.setClip(ball_x[o]- f, ball_y[o] - e, 15, 15);
                                    g.drawImage(clockImage, ball_x[o]-f - ball_img[o]*15, ball_y[o]-e, 0);

                                }

                                if(ball_typ[o] == 1)
                                {
                                    f = 7;

                                    e = 7;

                                    g3d = 2;

                                    e -= g3d;

                                    g.setClip(ball_x[o]- f, ball_y[o] - e, 15, 14);
                                    g.drawImage(bombImage, ball_x[o]-f - ball_img[o]*15, ball_y[o]-e, 0);

                                    g.setClip(ball_x[o]- f + 4, ball_y[o] - e - 4, 15, 15);
                                    g.drawImage(fuseImage, ball_x[o]-f + 4 , ball_y[o]-e - frame_count%4*15 - 4, 0);

                                }

                                if(ball_typ[o] == 2)
                                {
                                    f = 7;

                                    e = 7;

                                    g3d = 2;

                                    e -= g3d;

                                    g.setClip(ball_x[o]- f, ball_y[o] - e, 14, 14);
                                    g.drawImage(colorImage, ball_x[o]-f - ball_img[o]*14, ball_y[o]-e - ball_spin[o]*14, 0);

                                }

                                if(ball_typ[o] == 3)
                                {
                                    f = 7;

                                    e = 11;

                                    g.setClip(ball_x[o]- f, ball_y[o] - e, 13, 22);
                                    g.drawImage(arrowImage, ball_x[o]-f - ball_img[o]*13, ball_y[o]-e, 0);

                                }

                                if(ball_typ[o] == 4)
                                {
                                    f = 7;

                                    e = 7;

                                    g3d = 2;

                                    e -= g3d;

                                    g.setClip(ball_x[o]- f, ball_y[o] - e, 14, 14);
                                    g.drawImage(shakerImage, ball_x[o]-f - ball_img[o]*14, ball_y[o]-e, 0);

                                }

                            }
                        }




                        if(kanone > -1)
                        {
                            // The wheel frame 7 - kanone_x % 8 changes with every pixel of
                            // movement, so the wheels turn as the cannon slides.
                            f = 7 - kanone_x%8;

                            e = 9;


                            g.setClip(kanone_x - 18, kanone_y - e, 11, 11);
                            g.drawImage(wheelImage, kanone_x - 18 - f*11, kanone_y - e, 0);

                            g.setClip(kanone_x + 17 - 11, kanone_y - e, 11, 11);
                            g.drawImage(wheelImage, kanone_x + 17 - f*11 - 11, kanone_y - e, 0);


                        }


                        // kanone picks one of the 29-pixel cannon frames: 7 when loaded, 0 just
                        // after firing, rising by 2 per frame during recoil.
                        if(kanone > -1)
                        {

                            f = 14;

                            e = 14;

                            int laenge = 29;
                            int hoehe = 28;

                            g.setClip(kanone_x - f, kanone_y - e, laenge, hoehe);
                            g.drawImage(cannonImage, kanone_x - kanone*laenge - f, kanone_y - e, 0);

                        }


                        // Explosion frames differ in width, so each has its own offset into the
                        // sheet and its own half width for centring.
                        for (int l = 0; l < max_flashs; l++)
                        {

                            if(explosionsframe[l] > -1)
                            {
                                int bild_x;
                                int breite;
                                int halbe_breite;

                                if((explosionsframe[l]) == 0)
                                {
                                    bild_x = 0;
                                    breite = 11;
                                    halbe_breite = 5;
                                }
                                else
                                if((explosionsframe[l]) == 1)
                                {
                                    bild_x = 12;
                                    breite = 11;
                                    halbe_breite = 5;
                                }
                                else
                                if((explosionsframe[l]) == 2)
                                {
                                    bild_x = 24;
                                    breite = 13;
                                    halbe_breite = 6;
                                }
                                else
                                if((explosionsframe[l]) == 3)
                                {
                                    bild_x = 38;
                                    breite = 14;
                                    halbe_breite = 7;

                                }
                                else
                                {
                                    bild_x = 52;
                                    breite = 12;
                                    halbe_breite = 6;
                                }


                                g.setClip(explosions_x[l] - halbe_breite, explosions_y[l] - 7, breite, 14);

                                g.drawImage(explosionImage, explosions_x[l] - halbe_breite - bild_x, explosions_y[l] - 7, 0);

                                // Explosions above y 30 may overlap the header, which is then
                                // redrawn on the next frame.
                                if(explosions_y[l] < 30)
                                    finaliseHG = true;
                            }
                        }

        }



				g.setColor(255, 255, 255);

				Font feld = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(feld);

        if(anzeige == 1)
        {
                // The if covers only the assignment, so the bar freezes once the game or level
                // ends. 58*Zeit/1300 gives 29 for Zeit 650. The bar turns yellow below 20 (Zeit ≤
                // 448) and red below 10 (Zeit ≤ 224).
                if((level_geschafft == false) && (spiel_vorbei == false))
		            timeposition = 58*Zeit/start_zeit;

					if(timeposition<0)
						timeposition=0;


					// The header and level caption are drawn only on request.
					if(finaliseHG == true)
					{
					    g.setClip(0, 0, 128, 16);
						g.drawImage(headerImage, 0, 0, 0);

						g.setFont(feld);
						feld_drawTextOnly((texts[13] + aktuellesLevel), 10, 4, 0, g);

					}

					if((timeposition != timeposition_alt) || (finaliseHG == true))
					{

							int laenge = 60;
							int hoehe = 5;

							g.setClip(laenge, hoehe, 60, 6);
							g.setColor(0, 0, 0);
							g.fillRect(laenge, hoehe, 60, 6);

							g.setColor(155, 155, 155);
							g.drawRect(laenge, hoehe, 59, 5);

							g.setColor(255, 255, 255);
							g.drawLine(laenge, hoehe, laenge + 59, hoehe);
							g.drawLine(laenge, hoehe, laenge, hoehe + 5);




							if (timeposition<10) 
							  g.setColor(255, 0, 0);
							else if (timeposition<20) 
							  g.setColor(255, 255, 0);
							else
							  g.setColor(0, 255, 0);

							g.fillRect(laenge + 1, hoehe + 1, timeposition, 4);


					finaliseHG = false;
				}


			timeposition_alt = timeposition;

			g.setClip(0, 0, 128, 120);
			
				// levelende runs from 40 down to 1: texts[10] shows from 36 down, and the
				// next-level or final caption from 17 down.
				if(level_geschafft)
				{
					if((levelende< 37) && (levelende > 0))
						feld_drawText(texts[10], 64, 50, captionmitte, g);

					if((aktuellesLevel < 21) && (levelende < 18) && (levelende > 0))
						feld_drawText(texts[11] + (aktuellesLevel+1), 64, 60, captionmitte, g);

					if((aktuellesLevel == 21) && (levelende < 18) && (levelende > 0))
						feld_drawText(texts[12], 64, 60, captionmitte, g);

				}

    
			if(spiel_vorbei)
			{
				feld_drawText(texts[9], 64, 50, captionmitte, g);

			}


    
        }

        if(mustRepaint)
        {
            Font ud = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(ud);

			// Menu frame shared by every screen except the play field and the intro.
			if ((anzeige != 1) && (anzeige != 10))
			{
			g.setClip(0, 0, 128, 128);

			g.drawImage(menuBackground, 0, 0, 0);

			g.setColor(0, 0, 0);
			g.fillRect(0, 120, 128, 8);

			// The arrow appears on every menu except a main menu without a paused game.
			if ((anzeige != 2) || continue_game)
				g.drawImage(menuArrowImage, 117, 121, 0);

			if (anzeige != 9)
			{
				g.drawImage(logoImage, 6, -18, 0);
				g.drawImage(copyrightImage, 42, 31, 0);

				if(continue_game)
					feld_drawTextHGGruen(texts[8], 64, 2, captionmitte, g);
			}

			g.setClip(0, 118, 128, 4);
			g.drawImage(railBottomImage, -10, 118, 0);

			g.setClip(64, 118, 64, 4);
			g.drawImage(railBottomImage, 10, 118, 0);

			g.setClip(0, 0, 128, 128);
			}


        // With a paused game, lastmenu 1..7 shows texts 1, 2, 3, 6, 4, 5, 7; without one, 2..7
        // shows texts 0, 3, 6, 4, 5, 61. In both layouts the lastmenu numbers match the commands
        // in tasten.
        if(anzeige == 2)
        {
			g.setColor(255, 255, 255);

            

            if(continue_game == true)
            {
            int offset = -7;
            if(lastmenu == 1)
				feld_drawText(texts[1], 64, 50 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[1], 64, 50 + offset, captionmitte, g);

            if(lastmenu == 2)
				feld_drawText(texts[2], 64, 60 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[2], 64, 60 + offset, captionmitte, g);

            if(lastmenu == 3)
				feld_drawText(texts[3], 64, 70 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[3], 64, 70 + offset, captionmitte, g);
            if(lastmenu == 4)
				feld_drawText(texts[6], 64, 80 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[6], 64, 80 + offset, captionmitte, g);

            if(lastmenu == 5)
				feld_drawText(texts[4], 64, 90 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[4], 64, 90 + offset, captionmitte, g);
                 
            if(lastmenu == 6)
				feld_drawText(texts[5], 64, 100 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[5], 64, 100 + offset, captionmitte, g);

            if(lastmenu == 7)
				feld_drawText(texts[7], 64, 110 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[7], 64, 110 + offset, captionmitte, g);


            }

            else
            {
			int offset = -2;

            if(lastmenu == 2)
				feld_drawText(texts[0], 64, 50 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[0], 64, 50 + offset, captionmitte, g);

            if(lastmenu == 3)
				feld_drawText(texts[3], 64, 60 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[3], 64, 60 + offset, captionmitte, g);

			if(lastmenu == 4)
				feld_drawText(texts[6], 64, 70 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[6], 64, 70 + offset, captionmitte, g);

			if(lastmenu == 5)
				feld_drawText(texts[4], 64, 80 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[4], 64, 80 + offset, captionmitte, g);
                 
              
			if(lastmenu == 6)
				feld_drawText(texts[5], 64, 90 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[5], 64, 90 + offset, captionmitte, g);


			if(lastmenu == 7)
				feld_drawText(texts[61], 64, 100 + offset, captionmitte, g);
            else
				feld_drawTextHG(texts[61], 64, 100 + offset, captionmitte, g);

            }
        }
		else
		if(anzeige == 4)
		{

			g.setClip(0, 0, 128, 128);

			feld_drawText(texts[4], 64, 42, captionmitte, g);

                g.setColor(140, 100, 0);
			

				int offset = -6;

                // Page n shows texts 16 + 5(n-1) to 20 + 5(n-1); page 6 ends with texts[45]
                // right-aligned.
                if(hilfeseite == 1)
                {
					feld_drawTextHGGruen(texts[16], 5, 60 + offset, 0, g);
					feld_drawTextHGGruen(texts[17], 5, 70 + offset, 0, g);
					feld_drawTextHGGruen(texts[18], 5, 80 + offset, 0, g);
					feld_drawTextHGGruen(texts[19], 5, 90 + offset, 0, g);
					feld_drawTextHGGruen(texts[20], 5, 100 + offset, 0, g);
                }

                if(hilfeseite == 2)
                {
					feld_drawTextHGGruen(texts[21], 5, 60 + offset, 0, g);
					feld_drawTextHGGruen(texts[22], 5, 70 + offset, 0, g);
					feld_drawTextHGGruen(texts[23], 5, 80 + offset, 0, g);

					feld_drawTextHGGruen(texts[24], 5, 90 + offset, 0, g);
					feld_drawTextHGGruen(texts[25], 5, 100 + offset, 0, g);
                }

                if(hilfeseite == 3)
                {
					feld_drawTextHGGruen(texts[26], 5, 60 + offset, 0, g);
					feld_drawTextHGGruen(texts[27], 5, 70 + offset, 0, g);
					feld_drawTextHGGruen(texts[28], 5, 80 + offset, 0, g);

					feld_drawTextHGGruen(texts[29], 5, 90 + offset, 0, g);
					feld_drawTextHGGruen(texts[30], 5, 100 + offset, 0, g);
                }

                if(hilfeseite == 4)
                {
					feld_drawTextHGGruen(texts[31], 5, 60 + offset, 0, g);
					feld_drawTextHGGruen(texts[32], 5, 70 + offset, 0, g);

					feld_drawTextHGGruen(texts[33], 5, 80 + offset, 0, g);

					feld_drawTextHGGruen(texts[34], 5, 90 + offset, 0, g);
					feld_drawTextHGGruen(texts[35], 5, 100 + offset, 0, g);
                }

                if(hilfeseite == 5)
                {
					feld_drawTextHGGruen(texts[36], 5, 60 + offset, 0, g); 
					feld_drawTextHGGruen(texts[37], 5, 70 + offset, 0, g);

					feld_drawTextHGGruen(texts[38], 5, 80 + offset, 0, g);

					feld_drawTextHGGruen(texts[39], 5, 90 + offset, 0, g);
					feld_drawTextHGGruen(texts[40], 5, 100 + offset, 0, g);
                }

                if(hilfeseite == 6)
                {
					feld_drawTextHGGruen(texts[41], 5, 60 + offset, 0, g);
					feld_drawTextHGGruen(texts[42], 5, 70 + offset, 0, g);

					feld_drawTextHGGruen(texts[43], 5, 80 + offset, 0, g);

					feld_drawTextHGGruen(texts[44], 5, 90 + offset, 0, g);
					feld_drawText(texts[45], 123, 100 + offset, captionrechts, g);
                }

         

			if(hilfepfeil==1)
				feld_drawText("<<", 15, 109, 0, g);
			else
				feld_drawTextHG("<<", 15, 109, 0, g);


			feld_drawText(texts[15] + " " + hilfeseite, 64, 109, captionmitte, g);

			if(hilfepfeil==2)
				feld_drawText(">>", 113, 109, captionrechts, g);
			else
				feld_drawTextHG(">>", 113, 109, captionrechts, g);

		}
		else
		if(anzeige == 5)
		{
			feld_drawText( texts[3], 64, 42, captionmitte, g);

   
            if(lastmenu == 1)
				feld_drawText(texts[46], 10, 60, 0, g);
            else
				feld_drawTextHG(texts[46], 10, 60, 0, g);

            if(lastmenu == 2)
				feld_drawText(texts[47], 10, 70, 0, g);
            else
				feld_drawTextHG(texts[47], 10, 70, 0, g);
    
            if(lastmenu == 3)
				feld_drawText(texts[48], 10, 80, 0, g);
            else
				feld_drawTextHG(texts[48], 10, 80, 0, g);

            // texts[50] and texts[51] show the on and off states.
            if(sound_effekte_on == true)
				feld_drawText(texts[50], 118, 60, captionrechts, g);
            else
				feld_drawText(texts[51], 118, 60, captionrechts, g);

            if(sound_musik_on == true)
				feld_drawText(texts[50], 118, 70, captionrechts, g);
            else
				feld_drawText(texts[51], 118, 70, captionrechts, g);

			if(hintergrund_on == true)
				feld_drawText(texts[50], 118, 80, captionrechts, g);
            else
				feld_drawText(texts[51], 118, 80, captionrechts, g);

		}
		else
        if(anzeige == 8)
        {


			feld_drawText(texts[54], 64, 45, captionmitte, g);
			

			// Four entries are shown when a level is saved; otherwise three entries sit 5 pixels
			// lower.
			if(lastgame_level > 0)
				{
				int offset = 11;

				if(lastmenu == 1)
					feld_drawText(texts[55], 64, 50 + offset, captionmitte, g);
				else
					feld_drawTextHG(texts[55], 64, 50 + offset, captionmitte, g);

				if(lastmenu == 2)
					feld_drawText(texts[56], 64, 60 + offset, captionmitte, g);
				else
					feld_drawTextHG(texts[56], 64, 60 + offset, captionmitte, g);

				if(lastmenu == 3)
					feld_drawText(texts[57], 64, 70 + offset, captionmitte, g);
				else
					feld_drawTextHG(texts[57], 64, 70 + offset, captionmitte, g);

				if(lastmenu == 4)
					feld_drawText(texts[58], 64, 80 + offset, captionmitte, g);
				else
					feld_drawTextHG(texts[58], 64, 80 + offset, captionmitte, g);
				}
			else
				{	
				int offset = 11;

				if(lastmenu == 1)
					feld_drawText(texts[55], 64, 55 + offset, captionmitte, g);
				else
					feld_drawTextHG(texts[55], 64, 55 + offset, captionmitte, g);

				if(lastmenu == 2)
					feld_drawText(texts[56], 64, 65 + offset, captionmitte, g);
				else
					feld_drawTextHG(texts[56], 64, 65 + offset, captionmitte, g);

				if(lastmenu == 3)
					feld_drawText(texts[57], 64, 75 + offset, captionmitte, g);
				else
					feld_drawTextHG(texts[57], 64, 75 + offset, captionmitte, g);
				}
        }
        else
        if(anzeige == 9)
        {
			feld_drawText(texts[5], 64, 7, captionmitte, g);

			int offset = -25;

			feld_drawTextHGGruen("KaromatiX(v1.0)", 64, 48 + offset, captionmitte, g);

			feld_drawTextHGGruen("(C) 2005 STUDIO", 64, 60 + offset, captionmitte, g);

			feld_drawText(texts[60], 64, 74 + offset, captionmitte, g);
			feld_drawTextHGGruen("support@studio.example", 64, 86 + offset, captionmitte, g);
			feld_drawTextHGGruen("www.studio.example", 64, 98 + offset, captionmitte, g);

            
  
			feld_drawText(texts[63], 64, 112 + offset, captionmitte, g);
			feld_drawTextHGGruen(texts[64], 64, 124 + offset, captionmitte, g);

        }
        else
        if(anzeige == 11)
        {
			feld_drawText(texts[6], 64, 47, captionmitte, g);

            int offset = 5;

			feld_drawText(texts[55] + ":", 3, 60 + offset, 0, g);
			feld_drawTextHGGruen(nametagString[0], 32, 60 + offset, 0, g);
			feld_drawTextHGGruen(texts[65] + "" + highscore1, 88, 60 + offset, 0, g);

			feld_drawText(texts[56] + ":", 3, 75 + offset, 0, g);
			feld_drawTextHGGruen(nametagString[1], 32, 75 + offset, 0, g);
			feld_drawTextHGGruen(texts[65] + "" + highscore2, 88, 75 + offset, 0, g);

			feld_drawText(texts[57] + ":", 3, 90 + offset, 0, g);
			feld_drawTextHGGruen(nametagString[2], 32, 90 + offset, 0, g);
			feld_drawTextHGGruen(texts[65] + "" + highscore3, 88, 90 + offset, 0, g);

        }
    	else
        if(anzeige == 12)
        {


			feld_drawText(texts[6], 64, 40, captionmitte, g);

				int offset = 4;

				int zeilen = 0;

				// texts[55..57] are the set names also used on the table; aktuellerSachsatz
				// selects one of them.
				feld_drawTextHGGruen(texts[66] + " " + texts[54 + aktuellerSachsatz] + " !", 64, 60 + offset, captionmitte, g);

				for (int i = 0; i<8; i++)
					{

					// Letters sit 12 pixels apart starting at x 21. Spaces show as '_', and the
					// selected letter is highlighted.
					int xpos = 28 + i*12 - 7;
					
					char c;
                        
					if(nametagZeichen[aktuellerSachsatz-1][i] == ' ')
						c = '_';
					else
						c = nametagZeichen[aktuellerSachsatz-1][i];
                
					if(nameposition == i)
						feld_drawText(""+c, xpos, 85, captionmitte, g);
					else
						feld_drawTextHG(""+c, xpos, 85, captionmitte, g);

					}

        }

            // Cleared only after a menu redraw, so later menu frames skip drawing until a key or
            // setScreen sets it again.
            mustRepaint=false;

    	}
    }
   

    /**
     * Moves balls and resolves catches and shots once per play frame.
     */
    private void tank_update()
    {
        for(int i = 0; i < max_kugeln; i++)
        {

            if(ball_img[i] > -1)
            {
                // Gravity: falling balls gain 1 pixel per frame, up to 20.
                if((ball_status[i] == 0) && (ball_speed[i] < 20))
                    ball_speed[i]++;

				ball_y[i] += ball_speed[i];
                

				if(ball_typ[i] == 0)
				{
					if((frame_count%2) == 0)
					   anim_ball(i, 0, 5);

					// Catch window: |ball_x - kanone_x| < 22 and |ball_y - kanone_y| < 24. A
					// caught clock adds 100 frames of time, never beyond start_zeit, and vanishes.
					if((ball_x[i] + 14 > kanone_x - 8) && (ball_x[i] - 14 < kanone_x + 8) && (ball_y[i] > kanone_y - 24) && (ball_y[i] < kanone_y + 24))
						{
					
						punkteBonus = true;

						neuer_flash(ball_x[i], ball_y[i], 1);

						clearBall(i);

						Zeit += 100;

						if(Zeit > start_zeit)
							Zeit = start_zeit;

						}
				}

                
				if((ball_typ[i] == 2) || (ball_typ[i] == 1) || (ball_typ[i] == 3) || (ball_typ[i] == 4))
				{

					if(ball_typ[i] == 1)
				    	anim_ball(i, 0, 3);

					if(ball_typ[i] == 2)
				    	anim_ball(i, 0, 3);

					if(ball_typ[i] == 3)
    					anim_ball(i, 0, 5);
				
					if(ball_typ[i] == 4)
						anim_ball(i, 0, 7);

                    // the cannon catches the ball
                    if((ball_status[i] == 0) && (ball_x[i] + 14 > kanone_x - 8) && (ball_x[i] - 14 < kanone_x + 8) && (ball_y[i] > kanone_y - 24) && (ball_y[i] < kanone_y + 24))
                    {
   	                     	 // Catching removes the stone on the cannon and replaces any ball held
   	                     	 // earlier. It sets bewegung_kanone to 1, so no new stone is loaded
   	                     	 // while the ball is held.
   	                     	 punkteBonus = true;

					    	ball_speed[i]=0;
	        				ball_status[i] = 1;

							clearStone(flugstein);

							if(gefangene_kugel > -1)
								clearBall(gefangene_kugel);

							gefangene_kugel = i;

							bewegung_kanone = 1;
                    }

                    // A held ball follows the cannon. Fire launches it from the target column at 8
                    // pixels per frame upward, with no gravity, since the speed changes only for
                    // status 0.
                    if(ball_status[i] == 1)
                    {
                        ball_x[i] = kanone_x;
                        ball_y[i] = kanone_y - halbe_steinbreite;

                        if(feuer == 1)
                        {
                            ball_status[i] = 2;
                            ball_x[i] = kanone_x_to;
                            ball_speed[i] = -halbe_steinbreite;
                            gefangene_kugel = -1;
                        }
                    }

                    if(ball_status[i] == 2)
                    {
                        if(ball_typ[i] == 3)
                            pfeil_wirkung(i, ball_x[i], ball_y[i], ball_typ[i], ball_spin[i]);
                        else
                            kugel_wirkung(i, ball_x[i], ball_y[i], ball_typ[i], ball_spin[i]);
                    }
				
				}


				// Below y 150 the ball is gone, and the rails it may have crossed are redrawn.
				if (ball_y[i] > 150)
				{
                    clearBall(i);
					redraw_rand = true;
				}

				if (ball_y[i] < 0)
                    clearBall(i);

    
				}
    
			}
	}


	/**
	 * One play frame: cannon control, stone support, matching and removal, the level-end check,
	 * effects and time, then the balls.
	 */
	private void tank_spiellogik()
	{
        // Resetting the cursors lets this frame's allocations search from slot 1 again.
        stein_platz = 0;
        flash_platz = 0;

        ball_platz = 0;

        zus_laenge = 0;

        HG_auffrischen = true;

        int steine_nicht_zerstoert = 0;

        if((spiel_vorbei == false) && (level_geschafft == false))
        {
            // A held direction key moves the target 8 pixels per frame, within
            // kanone_xmax2..kanone_xmax.
            if(cursor_links == 1)
                kanone_x_to = kanone_x_to - halbe_steinbreite;

            if(cursor_rechts == 1)
                kanone_x_to = kanone_x_to + halbe_steinbreite;

            if(kanone_x_to > kanone_xmax)
                kanone_x_to = kanone_xmax;

            if(kanone_x_to < kanone_xmax2)
                kanone_x_to = kanone_xmax2;

            // kanone_x covers half the remaining distance each frame, truncated: moving from 64 to
            // 72 it goes 68, 70, 71 and stays at 71. Drops use kanone_x_to, so stones still land
            // on the grid.
            kanone_x = kanone_x + (kanone_x_to - kanone_x)/2;

            // Cannon cycle: state 0 loads a new stone unless a ball is held, state 1 waits for
            // fire, and state 2 plays the recoil frames 0, 2, 4, 6, 7 and then returns to 0.
            if(bewegung_kanone == 0)
            {
                bewegung_kanone = 1;
                kanone = 7;

                if(gefangene_kugel == -1)
                    neuer_stein(kanone_x, kanone_y - halbe_steinbreite, create_stein(), 1, -1);
            }

			// The dropped stone leaves the cannon at the target column and keeps moving 8 pixels
			// per frame until it finds support.
			if((feuer == 1) && (bewegung_kanone == 1) && (flugstein > -1))
            {
                bewegung_kanone = 2;
                kanone = 0;

                stein_x[flugstein] = kanone_x_to;
                bewegung[flugstein] = 0;
                langsamfall[flugstein] = 1;

                gefangene_kugel = -1;

                ton_fallenlassen = true;
            }

            if(bewegung_kanone == 2)
            {
                if(kanone < 7)
                    kanone += 2;
                else
                    bewegung_kanone = 0;

                if(kanone > 7)
                    kanone = 7;
            }

        }


		// Search marks are cleared each frame before any new search.
		for (int i = 0; i < max_steine; i++)
        {
            if((stein_typ[i] > -1) && (stein_typ[i] < 10))
                suchhandle[i] = 0;
        }

    	for (int i = 0; i < max_steine; i++)
        {
            if((stein_typ[i] > -1) && (stein_typ[i] < 9))
            {

                zus_laenge = 0;


                if(bewegung[i] == 1)
                    stein_x[i] = kanone_x;

                stein_img[i] = 0;


                // Support test for a stone not on the cannon. It is held if a stone of type 0..11
                // sits 8 pixels above it on either diagonal, or, for a resting stone, 16 pixels
                // straight above. A stone whose upper-left diagonal partner is type 9 or 11 uses
                // sprite column 1.
                if(bewegung[i] == 0)
                {
                    int h = 0;
                    for (int suche = 0; suche < max_steine; suche++)
                    {
                        if((stein_typ[suche] > -1) && (stein_typ[suche] < 12))
                        {
                            if(((stein_x[i] == stein_x[suche] - halbe_steinbreite)) && ((stein_y[i] == stein_y[suche] + halbe_steinbreite)))
                                h = 1;

                            if(((stein_x[i] == stein_x[suche] + halbe_steinbreite)) && ((stein_y[i] == stein_y[suche] + halbe_steinbreite)))
                            {
                                h = 1;

                                if(((stein_typ[suche] == 9) || (stein_typ[suche] == 11)) && ((stein_typ[i]) < 9))
                                    stein_img[i] = 1;
                            }

                            if(((stein_x[i] == stein_x[suche]) && (stein_y[i] == stein_y[suche] + steinbreite)) && (langsamfall[i] == 0))
                                h = 1;

                        }
                    }

                    // A moving stone that has just found support has landed, so its group is
                    // searched.
                    if((h == 1) && (langsamfall[i] == 1))
                    {
                        neuer_steinwechsel = true;

                        suchlogik(i);
                    }

                    // Runs for every stone but acts only after a search in this iteration, since
                    // zus_laenge is reset before each stone.
                    steine_entfernen();

                    if(h == 1)
                        langsamfall[i] = 0;

                    if(h == 0)
                        langsamfall[i] = 1;

                    // a falling stone directly above another one is destroyed
                    if(langsamfall[i] == 1)
                    {
                        // A still-moving stone with no diagonal support and a stone 16 pixels
                        // above it in its column explodes. This costs 30 frames of time while more
                        // than 30 remain.
                        for (int suche = 0; suche < max_steine; suche++)
                        {
                            if((stein_typ[suche] > -1) && (stein_typ[suche] < 12) && (stein_x[i] == stein_x[suche]) && (stein_y[i] == stein_y[suche] + steinbreite))
                            {
                                neuer_flash(stein_x[i], stein_y[i], stein_typ[i]);
                                clearStone(i);
                                ton_explosion = true;

                                if(Zeit > 30)
                                    Zeit -= 30;
                            }
                        }
                    }

                    // Unsupported stones move up 8 pixels per frame toward the top row.
                    if(langsamfall[i] == 1)
                        stein_y[i] = stein_y[i] - halbe_steinbreite;

                    // Counts the type 0..8 stones still on the field, excluding the one on the
                    // cannon; a count of zero ends the level.
                    if((level_geschafft == false) && (spiel_vorbei == false) && ((stein_typ[i]) < 10) && (i != flugstein))
                        steine_nicht_zerstoert++;

                    // A resting stone lower than y 89 (17 + 9*8) explodes.
                    if(((stein_y[i]) > 17 + 9*halbe_steinbreite) && (langsamfall[i] == 0))
                    {
                        neuer_flash(stein_x[i], stein_y[i], stein_typ[i]);
                        ton_explosion = true;

                        clearStone(i);
                    }
                }
            }

        }

        // Level cleared: levelende 40 starts the caption countdown.
        if((spiel_vorbei == false) && (steine_nicht_zerstoert == 0) && (level_geschafft == false))
        {
            level_geschafft = true;
            levelende = 40;
        }


		for (int l = 0; l < max_flashs; l++)
        {
			
            if(explosionsframe[l] > -1)
            {
				if((explosionsframe[l]) < 4)
                    explosionsframe[l]++;
                else
                    explosionsframe[l] = -1;

            }

        }

    

		// Zeit stops at -10. The game ends when it reaches 0 without a cleared level, and
		// zeit_vorbei marks that exact frame.
		if(Zeit > -10)
            Zeit--;

        if((Zeit <= 0) && (level_geschafft == false))
        {
            spiel_vorbei = true;

            
            if(Zeit == 0)
                zeit_vorbei = true;
            
        }

        
        tank_update();


        // After a drop, feuer is cleared, so a key still held does not drop the next stone as
        // well.
        if(ton_fallenlassen)
            feuer = 0;



        if(level_geschafft)
        {
			levelende--;

            // At levelende 1 the next level starts with xx 0; after level 21, the result goes to
            // tank_highscore with art 1.
            if(levelende == 1)
            {    
                if(aktuellesLevel < 21)
                {
					starteLevel(aktuellerSachsatz, aktuellesLevel+1, 0);
                    

                }
                else
                    tank_highscore(1);

            }
            
            if(levelende < 0)
                levelende = 0;

        }

    }

	/**
	 * Steps the ball frame from first to last, then wraps back to first.
	 */
	private void anim_ball(int kugel, int erstes_bild, int letztes_bild)
	{
		if(ball_img[kugel] < letztes_bild)
			ball_img[kugel]++;
		else
			ball_img[kugel] = erstes_bild;
	}


	/**
	 * Clears the per-frame event flags, runs the play or menu logic, then plays one effect for
	 * each flag that logic set.
	 */
	private void update()
	{
        neuer_steinwechsel = false;
        ton_zus_laenge = false;
        ton_explosion = false;
        ton_punkte = false;
        punkteBonus = false;
        ton_rotatew = false;
        ton_fallenlassen = false;
        tkurz_aktion = false;
        ton_levelklar = false;
        zeit_vorbei = false;

		frame_count++;

		if(anzeige == 1)
            	tank_spiellogik();

        else
            tasten();


		if(tkurz_aktion)
            sound.playEffect(2);

            
		if(punkteBonus)
            sound.playEffect(3);

            
		if(ton_zus_laenge == true)
            sound.playEffect(1);

        if(ton_explosion == true)
            sound.playEffect(8);    

              
		if(ton_rotatew == true)
            sound.playEffect(4);


		if(ton_punkte == true)
            sound.playEffect(4);

            
		if(ton_fallenlassen == true)
            {}

		if(ton_levelklar == true)
            sound.playEffect(9);

		if(zeit_vorbei == true)
            sound.playEffect(7);

    }




	/**
	 * Draws outlined text: black copies offset by one pixel in the four diagonal directions, then
	 * the text in pale yellow on top. The next two helpers differ only in the final colour.
	 */
	private void feld_drawText(String text, int xpos, int ypos, int ausrichtung, Graphics g)
	{
		
		g.setColor(0, 0, 0);
		g.drawString(text, xpos + 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos - 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos + 1, ypos - 1, ausrichtung);
		g.setColor(255, 255, 215);

		g.drawString(text, xpos, ypos, ausrichtung);

	}

	private void feld_drawTextHG(String text, int xpos, int ypos, int ausrichtung, Graphics g)
	{
		
		g.setColor(0, 0, 0);
		g.drawString(text, xpos + 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos - 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos + 1, ypos - 1, ausrichtung);
		g.setColor(255, 128, 0);

		g.drawString(text, xpos, ypos, ausrichtung);


	}

	private void feld_drawTextHGGruen(String text, int xpos, int ypos, int ausrichtung, Graphics g)
	{
		
		g.setColor(0, 0, 0);
		g.drawString(text, xpos + 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos - 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos + 1, ypos - 1, ausrichtung);
		g.setColor(155, 222, 0);

		g.drawString(text, xpos, ypos, ausrichtung);


	}


	/**
	 * Same outline with an extra black copy 3 pixels down and right as a drop shadow, then the
	 * text in red-orange.
	 */
	private void feld_drawTextHGRot(String text, int xpos, int ypos, int ausrichtung, Graphics g)
	{
		
		g.setColor(0, 0, 0);
		g.drawString(text, xpos + 3, ypos + 3, ausrichtung);
		g.drawString(text, xpos + 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos - 1, ausrichtung);
		g.drawString(text, xpos - 1, ypos + 1, ausrichtung);
		g.drawString(text, xpos + 1, ypos - 1, ausrichtung);
		g.setColor(255, 50, 0);

		g.drawString(text, xpos, ypos, ausrichtung);


	}

	/**
	 * Draws only a black shadow 2 pixels down and right, then the text in orange, used for the
	 * level caption in the header.
	 */
	private void feld_drawTextOnly(String text, int xpos, int ypos, int ausrichtung, Graphics g)
	{
		
		g.setColor(0, 0, 0);
		g.drawString(text, xpos + 2, ypos + 2, ausrichtung);
		g.setColor(255, 128, 0);

		g.drawString(text, xpos, ypos, ausrichtung);


	}


}
