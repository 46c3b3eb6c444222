/*
 * Drives the game as one instance: update and draw run under this object's lock and dispatch on
 * state. Every transition goes through setLoadPlan, which queues content kinds to unload and to
 * load. The next update frees unloaded stage data, shows the loading screen (state 1) and starts
 * run() on a new thread, which builds a Stage per kind and finally sets state to _loadAfter. The
 * readStageActor, readMenuActor, readHud and createMenu methods build actors and scenes from
 * stream data, choosing classes by set index and by _loadAfter. The options persist as 14 bytes in
 * a record store that is read in the static initializer.
 */
package classes;

import game.SeaDogs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Oyun kontrolörü.
public final class GameController implements Renderable, Runnable {
	
	public static GameController instance;			// Uygulamadaki tek program objesi
	public ImageFont font;							// Oyun fontu.
	private Image[] _flimages = null;				// Fontlardaki imajların dizisi.
	public static KeyInput canvas;					// Oyun uygulamasının kanvası
	private static String optionsStoreName = "RMS.SeaDogs.options";
	/**
	 * Index 0 is a 0–5 volume level, scaled to a percentage, and music plays only when it is above
	 * 0. Index 1 equal to 1 enables vibration. Index 2 caps the DifficultyMenu indices that load.
	 */
	public static byte[] options = new byte[14];	// Ayarlar.
	public static byte mode = 0;
	
	// Hangi içeriklerin yükleme ekranı gerektirdiği.
	private static final boolean _needsLoad[] = {
		true, true, true, true, true, true, true, true, true
	};
	
	// Şu anki hal
	public byte state;
	
	// Önceki hal
	public byte prev_state;
	
	// Yükleme bittikten sonraki hal.
	private byte _loadAfter;
	
	// Boşaltılacak içerikler.
	private byte _unloadStack[];
	
	// Yüklenecek içerikler.
	private byte _loadStack[];
	
	// Hangi içeriklerin yüklü olduğunu gösteren bayrak dizisi.
	private boolean _loaded[] = new boolean[10];
	
	// Yükleme başlatılmayı bekliyor mu.
	private boolean _isLoading;
	
	// Bölüm
	public byte chapter = 1;
	
	// Alt bölüm
	public byte subChapter = 0;
	
	// Bebek türü
	public byte babe = 1;
	
	// Yükleme ilerlemesi ve üst sınırı.
	private static int _progress = 0;
	/**
	 * Reset by setLoadPlan according to the first recognised kind in the load list.
	 */
	private static int _progMax = 100000;
	
	// Oyun metinleri.
	public static String[] strings;
	
	// Yükleme ekranı için gerekli imajlar
	private Image[] _lsimgs = null;
	
	// Müzik çalar
	private static SoundPlayer music = null;
	
	// Müziği gecikmeli yeniden çalmak için sayaç.
	private boolean _show_pause_tick = false;
	/**
	 * Counts update calls in states 3, 7 and 8 before the music restarts.
	 */
	private byte _pause_tick = 30;
	
	// Müzik dosyaları.
	private static String[] songFn = {"/sounds/tema.mid"};
	
	public boolean firstRun = true;
	
	public static boolean pendingIntro = false;
	
	// Kurucu: fontu, metinleri ve müziği yükler.
	public GameController() {
		// Set first, so that code reaching GameController.instance during loading sees this
		// object.
		instance = this;		// Pointer to self
		state = 0;
		
		// Any failure is swallowed, which can leave font or strings null.
		try {
		// Fontu ve metinleri oku.
		font = new ImageFont("/font.ffp", false);
		_flimages = RandomUtil.loadImages("/font.fpi", null)[0];
		font.glyphs = _flimages;
		strings = RandomUtil.readLines("/strings.txt", null);
		initSound();
		} catch (Throwable e) {
			// Yükleme hatası yok sayılır.
		}
	}
	
			
	public final void update(KeyInput k) {
		synchronized (this) {
		// Boşaltılacak içerikleri bırak.
		if (_unloadStack != null) {
			// Runs before the load below, so the old Stage's references are dropped before run()
			// builds a new one.
			for (int i = 0; i < _unloadStack.length; ++i) {
				byte ki = _unloadStack[i];
				if (_loaded[ki]) {
					// Belleği acilen bosalt
					switch (ki) {
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					if (level != null) {
					level.frameSets = null;
					level.stageImages = null;
					level.actors = null;
					level.nullActor = null;
					level.layers = null;
					level.overlays = null;
					level.decorImages = null;
					level.backgroundImages = null;
					try {
						// Moves the stage graphics back to the origin.
						level.graphics.translate(-level.graphics.getTranslateX(), -level.graphics.getTranslateY());
					} catch (Exception ex) {
						
					}
					}
					level = null;
					break;
					default:
					break;
					}
					_loaded[ki] = false;
				}
			}
			_unloadStack = null;
		}
		// Yüklemeyi başlat
		if (_isLoading) {
			// Every _needsLoad entry is true, so any non-empty load list shows the loading screen.
			boolean lsimgreq = false;
			for (int i = 0; i < _loadStack.length; ++i) {
				if (_needsLoad[_loadStack[i]]) {
					lsimgreq = true;
					break;
				}
			}
			if (lsimgreq) {
				try {
				_lsimgs = RandomUtil.loadImages("/loading.fpi", null)[0];
				} catch (IOException i) {
					
				}
				state = 1;
			}
			// Until run() finishes, state stays 0 or 1, so update and draw never touch level.
			new Thread(this).start();
			_isLoading = false;
		}
		
		switch (state) {
		case 3:
		case 7:
		case 8:
		// There is deliberately no break: after the delayed music tick, states 3, 7 and 8 also
		// update the level.
		if (_show_pause_tick && --_pause_tick == 0) {
			_show_pause_tick = false;
			// With options[0]=3 this gives 100*3/5=60.
			setVolume(100 * options[0] / 5);
			playMusic(true);
		}
		// Sahne güncellemesine devam et.
		case 4:
		case 5:
		case 6:
			level.update(k);
			break;
		default:
			break;
		}
		}
	}
	
