package com.mivorio.dev94720.app323790;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates found in podcast feeds: RFC 822 and ISO 8601 forms. */
final class DateParser {

    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * @return The date, or null when the text matches none of the formats.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // "Z" in ISO 8601 stands for +0000.
        String value = text.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                return parser.parse(value);
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }
}
