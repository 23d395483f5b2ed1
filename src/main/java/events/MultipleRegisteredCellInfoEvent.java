package events;

import java.util.HashMap;

/**
 * Reports that more than one registered cell was seen; the map holds each entry's text by index.
 */
public class MultipleRegisteredCellInfoEvent {

    public final HashMap<String, Object> info;

    public MultipleRegisteredCellInfoEvent(HashMap<String, Object> info) {
        this.info = info;
    }
}
