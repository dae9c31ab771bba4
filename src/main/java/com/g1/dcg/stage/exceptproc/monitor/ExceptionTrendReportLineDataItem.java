/*
 * One dated history point, holding a record count and a failure count.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.Date;

@SuppressWarnings("PMD.UnnecessaryAnnotationValueElement")
public class ExceptionTrendReportLineDataItem {
    public long records;
    public long failures;
    public Date date;
}
