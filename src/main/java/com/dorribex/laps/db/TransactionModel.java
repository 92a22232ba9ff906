/*
 * Records time-limited transactions per owner, type and name in the transactions table.
 * addOrUpdateTransaction reuses a matching transaction still valid at call time or creates one,
 * returning its generated id; commitTransaction stamps that id with a commit time and
 * removeTransaction deletes it. All timestamps here are epoch milliseconds.
 */
package com.dorribex.laps.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.core.DBManager;

import java.sql.SQLException;
import java.time.Instant;

import javax.xml.bind.annotation.XmlElement;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "transactions")
public class TransactionModel {
	static Logger logger = Logger.getLogger(TransactionModel.class.getName());

	public enum TRANS_TYPE {
		GROUP_APPLY, ROLE_APPLY
	}

	@DatabaseField(generatedId = true)
	@XmlElement
	@Expose
	public Integer id;

	/**
	 * Type of transaction
	 */
	@DatabaseField(canBeNull = false, index = true)
	@XmlElement
	@Expose
	public String type;

	/**
	 * Name of object transaction applied on
	 */
	@DatabaseField(canBeNull = false, index = true)
	@XmlElement
	@Expose
	public String name;

	/**
	 * timestamp of transation
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0", index = true)
	@XmlElement
	@Expose(serialize = true, deserialize = false)
	public Long ts_created;
	/**
	 * transaction validity timestamp
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0", index = true)
	@XmlElement
	@Expose
	public Long ts_till;

	/**
	 * timestamp of committance
	 */
	@DatabaseField(canBeNull = false, defaultValue = "0", index = true)
	@XmlElement
	@Expose(serialize = true, deserialize = false)
	public Long ts_committed;

	/**
	 * Owner of transaction
	 */
	@DatabaseField(canBeNull = true, index = true)
	@XmlElement
	@Expose
	public String owner;

	/**
	 * given value of transaction, like value of secret, password etc
	 */
	@DatabaseField(canBeNull = true)
	@XmlElement
	@Expose
	public String value;

	/**
	 * Extra information
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.LONG_STRING)
	@XmlElement
	@Expose(deserialize = false, serialize = false)
	public String extra;

	/**
	 * Returns the id of the updated or created row, or -1 when a SQLException occurs or the insert
	 * reports no row. A null owner makes toLowerCase throw NullPointerException, which this method
	 * does not catch.
	 */
	public static int addOrUpdateTransaction(String owner, TRANS_TYPE type, String name, String value, String extra, Long validTill) {
		int transactionId = -1;

		TransactionModel model = null;
		try {

			Long now = Instant.now().toEpochMilli();

			QueryBuilder<TransactionModel, Integer> qb = DBManager.getDao(TransactionModel.class).queryBuilder();

			// Owner is lowercased here and on insert, so "Admin" and "admin" match the same rows.
			// Only rows with ts_till at or after now match, so an expired transaction leads to a
			// new row instead. SelectArg binds each value as a query parameter.
			Where<TransactionModel, Integer> where = qb.where().eq("owner", new SelectArg(owner.toLowerCase())).and().eq("type", new SelectArg(type.toString())).and()
					.eq("name", new SelectArg(name)).and().ge("ts_till", now);
			
			// With a null value any stored value matches; otherwise only rows holding exactly this
			// value.
			if (value != null) {
				where.and().eq("value", new SelectArg(value));
			}

			qb.setWhere(where);

			model = (TransactionModel) DBManager.getDao(TransactionModel.class).queryForFirst(qb.prepare());

			if (model != null) {
				// the existing transaction keeps its creation time
				if (validTill != null) {
					model.ts_till = validTill;
				}

				// value and extra are overwritten even when null, unlike the create branch, which
				// leaves them unset.
				model.value = value;
				model.extra = extra;

				transactionId = model.id;
				DBManager.getDao(TransactionModel.class).update(model);
			} else {
				model = new TransactionModel();

				model.owner = owner.toLowerCase();
				model.type = type.toString();
				model.name = name;
				model.ts_created = Instant.now().toEpochMilli();

				if (value != null) {
					model.value = value;
				}
				if (extra != null) {
					model.extra = extra;
				}

				if (validTill != null) {
					model.ts_till = validTill;
				}

				// create returns the number of inserted rows; when it is 1, ORMLite has written
				// the generated id into model.id.
				if (DBManager.getDao(model).create(model) == 1) {
					transactionId = model.id;
				}
			}
		} catch (SQLException e) {
			logger.error("Unable to register transaction " + type.toString() + " owner: " + owner, e);
		}

		return transactionId;
	}

	/**
	 * Marks transaction as committed
	 * 
	 * @param id
	 * @return true if the transaction was found and updated
	 */
	public static boolean commitTransaction(int id) {
		boolean result = false;
		try {
			TransactionModel model = (TransactionModel) DBManager.getDao(TransactionModel.class).queryForId(id);
			if (model != null) {
				// Committing again overwrites the earlier commit time.
				model.ts_committed = Instant.now().toEpochMilli();
				DBManager.getDao(TransactionModel.class).update(model);
				result = true;
			} else {
				logger.error("Transaction " + id + " not found");
			}
		} catch (Exception e) {
			logger.error("Unable to commit transaction");
		}
		return result;
	}

	/**
	 * Removes transaction
	 * 
	 * @param id
	 * @return true if the transaction was found and deleted
	 */
	public static boolean removeTransaction(int id) {
		boolean result = false;
		try {
			TransactionModel model = (TransactionModel) DBManager.getDao(TransactionModel.class).queryForId(id);
			if (model != null) {
				DBManager.getDao(TransactionModel.class).delete(model);
				result = true;
			} else {
				logger.error("Transaction " + id + " not found");
			}
		} catch (Exception e) {
			logger.error("Unable to delete transaction " + id);
		}
		return result;
	}
}
