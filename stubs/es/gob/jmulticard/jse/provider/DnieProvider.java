package es.gob.jmulticard.jse.provider;

import java.security.Provider;

/** Replacement for the DNIe NFC library (not served by any registry): the provider of KeyStore "DNIeKS". */
public final class DnieProvider extends Provider {
    public DnieProvider() {
        super("DNIeJCAProvider", 1.0, "DNIe card session as KeyStore DNIeKS");
        put("KeyStore.DNIeKS", DnieKeyStore.class.getName());
    }
}
