/*
 * Maps a host to a row of the ORMLite "computers" table, where name and uuid must be unique. Its
 * secrets are a SecretModel foreign collection loaded eagerly, and the public key is kept out of
 * XML output. The hook methods stamp creation and last-seen times as epoch seconds in UTC.
 */
package com.dorribex.laps.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

@DatabaseTable( tableName = "computers" )
@XmlRootElement
public class HostModel {
	static Logger logger = Logger.getLogger(HostModel.class.getName());
	@DatabaseField (generatedId = true)
    public Integer id;
	@DatabaseField (canBeNull = false, index = true, unique = true)
	public String name;
	@DatabaseField (canBeNull = false)
	public String ip;
	@DatabaseField (canBeNull = false, index = true)
	public String node_id;
	@DatabaseField (canBeNull = false)
	public String version;
	@DatabaseField (canBeNull = true, dataType=DataType.LONG_STRING)
	@XmlTransient
	public String pubkey;
	@DatabaseField (defaultValue = "0")
	public Long ts_created;
	@DatabaseField (defaultValue = "0")
	public Long ts_lastseen;
	@DatabaseField (canBeNull = true)
	public String managedby;
	/**
	 * eager = true loads the secrets together with each host query.
	 */
	@XmlTransient
	@ForeignCollectionField (eager = true)
	public ForeignCollection<SecretModel> secrets;
	@DatabaseField (canBeNull = false, index = true, unique = true)
	public String uuid;

	public HostModel () {}
	/**
	 * Both fields get the same second, so a new host's created time equals its last-seen time.
	 */
	public void beforeCreate() {
		long date = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
		ts_created = date;
		ts_lastseen = date;
	}
	/**
	 * Has the same effect as touchLastSeen: only ts_lastseen moves, and ts_created is kept.
	 */
	public void beforeUpdate() {
		ts_lastseen = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
	}
	public void touchLastSeen() {
		ts_lastseen = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
	}
}
