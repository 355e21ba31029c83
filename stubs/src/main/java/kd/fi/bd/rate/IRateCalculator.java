// Stand-in for the neighbouring base-data module's rate calculator.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {

	/** The local amount of an original amount at the rate, rounded half-up to the precision. */
	BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision);
}
