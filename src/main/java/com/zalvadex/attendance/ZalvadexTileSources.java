package com.zalvadex.attendance;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileIndex;

/**
 * Tile sources for the home-location map: satellite imagery and the street map.
 */
public final class ZalvadexTileSources {

    /** Esri World Imagery; its tile URLs take zoom/y/x, not osmdroid's usual zoom/x/y. */
    public static final OnlineTileSourceBase ESRI_WORLD_IMAGERY = new OnlineTileSourceBase("EsriWorldImagery", 0, 19, 256, ".jpg",
            new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"},
            "Tiles © Esri — Source: Esri, Maxar, Earthstar Geographics, and the GIS User Community") {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex)
                    + "/" + MapTileIndex.getX(pMapTileIndex);
        }
    };

    private ZalvadexTileSources() {}

    /** The OpenStreetMap street map. */
    public static OnlineTileSourceBase streets() {
        return TileSourceFactory.MAPNIK;
    }
}
