package com.vmware.nsx.sa.eventsprocessor.chain;

import com.vmware.nsx.sa.eventsprocessor.dao.NonBenignEventsDaoService;
import com.vmware.nsx.sa.eventsprocessor.dao.SummaryDaoService;
import com.vmware.nsx.sa.eventsprocessor.model.EventBatchDo;
import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Records the stats of handled events: every event counts in the summary table, and the
 * non-benign ones (the DAO keeps those) go to the non-benign table.
 */
@Component
public class StatsProcessor {

   private SummaryDaoService summaryDaoService;
   private NonBenignEventsDaoService nonBenignEventsDaoService;

   public StatsProcessor(SummaryDaoService summaryDaoService, NonBenignEventsDaoService nonBenignEventsDaoService) {
      this.summaryDaoService = summaryDaoService;
      this.nonBenignEventsDaoService = nonBenignEventsDaoService;
   }

   public void takeMeasures(List<FileInspectionEvent> events, EventBatchDo eventBatchDo) {
      summaryDaoService.addToInsertContext(events, eventBatchDo);
      nonBenignEventsDaoService.addToInsertContext(events, eventBatchDo);
   }
}
