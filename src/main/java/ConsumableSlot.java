/** A potion slot: the potion id and how many are held. */
public final class ConsumableSlot {

    public short id;
    public short count;
}
