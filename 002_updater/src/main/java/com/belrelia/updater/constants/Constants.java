/*
 * Padding widths for version segments, placed after "%" to form "%03d".
 */
package com.belrelia.updater.constants;

public interface Constants {
    String VERSION_SEGMENT_2_DIGIT = "02";
    String VERSION_SEGMENT_3_DIGIT = "03";
}
