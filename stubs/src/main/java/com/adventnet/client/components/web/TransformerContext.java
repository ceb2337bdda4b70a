// A small stand-in for the maker's list-view client framework.
package com.adventnet.client.components.web;

import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What a column transformer is given for one cell: the view, the column's configuration row (1 VIEWNAME, 2 COLUMNINDEX,
 * 3 PROPERTYNAME, then DISPLAYNAME, ACTIONLINK, VISIBLE), the row's values by property name (none when only the column is
 * asked about) and the cell's rendered attributes: VALUE (the cell's HTML) and LINK_ATTR (extra attributes of its link).
 */
public class TransformerContext {
	private final ViewContext viewContext;
	private final Row columnConfigRow;
	private final Map<String, Object> rowValues;
	private final Map<String, String> renderedAttributes = new HashMap<>();

	public TransformerContext(ViewContext viewContext, Row columnConfigRow, Map<String, Object> rowValues) {
		this.viewContext = viewContext;
		this.columnConfigRow = columnConfigRow;
		this.rowValues = rowValues;
	}

	public ViewContext getViewContext() {
		return viewContext;
	}

	public HttpServletRequest getRequest() {
		return viewContext.getRequest();
	}

	public Row getColumnConfigRow() {
		return columnConfigRow;
	}

	public Map<String, String> getRenderedAttributes() {
		return renderedAttributes;
	}

	public Object getAssociatedPropertyValue(String property) {
		return rowValues.get(property);
	}
}
