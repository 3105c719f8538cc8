package de.tsenger.androsmex.data;

/** Replacement for the DNIe NFC library (not served by any registry): the card access number. */
public class CANSpecDO {
    private final String canNumber;

    public CANSpecDO(String canNumber, String name, String number) {
        this.canNumber = canNumber;
    }

    public String getCanNumber() {
        return canNumber;
    }
}
