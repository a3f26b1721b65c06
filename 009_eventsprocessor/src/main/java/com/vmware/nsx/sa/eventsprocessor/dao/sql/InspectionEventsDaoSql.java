package com.vmware.nsx.sa.eventsprocessor.dao.sql;

/**
 * This class builds sql queries on inspection events table.
 */
public class InspectionEventsDaoSql {

    /**
     * Applies a followup's result to the event of its submission. The 11 placeholders are bound
     * by position in InspectionEventsDao.attemptToBatchUpdate.
     */
    public static String buildUpdateQuery() {
        return "UPDATE public.inspection_events SET error_message = ?, error_code = ?, analysis_status = ?, "
                + "verdict = ?, score = ?, malware_family = ?, malware_class = ?, is_follow_up_event = ?, "
                + "inspection_time = ?, analyst_uuid = ? WHERE submission_uuid = ?";
    }
}
