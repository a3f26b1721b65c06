/*
 * Builds one PostgreSQL statement that adds per-minute inspection counts to summary_table. Each
 * event becomes a SummaryDo for its inspection minute, holding a one in either the local or the
 * cloud count and in at most one score bucket. getUpsertCountsSql groups these by minute, merges
 * each group with SummaryDo.add and writes one VALUES row per minute. ON CONFLICT then adds the
 * batch's counts to any row already stored for that minute.
 */
package com.vmware.nsx.sa.eventsprocessor.dao.sql;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;
import com.vmware.nsx.sa.eventsprocessor.model.SummaryDo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class builds sql queries on summary table.
 */

public class SummaryDaoSql {
    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    private static final String UPSERT_COUNTS_START = "INSERT INTO " +
            "summary_table" + "( inspection_time, local_inspection_count, " +
            "cloud_inspection_count, score_0_10_count, score_11_20_count, score_21_30_count) VALUES ";

    /**
     * Counts are added to the stored row rather than replacing it, so running the same batch twice
     * doubles its counts.
     */
    private static final String UPSERT_COUNTS_END = " ON CONFLICT (inspection_time) DO UPDATE SET " +
            " local_inspection_count = summary_table.local_inspection_count + EXCLUDED.local_inspection_count, " +
            " cloud_inspection_count = summary_table.cloud_inspection_count + EXCLUDED.cloud_inspection_count, " +
            " score_0_10_count = summary_table.score_0_10_count + EXCLUDED.score_0_10_count, " +
            " score_11_20_count = summary_table.score_11_20_count + EXCLUDED.score_11_20_count, " +
            " score_21_30_count = summary_table.score_21_30_count + EXCLUDED.score_21_30_count";


    /**
     * Counts rows, and inspection_time is the conflict key, so this is the number of stored
     * minutes, not of events.
     */
    public static final String COUNT_EVENT = "SELECT COUNT(*) as inspection_count from "
            + "summary_table";

    /**
     * Example: 125500 gives 125500 - 5500 = 120000; zero or negative input returns 0.
     */
    public static long nearestMinInMs(long inspectionTime) {
        long inspectionMinute = 0;
        if (inspectionTime > 0) {
            // truncate to the start of the minute
            inspectionMinute = inspectionTime - (inspectionTime % 60000L);
        }
        return inspectionMinute;
    }

    private static SummaryDo toCountSummaryDo(FileInspectionEvent event) {
        SummaryDo summaryDo = new SummaryDo();
        summaryDo.setInspection_time(nearestMinInMs(event.getInspectionTime()));
        // An event carrying an analyst_uuid counts as cloud and any other as local, so each event
        // adds exactly one to one of the two.
        if (StringUtils.isNotEmpty(event.getAnalystUuid())) {
            summaryDo.setCloud_inspection_count(1L);
        } else {
            summaryDo.setLocal_inspection_count(1L);
        }

        // Scores outside 0..30, negatives included, fall into no bucket; only the debug line is
        // logged.
        if (event.getScore() >= 0 && event.getScore() <= 10) {
            summaryDo.setScore_0_10_count(1L);
        } else if (event.getScore() >= 11 && event.getScore() <= 20) {
            summaryDo.setScore_11_20_count(1L);
        } else if (event.getScore() >= 21 && event.getScore() <= 30) {
            summaryDo.setScore_21_30_count(1L);
        } else {
            logger.debug("Not incrementing the score count as it was non_benign event");
        }
        return summaryDo;
    }

    /**
     * events must be non-empty, so that at least one row is written before the trailing comma is
     * removed.
     */
    public static String getUpsertCountsSql(List<FileInspectionEvent> events) {
        StringBuilder sb = new StringBuilder(UPSERT_COUNTS_START);

        // Concurrent grouping gives one list per minute; the map's iteration order, and so the row
        // order, is unspecified.
        ConcurrentMap<Long, List<SummaryDo>> summariesByMinute = events.parallelStream().map(SummaryDaoSql::toCountSummaryDo)
                .collect(Collectors.groupingByConcurrent(SummaryDo::getInspection_time));

        for (Map.Entry<Long, List<SummaryDo>> entry: summariesByMinute.entrySet()) {
            // The list for a key always holds at least one element, so reduce always yields a
            // value and every minute writes a row.
            Optional<SummaryDo> c = entry.getValue().stream().reduce(SummaryDo::add);
            c.ifPresent(summaryDo -> sb.append("(").append(summaryDo.getInspection_time()).append(", ").append(summaryDo.getLocal_inspection_count()).append(", ").append(summaryDo.getCloud_inspection_count()).append(", ").append(summaryDo.getScore_0_10_count()).append(", ").append(summaryDo.getScore_11_20_count()).append(", ").append(summaryDo.getScore_21_30_count()).append("),"));
        }
        // Removes the comma after the last row.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(UPSERT_COUNTS_END);
        return sb.toString();
    }
}
