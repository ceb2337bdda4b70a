package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.ColumnTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service desk's cells of list views: a column with an action link (ACTIONLINK, "${Property}" standing for the row's
 * values) shows its value, or the text of its DISPLAYNAME message when it has none, as that link (which takes the
 * rendered attribute LINK_ATTR).
 */
public class SDDefaultTransformer extends ColumnTransformer {
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{(\\w+)}");

	@Override
	public void renderCell(TransformerContext context) throws Exception {
		super.renderCell(context);
		Row column = context.getColumnConfigRow();
		String link = (String) column.get("ACTIONLINK");
		if (link != null) {
			Matcher property = PROPERTY.matcher(link);
			StringBuilder href = new StringBuilder();
			while (property.find()) {
				Object value = context.getAssociatedPropertyValue(property.group(1));
				property.appendReplacement(href, Matcher.quoteReplacement(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)));
			}
			String text = context.getRenderedAttributes().get("VALUE");
			if (text.isEmpty() && column.get("DISPLAYNAME") != null) {
				text = new SDResourceBundle(context.getRequest()).getString((String) column.get("DISPLAYNAME"));
			}
			context.getRenderedAttributes().put("VALUE", "<a href='" + property.appendTail(href) + "'>" + text + "</a>");
		}
	}
}
