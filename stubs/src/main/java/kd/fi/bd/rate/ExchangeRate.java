// Stand-in for the neighbouring base-data module's exchange rate.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public class ExchangeRate {

	private final BigDecimal value;
	private final QuoteType rateType;

	public ExchangeRate(BigDecimal value, QuoteType rateType) {
		this.value = value;
		this.rateType = rateType;
	}

	public BigDecimal getValue() {
		return value;
	}

	public QuoteType getRateType() {
		return rateType;
	}
}
