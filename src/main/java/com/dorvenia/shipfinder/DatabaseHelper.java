package com.dorvenia.shipfinder;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper{
	 
    //The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.dorvenia.shipfinder/databases/";
 
    private static String DB_NAME = "pflookup2.mp3";
    static final int DB_VERSION = 1;
 
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public DatabaseHelper(Context context) {
 
    	super(context, DB_NAME, null, DB_VERSION);
        this.myContext = context;
    }	
 
  /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{
 
    	// A database that cannot be opened read-only at the fixed path counts as missing, so an
    	// unreadable file is overwritten by the asset copy.
    	boolean dbExist = checkDataBase();
 
    	if(dbExist){
    		//do nothing - database already exist
    	}else{
 
    		//By calling this method and empty database will be created into the default system path
               //of your application so we are gonna be able to overwrite that database with our database.
        	this.getReadableDatabase();
 
        	try {
 
    			copyDataBase();
 
    		} catch (IOException e) {
 
        		// A failed copy surfaces as an unchecked exception carrying only the message.
        		throw new RuntimeException(e.getMessage());
        	}
    	}
 
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
 
    	SQLiteDatabase checkDB = null;
 
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null,
    				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
 
    	}catch(SQLiteException e){
 
    		//database does't exist yet.
 
    	}
 
    	if(checkDB != null){
 
    		checkDB.close();
 
    	}
 
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     * */
    private void copyDataBase() throws IOException{
 
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
 
    	File directory = new File(DB_PATH);
 
    	// mkdir creates only the last level, so the parent path must already exist.
    	if (!directory.exists())
    		directory.mkdir();
    	
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
 
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	try {
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
    		myOutput.flush();
    	} finally {
    		//Close the streams, also when the copy fails
    		myOutput.close();
    		myInput.close();
    	}
 
    } 
 
    /**
     * This must run before any get* lookup, since those query myDataBase and it is assigned only
     * here.
     */
    public void openDataBase() throws SQLException{
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null,
    			SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
     
    @Override
	public synchronized void close() {
 
    	    // The handle from openDataBase is separate from the helper's own, so both must be
    	    // closed.
    	    if(myDataBase != null)
    		    myDataBase.close();
 
    	    super.close();
 
	}
 
	/**
	 * Left empty because the tables come from the asset copied over the file, not from schema
	 * statements.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
 
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
	}  
	
	public String getAirline(String localCode) {
		Cursor c;
		String s;
		try {
			// A two-character code is matched against the IATA column and any other length against
			// ICAO. Any exception, including a null code, is logged and yields "".
			if (localCode.length()==2) {
				c = myDataBase.rawQuery("select * from airlines where IATA = ?;", new String[] {localCode});
			} else {
				c = myDataBase.rawQuery("select * from airlines where ICAO = ?;", new String[] {localCode});
			}
			if (c.moveToFirst()) {
				// Columns are read by position from select *, so these indices depend on the
				// airlines table's column order.
				String aName = c.getString(1);
				String aCity = c.getString(6);
				if (c != null && (!c.isClosed())) {
				    c.close();
				}
				s = aName+", "+aCity;
			} else {
				if (c != null && (!c.isClosed())) {
				    c.close();
				}
				s = "";
			}
				
		} catch (Exception e) {
			Log.e("Error", "Problem drawing view", e);
			s = "";
		}
		
		
		return s;
    }


    public String getAirport(String localCode) {
		Cursor c;
		String s;
		// Airports use three characters for IATA, unlike airlines; any other length is looked up
		// as ICAO. Nothing here is caught, so a null code throws.
		if (localCode.length()==3) {
			c = myDataBase.rawQuery("select * from airports where IATA = ?;", new String[] {localCode});
		} else {
			c = myDataBase.rawQuery("select * from airports where ICAO = ?;", new String[] {localCode});
		}
		if (c.moveToFirst()) {
				String aName = c.getString(1);
				String aCity = c.getString(2);
				String aCountry = c.getString(10);

				if (c != null && (!c.isClosed())) {
				    c.close();
				}

				s = aName+", "+aCity+", "+aCountry;
				  
		} else {
				
				if (c != null && (!c.isClosed())) {
					c.close();
				}
				
				// No matching airport
				s = "";
		}
		
		return s;
    }

	
	public String getAirplane(String localCode) {
		Cursor c;
		String s;
		
		c = myDataBase.rawQuery("select * from Aircraft a where TypeDesignator = ?;", new String[] {localCode});
		if (c.moveToFirst()) {
				String aManufacturer = c.getString(0);
				String aModel = c.getString(1);
				String aEngineType = c.getString(4);
				String aEngineCount = c.getString(5);
				if (c != null && (!c.isClosed())) {
				    c.close();
				}
				
				String engines = "";
				
				// A count of "1" or less keeps the singular, e.g. "2" gives "2 ... engines". A
				// non-numeric count throws NumberFormatException, which is not caught here.
				if (Integer.parseInt(aEngineCount)>1) {
					engines = "s";
				}
				
				// Capitalise the first letter of the manufacturer name
				aManufacturer = aManufacturer.toLowerCase();
				
				// Subtracting 32 turns an ASCII lowercase letter into its capital, e.g. 'b' (98)
				// becomes 'B' (66). Any other first character is shifted by 32 as well, and an
				// empty name throws at charAt(0).
				int intTmp = aManufacturer.charAt(0)-32;
				
				char[] carray = aManufacturer.toCharArray();
				carray[0] = (char) intTmp;
				aManufacturer = String.valueOf(carray);
				
				s = aManufacturer+"\n"+aModel+"\n"+aEngineCount+" "+aEngineType+" engine"+engines;
				  
		} else {
				
				if (c != null && (!c.isClosed())) {
					c.close();
				}
				
				// No matching aircraft type
				s = "";
		}
		
		return s;
    }
}
