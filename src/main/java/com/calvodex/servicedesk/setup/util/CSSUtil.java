package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * The look of the web client: a theme (colours by name) is written as a stylesheet in the theme folder (setting
 * sdp.theme.dir, default ./data/themes) and stored in GlobalPersonalize under "theme_settings".
 */
public class CSSUtil {
	private static final String CSS_NAME = "customtheme.css";
	private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{3,8}|[a-zA-Z]+");

	public static CSSUtil getInstance() throws Exception {
		return (CSSUtil) ServiceDeskUtil.getUtilClassInstance("CSS_UTIL", null);
	}

	/** The name of the stylesheet the theme is written to. */
	protected String getUserCSSName() {
		return CSS_NAME;
	}

	/**
	 * Writes the colours as the stylesheet getUserCSSName(); the global stylesheet's theme is also stored under
	 * "theme_settings". Answers {"success": false} without writing for no colours or a value that is not a colour.
	 */
	public String applyCustomizedCssSettings(JSONObject colors) throws Exception {
		if (colors == null || colors.isEmpty() || colors.keySet().stream().anyMatch(name -> !"allow_user_customization".equals(name)
				&& !COLOR.matcher(String.valueOf(colors.get(name))).matches())) {
			return new JSONObject().put("success", false).toString();
		}
		StringBuilder css = new StringBuilder(":root {\n");
		for (String name : colors.keySet()) {
			if (!"allow_user_customization".equals(name)) {
				css.append("  --").append(name.replaceAll("[^A-Za-z0-9_-]", "")).append(": ").append(colors.get(name)).append(";\n");
			}
		}
		String cssName = getUserCSSName();
		Path folder = Path.of(ServiceDeskUtil.getSetting("sdp.theme.dir", "SDP_THEME_DIR", "data/themes"));
		Files.createDirectories(folder);
		Files.writeString(folder.resolve(cssName), css.append("}\n"), StandardCharsets.UTF_8);
		if (CSS_NAME.equals(cssName)) {
			storeTheme("theme_settings", colors);
		}
		return new JSONObject().put("success", true).put("css", cssName).toString();
	}

	private static void storeTheme(String key, JSONObject colors) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		long now = System.currentTimeMillis();
		if (DBUtilities.getInstance().getResultObject("GlobalPersonalize", keyIs(key), "KEY") == null) {
			DataObject dobj = new DataObject();
			Row row = new Row("GlobalPersonalize");
			row.set("KEY", key);
			row.set("DATA", colors.toString());
			row.set("CREATEDBY", userId);
			row.set("MODIFIEDBY", userId);
			row.set("CREATEDTIME", now);
			row.set("MODIFIEDTIME", now);
			dobj.addRow(row);
			ResourcesUtil.getInstance().add(dobj);
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("GlobalPersonalize");
		update.setCriteria(keyIs(key));
		update.setUpdateColumn("DATA", colors.toString());
		update.setUpdateColumn("MODIFIEDBY", userId);
		update.setUpdateColumn("MODIFIEDTIME", now);
		ResourcesUtil.getInstance().update(update);
	}

	private static Criteria keyIs(String key) {
		return new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), key, QueryConstants.EQUAL);
	}

	/** The stored customization under the key, or null when there is none. */
	public JSONObject getUICustomization(String key) {
		try {
			Object data = DBUtilities.getInstance().getResultObject("GlobalPersonalize", keyIs(key), "DATA");
			return data == null ? null : new JSONObject(data.toString());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether users may change the theme for themselves (GlobalConfig Personalize / AllowUserThemeCustomization). */
	public boolean getUserAllowedCustomizeTheme() throws Exception {
		return "true".equalsIgnoreCase(String.valueOf(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Personalize", "AllowUserThemeCustomization")));
	}
}
