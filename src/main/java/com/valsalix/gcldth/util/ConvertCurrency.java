/*
 * Turns an amount in a given currency code into US dollars, using a fixed rate table filled once
 * when the class loads, and rounds to two decimals. Codes missing from the table give 0.
 */
package com.valsalix.gcldth.util;

import java.util.HashMap;
import java.util.Map;

public class ConvertCurrency {

    // US dollars for one unit of each currency that the SDK's server answers in
    private static final Map<String, Double> USD_RATES = new HashMap<String, Double>();

    static {
        USD_RATES.put("USD", 1.0);
        USD_RATES.put("THB", 0.03);
    }

    /**
     * The amount in US dollars, to the cent; an unknown currency counts for nothing rather than
     * for a wrong amount.
     */
    public static double convert(String currency, Double money) {
        // The lookup is by exact key, so "usd" in lower case finds no rate.
        Double rate = USD_RATES.get(currency);
        if (rate == null) {
            return 0;
        }
        // Multiplying by 100, rounding to a long and dividing by 100.0 keeps two decimals. For
        // example, USD 12.345 gives round(1234.5) = 1235, then 12.35. A null money throws
        // NullPointerException here on unboxing.
        return Math.round(money * rate * 100) / 100.0;
    }
}
