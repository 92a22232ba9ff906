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
	private static final Object LOCK = new Object();
	private final Dao<T, ID> delegate;

	public MyDaoSynchronized(Dao<T, ID> delegate) {
		this.delegate = delegate;
	}

	@Override
	public T queryForId(ID arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForId(arg0);
		}
	}

	@Override
	public T queryForFirst(PreparedQuery<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForFirst(arg0);
		}
	}

	@Override
	public List<T> queryForAll() throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForAll();
		}
	}

	@Override
	public List<T> queryForEq(String arg0, Object arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForEq(arg0, arg1);
		}
	}

	@Override
	public List<T> queryForMatching(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForMatching(arg0);
		}
	}

	@Override
	public List<T> queryForMatchingArgs(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForMatchingArgs(arg0);
		}
	}

	@Override
	public List<T> queryForFieldValues(Map<String, Object> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForFieldValues(arg0);
		}
	}

	@Override
	public List<T> queryForFieldValuesArgs(Map<String, Object> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForFieldValuesArgs(arg0);
		}
	}

	@Override
	public T queryForSameId(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryForSameId(arg0);
		}
	}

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
	public List<T> query(PreparedQuery<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.query(arg0);
		}
	}

	@Override
	public int create(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.create(arg0);
		}
	}

	@Override
	public int create(Collection<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.create(arg0);
		}
	}

	@Override
	public T createIfNotExists(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.createIfNotExists(arg0);
		}
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.createOrUpdate(arg0);
		}
	}

	@Override
	public int update(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.update(arg0);
		}
	}

	@Override
	public int updateId(T arg0, ID arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.updateId(arg0, arg1);
		}
	}

	@Override
	public int update(PreparedUpdate<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.update(arg0);
		}
	}

	@Override
	public int refresh(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.refresh(arg0);
		}
	}

	@Override
	public int delete(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.delete(arg0);
		}
	}

	@Override
	public int deleteById(ID arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.deleteById(arg0);
		}
	}

	@Override
	public int delete(Collection<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.delete(arg0);
		}
	}

	@Override
	public int deleteIds(Collection<ID> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.deleteIds(arg0);
		}
	}

	@Override
	public int delete(PreparedDelete<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.delete(arg0);
		}
	}

	@Override
	public CloseableIterator<T> iterator() {
		synchronized (LOCK) {
			return delegate.iterator();
		}
	}

	@Override
	public CloseableIterator<T> iterator(int arg0) {
		synchronized (LOCK) {
			return delegate.iterator(arg0);
		}
	}

	@Override
	public CloseableIterator<T> iterator(PreparedQuery<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.iterator(arg0);
		}
	}

	@Override
	public CloseableIterator<T> iterator(PreparedQuery<T> arg0, int arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.iterator(arg0, arg1);
		}
	}

	@Override
	public CloseableWrappedIterable<T> getWrappedIterable() {
		synchronized (LOCK) {
			return delegate.getWrappedIterable();
		}
	}

	@Override
	public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> arg0) {
		synchronized (LOCK) {
			return delegate.getWrappedIterable(arg0);
		}
	}

	@Override
	public void closeLastIterator() throws IOException {
		synchronized (LOCK) {
			delegate.closeLastIterator();
		}
	}

	@Override
	public GenericRawResults<String[]> queryRaw(String arg0, String... arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(arg0, arg1);
		}
	}

	@Override
	public <UO> GenericRawResults<UO> queryRaw(String arg0, RawRowMapper<UO> arg1, String... arg2) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(arg0, arg1, arg2);
		}
	}

	@Override
	public <UO> GenericRawResults<UO> queryRaw(String arg0, DataType[] arg1, RawRowObjectMapper<UO> arg2, String... arg3) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(arg0, arg1, arg2, arg3);
		}
	}

	@Override
	public GenericRawResults<Object[]> queryRaw(String arg0, DataType[] arg1, String... arg2) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(arg0, arg1, arg2);
		}
	}

	@Override
	public <UO> GenericRawResults<UO> queryRaw(String arg0, DatabaseResultsMapper<UO> arg1, String... arg2) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRaw(arg0, arg1, arg2);
		}
	}

	@Override
	public long queryRawValue(String arg0, String... arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.queryRawValue(arg0, arg1);
		}
	}

	@Override
	public int executeRaw(String arg0, String... arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.executeRaw(arg0, arg1);
		}
	}

	@Override
	public int executeRawNoArgs(String arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.executeRawNoArgs(arg0);
		}
	}

	@Override
	public int updateRaw(String arg0, String... arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.updateRaw(arg0, arg1);
		}
	}

	@Override
	public <CT> CT callBatchTasks(Callable<CT> arg0) throws Exception {
		synchronized (LOCK) {
			return delegate.callBatchTasks(arg0);
		}
	}

	@Override
	public String objectToString(T arg0) {
		synchronized (LOCK) {
			return delegate.objectToString(arg0);
		}
	}

	@Override
	public boolean objectsEqual(T arg0, T arg1) throws SQLException {
		synchronized (LOCK) {
			return delegate.objectsEqual(arg0, arg1);
		}
	}

	@Override
	public ID extractId(T arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.extractId(arg0);
		}
	}

	@Override
	public Class<T> getDataClass() {
		synchronized (LOCK) {
			return delegate.getDataClass();
		}
	}

	@Override
	public FieldType findForeignFieldType(Class<?> arg0) {
		synchronized (LOCK) {
			return delegate.findForeignFieldType(arg0);
		}
	}

	@Override
	public boolean isUpdatable() {
		synchronized (LOCK) {
			return delegate.isUpdatable();
		}
	}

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
	public long countOf(PreparedQuery<T> arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.countOf(arg0);
		}
	}

	@Override
	public void assignEmptyForeignCollection(T arg0, String arg1) throws SQLException {
		synchronized (LOCK) {
			delegate.assignEmptyForeignCollection(arg0, arg1);
		}
	}

	@Override
	public <FT> ForeignCollection<FT> getEmptyForeignCollection(String arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.getEmptyForeignCollection(arg0);
		}
	}

	@Override
	public void setObjectCache(boolean arg0) throws SQLException {
		synchronized (LOCK) {
			delegate.setObjectCache(arg0);
		}
	}

	@Override
	public void setObjectCache(ObjectCache arg0) throws SQLException {
		synchronized (LOCK) {
			delegate.setObjectCache(arg0);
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
		synchronized (LOCK) {
			delegate.clearObjectCache();
		}
	}

	@Override
	public T mapSelectStarRow(DatabaseResults arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.mapSelectStarRow(arg0);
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

	@Override
	public boolean idExists(ID arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.idExists(arg0);
		}
	}

	@Override
	public DatabaseConnection startThreadConnection() throws SQLException {
		synchronized (LOCK) {
			return delegate.startThreadConnection();
		}
	}

	@Override
	public void endThreadConnection(DatabaseConnection arg0) throws SQLException {
		synchronized (LOCK) {
			delegate.endThreadConnection(arg0);
		}
	}

	@Override
	public void setAutoCommit(DatabaseConnection arg0, boolean arg1) throws SQLException {
		synchronized (LOCK) {
			delegate.setAutoCommit(arg0, arg1);
		}
	}

	@Override
	public boolean isAutoCommit(DatabaseConnection arg0) throws SQLException {
		synchronized (LOCK) {
			return delegate.isAutoCommit(arg0);
		}
	}

	@Override
	public void commit(DatabaseConnection arg0) throws SQLException {
		synchronized (LOCK) {
			delegate.commit(arg0);
		}
	}

	@Override
	public void rollBack(DatabaseConnection arg0) throws SQLException {
		synchronized (LOCK) {
			delegate.rollBack(arg0);
		}
	}

	@Override
	public ConnectionSource getConnectionSource() {
		synchronized (LOCK) {
			return delegate.getConnectionSource();
		}
	}

	@Override
	public void setObjectFactory(ObjectFactory<T> arg0) {
		synchronized (LOCK) {
			delegate.setObjectFactory(arg0);
		}
	}

	@Override
	public void registerObserver(DaoObserver arg0) {
		synchronized (LOCK) {
			delegate.registerObserver(arg0);
		}
	}

	@Override
	public void unregisterObserver(DaoObserver arg0) {
		synchronized (LOCK) {
			delegate.unregisterObserver(arg0);
		}
	}

	@Override
	public String getTableName() {
		synchronized (LOCK) {
			return delegate.getTableName();
		}
	}

	@Override
	public void notifyChanges() {
		synchronized (LOCK) {
			delegate.notifyChanges();
		}
	}

	@Override
	public CloseableIterator<T> closeableIterator() {
		synchronized (LOCK) {
			return delegate.closeableIterator();
		}
	}
}
