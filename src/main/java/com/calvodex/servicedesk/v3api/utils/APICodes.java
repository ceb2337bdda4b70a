package com.calvodex.servicedesk.v3api.utils;

/** The status codes of v3 API answers, and the HTTP status each error is answered with. */
public class APICodes {
	public enum CodeEnum {
		SUCCESS(2000, 200),
		INTERNAL_ERROR(4000, 500),
		INVALID_VALUE(4001, 400),
		UNAUTHORIZED(4002, 403),
		NOT_FOUND(4008, 404),
		MAX_LENGTH_EXCEEDED(4015, 400),
		UNAUTHENTICATED(4010, 401);

		private final int code;
		private final int httpStatus;

		CodeEnum(int code, int httpStatus) {
			this.code = code;
			this.httpStatus = httpStatus;
		}

		public int getCode() {
			return code;
		}
	}

	public static int getHttpStatus(int code) {
		for (CodeEnum codeEnum : CodeEnum.values()) {
			if (codeEnum.code == code) {
				return codeEnum.httpStatus;
			}
		}
		return 400;
	}
}
