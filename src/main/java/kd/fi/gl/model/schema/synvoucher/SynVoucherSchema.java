/*
 * Gives one shared instance holding the voucher entity key and the real-time option field used by
 * synergy code.
 */
package kd.fi.gl.model.schema.synvoucher;

import kd.fi.gl.model.schema.SchemaField;

/**
 * 凭证账簿协同：协同的凭证实体与操作参数。
 */
public class SynVoucherSchema {

	public static final SynVoucherSchema INSTANCE = new SynVoucherSchema();

	/** 被协同的实体，也是协同锁的实体标识 */
	public final String entity = "gl_voucher";

	/** 实时协同（凭证保存、提交等触发）时带上的操作参数 */
	public final SchemaField Option_RealTime = new SchemaField("Option_RealTime");
}
