/*
 * Wraps one field name and returns it unchanged, or as an equality QFilter on that field.
 */
package kd.fi.gl.model.schema;

import kd.bos.orm.query.QFilter;

/**
 * 模型中的一个字段（或操作参数）名。
 */
public class SchemaField {

	private final String name;

	public SchemaField(String name) {
		this.name = name;
	}

	public String toTypeName() {
		return name;
	}

	/** 字段等于给定值的过滤条件 */
	public QFilter toFilter(Object value) {
		return new QFilter(name, "=", value);
	}
}
