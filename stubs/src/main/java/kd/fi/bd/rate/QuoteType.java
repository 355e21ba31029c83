// Stand-in for the neighbouring base-data module's quotation type of an exchange rate.
package kd.fi.bd.rate;

import java.math.RoundingMode;

public enum QuoteType {
	/** 直接标价：本位币 = 原币 × 汇率 */
	DIRECT((rate, ori, precision) -> ori.multiply(rate).setScale(precision, RoundingMode.HALF_UP)),
	/** 间接标价：本位币 = 原币 ÷ 汇率 */
	INDIRECT((rate, ori, precision) -> ori.divide(rate, precision, RoundingMode.HALF_UP));

	private final IRateCalculator rateCalculator;

	QuoteType(IRateCalculator rateCalculator) {
		this.rateCalculator = rateCalculator;
	}

	public IRateCalculator getRateCalculator() {
		return rateCalculator;
	}
}
