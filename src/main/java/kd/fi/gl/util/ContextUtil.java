/*
 * Reads the current user's id from the request context.
 */
package kd.fi.gl.util;

import kd.bos.context.RequestContext;

/**
 * 请求上下文工具。
 */
public class ContextUtil {

	/** 当前用户ID */
	public static long getUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
