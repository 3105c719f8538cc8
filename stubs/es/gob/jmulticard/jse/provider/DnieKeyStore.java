/*
 * Loads a card session: finds the DnieCard registered for the parameter's tag, and fails with
 * IOException when there is none or its CAN differs; otherwise it builds DG1, DG11 and DG13 from
 * the card's one field map and DG2 from its face bytes, and leaves them on the parameter for
 * getMrtdCardInfo.
 */
package es.gob.jmulticard.jse.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;

import standin.DnieCard;

/**
 * Replacement for the DNIe NFC library (not served by any registry): KeyStore DNIeKS. Loading it with
 * a DnieLoadParameter runs the session with the card behind the tag: the CAN is checked, then the data
 * groups are read. It holds no keys or certificates.
 */
public final class DnieKeyStore extends KeyStoreSpi {
    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
        DnieLoadParameter session = (DnieLoadParameter) param;
        DnieCard card = DnieCard.behind(session.tag);
        if (card == null) {
            throw new IOException("No DNIe card answered on the tag");
        }
        if (!card.can.equals(session.can)) {
            throw new IOException("The card refused the CAN");
        }
        session.mrtdCardInfo = new MrtdCardInfo(new DG1_Dnie(card.fields), new DG2(card.face),
                new DG11(card.fields), new DG13(card.fields));
    }

    @Override public void engineLoad(InputStream stream, char[] password) throws IOException {
        throw new IOException("DNIeKS loads only with a DnieLoadParameter");
    }
    @Override public Key engineGetKey(String alias, char[] password) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
    @Override public boolean engineContainsAlias(String alias) { return false; }
    @Override public int engineSize() { return 0; }
    @Override public boolean engineIsKeyEntry(String alias) { return false; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
}
