// Stand-in for the neighbouring base-data module's exchange-rate service, over bd_exrate.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RateServiceHelper {

	/**
	 * The rate from the source to the target currency in the exchange-rate table, the latest in force on the date
	 * (quote type "1" indirect, else direct); 1 between a currency and itself; null when there is none.
	 */
	public static ExchangeRate getExchangeRate(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, Date date) {
		if (srcCurrencyId.equals(tgtCurrencyId)) {
			return new ExchangeRate(BigDecimal.ONE, QuoteType.DIRECT);
		}
		QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
			.and("cur", "=", tgtCurrencyId).and("effectdate", "<=", date).and("expirydate", ">=", date);
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval, quotetype", filter.toArray(),
			"effectdate desc", 1);
		if (rows.isEmpty()) {
			return null;
		}
		return new ExchangeRate(rows.get(0).getBigDecimal("excval"),
			"1".equals(rows.get(0).getString("quotetype")) ? QuoteType.INDIRECT : QuoteType.DIRECT);
	}
}
