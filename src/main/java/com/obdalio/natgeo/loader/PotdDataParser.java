/*
 * DataParser subtype that adds a shortDesc lookup through the inherited baseGet, with an optional
 * language. The no-argument form passes null.
 */
package com.obdalio.natgeo.loader;

import com.obdalio.natgeo.component.Photo;

import org.json.JSONException;

public class PotdDataParser extends DataParser {
    public PotdDataParser(Photo photo, String json) throws JSONException {
        super(photo, json);
    }

    public String getShortDesc() {
        return getShortDesc(null);
    }

    public String getShortDesc(String language) {
        return (String) baseGet("shortDesc", language);
    }
}
