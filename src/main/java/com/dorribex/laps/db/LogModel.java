/*
 * Turns security and task events into rows of the "logs" table, which can also be exposed through
 * Gson and JAXB. The static register and registerTask methods fill a new record, stamp it with the
 * current epoch milliseconds, choose a category, and put it on one queue shared by all callers.
 * setQueue must install that queue before any event is registered. getValues flattens a stored row
 * into strings.
 */
package com.dorribex.laps.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.core.ISecurityLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "logs")
@XmlRootElement
public class LogModel implements ISecurityLogger {
    /**
     * Each constant is stored by name in event_type, and register maps it to a CATEGORY.
     */
    public enum EVENT_TYPE {
        PASSWORD_ACCESS, PASSWORD_ACCESS_FAIL, SET_EXPIRE,
        SET_EXPIRE_FAIL, LOGIN_SUCCESS, LOGIN_FAIL, USER_ADD,
        USER_MODIFY, USER_DELETE, USER_PASSWORD_UPDATE, USER_ENABLED, USER_DISABLED,
        GENERATE_TOTP_SECRET, DELETE_TOTP, INIT_TOTP, TASK, COMPUTER_MOVE, COMPUTER_MOVE_FAIL, MOBILE_DEVICE_ADD, MOBILE_DEVICE_ADD_FAIL, PUSH_AUTH_FAIL, SET_PIN, DEVICE_TOKEN_UPDATED, JITA_ROLE_APPLY, JITA_ROLE_APPLY_FAIL, JITA_ROLE_STOP,
        JITA_ROLE_STOP_FAIL, AGENT_EVENT
    }

    public enum CATEGORY { laps, audit, system, jita, agent }

    static Logger logger = Logger.getLogger(LogModel.class.getName());

    @Expose
    @DatabaseField(generatedId = true)
    @XmlElement
    public Integer id;

    /**
     * Holds milliseconds since the epoch, set when the event is registered; Gson writes it out but
     * never reads it in.
     */
    @Expose(serialize = true, deserialize = false)
    @DatabaseField(canBeNull = false, defaultValue = "0", index = true)
    @XmlElement
    public Long ts_created;

    @Expose
    @DatabaseField(canBeNull = false, index = true)
    @XmlElement
    public String event_type;

    @Expose
    @DatabaseField(canBeNull = true, index = true)
    @XmlElement
    public String source_ip;

    @Expose
    @DatabaseField(canBeNull = true, index = true)
    @XmlElement
    public String user_src;

    @Expose
    @DatabaseField(canBeNull = true, index = true)
    @XmlElement
    public String user_dst;

    @Expose
    @DatabaseField(canBeNull = true, index = true)
    @XmlElement
    public String computer;

    @Expose
    @DatabaseField(canBeNull = true, dataType = DataType.LONG_STRING)
    @XmlElement
    public String message;

    @Expose
    @DatabaseField(canBeNull = true, index = true)
    @XmlElement
    public String category;

    /**
     * Shared static queue filled by every register call; put waits while a bounded queue is full.
     */
    static LinkedBlockingQueue<LogModel> queue;

    public LogModel() {}

    /**
     * Always files the event under system, whatever its type; source_ip, users and computer stay
     * null.
     */
    public static void registerTask(EVENT_TYPE event_type, String message) {
        LogModel model = new LogModel();
        model.event_type = event_type.toString();
        model.category = CATEGORY.system.toString();

        model.message = message;
        model.ts_created = java.time.Instant.now().toEpochMilli();
        registerModel(model);
    }

    /**
     * If the wait in put is interrupted, the record is dropped and only an error is logged; the
     * caller is not told.
     */
    private static void registerModel(LogModel model) {
        try {
            queue.put(model);
        }
        catch (InterruptedException e) {
            logger.error("Log register error", e);

        }
    }

    /**
     * Records no target user, passing an empty string as user_dst.
     */
    public static void register(LogModel.EVENT_TYPE event_type, String source_ip, String user_src, String computer, String message) {
        register(event_type, source_ip, user_src, "", computer, message);
    }

    /**
     * valueOf throws IllegalArgumentException for a name not in EVENT_TYPE. The empty string here
     * becomes computer, and the static overload then adds an empty user_dst. The fields of this
     * instance are not used.
     */
    public void register(String event_type, String source_ip, String user_src, String message) {
        EVENT_TYPE et = EVENT_TYPE.valueOf(event_type);

        register(et, source_ip, user_src, "", message);
    }

    public static void register(LogModel.EVENT_TYPE event_type, String source_ip, String user_src, String user_dst, String computer, String message) {
        LogModel model = new LogModel();
        model.event_type = event_type.toString();
        model.source_ip = source_ip;
        model.user_src = user_src;
        model.user_dst = user_dst;
        model.computer = computer;

        model.message = message;
        model.ts_created = java.time.Instant.now().toEpochMilli();

        // For example, SET_EXPIRE_FAIL maps to laps, JITA_ROLE_STOP to jita, and LOGIN_FAIL falls
        // to the default, audit.
        switch (event_type) {
            case PASSWORD_ACCESS:
            case PASSWORD_ACCESS_FAIL:
            case SET_EXPIRE:
            case SET_EXPIRE_FAIL:
                model.category = CATEGORY.laps.toString();
                break;

            case TASK:
                model.category = CATEGORY.system.toString();
                break;

            case JITA_ROLE_APPLY:
            case JITA_ROLE_APPLY_FAIL:
            case JITA_ROLE_STOP:
            case JITA_ROLE_STOP_FAIL:
                model.category = CATEGORY.jita.toString();
                break;

            case AGENT_EVENT:
                model.category = CATEGORY.agent.toString();
                break;

            default:
                model.category = CATEGORY.audit.toString();
        }
        try {
            queue.put(model);
        }
        catch (InterruptedException e) {
            logger.error("Unable to put log in queue", e);
        }
    }

    /**
     * Gives id, raw ts_created, its ISO-8601 form, then category, event type, source IP, users,
     * computer and message. id and ts_created must be set, as on a loaded row. A ts_created of 0
     * gives "0" and "1970-01-01T00:00:00Z". Null text fields go into the list as null.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        values.add(this.id.toString());
        values.add(this.ts_created.toString());

        Instant instant = java.time.Instant.ofEpochMilli(this.ts_created);

        values.add(instant.toString());

        values.add(this.category);
        values.add(this.event_type);
        values.add(this.source_ip);
        values.add(this.user_src);
        values.add(this.user_dst);
        values.add(this.computer);
        values.add(this.message);
        return values;

    }

    /**
     * Must run before any register call, or put has no queue to use.
     */
    public static void setQueue(LinkedBlockingQueue<LogModel> queue) {
        LogModel.queue = queue;

    }

}
