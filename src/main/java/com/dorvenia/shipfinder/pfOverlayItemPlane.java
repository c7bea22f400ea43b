/*
 * Map overlay item for one vessel that stores and derives the same vessel details as
 * pfOverlayItem. setais and setshipType supply the '!'-separated record and the type code.
 * processAIS then splits the record into fields and derives the status and type text, which the
 * getters return. It has no getters for draft, width or length alone and no toString override. Its
 * type lookup has no exception handler, so bad codes end processAIS with an exception.
 */
package com.dorvenia.shipfinder;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class pfOverlayItemPlane extends OverlayItem {
	private String MMSI;
	private String IMO;
	private String callsign;
	private String destination;
	private String ETA;
	private String speed;
	private String course;
	private String draft;
	private String width;
	private String length;
	private String shipType;
	private String ais;
	private String dx;
	private String dy;
	private String shipTypeText;
	private String status;
	private String statusText;
	private String lastUpdate;
	private String mtime;

	/**
	 * @return the mMSI
	 */
	public String getmmsi() {
		return MMSI;
	}
	

	/**
	 * @return the iMO
	 */
	public String getimo() {
		return IMO;
	}


	/**
	 * @return the callsign
	 */
	public String getcallsign() {
		return callsign;
	}


	/**
	 * @return the destination
	 */
	public String getdestination() {
		return destination;
	}


	/**
	 * @return the eTA
	 */
	public String geteta() {
		return ETA;
	}
	/**
	 * @return the lastUpdate
	 */
	public String getlastupdate() {
		return lastUpdate;
	}

	/**
	 * @return the speed
	 */
	public String getspeed() {
		// Appends the unit to the raw field, so an unprocessed item returns "nullkts".
		return speed + "kts";
	}
	
	public String getlwd() {
		// Example: length 120, width 20 and draft 7 give "120x20x7m".
		return length + "x" + width + "x" + draft + "m";
	}
	
	/**
	 * @return the course
	 */
	public String getcourse() {
		return course;
	}
	

	
	/**
	 * The record needs at least 15 fields, with field 14 not empty, since String.split drops
	 * trailing empty fields; fields 12 and 13 are skipped. Status text is derived before type
	 * text, so a bad status code stops processing before the type is read.
	 */
	public void processAIS() {
		String[] temp = this.ais.split("!");
		this.MMSI = temp[0];
		this.IMO = temp[1];
		this.callsign = temp[2];
		this.destination = temp[3];
		this.ETA = temp[4];
		this.speed = temp[5];
		this.course = temp[6];
		this.status = temp[7];
		this.length = temp[8];
		this.width = temp[9];
		this.draft = temp[10];
		this.lastUpdate = temp[11];
		this.mtime = temp[14];
		this.getStatusText();
		this.getShipTypeText();
	}
	
	public String getShipTypeTextOut() {
		return this.shipTypeText;
	}
	
	public void getShipTypeText() {
		// A null or non-numeric type code throws NumberFormatException out of processAIS.
		int id = Integer.valueOf(this.shipType);
		String shipClass;
		String shipSubType;
		String shipReturn = "";
		String[] type1 = {"unspecified","Reserved","Wing In Grnd","","Hi Spd Crft","","Passenger","Cargo","Tanker","Other"};
		String[] type2 = {"", "Haz A", "Haz B", "Haz C", "Haz D", "", "", "", "", "" };
		String[] type3 = {"Fishing", "Towing", "Towing", "Dredger", "Dive Vessel", "Military Ops", "Sail", "Pleasure Craft", "Reserved", "Reserved"};
		String[] type5 = {"Pilot Vessel", "SAR", "Tug", "Port Tender", "Anti-polution", "Law enforce", "Local Vessel", "Local Vessel", "Medical Trans", "Special craft"};
		String[] navaid = {"Default Navaid", "Reference point", "RACON", "Off Shore Structure", "Spare", "Light, without sectors", "Light, with sectors", "Leading Light Front", "Leading Light Rear", "Beacon, Cardinal N", "Beacon, Cardinal E", "Beacon, Cardinal S", "Beacon, Cardinal W", "Beacon, Port hand", "Beacon, Starboard hand", "Beacon, Preferred Channel port hand", "Beacon, Preferred Channel starboard hand", "Beacon, Isolated danger", "Beacon, Safe water", "Beacon, Special mark", "Cardinal Mark N", "Cardinal Mark E", "Cardinal Mark S", "Cardinal Mark W", "Port hand Mark", "Starboard hand Mark", "Preferred Channel Port hand", "Preferred Channel Starboard hand", "Isolated danger", "Safe Water", "Manned VTS", "Light Vessel / LANBY", "Receiving station"};
	
		// Integer division and remainder split the code into digits: 82 gives class 8 and subtype
		// 2.
		shipClass = String.valueOf((int) Math.floor(id / 10));
		shipSubType = String.valueOf(id % 10);
		// Example: 52 gives class 5 and type5[2], "Tug"; 37 gives type3[7], "Pleasure Craft".
		if ( Integer.valueOf(shipClass) == 3) {
			shipReturn = type3[Integer.valueOf(shipSubType)];
		} else if ( Integer.valueOf(shipClass) == 5) {
			shipReturn = type5[Integer.valueOf(shipSubType)];
		} else if ( Integer.valueOf(shipType) >= 100) {
			// Codes 100 to 132 map to navaid entries 0 to 32. Code 140 or higher, or a negative
			// code, indexes past an array and throws ArrayIndexOutOfBoundsException out of
			// processAIS, because nothing here catches it.
			shipReturn = navaid[Integer.valueOf(shipType) - 100];
		} else {
			// Example: 82 gives "Tanker Haz B"; 60 gives only "Passenger", because subtype 0 adds
			// nothing.
			shipReturn = type1[Integer.valueOf(shipClass)];
			if (Integer.valueOf(shipType) < 100 && type2[Integer.valueOf(shipSubType)] != "") {
				shipReturn = shipReturn + " " + type2[Integer.valueOf(shipSubType)];
			}
		}
		
		this.shipTypeText = shipReturn;
	}
	
	public String getStatusTextOut() {
		return this.statusText;
	}
	
	public void getStatusText() {
		int temp = Integer.valueOf(this.status);
		// Codes 0 to 8 map to fixed text and 14 maps to empty text; any other value, such as 9 or
		// 15, is shown as the raw code.
		switch (temp) {
			case 0:
				this.statusText = "Underway";
				break;
			case 1:
				this.statusText = "At Anchor";
				break;
			case 2:
				this.statusText = "Not Under Command";
				break;
			case 3:
				this.statusText = "Restricted Maneuverability";
				break;
			case 4:
				this.statusText = "Constrained by Her Draught";
				break;
			case 5:
				this.statusText = "Moored";
				break;
			case 6:
				this.statusText = "Aground";
				break;
			case 7:
				this.statusText = "Engaged in Fishing";
				break;
			case 8:
				this.statusText = "Underway by Sail";
				break;
			case 14:
				this.statusText = "";
				break; 
			default:
				this.statusText = this.status;
				break;
		}
	}
	
	/**
	 * @return the shipType
	 */
	public String getshipType() {
		return shipType;
	}
	
	public Integer getshipTypeInt() {
		// Parses on every call, so a null or non-numeric type code throws NumberFormatException
		// here.
		return Integer.valueOf(shipType);
	}

	/**
	 * @param shipType the shipType to set
	 */
	public void setshipType(String shipType) {
		this.shipType = shipType;
	}
	
	/**
	 * @return the ais
	 */
	public String getais() {
		return ais;
	}
	/**
	 * @param ais the ais to set
	 */
	public void setais(String ais) {
		this.ais = ais;
	}


	/**
	 * @return the dx
	 */
	public String getdx() {
		return dx;
	}


	/**
	 * @param dx the dx to set
	 */
	public void setdx(String dx) {
		this.dx = dx;
	}


	/**
	 * @return the dy
	 */
	public String getdy() {
		return dy;
	}


	/**
	 * @param dy the dy to set
	 */
	public void setdy(String dy) {
		this.dy = dy;
	}

	public pfOverlayItemPlane(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public void toggleHeart() {
		
	}




}
