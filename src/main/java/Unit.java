/** An item record: equipment, inventory and shop slots (11 bytes in the save). */
public final class Unit
{
  /** Item id. */
  public short id, attack;

  /** Item stats. */
  public short defense, hp;

  /** Current mp bonus of the item. */
  public short mp;

  /** Enchant level of the item. */
  public byte enchant;

  /** Resets this item slot. **/
  final void clear()
  {
    id = attack = defense = hp = mp = enchant = 0;
  }
}
