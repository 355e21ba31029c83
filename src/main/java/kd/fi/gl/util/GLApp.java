/*
 * Names the micro-service module holding the ledger resources, through one shared instance.
 */
package kd.fi.gl.util;

/**
 * 总账应用信息。
 */
public class GLApp {

	public static final GLApp instance = new GLApp();

	/** 资源所在的微服务模块 */
	public String mServiceModule() {
		return "fi-gl-mservice";
	}
}
