/*
 * Opens an ORMLite connection to a MySQL, MariaDB or SQLite database, picking the dialect from the
 * JDBC driver class name, then serves cached DAOs, equality and IN queries, and a line-based JSON
 * export and restore of whole tables. init must run before any instance query. It loads the
 * driver, resolves the entity class list, creates the schema over a temporary server connection,
 * builds the connection source, fills the DAO cache and creates missing tables. The classes list
 * and the daos map are shared state: init fills them, getDao adds to both on first use, and
 * exportDB walks classes. Migration and URL building are static and need no instance.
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
import liquibase.resource.FileSystemResourceAccessor;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Менеджер базы данных
 *
 */
public class DBManagerLocal {
    /**
     * Shared by all instances; most failures in this class are logged here and not rethrown, so
     * callers often get null or no effect instead of an exception.
     */
    static Logger logger = Logger.getLogger(DBManagerLocal.class.getName());
    /**
     * Null until init runs; every DAO made here is bound to it, so init must come before any query
     * or export.
     */
    private ConnectionSource connectionSource;
    /**
     * One DAO per entity class, filled by initDAOs for the init list and by getDao on first use; a
     * class whose DAO could not be made has no entry, so lookups for it return null.
     */
    private ConcurrentHashMap<Class, Dao> daos = new ConcurrentHashMap<>();
    // Все таблицы представляем в виде списка классов для создания
    private ArrayList<Class> classes = new ArrayList<>();


    /**
     * Order matters: the class list must be resolved and the database created before the pool
     * connects, and the DAOs and tables need the connection source.
     */
    public void init(String className, String hostOrFile, int port, String db, String username, String password, ArrayList<String> classesToInit) throws ClassNotFoundException, SQLException, IOException {
        // Loading the driver class fails early with ClassNotFoundException when the driver is not
        // on the classpath, before any connection is tried.
        Class.forName(className);
        // Runs first so initDAOs and createTables see the resolved classes.
        initClasses(classesToInit);
        // Это строка для Postgres
        String jdbcString = "";
        // Создаим пустую базу данных с помощью временного подключения, если ее нет
        initDataBase(className, hostOrFile, port, db, username, password);
        // Формируем строку соединения JDBC
        if (className.contains("mysql")) {
            jdbcString = "jdbc:mysql://" + hostOrFile + ":" + port + "/" + db + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8&nullDatabaseMeansCurrent=true";
            // Pooled source with the MySQL dialect; the next line makes the pool test its
            // connections every 60000 ms, that is once a minute.
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new MysqlDatabaseType());
            ((JdbcPooledConnectionSource)connectionSource).setCheckConnectionsEveryMillis(60000);
        }

