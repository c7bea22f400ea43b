/*
 * Builds map overlay items from an XML document of marker elements during a SAX parse.
 * startDocument creates fresh result lists. Each marker start tag creates a pfOverlayItem from its
 * attributes and unpacks it with processAIS, and the matching end tag appends that item to
 * overlayArray. Callers read getOverlayArray after parsing; before any parse it returns null.
 */
package com.dorvenia.shipfinder;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	// ===========================================================
	// Fields
	// ===========================================================
	private boolean in_markers = false;
	private boolean in_marker = false; 
	
	private Ship myShip = new Ship();
	private ArrayList<Ship> shipArray;
	private pfOverlayItem pfOver = null; 
	private ArrayList<pfOverlayItem> overlayArray;
	
	public Ship getShip() {
		return myShip;
	}
	
	public ArrayList<Ship> getShipArray(){
		return shipArray;
	}
	
	public ArrayList<pfOverlayItem> getOverlayArray(){
		return overlayArray;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException {
		// Fresh lists on every document mean a reused handler reports only the latest document's
		// items.
		this.shipArray = new ArrayList<Ship>();
		this.overlayArray = new ArrayList<pfOverlayItem>();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("markers")) {
			this.in_markers = true;
		}
		else if (localName.equals("marker")) {
			// lat and lon must be numeric decimal degrees, or the parse stops with an exception;
			// ais and type must both be set before processAIS, because it parses them.
			this.pfOver = new pfOverlayItem(this.getPoint(Double.valueOf(atts.getValue("lat")), Double.valueOf(atts.getValue("lon"))), atts.getValue("name"), null );
			this.pfOver.setais(atts.getValue("ais"));
			this.pfOver.setdx(atts.getValue("dx"));
			this.pfOver.setdy(atts.getValue("dy"));
			this.pfOver.setshipType(atts.getValue("type"));
			this.pfOver.processAIS();
			this.in_marker = true;
		}
	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("markers")) {
			this.in_markers = false;
		}
		else if (localName.equals("marker")) {
			this.in_marker = false;
			// pfOver holds the item made by the latest marker start tag, so a marker nested inside
			// another would replace the outer item before the outer end tag adds it.
			overlayArray.add(pfOver);
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length) {
	}
	
	private GeoPoint getPoint(double lat, double lon) {
		// Scales degrees to integer microdegrees, truncating toward zero: 12.5 becomes 12500000
		// and -3.25 becomes -3250000.
		return(new GeoPoint((int)(lat*1000000.0), (int)(lon*1000000.0)));
	}
}
