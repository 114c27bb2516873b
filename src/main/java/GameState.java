import javax.microedition.lcdui.Image;

public final class GameState {
	public Point[]nodes=new Point[2];
	Point pivot;
	byte dir;
	byte phase;
	byte[] counts=new byte[2];
	int[] offsets=new int[2];
	byte[] mask=new byte[2];
	short left; short	top; short	right; short	bottom;
	short hitLeft; short hitTop; short hitRight; short hitBottom;
	short speed; 
	short delay;
	byte flagA;  byte flagB;  byte flagC; byte flagD;
	Point anchor; byte modeA; byte modeB; byte modeC; byte modeD; byte modeE;
	short [][][]grid;
	Image sheet; SpriteBounds[]sprites; 
	byte inUse; byte moveSpeed; byte ranged; byte aiState; byte targetIndex;
	short moveTimer; short attackTimer; byte sparkTimer; byte fxIndex;
	short level; short attack; short defense; short maxHp; short hp;

	public GameState() {
		nodes[0]=new Point();
		nodes[1]=new Point();
		pivot=new Point();
		anchor=new Point();
	}
}
