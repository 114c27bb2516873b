import javax.microedition.lcdui.Image;

public final class GameState {
	public Point[]nodes=new Point[2];
	Point sparkPos;
	byte moveDir;
	byte phase;
	byte[] facings=new byte[2];
	int[] actionIds=new int[2];
	byte[] actionFrames=new byte[2];
	short unitType; short	top; short	right; short	bottom;
	short hitLeft; short hitTop; short hitRight; short hitBottom;
	short attackBonusTime; 
	short defenseBonusTime;
	byte flagA;  byte specialFxOn;  byte sparkKind; byte attackFxPhase;
	Point anchor; byte modeA; byte modeB; byte modeC; byte modeD; byte modeE;
	short [][][]unitAnims;
	Image sheet; SpriteBounds[]sprites; 
	byte inUse; byte moveSpeed; byte ranged; byte aiState; byte targetIndex;
	short attackBonus; short defenseBonus; byte sparkTimer; byte fxIndex;
	short level; short attack; short defense; short maxHp; short hp;

	public GameState() {
		nodes[0]=new Point();
		nodes[1]=new Point();
		sparkPos=new Point();
		anchor=new Point();
	}
}
