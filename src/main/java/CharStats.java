/**
 * A stage (mission) of the selected area: PowCanvas.stages[0..4].
 */
public final class CharStats {

    /** Start tile of the player. */
    public short tileX, tileY;
    /** Colour set (0-3) of the monster sheets. */
    public short palette;
    /** NPC (general) met in this stage. */
    public short npcId;
    /** Unit type of the boss. */
    public short bossId;
    /** Time limit in seconds. */
    public short timeLimit;
    /** Reward step: gold = rewardLevel * 150, doubled while aimAssist is 0. */
    public short rewardLevel;
    /** Level of the enemies above the player's level. */
    public short levelBonus;
    /** Mastery raised (1-based) when the stage is cleared. */
    public short masteryIndex;
    /** Ending shown after clearing / failing (>= 200 means ending + 200). */
    public short clearEnding, failEnding;
}
