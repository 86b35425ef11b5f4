/*
 * Holds one character's place, facing, health and animation position, and draws it from the sprite
 * sheet its kind selects. Each row of animData keeps four ints per frame, of which the third and
 * fourth are that frame's x and y steps. animate draws the current frame, moves by those steps and
 * advances until the last frame, which isFinished reports. setAnimation switches to a new state
 * and restarts it at frame 0, while height gives the state-dependent height beside the fixed
 * width.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
{
	public SpriteSheet sprite;

    public int x;
    public int y;
	public int state;
	public int frame;
	public int kind;
	public boolean facingLeft;
	public int health;
	public boolean visible;

	public boolean dead;
	/** Cleared by StageView when its sequence ends. */
	public boolean inScene;
	/** Set to have GameField.loadLevelTiles put the actor back in state 0. */
	public boolean needsRedraw;
	
	/**
	 * kind indexes GameCanvas.spriteSheets, so it must be a valid index. Kinds 0 and 1 get health
	 * 100 and all others get 50.
	 */
	public void init(int x,int y,int state,int frame, int kind,boolean facingLeft,boolean visible)
	{
		this.x = x;
		this.y = y;
		this.state = state;
		this.frame = frame;
		this.kind = kind;
		this.facingLeft = facingLeft;
		this.visible = visible;
		// The sheet is fetched again on every init, so changing kind through reset also changes
		// what draw uses.
		sprite = GameCanvas.spriteSheets[this.kind];
		if( kind ==0) 
			health = 100;
		else if(kind == 1) 
			health = 100;
		else
		    health = 50;
		// Only dead is cleared here; inScene and needsRedraw keep whatever they held before.
		dead = false;
	}

	public void reset(int x,int y,int state,int frame, int kind,boolean facingLeft,boolean visible)
	{
		init(x, y, state, frame, kind, facingLeft, visible);
	}

	public void draw(Graphics g)
	{
		// Kind 0 is drawn one pixel lower than the other kinds.
		if(kind == 0)
		    sprite.drawFrameAt(x,y+1, facingLeft, false, state, frame,g);
		else
		    sprite.drawFrameAt(x,y, facingLeft, false, state, frame,g);
	}

	/** Draws the current frame on the back buffer; the game loop advances frame itself. */
	public void updateFrame()
	{
		draw(GameCanvas.backGraphics);
	}

	/** Starts the animation that GameCanvas.frameIndexTable[table][n] names. */
	public void setAnimation(int table, int n)
	{
		// The first entry of the named row is the state number; frame restarts at 0 so an index
		// from the previous state never reads past the new state's data.
		state = GameCanvas.frameIndexTable[table][n][0];
		frame = 0;
	}

	/** Draws the frame, moves by its step as updateActor does, and advances up to the last one. */
	public void animate()
	{
		draw(GameCanvas.backGraphics);
		// The x step is added when facing left and subtracted otherwise; the y step is always
		// added.
		if (facingLeft)
			x += sprite.animData[state][frame * 4 + 2];
		else
			x -= sprite.animData[state][frame * 4 + 2];
		y += sprite.animData[state][frame * 4 + 3];
		if (!isFinished())
			frame++;
	}

	public boolean isFinished()
	{
		// With four ints per frame, a row of 20 ints holds frames 0 to 4, so this is true from
		// frame 4 on and animate then stops advancing.
		return frame >= sprite.animData[state].length / 4 - 1;
	}

	/**
	 * Listed states give 15. Otherwise state 5 gives 23 for kind 0 and 5 for other kinds, and
	 * everything else gives 20.
	 */
	public int height()
	{
		if(kind == 0)
		{
			if(state == 1)
				return 15;
			if(state == 3)
				return 15;
			if(state == 18)
				return 15;
			if(state == 9)
				return 15;
			if(state == 22)
				return 15;
			if(state == 20)
				return 15;
			return state != 5 ? 20 : 23;
		}
		if(state == 1)
			return 15;
		if(state == 3)
			return 15;
		if(state == 9)
			return 15;
		return state != 5 ? 20 : 5;
	}

	public int width()
	{
		// Every state and kind uses the same width of 8.
		return 8;
	}
}
