package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

/** Helpers of the v3 API framework. */
public class APIFrameworkUtil {
	/** Both criteria ANDed; either may be null. */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return mergeCriteria(first, second, true);
	}

	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return isAnd ? first.and(second) : first.or(second);
	}
}
