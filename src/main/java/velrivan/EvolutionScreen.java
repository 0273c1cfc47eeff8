/*
 * Draws and drives an in-game overlay with two modes: mode 0 is a vertical button menu painted by
 * paintList, and mode 1 is a 12-entry evolution chooser painted by paintEvolve. handleKey moves
 * the shared selectedIndex and scrollOffset. On FIRE it either dispatches on the selected menu
 * text or runs a two-step evolve confirmation. cannotEvolve checks the creature's four DNA counts
 * against each option's price and, when asked, stores that price in costs so the confirming key
 * press can charge it. paintEvolve must run before keys in mode 1, since it sets the organism that
 * is checked and raises itemCount to 12. paintTransition is a separate static fade that also uses
 * the shared pixel buffer.
 */
package velrivan;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class EvolutionScreen
{

	public int x;
	public int y;

	private int labelX = 36;
	private int startY = 40;

	/**
	 * Row of the highlight inside the four visible evolution rows, kept in 0..3; the first visible
	 * entry is selectedIndex minus this value.
	 */
	private int scrollOffset = 0;

	public int width;
	public int height;

	public Vector items = new Vector();

	public int selectedIndex = 0;
	/**
	 * Upper bound for DOWN: the menu's item count in mode 0, and 12 once paintEvolve has run in
	 * mode 1.
	 */
	private int itemCount;

	/**
	 * 0 selects menu behaviour and 1 selects evolution behaviour in painting and key handling.
	 */
	public int mode = 0;

	Font font;
	private int fontHeight;

	private Creature organism = null;
	public boolean visible = false;
	private boolean evolving = false;

	// 各部位可进化的选项: 头部 身体 尾部
	private String[][] labels =
	{
	{ "密集细齿", "金刚钻牙", "枪状颌", "强力颌臼" },
	{ "密集细鳞", "厚重粗鳞", "硬化外壳", "骨板外壳" },
	{ "流线细尾", "扇形尾鳍", "强力尾鳍", "桨状尾鳍" } };

	// 介绍内容
	private String[] descriptions =
	{
	"花费腺嘌呤脱氧核苷酸 5,鸟嘌呤脱氧核苷酸 5.攻击范围3-6",
	"花费腺嘌呤脱氧核苷酸 10,鸟嘌呤脱氧核苷酸 5.攻击范围5-10",
	"花费腺嘌呤脱氧核苷酸 10,鸟嘌呤脱氧核苷酸 10.攻击范围8-16",
	"花费腺嘌呤脱氧核苷酸 10,鸟嘌呤脱氧核苷酸 5,胸腺嘧啶脱氧核苷酸 5,胞嘧啶脱氧核苷酸 5.攻击范围12-24",
	"花费腺嘌呤脱氧核苷酸 5,胸腺嘧啶脱氧核苷酸 5.生命+20",
	"花费腺嘌呤脱氧核苷酸 10,胸腺嘧啶脱氧核苷酸 5.生命+20",
	"花费腺嘌呤脱氧核苷酸 10,胸腺嘧啶脱氧核苷酸 10.生命+20",
	"花费腺嘌呤脱氧核苷酸 10,鸟嘌呤脱氧核苷酸 5,胸腺嘧啶脱氧核苷酸 5,胞嘧啶脱氧核苷酸 5.生命+40",
	"花费腺嘌呤脱氧核苷酸 5,胞嘧啶脱氧核苷酸 5.速度3",
	"花费腺嘌呤脱氧核苷酸 10,胞嘧啶脱氧核苷酸 5.速度4",
	"花费腺嘌呤脱氧核苷酸 10,胞嘧啶脱氧核苷酸 10.速度5",
	"花费腺嘌呤脱氧核苷酸 10,鸟嘌呤脱氧核苷酸 5,胸腺嘧啶脱氧核苷酸 5,胞嘧啶脱氧核苷酸 5.速度6" };

	// 全屏大小的像素缓冲
	private static int[] pixelBuffer = new int[176 * 208];
	static DirectGraphics gfx;

	private Object lock;

	/**
	 * Horizontal shift of the description text; it is reset to 0 on selection changes and once it
	 * passes ten pixels per character.
	 */
	int scrollPos = 0;

	/**
	 * Price of the option last checked with record set, indexed by DNA kind; the confirming FIRE
	 * subtracts these from the player's counts.
	 */
	int[] costs = new int[4];

	public static int frameCounter = 0; // 切换页面时的效果
	public static int fadeValue = 0x00000000; // 切屏的时候自己的颜色干扰

	boolean confirming = false; // 进化确认状态

	public EvolutionScreen(int x, int y, int width, int height)
	{
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		lock = new Object();
	}

	// 绑定显示的位置长宽
	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// 设置界面的按钮列表:存档 继续 退出 帮助 主菜单
	public void setItems(String[] items)
	{
		// A null array leaves an empty list, so itemCount is 0 and paintList draws nothing.
		this.items = new Vector();
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				this.items.addElement(items[i]);
			}
		}
		itemCount = this.items.size();
	}

	// 重绘界面
	public void paintList(Graphics g)
	{
		if (!visible)
			return;
		g.setFont(font);
		int borderWidth = 5;
		int x = this.x + 16;
		int space = 0;
		try
		{
			if (itemCount > 0)
			{
				for (int i = 0; i < itemCount; i++)
				{
					// 裁剪
					g.setClip(this.x, this.y + i * (height + borderWidth), width + 1, height + 1);
					// 边框
					g.setColor(0xFFFFFF);
					// Boxes are stacked with a pitch of height plus the 5 pixel gap; with height
					// 20, item 2 starts at y + 50. The clip keeps each label inside its own box.
					g.drawRect(this.x, this.y + i * (height + borderWidth), width, height);

					// 画item内容
					g.setColor(i == selectedIndex ? 0x5003AF : 0x5D0101);
					g.fillRect(this.x + 2, this.y + i * (height + borderWidth) + 2, width - 3, height - 3);

					// 绘制字符
					g.setColor(i == selectedIndex ? 0xFFF600 : 0x95FD00);
					g.drawString(items.elementAt(i).toString(), x, this.y + i * (height + borderWidth) + 2, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		catch (Exception e)
		{
		}

	}

	// 像素缓冲区域设为 指定颜色
	public static void fillPixels(int color)
	{
		// Fills the whole 176x208 buffer; callers then draw only the part they need.
		for (int i = 0; i < 176 * 208; i++)
			pixelBuffer[i] = color;
	}

	// 重绘进化界面
	public void paintEvolve(Creature o, Graphics g)
	{
		if (!this.visible)
			return;

		synchronized (lock)
		{
			// Sets the bound DOWN uses in mode 1: three parts with four options each.
			this.itemCount = 12;

			this.organism = o;
			// 设置裁剪
			g.setClip(0, 0, 176, 208);

			gfx = DirectUtils.getDirectGraphics(g);

			g.setFont(font);
			fillPixels(0x88FFFFFF);
			// The buffer holds ARGB 8888 pixels, so alpha 0x88 lays a half-transparent white panel
			// over the game at (2,2), 172 by 204 pixels, with rows 172 values apart.
			gfx.drawPixels(pixelBuffer, true, 0, 176 - 4, 2, 2, 176 - 4, 208 - 4, 0, 8888);

			// 画背景
			g.setColor(0x003471);
			g.drawRect(0, 0, 175, 207);
			g.drawRect(1, 1, 173, 205);
			g.drawRect(3, 3, 169, 201);
			g.setColor(0x0054A6);
			g.fillRect(4, 4, 176 - 8, 22);

			// 绘制上下箭头
			g.setColor(0x000000);
			// Each pass draws a line of width 2i centred on x 88, one pixel lower each time,
			// giving an upward triangle with its tip at (88,28).
			for (int i = 0; i < 4; i++)
			{
				g.drawLine(88 - i, 28 + i, 88 - i + 2 * i, 28 + i);
			}

			// The same triangle flipped: i = 3 draws the 6 pixel wide row at y 117, and i = 0
			// draws the single tip pixel at y 120.
			for (int i = 3; i >= 0; i--)
			{
				g.drawLine(88 - i, 117 + Math.abs(i - 3), 88 - i + 2 * i, 117 + Math.abs(i - 3));
			}

			// 画分割线
			g.drawLine(8, 34, 168, 34);
			g.drawLine(8, 114, 168, 114);

			// 画框
			g.setColor(0xffffff);
			// The highlight bar sits at the scrollOffset row, 20 pixels per row.
			g.fillRect(11, startY - 3 + 20 * scrollOffset, 176 - 18, 16);

			// 画标题头
			g.drawString("进化部位", 58, 9, Graphics.TOP | Graphics.LEFT);

			// Shows four consecutive entries starting at selectedIndex minus scrollOffset; with
			// selectedIndex 5 and scrollOffset 3, the rows are entries 2 to 5 and entry 5 is
			// highlighted.
			for (int i = selectedIndex - scrollOffset; i < selectedIndex - scrollOffset + 4; i++)
			{
				if (cannotEvolve(i, false))
				{ // 判断说明没办法进化 输出不同颜色
					g.setColor(0x3399);
				}
				else
				{
					g.setColor(0x2147);
				}

				// Entry numbers map to a part by i / 4 (0 head, 1 body, 2 tail) and to an option
				// by i % 4.
				if (i / 4 == 0)
				{
					g.drawString("(头部) ", labelX, startY + (i - selectedIndex + scrollOffset) * 20, Graphics.TOP | Graphics.LEFT);
				}
				else if (i / 4 == 1)
				{
					g.drawString("(身体) ", labelX, startY + (i - selectedIndex + scrollOffset) * 20, Graphics.TOP | Graphics.LEFT);
				}
				else if (i / 4 == 2)
				{
					g.drawString("(尾部) ", labelX, startY + (i - selectedIndex + scrollOffset) * 20, Graphics.TOP | Graphics.LEFT);
				}
				g.drawString(labels[i / 4][i % 4], labelX + 40, startY + (i - selectedIndex + scrollOffset) * 20, Graphics.TOP | Graphics.LEFT);
			}

			// 绘制底部按键 进化 返回
			g.setColor(0xBFF3);
			g.fillRect(8, 172 + 12, 45 - 8, 19);
			g.fillRect(134, 172 + 12, 45 - 8, 19);
			g.setColor(0x000000);
			g.drawRect(7, 171 + 12, 46 - 8, 20);
			g.drawRect(133, 171 + 12, 46 - 8, 20);

			g.drawString("进化", 13, 175 + 12, Graphics.TOP | Graphics.LEFT);

			if (evolving && confirming)
			{
				g.drawString("取消", 139, 175 + 12, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawString("返回", 139, 175 + 12, Graphics.TOP | Graphics.LEFT);
			}

			// 如果没有进化 就画描述
			if (!evolving)
			{
				g.setColor(0xffffff);
				g.setClip(18, 130, 176 - 36, 20);
				// The text starts at the right edge of the 140 pixel clip and moves left as
				// scrollPos grows; a 30 character description wraps back once scrollPos passes
				// 300.
				g.drawString(descriptions[selectedIndex], 176 - 36 - scrollPos, 130, Graphics.TOP | Graphics.LEFT);

				if (scrollPos > descriptions[selectedIndex].length() * 10)
					scrollPos = 0;
			}
			else
			{ // 如果进化 进化确认 或者进化后的提示
				if (confirming)
				{
					g.setColor(0xFF0000);
					g.drawString("确认要进化到" + labels[selectedIndex / 4][selectedIndex % 4] + "吗?", 10, 142 - 16, Graphics.TOP
							| Graphics.LEFT);
				}
				else
				{
					g.setColor(0x33CC);
					g.drawString("已进化为该部位,进化失败!", 10, 142 - 16, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	// 检查是否能升级进化 返回true表示不能进化
	public boolean cannotEvolve(int item, boolean record)
	{
		// Returns true when the option cannot be bought; without a creature nothing can be bought.
		if (organism == null)
			return true;

		boolean disable = true;

		// The fourth option of every part has the same cost and needs all four kinds of DNA, so it is
		// checked once for all parts.
		if ((item % 4 == 3) && (organism.dna[0] >= 10) && (organism.dna[1] >= 5) && (organism.dna[2] >= 5)
				&& (organism.dna[3] >= 5))
		{
			if (record)
			{ // 如果是第四种
				costs[0] = 10;
				costs[1] = 5;
				costs[2] = 5;
				costs[3] = 5;
			}
			return false; // 直接判断完第四种了
		}

		int costA = 0;
		int costB = 0;

		// Each part pays with DNA kind 0 plus one part-specific kind: head uses kind 1, body kind
		// 2 and tail kind 3. Item 6 is body option 2, needs 10 of kind 0 and 10 of kind 2, and
		// records costs {10,0,10,0}.
		switch (item / 4)
		{
		case 0:
			if (item % 4 == 0 && organism.dna[0] >= 5 && organism.dna[1] >= 5)
			{
				costA = 5;
				costB = 5;
				disable = false;
			}
			else if (item % 4 == 1 && organism.dna[0] >= 10 && organism.dna[1] >= 5)
			{
				costA = 10;
				costB = 5;
				disable = false;
			}
			else if (item % 4 == 2 && organism.dna[0] >= 10 && (organism.dna[1] >= 10))
			{
				costA = 10;
				costB = 10;
				disable = false;
			}

			if (record)
			{
				costs[0] = costA;
				costs[1] = costB;
				costs[2] = 0;
				costs[3] = 0;
			}
			break;
		case 1:
			if (item % 4 == 0 && organism.dna[0] >= 5 && organism.dna[2] >= 5)
			{
				costA = 5;
				costB = 5;
				disable = false;
			}
			else if (item % 4 == 1 && organism.dna[0] >= 10 && (organism.dna[2] >= 5))
			{
				costA = 10;
				costB = 5;
				disable = false;
			}
			else if (item % 4 == 2 && organism.dna[0] >= 10 && (organism.dna[2] >= 10))
			{
				costA = 10;
				costB = 10;
				disable = false;
			}

			if (record)
			{
				costs[0] = costA;
				costs[1] = 0;
				costs[2] = costB;
				costs[3] = 0;
			}
			break;
		case 2:
			if (item % 4 == 0 && organism.dna[0] >= 5 && organism.dna[3] >= 5)
			{
				costA = 5;
				costB = 5;
				disable = false;
			}
			else if (item % 4 == 1 && organism.dna[0] >= 10 && organism.dna[3] >= 5)
			{
				costA = 10;
				costB = 5;
				disable = false;
			}
			else if (item % 4 == 2 && organism.dna[0] >= 10 && organism.dna[3] >= 10)
			{
				costA = 10;
				costB = 10;
				disable = false;
			}

			if (record)
			{
				costs[0] = costA;
				costs[1] = 0;
				costs[2] = 0;
				costs[3] = costB;
			}
			break;
		}
		// A fourth option that failed the shared check matches no branch, so it stays disabled,
		// and with record set its costs become all zero. Item 12 or above matches no case and is
		// disabled without touching costs.
		return disable;
	}

	// 绘制切换屏幕的动画
	public static void paintTransition(Graphics g)
	{ // draw screen fading out or in
		gfx = DirectUtils.getDirectGraphics(g);
		// Frames 0..14 raise the black overlay's alpha from 0x00 to 0xE0 in steps of 0x10, using
		// wrapping int arithmetic: at frame 14, 0xF0000000 minus 0x10000000 gives 0xE0000000.
		if (frameCounter < 15)
		{
			fadeValue = 0xF0000000;
			fadeValue -= (15 - frameCounter) * 0x10000000;
		}
		else if (frameCounter > 16 && frameCounter <= 31)
		{
			// Frames 17..31 lower the alpha again: at frame 17 the value is 0 minus 0x10000000,
			// which wraps to alpha 0xF0, and at frame 31 the alpha is 0x10. Frames 15 and 16 keep
			// the previous value.
			fadeValue = 0x00000000;
			fadeValue -= (frameCounter - 16) * 0x10000000;
		}
		// The counter stops at 31, so later calls keep repainting the last, faintest overlay until
		// frameCounter is reset.
		if (frameCounter < 31)
			frameCounter++;
		fillPixels(fadeValue);
		g.setClip(0, 0, 176, 208);
		gfx.drawPixels(pixelBuffer, true, 0, 176, 0, 0, 176, 208, 0, 8888);
	}

	// 处理按键
	public void handleKey(int keyCode)
	{
		switch (keyCode)
		{
		// The negative codes are device key codes; the others are MIDP game actions.
		case -1:
		case Canvas.UP:
			if (selectedIndex > 0 && !evolving)
			{
				selectedIndex--;

				// In mode 1 the highlight moves up a row; at row 0 it stays put and the visible
				// window scrolls up instead.
				if (mode == 1)
				{
					if (scrollOffset > 0)
						scrollOffset--;
					scrollPos = 0;
				}

			}
			break;
		case -6:
		case -5:
		case Canvas.FIRE:
			if (mode == 0)
			{
				// Dispatch compares the exact label text, including its inner spaces, so these
				// strings must match what setItems received.
				if (getSelectedItem().equals(" 继   续"))
				{
					visible = false;
				}
				else if (getSelectedItem().equals("主 菜 单"))
				{
					DnaMIDlet.instance.showMainMenu(2);
				}
				else if (getSelectedItem().equals(" 存   档"))
				{
					DnaMIDlet.instance.saveGame(DnaMIDlet.instance.gameWorld.actors[0]);
					this.visible = false;
				}
				else if (getSelectedItem().equals(" 帮   助"))
				{
					DnaMIDlet.instance.showHelp(DnaMIDlet.instance.gameWorld);
				}
				else if (getSelectedItem().equals(" 退   出"))
				{
					DnaMIDlet.exitApp();
				}
			}
			else if (mode == 1)
			{
				if (evolving)
				{ // 当进化为真的时候输出选项如果同意则进化 不同意则退出
					// Only an option different from the part's current slot is applied; choosing
					// the current one leads to the else branch.
					if (Creature.slotIndexes[selectedIndex / 4] != selectedIndex % 4)
					{ // 如果可以进化

						mode = 0;
						evolving = false;
						confirming = false;
						this.visible = false;

						// 进化的花费剪掉
						for (int j = 0; j < 4; j++)
						{
							// Costs are subtracted in order. If a DNA count goes negative, every
							// count up to and including j gets its cost back and the loop stops.
							// With counts {12,3} and costs {10,5}, count 0 drops to 2, count 1
							// drops to -2, and both are restored to {12,3}.
							DnaMIDlet.instance.gameWorld.actors[0].dna[j] -= costs[j];
							if (DnaMIDlet.instance.gameWorld.actors[0].dna[j] < 0)
							{
								for (int k = 0; k <= j; k++)
								{ // 不够的话把已扣的花费加回
									DnaMIDlet.instance.gameWorld.actors[0].dna[k] += costs[k];
								}
								break;
							}
						}

						// 重新设置进化级
						for (int i = 0; i < 3; i++)
							DnaMIDlet.instance.gameWorld.actors[0].savedSlots[i] = Creature.slotIndexes[i];
						// Copies all three current slots, then overwrites the chosen part with the
						// new option.
						DnaMIDlet.instance.gameWorld.actors[0].savedSlots[selectedIndex / 4] = selectedIndex % 4;

						// 增强进化的能力
						switch (selectedIndex / 4)
						{ // 重新计算影响的属性
						case 0:
							// Stat tables are indexed by option plus one, so option 0 reads entry
							// 1.
							Creature.baseDamage[0] = Creature.headDamage[selectedIndex % 4 + 1];
							Creature.damageRange[0] = Creature.headDamageRange[selectedIndex % 4 + 1];
							break;
						case 1:
							Creature.maxHealth[0] = Creature.bodyMaxHealth[selectedIndex % 4 + 1];
							break;
						case 2:
							Creature.speeds[0] = Creature.tailSpeeds[selectedIndex % 4 + 1];
							break;
						}

						selectedIndex = 0;
						scrollOffset = 0;
						DnaMIDlet.instance.gameWorld.actors[0].shaking = true;

						itemCount = this.items.size();
					}
					else
					{ // 进化过了 不能再进化了
						// For an option already owned, the first FIRE clears confirming, which
						// switches the message to the already-evolved notice; the next FIRE clears
						// evolving and returns to the list.
						if (!confirming)
							evolving = false;
						else
							confirming = false;
					}
				}
				else
				{
					// Passing true records this option's price into costs, which the confirming
					// FIRE later charges.
					if (!cannotEvolve(selectedIndex, true))
					{ // 可以进化 就提示确认
						evolving = true;
						confirming = true;
					}
				}
				scrollPos = 0;
			}
			break;
		case -7:
			if (this.mode == 1)
			{
				// While a confirmation is shown, this key only clears evolving and returns to the
				// option list. Otherwise it closes the screen and restores menu state, including
				// itemCount from the menu items.
				if (evolving && confirming)
				{
					this.evolving = false;
				}
				else
				{
					this.visible = false;
					confirming = false;
					mode = 0;
					selectedIndex = 0;
					scrollOffset = 0;
					evolving = false;
					itemCount = items.size();
				}
			}
			else
			{
				this.visible = false;
			}
			break;
		case -2:
		case Canvas.DOWN:
			if (this.mode == 1)
			{
				synchronized (lock)
				{
					// Holds the lock shared with paintEvolve, so the index and window row change
					// together and never in the middle of that paint.
					if (selectedIndex < itemCount - 1 && !evolving)
					{
						selectedIndex++;

						if (mode == 1)
						{
							// The highlight moves down until the last visible row; after that the
							// window scrolls instead.
							if (scrollOffset < 3)
							{
								scrollOffset++;
							}
							scrollPos = 0;
						}
					}
				}
			}
			else
			{
				if (selectedIndex < itemCount - 1 && !evolving)
				{
					selectedIndex++;
					if (this.mode == 1)
						if (scrollOffset < 3)
						{ // 如果在进化模式
							scrollOffset++;
						}
				}
			}

			break;
		}
	}

	/**
	 * Drops the menu, texts and font and asks for garbage collection; painting and key handling
	 * read these fields, so call it only once the screen is no longer used.
	 */
	public void release()
	{
		this.items = null;
		descriptions = null;
		labels = null;
		font = null;
		System.gc();
	}

	public String getSelectedItem()
	{
		// Returns the menu label at selectedIndex; an index outside the list makes Vector throw
		// ArrayIndexOutOfBoundsException.
		return items.elementAt(selectedIndex).toString();
	}

}