	public final void draw(Graphics g) {
		synchronized (this) {
		int x, y, xx, yy;
		switch (this.state) {
		case 1:
			// Yükleme ekranını göster.
			x = ((128 - _lsimgs[0].getWidth()) >> 1);
			y = ((160 - _lsimgs[0].getHeight()) >> 1);
			xx = x + 7; // İlerleme çubuğu konumu.
			yy = y + 10;
			
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(_lsimgs[0], x, y, 0);
			// İlerleme göstergesini boyut değişim oranına göre çekelim.
			g.setClip(xx, yy, (_progress * _lsimgs[1].getWidth()) / _progMax, _lsimgs[1].getHeight());
			g.drawImage(_lsimgs[1], xx, yy, 0);
			g.setClip(0, 0, 128, 160);
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		level.draw(g);
			break;
		default:
			break;
		}
		}
	}
	
	// Müzik çaları yeniden kur ve ses düzeyini ayarla.
	public final void onStart() {
		initSound();
		setVolume(100 * options[0] / 5);
		// Müziği gecikmeli çalmak için sayacı kur.
		if (!firstRun) {
			_pause_tick = 30;
			// There is no delayed restart in states 4–6, where loadLevel stops the music.
			_show_pause_tick = (state != 4) && (state != 5) && (state != 6);
		}
	}
	
	// Müziği durdur ve kapat.
	public final void onStop() {
		stopMusic(true);
	}
	
	// Ana ekranı yükle ve kanvası göster.
	public final void startGame() {
		firstRun = true;
		setLoadPlan(null, new byte[] {3}, (byte) 3);
		Display.getDisplay(SeaDogs.instance).setCurrent(canvas);
		canvas.setListener(this);
	}
	
	// Yükleme planını kur ve ilerleme üst sınırını belirle.
	final void setLoadPlan(byte[] u, byte[] l, byte st) {
		// The state before the reset, which DifficultyMenu.onEnter reads.
		prev_state = state;
		_unloadStack = u;
		// State 0 matches no case in update or draw, which keeps the level idle until loading
		// runs.
		state = 0;
		_isLoading = true;
		_loadStack = l;
		_loadAfter = st;
		_progress = 0;
		
		byte kind;
		
		// The first kind from 3 to 8 decides the bar length. A list with none of them keeps the
		// previous _progMax. l must not be null.
		for (int i = 0; i < l.length; ++i) {
		kind=l[i];
		if (kind==3) {
			_progMax = 300;
			break;
		}
		if (kind==4) {
			_progMax = 1000;
			break;
		}
		if (kind==5) {
			_progMax = 1000;
			break;
		}
		if (kind==6) {
			_progMax = 1000;
			break;
		}
		if (kind==7) {
			_progMax = 300;
			break;
		}
		if (kind==8) {
			_progMax = 150;
			break;
		}
		}
	}
	
