/*
 * Keeps a private list of string pairs, which clear() empties in place.
 */
package com.fendelin.autoid.pingtool.activity;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

class PingHistory {
    private List<Pair<String, String>> entries = new ArrayList<>();

    void clear() {
        this.entries.clear();
    }
}
