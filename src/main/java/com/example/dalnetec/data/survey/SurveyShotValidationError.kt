package com.example.dalnetec.data.survey

enum class SurveyShotValidationError {
    NO_ACTIVE_PROJECT,
    FROM_STATION_UNKNOWN,
    TO_STATION_NOT_IN_PROJECT,
    /** The arrival code could not be resolved. */
    ARRIVAL_CODE_UNRESOLVED,
    SAME_STATION,
    /**
     * Also returned for non-finite lengths and lengths above the maximum.
     */
    LENGTH_NOT_POSITIVE,
    AZIMUTH_INVALID,
    CLINO_OUT_OF_RANGE,
    PROFILE_DIMENSION_NEGATIVE,
    /** Cul-de-sac without an arrival label. */
    RADIAL_LABEL_REQUIRED,
    DATABASE_ERROR
}
