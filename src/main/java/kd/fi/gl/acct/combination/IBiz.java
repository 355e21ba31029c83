/*
 * AssistCombination.parts calls deal once per combination, each time with a new map of dimension
 * to one value.
 */
package kd.fi.gl.acct.combination;

import java.util.Map;

/**
 * 组合回调：每个组合调用一次
 */
public interface IBiz {

	void deal(Map<String, Object> params);
}
