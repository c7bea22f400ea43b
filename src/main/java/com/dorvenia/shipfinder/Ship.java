package com.dorvenia.shipfinder;

/**
 * A ship as XMLHandler keeps it beside each pfOverlayItem; the map reads only the overlay items, so
 * it carries no fields.
 */
public class Ship {
}
