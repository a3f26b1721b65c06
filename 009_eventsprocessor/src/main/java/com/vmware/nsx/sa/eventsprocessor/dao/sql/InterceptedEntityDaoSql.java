/*
 * Turns file inspection events into PostgreSQL upsert text for the intercepted_entities table, and
 * holds the related lookup queries. Callers first pass a batch through sortAndFilter. It drops
 * events whose sha256 fails the length check and keeps one event per hash. The resulting map goes
 * to buildUpsertQuery, which writes the column list, one literal VALUES row per event, an ON
 * CONFLICT update of the verdict columns and a guard that decides when a stored row may be
 * overwritten. Values are inlined as quoted literals, not bound as parameters.
 */
package com.vmware.nsx.sa.eventsprocessor.dao.sql;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.reputation.file.model.ReputationSource;
import com.vmware.nsx.sa.common.core.VerdictEnum;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.utils.EventProcessUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class builds sql queries on intercepted entities table.
 *
 */

public class InterceptedEntityDaoSql {
    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    public static final String GET_EVENT_BY_SHA256 =
            "SELECT * FROM intercepted_entities WHERE sha256 = ?";

    public static final String INTERCEPTED_ENTITIES_TABLE = "intercepted_entities";

    public static final String UPDATE_INTERCEPTED_ENTITIES = "INSERT INTO intercepted_entities ";

    /**
     * Conflict target for ON CONFLICT; PostgreSQL needs a unique index or constraint on exactly
     * these columns. Every row written here gets the same verdict_source from getParamsMap, so in
     * practice rows collide on sha256 alone.
     */
    public static final String UNIQUE_KEY = "sha256, verdict_source";

    /**
     * EXCLUDED names the proposed row that failed to insert, so this compares the incoming ttl
     * with the stored last_updated; addWhereClause always writes it as the first condition of the
     * update guard.
     */
    public static final String WHERE_NOT_EXPIRED_VERDICT =
            "EXCLUDED.ttl > " + INTERCEPTED_ENTITIES_TABLE + ".last_updated";

    /**
     * addWhereClause joins this and the next two as A OR B OR C. A stored row without analyst_uuid
     * is replaced when the incoming ttl is later or the incoming row has an analyst_uuid. A stored
     * row with analyst_uuid is replaced only by one that also has it and a later ttl, so it is
     * never overwritten by a row without one.
     */
    public static final String WHERE_STATIC_VERDICT_IN_TABLE_AND_EVENT_WITH_RECENT_TTL =
            INTERCEPTED_ENTITIES_TABLE + ".analyst_uuid is NULL and EXCLUDED.ttl > "
                    + INTERCEPTED_ENTITIES_TABLE + ".ttl";

    public static final String WHERE_STATIC_VERDICT_IN_TABLE_AND_EVENT_WITH_CLOUD_VERDICT =
            INTERCEPTED_ENTITIES_TABLE + ".analyst_uuid is NULL and EXCLUDED.analyst_uuid is not NULL";

    public static final String WHERE_CLOUD_VERDICT_IN_TABLE_AND_EVENT_WITH_CLOUD_VERDICT_WITH_LATEST_TTL =
            INTERCEPTED_ENTITIES_TABLE + ".analyst_uuid is not NULL and EXCLUDED.analyst_uuid is not NULL and EXCLUDED.ttl > " +
                    INTERCEPTED_ENTITIES_TABLE + ".ttl";

    /**
     * :sha256s is a named placeholder for the IN list; only rows with verdict_source 0 are read.
     */
    public static final String ANALYST_UUID_SQL = "SELECT sha256, analyst_uuid, malware_class, malware_family" +
            " FROM " + INTERCEPTED_ENTITIES_TABLE + " WHERE sha256 in (:sha256s) and verdict_source = 0";

    /**
     * Grouping by sha256 leaves one event per hash, which the multi-row upsert needs because
     * PostgreSQL rejects an ON CONFLICT DO UPDATE that touches the same row twice in one
     * statement. EventProcessUtils.eventCollector decides which event stands for each hash.
     */
    public static Map<String, FileInspectionEvent> sortAndFilter(List<FileInspectionEvent> events) {
        return events.stream().filter(fileInspectionEvent -> isValidSha256(fileInspectionEvent)).
                collect(Collectors.groupingBy(FileInspectionEvent::getSha256, EventProcessUtils.eventCollector()));
    }

