/*
 * Runs one stage of a tile-based game: it loads tiles, object definitions, sprite frames and a map
 * from packed resource files, spawns and moves pooled actors, and draws a scrolling view with a
 * status overlay. startLevel sets STATE_STARTING, and tick loads the level and places the hero on
 * its second call. From then on, each tick spawns bonuses and enemies, updates and compacts
 * actors, moves the camera and checks whether the stage is over. The actor list activeActors and
 * its count actorCount are shared by movement, collision, sorting and drawing. Definitions and
 * frame images are cached in arrays indexed by id until unloadLevel clears them.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Attributes;
import unnamed.ChargeEffect;
import unnamed.CooldownBar;
import unnamed.FrameSet;
import unnamed.FrameSetList;
import unnamed.GridLayout;
import unnamed.KeyState;
import unnamed.LcgRandom;
import unnamed.PlayerActor;
import unnamed.PointerState;
import unnamed.Rect;
import unnamed.Sprite;
import unnamed.TimedSprite;

public final class GameLevel
{	
	/**
	 * Object definition ids, used directly as indexes into objectDefs; every id listed in
	 * objectIds is preloaded by loadLevel.
	 */
	private static final int	HERO_PROJECTILE		= 3,
								SPAWNER_PROJECTILE	= 4,
								SPAWNER_HORIZONTAL	= 5,
								SPAWNER_VERTICAL	= 6,
								SPAWNER_DOUBLE		= 7,
								SNACK				= 8,
								BOMB				= 9;

	/**
	 * Size of the frame image cache; every frame id in the sprite data must be below 99 or
	 * frameWanted and frameImages are indexed out of range.
	 */
	private static final int	VISUAL_OBJECTS		= 99;

	/**
	 * Bounds both object definition ids and sprite set types; an id of 18 or more cannot be stored
	 * in objectDefs or spriteSets.
	 */
	private static final int	ACTOR_OBJECTS		= 18;

	/**
	 * STATE_LOADING is only drawn, and tick does nothing in it; STATE_PAUSE keeps drawing the
	 * stage but stops updates and input.
	 */
	private static final int	STATE_LOADING		= 0,
								STATE_STARTING		= 1,
								STATE_PLAYING		= 2,
								STATE_PAUSE			= 3;

	/**
	 * Tile edge in pixels; MAX_PROJECTILES also caps how many spawned enemies can be alive at
	 * once, since each uses one CooldownBar slot.
	 */
	private static final int	PIXEL_PER_CELL		= 44,
								MAX_PROJECTILES		= 5,
								MAX_MISSILES		= 30,
								MAX_ITEMS			= 20,
								MAX_POOL			= 10,
								MAX_ACTORS			= 50;

	/**
	 * The map is 15 by 11 cells, so 44 * 15 = 660 by 44 * 11 = 484 pixels.
	 */
	private static final int	MAP_WIDTH			= PIXEL_PER_CELL * 15,
								MAP_HEIGHT			= PIXEL_PER_CELL * 11;

	/**
	 * One group is picked at random at each stage start and shown from the third line of the
	 * loading text onward.
	 */
	private static final String[][] hintLines	=
	{
		{ "Pick up acorns.", "They will increase", "your speed" },
		{ "Bombs will only", "harm your enemies" },
		{ "Anvil strike deals", "damage and stuns", "nearby enemies" }
	};

	// arrays for screen shaking
	private static final int[]	xOffsets		= { 0, -2, -2, 2, 2 },
								yOffsets		= { 1, 2, -2, -2, 2 };

	/**
	 * Definitions loaded for every level before the map's own spawn and item definitions.
	 */
	private static final int[]	objectIds		=
	{
		HERO_PROJECTILE, SPAWNER_PROJECTILE, SPAWNER_HORIZONTAL, SPAWNER_VERTICAL, SPAWNER_DOUBLE, SNACK, BOMB
	};

	// level state control
	private int					state;

	// level display engine
	private Image[]				tiles;
	/**
	 * Filled lazily by loadObjectDef; an entry stays null until its record has been read
	 * successfully.
	 */
	private final Attributes[]	objectDefs;
	/**
	 * Indexed by the type field of a definition, which activateActor uses to pick the animation
	 * set.
	 */
	private final FrameSetList[] spriteSets;
	/**
	 * Cache of decoded frame images by frame id; an image is read only while its slot is null.
	 */
	private final Image[]		frameImages;
	/**
	 * Scratch flags rebuilt by each loadFrameImages call to mark the frames that call needs.
	 */
	private final boolean[]		frameWanted;
	/**
	 * World bounds in cells, used to clamp the viewport and moving rectangles and to give tile
	 * pixel positions.
	 */
	private final GridLayout	grid;
	/**
	 * One tile index per cell in row-major order, so cell (column 3, row 2) is at 2 * 15 + 3 = 33.
	 */
	private final byte[]		tileMap;
	/**
	 * Camera rectangle in world pixels; its size is the screen size capped to the map size.
	 */
	private final Rect			viewport;

	// level spawn data
	private int[]				spawnOrder;
	/**
	 * Count of spawnOrder entries already spawned; the enemy counter and the stage-clear test both
	 * read it.
	 */
	private int					spawnIndex;

	// level hero data
	private int					heroId;
	/**
	 * Start position read from the map, reused whenever resetLevel places the hero again.
	 */
	private int					heroX;
	private int					heroY;
	/**
	 * Created once and reused across levels by loading it with the hero definition each time.
	 */
	private final PlayerActor	hero;

	// level id
	private int					level;

	// level actor pools
	private final CooldownBar[]		projectiles;
	/**
	 * Fixed pools; a slot is free while its isLoaded() is false, and finding none skips or drops
	 * the request.
	 */
	private final ChargeEffect[]	missiles;
	private final TimedSprite[]		items;
	private final TimedSprite[]		bonusItems;
	/**
	 * Sprites for explicit map items; acquireActor hands out the first unloaded one.
	 */
	private final Sprite[]			actorPool;
	/**
	 * Draw and update list; only the first actorCount entries are in use, and compaction nulls the
	 * rest.
	 */
	private final Sprite[]			activeActors;
	/**
	 * Visibility flags aligned by index with activeActors, valid only right after sortActors.
	 */
	private final boolean[]			actorVisible;
	private int						actorCount;
	/**
	 * Increased before each load, so actor ids start at 1 and keep growing for the life of this
	 * object.
	 */
	private int						nextActorId;

	// parent display
	private GameCanvas			controller;

	// parent random
	private final LcgRandom		random;

	// area
	private final Rect			cursorRect, scratchRect;

	// interface
	private final Image			healthBarImage;
	private final Image			pointerImage;
	private final Image			loadingBarImage;
	private final Image			enemyCountImage;
	private final Image[]		abilityIcons;
	/**
	 * Percentage from 0 to 100 drawn as the loading bar fill.
	 */
	private int					loadProgress;

	/**
	 * Loading screen text: stage title at index 0, index 1 left null, hint lines from index 2.
	 */
	private String[]			messageLines;
	/**
	 * Set by startLevel so that the first STATE_STARTING tick does nothing but clear it.
	 */
	private boolean				skipFirstTick;

	/**
	 * Enemy counter text rebuilt each playing tick and drawn by paint.
	 */
	private String				collectedText;

	// quake state
	private int					shakeStep;

	/**
	 * Holds the context only while paint runs and is reset to null at its end.
	 */
	private Graphics			graphics;

	/**
	 * Builds every pool, cache and interface image once; level data is read later, when tick
	 * handles STATE_STARTING.
	 */
	public GameLevel(GameCanvas controller)
	{
		this.controller = controller;

		// set up display engine
		this.random = new LcgRandom(71);
		// For example, on a 240 by 320 screen the viewport is min(660, 240) by min(320, 484), that
		// is 240 by 320.
		this.viewport = new Rect(Math.min(MAP_WIDTH, controller.getScreenWidth()), Math.min(controller.getScreenHeight(), MAP_HEIGHT));
		this.frameImages = new Image[VISUAL_OBJECTS];
		this.frameWanted = new boolean[VISUAL_OBJECTS];
		this.objectDefs = new Attributes[ACTOR_OBJECTS];
		this.spriteSets = new FrameSetList[ACTOR_OBJECTS];

		this.hero = new PlayerActor(this);

		// set up sprite engine
		this.activeActors = new Sprite[MAX_ACTORS];
		this.actorVisible = new boolean[MAX_ACTORS];
		this.projectiles = new CooldownBar[MAX_PROJECTILES];
		this.missiles = new ChargeEffect[MAX_MISSILES];
		this.items = new TimedSprite[MAX_ITEMS];
		this.bonusItems = new TimedSprite[3];
		this.actorPool = new Sprite[MAX_POOL];

		// set up area
		this.cursorRect = new Rect();
		this.scratchRect = new Rect();

		// load map
		this.grid = new GridLayout(MAP_WIDTH / PIXEL_PER_CELL, MAP_HEIGHT / PIXEL_PER_CELL, PIXEL_PER_CELL, PIXEL_PER_CELL);
		// 15 * 11 = 165 bytes; loadLevel reads exactly this many bytes from the front of the map
		// record.
		this.tileMap = new byte[(MAP_WIDTH / PIXEL_PER_CELL) * (MAP_HEIGHT / PIXEL_PER_CELL)];

		// loadImage returns null when the resource cannot be read, so these fields may hold null.
		this.healthBarImage = loadImage("hpbar");
		this.pointerImage = loadImage("ptr");
		this.loadingBarImage = loadImage("pb");
		this.enemyCountImage = loadImage("eni");
		this.abilityIcons = new Image[2];
		abilityIcons[0] = loadImage("anico");
		abilityIcons[1] = loadImage("bico");

		// no screen shake
		shakeStep = 0;

		initPools();
	}

	// quickly loads specified image file
	private static Image loadImage(String fileName)
	{
		try
		{
			// Every resource lives under /res/ with no file extension.
			return Image.createImage("/res/" + fileName);
		}
		catch (IOException e) { return null; }
	}

	/**
	 * The actual load happens on the second tick after this call, because the first one only
	 * clears skipFirstTick.
	 */
	public final void startLevel(int level)
	{
		this.level = level;
		this.state = STATE_STARTING;
		this.skipFirstTick = true;

		// The level state is set before this check, so if AniMidlet.IASDKDisplayAd() returns false
		// the controller is asked to exit with the stage already pending.
		if (!AniMidlet.IASDKDisplayAd())
		{ controller.requestExit(); }
	}

	/**
	 * Actors draw from the same LcgRandom sequence that spawning and placement use.
	 */
	public final int nextRandom()
	{
		return random.next();
	}

	public final void resume()
	{
		// Input and updates only run in STATE_PLAYING, so this ends a pause.
		state = STATE_PLAYING;
	}

	// initialize pooled objects
	private void initPools()
	{
		// projectiles
		for (int i = 0; i < MAX_PROJECTILES; i++)
		{ projectiles[i] = new CooldownBar(this); }

		// items
		for (int i = 0; i < MAX_ITEMS; i++)
		{ items[i] = new TimedSprite(this); }

		// bonus items
		for (int i = 0; i < 3; i++)
		{ bonusItems[i] = new TimedSprite(this); }

		// missiles
		for (int i = 0; i < MAX_MISSILES; i++)
		{ missiles[i] = new ChargeEffect(this); }

		// actor sprites
		for (int i = 0; i < MAX_POOL; i++)
		{ actorPool[i] = new Sprite(this); }

		// Pools start empty; activeActors is filled only through placeActor.
		actorCount = 0;
		nextActorId = 0;
	}

	private Sprite acquireActor()
	{
		// Returns the first pool sprite that is not loaded, or null once all MAX_POOL sprites are
		// in use.
		for (int i = 0; i < MAX_POOL; i++)
		{
			if (!actorPool[i].isLoaded())
			{ return actorPool[i]; }
		}

		return null;
	}

	public final void shake()
	{
		// tick applies one offset per frame from index 4 down to 1, so the first shaken frame
		// moves the camera by (2, 2).
		shakeStep = 4;
	}

	/**
	 * /res/op holds an int record count, then for each record an int size and a body of a short
	 * type, a byte argument count and that many short arguments. Only the record at position
	 * objDefID is parsed. An IOException is swallowed and leaves the entry null.
	 */
	private void loadObjectDef(int objDefID)
	{
		try
		{
			// open file
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/op"));
			int opId = objDefID, count = dis.readInt(), opSize;

			// get object
			for (int i = 0; i < count; i++)
			{
				opSize = dis.readInt();

				// An id that is already loaded takes the skip branch, so the remaining records are
				// stepped over without effect.
				if (opId == i && objectDefs[i] == null)
				{
					int							type = dis.readShort();
					// The sprite set is read from its own stream, so this call does not move the
					// position in dis.
					loadSpriteSet(type);
					int							argc = dis.readByte();
					int[]						argv = new int[argc];
					for (int j = 0; j < argc; j++)
					{
						argv[j] = dis.readShort();
					}

					objectDefs[i] = new Attributes(type, argv);
					break;
				}
				else
				{ dis.skipBytes(opSize); }
			}

			dis.close();
		}
		catch (IOException e)
		{ }
	}

	// loads multiple object definitions for later use
	private void loadObjectDefs(final int[] ids)
	{
		for (int i = 0; i < ids.length; i++)
		{ loadObjectDef(ids[i]); }
	}

	/**
	 * Repaints right away so that the loading bar advances during the blocking load.
	 */
	private void setLoadProgress(int p)
	{
		loadProgress = p;
		controller.refresh();
	}

	/**
	 * Map records are laid out as 165 tile bytes, a byte hero definition id, short hero x and y, a
	 * short spawn count, a byte-counted list of byte spawn ids, then a byte-counted list of items
	 * (byte id, short x, short y).
	 */
	private void loadLevel(int levelId) throws IOException
	{
		setLoadProgress(0);
		// A failed tile load is swallowed and leaves tiles as it was.
		try
		{ tiles = AniMidlet.SliceTiles("/res/t", PIXEL_PER_CELL, PIXEL_PER_CELL); }
		catch (IOException e)
		{ }

		setLoadProgress(10);

		// load object definitions
		loadObjectDefs(objectIds);
		setLoadProgress(25);

		// open file
		DataInputStream dis = null;
		byte[] mapData = null;

		// get map data raw
		dis = new DataInputStream(this.getClass().getResourceAsStream("/res/mp"));

		// /res/mp uses the same layout of count, then size and body for each record; records
		// before levelId are skipped by size.
		int count = dis.readInt(), mapSize;
		for (int i = 0; i < count; i++)
		{
			mapSize = dis.readInt();
			if (i == levelId)
			{
				mapData = new byte[mapSize];
				dis.readFully(mapData);
				break;
			}
			else
			{ dis.skipBytes(mapSize); }
		}

		dis.close();

		// parse data
		dis = new DataInputStream(new ByteArrayInputStream(mapData));
		// The first 165 bytes are the tile indexes.
		dis.readFully(tileMap);

		// read hero object definition id
		this.heroId = dis.readByte();
		// The hero definition is loaded here but only applied by initHero after loading ends.
		loadObjectDef(heroId);

		// read hero position
		this.heroX = dis.readShort();
		this.heroY = dis.readShort();

		// read spawn data
		int spawnCount = dis.readShort();
		// The list length is a single byte, and each entry is a definition id drawn from when
		// building the spawn order.
		int[] spawnDefs = new int[dis.readByte()];
		for (int i = 0; i < spawnDefs.length; i++)
		{ spawnDefs[i] = dis.readByte(); }

		setLoadProgress(45);

		// generate spawn order
		buildSpawnOrder(spawnDefs, spawnCount);
		setLoadProgress(75);

		Sprite actor;

		// explicit items
		int itemCount = dis.readByte();
		// Each explicit item takes one sprite from actorPool, so a map can place at most MAX_POOL
		// of them.
		for (int i = 0; i < itemCount; i++)
		{
			int							objId = dis.readByte();
			int							x = dis.readShort();
			int							y = dis.readShort();

			loadObjectDef(objId);
			actor = acquireActor();
			activateActor(actor, objectDefs[objId]);
			placeActor(actor, x, y);
		}

		setLoadProgress(95);
		dis.close();

		// reset status
		messageLines = null;
		level = levelId;
		// Progress is saved as soon as the stage data has loaded.
		controller.saveProgress(levelId);
	}

	/**
	 * Loads the hero from its definition and appends it at the start position, then starts play.
	 */
	private void initHero()
	{
		Attributes ast = objectDefs[heroId];
		activateActor(hero, ast);
		placeActor(hero, heroX, heroY);
		state = STATE_PLAYING;
	}

	/**
	 * Resets every actor whose health is not 0, keeps the health-0 actors (which placement and
	 * movement treat as solid), restarts the spawn sequence and appends the hero again.
	 */
	public final void resetLevel()
	{
		// deactivate dynamic characters
		for (int i = 0; i < actorCount; i++)
		{
			if (activeActors[i].getHealth() != 0)
			{ activeActors[i].reset(); }
		}

		// Removes the actors just reset so that only the kept ones remain before the hero is
		// added.
		compactActors();
		spawnIndex = 0;
		initHero();
	}

	/**
	 * Drops all cached level data so that the next load reads everything again; with endLevel, it
	 * advances to the next stage or shows the victory text.
	 */
	public final void unloadLevel(boolean endLevel)
	{
		tiles = null;
		heroId = 0;
		heroX = 0;
		heroY = 0;
		spawnIndex = 0;
		spawnOrder = null;

		// unload frame data
		for (int i = 0; i < VISUAL_OBJECTS; i++)
		{
			frameImages[i] = null;
			frameWanted[i] = false;
		}

		// unload sprite sets and object definitions
		for (int i = 0; i < ACTOR_OBJECTS; i++)
		{
			spriteSets[i] = null;
			objectDefs[i] = null;
		}

		for (int i = 0; i < actorCount; i++)
		{
			if (activeActors[i].isLoaded())
			{ activeActors[i].reset(); }

			activeActors[i] = null;
			actorVisible[i] = false;
		}

		actorCount = 0;

		if (endLevel)
		{
			// Levels are numbered from 0, so level 8 starts level 9, and finishing level 9 shows
			// the victory text.
			if (level < 9)
			{ startLevel(level + 1); }
			else
			{ controller.showVictoryText(); }
		}

		System.gc();
	}

	/**
	 * On overlap with the hero, the projectile collides; otherwise its velocity is the gap between
	 * top-left corners. For example, a projectile at (100, 50) and the hero at (40, 80) give (-60,
	 * 30).
	 */
	public final void steerProjectile(CooldownBar p)
	{
		p.fillBounds(cursorRect);
		hero.fillBounds(scratchRect);

		if (cursorRect.intersectsRect(scratchRect))
		{ p.onCollide(hero); }
		else
		{ p.setVelocity(scratchRect.getX() - cursorRect.getX(), scratchRect.getY() - cursorRect.getY()); }
	}

	// create a random order of enemy spawns for the level
	private void buildSpawnOrder(final int[] enabledIds, int spawnCount)
	{
		// Each entry is an enabled id chosen by next() % length; with ids {3, 4} and draws 7, 4,
		// 9, the order is 4, 3, 4.
		this.spawnOrder = new int[spawnCount];

		for (int i = 0; i < spawnCount; i++)
		{ spawnOrder[i] = enabledIds[random.next() % enabledIds.length]; }

		// Loads the definition of every enabled id so that spawning can read objectDefs directly.
		loadObjectDefs(enabledIds);
		spawnIndex = 0;
	}

	/**
	 * Exchange sort by ascending Y, so actors lower on the map are drawn later and appear in
	 * front; with at most 50 actors, the quadratic cost stays small.
	 */
	private void sortActors()
	{
		// depth sort
		int y1, y2;
		Sprite placeholder;

		for (int i = 0; i < actorCount; i++)
		{
			for (int j = i; j < actorCount; j++)
			{
				y1 = activeActors[i].getY();
				y2 = activeActors[j].getY();

				if (y1 > y2)
				{
					placeholder = activeActors[i];
					activeActors[i] = activeActors[j];
					activeActors[j] = placeholder;
				}
			}
		}

		for (int i = 0; i < actorCount; i++)
		{
			activeActors[i].fillAnimBounds(scratchRect);
			// An actor counts as visible if its animation bounds, which can be larger than its
			// collision bounds, touch the viewport.
			actorVisible[i] = scratchRect.intersectsRect(viewport);
		}
	}

	private void activateActor(Sprite actor, final Attributes ast)
	{
		// Each load gets a new id and the sprite set for the definition's type.
		actor.load(++nextActorId, ast, spriteSets[ast.type]);
	}

	private void placeActor(Sprite actor, int x, int y)
	{
		// initialize actor
		actor.setPosition(x, y);
		// Appends without a bounds check, so no more than MAX_ACTORS (50) actors may be placed at
		// once.
		activeActors[actorCount] = actor;
		actorCount++;
	}

	// pool management methods
	public final void fireMissile(int missileId, int x, int y, int vx, int vy)
	{
		// get first available slot
		ChargeEffect p = null;

		// Takes the first free missile slot; with all 30 loaded, the request is only logged and
		// dropped.
		for (int i = 0; i < MAX_MISSILES; i++)
		{
			if (!missiles[i].isLoaded())
			{
				p = missiles[i];
				break;
			}
		}

		// launch missile
		if (p != null)
		{
			activateActor(p, objectDefs[missileId]);
			p.setVelocity(vx, vy);
			placeActor(p, x, y);
		}
		else
		{ System.err.println("[WARNING]: No missles available"); }
	}

	public final void dropItem(int anchorId, int x, int y)
	{
		// get first available slot
		TimedSprite item = null;

		// Takes the first free item slot and always loads definition 5, whatever anchorId is.
		for (int i = 0; i < MAX_ITEMS; i++)
		{
			if (!items[i].isLoaded())
			{
				item = items[i];
				break;
			}
		}

		// create bonus
		if (item != null)
		{
			activateActor(item, objectDefs[5]);
			placeActor(item, x, y);
		}
		else
		{ System.err.println("[WARNING]: No items available"); }
	}

	/**
	 * Moves the first actor whose type equals actorId, tests its moved bounds against the map
	 * border and the other actors, and returns a contact code. The code is 0 for no contact, 5 for
	 * the border, 1 or 3 when blocked moving right or left, and 2 or 4 when blocked moving down or
	 * up.
	 */
	public final int moveActor(int actorId, int vx, int vy)
	{
		// get actor data
		int elasticity = 0;
		Sprite target = null;

		for (int i = 0; i < actorCount; i++)
		{
			if (activeActors[i].getType() == actorId)
			{
				target = activeActors[i];
				break;
			}
		}

		if (target == null)
		{
			System.err.println("[WARNING]: Object doesn't exist " + actorId);
			return 0;
		}

		// The move is worked out on cursorRect; the target's position changes only once at the
		// end.
		target.fillBounds(cursorRect);

		// check movement
		cursorRect.move(vx, vy);

		// hitting the map border
		if (cursorRect.clampTo(grid, false))
		{
			// vx and vy are replaced by the step actually allowed, so the later solid tests undo
			// the clamped step and not the requested one.
			elasticity = 5;
			vx = cursorRect.getX() - target.getX();
			vy = cursorRect.getY() - target.getY();
		}

		for (int i = 0; i < actorCount; i++)
		{
			Sprite actor = activeActors[i];

			// Actors sharing the mover's type are never tested against it.
			if (!actor.isLoaded() || actor.getType() == actorId)
			{ continue; }

			actor.fillBounds(scratchRect);

			Rect overlap = cursorRect.intersection(scratchRect);

			if (overlap != null)
			{
				// if solid, recolocate
				if (actor.getHealth() == 0)
				{
					// Finds which axis caused the overlap by undoing one axis at a time. For
					// example, with vx = 5, vy = 0 and an overlap 3 wide, undoing x clears the
					// overlap, so vx becomes 2 and the code becomes 1, leaving the mover against
					// the blocker.
					int w, h;
					boolean xCollided = false, yCollided = false;

					w = overlap.getWidth();
					h = overlap.getHeight();

					// check x movement
					cursorRect.move(-vx, 0);
					if (vx != 0)
					{ xCollided = !cursorRect.intersectsRect(scratchRect); }

					// check y movement
					cursorRect.move(vx, -vy);
					if (vy != 0)
					{ yCollided = !cursorRect.intersectsRect(scratchRect); }

					// reset position
					cursorRect.move(-vx, 0);

					// if x movement caused collision
					if (xCollided)
					{
						if (vx < 0)
						{
							vx += w;
							elasticity = 3;
						}
						else
						{
							vx -= w;
							elasticity = 1;
						}
					}

					// if y movement caused collision
					if (yCollided)
					{
						if (vy < 0)
						{
							vy += h;
							// If both axes collided, the vertical code wins only when the overlap
							// is taller than it is wide; otherwise the horizontal code stays.
							elasticity = h > w ? 4 : (xCollided ? elasticity : 4);
						}
						else
						{
							vy -= h;
							elasticity = h > w ? 2 : (xCollided ? elasticity : 2);
						}
					}

					// recalculate position
					cursorRect.move(vx, vy);
				}
				else
				{ target.onCollide(actor); }
			}
		}

		// move actor
		target.setPosition(cursorRect.getX(), cursorRect.getY());
		// With several contacts, the code from the last one handled is returned.
		return elasticity;
	}

	public final void deactivateActorsById(int actorId)
	{
		for (int i = 0; i < actorCount; i++)
		{
			// Matching actors are only reset here and stay in the list until the next compaction.
			if (activeActors[i].getType() == actorId)
			{ activeActors[i].reset(); }
		}
	}

	// remove removed actors
	private void compactActors()
	{
		// Stable in-place compaction: [A, x, B, C] with x unloaded becomes [A, B, C, null] with a
		// count of 3.
		int p = 0;
		for (int i = 0; i < actorCount; i++)
		{
			if (activeActors[i].isLoaded())
			{
				if (p != i)
				{ activeActors[p] = activeActors[i]; }

				p++;
			}
		}

		for (int i = p; i < actorCount; i++)
		{ activeActors[i] = null; }

		actorCount = p;
	}

	public final void hitActorsInRect(int x, int y, int width, int height, int dmg, boolean simple)
	{
		CooldownBar actor;
		for (int i = 0; i < actorCount; i++)
		{
			// Only loaded actors with health 4 are hit, and each is cast to CooldownBar, so any
			// actor with health 4 must be a CooldownBar.
			if (!activeActors[i].isLoaded() || activeActors[i].getHealth() != 4)
			{ continue; }

			activeActors[i].fillBounds(scratchRect);

			// Actors whose isFinished() is true are passed over; each hit actor takes the damage
			// and then has start() called on it.
			if (scratchRect.intersects(x, y, width, height) && !(actor = (CooldownBar) activeActors[i]).isFinished())
			{
				actor.takeDamage(dmg);
				actor.start();
			}
		}
	}

	public final void onKeyEvent(KeyState keys)
	{
		if (state != STATE_PLAYING)
		{ return; }

		// The key is consumed before the idle check, so a press while the hero is not idle is
		// lost.
		int key = keys.consumePressed();

		if (!hero.isIdle())
		{ return; }

		// Key 64 triggers the hero's action and 256 pauses. Any other key steers by the held bits:
		// 8 left, 2 right, 1 up, 4 down, with left winning over right and up over down.
		switch (key)
		{
			case 64:
			{
				hero.think();
				return;
			}

			default:
			{
				int vx, vy;

				vx = keys.isHeld(8) ? -1 : (keys.isHeld(2) ? 1 : 0);
				vy = keys.isHeld(1) ? -1 : (keys.isHeld(4) ? 1 : 0);

				hero.setVelocity(vx, vy);
				break;
			}

			case 256:
			{
				state = STATE_PAUSE;
				controller.showOptions();
				return;
			}
		}
	}

	public final void onPointerEvent(PointerState pointerState)
	{
		if (state != STATE_PLAYING)
		{ return; }

		// Action 2 is a tap; every other action steers while the pointer is held down.
		int action = pointerState.consumeAction();

		if (!hero.isIdle())
		{ return; }

		int px = pointerState.getX(), py = pointerState.getY();

		switch (action)
		{
			default:
			{
				if (pointerState.isPressed())
				{
					// pointing at the hero stops it
					hero.fillBounds(cursorRect);
					// Hero bounds are moved to screen space so that they can be compared with
					// pointer coordinates.
					cursorRect.move(-viewport.getX(), -viewport.getY());

					if (cursorRect.contains(px, py))
					{ hero.setVelocity(0, 0); }
					else
					{
						// distance to click point
						int dx, dy;
						dx = px - cursorRect.getX();
						dy = py - cursorRect.getY();

						// closest movement
						int ndx, ndy;
						int dxf, dyf;

						ndx = Math.abs(dx);
						ndy = Math.abs(dy);

						dxf = 0;
						dyf = 0;

						// The dominant axis always moves, and the other moves too when the ratio
						// is below 2. dx = 30, dy = 20 gives 30 / 20 = 1, so the move is diagonal;
						// dx = 50, dy = 20 gives 2, so it is horizontal only.
						if (ndx > ndy)
						{
							dxf = 1;

							int offsetPoint = ((ndy > 0) ? (ndx / ndy) : 2);
							if (offsetPoint < 2)
							{ dyf = 1; }
						}
						else
						{
							dyf = 1;

							int offsetPoint = ((ndx > 0) ? (ndy / ndx) : 2);
							if (offsetPoint < 2)
							{ dxf = 1; }
						}

						ndx = (dxf * ((dx < 0) ? -1 : 1));
						ndy = (dyf * ((dy < 0) ? -1 : 1));

						hero.setVelocity(ndx, ndy);
					}
				}
				break;
			}

			// A tap not dragged in the 40-pixel bottom-right corner opens the options, a tap on
			// the hero triggers its action, and any other tap stops the hero.
			case 2:
			{
				// tap in the bottom right corner opens the options
				if (!pointerState.isDragged() && px > (controller.getScreenWidth() - 40) && py > (controller.getScreenHeight() - 40))
				{
					state = STATE_PAUSE;
					controller.showOptions();
					return;
				}

				// tap on the hero triggers its action
				hero.fillBounds(cursorRect);
				cursorRect.move(-viewport.getX(), -viewport.getY());

				if (cursorRect.contains(px, py))
				{
					hero.think();
					return;
				}

				// otherwise stop
				hero.setVelocity(0, 0);
			}
		}
	}

	public final void tick(long timeNow)
	{
		switch (state)
		{
			case STATE_STARTING:
			{
				// The first tick after startLevel only clears the flag and does not load yet.
				if (skipFirstTick)
				{
					skipFirstTick = false;
					break;
				}

				// STATE_LOADING is set before the blocking load, so the repaints from
				// setLoadProgress draw the loading screen.
				state = STATE_LOADING;

				String[] hint = hintLines[random.next() % 3];
				messageLines = new String[2 + hint.length];
				messageLines[0] = "STAGE " + (level + 1);
				System.arraycopy(hint, 0, messageLines, 2, hint.length);

				// A failed load is swallowed, and initHero still runs.
				try
				{ loadLevel(level); }
				catch (IOException e)
				{ }

				initHero();
				break;
			}

			// main game
			case STATE_PLAYING:
			{
				// -----------------
				// SPAWNER UPDATE
				// -----------------

				CooldownBar s;
				TimedSprite b;
				Attributes o;

				// spawn bonus
				b = null;
				// Only the first three item slots are checked; if none of them is free, no bonus
				// spawns this tick.
				for (int i = 0; i < 3; i++)
				{
					if (!items[i].isLoaded())
					{
						b = items[i];
						break;
					}
				}

				if (b != null)
				{
					int id = 0;

					// next() % 6 gives SNACK on 1, BOMB on 3, SPAWNER_DOUBLE on 5 and
					// SPAWNER_VERTICAL on 0, 2 or 4.
					switch (random.next() % 6)
					{
						case 1:
						{ id = SNACK; break; }

						case 3:
						{ id = BOMB; break; }

						case 5:
						{ id = SPAWNER_DOUBLE; break; }

						default:
						{ id = SPAWNER_VERTICAL; break; }
					}

					// The definition is loaded before the position is chosen so that fillBounds
					// reports the actor's real size.
					activateActor(b, objectDefs[id]);
					b.fillBounds(cursorRect);
					randomizePosition(cursorRect);
					placeActor(b, cursorRect.getX(), cursorRect.getY());
				}

				// spawn projectiles
				if (spawnIndex < spawnOrder.length)
				{
					// At most one enemy spawns per tick, and only while a CooldownBar slot is
					// free.
					s = null;
					for (int i = 0; i < MAX_PROJECTILES; i++)
					{
						if (!projectiles[i].isLoaded())
						{
							s = projectiles[i];
							break;
						}
					}

					if (s != null)
					{
						o = objectDefs[spawnOrder[spawnIndex]];
						spawnIndex++;

						activateActor(s, o);
						s.fillBounds(cursorRect);
						randomizePosition(cursorRect);
						// Speed rises every four levels: levels 0 to 3 add 0, 4 to 7 add 1, and 8
						// and 9 add 2.
						s.addSpeed(level / 4);
						// state is always STATE_PLAYING here, so the hit points are always 4.
						s.addBonus(state << 1);
						placeActor(s, cursorRect.getX(), cursorRect.getY());
					}
				}

				// --------------------
				// ACTOR UPDATE LOOP
				// --------------------
				Sprite actor;

				// update actors
				for (int i = 0; i < actorCount; i++)
				{
					actor = activeActors[i];
					// Updates can reset actors; they are removed in one pass right after this
					// loop.
					actor.update(timeNow);
				}

				// remove removed actors
				compactActors();

				// -------------------------------
				// UPDATE CAMERA AND INTERFACE
				// -------------------------------

				// count defeated enemies
				int defeatedEnemies = spawnIndex;
				// Defeated equals spawned minus the loaded health-4 actors still present; with 7
				// spawned and 2 alive out of 12, the text reads 5/12.
				for (int i = 0; i < actorCount; i++)
				{
					if (activeActors[i].getHealth() == 4)
					{
						if (activeActors[i].isLoaded())
						{ defeatedEnemies--; }
					}
				}
				collectedText = defeatedEnemies + "/" + spawnOrder.length; // insert killed and max spawn count into string

				// position camera
				int camX, camY;
				// Puts the hero's top-left at the view center; with a 240-pixel viewport, camX is
				// hero x minus 120.
				camX = hero.getX() - (viewport.getWidth() >> 1);
				camY = hero.getY() - (viewport.getHeight() >> 1);

				// position shake (if any)
				if (shakeStep > 0)
				{
					camX += xOffsets[shakeStep];
					camY += yOffsets[shakeStep];
					shakeStep--;
				}

				viewport.setPosition(camX, camY);
				// Clamping after the shake keeps both the camera and its shake offset inside the
				// map.
				viewport.clampTo(grid, false);

				// -----------------
				// SORT AND FILTER
				// -----------------

				// sort and filter actors
				sortActors();

				// check if level is complete
				checkStageClear();
				break;
			}
		}
	}

	/**
	 * Returns true and opens the restart menu once the hero is no longer loaded. The stage counts
	 * as cleared only when every spawn is used and no health-4 actor remains; clearing it unloads
	 * the level and moves on.
	 */
	private boolean checkStageClear()
	{
		boolean stageCompleted;

		if (!hero.isLoaded())
		{
			state = STATE_PAUSE;
			controller.showRestartMenu();
			return true;
		}

		stageCompleted = (spawnIndex == spawnOrder.length);

		if (stageCompleted)
		{
			for (int i = 0; i < actorCount; i++)
			{
				if (activeActors[i].getHealth() == 4)
				{
					stageCompleted = false;
					break;
				}
			}
		}

		if (stageCompleted)
		{ unloadLevel(true); }

		return stageCompleted;
	}

	// method for spawner randomization
	private void randomizePosition(Rect coord)
	{
		// Position ranges are map size minus rect size, so a 40-pixel-wide rect takes x = next() %
		// 620. The loop has no retry limit and repeats until the rect misses every health-0 actor.
		int rangeW, rangeH;
		rangeW = grid.getWidth() - coord.getWidth();
		rangeH = grid.getHeight() - coord.getHeight();

		// pick position and check intersection
		boolean placed = false;
		int x, y;

		while (!placed)
		{
			placed = true;

			// pick position
			x = (random.next() % rangeW);
			y = (random.next() % rangeH);
			coord.setPosition(x, y);

			// check intersections
			for (int i = 0; i < actorCount; i++)
			{
				// is solid?
				if (activeActors[i].getHealth() == 0)
				{
					activeActors[i].fillBounds(scratchRect);
					placed &= !coord.intersectsRect(scratchRect);
				}

				if (!placed)
				{ break; }
			}
		}
	}

	public final void paint(Graphics g)
	{
		graphics = g;

		switch (state)
		{
			case STATE_PLAYING:
			case STATE_PAUSE:
			{
				// draw tiles
				int gx, gy, gw, gh, vx, vy, oi;
				Image tile;

				// Covers only the cells under the viewport; with x = 100 and width 240, columns
				// 100 / 44 = 2 through 339 / 44 = 7 are drawn.
				gx = viewport.getX() / PIXEL_PER_CELL;
				gy = viewport.getY() / PIXEL_PER_CELL;
				gw = (viewport.getX() + viewport.getWidth() - 1) / PIXEL_PER_CELL;
				gh = (viewport.getY() + viewport.getHeight() - 1) / PIXEL_PER_CELL;

				for (int i = gy; i <= gh; i++)
				{
					vy = grid.rowY(i) - viewport.getY();

					for (int j = gx; j <= gw; j++)
					{
						vx = grid.columnX(j) - viewport.getX();

						oi = (i * (MAP_WIDTH / PIXEL_PER_CELL)) + j;
						// The map byte picks the tile image from the sliced tile sheet.
						tile = tiles[tileMap[oi]];

						// draw tile directly over graphics context
						graphics.drawImage(tile, vx, vy, 0);
					}
				}

				// relative origin for frames
				int tx, ty;
				// Actors are drawn in world coordinates shifted by this offset.
				tx = -viewport.getX();
				ty = -viewport.getY();

				// draw visible actors shadow first
				for (int i = 0; i < actorCount; i++)
				{
					// All shadows are drawn in a pass before any actor, so no shadow covers an
					// actor body.
					if (actorVisible[i])
					{ activeActors[i].drawShadow(tx, ty, graphics); }
				}

				// draw actors
				for (int i = 0; i < actorCount; i++)
				{
					if (actorVisible[i])
					{ activeActors[i].draw(tx, ty, graphics); }
				}

				// draw actor health bar
				int x, y, w, h;

				if (hero.isLoaded())
				{
					x = 15;
					y = 4;
					w = 78;
					h = 8;

					graphics.setColor(0x3C4467);
					graphics.fillRect(x, y, w, h);

					// The fill color depends on hero.isBusy().
					graphics.setColor(hero.isBusy() ? 0x37A9F5 : 0xDB4D4D);
					// Fill is proportional to the remaining health; with 30 of 60 left, it covers 39
					// of 78 pixels.
					graphics.fillRect(x, y, (w * hero.getRemaining()) / hero.getElapsed(), h);

					graphics.drawImage(healthBarImage, 0, 0, 0);

					int ix, iy;
					ix = 3;
					// Ability icons sit 14 pixels below the bottom of the health bar image,
					// anchored at their bottom-left corner.
					iy = healthBarImage.getHeight() + 14;

					// Only abilities with an active timer get an icon, packed left to right with
					// 3-pixel gaps.
					for (int i = 0; i < 2; i++)
					{
						if (hero.isTimerActive(i))
						{
							graphics.drawImage(abilityIcons[i], ix, iy, Graphics.BOTTOM | Graphics.LEFT);
							ix += abilityIcons[i].getWidth() + 3;
						}
					}
				}

				// ----------------------------------------
				// DRAW POINTER AND ENEMY COUNTER
				// ----------------------------------------

				x = controller.getScreenWidth() - 15;
				y = controller.getScreenHeight() - 10;

				graphics.drawImage(pointerImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(enemyCountImage, 5, y + 5, Graphics.BOTTOM | Graphics.LEFT);
				// The counter text sits to the right of the enemy icon in the bottom-left corner.
				controller.font.drawText(collectedText, 25, y - 5, 0, graphics);
				break;
			}

			case STATE_LOADING:
			{
				controller.drawBackground();
				controller.drawTextBlock(messageLines);

				int barX, barY, barWidth;
				barX = (controller.getScreenWidth() - loadingBarImage.getWidth()) >> 1;
				barY = (controller.getScreenHeight() - loadingBarImage.getHeight()) - 5;
				// The fill is 107 pixels wide at 100 percent; at 45 percent it is 107 * 45 / 100 =
				// 48 pixels.
				barWidth = 107 * loadProgress / 100;

				graphics.drawImage(loadingBarImage, barX, barY, 0);
				graphics.setColor(0xDF3000);
				graphics.fillRect(barX + 5, barY + 12, barWidth, 9);
				break;
			}
		}

		graphics = null;
	}

	/**
	 * /res/sp holds an int count, then for each record an int size and a body. The body is a byte
	 * variation count; each variation has a byte frame count, then four shorts per frame: image
	 * id, x offset, y offset and timer. IOException goes to the caller.
	 */
	private void loadSpriteSet(int spID) throws IOException
	{
		// open file
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/sp"));
		int count = dis.readInt(), spriteSize, spSize, frameTimer, frameOffsetX, frameOffsetY;
		Image spFrameImage;

		// get frame definitions
		for (int i = 0; i < count; i++)
		{
			spriteSize = dis.readInt();

			// A type that is already loaded is skipped like any other record.
			if (spID == i && spriteSets[i] == null)
			{
				// read frameset variations
				spSize = dis.readByte();
				FrameSetList spFrameSets = new FrameSetList(spSize);
				FrameSet spFrameVariation;

				for (int j = 0; j < spSize; j++)
				{
					// read frame data
					int frames = dis.readByte();
					int[] frameImageId = new int[frames];
					int[] frameOffsetXRaw = new int[frames];
					int[] frameOffsetYRaw = new int[frames];
					int[] frameTimerRaw = new int[frames];
					spFrameVariation = new FrameSet(frames);

					for (int k = 0; k < frames; k++)
					{
						// All frame fields are read first, because the images must be loaded
						// before the FrameSet can be filled.
						frameImageId[k] = dis.readShort();
						frameOffsetXRaw[k] = dis.readShort();
						frameOffsetYRaw[k] = dis.readShort();
						frameTimerRaw[k] = dis.readShort();
					}

					// read frame images
					loadFrameImages(frameImageId);

					// read frame lists
					for (int k = 0; k < frames; k++)
					{
						// Frame images were read before this loop, so frameImages already holds
						// every image this variation uses.
						spFrameImage = frameImages[frameImageId[k]];
						frameOffsetX = frameOffsetXRaw[k];
						frameOffsetY = frameOffsetYRaw[k];
						frameTimer = frameTimerRaw[k];

						// Frames are added in file order, keeping the per-frame offsets and
						// timers.
						spFrameVariation.add(spFrameImage, frameOffsetX, frameOffsetY, frameTimer);
					}

					// append frameset
					spFrameSets.addSet(spFrameVariation);
				}

				// Sets that are built are stored by type index, so later definitions of the same
				// type reuse them.
				spriteSets[i] = spFrameSets;
				break;
			}
			else
			// skip definition data
			{ dis.skipBytes(spriteSize); }
		}

		// close file
		dis.close();
	}

	// load frames
	private void loadFrameImages(final int[] frameId)
	{
		// set tag for frame to be loaded
		for (int i = 0; i < VISUAL_OBJECTS; i++)
		{ frameWanted[i] = false; }

		// frameWanted is cleared and refilled on every call, so it marks only the frames wanted by
		// this call. Images already in frameImages are kept and not read again.
		for (int i = 0; i < frameId.length; i++)
		{
			// Frame ids must lie within 0 to 98.
			frameWanted[frameId[i]] = true;
		}

		try
		{
			// open file
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/fp"));

			// /res/fp uses the same count, then size and body layout, where each body is an
			// encoded image.
			int count = dis.readInt(), imageSize;

			for (int i = 0; i < count; i++)
			{
				imageSize = dis.readInt();

				// Only frames that are wanted and not yet cached are decoded; every other record
				// is skipped by its size.
				if (frameWanted[i] && frameImages[i] == null)
				{
					byte[] imageData = new byte[imageSize];
					dis.readFully(imageData);
					frameImages[i] = Image.createImage(imageData, 0, imageSize);
				}
				// skip raw data
				else
				{ dis.skipBytes(imageSize); }
			}

			dis.close();
		}
		catch (IOException e)
		{ }
	}
}
