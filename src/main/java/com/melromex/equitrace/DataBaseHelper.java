package com.melromex.equitrace;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper{
 
    private SQLiteDatabase database;
    private String dbName;
 
    private final Context myContext;

    private static final int DB_VERSION = 1;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public DataBaseHelper(Context context, String dbName) {
    	super(context, dbName, null, DB_VERSION);
        this.myContext = context;
        this.dbName = dbName;
    }	
	
	/**
	 * Opens the database in the app's files directory
	 * 
	 * @throws SQLException if the database cannot be opened
	 */
	public void openDataBase() throws SQLException {
	    database = SQLiteDatabase.openDatabase(myContext.getFilesDir() + "/" + dbName, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public SQLiteDatabase getDatabase() {
		if ( database == null) {
			openDataBase();
		}
		return database;
	}
     
    /**
	 * Copies the database from the assets if it does not exist yet.
	 * */
	public void createDataBase() throws IOException{
		 
		createDataBase(false);
    }

	/**
	 * Copies the database from the assets if it does not exist yet or if overwrite is set.
	 * */
	public void createDataBase(boolean overwrite) throws IOException{
		 
    	boolean dbExist = checkDataBase();
 
    	if(!dbExist || overwrite){

    		this.getReadableDatabase();
        	try {
    			copyDataBase();
    		} catch (IOException e) {
        		throw new Error("Error copying database");
        	}
    	}
 
    }

	public void updateDatabase(InputStream input) throws IOException{

		byte[] buffer = new byte[1024];
		int length;

		String outFileName = myContext.getFilesDir() + "/" + dbName;

		File outFile = new File(outFileName);

		FileOutputStream fileOutputStream = new FileOutputStream(outFile);
		while ((length = input.read(buffer)) > 0){
			fileOutputStream.write(buffer, 0, length);
		}
		fileOutputStream.close();


	}

 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
 
    	SQLiteDatabase checkDB = null;
 
    	try{
    		String myPath = myContext.getFilesDir() + "/" + dbName;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
 
    	}catch(SQLiteException e){
    		//database doesn't exist yet.
    	}
 
    	if(checkDB != null){
 
    		checkDB.close();
 
    	}
 
    	return checkDB != null ? true : false;
    }
 
    @Override
	public synchronized void close() {
    	    if(database != null) {
    		    database.close();
    		    database = null;
    	    }
    	    super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
 
	/**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException{
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(dbName);
     
    	// Path to the just created empty db
    	String outFileName = myContext.getFilesDir() + "/" + dbName;
 
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
}
