package com.dravaza.englishgrammar.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Opens one of the app's databases by name. On first use the database is created from the schema
 * shipped in assets as name + ".sql".
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {
	private final Context context;
	private final String name;

	public ExternalDbOpenHelper(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
		this.name = name;
	}

	public SQLiteDatabase openDataBase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try (InputStream in = context.getAssets().open(name + ".sql");
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";")) {
			while (scanner.hasNext()) {
				String statement = scanner.next().trim();
				if (statement.length() > 0)
					db.execSQL(statement);
			}
		} catch (IOException e) {
			throw new RuntimeException("No schema for database " + name, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
