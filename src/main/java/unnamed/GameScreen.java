package unnamed;

import com.veldator.cppanic.CPPanicMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen{
	
	
	// ------------------------------------------------------------------
	// Constantes y configuración
	// ------------------------------------------------------------------
	
	public static boolean cheatMode = false; //cambia el valor para activar el cheat
	public static final short panelOffsetX = (short)((CharTable.screenWidth-168)/2);
	public static final short selectBox[] = { -5, 5, 60, 60 };
	public static final short highlightBox[] = { -2, -5, 75, 60 };
	public static final short startColors[] = { 0x44, 0x44, 0x00, 0x99, 0x99, 0x00 };
	public static final short endColors[] = { 0x44, 0x44, 0x00, 0x99, 0x99, 0x00 };
	public short animPathA[] = { (short)(CharTable.screenWidth / 2 + 88), (short)(CharTable.screenHeight / 2 + 175), (short)(CharTable.screenWidth + 200), (short)(CharTable.screenHeight + 200), (short)(CharTable.screenWidth / 2 - 40), (short)(CharTable.screenHeight / 2 - 80), -60, -60, 1000, 2000, 5000 };
	public short animPathB[] = { (short)(CharTable.screenWidth / 2 + 100), (short)(CharTable.screenHeight / 2 + 155), (short)(CharTable.screenWidth + 200), (short)(CharTable.screenHeight + 200), (short)(CharTable.screenWidth / 2 - 40), (short)(CharTable.screenHeight / 2 - 80), -60, -60, 1000, 2000, 5000 };
	public short animPathC[] = { 0, 0, 0, 0, (short)(CharTable.screenWidth / 2 + 35), (short)(CharTable.screenHeight / 2 + 10), 0, 0, 1000, 1500, 5000 };
	public static final short center[] = { (short)(CharTable.screenWidth/2), (short)(CharTable.screenHeight/2) };
	public static short bannerParams[] = { 20, 20, 0, 100, 20, 1 }; //POS X1, POS Y1, ESTADO1, POS X2, POS Y2, ESTADO2
	public static final short heartsStart[] = { 2, 3, 7 };
	public static final short statusPos[] = { 26, 3, 35, 3 };
	public static final short heartsBarStart[] = { (short)(CharTable.screenWidth-53), 2, 7};
	public static final short timerPos[] = { (short)(CharTable.screenWidth-22-8), 3, (short)(CharTable.screenWidth-13-8), -1};
	

	// ------------------------------------------------------------------
	// Lógica general del juego - bandera del hilo principal
	// ------------------------------------------------------------------
	
	public boolean bannerVisible = true;
	public short phase = 0;
	private boolean running;
	public static long pausedTotal = 0;
	public static volatile boolean paused = false; // set by the event thread while the game loop waits on it
	public static long gameTime;
	public static long frameTime;
	public String levelFile;
	// ------------------------------------------------------------------
	// Actores de la partida
	// ------------------------------------------------------------------
	public static Sprite tileSprite;
	public static Sprite ballSprite;
	public static Sprite heartSprite;
	public static byte levelData[];
	public static KeyBuffer input = new KeyBuffer("0^1^2^3^4^5^6^7^8^9");
	public static Image levelImage;
	public static Image netImage;
	public short originX = 0;
	public short originY = 0;
	public short scrollDir = 0;
	public static short scrollX;
	public static short scrollY;
	public static Actor player;
	public static Actor opponent;
	public static short maxUnits = 5;
	public static Actor units[] = new Actor[maxUnits];
	public static int unitCount = 0;
	public static short scrollSpeed = 0;
	public static short shakeTimer = 0;
	public static boolean scrollForward = false;
	// ------------------------------------------------------------------
	// Proyectiles
	// ------------------------------------------------------------------
	public static short projectiles[] = new short[30];
	public static short projectileCount = 0;
	public static Encounter connection = new Encounter();
	public static short mode;
	public boolean drawing = false;
	public boolean gameOver = false;
	public static int remainingTiles = 0;
	public static MiniGame engine;
	public static short lives, round, side, score;
	public static boolean multiplayer = false;
	private short unitTotal; // cantidad de unidades al iniciar el nivel
	// ------------------------------------------------------------------
	// Sprites de presentación
	// ------------------------------------------------------------------
	public static Sprite pinInit, pukInit, pinWon, pukWon, pinLost, pukLost;
	public static Sprite animSprite, animTarget, treeSprite;
	public static Image bannerTop, bannerBottom, versusImage;
	public short animPath[];
	public boolean animating = false;
	public boolean showVersus = false;
	public short animColorB[] = new short[3];
	public short animColorA[] = new short[3];
	public short animMode;
	public boolean timing = false;
	public static short clipX = 0;
	public static short clipY = (short)(CharTable.screenHeight-38);
	public static short clipWidth = (short)CharTable.screenWidth;
	public static short clipHeight = 38;
	public static short messageY = (short)(clipY+5);
	public static short messageWidth = (short)(clipWidth-5);
	public static short bonus = 0;
	public boolean drawOverlay = false;
	private short initialBlocksA = 0, initialBlocksB = 0;
	private boolean showPause = false;
	private short pauseChoice = 0;
	private short choiceLeave = 1;
	private short choiceRematch = 2;
	private boolean quit = false;
	private boolean levelReady = false;
	private boolean wonLevel = false;
	public short speedBoost = 0;
	public static boolean connectionLost = false;
	public boolean showStart = false;
	public static boolean claimed[];
	
	// ------------------------------------------------------------------
	// Ciclo de renderizado
	// ------------------------------------------------------------------
	
	public final void paint(Graphics g) { 
		if (drawing) {
			if (MiniGame.running) {
				engine.draw(g);
				return;
			}
			if (animating) {
				drawAnim(g);
				if (drawOverlay)
					GameController.drawBanner(g, (short)31);
				return;
			}
			if (drawOverlay) {
				GameController.drawBanner(g, (short)31);
				return;
			}
			if (showPause) {
				drawPauseScreen(g);
				return;
			}
			g.drawImage(levelImage, originX, originY, 0);
			drawHud(g);			
			// Dibuja las entidades
			player.render(g, gameTime);
			BaseScreen.clipToViewport(g);
			if (multiplayer) {
				opponent.render(g, gameTime);
				BaseScreen.clipToViewport(g);
			}
			drawProjectiles(g);
			for(int i=0;i<unitCount;i++){
				units[i].render(g, gameTime);
				BaseScreen.clipToViewport(g);
			}
			if (timing) {
				g.setColor(0,0,0);
				g.fillRect(clipX,clipY,clipWidth,clipHeight);
				CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[28], g, 2, messageY, messageWidth, 2);
				CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[29], g, -2, messageY+10, messageWidth-4, 3);
				CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[30], g, 2, messageY+10, messageWidth-4, 0);
			}
		}
	}
	
	public final void drawPauseScreen(Graphics g) {
		g.setColor(0,0,0);
		g.fillRect(clipX,clipY,clipWidth,clipHeight);
		if (pauseChoice == choiceRematch) {
			CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[38], g, 2, messageY, messageWidth-4, 2);
			CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[4], g, 2, messageY+10, messageWidth-4, 0);
		} else {
			CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[37], g, 2, messageY, messageWidth-4, 2);
			CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[30], g, -2, messageY+10, messageWidth-4, 3);
			CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[29], g, 2, messageY+10, messageWidth-4, 0);
		}
	}
	

	public final void drawHud(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, CharTable.screenWidth, 12);
		g.drawImage(bannerTop, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (bannerVisible) {
			BaseScreen.clipToViewport(g);
			g.drawImage(bannerBottom, 0, 172, Graphics.TOP | Graphics.LEFT);			
		}
		int accTree = 0;
		if (gameTime % 4000 <= 2000)
			accTree = 500;
		else
			accTree = 1500;
		treeSprite.offsetX = 1;
		treeSprite.offsetY = 173;
		BaseScreen.clipToViewport(g);
		treeSprite.drawAtTime(g, accTree);
		BaseScreen.clipToViewport(g);
		treeSprite.offsetX = 130;
		treeSprite.offsetY = 173;
		treeSprite.drawAtTime(g, (accTree + 1000) % 2000);
		BaseScreen.clipToViewport(g);
		// Bandera
		bannerVisible = true;
		heartSprite.translateX = 0;
		heartSprite.translateY = 0;
		for (int i = 0; i < lives; i++) {
			heartSprite.offsetY = heartsStart[1];
			heartSprite.offsetX = heartsStart[0] + heartsStart[2] * i;
			heartSprite.drawFixedFrame(g, (side + 1) % 2);
			BaseScreen.clipToViewport(g);
		}
		ballSprite.offsetX = statusPos[0] + panelOffsetX;
		ballSprite.offsetY = statusPos[1];
		BaseScreen.clipToViewport(g);
		ballSprite.drawFixedFrame(g, 5 );
		BaseScreen.clipToViewport(g);
		CPPanicMIDlet.defaultFont.drawText("" + score, g, statusPos[2], statusPos[3]);
		if (multiplayer) {
			for (int i = 0; i < opponent.lives; i++) {
				heartSprite.offsetY = heartsBarStart[1];
				heartSprite.offsetX = heartsBarStart[0] + heartsBarStart[2] * i;
				heartSprite.drawFixedFrame(g, side);
				BaseScreen.clipToViewport(g);
			}
			ballSprite.offsetX = timerPos[0];
			ballSprite.offsetY = timerPos[1];
			BaseScreen.clipToViewport(g);
			ballSprite.drawFixedFrame(g, 5);
			BaseScreen.clipToViewport(g);
			CPPanicMIDlet.defaultFont.drawText("" + opponent.collected, g, timerPos[2],
					timerPos[3]+2);
		}

		g.setColor(0, 0, 0);
		g.fillRect(168 + panelOffsetX, 12,
				CharTable.screenWidth - 168,
				160);
		if (panelOffsetX > 0) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 12, panelOffsetX,
					160);
		}
	}


	// ------------------------------------------------------------------
	// Entrada de usuario
	// ------------------------------------------------------------------
	
		public final void onDigit(short digit){
			if (cheatMode && digit == 1) remainingTiles=0;	
		}
	// Maneja todas las teclas que se presionan
	public final void onKey(int keyCode){
		if (MiniGame.running) {
			MiniGame.registerPress();
			return;			
		}
		input.push(keyCode);
	}
	
	// Se encarga de actualizar en cada frame la posicion de las unidades y del jugador dependiendo de los valores de entrada
	public final void pollInput(){
		char c;
		// '\b' indica que no quedan teclas pendientes
		while ((c = input.poll()) != '\b') {
			if (c > '0' && c <= '9') {
				onDigit((short)(c - '0'));
			}			
			switch (c) {
			case '\u0006':
			case '8':
					player.desiredDir = 4;
					break;
			case '\u0005':
			case '2':
					player.desiredDir = 3;
					break;
			case '\u0003':
			case '4':
					player.desiredDir = 2;
					break;
			case '\u0004':
			case '6':
					player.desiredDir = 1;
					break;
			case '\u0002':
			case '5':
					Actor.attackPressed = true;
					break;					
			case '\0':
				if (showPause) {
					pauseChoice = choiceRematch;
					break;
				}
 				if (timing ) {
					timing = false;
					gameTime = System.currentTimeMillis();
 				}
				break;
			case '\u0001':
				if (showPause) {
					pauseChoice = choiceLeave;
					break;
				}
				if (timing == false) timing = true;
				else {
					timing = false;
					wonLevel = true;
					lives = 0;
					gameTime = System.currentTimeMillis();
					sendPhase((short)7);
				}
				break;
			}

		}
	}

	
	
	// Lee el archivo de nivel y lo guarda en levelData
	public final void loadLevelData() {
		ByteArrayInputStream stream = new ByteArrayInputStream(
				Assets.getInstance().loadBytes(levelFile));
		DataInputStream dis = new DataInputStream(stream);
		try {
			levelData = new byte[420];
			for (int i = 0; i < 420; i++) {
				levelData[i] = (byte) (dis.readByte() - 34);
				if ( levelData[i] == -1) levelData[i] = 37;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	// Resetea todas las variables para que en la siguiente vuelta el juego empiece bien
	public final void resetLevel() {
		remainingTiles = 0;
		projectileCount = 0;
		bonus = 0;
		connectionLost = false;
		gameOver = false;
		levelReady = false;
		phase = 0;
		claimed = new boolean[420];
		Actor.baseSpeed = 10;
	}
	
	public final void chooseLevelFile() {
		short difficulty = 4;
		short mapIndex;
		if (mode == 1 && multiplayer) {
			round = 4;
			mapIndex = (short)CPPanicMIDlet.nextRandom(9);
			sendLevelIndex(mapIndex);
		} else if (multiplayer)
			mapIndex = round;
		else {
			difficulty = round;
			mapIndex = (short)(round % 10);
		}
		MiniGame.maxAmmo = 6;
		MiniGame.roundDuration = 13000;
		unitCount = unitCountFor(difficulty);
		unitTotal = (short) unitCount;
		Actor.retargetDelay = (short)(difficulty * 200 - (short)((unitCount - 1) * 2000));
		if (Actor.retargetDelay < 0)
			Actor.retargetDelay = 0;
		else if (Actor.retargetDelay > 10000)
			Actor.retargetDelay = 10000;
		initialBlocksA = 2;
		initialBlocksB = 3;
		switch (mapIndex) {
		case 0:
			levelFile = "01.dat";
			break;
		case 1:
			levelFile = "02.dat";
			break;
		case 2:
			levelFile = "03.dat";
			break;
		case 3:
			levelFile = "04.dat";
			break;
		case 4:
			levelFile = "05.dat";
			break;
		case 5:
			levelFile = "06.dat";
			break;
		case 6:
			levelFile = "07.dat";
			break;
		case 7:
			levelFile = "08.dat";
			break;
		case 8:
			levelFile = "09.dat";
			break;
		case 9:
			levelFile = "10.dat";
			break;
		}
	}

	private int unitCountFor (short round) {
		if (multiplayer) return 1;
		if (round < 10)
			return 1;
		if (round < 20)
			return 2;
		else if (round < 40)
			return 3;
		else
			return 4;
	}
	
	// Carga los sprites y las imágenes del nivel, luego lee el archivo de nivel
	public final void loadAssets() {	 	    
		if (ballSprite == null) {
			ballSprite = new Sprite("tiles_bolas.png");
			ballSprite.useBalls();
			heartSprite = new Sprite("hearts.png");
			heartSprite.useHearts();
			levelImage = Image.createImage(168,
					160);
			originX = panelOffsetX;
			originY = 12;
			netImage = Assets.getInstance().loadImage("net.png").image;			
			bannerTop = Assets.getInstance().loadImage("banner_sup.png").image;
			bannerBottom = Assets.getInstance().loadImage("banner_inf.png").image;
			treeSprite = new Sprite("sec_tree.png");
			treeSprite.useTree();
		}
		loadLevelData();
		if (!multiplayer || mode == 1) {
			setupUnits();
		}
	}

	private void setupUnits() {
		if (player == null) player = new Actor();
		player.setState((short)0);
		if (multiplayer) {
			if (opponent == null) opponent = new Actor();
			opponent.setState((short)1);
		}
	}

	private void loadTiles(){
		if (tileSprite == null) {
			tileSprite = new Sprite("tiles_prueba.png");
			tileSprite.useTiles();
		}
	}
	
	//startLevel y resetLevel son los métodos más importantes de la clase. Se encargan de setear todas las variables, inicializar los actores y que la partida comience bien.
	public final void startLevel(){
		if (!multiplayer) mode = 1;
		if (multiplayer && mode == 1) {
			sendSide((short)((side + 1) % 2));
		}
		resetLevel();
		if (mode == 0) {
			while (levelReady == false && connection.running) {
				receiveMessages();
				try { Thread.sleep(10); } catch (Exception e) {}
			}
		}
		levelReady = false;
		chooseLevelFile();		
		loadTiles();
		loadAssets();

		// Inicia los actores de la partida
		for(int i=0;i<unitCount;i++){
			if(units[i]==null) units[i] = new Actor();
			units[i].setState((short)2);
			if ( i > 1)
				units[i].setTile(findFreeTile((short) 0, (short) 20));
			else
				units[i].setTile(findFreeTile((short) 0, (short) ((i+1) * 10)));
			if (i < unitTotal) units[i].target = units[i].lastTarget = 3;			
			else units[i].target = units[i].lastTarget = 0;			
		}

		// Inicia el nivel con los tiles y las bolas sobre levelImage, luego sera pintada en el paint()
		Graphics g = levelImage.getGraphics();

		if (mode == 0) {
			while (gameOver == false && connection.running) {
				receiveMessages();
				try { Thread.sleep(10); } catch (Exception e) {}
			}
		}
		gameOver = false;
		if (mode == 1)
			sendEnd();
		if (mode == 1)
			placeInitialBlocks();
		
		for (int X = 0; X < 21; X++) {
			for (int Y = 0; Y < 20; Y++) {
				tileSprite.offsetX = X << 3;
				tileSprite.offsetY = Y << 3;
				ballSprite.offsetX = X << 3; // * 8
				ballSprite.offsetY = Y << 3; // * 8
				if (levelData[X + (21 * Y)] >= 32) {
					remainingTiles++;
					ballSprite.drawFixedFrame(g, 0);
					ballSprite.drawFixedFrame(g, levelData[X + (21 * Y)] - 32);
				} else {
					tileSprite.drawFixedFrame(g, levelData[X + (21 * Y)]);
				}
			}
		}
		
		// Segunda pasada en orden inverso (desde 20x19)
		
		for (int X = 20; X >= 0; X--) {
			for (int Y = 19; Y >= 0; Y--) {
				tileSprite.offsetX = X << 3;
				tileSprite.offsetY = Y << 3;
				ballSprite.offsetX = X << 3;
				ballSprite.offsetY = Y << 3;
				if (levelData[X + (21 * Y)] >= 32) {
					ballSprite.drawFixedFrame(g, 0);
					ballSprite.drawFixedFrame(g, levelData[X + (21 * Y)] - 32);
				} else {
					tileSprite.drawFixedFrame(g, levelData[X + (21 * Y)]);
				}
			}
		}

		g.setClip(-g.getTranslateX(), -g.getTranslateY(), 168, 160);
		drawing = true;
	}

	public final void updateScroll(){

	    if (scrollForward) scrollSpeed--;
	    else scrollSpeed++;
	    
	    switch(scrollDir){
	    case 0:
		scrollX+=scrollSpeed;
		break;
	    case 1:
		scrollX-=scrollSpeed;
		break;
	    case 2:
		scrollY+=scrollSpeed;
		break;
	    case 3:
		scrollY-=scrollSpeed;
		break;
	    default:
		break;
	    }     
	    
	    if (scrollSpeed >= 2) scrollForward = true;
	    else if (scrollSpeed <= 0) {
	    	scrollForward = false;
	    	scrollDir = (short)((scrollDir+1)%4);      
	    }

	    shakeTimer-= 20;        
	    if(shakeTimer <= 20){
		shakeTimer = 0;
		scrollX = 0;
		scrollY = 0;
	    }
	    
	    if (multiplayer) {
			opponent.sprite.translateX = scrollX + panelOffsetX;
			opponent.sprite.translateY = scrollY + 12;
			player.sprite.translateX = scrollX + panelOffsetX;
			player.sprite.translateY = scrollY + 12;
	    }

	    for(int i=0;i<unitCount;i++){
	    	units[i].sprite.translateX = scrollX + panelOffsetX;
	    	units[i].sprite.translateY = scrollY + 12;
	    }      

	    // Offsets para drawimage
	    originX = (short) (scrollX + panelOffsetX);
	    originY = (short) (scrollY + 12);	    
	} 

	// Busca al azar una tile con bola (>= 32) a mas de minDistance de la tile de origen
	public final short findFreeTile(short from, short minDistance) {
		boolean found = false;
		short tile = (short)(CPPanicMIDlet.nextRandom(420) - 1);
		do {
			if (Math.abs(tile % 21 + tile / 21) - (from % 21 + from / 21) > minDistance && levelData[tile] >= 32)
				found = true;
			else
				tile = (short)((tile + 10) % 420);
		} while (!found);
		return tile;
	}

	public final void placeInitialBlocks() {
		int r;
		if (mode == 1) {
			for (int i = 0; i < initialBlocksA; i++) {
				do {
					r = findFreeTile((short) 0, (short) 5);
				} while (r == (CharTable.screenWidth / 8 + 1) || levelData[r] != 37);
				levelData[r] = 33;
				sendTileMark((byte) 33, (short) r);
			}
			for (int i = 0; i < initialBlocksB; i++) {
				do {
					r = findFreeTile((short) 0, (short) 5);
				} while (r == (CharTable.screenWidth / 8 + 1) || levelData[r] != 37);
				levelData[r] = 35;
				sendTileMark((byte) 35, (short) r);
			}
			return;
		}
	}
	
	public final void updateProjectiles(){
		for (int i=0; i<projectileCount; i++) {
			short mode;
			if (projectiles[i*3+0] > 100)
				mode = (short) (projectiles[i*3+0] - 100);
			else
				mode = projectiles[i*3+0];
			switch (mode) {
			case 1:
				projectiles[i*3+1] += 2;
				break;
			case 2:
				projectiles[i*3+1] -= 2;
				break;
			case 3:
				projectiles[i*3+2] -= 2;
				break;
			case 4:
				projectiles[i*3+2] += 2;
				break;
			case 5: // stop
				projectiles[i*3+1] = projectiles[i*3+2] = 0;
				break;
			default:
				break;
			}			
			short X = (short)((short)(projectiles[i*3+1] / 8) + (short)(projectiles[i*3+2] / 8) * 21);
			if (levelData[X] < 32) {
				projectiles[i*3+0] = projectiles[(projectileCount-1)*3+0];
				projectiles[i*3+1] = projectiles[(projectileCount-1)*3+1];
				projectiles[i*3+2] = projectiles[(projectileCount-1)*3+2];
				projectileCount--;
				i--;
			}
		}
	}
	
	public final void drawProjectiles(Graphics g){
		for (int i=0; i<projectileCount; i++) {
			ballSprite.offsetX = projectiles[i * 3 + 1] + panelOffsetX;
			ballSprite.offsetY = projectiles[i * 3 + 2] + 12 - 4;
			ballSprite.drawFixedFrame(g, 3);
			g.drawImage(netImage, projectiles[i*3+1] + panelOffsetX, projectiles[i*3+2] + 12 - 4, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// Marca una tile con el valor 37 y la redibuja
	public static final void markBlock(short tileIndex) {
		levelData[tileIndex] = 37;
		ballSprite.offsetX = (short)(tileIndex % 21) << 3;
		ballSprite.offsetY = (short)(tileIndex / 21) << 3;
		Graphics g = levelImage.getGraphics();
		ballSprite.drawFixedFrame(g, 5);
	}
	
	// Destruir una tile del nivel
	public static final void clearTile(short TileIndex) {
		levelData[TileIndex] = 32;
		ballSprite.offsetX = (short)(TileIndex % 21) << 3;
		ballSprite.offsetY = (short)(TileIndex / 21) << 3;
		Graphics g = levelImage.getGraphics();
		ballSprite.drawFixedFrame(g, 0);
		remainingTiles--;
		if (multiplayer) {
			if (!claimed[TileIndex])
				claimed[TileIndex] = true;						
			else
				remainingTiles++;
		}
	}
	
	// Añadir una tile al nivel
	public static final void setTile(short TileIndex, byte type) {
		int baseBall = 0;
		if (type == 33) baseBall = 1;
		else baseBall = 3;
		levelData[TileIndex] = type;
		ballSprite.offsetX = (short)(TileIndex % 21) << 3;
		ballSprite.offsetY = (short)(TileIndex / 21) << 3;
		Graphics g = levelImage.getGraphics();
		ballSprite.drawFixedFrame(g, baseBall);
	}

	// Multijugador
	
	// Establece la conexion entre dispositivos
	
	// Conexion como host
	public static final boolean connectAsHost() {
		try {		
			mode = 1;
			connection.setService("cppanic", "11022245110222451102224511022245");
			if (!connection.initLocalDevice()) {
				return false;
			}
			connection.startServer();
			return true;
		} catch (Exception e) { }
		return false;
	}

	// Conexion como cliente
	public static final boolean connectAsClient() {
		mode = 0;
		connection.setService("cppanic", "11022245110222451102224511022245");
		if (!connection.initLocalDevice()) {
			return false;
		}
		try {
			connection.startDiscovery();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Reciviendo mensajes desde los otros dispositivos
	
	// Recepcion de mensajes del otro dispositivo
	public final void receiveMessages() {
		int messages;
		if (multiplayer) {
			if (!connection.running)
				return;
			messages = connection.packetCount;
			if (messages == 0)
				return;
			for (int i=0; i<messages; i++){
				short payload[] = connection.pollPacket();
				if (payload == null)
					break;
				byte cmd = (byte)payload[0];

				switch(cmd){
				case 0:	// Destruir un tile
					if (!isTileIndex(payload[1]))
						break;
					clearTile(payload[1]);
					opponent.collected++;
					break;
				case 1: // Actualizar posicion del jugador contrario
					opponent.setPosition(payload[1], payload[2], payload[3]);
					break;
				case 2: // Actualizar la posicion de la unidad
					if (isUnitIndex(payload[1]))
						units[payload[1]].setPosition(payload[2], payload[3], payload[4]);
					break;
				case 3: // Invertir el estado armed del jugador contrario
					opponent.armed = !opponent.armed;
					break;
				case 4: // Activar el temblor de pantalla
					shakeTimer = 4000;					
					speedBoost = 2;
					break;
				case 5: // Establecer un tile de tipo 33
					if (isTileIndex(payload[1]))
						setTile(payload[1], (byte)33);
					break;
				case 6: // Establecer un tile de tipo 35
					if (isTileIndex(payload[1]))
						setTile(payload[1], (byte)35);
					break;
				case 7: // Finalizar el juego
					gameOver = true;
					return;
				case 8: // Activar el cooldown
					if (payload[1] == 0)
						opponent.cooldown = 3000;
					else if (isUnitIndex(payload[2])) {
						units[payload[2]].cooldown = 3000;
						if (shakeTimer > 0) units[payload[2]].cooldown <<= 1;
					}					
					break;
				case 10: // Control del minijuego
					switch (payload[1]) { 
					case 0:
						engine.tryStart();
						break;
					case 1:
						engine.endRound();
						break;
					}
					break;
				case 11:
					opponent.addEntity(payload[1], payload[2], payload[3]);
					break;
				case 12:
					side = payload[1];
					setupUnits();
					break;
				case 13:
					engine.onMiss();
					break;
				case 14:
					quit = true;
					break;
				case 15:
					round = payload[1];
					levelReady = true;
					i = messages;
					break;
				case 16:
					if (payload[1] == 7) {
						opponent.lives = 0;
						remainingTiles = 0;						
					}
					phase = payload[1];
					break;
				}
			}
		}
	}
	private static boolean isTileIndex(short index) {
		return levelData != null && index >= 0 && index < levelData.length;
	}

	private static boolean isUnitIndex(short index) {
		return index >= 0 && index < unitCount && index < units.length && units[index] != null;
	}

	// Enviar mensajes hacia los otros dispositivos

	// Enviar ping
	public static final void sendMiss() {
		if (!multiplayer || !connection.running) return;
	    try {
	    	Encounter.activePeer.output.writeByte(13);
	    	Encounter.activePeer.output.flush();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }		
	}

	public static final void sendClearTile(short tileIndex) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(0);
				Encounter.activePeer.output.writeShort(tileIndex);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void sendCooldown(short target, short index) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(8);
				Encounter.activePeer.output.writeShort(target);
				Encounter.activePeer.output.writeShort(index);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//	 Enviar payload con la posicion del jugador actual
	public static final void sendPlace(short X, short Y, short dir) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(1);
				Encounter.activePeer.output.writeShort(X);
				Encounter.activePeer.output.writeShort(Y);
				Encounter.activePeer.output.writeShort(dir);
				Encounter.activePeer.output.flush();      
			} catch (Exception e) {
				if (opponent != null) {
					opponent.lives = 0;
					connectionLost = true;
				}
				e.printStackTrace();
			}
		}
	}

	// Enviar payload con la posicion de todas las unidades actuales
	public static final void sendUnitMove(short index, short X, short Y, short desiredDir) {
		if (multiplayer && connection.running) {
			if (desiredDir > 5) desiredDir = 5;			
			try {
				Encounter.activePeer.output.writeByte(2);
				Encounter.activePeer.output.writeShort(index);
				Encounter.activePeer.output.writeShort(X);
				Encounter.activePeer.output.writeShort(Y);
				Encounter.activePeer.output.writeShort(desiredDir);
				Encounter.activePeer.output.flush();       
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void sendShake() {
		if (!multiplayer || !connection.running) return;
		try {
			Encounter.activePeer.output.writeByte(4);
			Encounter.activePeer.output.flush(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final void sendEnd() {
		if (!multiplayer || !connection.running) return;
		try {
			Encounter.activePeer.output.writeByte(7);
			Encounter.activePeer.output.flush(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final void sendToggle() {
		if (!multiplayer || !connection.running) return;
		try {
			Encounter.activePeer.output.writeByte(3);
			Encounter.activePeer.output.flush(); 
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static final void sendBomb(short dir, short x, short y) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(11);
				Encounter.activePeer.output.writeShort(dir);
				Encounter.activePeer.output.writeShort(x);
				Encounter.activePeer.output.writeShort(y);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static final void sendTileMark(byte mode, short tile) {
		if (multiplayer && connection.running) {
			try {
				if (mode == 33) Encounter.activePeer.output.writeByte(5);
				else Encounter.activePeer.output.writeByte(6);
				Encounter.activePeer.output.writeShort(tile);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	public static final void sendChoice(short choice) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(10);
				Encounter.activePeer.output.writeShort(choice);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	public static final void sendQuit() {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(14);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}	
	
	public static final void sendLevelIndex(short index) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(15);
				Encounter.activePeer.output.writeShort(index);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	public static final void sendSide(short index) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(12);
				Encounter.activePeer.output.writeShort(index);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	public static final void sendPhase(short index) {
		if (multiplayer && connection.running) {
			try {
				Encounter.activePeer.output.writeByte(16);
				Encounter.activePeer.output.writeShort(index);
				Encounter.activePeer.output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	// Logica principal de juego
	
	// Se ejecuta cuando se logra ganar/ perder la ronda
	public final void runRound() {
		boolean messageSent = false;
		if (connectionLost) {
			CPPanicMIDlet.state = 2;
			running = false;
			gameTime = frameTime;
			drawing = false;
			showPause = false;
			quit = false;
			pauseChoice = 0;
			score = 0;
			lives = 3;
			timing = false;
			phase = 0;
			return;
		}
		if (score <= opponent.collected && opponent.lives > 0 || lives <= 0) {
			GameController.updateMultiplayerRecord(false);
			startAnim(2);
		}
		else {
			startAnim(1);
			GameController.updateMultiplayerRecord(true);
		}
		showPause = true;
		requestRepaint();
		display.serviceRepaints();
		while (quit == false && pauseChoice != choiceLeave) {
			if ((gameOver == false || messageSent == false)) {
				if (messageSent == false && pauseChoice == choiceRematch) {
					sendEnd();
					requestRepaint();
					display.serviceRepaints();
					messageSent = true;
				}				
				receiveMessages();
				pollInput();
				continue;
			}
			break;
		}
		if (gameOver == true && messageSent) {			
			CPPanicMIDlet.state = 1;
			gameOver = false;				
			try {
				Thread.sleep(2000);
			} catch (Exception e) { e.printStackTrace(); }			
		}
		if (quit == true || pauseChoice == choiceLeave) {
			CPPanicMIDlet.state = 2;
			if (pauseChoice == choiceLeave) {
				sendQuit();
				try {
					Thread.sleep(2000);
				} catch (Exception e) { e.printStackTrace(); }					
			}
		}
		showPause = false;
		quit = false;
		pauseChoice = 0;
		running = false;
		gameTime = frameTime;
		drawing = false;
		score = 0;
		lives = 3;
		timing = false;
		phase = 0;
		return;
	}
	
	// Aqui se ejecuta eltipo de juego seleccionado.
		 private void tick(){
			if (MiniGame.running) {
				engine.runLoop(this);
			}
			else {
				if (!timing) {
					player.update();
					if (multiplayer) opponent.update();
					for(int i=0;i<unitCount;i++){
						units[i].update();
					}
					updateProjectiles();
			    	if(shakeTimer > 0){
			    		updateScroll();
			    	}
				}
			    if (remainingTiles <= 0) {
			    	// Si no quedan bolas se gana la ronda
			    	shakeTimer = 0;
			    	if (multiplayer) runRound();
			    	else {
			    		CPPanicMIDlet.state = 1;
			    		running = false;
			    		requestRepaint();
			    		display.serviceRepaints();
			    		gameTime = frameTime;
			    		round++;
			    		if (round % 5 == 0 && round != 0 && lives < 3) {
			    			lives++;
							showStart = true;			    		
			    		}
			    		sendStatus();
			    		startAnim(1);
			    	}
			    }
			    else if (multiplayer && opponent.lives <= 0) {
			    	runRound();
			    }
			    else if (lives <= 0) {
		    		if (multiplayer) {
		    			sendPlace((short)player.sprite.offsetX, (short)player.sprite.offsetY, (short)7);
		    			runRound();
		    		}
		    		else {
			    		running = false;
			    		requestRepaint();
			    		display.serviceRepaints();
			    		if (wonLevel == false) {
			    			if ( round != 0 ) GameController.recordScore(score, round);
			    			GameController.resetState();
			    		} wonLevel = false;
			    		startAnim(2);
			    		CPPanicMIDlet.state = 2;
		    		}
		    		shakeTimer = 0;
			    }
			}

		    Actor.attackPressed = false;
		 }
		 
	// Se ejecuta cuando se inicia un juego
	public final void runGame(){
			running = true;
			// Jugar el nivel actual
			startLevel();
			engine = new MiniGame();
			startAnim(0); // animacion de versus
			
			while (input.pending) {
				input.poll();
			}
			CPPanicMIDlet.playMusic(GameController.soundIds[1], true);
			if (multiplayer) {
				sendPhase((short)8);
				while (phase == 0 && connection.running) {
					receiveMessages();
					try { Thread.sleep(10); } catch (Exception e) {}
				}
			}
			gameOver = false;

			// Bucle principal de juego
			frameTime = System.currentTimeMillis() - pausedTotal;
			gameTime = frameTime;
			while (running) {
				if (paused)
					continue;
				if (pausedTotal > 0) {
					gameTime = System.currentTimeMillis();
					pausedTotal = 0;
				}
				frameTime = System.currentTimeMillis() - pausedTotal;
				if (frameTime >= gameTime + 20){
					pollInput();
					receiveMessages();
					while (frameTime >= gameTime + 20) {
						gameTime += 20;
						tick();
					}

					if (running) {				
						if (connection != null) {
							if (player.moving) {
								sendPlace((short)player.sprite.offsetX, (short)player.sprite.offsetY, (short)7);
							}
							else sendPlace(player.posX, player.posY, (short)player.dir);
							if (mode == 1) {
								for (int i=0; i< unitCount; i++) {
									sendUnitMove((short)i, units[i].posX, units[i].posY, (short)units[i].desiredDir);
								}
							}
						}
						requestRepaint();
						display.serviceRepaints();
						try {
							Thread.sleep(10);
						} catch (Exception e) {}
						Thread.yield();
					} else if (connectionLost) {
						drawing = false;
						return;
					} else break;
				}
			}
			// Finalizar la partida
			drawOverlay = true;
			requestRepaint();
			display.serviceRepaints();
			drawOverlay = false;
			drawing = false;
	}

	public final void sendStatus() {
		GameController.saveState(score, round, lives, side);
		GameController.score = score;
		GameController.level = round;
		GameController.remainingLives = lives;
		GameController.turn = side;
	}
	
	
	public final void loadPinSprites() {
		if (versusImage == null) {
			versusImage = Assets.getInstance().loadImage("versus.png").image;
		}
		
		if ((side == 0 || multiplayer) && pinInit == null) {
			pinInit = new Sprite("pin_init.png");
			pinInit.usePinInit();
			pinWon = new Sprite("pin_won.png");
			pinWon.usePinWon();
			pinLost = new Sprite("pin_lost.png");
			pinLost.usePinLost();
			pinInit.offsetX = pinWon.offsetX = pinLost.offsetX = 0;
			pinInit.offsetY = pinWon.offsetY = pinLost.offsetY = 0;
		}
		if ((side == 1 || multiplayer) && pukInit == null) {
			pukInit = new Sprite("puk_init.png");
			pukInit.usePukInit();
			pukWon = new Sprite("puk_won.png");
			pukWon.usePukWon();
			pukLost = new Sprite("puk_lost.png");
			pukLost.usePukLost();
			pukInit.offsetX = pukWon.offsetX = pukLost.offsetX = 0;
			pukInit.offsetY = pukWon.offsetY = pukLost.offsetY = 0;
		}
	}
	
	public final void selectAnim() {
		switch (animMode) {
		case 0: // versus (pin)
			animSprite = pinInit;
			animTarget = MiniGame.spider;
			animPath = animPathA;
			break;
		case 1: // versus (puk)
			animSprite = pukInit;
			animTarget = MiniGame.spider;
			animPath = animPathA;
			break;
		case 2: // versus multijugador
			animSprite = pukInit;
			animTarget = pinInit;
			animPath = animPathB;
			break;
		case 3: // pin gana
			animSprite = pinWon;
			animTarget = null;
			animPath = animPathC;
			break;
		case 4: // puk gana
			animSprite = pukWon;
			animTarget = null;
			animPath = animPathC;
			break;			
		case 5: // pin gana multijugador
			animSprite = pukLost;
			animTarget = pinWon;
			animPath = animPathB;
			break;
		case 6: // puk gana multijugador
			animSprite = pukWon;
			animTarget = pinLost;
			animPath = animPathB;
			break;			
		case 7: // pin pierde
			animSprite = pinLost;
			animTarget = null;
			animPath = animPathC;
			break;
		case 8: // puk pierde
			animSprite = pukLost;
			animTarget = null;
			animPath = animPathC;
			break;						
		
		}
	}
	
	public final void startAnim(int status) {
		if (multiplayer)
			switch (status) {
			case 0:
				animMode = 2; // versus
				break;
			case 1: // winner
				if (side == 0)
					animMode = 5;
				else
					animMode = 6;
				break;
			case 2: // loser
				if (side == 0)
					animMode = 6;
				else
					animMode = 5;
				break;			
			}
		else
			switch (status) {
			case 0: // vs
				if (side == 0)
					animMode = 0;
				else
					animMode = 1;
				break;
			case 1: // win
				if (side == 0)
					animMode = 3;
				else
					animMode = 4;
				break;
			case 2:
				if (side == 0)
					animMode = 7;
				else
					animMode = 8;
				break;
			}
		loadPinSprites();
		selectAnim();
		int item = -1;
		switch (status) {
		case 1: // winner
			item = GameController.soundIds[3];
			break;
		case 0: // versus
			item = GameController.soundIds[5];
			break;
		case 2: // loser
			item = GameController.soundIds[4];
			break;
		default:
			System.out.println("error m");
			break;
		}
		if (GameController.musicOn)
			if (item != -1)
				CPPanicMIDlet.playMusic(item, false);
		long initialTime = System.currentTimeMillis();
		int accTime;
		int percentage;
		animating = true;
		while (true) {
			accTime = (int)(System.currentTimeMillis() - initialTime);
			if (accTime >= animPath[10])
				break;
			if (accTime > animPath[9]) {
				if (animMode == 1 || animMode == 0 ||  animMode == 2)
					showVersus = true;
			}
			if (animTarget != null) {
				if (accTime <= animPath[9]) {
					animTarget.offsetX = (accTime * animPath[0] + ((animPath[9] - accTime) * animPath[2])) / 2;
					animTarget.offsetY = (accTime * animPath[1] + ((animPath[9] - accTime) * animPath[3])) / 2;
					animTarget.offsetX /= animPath[9];
					animTarget.offsetY /= animPath[9];
					for (int i = 0; i < 3; i++) {
						percentage = accTime * endColors[i] + ((animPath[9] - accTime) * endColors[i + 3]);
						animColorA[i] = (short) (percentage / animPath[9]);
					}
				}
			}
			if (animSprite != null) {
				if (accTime <= animPath[8]) {
					animSprite.offsetX = (accTime * animPath[4] + ((animPath[8] - accTime) * animPath[6])) / 2;
					animSprite.offsetY = (accTime * animPath[5] + ((animPath[8] - accTime) * animPath[7])) / 2;
					animSprite.offsetX /= animPath[8];
					animSprite.offsetY /= animPath[8];
					for (int i = 0; i < 3; i++) {
						percentage = accTime * startColors[i] + ((animPath[8] - accTime) * startColors[i + 3]);
						animColorB[i] = (short) (percentage / animPath[8]);
					}
				}
			}
			display.repaint();
			display.serviceRepaints();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		animating = false;
		showVersus = false;
		gameTime = System.currentTimeMillis();
		showStart = false;
	}
	
	public final void drawAnim(Graphics g) {
		g.setColor(0);
		g.fillRect(0,0,CharTable.screenWidth, CharTable.screenHeight);
		MiniGame.drawWeb(g, bannerParams[0], bannerParams[1], bannerParams[2]);
		MiniGame.drawWeb(g, bannerParams[3], bannerParams[4], bannerParams[5]);
		if (animTarget != null) {
			if (animMode == 0 || animMode == 1 || animMode == 3 || animMode == 4 || animMode == 7 || animMode == 8){
				g.setColor(0, 0xff, 0);
				g.fillRect(animTarget.offsetX + highlightBox[0] - 2, animTarget.offsetY + highlightBox[1] - 2, highlightBox[2] + 4, highlightBox[3] + 4);						
				g.setColor(animColorA[0], animColorA[1], animColorA[2]);
				g.fillRect(animTarget.offsetX + highlightBox[0], animTarget.offsetY + highlightBox[1], highlightBox[2], highlightBox[3]);				
			} else {
				g.setColor(0, 0xff, 0);
				g.fillRect(animTarget.offsetX + selectBox[0] - 2, animTarget.offsetY + selectBox[1] - 2, selectBox[2] + 4, selectBox[3] + 4);						
				g.setColor(animColorA[0], animColorA[1], animColorA[2]);
				g.fillRect(animTarget.offsetX + selectBox[0], animTarget.offsetY + selectBox[1], selectBox[2], selectBox[3]);				
			}
			BaseScreen.clipToViewport(g);
			animTarget.drawAtTime(g, (System.currentTimeMillis() % 920L));
			BaseScreen.clipToViewport(g);
		}
		if (animSprite != null) {
			g.setColor(0, 0xff, 0);
			g.fillRect(animSprite.offsetX + selectBox[0] - 2, animSprite.offsetY + selectBox[1] - 2, selectBox[2] + 4, selectBox[3] + 4);						
			g.setColor(animColorB[0], animColorB[1], animColorB[2]);			
			g.fillRect(animSprite.offsetX + selectBox[0], animSprite.offsetY + selectBox[1], selectBox[2], selectBox[3]);			
			animSprite.drawAtTime(g, (System.currentTimeMillis() % 920L));			
			BaseScreen.clipToViewport(g);
		}
		if (showStart) CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[45], g, 0, CharTable.screenHeight - 8, CharTable.screenWidth, 2);
		if (showVersus) {			
			g.drawImage(versusImage, center[0], center[1], Graphics.HCENTER | Graphics.VCENTER);
			if (!multiplayer) {
				CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[43] + " " + (round + 1), g, 0, CharTable.screenHeight - CharTable.screenHeight / 4, animTarget.offsetX, 2);				
			}
		}
	}
	
	public final void onShow() {
		if (paused){
			paused = false;
			pausedTotal += System.currentTimeMillis() - CPPanicMIDlet.pauseTime;
		}
	}

	public final void onHide() {
		if (!paused) {paused = true; CPPanicMIDlet.pauseTime = System.currentTimeMillis();}
	}
}
