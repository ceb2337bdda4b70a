package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import java.util.Map;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The multi-help-desk setup. This program runs one help desk, so it is never set up. */
public class MDHSettings {
	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	public boolean isMDHSetup() {
		return false;
	}

	/** The help desks of the setup (HelpDeskDetails). */
	public DataObject getHelpDeskDetailsDOCache() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The help desks by id: this program's one help desk (id 1). */
	public Map<Long, String> getHelpdeskDetails() {
		return Map.of(1L, "Help desk");
	}

	/** Keeps a query to the current help desk's rows; with one help desk every row is its own, so the query stays as it is. */
	public void updateHelpdeskCriteria(SelectQuery query) {
	}
}
