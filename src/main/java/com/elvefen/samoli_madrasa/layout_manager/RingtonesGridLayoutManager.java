/*
 * Lays rows out in a grid with the caller's span count and otherwise behaves as GridLayoutManager
 * does.
 */
package com.elvefen.samoli_madrasa.layout_manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

import com.elvefen.samoli_madrasa.model.Ringtone;

import java.util.ArrayList;

public class RingtonesGridLayoutManager extends GridLayoutManager {

    public RingtonesGridLayoutManager(Context context, int spanCount, ArrayList<Ringtone> ringtones) {
        super(context, spanCount);
    }
}
