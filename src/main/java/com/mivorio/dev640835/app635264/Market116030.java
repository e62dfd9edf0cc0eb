/*
 * Opens the store page named by the Market116030_sublink string, picking the store by device:
 * Amazon, an alternate store found through IntentHelper, or Google Play otherwise.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.widget.Toast;

/**
 * Launches the market link.
 */
public class Market116030 {
    public void runIntent(Context context) {
        final Context appContext = context.getApplicationContext();
        final String value = appContext.getResources().getString(R.string.Market116030_sublink);

        if (IntentHelper.isAmazonDevice()) {
            // Amazon product.
            String appId = IntentHelper.extractAppId(value);
            // An empty extracted id shows a toast instead of opening a link.
            if (appId.length() > 0)
                IntentHelper.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (IntentHelper.isAlternateStoreDevice()) {
            String link = IntentHelper.getAlternateStoreLink(context, value);
            if (link != null && !link.equals(""))
                IntentHelper.openLink(context, link, link);
        } else
            // Use Android Market as default.
            IntentHelper.openLink(context, "market://" + value, (!(value.startsWith("details?") || value.startsWith("developer?")) ? "http://play.google.com/store/" + value : "http://play.google.com/store/apps/" + value));
    }
}
