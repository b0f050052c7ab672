/*
 * Loads country codes from the asset into a set, then checks the device locale's country against
 * it. Both sides are upper-cased with the root locale, so the case of a code never matters.
 * loadInAppCountries must be called first, since checkInAppCountry returns false on the empty set.
 */
package util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

// Countries where Play sells in-app items, read from the asset inapp_countries.json
public class CountryInAppParser {
    private final Context context;
    private final Set<String> countries = new HashSet<>();

    public CountryInAppParser(Context context) {
        this.context = context;
    }

    public void loadInAppCountries() throws IOException, JSONException {
        try (InputStream in = context.getAssets().open("inapp_countries.json")) {
            // The \A delimiter makes next() return the whole file as one token; an empty asset
            // throws NoSuchElementException.
            JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < list.length(); i++) {
                countries.add(list.getString(i).toUpperCase(Locale.ROOT));
            }
        }
    }

    public boolean checkInAppCountry() {
        Locale locale = context.getResources().getConfiguration().locale;
        return countries.contains(locale.getCountry().toUpperCase(Locale.ROOT));
    }
}
