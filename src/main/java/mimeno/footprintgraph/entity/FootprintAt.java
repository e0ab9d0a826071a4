package mimeno.footprintgraph.entity;

/**
 * Pairs one footprint with its unread count, as listed in UserAtedFootprints.
 */
public class FootprintAt {

    public Footprint footprint;
    public int unreadCount;

}
