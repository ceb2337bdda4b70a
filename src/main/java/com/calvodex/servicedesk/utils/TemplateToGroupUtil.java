/*
 * Reads and saves the links between request templates and support groups in TemplateToGroup.
 * getGFromDO turns a fetched SupportGroupDefinition DataObject into a map of names ordered by id.
 * handleTechnicianGroups compares the chosen group ids with the old ones and passes the difference
 * to handleAddAndDeleteTechniciansGroups, which deletes dropped links before inserting new ones.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/** The support (technician) groups of request templates (TemplateToGroup). */
public class TemplateToGroupUtil {

	/**
	 * Looked up by key through ServiceDeskUtil rather than constructed, and cast to this type.
	 */
	public static TemplateToGroupUtil getInstance() throws Exception {
		return (TemplateToGroupUtil) ServiceDeskUtil.getUtilClassInstance("TEMPLATETOGROUP_UTIL", null);
	}

	/** The groups that may be chosen for the template: every support group. */
	public SelectQueryImpl getSelectGroupQuery(Long templateId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SupportGroupDefinition"));
		query.addSelectColumn(Column.getColumn("SupportGroupDefinition", "*"));
		// A not-equal-null condition on the key column, so every support group row matches.
		query.setCriteria(new Criteria(Column.getColumn("SupportGroupDefinition", "GROUPID"), null, QueryConstants.NOT_EQUAL));
		return query;
	}

	/** The groups of the DO: id to name, by id. */
	public TreeMap getGFromDO(DataObject gDO) throws Exception {
		// The TreeMap keeps groups sorted by GROUPID; if an id repeats, the name from the last row
		// read wins.
		TreeMap<Long, String> groups = new TreeMap<>();
		Iterator<Row> rows = gDO.getRows("SupportGroupDefinition");
		while (rows.hasNext()) {
			Row group = rows.next();
			groups.put(group.getLong("GROUPID"), group.getString("NAME"));
		}
		return groups;
	}

	/** Saves the template's groups (rtDO holds its RequestTemplate_List row): links the new ones, unlinks those no longer chosen. */
	public void handleTechnicianGroups(DataObject rtDO, String[] technicianGroups, Set oldTechnicianGroups, String mode) throws Exception {
		// Both sides are compared as strings because old entries may be Longs. Example: chosen
		// {"1","2"} and old {2,3} give toAdd {"1"}, and after removeAll old holds {"3"}, the links
		// to drop. A null array or set counts as empty.
		Set<String> chosen = new HashSet<>(technicianGroups == null ? Set.of() : Arrays.asList(technicianGroups));
		Set<String> old = new HashSet<>();
		if (oldTechnicianGroups != null) {
			oldTechnicianGroups.forEach(group -> old.add(group.toString()));
		}
		Set<String> toAdd = new HashSet<>(chosen);
		toAdd.removeAll(old);
		old.removeAll(chosen);
		handleAddAndDeleteTechniciansGroups((Long) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID"), toAdd, old);
	}

	public void handleAddAndDeleteTechniciansGroups(Long templateId, Set toAdd, Set toDelete) throws Exception {
		// Removal runs before insertion, and each dropped group is deleted by its own TEMPLATEID
		// and GROUPID condition.
		removeTechnicianGroups(toDelete, templateId);
		addTechnicianGroups(toAdd, templateId);
	}

	public void addTechnicianGroups(Set groups, Long templateId) throws Exception {
		DataObject links = new DataObject();
		for (Object group : groups) {
			Row link = new Row("TemplateToGroup");
			link.set("TEMPLATEID", templateId);
			// Ids may arrive as strings or numbers; toString followed by Long.valueOf accepts
			// both, and a non-numeric id throws NumberFormatException.
			link.set("GROUPID", Long.valueOf(group.toString()));
			links.addRow(link);
		}
		ResourcesUtil.getInstance().add(links);
	}

	public void removeTechnicianGroups(Set groups, Long templateId) throws Exception {
		for (Object group : groups) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TemplateToGroup", "TEMPLATEID"), templateId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("TemplateToGroup", "GROUPID"), Long.valueOf(group.toString()), QueryConstants.EQUAL)));
		}
	}
}
