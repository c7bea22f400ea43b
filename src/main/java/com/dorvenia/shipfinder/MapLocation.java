package com.dorvenia.shipfinder;

/**
 * The type of SitesOverlay's selectedMapLocation, which nothing assigns or reads; the selection is
 * kept in PlaneFinderMain's selectedName, selectedItem and selectedPlanePoint.
 */
public class MapLocation {
}
