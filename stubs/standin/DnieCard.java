package standin;

import android.nfc.Tag;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a DNIe card, a device that can't be had here: what the card behind a tag id holds.
 * A run or a test puts a card there with {@link #insert}; it holds no person of its own.
 */
public final class DnieCard {
    private static final Map<String, DnieCard> CARDS = new ConcurrentHashMap<>();

    public final String can;
    /** Data-group fields by the name of the getter that reads them, e.g. "name", "address0". */
    public final Map<String, String> fields;
    /** The face image, JPEG 2000. */
    public final byte[] face;

    public DnieCard(String can, Map<String, String> fields, byte[] face) {
        this.can = can;
        this.fields = fields;
        this.face = face;
    }

    public static void insert(byte[] tagId, DnieCard card) {
        CARDS.put(Arrays.toString(tagId), card);
    }

    /** The card behind the tag, or null when there is none. */
    public static DnieCard behind(Tag tag) {
        return CARDS.get(Arrays.toString(tag.getId()));
    }
}
