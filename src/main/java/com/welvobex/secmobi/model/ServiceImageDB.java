/*
 * Keeps a single SQLite table of named PNG images, plus a copy of a remote icon configuration text
 * in SharedPreferences. getInstance returns one shared helper built on the application context.
 * addBitmap stores an image only when queryImage finds none under that name, and queryImage
 * decodes the stored image at reduced size. compareIconConfig fetches the remote configuration,
 * compares it with the saved copy after trimming, and replaces the saved copy when they differ, so
 * callers can tell whether cached images are stale. delect_all empties the image table.
 */
package com.welvobex.secmobi.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.garvira.comm.net.SPHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ServiceImageDB extends SQLiteOpenHelper {
	
	/**
	 * Schema version passed to SQLiteOpenHelper. onUpgrade is empty, so raising this value would
	 * leave the existing table as it is.
	 */
	private static final int VERSION = 1;
    /**
     * Also used as the database file name in the constructor.
     */
    private static final String TABLE_NAME = "service_image";
    private static final String IMAGE_NAME = "image_name";
    private static final String IMAGE_RESOURCE = "image_resource";
    
    private static final String ICON_CONFIG_FILE = "icon_config";
	private static final String ICON_CONFIG_VALUE = "icon_config_value";
	
    private SharedPreferences.Editor editor;
	private SharedPreferences sharedP;
	
	private static ServiceImageDB mInstance;
    /**
     * Synchronized so that concurrent first calls create only one helper. The helper holds the
     * application context, not the caller's context.
     */
    public static synchronized ServiceImageDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ServiceImageDB(context.getApplicationContext(), null, null, 0);
        }
        return mInstance;
    }
    
    /**
     * The name and version arguments are ignored; the database is always opened as TABLE_NAME at
     * VERSION.
     */
    public ServiceImageDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, TABLE_NAME, factory, VERSION);
        sharedP = context.getSharedPreferences(ICON_CONFIG_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	String SQL_CREATE_ENTRIES = "create table " + TABLE_NAME +
                " ("+IMAGE_NAME +" TEXT, "+IMAGE_RESOURCE + " BLOB" +");";
    	
    	log.d("ServiceImageDB create table service_image.db => " + SQL_CREATE_ENTRIES);
    	
        try {
            // The table has no key or unique constraint, so duplicate names are prevented only by
            // the lookup in addBitmap.
            db.execSQL(SQL_CREATE_ENTRIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
    }
    
    /**
     * Decodes the stream as GBK and rejoins the lines with '\n'. On an IOException it returns the
     * text read so far, and the stream is left open for the caller to close.
     */
    public static String getIconConfigString(InputStream in_s) 
    {
        BufferedReader bufferReader = null;
        InputStreamReader isr = null;
        try {
			isr = new InputStreamReader(in_s, "gbk");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        bufferReader = new BufferedReader(isr); 
        String inputLine = "";  
        StringBuffer resultData = new StringBuffer("");  
        try{
	        while((inputLine = bufferReader.readLine())!= null){
	        	resultData.append(inputLine);
	        	resultData.append("\n");
	        }
        } catch (IOException e) {
			e.printStackTrace();
		}
        return resultData.toString();
    }
    
    public int compareIconConfig(String filePath) {
    	InputStream inputStream = null;
    	String config_remote;
    	boolean changed = false;
    	
    	if ( !GlobalApp.isOemGM() ) {
    		// Returns -1 when the stream cannot be opened, and the saved configuration stays
    		// untouched.
    		inputStream = HttpsRequestUtils.getInputStreamByUrl(filePath);
        	if (inputStream == null)
        	{
        		log.e("getInputStreamByUrl error\n");
        		return -1;
        	}
        	
        	config_remote = getIconConfigString(inputStream);
    	} else {
    		log.d("oem gm get ServiceImageConfig url is " + filePath);
    		config_remote = SPHttpClient.getPage(filePath);
    	}
    	
    	// The default "null" means that, when nothing has been saved yet, any fetched text other
    	// than that literal counts as changed.
    	String config_local = sharedP.getString(ICON_CONFIG_VALUE, "null");
		log.d("icon config_local is " + config_local + "\n" + "icon config_remote is " + config_remote);
		// Trimming ignores leading and trailing whitespace, including the final newline that
		// getIconConfigString appends.
		if (config_local.trim().compareTo(config_remote.trim()) == 0) {
			log.d("gateway icon config file is not changed");
		} else {
			changed = true;
			log.d("gateway icon config file is changed");
			// Both the remove and the put are applied in one commit, which leaves the new text
			// stored.
			editor = sharedP.edit();
			editor.remove(ICON_CONFIG_VALUE);
			editor.putString(ICON_CONFIG_VALUE, config_remote);
			editor.commit();
		}
	
        if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        // Results: 1 means the configuration changed and was saved, 0 means it was unchanged, and
        // -1 (above) means the fetch failed.
        if(changed) return 1;
        return 0;
    }

    /**
     * Synchronized so that two threads on this instance cannot both pass the lookup and insert the
     * same name. Returns 0 when the name already exists, otherwise the new row id from insert,
     * which is -1 if the insert fails.
     */
    public synchronized long addBitmap(String imageName, Bitmap bitmap) {	
    	Bitmap bm = queryImage(imageName);
    	if (bm != null) {
    		log.e(imageName + " already added in database");
    		return 0;
    	}
    	
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(IMAGE_NAME, imageName);
        values.put(IMAGE_RESOURCE, converBitmap2Byte(bitmap));
        long id = db.insert(TABLE_NAME, null, values);
        return id;
    }
    
    public void delect_all() {
    	SQLiteDatabase db = this.getWritableDatabase();
		String sql = "delete from " + TABLE_NAME + ";";
		
		log.d("clean table " + sql);
		db.execSQL(sql);
	}

    public Bitmap queryImage(String imageName){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        try{
            // The name is bound as a query argument rather than joined into the SQL.
            cursor = db.rawQuery("select * from service_image where image_name=?", new String[]{imageName});
            // An empty result, or any exception while reading or decoding, ends in the null return
            // below.
            if(cursor!=null && cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    byte[] in = cursor.getBlob(cursor.getColumnIndex(IMAGE_RESOURCE));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2; //缩略图宽高为原来的1/2
                    Bitmap image = BitmapFactory.decodeByteArray(in, 0, in.length, options);
                    cursor.close();
                    return image;
                }
            }
            if(cursor!=null)
            	cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    public byte[] converBitmap2Byte(Bitmap bitmap) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();   
        // PNG is lossless, so the quality value 100 has no effect on the stored bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] datas = baos.toByteArray();
        return datas;
    }  
	
}
