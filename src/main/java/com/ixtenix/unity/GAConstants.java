/*
 * Defines the category, label and action strings and the int dimension indices used for event
 * tracking, all as implicitly static interface constants.
 */
package com.ixtenix.unity;

public interface GAConstants {
    String EVENT_CATEGORY_SPECIALS = "Specials";

    String EVENT_LABEL_FIRST_LOAD = "First load";
    String EVENT_LABEL_PROMO_SOURCE = "Cross-promo user acquisition";
    String EVENT_LABEL_UA_SOURCE = "Paid user acquisition";
    String EVENT_LABEL_IAP = "IAP";

    String EVENT_ACTION_TAMPERING = "Tampering";
    String EVENT_ACTION_GRID = "Grid";

    /**
     * The dimension indices run from 0 to 6 with no gaps, one index per dimension name.
     */
    int DIMENSION_DEVEL = 0;
    int DIMENSION_SAMPLED = 1;
    int DIMENSION_EXPERIMENTID = 2;
    int DIMENSION_NEWUSER = 3;
    int DIMENSION_PAIDCAMPAIGN = 4;
    int DIMENSION_IAPTAMPERING = 5;
    int DIMENSION_SPLITINDEX = 6;
}
