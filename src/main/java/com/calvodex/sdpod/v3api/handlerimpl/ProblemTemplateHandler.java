/*
 * Narrows the template search to the account on the thread. The parent's search criteria are ANDed
 * with a TEMPLATE_ID IN subquery over TemplateDefinition left-joined to TemplateAccMapping,
 * keeping templates with no mapping row or a row for that account.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

/**
 * Problem templates (TemplateDefinition, with the accounts they serve in TemplateAccMapping). A search keeps to the
 * templates open to the account on the thread: those of that account and those of no account.
 */
public class ProblemTemplateHandler extends TemplateHandler {

	public ProblemTemplateHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria criteria = super.getSearchCriteria(input, sq);
		Long accountId = AccountThreadLocal.getAccountId();
		// With no account, or account 0, the parent's criteria stand unchanged and templates of
		// every account remain.
		if (accountId == null || accountId == 0) {
			return criteria;
		}
		SelectQuery open = new SelectQueryImpl(Table.getTable("TemplateDefinition"));
		// The left join gives unmapped templates a null ACCOUNTID, which the first branch accepts.
		open.addJoin(new Join("TemplateDefinition", "TemplateAccMapping", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.LEFT_JOIN));
		open.addSelectColumn(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"));
		open.setCriteria(new Criteria(Column.getColumn("TemplateAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("TemplateAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
		// The id must appear in the subquery. For account 5, a template mapped to accounts 3 and 5
		// passes through its row for 5, while one mapped only to 3 is excluded.
		return APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"),
				new DerivedColumn("TEMPLATE_ID", open), QueryConstants.IN));
	}
}
