/*
 * Holds one INSERT statement for non_benign_table, built from two column strings: the shared event
 * columns, extended by the error and analysis-status columns.
 */
package com.vmware.nsx.sa.eventsprocessor.dao.sql;

public class NonBenignEventsSql {

    /**
     * Order matters: the VALUES placeholders in INSERT_EVENTS are matched to these columns by
     * position, so both lists must change together.
     */
    private static final String FINAL_EVENT_DETAILS =
            "sha256, sha1, md5, " +
                    "file_name, file_type, file_size , " +
                    "inspection_time , client_ip, client_port, client_fqdn, client_vm_id, " +
                    "server_ip, server_port, server_fqdn, server_vm_id " +
                    ", application_protocol, submitted_by , " +
                    "is_found_by_asds, is_blocked, is_allow_listed, " +
                    "verdict, score, analyst_uuid, submission_uuid, " +
                    "malware_class, malware_family " +
                    ", start_time, end_time, is_file_upload " +
                    ", node_type, gateway_id, tn_id";

    private static final String ALL_EVENT_DETAILS = FINAL_EVENT_DETAILS + " , error_code, error_message, " +
            "analysis_status, is_follow_up_event";

    /**
     * 36 columns and 36 named placeholders. Placeholder names follow the event's property style
     * rather than column names (e.g. :foundByAsds for is_found_by_asds), and the caller must bind
     * by those names.
     */
    public static final String INSERT_EVENTS = "INSERT INTO public.non_benign_table(" + ALL_EVENT_DETAILS + " ) " +
            "VALUES (:sha256, :sha1, :md5, :fileName, :fileType, :fileSize, :inspectionTime, " +
            " :clientIp, :clientPort, :clientFqdn, :clientVmId, " +
            " :serverIp, :serverPort, :serverFqdn, :serverVmId, " +
            ":applicationProtocol, :submittedBy, :foundByAsds, :blocked, :allowListed, :verdict, :score, :analystUuid," +
            " :submissionUuid, :malwareClass, :malwareFamily, " +
            " :startTime, :endTime, :fileUpload, " +
            " :nodeType, :gatewayId, :tnId, :errorCode, :errorMessage, " +
            ":analysisStatus, :followupEvent)";

}
