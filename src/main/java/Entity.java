import javax.microedition.lcdui.Graphics;

public class Entity
{
	public SpriteSheet sprite;

    public int x;
    public int y;
	public int type;
	public int direction;
	public int kind;
	public boolean mirrored;
	public int frameDelay;
	public boolean visible;

	public boolean dead;
	
	/**
	 * kind indexes GameCanvas.sprites, so it must be a valid index. Kinds 0 and 1 get frameDelay
	 * 100 and all others get 50.
	 */
	public void init(int x,int y,int type,int direction, int kind,boolean mirrored,boolean visible)
	{
		this.x = x;
		this.y = y;
		this.type = type;
		this.direction = direction;
		this.kind = kind;
		this.mirrored = mirrored;
		this.visible = visible;
		sprite = GameCanvas.sprites[this.kind];
		if( kind ==0) 
			frameDelay = 100;
		else if(kind == 1) 
			frameDelay = 100;
		else
		    frameDelay = 50;
		dead = false;
	}

	public void draw(Graphics g)
	{
		// Kind 0 is drawn one pixel lower than the other kinds.
		if(kind == 0)
		    sprite.drawFrameAt(x,y+1, mirrored, visible, type, direction,g);
		else
		    sprite.drawFrameAt(x,y, mirrored, visible, type, direction,g);
	}

	/**
	 * Listed types give 15. Otherwise type 5 gives 23 for kind 0 and 5 for other kinds, and
	 * everything else gives 20.
	 */
	public int getActionCode()
	{
		if(kind == 0)
		{
			if(type == 1)
				return 15;
			if(type == 3)
				return 15;
			if(type == 18)
				return 15;
			if(type == 9)
				return 15;
			if(type == 22)
				return 15;
			if(type == 20)
				return 15;
			return type != 5 ? 20 : 23;
		}
		if(type == 1)
			return 15;
		if(type == 3)
			return 15;
		if(type == 9)
			return 15;
		return type != 5 ? 20 : 5;
	}

	public int getSize()
	{
		// Both branches give 8, so the size is always 8.
		return type != 4 ? 8 : 8;
	}
}
