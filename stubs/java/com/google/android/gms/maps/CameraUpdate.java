// Stand-in for play-services-maps' CameraUpdate (the real maps client needs Google Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    interface Move {
        CameraPosition from(Projection current);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    /**
     * The camera this update leads to from the map's current projection; used by the stand-in map.
     */
    public CameraPosition applyTo(Projection current) {
        return move.from(current);
    }
}
