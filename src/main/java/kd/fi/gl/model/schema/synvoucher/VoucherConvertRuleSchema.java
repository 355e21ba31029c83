/*
 * Gives one shared instance exposing the execution-way field of the voucher rule-condition entity.
 */
package kd.fi.gl.model.schema.synvoucher;

import kd.fi.gl.model.schema.SchemaField;

/**
 * 凭证折算规则（gl_voucher_rulecondition）。
 */
public class VoucherConvertRuleSchema {

	public static final VoucherConvertRuleSchema INSTANCE = new VoucherConvertRuleSchema();

	/** 执行方式："ontime" 为实时执行 */
	public final SchemaField exeWay = new SchemaField("exeway");
}
