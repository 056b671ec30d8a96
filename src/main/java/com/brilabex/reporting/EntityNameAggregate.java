package com.brilabex.reporting;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds total, enabled and disabled counts. The getters return the live AtomicIntegers, so callers
 * increment them directly and concurrently.
 */
public class EntityNameAggregate {

	/** Constants */
	private static final String TOTAL_SUM_KEY = "totalSum";
	private static final String ENABLED_SUM_KEY = "enabledSum";
	private static final String DISABLED_SUM_KEY = "disabledSum";

	/** Members */
	private AtomicInteger totalSum;
	private AtomicInteger enabledSum;
	private AtomicInteger disabledSum;

	/**
	 * Constructor
	 */
	public EntityNameAggregate() {
		this.totalSum = new AtomicInteger(0);
		this.enabledSum = new AtomicInteger(0);
		this.disabledSum = new AtomicInteger(0);
	}

	/**
	 * Constructor
	 * 
	 * @param totalSum    the total number of entities 
	 * @param enabledSum  the total number of enabled entities
	 * @param disabledSum the total number of disabled entities
	 */
	public EntityNameAggregate(Integer totalSum, Integer enabledSum, Integer disabledSum) {
		// A null argument fails here with a NullPointerException during unboxing.
		this.totalSum = new AtomicInteger(totalSum);
		this.enabledSum = new AtomicInteger(enabledSum);
		this.disabledSum = new AtomicInteger(disabledSum);
	}

	/**
	 * Return total sum of entities
	 * 
	 * @return AtomicInteger representing the total sum of entities
	 */
	public AtomicInteger getTotalSum() {
		return this.totalSum;
	}

	/**
	 * Return total sum of enabled entities
	 * 
	 * @return AtomicInteger representing the total sum of enabled entities
	 */
	public AtomicInteger getEnabledSum() {
		return this.enabledSum;
	}

	/**
	 * Return total sum of disabled entities
	 * 
	 * @return AtomicInteger representing the total sum of disabled entities
	 */
	public AtomicInteger getDisabledSum() {
		return this.disabledSum;
	}

	/**
	 * Serialize entity name aggregate to JSON
	 * 
	 * @return JSONObject the entity name aggregate in JSON format
	 * @throws JSONException if unable to serialize the aggregate to JSON
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// The counter objects themselves are stored, so increments made before the JSON is
		// rendered to text still appear in the output.
		jsonObject.put(TOTAL_SUM_KEY, this.totalSum);
		jsonObject.put(ENABLED_SUM_KEY, this.enabledSum);
		jsonObject.put(DISABLED_SUM_KEY, this.disabledSum);
		return jsonObject;
	}

	/**
	 * Deserialize entity name aggregate from JSON
	 * 
	 * @param jsonObject the aggregate in JSON Format
	 * @return EntityNameAggregate the aggregate parsed from JSON
	 * @throws JSONException if unable to parse the aggregate from JSON
	 */
	public static EntityNameAggregate fromJSON(JSONObject jsonObject) throws JSONException {

		// getInt throws if a key is missing or not numeric; the three counts are not checked
		// against each other.
		Integer totalSum = jsonObject.getInt(TOTAL_SUM_KEY);
		Integer enabledSum = jsonObject.getInt(ENABLED_SUM_KEY);
		Integer disabledSum = jsonObject.getInt(DISABLED_SUM_KEY);

		return new EntityNameAggregate(totalSum, enabledSum, disabledSum);
	}
}
