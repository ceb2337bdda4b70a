package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.ThreadTransactionManager;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.Scheduler;

import java.util.List;

import javax.transaction.TransactionManager;

/** The program's shared resources. */
public class ResourcesUtil {
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** The task engine that runs scheduled and background tasks. */
	public Scheduler getTaskEngine() {
		return Scheduler.getInstance();
	}

	/** Stores the DO's new rows. */
	public DataObject add(DataObject dobj) throws Exception {
		return DataAccessUtil.getInstance().add(dobj);
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccessUtil.getInstance().get(query);
	}

	/** Runs the update, and drops the cached values that depend on its table. */
	public int update(UpdateQueryImpl query) throws Exception {
		int rows = RelationalAPI.getInstance().update(query);
		CacheManager.getCacheRepository().removeCachedData(List.of(query.getTableName()));
		return rows;
	}

	/** Deletes the rows that meet the criteria from the table of its column, and drops the cached values that depend on it. */
	public int delete(Criteria criteria) throws Exception {
		Criteria leaf = criteria;
		while (leaf.getOperator() != null) {
			leaf = leaf.getLeftCriteria();
		}
		int rows = RelationalAPI.getInstance().delete(criteria);
		CacheManager.getCacheRepository().removeCachedData(List.of(leaf.getColumn().getTableName()));
		return rows;
	}

	/** The transactions of the current thread. */
	public TransactionManager getUserTransaction() {
		return new ThreadTransactionManager();
	}

	/** The user's locale: users keep none here, so the server's. */
	public java.util.Locale getLocale(Long userId) {
		return java.util.Locale.getDefault();
	}

	/** Writes the DO's added, changed and deleted rows. */
	public DataObject update(DataObject dobj) throws Exception {
		return DataAccessUtil.getInstance().update(dobj);
	}

	/** The message texts (ApplicationResources) in the page caller's language. */
	public java.util.ResourceBundle getResourceBundle(javax.servlet.http.HttpServletRequest request) {
		return java.util.ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}
}
