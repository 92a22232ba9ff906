/*
 * Keeps one static ORMLite connection source and a per-class DAO cache for a JDBC backend chosen
 * by substrings of the driver class name. init loads the driver, resolves the entity classes,
 * creates the MySQL/MariaDB database if missing, opens the connection source, builds the DAOs and
 * creates missing tables, in that order. The finder methods and exports then read the cache and
 * the class list. exportTable and exportDB write one JSON object per line: a header, then one line
 * per row. restoreFromFile replays such a file as raw INSERTs, and migrate runs a Liquibase
 * changelog over its own short-lived JDBC connection.
 */
package com.dorribex.core;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.db.MariaDbDatabaseType;
import com.j256.ormlite.db.MysqlDatabaseType;
import com.j256.ormlite.db.OracleDatabaseType;
import com.j256.ormlite.db.PostgresDatabaseType;
import com.j256.ormlite.db.SqlServerDatabaseType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.dorribex.db.DummyModel;
import com.dorribex.db.MyDaoSynchronized;
import com.dorribex.db.MySQLiteDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {
    static Logger logger = Logger.getLogger(DBManager.class.getName());
    /**
     * Shared by every DAO; set by init and closed by close.
     */
    private static ConnectionSource connectionSource;
    /**
     * Cached DAO per entity class, filled by initDAOs and lazily by getDao; findAll and findAllIn
     * read it directly and never fill it.
     */
    private static ConcurrentHashMap<Class, Dao> daos = new ConcurrentHashMap<>();
    /**
     * Entity classes known to the manager; createTables and exportDB iterate it, and getDao
     * appends any class it has not cached yet.
     */
    private static ArrayList<Class> classes = new ArrayList<>();
    /**
     * Set only in the SQLite branch of init and never reset; while true, createDao wraps each DAO
     * in MyDaoSynchronized.
     */
    private static boolean isSyncRequred = false;

    /**
     * The driver class name selects the backend by substring. For SQLite, hostOrFile is the
     * database file, and port, db and the credentials play no part in the connection. initDataBase
     * runs before the pooled source is built so that the schema named in the URL already exists.
     */
    public static void init(String className, String hostOrFile, int port, String db, String username,
            String password, ArrayList<String> classesToInit)
            throws ClassNotFoundException, SQLException, IOException {
        Class.forName(className);
        initClasses(classesToInit);
        String jdbcString = "";
        initDataBase(className, hostOrFile, port, db, username, password);

        // This test stands apart from the else-if chain below. com.mysql.cj.jdbc.Driver matches
        // none of the later substrings, so it keeps this pooled source with its 60-second
        // connection check.
        if (className.contains("mysql")) {
            jdbcString = "jdbc:mysql://" + hostOrFile + ":" + port + "/" + db
                    + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8&nullDatabaseMeansCurrent=true";
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new MysqlDatabaseType());
            ((JdbcPooledConnectionSource) connectionSource).setCheckConnectionsEveryMillis(60000);
        }

        if (className.contains("mariadb")) {
            jdbcString = "jdbc:mariadb://" + hostOrFile + ":" + port + "/" + db
                    + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8&nullDatabaseMeansCurrent=true";
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new MysqlDatabaseType());
        } else if (className.contains("postgre")) {
            // These backends use getConnectionString, so their URLs carry no extra parameters.
            jdbcString = getConnectionString(className, hostOrFile, port, db, username, password);
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new PostgresDatabaseType());
        } else if (className.contains("microsoft.sqlserver")) {
            jdbcString = getConnectionString(className, hostOrFile, port, db, username, password);
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new SqlServerDatabaseType());
        } else if (className.contains("oracle")) {
            jdbcString = getConnectionString(className, hostOrFile, port, db, username, password);
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new OracleDatabaseType());
        } else if (className.contains("sqlite")) {
            // SQLite gets a plain, non-pooled source and turns on DAO wrapping; a name matching no
            // branch leaves connectionSource unchanged (null on a first call).
            isSyncRequred = true;
            jdbcString = "jdbc:sqlite:" + hostOrFile;
            connectionSource = new JdbcConnectionSource(jdbcString);
        }

        // DAOs are built before the tables exist; createTables then checks each table through
        // them.
        initDAOs();
        createTables();
    }

    public static String getConnectionString(String className, String hostOrFile, int port, String db, String username,
            String password) {
        String jdbcString = "";
        if (className.contains("mysql")) {
            jdbcString = "jdbc:mysql://" + hostOrFile + ":" + port + "/" + db
                    + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
        }
        if (className.contains("mariadb")) {
            jdbcString = "jdbc:mariadb://" + hostOrFile + ":" + port + "/" + db
                    + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
        } else if (className.contains("postgre")) {
            jdbcString = "jdbc:postgresql://" + hostOrFile + ":" + port + "/" + db;
        } else if (className.contains("microsoft.sqlserver")) {
            jdbcString = "jdbc:sqlserver://" + hostOrFile + ":" + port + ";databaseName=" + db;
        } else if (className.contains("oracle")) {
            jdbcString = "jdbc:oracle:thin:@//" + hostOrFile + ":" + port + "/" + db;
        } else if (className.contains("sqlite")) {
            jdbcString = "jdbc:sqlite:" + hostOrFile;
        }
        return jdbcString;
    }

    /**
     * Creates the database itself on MySQL or MariaDB by connecting to the server root URL, with
     * no database in the path, since that database may not exist yet. The other backends get no
     * statement. Failures are logged, not thrown, and the temporary connection is closed either
     * way.
     */
    private static void initDataBase(String className, String host, int port, String db, String username,
            String password) throws SQLException {
        String dbSQL = "";
        String jdbcString = "";
        JdbcConnectionSource connSource = null;

        if (className.contains("mysql")) {
            jdbcString = "jdbc:mysql://" + host + ":" + port
                    + "/?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
            connSource = new JdbcConnectionSource(jdbcString, username, password, new MysqlDatabaseType());
            dbSQL = "create database if not exists " + db + " character set UTF8 collate utf8_general_ci";
        } else if (className.contains("mariadb")) {
            jdbcString = "jdbc:mariadb://" + host + ":" + port
                    + "/?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
            connSource = new JdbcConnectionSource(jdbcString, username, password, new MariaDbDatabaseType());
            dbSQL = "create database if not exists " + db + " character set UTF8 collate utf8_general_ci";
        } else if (className.contains("postgre")) {
            dbSQL = "";
        } else if (className.contains("microsoft.sqlserver")) {
            dbSQL = "";
        } else if (className.contains("oracle")) {
            dbSQL = "";
        }
        if (!dbSQL.isEmpty()) {
            try {
                // DummyModel's DAO serves only as a handle for running the raw statement.
                Dao dao = DaoManager.createDao(connSource, DummyModel.class);
                dao.executeRawNoArgs(dbSQL);
            } catch (Exception e) {
                logger.error("Unable to create database ", e);
            } finally {
                connSource.closeQuietly();
            }
        }
    }

    /**
     * Replaces the class list; names that fail to load are logged and skipped, so init goes on
     * with the rest.
     */
    private static void initClasses(ArrayList<String> classesToInit) throws SQLException, IOException, ClassNotFoundException {
        classes.clear();
        for (String className : classesToInit) {
            try {
                Class claz = Class.forName(className);
                classes.add(claz);
            } catch (Exception e) {
                logger.error("Init class " + className + " error", e);
            }
        }
    }

    /**
     * Opens its own connection through DriverManager, independent of connectionSource, and applies
     * the classpath changelog for the "prod" context; try-with-resources closes the connection.
     * Every failure is logged and swallowed, so callers cannot tell whether the migration ran.
     */
    public static void migrate(String className, String host, int port, String db, String username, String password,
            String changelogFile) {
        try {
            Class.forName(className);
            String jdbcString = getConnectionString(className, host, port, db, username, password);
            try (Connection conn = DriverManager.getConnection(jdbcString, username, password)) {
                DatabaseConnection liquibaseConnection = new JdbcConnection(conn);
                Database database = getDatabaseForMigration(className);
                database.setConnection(liquibaseConnection);
                Liquibase liquibase = new Liquibase(changelogFile, new ClassLoaderResourceAccessor(), database);
                liquibase.update("prod");
            }
        } catch (Exception e) {
            logger.error("DB migration error", e);
        }
    }

    /**
     * Maps the driver name to a Liquibase Database using the same substring rules as init. It
     * returns null when nothing matches, and migrate then logs the resulting exception.
     */
    private static Database getDatabaseForMigration(String className) {
        Database result = null;
        if (className.contains("mysql")) {
            result =  new MySQLDatabase();
        }
        if (className.contains("mariadb")) {
            result =   new MariaDBDatabase();
        } else if (className.contains("postgre")) {
            result = new PostgresDatabase();
        } else if (className.contains("microsoft.sqlserver")) {
            result = new MSSQLDatabase();
        } else if (className.contains("oracle")) {
            result = new OracleDatabase();
        } else if (className.contains("sqlite")) {
            result = new MySQLiteDatabase();
        }
        return result;
    }

    /**
     * Runs over every listed class after initDAOs; getDao reuses the cached DAO or creates one if
     * initDAOs left no entry.
     */
    private static void createTables() {
        for (Class claz : classes) {
            try {
                Dao dao = getDao(claz);
                // The existence check goes through the DAO; per-class failures (an SQLException, or
                // no DAO) are logged so the remaining tables still get created.
                if (!dao.isTableExists()) {
                    TableUtils.createTableIfNotExists(connectionSource, claz);
                }
            } catch (Exception e) {
                logger.error("Error while creating table for class:" + claz, e);
            }
        }
    }

    /**
     * Creates a fresh DAO on each call without touching the cache. On SQLException it prints the
     * stack trace and returns null; under SQLite the DAO is wrapped in MyDaoSynchronized.
     */
    public static Dao createDao(Class claz) {
        Dao result = null;
        try {
            result = DaoManager.createDao(connectionSource, claz);
            if (isSyncRequred) {
                result = new MyDaoSynchronized(result);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keys the cache by the entity's runtime class, so a subclass instance gets its own DAO. A
     * first lookup also appends the class to classes, which puts it into exportDB.
     */
    public static Dao getDao(Object entity) {
        Class claz = entity.getClass();
        if (!(daos.containsKey(claz))) {
            Dao dao = createDao(claz);
            daos.put(claz, dao);
            classes.add(claz);
        }
        return daos.get(entity.getClass());
    }

    /**
     * Loads the class by name and hands it to getDao(Class); an unknown name throws
     * ClassNotFoundException.
     */
    public static Dao getDao(String className) throws ClassNotFoundException {
        Class claz = Class.forName(className);
        return getDao(claz);
    }

    
    /**
     * Same lazy create-and-cache step as getDao(Object), keyed by the given class.
     */
    public static Dao getDao(Class claz) {
        if (!(daos.containsKey(claz))) {
            Dao dao = createDao(claz);
            daos.put(claz, dao);
            classes.add(claz);
        }
        return daos.get(claz);
    }

    /**
     * Creates a DAO for each listed class. A failing class is logged and gets no cache entry, so a
     * later getDao tries again.
     */
    private static void initDAOs() {
        for (Class claz : classes) {
            try {
                Dao dao = createDao(claz);
                daos.put(claz, dao);
            } catch (Exception e) {
                logger.error("Init DAO error for class:" + claz, e);
            }
        }
    }

    /**
     * Instance method that closes the static source, so it affects every user of the class; cached
     * DAOs stay in the map.
     */
    public void close() {
        if (connectionSource != null) {
            connectionSource.closeQuietly();
        }
    }

    public static void main(String[] args) {
        // Sets up basic console logging, then restores a fixed export file, emptying each table
        // before refilling it.
        org.apache.log4j.BasicConfigurator.configure();
        DBManager manager = new DBManager();
        try {
            String jdbcClaz = "com.mysql.cj.jdbc.Driver";
            String connString
                    = "jdbc:mysql://localhost:3306/?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
            String dbLogin = "dbuser";
            String dbPass = "<db-password>";
            String tempExportFile = "C:/Projects/Demo/conf/db_export.txt";
            restoreFromFile(tempExportFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row whose column equals value, or null. The value is bound through a
     * SelectArg placeholder rather than pasted into the SQL.
     */
    public static Object findOne(Class claz, String column, Object value)
            throws SQLException, IOException, InstantiationException, IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
        Dao dao = getDao(claz);
        QueryBuilder qb = dao.queryBuilder();
        SelectArg selectArg = new SelectArg(value);
        qb.where().eq(column, selectArg);
        return dao.queryForFirst(qb.prepare());

    }

    /**
     * Fills an existing instance: the DAO comes from the model's runtime class, and BeanUtils
     * copies the first match's properties into model. With no match, model is left unchanged.
     */
    public static void findOne(Object model, String column, Object value)
            throws SQLException, IOException, InstantiationException, IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
        Dao dao = getDao(model);
        QueryBuilder qb = dao.queryBuilder();
        SelectArg selectArg = new SelectArg();
        selectArg.setValue(value);
        qb.where().eq(column, selectArg);
        Object result = dao.queryForFirst(qb.prepare());
        if (result != null) {
            BeanUtils.copyProperties(model, result);
        }
    }

    /**
     * Reads the cache directly, so the class must already have a DAO from init or an earlier
     * getDao; otherwise dao is null and the call throws NullPointerException.
     */
    public static List findAll(Class claz)
            throws SQLException, IOException,
            InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException, ClassNotFoundException {
        Dao dao = daos.get(claz);
        return dao.queryForAll();
    }

    /**
     * Same cache precondition as findAll; returns every row where column equals value, bound as a
     * SelectArg.
     */
    public static List findAll(Class claz, String column, Object value)
            throws SQLException, IOException,
            InstantiationException, IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException, ClassNotFoundException {
        Dao dao = daos.get(claz);
        QueryBuilder qb = dao.queryBuilder();
        SelectArg selectArg = new SelectArg();
        selectArg.setValue(value);
        qb.where().eq(column, selectArg);
        return dao.query(qb.prepare());
    }

    /**
     * Builds an IN clause with one SelectArg per value. For example, values [3, 7] give column IN
     * (?,?) bound to 3 and 7. Same cache precondition as findAll.
     */
    public static List findAllIn(Class claz, String column, ArrayList<Object> values)
            throws SQLException, IOException,
            InstantiationException, IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException, ClassNotFoundException {
        Dao dao = daos.get(claz);
        QueryBuilder qb = dao.queryBuilder();

        List<SelectArg> selectArgs = new ArrayList<>();
        for (Object value : values) {
            selectArgs.add(new SelectArg(value));
        }

        qb.where().in(column, selectArgs);
        return dao.query(qb.prepare());
    }

    public ArrayList<String> getColumnsForClass(Class claz) {
        ArrayList<String> result = new ArrayList<>();
        Field[] fields = claz.getDeclaredFields();
        for (Field field: fields) {
            DatabaseField dataField = field.getAnnotation(DatabaseField.class);
            if (dataField != null) {
                String columnName = dataField.columnName();
                result.add(columnName);
            }
        }
        return result;
    }

    /**
     * A missing file is skipped with nothing logged.
     */
    public static void restoreFromFile(String fileName, boolean deleteOld) {
        File file = new File(fileName);
        if (file.exists()) {
            restoreFromFile(file, deleteOld);
        }
    }

    // Each line is a JSON object: a table header (table, class, columns) or a row of values
    public static void restoreFromFile(File file, boolean deleteOld) {

        // line and linesCount sit outside the try so the catch can report the last line read;
        // linesCount counts rows of the current table.
        String line = "";
        int linesCount = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String tableName = "";
            boolean tableNameValid = false;
            String className = "";
            JSONObject json = null;
            JSONArray jColumns = new JSONArray();
            // One DummyModel DAO runs every raw delete and insert, whatever the target table.
            Dao dao = createDao(DummyModel.class);
            while ((line = br.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // A header object carries table, class and columns together, so the checks below
                // run on it in order: set the table, delete old rows, then take the column list.
                json = new JSONObject(line);
                if (json.has("table")) {
                    if (!tableName.isEmpty() && linesCount > 0) {
                        logger.debug("Inserted " + linesCount + " lines to" + tableName);
                    }
                    linesCount = 0;
                    tableName = json.getString("table");
                    // tableName is concatenated into SQL, so only alphanumeric names pass; rows
                    // under a failing name are skipped until the next header.
                    tableNameValid = tableName.matches("[a-zA-Z0-9]+");
                    if (!tableNameValid) {
                        logger.error(tableName + " not matched regexp [a-zA-Z0-9]+");
                    }
                }

                if (json.has("class")) {
                    className = json.getString("class");
                    // With deleteOld, each table is emptied once at its header, before its rows
                    // are inserted.
                    if (deleteOld && tableNameValid) {
                        int deleted = dao.executeRawNoArgs("delete from " + tableName);
                        logger.info("Records deleted from " + tableName + " " + deleted);
                    }
                }

                if (json.has("columns")) {
                    jColumns = json.getJSONArray("columns");
                }

                // Row lines need a valid current table; they use the columns from the last header.
                if (json.has("values") && tableNameValid) {
                    linesCount++;
                    JSONArray jValues = json.getJSONArray("values");
                    String vals[] = new String[jValues.length()];
                    String SQL = "INSERT INTO " + tableName + " (";
                    // Values that are JSON null or the string "null" are left out. For example,
                    // columns [id, name, note] with values [5, "x", null] give INSERT INTO t
                    // (`id`,`name`) values (?,?) bound to "5" and "x". Both loops index by
                    // position and assume the same length.
                    for (int i = 0; i < jColumns.length(); i++) {
                        if (!jValues.get(i).equals(null) && !jValues.getString(i).equals("null")) {
                            // Backticks quote each column name, and any backtick inside a name is
                            // doubled.
                            SQL += "`" + jColumns.getString(i).replace("`", "``") + "`";
                            SQL += ",";
                        }

                    }
                    // Strips the trailing comma; when every value is null, the statement ends up
                    // with empty column and value lists.
                    if (SQL.endsWith(",")) {
                        SQL = SQL.substring(0, SQL.length() - 1);
                    }
                    SQL += ")";
                    SQL += " values (";
                    int c = 0;
                    for (int i = 0; i < jValues.length(); i++) {
                        if (!jValues.get(i).equals(null) && !jValues.getString(i).equals("null")) {
                            SQL += "?";
                            SQL += ",";
                            // Every value is bound as its string form, so the number 5 becomes
                            // "5".
                            vals[c] = jValues.get(i).toString();
                            c++;
                        }

                    }
                    if (SQL.endsWith(",")) {
                        SQL = SQL.substring(0, SQL.length() - 1);
                    }
                    SQL += ")";
                    // Copies the filled prefix so that the argument count matches the placeholder
                    // count.
                    String nonNullVals[] = new String[c];
                    for (int i = 0; i < c; i++) {
                        nonNullVals[i] = vals[i];
                    }

                    // A failing insert is logged and the restore moves on to the next line; other
                    // exceptions, such as malformed JSON, end the whole restore in the outer
                    // catch.
                    try {
                        dao.executeRaw(SQL, nonNullVals);
                    } catch (SQLException sqlEx) {
                        logger.error("Unable to insert values " + SQL + " " + jValues.toString(), sqlEx);
                    }
                }

            }
            // Logs the count for the last table, which no following header reports.
            if (!tableName.isEmpty() && linesCount > 0) {
                logger.debug("Inserted " + linesCount + " lines to " + tableName);
            }
        } catch (Exception e) {
            logger.error("restoreFromFile error " + file + ". Last line: " + line, e);
        }
    }

    /**
     * Writes one table as a header line holding table, class and column names, then one line per
     * row under "values", which is the layout restoreFromFile reads. With append true, several
     * tables can share one file. Errors are logged and the method returns normally.
     */
    public static void exportTable(Class claz, String fileName, boolean append) {
        String tableName = "";
        try {
            Dao dao = getDao(claz);
            // The table name comes from @DatabaseTable's tableName, or the DAO's default name when
            // that is empty; a class without that annotation fails here and only gets logged.
            Annotation an = claz.getAnnotation(DatabaseTable.class);

            Class<? extends Annotation> type = an.annotationType();
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("tableName")) {
                    // Reads tableName by reflection on the annotation type; the null argument
                    // array suits this no-argument method.
                    tableName = method.invoke(an, null).toString();
                    break;
                }

            }
            if (tableName.isEmpty()) {
                tableName = dao.getTableName();
            }
            File fout = new File(fileName);
            FileOutputStream fos = new FileOutputStream(fout, append);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
            JSONObject header = new JSONObject();
            header.put("table", tableName);
            header.put("class", claz.getName());
            // Selects every column, and the result's column names become the header's columns, so
            // restore matches values to columns by position.
            GenericRawResults<Object[]> rawResults
                    = dao.queryRaw("select * from " + tableName, new String[0]);

            String columns[] = rawResults.getColumnNames();
            header.put("columns", new JSONArray(columns));
            bw.write(header.toString());
            bw.newLine();
            // A single JSONObject is reused, and put replaces "values" for each row.
            JSONObject json = new JSONObject();
            for (Object[] resultArray : rawResults) {
                json.put("values", new JSONArray(resultArray));
                bw.write(json.toString());
                bw.newLine();
            }
            bw.close();
            rawResults.close();
        } catch (Exception e) {
            logger.error("exportTale error " + tableName + " " + claz, e);
        }
    }

    /**
     * Appends each known class's table to one file without truncating it first, so an existing
     * file keeps its earlier content.
     */
    public static void exportDB(String fileName) {
        for (Class claz : classes) {
            exportTable(claz, fileName, true);
        }
    }

    /**
     * Checks only that a file exists at the path, which fits an SQLite database file.
     */
    public static boolean isDBExists(String fileName) {
        File f = new File(fileName);
        return f.exists();
    }

}
