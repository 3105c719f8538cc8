package es.gob.jmulticard.jse.provider;

import android.nfc.Tag;

import java.security.KeyStore;

/** Replacement for the DNIe NFC library (not served by any registry): the CAN and tag of a card session. */
public final class DnieLoadParameter implements KeyStore.LoadStoreParameter {
    final String can;
    final Tag tag;
    MrtdCardInfo mrtdCardInfo;

    private DnieLoadParameter(String can, Tag tag) {
        this.can = can;
        this.tag = tag;
    }

    public static Builder getBuilder(String can, Tag tag) {
        return new Builder(can, tag);
    }

    /** What the card session read; null until the KeyStore has been loaded with this parameter. */
    public MrtdCardInfo getMrtdCardInfo() {
        return mrtdCardInfo;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }

    public static final class Builder {
        private final String can;
        private final Tag tag;

        private Builder(String can, Tag tag) {
            this.can = can;
            this.tag = tag;
        }

        public DnieLoadParameter build() {
            return new DnieLoadParameter(can, tag);
        }
    }
}
