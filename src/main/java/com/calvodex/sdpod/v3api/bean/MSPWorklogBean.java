/*
 * Reads and writes MSP worklog fields on the underlying JSON bean: start, end and created times,
 * account contract and request references, billing data, and time spent split into operational,
 * non-operational, weekend and holiday buckets. Start and end times may arrive either as an object
 * carrying a "value" key or as a bare Long, and both getters accept either form. The four bucket
 * getters share getTimeMilliSec, which converts through the worklog entity's time_spent field
 * type, so every bucket is read with the same format and clamp. Setters write raw values under
 * fixed keys, except setReferEntityID, which builds a reference object from the entity metadata.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorklogBean extends WorklogBean {

	private static Logger logger = Logger.getLogger(MSPWorklogBean.class.getName());

	/**
	 * Returns null when start_time is absent, when its "value" is JSON null, or when it is neither
	 * a JSONObject nor a Long; for example {"value": 1700} yields 1700, and a bare 1700L is
	 * returned as is.
	 */
	public Long getStartTimeValue() {
		Long startTime = null;
		if (has("start_time")) {
			Object value = get("start_time");
			if (value instanceof JSONObject) {
				JSONObject startTimeJSON = (JSONObject) value;
				startTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? null : startTimeJSON.getLong("value");
			} else if (value instanceof Long) {
				startTime = (Long) value;
			}
		}
		return startTime;
	}
	
	/**
	 * Follows the same rules as getStartTimeValue, applied to end_time.
	 */
	public Long getEndTimeValue() {
		Long endTime = null;
		if (has("end_time")) {
			Object value = get("end_time");
			if (value instanceof JSONObject) {
				JSONObject endTimeJSON = (JSONObject) value;
				endTime = endTimeJSON.get("value").equals(JSONObject.NULL) ? null : endTimeJSON.getLong("value");
			} else if (value instanceof Long) {
				endTime = (Long) value;
			}
		}
		return endTime;
	}
	
    public Long getContractID()
	{
		return MSPAPIUtil.getReferEntityID(this, "accountcontract");
	}

	/**
	 * Passes accountcontract both as the attribute name and as the entity of the reference object,
	 * so a null id clears the field to JSON null.
	 */
	public void setAccountcontractID( Long contractID )
	{
		setReferEntityID( "accountcontract","accountcontract", contractID );
	}

	public Long getRequestID() {
		return MSPAPIUtil.getReferEntityID(this, "request");
	}

	/**
	 * Returns null rather than an empty object when udf_fields is absent.
	 */
	public JSONObject getWorklogUDF() {
		if (has("udf_fields")) {
            return getJSONObject("udf_fields");
        }
		return null;
	}

	/**
	 * Unlike the start and end getters, a JSON null value yields 0 here, while a missing
	 * created_time still yields null; when present, the field must be a JSONObject.
	 */
	public Long getCreatedTimeValue() {
		Long createdTime = null;
		if (has("created_time")) {
			JSONObject createdTimeJSON = getJSONObject("created_time");
			createdTime = createdTimeJSON.get("value").equals(JSONObject.NULL) ? 0 : createdTimeJSON.getLong("value");
		}
		return createdTime;
	}

	/**
	 * A null id stores JSON null under the plain key. Otherwise the key is resolved as a field of
	 * this bean's entity or relation, and the value is a reference object built for the given
	 * entity. Any failure in that lookup is logged at SEVERE and swallowed, so the field keeps its
	 * previous value and the caller gets no exception.
	 */
	public void setReferEntityID( String attributeName, String entity, Long id ) 
	{
		if( id == null ) 
		{
			put( attributeName, NULL );
		}
		else
		{
			try
			{
				put( Entity.getByName(getEntityOrRelationName()).getFieldByName(attributeName), EntityBeanUtil.getTempObject(entity, id));
			} 
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, ex.getMessage());
			}
		}
	}

	/**
	 * Returns null, not false, when is_billable is absent, so callers can tell an unset flag from
	 * false.
	 */
	public Boolean isBillable()
	{
		Boolean returnVal = null;
		if(has("is_billable"))
		{
			returnVal = getBoolean("is_billable");
		}
		return returnVal;
	}
	
	public void setIsBillalble(Boolean value)
	{
		put("is_billable", value);
	}
	
	public Double getTechCharge()
	{
		return getDouble("owner_cost");
	}
	
	public Double getTotalCharge()
	{
		return getDouble("total_cost");
	}

	public void setOtherCharge(Double otherCharge) {
		put("other_cost", otherCharge);		
	}

	/**
	 * Reads the id of the billing_status object and returns null when the key is absent.
	 */
	public Long getBillingStatus()
	{
		Long billingStatus = null;
		if(has("billing_status"))
		{
			JSONObject statusJson = getJSONObject("billing_status");
			billingStatus = statusJson.getLong("id");
		}
		return billingStatus;
	}

	/**
	 * Returns the "value" entry of billable_time, which must be an object holding a number when
	 * present.
	 */
	public Long getBillableTime() {
		Long billableTime = null;
		if(has("billable_time"))
		{
			billableTime =  getJSONObject("billable_time").getLong("value");
		}
		return billableTime;
	}
	
	public void setBillableTimeSpentJSON(Object timeSpentJSON){
		this.put("billable_time", timeSpentJSON);
	}
	
	/**
	 * Converts a time-spent object to milliseconds through the worklog time_spent field type, then
	 * parses its string form as a Long. A null argument gives 0, and a negative result is clamped
	 * to 0, so a converted -500 becomes 0.
	 */
	public Long getTimeMilliSec(JSONObject timeSpentJSON) throws Exception{
		Long timeSpentMilliSec =  timeSpentJSON != null ? new Long((FieldTypes.valueOf(Entity.getByName("worklog").getFieldByName("time_spent"), timeSpentJSON)).toString()) : 0 ;
		timeSpentMilliSec =  timeSpentMilliSec < 0 ? 0 : timeSpentMilliSec ;
		return timeSpentMilliSec;
	}
	
	/**
	 * Yields null when the key is missing or JSON null, and otherwise the clamped milliseconds
	 * from getTimeMilliSec; the non-operational, weekend and holiday getters below follow the same
	 * pattern with their own keys.
	 */
	public Long getOperationalTimeInMilliSec() throws Exception {
		Long time = null;
		if(has("operational_time_spent") && !isNull("operational_time_spent") && getJSONObject("operational_time_spent") != null ){
			time = getTimeMilliSec(getJSONObject("operational_time_spent"));
		}
		return time;
	}

	public Long getNonOperationalTimeInMilliSec() throws Exception {
		Long time = null;
		if(has("non_operational_time_spent") && !isNull("non_operational_time_spent") && getJSONObject("non_operational_time_spent") != null){
			time = getTimeMilliSec(getJSONObject("non_operational_time_spent"));
		}
		return time;
	}

	public Long getWeekendTimeInMilliSec() throws Exception {
		Long time = null;
		if(has("weekend_time_spent") && !isNull("weekend_time_spent") && getJSONObject("weekend_time_spent") != null ){
			time = getTimeMilliSec(getJSONObject("weekend_time_spent"));
		}
		return time;
	}

	public Long getHolidayTimeInMilliSec() throws Exception {
		Long time = null;
		if(has("holiday_time_spent") && !isNull("holiday_time_spent") && getJSONObject("holiday_time_spent") != null ){
			time = getTimeMilliSec(getJSONObject("holiday_time_spent"));
		}
		return time;
	}
	
	public void setOperationalTimespent(Object timeSpentJSON){
		this.put("operational_time_spent", timeSpentJSON);
	}

	public void setNonOperationalTimespent(Object timeSpentJSON){
		this.put("non_operational_time_spent", timeSpentJSON);
	}

	public void setWeekendTimespent(Object timeSpentJSON){
		this.put("weekend_time_spent", timeSpentJSON);
	}

	public void setHolidayTimespent(Object timeSpentJSON){
		this.put("holiday_time_spent", timeSpentJSON);
	}

	/**
	 * These flags return primitive boolean from getBoolean, so unlike isBillable they have no
	 * unset state.
	 */
	public boolean isOperationalTimeEnabled(){
		return getBoolean("enable_operational_time_spent");
	}

	public boolean isNonOperationalTimeEnabled(){
		return getBoolean("enable_non_operational_time_spent");
	}
	
	public boolean isWeekendTimeEnabled(){
		return getBoolean("enable_weekend_time_spent");
	}

	public boolean isHolidayTimeEnabled(){
		return getBoolean("enable_holiday_time_spent");
	}
	
	public void setOperationalCost(Double cost){
		this.put("operational_cost", cost);
	}

	public void setNonOperationalCost(Double cost){
		this.put("non_operational_cost", cost);
	}

	public void setWeekendCost(Double cost){
		this.put("weekend_cost", cost);
	}

	public void setHolidayCost(Double cost){
		this.put("holiday_cost", cost);
	}
	
	public void setSPBRId(Long id) {
		this.put("sp_billrule_id", id);
	}

	public void setInclueNonOprHours(boolean value){
		this.put("include_nonoperational_hours", value);
	}
}
