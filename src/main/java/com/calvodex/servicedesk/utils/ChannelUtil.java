package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channels (CHANNEL) kept in memory: channel id to its info ("type", and what the edition adds). Loaded on first
 * use and again after each committed change of a channel. getInstance() hands out the edition's class.
 */
public class ChannelUtil {
	protected Map<Long, HashMap> activeChannels = new ConcurrentHashMap<>();
	private volatile boolean loaded;

	protected ChannelUtil() {
	}

	public static ChannelUtil getInstance() {
		return MSPChannelUtil.getInstance();
	}

	/** Reads the channels again once the current transaction has committed. */
	public void reloadAfterCommit() {
		RelationalAPI.getInstance().runAfterCommit(() -> loaded = false);
	}

	private synchronized void load() throws Exception {
		if (loaded) {
			return;
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL"));
		sql.addSelectColumn(Column.getColumn("CHANNEL", "ID"));
		sql.addSelectColumn(Column.getColumn("CHANNEL", "TYPE"));
		modifyChannelSql(sql);
		DataObject all = DataAccessUtil.getInstance().get(sql);
		Map<Row, DataObject> byChannel = new IdentityHashMap<>();
		for (String table : all.getTableNames()) {
			Iterator<Row> rows = all.getRows(table);
			while (rows.hasNext()) {
				Row row = rows.next();
				Row channel = "CHANNEL".equalsIgnoreCase(table) ? row : all.getRow("CHANNEL", row);
				byChannel.computeIfAbsent(channel, c -> new DataObject()).addRow(row);
			}
		}
		Map<Long, HashMap> channels = new HashMap<>();
		for (Map.Entry<Row, DataObject> channel : byChannel.entrySet()) {
			Long id = channel.getKey().getLong("ID");
			HashMap info = new HashMap();
			info.put("type", channel.getKey().getString("TYPE"));
			modifyChannelInfo(id, info, channel.getValue());
			channels.put(id, info);
		}
		activeChannels.clear();
		activeChannels.putAll(channels);
		loaded = true;
	}

	/** The edition's columns and joins of the channel query. */
	protected void modifyChannelSql(SelectQueryImpl sql) {
	}

	/** The edition's entries of a channel's info, from that channel's rows. */
	protected void modifyChannelInfo(Long channelId, HashMap channelMap, DataObject channelObj) throws DataAccessException {
	}

	public boolean isChannelExists(Long channelId) {
		try {
			load();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the channels", e);
		}
		return channelId != null && activeChannels.containsKey(channelId);
	}

	/** Whether the user may use the channel: any user, any existing channel. */
	public Boolean isUserAllowed(Long channelId, Long userId) throws Exception {
		return isChannelExists(channelId);
	}

	/** The criteria of the users that may use the channel: any user. */
	public Criteria modifyUserCriteriaForChannel(Criteria criteria, Long channelId, Column userIdColumn) {
		return criteria;
	}
}
