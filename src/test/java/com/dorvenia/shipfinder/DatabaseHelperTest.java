/*
 * Checks DatabaseHelper against a real file. createDataBase copies the bundled asset into the
 * app's databases folder only when no database is there, and the lookups answer from that copy.
 * Each test deletes the file first, so the first call always copies.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the app data folder /data/data/com.dorvenia.shipfinder that a device makes at install. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * Both tests read this path directly, so a change to where the helper writes must be matched
	 * here.
	 */
	private final File db = new File("/data/data/com.dorvenia.shipfinder/databases/pflookup2.mp3");
	private DatabaseHelper helper;

	@Before
	public void startFresh() throws Exception {
		db.delete();
		helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		helper.close();
	}

	@Test
	public void createDataBaseCopiesTheAssetOnceAndLeavesAGoodFileAlone() throws Exception {
		byte[] asset;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("pflookup2.mp3")) {
			asset = in.readAllBytes();
		}
		helper.createDataBase();
		assertArrayEquals(asset, Files.readAllBytes(db.toPath()));

		// Adding a table through a separate connection makes the file differ from the asset. The
		// second createDataBase must leave those bytes, which shows that an existing database is
		// not replaced.
		SQLiteDatabase own = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		own.execSQL("create table kept (x)");
		own.close();
		byte[] changed = Files.readAllBytes(db.toPath());
		helper.createDataBase();
		assertArrayEquals(changed, Files.readAllBytes(db.toPath()));
		// This assert checks the test itself: if the bytes had not changed, the assert above would
		// pass even after a fresh copy.
		assertFalse(Arrays.equals(asset, changed));
	}

	@Test
	public void lookupsAnswerFromTheAsset() throws Exception {
		helper.createDataBase();
		helper.openDataBase();
		assertEquals("British Airways, United Kingdom", helper.getAirline("BA"));
		assertEquals("Lufthansa, Germany", helper.getAirline("DLH"));
		assertEquals("Heathrow, London, United Kingdom", helper.getAirport("LHR"));
		assertEquals("Amsterdam Airport Schiphol, Amsterdam, Netherlands", helper.getAirport("EHAM"));
		assertEquals("Boeing\n737-800\n2 Jet engines", helper.getAirplane("B738"));
		assertEquals("Cessna\n172 Skyhawk\n1 Piston engine", helper.getAirplane("C172"));
		// An unknown code gives the empty string, not null or an exception.
		assertEquals("", helper.getAirline("ZZ"));
		assertEquals("", helper.getAirport("ZZZ"));
		assertEquals("", helper.getAirplane("ZZZZ"));
	}
}
