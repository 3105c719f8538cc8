package es.gob.jmulticard.jse.provider;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;

/** Replacement for the DNIe NFC library (not served by any registry): the data groups a card session read. */
public final class MrtdCardInfo {
    private final DG1_Dnie dataGroup1;
    private final DG2 dataGroup2;
    private final DG11 dataGroup11;
    private final DG13 dataGroup13;

    MrtdCardInfo(DG1_Dnie dataGroup1, DG2 dataGroup2, DG11 dataGroup11, DG13 dataGroup13) {
        this.dataGroup1 = dataGroup1;
        this.dataGroup2 = dataGroup2;
        this.dataGroup11 = dataGroup11;
        this.dataGroup13 = dataGroup13;
    }

    public DG1_Dnie getDataGroup1() { return dataGroup1; }
    public DG2 getDataGroup2() { return dataGroup2; }
    public DG11 getDataGroup11() { return dataGroup11; }
    public DG13 getDataGroup13() { return dataGroup13; }
}
