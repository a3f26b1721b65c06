/*
 * Per-minute inspection counters read from summary_table. add merges two of them into a new object
 * and leaves both inputs unchanged.
 */
package com.vmware.nsx.sa.eventsprocessor.model;

import lombok.Data;

/**
 * Inspection counts of one minute of summary_table.
 */
@Data
public class SummaryDo {
    private long inspection_time;
    private long local_inspection_count;
    private long cloud_inspection_count;
    private long score_0_10_count;
    private long score_11_20_count;
    private long score_21_30_count;

    public SummaryDo add(SummaryDo other) {
        SummaryDo sum = new SummaryDo();
        // The sum keeps this object's minute and ignores the other's, so it is meaningful only for
        // rows of the same inspection_time. For example, cloud counts 2 and 3 for one minute give
        // 5.
        sum.setInspection_time(inspection_time);
        sum.setLocal_inspection_count(local_inspection_count + other.local_inspection_count);
        sum.setCloud_inspection_count(cloud_inspection_count + other.cloud_inspection_count);
        sum.setScore_0_10_count(score_0_10_count + other.score_0_10_count);
        sum.setScore_11_20_count(score_11_20_count + other.score_11_20_count);
        sum.setScore_21_30_count(score_21_30_count + other.score_21_30_count);
        return sum;
    }
}
