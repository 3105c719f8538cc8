package de.tsenger.androsmex.mrtd;

/** Replacement for the DNIe NFC library (not served by any registry): DG2, the face image. */
public class DG2 {
    private final byte[] imageBytes;

    public DG2(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
