/*
 * DataParser subtype that adds nothing beyond the inherited constructor.
 */
package com.obdalio.natgeo.loader;

import com.obdalio.natgeo.component.Photo;

import org.json.JSONException;

public class YsDataParser extends DataParser {
    public YsDataParser(Photo photo, String json) throws JSONException {
        super(photo, json);
    }
}