    private static boolean isValidSha256(FileInspectionEvent event) {
        // 64 is the length of a hex-encoded SHA-256 digest; an event that fails is logged and
        // dropped, not raised as an error.
        boolean isValid = EventProcessUtils.isValidColumnWithFixedLength.test(event.getSha256(), 64);
        if (!isValid) {
            logger.warn("File event with invalid sha256 received. Hence, filtering the event  {} ", event);
        }
        return isValid;
    }

    /**
     * The map must hold at least one event, since the column list is taken from the first
     * parameter map through get(0).
     */
    public static String buildUpsertQuery(Map<String, FileInspectionEvent> eventMap, long retentionTime) {
        List<Map<String, String>> paramsMapList = new ArrayList<>();
        eventMap.forEach((key, value) -> {
            paramsMapList.add(getParamsMap(value));
        });
        StringBuilder sb = new StringBuilder(UPDATE_INTERCEPTED_ENTITIES);
        // size is the column count (13 entries from getParamsMap) and tells where separators stop;
        // index is passed by value, so buildKeys counts from zero by itself.
        int index = 0, size = paramsMapList.get(0).size();
        buildKeys(paramsMapList.get(0), sb, index, size);
        sb.append(") VALUES ");
        paramsMapList.forEach(paramsMap -> {
            buildValues(paramsMap, sb, size);
            sb.append(",");
        });
        // Removes the comma after the last row, leaving the ") " from buildValues before ON
        // CONFLICT; two events give "(...) ,(...) ON CONFLICT".
        sb.deleteCharAt(sb.length() - 1);
        sb.append("ON CONFLICT (");
        sb.append(UNIQUE_KEY);
        sb.append(") DO UPDATE SET");
        buildConflictProperties(sb);
        addWhereClause(sb, WHERE_STATIC_VERDICT_IN_TABLE_AND_EVENT_WITH_RECENT_TTL,
                WHERE_STATIC_VERDICT_IN_TABLE_AND_EVENT_WITH_CLOUD_VERDICT, WHERE_CLOUD_VERDICT_IN_TABLE_AND_EVENT_WITH_CLOUD_VERDICT_WITH_LATEST_TTL);
        sb.append(";");
        return sb.toString();
    }


    /**
     * Single-event form of the same statement; buildValues already ends with ") ", so ON CONFLICT
     * follows with no trailing comma to remove.
     */
    public static String buildUpsertQuery(FileInspectionEvent event, long retentionTime) {
        Map<String, String> paramsMap = getParamsMap(event);
        StringBuilder sb = new StringBuilder(UPDATE_INTERCEPTED_ENTITIES);
        int index = 0, size = paramsMap.size();
        buildKeys(paramsMap, sb, index, size);
        sb.append(") VALUES ");
        buildValues(paramsMap, sb, size);
        sb.append("ON CONFLICT (");
        sb.append(UNIQUE_KEY);
        sb.append(") DO UPDATE SET");
        buildConflictProperties(sb);
        addWhereClause(sb, WHERE_STATIC_VERDICT_IN_TABLE_AND_EVENT_WITH_RECENT_TTL,
                WHERE_STATIC_VERDICT_IN_TABLE_AND_EVENT_WITH_CLOUD_VERDICT, WHERE_CLOUD_VERDICT_IN_TABLE_AND_EVENT_WITH_CLOUD_VERDICT_WITH_LATEST_TTL);
        sb.append(";");
        return sb.toString();
    }

