package com.calvodex.sdpod.v3api.bean;

/** An asset replenishment as a bean. */
public class AssetReplenishmentBean extends EntityBeanObject {

	/** The site reference, or null when absent. */
	public Object getSite() {
		return optJSONObject("site");
	}

	/** Points the site at the id (kept as text, as given in input); null clears it. */
	public void setSite(Long siteId) {
		put("site", siteId == null ? NULL : new org.json.JSONObject().put("id", siteId.toString()));
	}
}