        // A separate if, not an else: for a driver name containing only "mysql" none of these
        // branches match, so the MySQL source built above stays in place.
        if (className.contains("mariadb")) {
            jdbcString = "jdbc:mariadb://" + hostOrFile + ":" + port + "/" + db + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8&nullDatabaseMeansCurrent=true";
            // MariaDB gets the same URL shape and also the MySQL dialect type.
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new MysqlDatabaseType());
        } else if (className.contains("postgre")) {
            // ToDo вставить сюда connection string
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new PostgresDatabaseType());
        } else if (className.contains("microsoft.sqlserver")) {
            // ToDo вставить сюда connection string
            connectionSource = new JdbcPooledConnectionSource(jdbcString, username, password, new SqlServerDatabaseType());
        } else if (className.contains("oracle")) {
            // ToDo вставить сюда connection string
            connectionSource = new JdbcConnectionSource(jdbcString, username, password, new OracleDatabaseType());
        } else if (className.contains("sqlite")) {
            // For SQLite hostOrFile is the database file path and port, db and credentials are
            // ignored; "data/app.db" gives "jdbc:sqlite:data/app.db".
            jdbcString = "jdbc:sqlite:" + hostOrFile;
            // A plain, non-pooled source that takes only the URL.
            connectionSource = new JdbcConnectionSource(jdbcString);
        }

        // Needs connectionSource, so it must follow the branch chain above.
        initDAOs();
        // Uses the DAOs just cached to check which tables already exist.
        createTables();
    }

    /**
     * Builds the same URLs as init but without nullDatabaseMeansCurrent; migrate relies on it, and
     * it returns an empty string when no branch builds a URL.
     */
    public static String getConnectionString(String className, String hostOrFile, int port, String db, String username, String password) {
        String jdbcString = "";
        if (className.contains("mysql")) {
            jdbcString = "jdbc:mysql://" + hostOrFile + ":" + port + "/" + db + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
        }

        if (className.contains("mariadb")) {
            jdbcString = "jdbc:mariadb://" + hostOrFile + ":" + port + "/" + db + "?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
        } else if (className.contains("postgre")) {
            // ToDo вставить сюда connection string
        } else if (className.contains("microsoft.sqlserver")) {
            // ToDo вставить сюда connection string
        } else if (className.contains("oracle")) {
            // ToDo вставить сюда connection string
        } else if (className.contains("sqlite")) {
            jdbcString = "jdbc:sqlite:" + hostOrFile;
        }

        return jdbcString;
    }

    /**
     * Connects to the server root, with no database in the path, so the database can be created
     * before anything connects to it.
     */
    private static void initDataBase(String className, String host, int port, String db, String username, String password) throws SQLException{
        String dbSQL = "";
        String jdbcString = "";
        JdbcConnectionSource connSource = null;
        if (className.contains("mysql")) {
            // Для начала создаем пустую базу данных
            jdbcString = "jdbc:mysql://" + host + ":" + port + "/?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
            // Temporary source used only for the create statement below.
            connSource = new JdbcConnectionSource(jdbcString, username, password, new MysqlDatabaseType());
            // The database name is put into the SQL as given; "if not exists" makes repeated init
            // calls harmless when the database is already there.
            dbSQL = "create database if not exists " + db + " character set UTF8 collate utf8_general_ci";
        } else if (className.contains("mariadb")) {
            // Для начала создаем пустую базу данных
            jdbcString = "jdbc:mariadb://" + host + ":" + port + "/?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
            // Same server-root connection as MySQL, with the MariaDB dialect.
            connSource = new JdbcConnectionSource(jdbcString, username, password, new MariaDbDatabaseType());
            dbSQL = "create database if not exists " + db + " character set UTF8 collate utf8_general_ci";
        } else if (className.contains("postgre")) {
            // ToDo вставить сюда connection string
            dbSQL = "";
        } else if (className.contains("microsoft.sqlserver")) {
            // ToDo вставить сюда connection string
            dbSQL = "";
        } else if (className.contains("oracle")) {
            // ToDo вставить сюда connection string
            dbSQL = "";
        }

        // An empty statement means no creation step, which is the case for SQLite and for every
        // other branch here.
        if (!dbSQL.isEmpty()) {
            try {
                // DummyModel only supplies a DAO handle for running raw SQL on the temporary
                // source.
                Dao dao = DaoManager.createDao(connSource, DummyModel.class);
                dao.executeRawNoArgs(dbSQL);
            } catch (Exception e) {
                // Logged and not rethrown, so init goes on and tries the real connection anyway.
                logger.error("Unable to create database ", e);
            }
        }
    }

    /**
     * Clearing first makes a repeated init replace the list; names that cannot be loaded are
     * logged and skipped, so the list can end up shorter than the input.
     */
    private void initClasses(ArrayList<String> classesToInit) throws SQLException, IOException, ClassNotFoundException {
            classes.clear();
            Class claz;
            for (String className: classesToInit){
                try {
                    claz = Class.forName(className);
                    classes.add(claz);
                }catch(Exception e){
                    logger.error("Init class " + className + " error", e);
                }
            }
    }

    /**
     * Static and independent of init: opens its own plain JDBC connection from
     * getConnectionString, runs Liquibase on it and closes it.
     */
    public static void migrate(String className, String host, int port, String db, String username,String password, String changelogFile) {
        try {
            Class.forName(className);
            String databaseUrl = getConnectionString(className, host, port, db, username, password);
            Connection conn = DriverManager.getConnection(databaseUrl, username, password);
            DatabaseConnection liquibaseConnection = new JdbcConnection(conn);
            // Chooses the Liquibase dialect by the same substring rules as the URL.
            Database database = getDatabaseForMigration(className);
            database.setConnection(liquibaseConnection);
            // The changelog path is read from the file system through FileSystemResourceAccessor,
            // not from the classpath.
            Liquibase liquibase = new Liquibase(changelogFile,
                    new FileSystemResourceAccessor(), database);
            // Applies the changesets not yet applied, limited to the "prod" context; Liquibase
            // records applied changesets in the database, so a rerun applies only new ones.
            liquibase.update("prod");
            conn.close();
        } catch (Exception e) {
            // Every failure, including a bad URL or changelog, is only logged; the caller gets no
            // result or exception.
            logger.error("DB migration error", e);
        }
    }

    /**
     * Returns null when the driver name matches no branch.
     */
    private static Database getDatabaseForMigration(String className){
        Database o = null;
        if (className.contains("mysql")) {
            o = new MySQLDatabase();
        }

        if (className.contains("mariadb")) {
            o = new MariaDBDatabase();
        } else if (className.contains("postgre")) {
            o = new PostgresDatabase();
        } else if (className.contains("microsoft.sqlserver")) {
            o = new MSSQLDatabase();
        } else if (className.contains("oracle")) {
            o = new OracleDatabase();
        } else if (className.contains("sqlite")) {
            // SQLite uses the project's own MySQLiteDatabase class.
            o = new MySQLiteDatabase();
        }

        return o;
    }


    private void createTables(){
        // Creates missing tables for every registered class. A failure for one class, an
        // SQLException or a DAO that could not be made, is logged and the rest still run.
        Dao dao;
        for (Class claz: classes) {
            try {
                dao = getDao(claz);
                boolean result = dao.isTableExists();
                if (!result) {
                    // ORMLite builds the table from the class's annotations.
                    TableUtils.createTableIfNotExists(connectionSource, claz);
                }
            } catch (Exception e) {
                logger.error("Error while creating table for class:" + claz, e);
            }
        }
    }

    /**
     * Создать DAO
     * @param claz класс
     * @return дао
     */
    public Dao createDao(Class claz) {
        // Bypasses the daos cache and the classes list; each call asks DaoManager directly and
        // returns null after printing the trace on SQLException.
        Dao result = null;
        try {
            result = DaoManager.createDao(connectionSource, claz);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Создать DAO по типу переданного объекта
     * @param entity любой объект
     * @return ДАО
     */
    public Dao getDao(Object entity) {
        // Uses the runtime class, so an instance of a subclass gets its own DAO entry.
        Class claz = entity.getClass();
        // On first use the DAO is created, cached and the class appended to classes, so exportDB
        // later includes it as well.
        if (!daos.containsKey(claz)) {
            try {
                Dao dao = DaoManager.createDao(connectionSource, claz);
                daos.put(claz, dao);
                classes.add(claz);
            } catch (SQLException e) {
                // Nothing is cached on failure, so the lookup below returns null.
                e.printStackTrace();
            }
        }
        return daos.get(entity.getClass());
    }

    /**
     * Создать DAO
     * @param className имя класса
     * @return дао
     * @throws ClassNotFoundException если класс не найден
     */
    public Dao getDao(String className) throws ClassNotFoundException {
        // Unlike initClasses, an unknown class name propagates ClassNotFoundException to the
        // caller.
        Class claz = Class.forName(className);
        return getDao(claz);
    }

    /**
     * Получить ДАО по классу
     * @param claz класс
     * @return дао
     */
    public Dao getDao(Class claz) {
        // Same lazy create-cache-register path as the object overload.
        if (!daos.containsKey(claz)) {
            try {
                Dao dao = DaoManager.createDao(connectionSource, claz);
                daos.put(claz, dao);
                classes.add(claz);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return daos.get(claz);
    }

    /**
     * Инициализировать ДАО для всех классов из списка classes
     */
    private void initDAOs(){
        Dao dao;
        for (Class claz: classes) {
            try {
                // Does not touch classes, because every class here already came from that list.
                dao = DaoManager.createDao(connectionSource, claz);
                daos.put(claz, dao);
            } catch (Exception e) {
                logger.error("Init DAO error for class:" + claz, e);
            }
        }
    }

    /**
     * Закрыть соединенице с БД
     */
    public void close(){
        // The guard lets close be called when init never ran; closeQuietly swallows errors raised
        // while closing.
        if (connectionSource!=null){
            connectionSource.closeQuietly();
        }
    }

    public static void main(String[] args) {
        // Sets up log4j console output so the logger above prints.
        BasicConfigurator.configure();

        DBManagerLocal manager = new DBManagerLocal();
        try {
            String jdbcClaz = "com.mysql.cj.jdbc.Driver";
            String connString = "jdbc:mysql://localhost:3306/?serverTimezone=UTC&useUnicode=true&characterEncoding=utf-8";
            String dbLogin = "dbuser";
            String dbPass = "<DB_PASSWORD>";

            String s = "C:/Projects/app/conf/db_export.txt";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Сказочный метод, который будет возвращать объект сразу заполенным
    public Object findOne(Class claz, String column, Object value) throws SQLException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException{
        // Goes through getDao, so a class not given to init is registered here.
        Dao dao = getDao(claz);
        QueryBuilder qb = dao.queryBuilder();
        // The value is bound as a statement parameter rather than pasted into the SQL.
        SelectArg selectArg = new SelectArg(value);
        qb.where().eq(column, selectArg);
        // Returns the first matching row, or null when nothing matches.
        return dao.queryForFirst(qb.prepare());
    }

    //Сказочный метод, который будет возвращать объект сразу заполенным. Достигается отражением
    @SuppressWarnings("null")
    public void findOne(Object model, String column, Object value) throws SQLException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException{
        // Resolves the DAO from the model's runtime class.
        Dao dao = getDao(model);
        QueryBuilder qb = dao.queryBuilder();
        SelectArg selectArg = new SelectArg();
        selectArg.setValue(value);
        qb.where().eq(column, selectArg);
        Object result = dao.queryForFirst(qb.prepare());
        if (result!=null) {
            // copyProperties copies the found row's bean properties into model; with no match
            // model is left unchanged.
            BeanUtils.copyProperties(model, result);
        }
    }

    public List findAll(Class claz) throws SQLException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException{
        // No lazy creation here: the class must already have a DAO from init or an earlier getDao
        // call.
        Dao dao = daos.get(claz);
        return dao.queryForAll();
    }

    /**
     * Same precondition as above; returns every row whose column equals value.
     */
    public List findAll(Class claz, String column, Object value) throws SQLException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException{
        Dao dao = daos.get(claz);
        QueryBuilder qb = dao.queryBuilder();
        SelectArg selectArg = new SelectArg();
        selectArg.setValue(value);
        qb.where().eq(column, selectArg);
        return dao.query(qb.prepare());
    }

    /**
     * One bound argument per value, so values [1, 2, 3] become column IN (?,?,?); same DAO
     * precondition as findAll.
     */
    public List findAllIn(Class claz, String column, ArrayList<Object> values) throws SQLException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException{
        Dao dao = daos.get(claz);
        QueryBuilder qb = dao.queryBuilder();
        List<SelectArg> selectArgs = new ArrayList<SelectArg>();
        for (Object o: values) {
            selectArgs.add(new SelectArg(o));
        }
        qb.where().in(column, selectArgs);
        return dao.query(qb.prepare());
    }

    /**
     * Получить список имен колонок для класса
     * @param claz класс
     * @return список имен колонок
     */
    public ArrayList<String> getColumnsForClass(Class claz){
        // Reads only fields declared on claz itself, not inherited ones, and returns each
        // annotation's columnName rather than the field name, in getDeclaredFields order.
        ArrayList<String> result = new ArrayList<>();
        Field[] fields = claz.getDeclaredFields();
        DatabaseField dataField;
        String columnName;
        for (Field field: fields) {
            dataField = field.getAnnotation(DatabaseField.class);
            if (dataField!=null) {
                columnName = dataField.columnName();
                result.add(columnName);
            }
        }
        return result;
    }

    /**
     * A missing file is silently ignored.
     */
    public void restoreFromFile(String fileName, boolean deleteOld) {
        File file = new File(fileName);
        if (file.exists()) {
            restoreFromFile(file, deleteOld);
        }
    }

    /**
     * Reads one JSON object per line: a header with table, class and columns, then one values line
     * per row, the format exportTable writes.
     */
    public void restoreFromFile(File file, boolean deleteOld)  {
        String line = "";
        int linesCount = 0;
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));){
            String tableName = "";
            String claz = "";
            JSONArray jValues;
            JSONArray jColumns = new JSONArray();
            JSONObject json;
            Dao dao;
            // Raw-SQL handle for the deletes and inserts, independent of the entity classes.
            dao = DaoManager.createDao(connectionSource, DummyModel.class);
            while ((line= br.readLine()) !=null) {
                // Blank lines are skipped before parsing.
                if (line.isEmpty()){
                    continue;
                }
                json = new JSONObject(line);
                // Начало новой таблицы
                if (json.has("table")) {
                    // A new header closes the previous table, so its insert count is logged here.
                    if((!tableName.isEmpty())&&(linesCount>0)){
                        logger.debug("Inserted " + linesCount + " lines to" + tableName);
                    }
                    linesCount=0;
                    tableName = json.getString("table");
                    // The name is concatenated into SQL, so only letters and digits pass; a
                    // rejected name empties tableName and its values lines are skipped until the
                    // next valid header.
                    if (!tableName.matches("[a-zA-Z0-9]+")) {
                        logger.error(tableName + " not matched regexp [a-zA-Z0-9]+");
                        tableName = "";
                    }
                }

                // Удаление старых записей таблицы, если требуется
                if (json.has("class")) {
                    claz = json.getString("class");
                    // Header keys are checked in this order, so on a header line tableName is
                    // already the new table when the delete runs.
                    if (deleteOld && !tableName.isEmpty()) {
                        int deleted = dao.executeRawNoArgs("delete from " + tableName);
                        logger.info("Records deleted from " + tableName + " " + deleted);
                    }
                }

                //Чтение названий колонок
                if (json.has("columns")) {
                    // Columns stay in effect for all following values lines until the next header.
                    jColumns = json.getJSONArray("columns");
                }

                // Вставка значений из массивов в соответсвующие колонки
                if (json.has("values") && !tableName.isEmpty()) {
                    // Counts every values line attempted, including inserts that fail below.
                    linesCount++;
                    jValues = json.getJSONArray("values");
                    final int ARGS_LEN = jValues.length();
                    // Sized for all values and compacted later, because null entries are dropped.
                    String[] vals = new String[ARGS_LEN];

                    // Example: columns ["id","name","note"] and values ["7","Ann",null] give
                    // INSERT INTO users (`id`,`name`) values (?,?) with arguments ["7","Ann"].
                    String SQL = "INSERT INTO " + tableName + " (";
                    // Формируем строку для подготовки statement с колонками
                    for (int i = 0; i < jColumns.length(); i++) {
                        // A JSON null or the text "null" drops the column from the insert, so the
                        // database applies its own default; values must be at least as long as
                        // columns.
                        if((jValues.get(i).equals(null))||(jValues.getString(i).equals("null"))){
                            continue;
                        }
                        // Backtick quoting with embedded backticks doubled, so a`b becomes `a``b`.
                        SQL +="`"+ jColumns.getString(i).replace("`", "``")+"`";
                        SQL+=",";
                    }
                    //Обрезаем последнюю запятую
                    if (SQL.endsWith(",")) {
                        // Removes the trailing comma; with every value null the list stays empty.
                        SQL = SQL.substring(0, SQL.length()-1);
                    }
                    SQL +=")";

                    // Формируем строку для подготовки statement со знаками вопроса
                    SQL +=" values (";
                    // Counts placeholders, which must match the kept columns one for one.
                    int count = 0;
                    for (int i=0; i<jValues.length(); i++) {
                        if((jValues.get(i).equals(null))||(jValues.getString(i).equals("null"))){
                            continue;
                        }
                        SQL += "?";
                        SQL+=",";
                        // Every value is passed as its string form and left to the driver to
                        // convert.
                        vals[count] = jValues.get(i).toString();
                        count++;
                    }
                    //Обрезаем последнюю запятую
                    if (SQL.endsWith(",")) {
                        SQL = SQL.substring(0, SQL.length()-1);
                    }
                    SQL +=")";
                    //Обрезаем массив пустот
                    String[] nonNullVals = new String[count];
                    for (int i=0; i< count; i++) {
                        nonNullVals[i] = vals[i];
                    }
                    try  {
                        // A failed row is logged and the loop moves on to the next line.
                        dao.executeRaw(SQL, nonNullVals);
                    } catch (SQLException e){
                        logger.error("Unable to insert values " + SQL + " " + jValues.toString(), e);
                    }
                }
            }
            br.close();
            // Logs the count for the last table, which no later header closes.
            if((!tableName.isEmpty())&&(linesCount>0)){
                logger.debug("Inserted " + linesCount + " lines to " + tableName);
            }
        } catch (Exception e) {
            // The last line read is logged to locate the failing input.
            logger.error("restoreFromFile error " + file + ". Last line: " + line, e);
        }
    }

    /**
     * Writes one header line and then one values line per row, in the format restoreFromFile
     * reads.
     */
    public void exportTable(Class claz, String fileName, boolean append){
        BufferedWriter bw;
        JSONObject header;
        JSONObject json;
        FileOutputStream fos;
        String tableName="";
        try {
            // Registers the class through getDao if needed.
            Dao dao = getDao(claz);
            // Узнаем имя таблицы
            Annotation an = claz.getAnnotation(DatabaseTable.class);
            // The table name comes from the @DatabaseTable tableName attribute, or the DAO's default
            // name when that is empty; a class without that annotation fails here and is only logged.
            Class<? extends Annotation> type = an.annotationType();
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("tableName")) {
                    tableName = method.invoke(an, null).toString();
                    break;
                }
            }
            if (tableName.isEmpty()) {
                tableName = dao.getTableName();
            }

            File fout = new File(fileName);
            // With append true the new lines follow the existing content; with false the file is
            // truncated first.
            fos = new FileOutputStream(fout, append);
            bw = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
            //Пишем заголовок
            header = new JSONObject();
            // These keys match what restoreFromFile looks for.
            header.put("table", tableName);
            header.put("class", claz.getName());

            GenericRawResults<Object[]> rawResults =
                    dao.queryRaw("select * from "+tableName);

            // Columns come from select * itself, so each values array lines up with this list by
            // index.
            String[] columns = rawResults.getColumnNames();
            header.put("columns", new JSONArray(columns));
            bw.write(header.toString());
            bw.newLine();
            //Пишем значения
            json = new JSONObject();
            for (Object[] resultArray : rawResults) {
                // The same object is reused; put replaces "values", so each line holds only the
                // current row.
                json.put("values", new JSONArray(resultArray));
                bw.write(json.toString());
                bw.newLine();
            }

            bw.close();
            rawResults.close();
        } catch (Exception e) {
            logger.error("exportTale error "+tableName+" " +claz, e);
        }
    }

    /**
     * Appends every listed class to the same file in list order; an existing file keeps its
     * content and the new tables follow it.
     */
    public void exportDB(String fileName){
        for (Class claz: classes) {
            exportTable(claz, fileName, true);
        }
    }

    /**
     * True for any existing path, file or directory.
     */
    public static boolean isDBExists(String fileName){
        File f = new File(fileName);
        return f.exists();
    }
}