    /**
     * Each listed column takes the incoming value on conflict; sha1, md5 and the two key columns
     * are left out, so they keep their stored values.
     */
    private static void buildConflictProperties(StringBuilder sb) {
        addProperty(sb, "verdict");
        addProperty(sb, "score");
        addProperty(sb, "malware_family");
        addProperty(sb, "malware_class");
        addProperty(sb, "analyst_uuid");
        addProperty(sb, "last_updated");
        addProperty(sb, "file_name");
        addProperty(sb, "file_type");
        addProperty(sb, "ttl");
        // Drops the trailing comma left by the last addProperty.
        sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Opens the column list but does not close it; the caller's ") VALUES " does. A separator
     * follows every key but the last, e.g. three keys give "(a ,b ,c".
     */
    private static void buildKeys(Map<String, String> paramsMap, StringBuilder sb, int index, int size) {
        sb.append("(");
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            sb.append(entry.getKey());
            if (++index != size)
                sb.append(" ,");
        }
    }

    /**
     * Values follow this map's iteration order, as buildKeys follows the map it gets, so columns
     * and values line up only while the maps iterate their keys in the same order.
     */
    private static void buildValues(Map<String, String> paramsMap, StringBuilder sb, int size) {
        int index = 0;
        sb.append("(");
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            // A null value appends the text "null", which SQL reads as NULL; getParamsMap uses
            // null for empty optional fields.
            if (entry.getValue() == null) {
                sb.append(entry.getValue());
            } else {
                // single quotes are doubled so values cannot break out of the SQL literal
                sb.append("'").append(entry.getValue().replace("'", "''")).append("'");
            }
            if (++index != size)
                sb.append(" ,");
        }
        sb.append(") ");
    }

    /**
     * Empty strings become null for optional columns, so they are stored as NULL. The exception is
     * verdict, which defaults to VerdictEnum.UNKNOWN. Numeric fields are turned into strings and
     * so are written as quoted literals.
     */
    private static Map<String, String> getParamsMap(FileInspectionEvent event) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sha256", event.getSha256());
        paramsMap.put("sha1", StringUtils.isNotEmpty(event.getSha1()) ? event.getSha1() : null);
        paramsMap.put("md5", StringUtils.isNotEmpty(event.getMd5()) ? event.getMd5() : null);
        paramsMap.put("file_name", StringUtils.isNotEmpty(event.getFileName()) ? event.getFileName() : null);
        paramsMap.put("verdict", StringUtils.isNotEmpty(event.getVerdict()) ? event.getVerdict() : VerdictEnum.UNKNOWN.toString());
        paramsMap.put("file_type", StringUtils.isNotEmpty(event.getFileType()) ? event.getFileType() : null);
        paramsMap.put("score", String.valueOf(event.getScore()));
        paramsMap.put("malware_class", StringUtils.isNotEmpty(event.getMalwareClass()) ? event.getMalwareClass() : null);
        paramsMap.put("malware_family", StringUtils.isNotEmpty(event.getMalwareFamily()) ? event.getMalwareFamily() : null);
        paramsMap.put("analyst_uuid", StringUtils.isNotEmpty(event.getAnalystUuid()) ? event.getAnalystUuid() : null);
        paramsMap.put("last_updated", String.valueOf(event.getInspectionTime()));
        paramsMap.put("verdict_source", String.valueOf(ReputationSource.LASTLINE.getValue()));
        paramsMap.put("ttl", String.valueOf(event.getTtl()));
        return paramsMap;
    }

    /**
     * Appends " key=EXCLUDED.key," so the column takes the value proposed by the failed insert.
     */
    private static void addProperty(StringBuilder sb, String key) {
        sb.append(" ");
        sb.append(key);
        sb.append("=");
        sb.append("EXCLUDED.");
        sb.append(key);
        sb.append(",");
    }

    /**
     * With the three guards this writes "WHERE EXCLUDED.ttl > intercepted_entities.last_updated
     * AND (A OR B OR C)". With no keys, only the expiry check is written. The parentheses keep the
     * ORs from escaping the AND with the expiry check.
     */
    private static void addWhereClause(StringBuilder sb, String... keys) {
        sb.append(" ");
        sb.append("WHERE ");
        sb.append(WHERE_NOT_EXPIRED_VERDICT);
        if (keys.length == 0)
            return;
        sb.append(" ");
        sb.append("AND (");
        sb.append(String.join(" OR ", keys));
        sb.append(")");
    }

}
