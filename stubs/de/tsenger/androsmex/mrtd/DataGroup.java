package de.tsenger.androsmex.mrtd;

import java.util.Map;

/** Replacement for the DNIe NFC library (not served by any registry): a data group read off the card. */
abstract class DataGroup {
    private final Map<String, String> fields;

    DataGroup(Map<String, String> fields) {
        this.fields = fields;
    }

    String field(String name) {
        return fields.get(name);
    }
}
