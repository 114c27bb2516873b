/*
 * Holds one field unit's data: two positions with facings and actions, its stats, timed attack and
 * defense bonuses, spark and effect state, and its animation sheet and sprite bounds. The
 * constructor creates every Point field, so none of them starts out null.
 */
import javax.microedition.lcdui.Image;

public final class GameState {
	public Point[]positions=new Point[2];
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
	Point slideVector; byte modeA; byte modeB; byte modeC; byte modeD; byte modeE;
	short [][][]unitAnims;
	Image sheet; SpriteBounds[]sprites; 
	byte inUse; byte thinkTimer; byte activated; byte knockbackTicks; byte healCount;
	short attackBonus; short defenseBonus; byte sparkTimer; byte fxIndex;
	short level; short attack; short defense; short maxHp; short hp;

	public GameState() {
		positions[0]=new Point();
		positions[1]=new Point();
		sparkPos=new Point();
		slideVector=new Point();
	}
}
