package de.tsenger.androsmex.mrtd;

import java.util.Map;

/** Replacement for the DNIe NFC library (not served by any registry): DG1, the machine-readable zone. */
public class DG1_Dnie extends DataGroup {
    public DG1_Dnie(Map<String, String> fields) {
        super(fields);
    }

    public String getName() { return field("name"); }
    public String getDateOfBirth() { return field("dateOfBirth"); }
    public String getDocNumber() { return field("docNumber"); }
    public String getNationality() { return field("nationality"); }
    public String getDocType() { return field("docType"); }
    public String getIssuer() { return field("issuer"); }
    public String getOptData() { return field("optData"); }
    public String getSex() { return field("sex"); }
}
