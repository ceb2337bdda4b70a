package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/** Templates (TemplateDefinition) of one entity: each is stored with, and found (fetched, listed, offered) only for, getEntityNameForTemplate(). */
public class TemplateHandler extends DefaultEntityHandler {
	private static final String TEMPLATE_SUFFIX = "_template";

	public TemplateHandler(Entity entity) {
		super(entity);
	}

	/** The entity whose templates are handled: by default the template entity's name without "_template". */
	public String getEntityNameForTemplate() throws SDPAPIException {
		return entity.getName().replace(TEMPLATE_SUFFIX, "");
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		dobj.getRow("TemplateDefinition").set("ENTITY", getEntityNameForTemplate());
		return dobj;
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		try {
			query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(),
					new Criteria(Column.getColumn("TemplateDefinition", "ENTITY"), getEntityNameForTemplate(), QueryConstants.EQUAL)));
		} catch (SDPAPIException e) {
			throw new IllegalStateException(e);
		}
	}
}
