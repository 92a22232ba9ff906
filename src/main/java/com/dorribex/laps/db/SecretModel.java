package com.dorribex.laps.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.core.DBManager;

import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
  Database record holding a secret of a subject on a host.
 */
@DatabaseTable(tableName = "secretmodel")
public class SecretModel {

    /**
        Kind of secret
     */
    public static enum TYPE {
        /**
         * Stored in the type column as the constant's name string.
         */
        Windows_Local
    }

    /**
        Record id.
    */
    @DatabaseField(generatedId = true)
    @XmlElement
    @Expose
    public Integer id;

    /**
        Record type. A constant from SecretModel.TYPE.
     */
    @DatabaseField(canBeNull = false, index = true)
    @XmlTransient
    public String type;

    /**
        Subject of secret instance. Eg. Local admin account name, etc.
     */
    @DatabaseField(canBeNull = false, index = true)
    @XmlTransient
    public String subject;

    /**
        Current secret password value.
     */
    @DatabaseField(canBeNull = true)
    @XmlTransient
    public String secret;

    /**
        Previous secret password value.
     */
    @DatabaseField(canBeNull = true)
    @XmlTransient
    public String oldsecret;

    /**
        Temporary secret password value.
     */
    @DatabaseField(canBeNull = true)
    @XmlTransient
    public String tempsecret;

    /**
     Temporary commit uuid for commit rotation.
     */
    @DatabaseField(canBeNull = true)
    @XmlTransient
    public String commituuid;


    /** Secret created time in UTC/unixtime */
    @DatabaseField(defaultValue = "0")
    public Long ts_created;

    /** Secret modified time in UTC/unixtime */
    @DatabaseField(defaultValue = "0")
    public Long ts_modified;

    /** Secret expiration time */
    @DatabaseField(defaultValue = "0")
    public Long ts_expire;

    /**
     * Stored as the host_id column used by getSecretModelByHostAndSubject. An unsaved host is
     * created along with the secret and is loaded when the secret is read.
     */
    @XmlTransient
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public HostModel host;

    /**
     * Seconds since the epoch in UTC, unlike the milliseconds used by LogModel.
     */
    public void beforeCreate() {
        this.ts_created = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
    }

    /**
     * Only ts_modified changes, and ts_created keeps its first value.
     */
    public void beforeUpdate() {
        this.ts_modified = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
    }

    /**
     * Both values are bound as query parameters, not spliced into the SQL. Returns null when
     * nothing matches. With several matches there is no ordering, so which row comes back is not
     * fixed.
     */
    public static SecretModel getSecretModelByHostAndSubject(Integer hostId, String subject) throws SQLException {
        QueryBuilder qb = DBManager.getDao(SecretModel.class).queryBuilder();
        Where where = qb.where().eq("host_id", new SelectArg(hostId)).and().eq("subject",
            new SelectArg(subject));
        qb.setWhere(where);
        return (SecretModel) DBManager.getDao(SecretModel.class).queryForFirst(qb.prepare());
    }

}
