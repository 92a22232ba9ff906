/*
 * Adjusts the Liquibase SQLite dialect to treat extra words as reserved and to quote object names
 * in backticks.
 */
package com.dorribex.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import liquibase.database.core.SQLiteDatabase;
import liquibase.structure.DatabaseObject;

public class MySQLiteDatabase extends SQLiteDatabase {
	private static final Set<String> RESERVED_WORDS = createReservedWords();
	
	@Override
	public boolean isReservedWord(String string) {
		// The lookup is uppercased, so "order" and "Order" both match; words missing from the set
		// fall back to the SQLite defaults.
		if (RESERVED_WORDS.contains(string.toUpperCase())) {
			return true;
		}
		return super.isReservedWord(string);
	}

	/**
	 * Every non-null name is wrapped the same way whatever the object type, so "user" becomes
	 * `user`; a null name returns null.
	 */
	public String quoteObject(String objectName, Class<? extends DatabaseObject> objectType) {
		if (objectName == null) {
		    return null;
		}
		return new StringBuilder().append(getQuotingStartCharacter())
				.append(objectName).append(getQuotingEndCharacter()).toString();
	}
	protected String getQuotingStartCharacter() {
		return "`";
	}
	protected String getQuotingEndCharacter() {
		return "`";
	}

	private static Set<String> createReservedWords() {
		return new HashSet<>(Arrays.asList(
				"ACCESSIBLE",
				"GROUO",
				"ORDER",
				"GROUP"
        ));
    }
}
