package kd.bos.coderule.util.intermitno;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a break-number detection: the ids of all break numbers of the rule and of those
 * the detection has just found.
 */
public class IntermitNoDetectDTO {

    /**
     * Both lists are created once, are never null, and are filled in place through the getters.
     */
    private final List<String> allIntermitIds = new ArrayList<>();
    private final List<String> lostIntermitIds = new ArrayList<>();

    /**
     * Returns the live list, so callers add to it directly rather than replacing it.
     */
    public List<String> getAllIntermitIds() {
        return allIntermitIds;
    }

    public List<String> getLostIntermitIds() {
        return lostIntermitIds;
    }
}
