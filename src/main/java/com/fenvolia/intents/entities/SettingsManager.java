/*
 * Saves a list of preference settings to a JSON text file and loads them back. Each Setting
 * carries a name, a type constant and a screen flag. Two static tables keyed by the type constant
 * convert between stored preferences and strings, and the flag chooses screen or general
 * preferences. exportSettingsPersistent reads every listed setting through the export table into
 * one JSON object and overwrites the file. importSettings reads that file and writes each listed
 * setting it finds back through the import table.
 */
package com.fenvolia.intents.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvolia.intents.ActivityFsIntents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

	private interface Action<T1, T2, T3, T4>{
		public void run(T1 t1, T2 t2, T3 t3, T4 t4);
	}

	private interface Func<T1, T2, T3, TReturn>{
		public TReturn run(T1 t1, T2 t2, T3 t3);
	}

	public static class Setting{
		public static final int STRING_TYPE = 1;
		public static final int INT_TYPE = 2;
		public static final int BOOL_TYPE = 3;
		private String name;
		private int type;
		private boolean isScreen;
		private int resId;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		/**
		 * Resource-based settings are screen-scoped and use the resolved resource text as their
		 * name, which is also their JSON key; the name-based constructor makes a general setting
		 * and leaves resId at 0.
		 */
		public Setting(Context context, int resId, int type){
			this.resId=resId;
			this.name = context.getString(resId);
			this.type = type;
			this.isScreen=true;		
		}
		public Setting(Context context, String name, int type){
			this.name = name;
			this.type = type;
			this.isScreen=false;	
		}
		public boolean isScreen() {
			return isScreen;
		}
		public void setScreen(boolean isScreen) {
			this.isScreen = isScreen;
		}
		public int getResId() {
			return resId;
		}
		public void setResId(int resId) {
			this.resId = resId;
		}
	}

	/**
	 * Maps a type constant to the writer that parses a string and stores it; setSettingValue looks
	 * a setting's type up here, so the type must be one of the three constants.
	 */
	private static HashMap<Integer, Action<Context, String, String, Boolean>> typeActionsToImport = new HashMap<Integer, SettingsManager.Action<Context, String, String, Boolean>>();

	static {
		typeActionsToImport.put(
				Setting.STRING_TYPE,
				new Action<Context, String, String, Boolean>() {

					@Override
					public void run(Context context, String name, String value, Boolean isScreen) {
						if (isScreen)
							ActivityFsIntents.setScreenPreference(context,
								name, value);
							else
								ActivityFsIntents.setPreference(context,
										name, value);
					}
				});
		typeActionsToImport.put(Setting.INT_TYPE,
				new Action<Context, String, String, Boolean>() {

					@Override
					public void run(Context context, String name, String value, Boolean isScreen) {
						// A non-numeric value makes parseInt throw NumberFormatException, which
						// importSettings does not catch, so the import stops and settings
						// processed earlier keep their new values.
						int valueInt = Integer.parseInt(value);
						if (isScreen)
						ActivityFsIntents.setScreenPreference(context, name,
								valueInt);
						else
							ActivityFsIntents.setPreference(context, name,
									valueInt);
					}
				});
		typeActionsToImport.put(Setting.BOOL_TYPE,
				new Action<Context, String, String, Boolean>() {

					@Override
					public void run(Context context, String name, String value, Boolean isScreen) {
						// parseBoolean gives true only for "true" in any letter case; any other
						// text, such as "1", is stored as false.
						boolean valueBool = Boolean.parseBoolean(value);
						if (isScreen)
						ActivityFsIntents.setScreenPreference(context, name,
								valueBool);
						else
							ActivityFsIntents.setPreference(context, name,
									valueBool);
					}
				});
	}
	
	/**
	 * Every reader returns a string, so the export file holds each setting as a JSON string value
	 * whatever its type, and the import writers parse it back.
	 */
	private static HashMap<Integer, Func<Context, String, Boolean, String>> typeFuncsToExport = new HashMap<Integer, SettingsManager.Func<Context, String, Boolean, String>>();
	
	static {
		typeFuncsToExport.put(
				Setting.STRING_TYPE,
				new Func<Context, String, Boolean, String>() {

					@Override
					public String run(Context context, String name, Boolean isScreen) {
						String value;
						if (isScreen)
							value = ActivityFsIntents.getScreenPreference(context,
								name);
						else
							value = ActivityFsIntents.getPreference(context,
									name);
						return value;
					}
				});
		typeFuncsToExport.put(Setting.INT_TYPE,
				new Func<Context, String, Boolean, String>() {

					@Override
					public String run(Context context, String name, Boolean isScreen) {
						// An unset screen int reads with default 0; a stored 5 exports as "5".
						int value = 0;
						if (isScreen)
							value = ActivityFsIntents.getScreenPreferenceInt(context, name,
								0);
						else
							value = ActivityFsIntents.getPreferenceInt(context, name);
						return Integer.toString(value);
					}
				});
		typeFuncsToExport.put(Setting.BOOL_TYPE,
				new Func<Context, String, Boolean, String>() {

					@Override
					public String run(Context context, String name, Boolean isScreen) {
						boolean value;
						if (isScreen)
							value = ActivityFsIntents.getScreenPreferenceBoolean(context, name);
						else
							value = ActivityFsIntents.getPreferenceBoolean(context, name);
						return Boolean.toString(value);
					}
				});
	}	
	
	private List<Setting> screenSettings;
	
	private Context context;
	/**
	 * Both paths are built once, when the class is loaded, from appPath's value at that moment; an
	 * appPath of "/x" gives "/x/settings.txt".
	 */
	static String folder = ActivityFsIntents.appPath;
	public static String file = folder + "/settings"
			+ ".txt";
	public SettingsManager(Context context, List<Setting> screenSettings) {
		this.screenSettings = screenSettings;
		this.context = context;
			
	}
	
	private String getSettingValue(Setting setting){
		return typeFuncsToExport.get(setting.getType()).run(context, setting.getName(), setting.isScreen());
	}
	
	private void setSettingValue(Setting setting, String value){
		typeActionsToImport.get(setting.getType()).run(context, setting.getName(), value, setting.isScreen());
	}
	
	/**
	 * Keys are setting names, so two settings with the same name share one key and the later one's
	 * value replaces the earlier.
	 */
	private String exportSettings() throws JSONException {
		JSONObject json = new JSONObject();
		
		for (Setting setting: screenSettings){
			String name = setting.getName();
			String value = getSettingValue(setting);
			json.put(name, value);	
		}
		return json.toString();
	}

	public static boolean exportedSettingsExist(){
		return new File(file).exists();
	}
	
	/**
	 * A missing file is not an error; the method simply does nothing.
	 */
	public void deleteSettingsPersistent() throws JSONException, IOException {
		File f = new File(file);
		if (f.exists())
			f.delete();
		
	}
	/**
	 * Creates the folder if needed, then replaces the whole file with the current values of all
	 * listed settings.
	 */
	public void exportSettingsPersistent()
			throws JSONException, IOException {
		String settingsJson = exportSettings();
		FileWriter fw = null;
				File f = new File(folder);
				if (!f.exists()) {
					f.mkdirs();
				}
				fw = new FileWriter(file);
				fw.write(settingsJson);
				fw.close();
			
		}
	
	/**
	 * Reads the file in chunks of up to 1024 characters until read returns -1, appending only the
	 * characters actually read.
	 */
	private static String readFileAsString(String filePath)
			throws java.io.IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}
	

	/**
	 * Returns false only when the file is absent; a present file returns true even if none of its
	 * keys match, while text that is not a JSON object throws JSONException.
	 */
	public boolean importSettings() throws IOException, JSONException {
		File f = new File(file);
		if (f.exists()){
			String jsonString = readFileAsString(file);
			JSONObject json = new JSONObject(jsonString);
			// Only settings in this manager's list are imported; extra keys in the file are
			// ignored.
			for (Setting setting: screenSettings){
				String name = setting.getName();
				String value;
				try {
					value = json.getString(name);
				} catch (JSONException e) {
					// settings missing from the file are left unchanged
					continue;
				}
				setSettingValue(setting, value);
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens the "settings" database at version 2; SQLiteOpenHelper calls onCreate only when the
	 * database is first created, building a table of text name and value columns.
	 */
	public static class DictionaryOpenHelper extends SQLiteOpenHelper {

		private static final String KEY_DEFINITION = "value";
		private static final String KEY_WORD = "name";

	    private static final int DATABASE_VERSION = 2;
	    private static final String DICTIONARY_TABLE_NAME = "dictionary";
	    public static final String DATABASE_NAME = "settings";


	    private static final String DICTIONARY_TABLE_CREATE =
	                "CREATE TABLE " + DICTIONARY_TABLE_NAME + " (" +
	                KEY_WORD + " TEXT, " +
	                KEY_DEFINITION + " TEXT);";

	    DictionaryOpenHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        db.execSQL(DICTIONARY_TABLE_CREATE);
	       }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    }
	}

}
