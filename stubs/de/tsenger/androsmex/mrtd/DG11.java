package de.tsenger.androsmex.mrtd;

import java.util.Map;

/** Replacement for the DNIe NFC library (not served by any registry): DG11, additional personal details. */
public class DG11 extends DataGroup {
    public DG11(Map<String, String> fields) {
        super(fields);
    }

    public String getPhone() { return field("phone"); }
    public String getAddress(int index) { return field("address" + index); }
    public String getBirthPlace() { return field("birthPlace"); }
}