	public final void run() {
		for (int i = 0; i < _loadStack.length; ++i) {
			byte kind = _loadStack[i];
			// Kinds still flagged as loaded are skipped; only the unload step in update clears the
			// flag.
			if (!_loaded[kind]) {
				switch (kind) {
				case 3:
					level = new Stage(this);
					try{
					level.inMenu = true;
					level.load(null, "/levels/menu.fld", null, "/menu.fad", null, new String[] {
						"/menu0.fpi"
					}, "/menut.fpi", null);
					} catch (IOException io) {
						
					}
					break;
				case 4:
				case 5:
				case 6:
					level = new Stage(this);
					try{
					// Only subChapter 3 uses the chapter in the file name, for example chapter 2
					// gives "/levels/23.fld". Other values give "1" plus subChapter, for example
					// "/levels/11.fld".
					if (subChapter == 3) {
						loadLevel(chapter + "" + subChapter);
					} else {
						loadLevel("1" + subChapter);
					}
					// This clamps to _progMax, which fills the bar.
					addProgress(15000);
					} catch (IOException io) {
						
					}
					break;
				case 7:
					level = new Stage(this);
					try{
						level.inMenu = false;
						level.load("/levels/chooselevel.fld", "/levels/menu.fld", "/1.fad", "/menu.fad", new String[] {
							"/10.fpi", "/11.fpi", "/12.fpi"
						}, new String[] {
							"/menu0.fpi"
						}, "/tile.fpi", "/dec.fpi");
					} catch (IOException io) {
						
					}
					break;
				case 8:
					level = new Stage(this);
				// With babe 2 this reads "/levels/babe2.fld".
				String dir = "/levels/babe" + babe + ".fld";
				try{
						level.inMenu = false;
						level.load(dir, null, null, null, null, null, null, "/stripd.fpi");
					} catch (IOException io) {
						
					}
				break;
				default:
				break;
				}
				_loaded[kind] = true;
			}
		}
		
		// The images are cleared under the lock, so a draw that is already painting the loading
		// screen finishes first.
		state = _loadAfter;
		synchronized (this) {
			_lsimgs = null;
		}
	}
	
	private void loadLevel(String dir) throws IOException {
		String script = "/levels/" + dir + ".fld";
		level.inMenu = false;
		level.load(script, "/levels/menu.fld", "/1.fad", "/menu.fad", new String[] {
			"/10.fpi", "/11.fpi", "/12.fpi"
		}, new String[] {
			"/menu0.fpi"
		}, "/tile.fpi", "/dec.fpi");
		music.stop();
	}
	
	public final void enterBabe(byte b) {
		babe = b;
		// Kind 8 is in the unload list, which clears its loaded flag so that run() reloads it on
		// every call.
		setLoadPlan(new byte[] {4, 5, 6, 3, 8}, new byte[] {
			8
		}, (byte) 8);
	}
	public final void enterMainMenu() {
		setLoadPlan(new byte[] {
			4, 5, 6, 7
		}, new byte[] {
				3
			}, (byte) 3);
	}
	public final void enterLevelSelect() {
		setLoadPlan(new byte[] {
			3, 4, 5, 6
		}, new byte[] {
				7
			}, (byte) 7);
	}

	// Müzik çaları oluştur.
	private static void initSound() {
		music = new SoundPlayer((byte) 0);
		music.addTrack(songFn[0], (byte)0);
	}
	
	public static void setVolume(int volume) {
		music.setVolume((byte)volume);
	}
	
	// Ses açıksa müziği çal.
	public static void playMusic(boolean force) {
		if (options[0] > 0) {
		music.play(songFn[0], (byte)-1, force);
		}
	}
	
	/**
	 * kapat also shuts the player down, and onStop uses it that way. initSound in onStart rebuilds
	 * the player.
	 */
	public static void stopMusic(boolean kapat) {
		if (music != null) {
			music.stop();
			if (kapat) music.shutdown();
		}
	}

	public static void vibrate() {
		// The value must be exactly 1; any other value disables vibration.
		if (options[1] == 1) {
			Display.getDisplay(SeaDogs.instance).vibrate(500);
		}
	}
	
	static boolean isArrow(short setIndex) {
		return RandomUtil.inRange(setIndex, (short)40, (short)41);
	}
	
	static boolean isFirstSplash(short setIndex) {
		if (setIndex == 45)
			return true;
		return false;
	}

