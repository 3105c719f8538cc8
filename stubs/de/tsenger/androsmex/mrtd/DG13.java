package de.tsenger.androsmex.mrtd;

import java.util.Map;

/** Replacement for the DNIe NFC library (not served by any registry): DG13, the DNIe's own details. */
public class DG13 extends DataGroup {
    public DG13(Map<String, String> fields) {
        super(fields);
    }

    public String getExpirationDate() { return field("expirationDate"); }
    public String getSurName1() { return field("surName1"); }
    public String getSurName2() { return field("surName2"); }
    public String getPersonalNumber() { return field("personalNumber"); }
    public String getActualProvince() { return field("actualProvince"); }
}
