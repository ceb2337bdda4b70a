// A small stand-in for the maker's list-view client framework.
package com.adventnet.client.components.web;

/** A view's column transformer: whether a column is shown, and each of its cells (VALUE: the value as text). */
public class ColumnTransformer {

	/** Asked once per column by the list view. */
	public final boolean isColumnShown(TransformerContext context) throws Exception {
		return checkIfColumnRendererable(context);
	}

	/** Shown unless its configuration says VISIBLE false. */
	protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
		return !Boolean.FALSE.equals(context.getColumnConfigRow().get("VISIBLE"));
	}

	public void renderCell(TransformerContext context) throws Exception {
		Object value = context.getAssociatedPropertyValue((String) context.getColumnConfigRow().get("PROPERTYNAME"));
		context.getRenderedAttributes().put("VALUE", value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;"));
	}
}
