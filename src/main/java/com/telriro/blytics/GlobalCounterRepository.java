/*
 * Persists counters in a private SharedPreferences file, with each counter kept as a Gson JSON
 * string. The key is Counter.fullName of its event and counter name. Lookup returns null when the
 * key is absent, and storing overwrites any earlier entry under the same key.
 */
package com.telriro.blytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.telriro.blytics.model.Counter;

public class GlobalCounterRepository extends CounterRepository {

    public final SharedPreferences preferences;

    public GlobalCounterRepository(Context context) {
        preferences = context.getSharedPreferences("com.telriro.blytics.counters.global", Context.MODE_PRIVATE);
    }

    @Override
    public Counter getCounter(String eventName, String counterName) {
        if (preferences.contains(Counter.fullName(eventName, counterName))) {
            Gson gson = new Gson();

            String json = preferences.getString(Counter.fullName(eventName, counterName), null);
            return gson.fromJson(json, Counter.class);
        }

        return null;
    }

    @Override
    public void storeCounter(Counter counter) {
        Gson gson = new Gson();
        String json = gson.toJson(counter);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getCounter already sees the new value.
        preferences.edit().putString(counter.getFullName(), json).apply();
    }
}
