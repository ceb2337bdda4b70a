/*
 * Adds MSP account criteria to the shared rule utility. The rule query gains left joins from each
 * work order to its account mapping and account definition, so account columns can be filtered.
 * Numeric rule property codes are mapped to a column and value type. The codes 32 (organization)
 * and 200 (point of contact) tie three methods together: getSelectValue returns them for the
 * ORG_ID and POCID columns, and getCritValueJSONForMSP and getRuleCrit switch on the same numbers.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCommonRuleUtil extends CommonRuleUtil {
    private static Logger logger = Logger.getLogger(MSPCommonRuleUtil.class.getName());

    private static MSPCommonRuleUtil mspCommonRuleUtil = null;

    /**
     * Synchronized lazy creation of the shared instance. The constructor is public, so separate
     * instances can also be made directly.
     */
    public static synchronized MSPCommonRuleUtil getInstance() throws Exception {
        if (mspCommonRuleUtil == null) {
            mspCommonRuleUtil = new MSPCommonRuleUtil();
        }
        return mspCommonRuleUtil;
    }

    public MSPCommonRuleUtil() {
        super();
    }

    @Override
    public SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sql = super.createSelectQuery();
        //MSP related: join the work order to its account mapping and account definition
        sql.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
        // This join uses WorkOrderAccountMapping, so it has to follow the join above that brings
        // that table in. Because both joins are LEFT, work orders without an account mapping stay
        // in the result, with null account columns.
        sql.addJoin(new Join("WorkOrderAccountMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
        sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        return sql;
    }

    @Override
    public String getSelectValue(Criteria crit) throws Exception {
        String name = crit.getColumn().getColumnName();
        if (name.equals("ORG_ID")) {
            return "32";
        } else if (name.equals("POCID")) {
            return String.valueOf(200);
        }
            else {
            return super.getSelectValue(crit);
        }
    }

    /**
     * Appends at most one entry to valueJson. Code 32 uses the parent's generic value JSON. Code
     * 200 builds {id, text} from the first element of arrVal and the default locale's "yes" label.
     * Any other code adds nothing. With code 200, an empty list throws IndexOutOfBoundsException,
     * and a non-String first element throws ClassCastException.
     */
    public void getCritValueJSONForMSP(int criteria, ArrayList arrVal, JSONArray valueJson) throws Exception {
        switch (criteria) {
            case 32:
                valueJson.put(super.getCritValJSON(arrVal));
                break;
            case 200:
                JSONObject pocJSON = new JSONObject();
                pocJSON.put("id", (String) arrVal.get(0));
                pocJSON.put("text", new SDResourceBundle(Locale.getDefault()).getString("sdp.admin.settings.yes"));
                valueJson.put(pocJSON);
                break;
            default:
                break;
        }
    }

    /**
     * Returns {column, type} for a known property code, or null for any other code. Codes 202 and
     * 605 both map to the work order's product column. Code 200 is the only one typed "Boolean",
     * and its values are matched with getCritForPOC.
     */
    public Object[] getRuleCrit(int prop) throws Exception {
        Column column = null;
        String type = "";
        Object critObjectArray[] = null;
        // Map the MSP rule property to its column and value type
        switch (prop) {
            case 32:
                column = Column.getColumn("AccountDefinition", "ORG_ID");
                type = "int";
                break;
            case 601:
                column = Column.getColumn("AccountDefinition", "INDUSTRYID");
                type = "int";
                break;
            case 600:
                column = Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID");
                type = "int";
                break;
            case 200:
                column = Column.getColumn("AccountDefinition", "POCID");
                type = "Boolean";
                break;
            case 602:
                column = Column.getColumn("AccountDefinition", "TIMEZONEID");
                type = "int";
                break;
            case 603:
                column = Column.getColumn("WorkOrderAccountMapping", "SUBACCOUNTID");
                type = "int";
                break;
            case 606:
                column = Column.getColumn("AaaPostalAddress", "COUNTRY");
                type = "str";
                break;
            case 202:
            case 605:
                column = Column.getColumn("WorkOrder_Product", "PRODUCT_ID");
                type = "int";
                break;
            default:
                break;
        }
        // Every case that sets a column also sets a non-empty type, so only the default case
        // returns null.
        if (column != null && !type.isEmpty()) {
            critObjectArray = new Object[2];
            critObjectArray[0] = column;
            critObjectArray[1] = type;
        }


        return critObjectArray;
    }

    /**
     * Each comma-separated token adds one null-valued criterion on the column, ORed together.
     * Exactly "true" (a point of contact is set) uses NOT_EQUAL, and any other token, including
     * "false", " true" or "", uses EQUAL. For example, "true,false" gives NOT_EQUAL OR EQUAL. An
     * empty string yields one EQUAL criterion, while "," splits to no tokens and returns null.
     */
    public Criteria getCritForPOC(String criteriaValues, Column column) throws Exception {
        Criteria result = null;
        // A null criteriaValues throws NullPointerException here. Because String.split drops
        // trailing empty strings, "true," gives the same single criterion as "true".
        String[] values = criteriaValues.split(",");
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals("true")) {
                if (result == null) {
                    result = new Criteria(column, null, QueryConstants.NOT_EQUAL, false);
                } else {
                    result = result.or(new Criteria(column, null, QueryConstants.NOT_EQUAL, false));
                }

            } else {
                if (result == null) {
                    result = new Criteria(column, null, QueryConstants.EQUAL, false);
                } else {
                    result = result.or(new Criteria(column, null, QueryConstants.EQUAL, false));
                }
            }
        }
        return result;
    }
}
