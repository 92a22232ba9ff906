package com.dorribex.laps.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

/**
 * Class that contains TOTP information
 * TOTP is a Time-based One-Time Password
 */
@DatabaseTable(tableName = "totp")
@XmlRootElement
public class TOTPModel {
	
	static Logger logger = Logger.getLogger(TOTPModel.class.getName());
	
	@DatabaseField(generatedId = true)
	@XmlElement
	@Expose
	public Integer id;

	/**
	 * Secret key that is stored for user
	 */
	@DatabaseField(canBeNull = false, index = true)
	@XmlElement
	@Expose
	public String secretKey;

	/**
	 * TOTP value used to establish initial pairing
	 */
	@DatabaseField(canBeNull = true, index = true)
	@XmlElement
	@Expose
	public String initialTOTP;

	@XmlTransient
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public AccountModel account;

}