	/**
	 * Record layout: set index byte (eid), saved flag, then x, y and id shorts only when not saved, then the layer
	 * byte. Unlisted set indexes become Bullets.
	 */
	public final byte readStageActor(DataInputStream dis) {
		try {
		byte eid = dis.readByte();
		boolean savedData = dis.readBoolean();
		short x = 0, y = 0, id = 0;
		if (!savedData) {
		x = dis.readShort();
		y = dis.readShort();
		id = dis.readShort();
		}
		byte layer = dis.readByte();
		Actor a;
		// Set indexes 3–6, 13 and 30 become Creatures; 7, 11, 24 and 25 map to their own classes.
		if ((eid >= 3 && eid <= 6) || eid == 13 || eid == 30) {
			a = new Creature(eid, x, y, layer, id);
		} else if (eid == 7) {
			a = new Wave(eid, x, y, layer, id);
		} else if (eid == 11) {
			a = new Wanderer(eid, x, y, layer, id);
		} else if (eid == 24) {
			a = new Slider(eid, x, y, layer, id);
		} else if (eid == 25) {
			a = new Walker(eid, x, y, layer, id);
		} else {
			a = new Bullet(eid, x, y, layer, id);
		}
		// Records with the saved flag carry zero coordinates and are only indexed, not added.
		if (savedData) {
			level.indexByType(a);
		} else {
			level.addActor(a);
		}
		return eid;
		} catch (Throwable t) {
			// Rethrows checked stream exceptions without declaring them.
			throw rethrow(t);
		}
	}
	
	public final byte readMenuActor(DataInputStream dis) {
		try {
		byte eid = dis.readByte();
		boolean savedData = dis.readBoolean();
		short x = 0, y = 0, id = 0;
		if (!savedData) {
		x = dis.readShort();
		y = dis.readShort();
		id = dis.readShort();
		}
		byte layer = dis.readByte();
		Ship a;
		// Ships take the layer offset by 60 and start hidden.
		a = new Ship(eid, x, y, (byte) (layer + 60), id);
		a.visible = false;
		if (savedData) {
			level.indexByType(a);
		} else {
			level.addActor(a);
		}
		return eid;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final Scene createMenu() {
		// The load target is tested before firstRun, so level and level-select loads never get a
		// MainScreen.
		if (_loadAfter == 4 || _loadAfter == 5 || _loadAfter == 6) {
			return new GameScreen();
		} else if (_loadAfter == 7) {
			return new MenuScene();
		} else if (firstRun) {
			return new MainScreen(MainScreen.FIRST_SPLASH);
		} else {
			if (pendingIntro) {
				// Cleared here, so the end text shows only once.
				pendingIntro = false;
				return new MainScreen(MainScreen.END_TEXT);
			} else return new MainScreen(MainScreen.MAIN_MENU);
		}
	}

	public final Scene readHud(DataInputStream dis) {
		if (_loadAfter == 4) {
			return new LevelScene(dis);
		} else if (_loadAfter == 5) {
			return new BattleScreen2(dis);
		} else if (_loadAfter == 6) {
			return new BattleScreen(dis);
		} else if (_loadAfter == 7) {
			return new MenuScreen();
		} else if (_loadAfter == 8) {
			return new DifficultyMenu();
		} else {
			// Targets 3 and others have no HUD scene.
			return null;
		}
	}

	Stage level;
	
	public static void addProgress10() {
		addProgress(10);
	}
	public static void addProgress100() {
		addProgress(100);
	}

	public static void resetOptions() {
		RecordStore rs = null;
		try {
			try {
		// Deleting first leaves exactly one record, which the static initializer reads as the
		// first enumerated record.
		RecordStore.deleteRecordStore(optionsStoreName);
			} catch (RecordStoreNotFoundException rstnfe) {
				
			}
		rs = RecordStore.openRecordStore(optionsStoreName, true);
			
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
		
		for (int i = 0; i < options.length; ++i) {
			dos.writeByte(options[i]);
		}
		
		rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
	
		rs.closeRecordStore();
		} catch (Throwable t) {
			// Closes the store on failure, then passes the original throwable on.
			if (rs != null) try { rs.closeRecordStore(); } catch (Exception closing) {}
			throw rethrow(t);
		}
	}
	
	static {
		// Defaults volume to 3 before any stored value replaces it.
		options[0] = 3;
		try {
			RecordStore rs = RecordStore.openRecordStore(optionsStoreName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			if (re.numRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
				DataInputStream dis = new DataInputStream(bais);
				
				// Reads a fixed 14 bytes, matching the array length that resetOptions writes.
				for (int i =0; i < 14; ++i) {
					options[i] = dis.readByte();
				}
			}
		
			rs.closeRecordStore();
		} catch (Exception e) {
			// A missing store or short record zeroes indexes 2–5, and the bytes already read stay.
			options[2] = 0;
			options[3] = 0;
			options[4] = 0;
			options[5] = 0;
		}
		// The canvas is created once per class load, before startGame shows it.
		canvas = new KeyInput();
	}
	
	private static void addProgress(int e) {
		_progress += e;
		// Keeps the progress between 0 and _progMax, so the loading bar never overruns its image.
		if (_progress > _progMax) {
			_progress = _progMax;
		} else if (_progress < 0) {
			_progress = 0;
		}
	}

	// Denetlenen istisnayı sarmadan yeniden fırlatır.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so a checked throwable passes out unchecked. The
		// RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
	
}
