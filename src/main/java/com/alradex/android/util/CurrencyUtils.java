/*
 * Formats prices as text for KRW, and formats every other currency code as US dollars. Both paths
 * share one static NumberFormat built for the default locale. Each call first switches that
 * formatter's currency and then formats, so the result depends on the currency set just before.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alradex.android.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class CurrencyUtils {

    private static Map<String, Currency> currencies;
    private static NumberFormat currencyFormat;

    static {
        currencies = new HashMap<String, Currency>();
        currencies.put("USD", Currency.getInstance("USD"));
        currencies.put("KRW", Currency.getInstance("KRW"));

        currencyFormat = NumberFormat.getCurrencyInstance();
    }

    public static String formatCurrency(final Context context, final float price) {
        return formatCurrency(context, price, "KRW");
    }

    /**
     * A null or unknown currency code takes the USD branch. For KRW, the formatted text loses its
     * first character, for example "₩1,500" becomes "1,500" when the locale puts the symbol first,
     * and the rest is inserted into the currency_format_krw string resource.
     */
    public static String formatCurrency(final Context context, final float price, @Nullable final String currency) {
        String result;

        if (TextUtils.equals(currency, "KRW")) {
            currencyFormat.setCurrency(currencies.get(currency));
            final String unformatted = currencyFormat.format(price);
            result = String.format(context.getString(R.string.currency_format_krw, unformatted.substring(1)));
        } else {
            currencyFormat.setCurrency(currencies.get("USD"));
            result = currencyFormat.format(price);
        }
        return result;
    }
}
