package com.dorribex.laps.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.utils.NullAwareBeanUtilsBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "userprofile")
@XmlRootElement
public class UserProfileModel {

	static Logger logger = Logger.getLogger(UserProfileModel.class.getName());

	public enum CATEGORY {
		FAVORITES_PC, // commonly used PC names, domain names
		CMD_PATTERN, // command patterns which was used earlier
		HISTORY_PC, // used PC's
		MOBILE,
		PC_DESC	// PC description
	}
	
	@DatabaseField(generatedId = true)
	@XmlElement
	@Expose
	public Integer id;

	/**
	 * category of record, stored as a string
	 * e.g. CATEGORY.FAVORITES_PC
	 */
	@DatabaseField(canBeNull = false, index = true)
	@XmlElement
	@Expose
	public String category;

	/**
	 * type of category, like process name or engine etc
	 */
	@DatabaseField(canBeNull = true)
	@XmlElement
	@Expose
	public String type;
	
	/**
	 * Object value,
	 * String, for example
	 */
	@DatabaseField(canBeNull = false, index = false, dataType = DataType.LONG_STRING)
	@XmlElement
	@NullAwareBeanUtilsBean.NotCopy
	@Expose
	public String value;
	
	/**
	 * reference to user's account, that has this profile information
	 */
	@XmlTransient
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public AccountModel account;

}
