/*
 * Unchecked exception for country data failures; each of its messages begins with a fixed library
 * tag.
 */
package com.elrinix.linkapi.api.country.exception;

public class GoxApiCountryDataException extends UnsupportedOperationException {


    public GoxApiCountryDataException() {
        super ("com.blongho.country_data exception!");
    }


    /**
     * The given message follows an arrow after the tag, so a null message ends with the text null.
     */
    public GoxApiCountryDataException(String message) {
        super ("com.blongho.country_data -> "+message);
    }
}
