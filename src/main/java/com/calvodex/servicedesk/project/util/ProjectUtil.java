/*
 * Reads and writes projects for the project pages by building queries on ProjectDetails and
 * copying values between a ProjectForm and DataObject rows. The column map drives both directions:
 * fillFromForm pulls each mapped property through its getter into its table's row, and
 * getProjectForm(Long) pushes each stored column back through the matching setter. A new project
 * is stored in two adds so that the ProjectDetails row has its PROJECTID before rows of other
 * tables are stamped with it.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Projects (ProjectDetails and the tables beside it) as the project pages read and write them: a form's properties
 * map to columns through getProjectDBTOJForm() ("Table:COLUMN" to property); a new project's empty account property takes
 * the call's account (MSPThreadLocal "1"). The edition's class is PROJECT_UTIL.
 */
public class ProjectUtil {

	public static ProjectUtil getInstance() throws Exception {
		return (ProjectUtil) ServiceDeskUtil.getUtilClassInstance("PROJECT_UTIL", null);
	}

	/** Project titles by id, of the status (any when null) scheduled within the window; each project's start goes into projectToTime. */
	public Map<Long, String> getProjectTitleMap(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
		Map<Long, String> titles = new HashMap<>();
		// Each returned row adds its id and title and also writes its raw SCHEDULEDSTARTTIME into
		// the caller's projectToTime map, which is filled as a side effect.
		Iterator<Row> rows = DataAccessUtil.getInstance().get(getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime)).getRows("ProjectDetails");
		while (rows.hasNext()) {
			Row project = rows.next();
			titles.put(project.getLong("PROJECTID"), project.getString("TITLE"));
			projectToTime.put(project.getLong("PROJECTID"), project.get("SCHEDULEDSTARTTIME"));
		}
		return titles;
	}

	protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		sql.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
		// A null status adds no status filter. The time bounds keep projects whose scheduled span
		// overlaps the window: with a window of 100 to 200, a project scheduled 150 to 300 passes
		// (300 >= 100 and 150 <= 200), while one scheduled 50 to 90 fails because 90 < 100.
		Criteria criteria = projectStatus == null ? null : new Criteria(Column.getColumn("ProjectDetails", "STATUSID"), projectStatus, QueryConstants.EQUAL);
		if (startTime != null) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), startTime, QueryConstants.GREATER_EQUAL));
		}
		if (endTime != null) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDSTARTTIME"), endTime, QueryConstants.LESS_EQUAL));
		}
		sql.setCriteria(criteria);
		return sql;
	}

	/** The columns the project form holds: "Table:COLUMN" to the form's property. */
	public Hashtable getProjectDBTOJForm() throws Exception {
		// Hashtable order is unspecified, so callers must not rely on entry order; each key must
		// be one table and one column joined by a single colon, because callers split on ':' and
		// read indexes 0 and 1.
		Hashtable<String, String> dbToForm = new Hashtable<>();
		dbToForm.put("ProjectDetails:TITLE", "title");
		dbToForm.put("ProjectDetails:DESCRIPTION", "description");
		return dbToForm;
	}

	/** The query a project is viewed with. */
	public SelectQueryImpl getProjectSelectQuery() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		query.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
		return query;
	}

	public ProjectForm getProjectForm() {
		return new ProjectForm();
	}

	/** Stores a new project from the form; the form gets its id. */
	public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
		// The ProjectDetails row exists before fillFromForm runs, so that row is filled rather
		// than created; rows of other mapped tables are created there with the form's project id,
		// which is still null.
		DataObject dob = new DataObject();
		dob.addRow(new Row("ProjectDetails"));
		fillFromForm(dob, projectForm, true);
		dob = ignoreNullEntries(dob, projectForm);
		Row project = dob.getRow("ProjectDetails");
		// Only the ProjectDetails row goes into the first add; PROJECTID is then read back from
		// that same row and copied to the form.
		DataObject first = new DataObject();
		first.addRow(project);
		DataAccessUtil.getInstance().add(first);
		projectForm.setProjectid(project.getLong("PROJECTID"));
		DataObject rest = new DataObject();
		for (String table : dob.getTableNames()) {
			// ProjectDetails is skipped because it is already stored; every other row gets the new
			// id in place of the null it was given and is stored in a second add.
			Iterator<Row> rows = table.equalsIgnoreCase("ProjectDetails") ? Collections.emptyIterator() : dob.getRows(table);
			while (rows.hasNext()) {
				Row row = rows.next();
				row.set("PROJECTID", projectForm.getProjectid());
				rest.addRow(row);
			}
		}
		DataAccessUtil.getInstance().add(rest);
		return projectForm;
	}

	/** Writes the form's values into the stored project's rows. */
	public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception {
		// With isNew false, rows already in dob are marked with updateRow and side-table rows that
		// are still missing are added with the form's id.
		fillFromForm(dob, presentForm, false);
		DataAccessUtil.getInstance().update(ignoreNullEntries(dob, presentForm));
	}

	/** Drops the rows beside ProjectDetails that the form left without a value. */
	public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
		for (String table : dob.getTableNames()) {
			Iterator<Row> rows = dob.getRows(table);
			// The loop condition skips ProjectDetails entirely, so the main row is kept even when
			// all of its mapped values are null.
			while (!table.equalsIgnoreCase("ProjectDetails") && rows.hasNext()) {
				Row row = rows.next();
				// A row is dropped when every column other than PROJECTID is null, e.g. a side row
				// holding only PROJECTID 5; a single non-null column keeps it.
				if (row.getColumns().stream().allMatch(column -> column.equalsIgnoreCase("PROJECTID") || row.get(column) == null)) {
					dob.deleteRow(row);
				}
			}
		}
		return dob;
	}

	private void fillFromForm(DataObject dob, ProjectForm form, boolean isNew) throws Exception {
		for (Object entry : getProjectDBTOJForm().entrySet()) {
			String[] tableAndColumn = ((Map.Entry<?, ?>) entry).getKey().toString().split(":");
			String property = ((Map.Entry<?, ?>) entry).getValue().toString();
			Object value = form.getClass().getMethod("get" + capitalized(property)).invoke(form);
			// Only on a new project whose mapped ACCOUNTID value is empty and whose thread account
			// id is non-zero does the thread's account fill the column; it is also written back to
			// the form.
			if (value == null && isNew && "ACCOUNTID".equals(tableAndColumn[1]) && MSPThreadLocal.getAccountId() != 0) {
				value = MSPThreadLocal.getAccountId();
				setProperty(form, property, value);
			}
			Row row = dob.getRow(tableAndColumn[0]);
			// A table with no row yet gets a new one keyed by the form's project id; the value is
			// set on the row in either branch.
			if (row == null) {
				row = new Row(tableAndColumn[0]);
				row.set("PROJECTID", form.getProjectid());
				row.set(tableAndColumn[1], value);
				dob.addRow(row);
			} else {
				row.set(tableAndColumn[1], value);
				if (!isNew) {
					dob.updateRow(row);
				}
			}
		}
	}

	/** The stored project in the edition's form, read with getProjectSelectQuery(); null when there is no such project. */
	public ProjectForm getProjectForm(Long projectId) throws Exception {
		SelectQueryImpl query = getProjectSelectQuery();
		query.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(query);
		// No ProjectDetails table in the result means no project has this id, and ProjectAction
		// then answers 404.
		if (!dob.containsTable("ProjectDetails")) {
			return null;
		}
		// getProjectForm() can be overridden to return a subclass, and setProperty looks up
		// setters on the runtime class, so subclass properties get filled too.
		ProjectForm form = getProjectForm();
		form.setProjectid(projectId);
		for (Object entry : getProjectDBTOJForm().entrySet()) {
			String[] tableAndColumn = ((Map.Entry<?, ?>) entry).getKey().toString().split(":");
			Row row = dob.getRow(tableAndColumn[0]);
			// When a mapped table has no row, its property is set to null explicitly rather than
			// left as it was.
			setProperty(form, ((Map.Entry<?, ?>) entry).getValue().toString(), row == null ? null : row.get(tableAndColumn[1]));
		}
		return form;
	}

	/**
	 * Only the first character is upper-cased, so "description" becomes "Description"; an empty
	 * name throws StringIndexOutOfBoundsException.
	 */
	private static String capitalized(String property) {
		return Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}

	private static void setProperty(ProjectForm form, String property, Object value) throws Exception {
		// Every public one-argument method with the derived setter name is invoked, so each
		// overload runs; a property with no setter is skipped, and a value of the wrong type makes
		// invoke throw IllegalArgumentException.
		for (Method setter : form.getClass().getMethods()) {
			if (setter.getName().equals("set" + capitalized(property)) && setter.getParameterCount() == 1) {
				setter.invoke(form, value);
			}
		}
	}
}
