/*
 * Wraps an ORMLite Dao and forwards each interface method to it inside a synchronized block on one
 * static monitor, so no two threads run any wrapped call at the same time, whatever the entity
 * type. The lock covers only the forwarded call itself: objects handed back, such as iterators,
 * builders and raw results, are used later without it. Because Java monitors are reentrant, a
 * thread already inside a wrapped call, for example in a callBatchTasks callable, can call wrapper
 * methods again without blocking.
 */
package com.dorribex.db;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DatabaseResultsMapper;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A Dao that runs every call of the wrapped DAO under one lock shared by all DAOs, so that calls on the single
 * SQLite connection never overlap.
 */
public class MyDaoSynchronized<T, ID> implements Dao<T, ID> {
	/**
	 * Static and private, so every MyDaoSynchronized instance, whatever its T and ID, shares this
	 * one monitor, and no outside code can lock it.
	 */
	private static final Object LOCK = new Object();
	/**
	 * All work goes to this DAO; calls made on it directly, not through the wrapper, skip the
	 * lock.
	 */
	private final Dao<T, ID> delegate;

	public MyDaoSynchronized(Dao<T, ID> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Each method follows the same pattern: take LOCK, forward the same arguments, and return or
	 * rethrow whatever the delegate does, since synchronized also releases the monitor when an
	 * exception is thrown.
	 */
	@Override
	public T queryForId(ID id) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForId(id);
		}
	}

	@Override
	public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForFirst(preparedQuery);
		}
	}

	@Override
	public List<T> queryForAll() throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForAll();
		}
	}

	@Override
	public List<T> queryForEq(String fieldName, Object value) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForEq(fieldName, value);
		}
	}

	@Override
	public List<T> queryForMatching(T matchObj) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForMatching(matchObj);
		}
	}

	@Override
	public List<T> queryForMatchingArgs(T matchObj) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForMatchingArgs(matchObj);
		}
	}

	@Override
	public List<T> queryForFieldValues(Map<String, Object> fieldValues) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForFieldValues(fieldValues);
		}
	}

	@Override
	public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForFieldValuesArgs(fieldValues);
		}
	}

	@Override
	public T queryForSameId(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForSameId(data);
		}
	}

	/**
	 * Only creating the builder is locked; queries built and run from it later happen after this
	 * method has released LOCK.
	 */
	@Override
	public QueryBuilder<T, ID> queryBuilder() {
		synchronized (LOCK) {
			return delegate.queryBuilder();
		}
	}

	@Override
	public UpdateBuilder<T, ID> updateBuilder() {
		synchronized (LOCK) {
			return delegate.updateBuilder();
		}
	}

	@Override
	public DeleteBuilder<T, ID> deleteBuilder() {
		synchronized (LOCK) {
			return delegate.deleteBuilder();
		}
	}

	@Override
	public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
		synchronized (LOCK) {
			return delegate.query(preparedQuery);
		}
	}

	/**
	 * A create waits here while another thread holds LOCK in any wrapper, including one for a
	 * different table.
	 */
	@Override
	public int create(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.create(data);
		}
	}

	@Override
	public int create(Collection<T> datas) throws SQLException {
		synchronized (LOCK) {
			return delegate.create(datas);
		}
	}

	/**
	 * The existence check and the insert happen in one delegate call, so no other wrapped call can
	 * slip in between them.
	 */
	@Override
	public T createIfNotExists(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.createIfNotExists(data);
		}
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.createOrUpdate(data);
		}
	}

	@Override
	public int update(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.update(data);
		}
	}

	@Override
	public int updateId(T data, ID newId) throws SQLException {
		synchronized (LOCK) {
			return delegate.updateId(data, newId);
		}
	}

	@Override
	public int update(PreparedUpdate<T> preparedUpdate) throws SQLException {
		synchronized (LOCK) {
			return delegate.update(preparedUpdate);
		}
	}

	@Override
	public int refresh(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.refresh(data);
		}
	}

	@Override
	public int delete(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.delete(data);
		}
	}

	@Override
	public int deleteById(ID id) throws SQLException {
		synchronized (LOCK) {
			return delegate.deleteById(id);
		}
	}

	/**
	 * A collection delete is one locked call, so other threads wait until all of it is done.
	 */
	@Override
	public int delete(Collection<T> datas) throws SQLException {
		synchronized (LOCK) {
			return delegate.delete(datas);
		}
	}

	@Override
	public int deleteIds(Collection<ID> ids) throws SQLException {
		synchronized (LOCK) {
			return delegate.deleteIds(ids);
		}
	}

	@Override
	public int delete(PreparedDelete<T> preparedDelete) throws SQLException {
		synchronized (LOCK) {
			return delegate.delete(preparedDelete);
		}
	}

	/**
	 * The iterator is returned after LOCK is released, so hasNext, next and close run unlocked,
	 * and a long iteration does not block other threads.
	 */
	@Override
	public CloseableIterator<T> iterator() {
		synchronized (LOCK) {
			return delegate.iterator();
		}
	}

	@Override
	public CloseableIterator<T> iterator(int resultFlags) {
		synchronized (LOCK) {
			return delegate.iterator(resultFlags);
		}
	}

	@Override
	public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery) throws SQLException {
		synchronized (LOCK) {
			return delegate.iterator(preparedQuery);
		}
	}

	@Override
	public CloseableIterator<T> iterator(PreparedQuery<T> preparedQuery, int resultFlags) throws SQLException {
		synchronized (LOCK) {
			return delegate.iterator(preparedQuery, resultFlags);
		}
	}

	/**
	 * As with iterator, the iterable is used outside the lock.
	 */
	@Override
	public CloseableWrappedIterable<T> getWrappedIterable() {
		synchronized (LOCK) {
			return delegate.getWrappedIterable();
		}
	}

	@Override
	public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> preparedQuery) {
		synchronized (LOCK) {
			return delegate.getWrappedIterable(preparedQuery);
		}
	}

	/**
	 * Locked like the rest, so it waits for any running call in another thread.
	 */
	@Override
	public void closeLastIterator() throws IOException {
		synchronized (LOCK) {
			delegate.closeLastIterator();
		}
	}

	/**
	 * Reading from the returned GenericRawResults happens after LOCK is released.
	 */
	@Override
	public GenericRawResults<String[]> queryRaw(String query, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(query, arguments);
		}
	}

	@Override
	public <UO> GenericRawResults<UO> queryRaw(String query, RawRowMapper<UO> mapper, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(query, mapper, arguments);
		}
	}

	@Override
	public <UO> GenericRawResults<UO> queryRaw(String query, DataType[] columnTypes, RawRowObjectMapper<UO> mapper, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(query, columnTypes, mapper, arguments);
		}
	}

	@Override
	public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(query, columnTypes, arguments);
		}
	}

	@Override
	public <UO> GenericRawResults<UO> queryRaw(String query, DatabaseResultsMapper<UO> mapper, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(query, mapper, arguments);
		}
	}

	/**
	 * Returns a plain long, so the whole query and its result are covered by the lock.
	 */
	@Override
	public long queryRawValue(String query, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRawValue(query, arguments);
		}
	}

	/**
	 * Raw statements are serialized with every other wrapped call, so schema or data changes made
	 * here never overlap one.
	 */
	@Override
	public int executeRaw(String statement, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.executeRaw(statement, arguments);
		}
	}

	@Override
	public int executeRawNoArgs(String statement) throws SQLException {
		synchronized (LOCK) {
			return delegate.executeRawNoArgs(statement);
		}
	}

	@Override
	public int updateRaw(String statement, String... arguments) throws SQLException {
		synchronized (LOCK) {
			return delegate.updateRaw(statement, arguments);
		}
	}

	/**
	 * The callable runs entirely with LOCK held. Its own wrapper calls on this thread re-enter
	 * freely, but if it waits for another thread that needs LOCK, both stop for good.
	 */
	@Override
	public <CT> CT callBatchTasks(Callable<CT> callable) throws Exception {
		synchronized (LOCK) {
			return delegate.callBatchTasks(callable);
		}
	}

	/**
	 * Even calls that may not touch the database, such as this one, extractId or getDataClass,
	 * wait for LOCK.
	 */
	@Override
	public String objectToString(T data) {
		synchronized (LOCK) {
			return delegate.objectToString(data);
		}
	}

	@Override
	public boolean objectsEqual(T data1, T data2) throws SQLException {
		synchronized (LOCK) {
			return delegate.objectsEqual(data1, data2);
		}
	}

	@Override
	public ID extractId(T data) throws SQLException {
		synchronized (LOCK) {
			return delegate.extractId(data);
		}
	}

	@Override
	public Class<T> getDataClass() {
		synchronized (LOCK) {
			return delegate.getDataClass();
		}
	}

	@Override
	public FieldType findForeignFieldType(Class<?> clazz) {
		synchronized (LOCK) {
			return delegate.findForeignFieldType(clazz);
		}
	}

	@Override
	public boolean isUpdatable() {
		synchronized (LOCK) {
			return delegate.isUpdatable();
		}
	}

	/**
	 * isTableExists and countOf give a snapshot; the value can change once LOCK is released,
	 * before the caller acts on it.
	 */
	@Override
	public boolean isTableExists() throws SQLException {
		synchronized (LOCK) {
			return delegate.isTableExists();
		}
	}

	@Override
	public long countOf() throws SQLException {
		synchronized (LOCK) {
			return delegate.countOf();
		}
	}

	@Override
	public long countOf(PreparedQuery<T> preparedQuery) throws SQLException {
		synchronized (LOCK) {
			return delegate.countOf(preparedQuery);
		}
	}

	@Override
	public void assignEmptyForeignCollection(T parent, String fieldName) throws SQLException {
		synchronized (LOCK) {
			delegate.assignEmptyForeignCollection(parent, fieldName);
		}
	}

	@Override
	public <FT> ForeignCollection<FT> getEmptyForeignCollection(String fieldName) throws SQLException {
		synchronized (LOCK) {
			return delegate.getEmptyForeignCollection(fieldName);
		}
	}

	/**
	 * Switching the cache on or off is serialized with all other wrapped calls.
	 */
	@Override
	public void setObjectCache(boolean enabled) throws SQLException {
		synchronized (LOCK) {
			delegate.setObjectCache(enabled);
		}
	}

	@Override
	public void setObjectCache(ObjectCache objectCache) throws SQLException {
		synchronized (LOCK) {
			delegate.setObjectCache(objectCache);
		}
	}

	@Override
	public ObjectCache getObjectCache() {
		synchronized (LOCK) {
			return delegate.getObjectCache();
		}
	}

	@Override
	public void clearObjectCache() {
		// Clearing happens between other wrapped calls, never during one.
		synchronized (LOCK) {
			delegate.clearObjectCache();
		}
	}

	@Override
	public T mapSelectStarRow(DatabaseResults results) throws SQLException {
		synchronized (LOCK) {
			return delegate.mapSelectStarRow(results);
		}
	}

	@Override
	public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
		synchronized (LOCK) {
			return delegate.getSelectStarRowMapper();
		}
	}

	@Override
	public RawRowMapper<T> getRawRowMapper() {
		synchronized (LOCK) {
			return delegate.getRawRowMapper();
		}
	}

	/**
	 * The answer holds only while LOCK is held; another thread may create or delete that id right
	 * after.
	 */
	@Override
	public boolean idExists(ID id) throws SQLException {
		synchronized (LOCK) {
			return delegate.idExists(id);
		}
	}

	/**
	 * LOCK is held only while the connection is obtained, not until endThreadConnection, so other
	 * threads' wrapped calls can run between the two.
	 */
	@Override
	public DatabaseConnection startThreadConnection() throws SQLException {
		synchronized (LOCK) {
			return delegate.startThreadConnection();
		}
	}

	@Override
	public void endThreadConnection(DatabaseConnection connection) throws SQLException {
		synchronized (LOCK) {
			delegate.endThreadConnection(connection);
		}
	}

	@Override
	public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {
		synchronized (LOCK) {
			delegate.setAutoCommit(connection, autoCommit);
		}
	}

	@Override
	public boolean isAutoCommit(DatabaseConnection connection) throws SQLException {
		synchronized (LOCK) {
			return delegate.isAutoCommit(connection);
		}
	}

	/**
	 * commit and rollBack are each one locked call; statements issued before them in separate
	 * calls were not grouped under a single hold of the lock.
	 */
	@Override
	public void commit(DatabaseConnection connection) throws SQLException {
		synchronized (LOCK) {
			delegate.commit(connection);
		}
	}

	@Override
	public void rollBack(DatabaseConnection connection) throws SQLException {
		synchronized (LOCK) {
			delegate.rollBack(connection);
		}
	}

	/**
	 * The ConnectionSource is returned for use outside the lock; work done on it directly is not
	 * serialized by this class.
	 */
	@Override
	public ConnectionSource getConnectionSource() {
		synchronized (LOCK) {
			return delegate.getConnectionSource();
		}
	}

	@Override
	public void setObjectFactory(ObjectFactory<T> objectFactory) {
		synchronized (LOCK) {
			delegate.setObjectFactory(objectFactory);
		}
	}

	/**
	 * Only changing the observer list is locked; when observers are called depends on the
	 * delegate.
	 */
	@Override
	public void registerObserver(DaoObserver observer) {
		synchronized (LOCK) {
			delegate.registerObserver(observer);
		}
	}

	@Override
	public void unregisterObserver(DaoObserver observer) {
		synchronized (LOCK) {
			delegate.unregisterObserver(observer);
		}
	}

	@Override
	public String getTableName() {
		synchronized (LOCK) {
			return delegate.getTableName();
		}
	}

	/**
	 * Anything notifyChanges runs synchronously on this thread runs with LOCK held, so it may call
	 * back into the wrapper but would block if it waited for another thread that needs LOCK.
	 */
	@Override
	public void notifyChanges() {
		synchronized (LOCK) {
			delegate.notifyChanges();
		}
	}

	/**
	 * Same as iterator(): the lock ends when the iterator is returned.
	 */
	@Override
	public CloseableIterator<T> closeableIterator() {
		synchronized (LOCK) {
			return delegate.closeableIterator();
		}
	}
}
