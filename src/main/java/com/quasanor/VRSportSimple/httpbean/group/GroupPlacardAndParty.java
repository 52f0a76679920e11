package com.quasanor.VRSportSimple.httpbean.group;

/**
 * The latest notice and party of a group.
 */
public class GroupPlacardAndParty {
    private GroupPlacard groupPlacard;
    private GroupParty groupParty;

    public GroupParty getGroupParty() {
        return groupParty;
    }

    public GroupPlacard getGroupPlacard() {
        return groupPlacard;
    }
}
