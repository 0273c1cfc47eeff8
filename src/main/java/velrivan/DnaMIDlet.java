/*
 * Runs the application and keeps the single instance that the screens reach through the static
 * field. It owns the main menu, game canvas, help and credits screens, and keeps progress in the
 * record store named "d" as one 36-byte record. The constructor loads any save before building the
 * menu and startApp shows that menu. startGame either restores the saved stats (action 0) or
 * resets everything for a new game, and saveGame writes the record back.
 */
package velrivan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DnaMIDlet extends MIDlet {
    static DnaMIDlet instance;
    public MainMenuCanvas mainMenu;
    public GameCanvas gameWorld;
    public HelpScreen helpScreen;
    public CreditsScreen creditsScreen;
    /**
     * Starts true and is corrected by loadGame or checkSaveRecord when they find the store empty.
     */
    public boolean hasSavedGame = true;
    /**
     * Nine ints in saveGame's order, index 8 being the level; loadGame refills it and startGame
     * copies it into the player.
     */
    private int[] savedStats;
    public DnaMIDlet() {
        instance = this;
        loadGame();
        mainMenu = new MainMenuCanvas(0);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.mainMenu);
    }


	/**
	 * Saves the player as one 36-byte record of nine little-endian ints: slotIndexes[0..2],
	 * dna[0..3], maxHealth[0], then the current level. loadGame and startGame read them back in
	 * this order, so reordering the fields breaks existing saves.
	 */
	public void saveGame(Creature actor) {
		try {
			RecordStore store = RecordStore.openRecordStore("d", true);
			byte[] data = new byte[36];
			if(actor == null)
				return ;
			writeInt(0, actor.slotIndexes[0], data);
			writeInt(4, actor.slotIndexes[1], data);
			writeInt(8, actor.slotIndexes[2], data);
			writeInt(12, actor.dna[0], data);
			writeInt(16, actor.dna[1], data);
			writeInt(20, actor.dna[2], data);
			writeInt(24, actor.dna[3], data);
			writeInt(28, actor.maxHealth[0], data);
			writeInt(32, DnaMIDlet.instance.gameWorld.level, data);
			// Record IDs in a new store start at 1, so the first save adds record 1 and every
			// later save overwrites it.
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			hasSavedGame = true;
			store.closeRecordStore();
		}
		catch (Exception ex) {}
	}

    public void checkSaveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("d", true);
            // Opening with createIfNecessary true makes an empty store on first run, which counts
            // as no save.
            if (store.getNumRecords() == 0) {
                hasSavedGame = false;
            }
            else {
                hasSavedGame = true;
            }

            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public void loadGame() {
        try {
            // A new zeroed array on each call means that with no record, startGame(0) gets level 0
            // and all-zero stats.
            savedStats = new int[9];
            RecordStore store = RecordStore.openRecordStore("d", true);
            if (store.getNumRecords() == 0) {
                hasSavedGame = false;
            }
            else {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    for (int i = 0; i < 9; i++) {
                        savedStats[i] = readInt(i * 4, record);
                    }
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    private void writeInt(int offset, int value, byte[] buffer) {
        for (int j = offset; j < offset + 4; j++) {
            // Little-endian: byte k of the field holds bits 8k to 8k+7, and the cast keeps only
            // those low 8 bits, so 0x01020304 is stored as 04 03 02 01.
            buffer[j] = (byte) (value >> (j - offset) * 8);
        }
    }

    private int readInt(int position, byte[] data) {
        int temp = 0;
        int value = 0;
        for (int m = position; m < position + 4; m++) {
            temp = data[m];
            // Bytes are signed, so 0xFF arrives as -1; adding 256 restores 255 so the OR below
            // does not fill higher bits with ones. A negative int still round-trips because its
            // top byte is shifted back into bits 24 to 31.
            if (temp < 0) {
                temp += 256;
            }
            value = value | (temp << (m - position) * 8);
        }

        return value;
    }

    public void pauseApp() {
    }



    public void showHelp(Canvas menu) {
        System.gc();
        // The help text is built only on the first call; later calls keep the existing screen. Its
        // newline characters become line breaks when HelpScreen lays the text out.
        if (helpScreen == null) {

            String s1 = "游戏介绍:\n";
            s1 +=
                "   本游戏为特殊形态动作角色扮演，玩家扮演一只弱小的原始鱼类，生活在充满原始风貌的古生代海洋里。";
            s1 += "在海洋里有其它的动物和植物，捕食动物可以获得较多DNA和少量生命恢复，但不同的动物有程度不同的反抗能力，会使主角受到不同程度伤害。";
            s1 += "游戏规则:\n";
            s1 += "   完成终极进化，结束一个时代。";
            s1 += "操作说明:\n";
            s1 += "   上方向键";
            s1 += "---";
            s1 += "向上移动\n";
            s1 += "   下方向键";
            s1 += "---";
            s1 += "向下移动\n";
            s1 += "   右方向键";
            s1 += "---";
            s1 += "向右移动,向右攻击其他的鱼\n";
            s1 += "   左方向键";
            s1 += "---";
            s1 += "向左移动,向左攻击其他的鱼\n";
            s1 += "   功能左键";
            s1 += "---";
            s1 += "弹出菜单\n";
            s1 += "   功能右键";
            s1 += "---";
            s1 += "取消菜单\n";
            s1 += "   快速按方向键可以加快主角移动速度";
            helpScreen = new HelpScreen(s1, 176, 208, menu);
        }
    }



    public void showCredits() {
        System.gc();

        // The credits screen is created and its thread started only once, since that thread cannot
        // be started a second time.
        if (creditsScreen == null) {
            String lines[] = {
                "程序："
                +"张三、李四"
, "策划：赵六", "美工："
                +"钱七、孙八"
 };
            creditsScreen = new CreditsScreen(lines, 176, 208, mainMenu);
            creditsScreen.start();
        }
    }

    /**
     * An existing menu canvas is kept and its thread restarted, so stage only matters on the
     * first call.
     */
    public void showMainMenu(int stage) {
        if (mainMenu == null) {
            mainMenu = new MainMenuCanvas(stage);
        }
        else {
            mainMenu.startThread();
        }

        mainMenu.activated = false;
        Display.getDisplay(this).setCurrent(mainMenu);
    }


    public void startGame(int action) {
        if (action == 0) {
            // Rereads the record so the newest save is used rather than the values loaded at
            // construction.
            loadGame();

            // The first call creates and starts the GameCanvas. Later calls reset the same canvas
            // in place: level, map, scroll offsets, actor, transition, barrier and gate.
            if (this.gameWorld == null) {
                this.gameWorld = new GameCanvas(savedStats[8]);
                this.gameWorld.start();
            }
            else {
                gameWorld.level = savedStats[8];
                gameWorld.stage.loadLevel(savedStats[8]);
                gameWorld.stage.drawMap();
                gameWorld.stage.offsetX = 0;
                gameWorld.stage.offsetY = 0;
                gameWorld.menu.visible = false;
                gameWorld.resetLevel();
                gameWorld.scrollX = 0;
                gameWorld.actors[0].reset();
                gameWorld.transitioning = false;
                EvolutionScreen.frameCounter = 0;
                gameWorld.strengthCounter = 1;
                gameWorld.gateTop = 0;
            }

            // Copies savedStats back in saveGame's order: three slot indexes, four dna counters,
            // then maxHealth[0].
            gameWorld.actors[0].slotIndexes[0] = savedStats[0];
            gameWorld.actors[0].slotIndexes[1] = savedStats[1];
            gameWorld.actors[0].slotIndexes[2] = savedStats[2];
            gameWorld.actors[0].dna[0] = savedStats[3];
            gameWorld.actors[0].dna[1] = savedStats[4];
            gameWorld.actors[0].dna[2] = savedStats[5];
            gameWorld.actors[0].dna[3] = savedStats[6];
            gameWorld.actors[0].maxHealth[0] = savedStats[7];
            this.gameWorld.state = 1;
        }
        else {
            if (this.gameWorld == null) {
                this.gameWorld = new GameCanvas(0);
                this.gameWorld.start();
            }
            else {
                gameWorld.level = 0;
                gameWorld.stage.loadLevel(0);
                gameWorld.stage.offsetX = 0;
                gameWorld.stage.offsetY = 0;
                gameWorld.stage.drawMap();
                gameWorld.menu.visible = false;
                gameWorld.resetLevel();
                gameWorld.scrollX = 0;
                gameWorld.actors[0].reset();
                gameWorld.transitioning = false;
                EvolutionScreen.frameCounter = 0;
                gameWorld.strengthCounter = 1;
                gameWorld.gateTop = 0;
                gameWorld.paginateText(null);
            }

            // A new game clears slots and dna counters and takes maxHealth and speed from
            // bodyMaxHealth[0] and tailSpeeds[0].
            gameWorld.actors[0].slotIndexes[0] = 0;
            gameWorld.actors[0].slotIndexes[1] = 0;
            gameWorld.actors[0].slotIndexes[2] = 0;
            gameWorld.actors[0].maxHealth[0] = gameWorld.actors[0].bodyMaxHealth[0];

            for (int i = 0; i < 4; i++) {
                gameWorld.actors[0].dna[i] = 0;
            }

            gameWorld.actors[0].speeds[0] = gameWorld.actors[0].tailSpeeds[0];
            this.gameWorld.state = 0;
        }

        Display.getDisplay(this).setCurrent(this.gameWorld);
    }


    public void destroyApp(boolean flag) {
        // Releases the menu and game canvas before dropping the references so System.gc can
        // reclaim them.
        if (mainMenu != null) {
            mainMenu.releaseResources();
        }

        if (gameWorld != null) {
            gameWorld.dispose();
        }

        mainMenu = null;
        gameWorld = null;
        System.gc();
    }

    public static void exitApp() {
        // The static instance is cleared after notifyDestroyed, so nothing may use
        // DnaMIDlet.instance once this has run.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
