/*
 * Parses APOD photo JSON; DataLoader picks it for APOD photos, and every field accessor comes from
 * DataParser.
 */
package com.obdalio.natgeo.loader;

import com.obdalio.natgeo.component.Photo;

import org.json.JSONException;

public class ApodDataParser extends DataParser {

    public ApodDataParser(Photo photo, String data) throws JSONException {
        super(photo, data);
    }
}
