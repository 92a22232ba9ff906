/*
 * Maps the "dummy" table through ORMLite, with annotations for XML binding and Gson exposure of
 * its single field.
 */
package com.dorribex.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "dummy")
@XmlRootElement
public class DummyModel {
	static Logger logger = Logger.getLogger(DummyModel.class.getName());
	/**
	 * The database assigns the id on insert, so it stays null on a new instance until it has been
	 * created.
	 */
	@DatabaseField(generatedId = true)
	@XmlElement	
	@Expose
	public Integer id;
	
}
