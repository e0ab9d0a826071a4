/*
 * Bundles a simple filter with the user reports it produced and their statistics. setReports
 * stores its own list of the reports, and setStatisticses stores the result of copy() rather than
 * the argument.
 */
package mimeno.datacube.entity;

import java.util.ArrayList;
import java.util.List;

public class FilterReport {

    private DCSimpleFilter simpleFilter;
    private List<UserReport> reports;
    private ReportStatistics statisticses;

    /**
     * @return 对象
     */
    public DCSimpleFilter getSimpleFilter() {
        return simpleFilter;
    }

    /**
     * @param simpleFilter 对象
     */
    public void setSimpleFilter(DCSimpleFilter simpleFilter) {
        this.simpleFilter = simpleFilter;
    }

    /**
     * @return 对象
     */
    public List<UserReport> getReports() {
        return reports;
    }

    /**
     * @param reports 对象
     */
    public void setReports(List<UserReport> reports) {
        // Copies into a new list, so later changes to the caller's list don't reach this one. The
        // report objects are shared, and reports must not be null.
        List<UserReport> reportTemp = new ArrayList<UserReport>();
        reportTemp.addAll(reports);
        this.reports = reportTemp;
    }

    /**
     * @return 统计
     */
    public ReportStatistics getStatisticses() {
        return statisticses;
    }

    public void setStatisticses(ReportStatistics statisticses) {
        // A null argument is stored as null; otherwise the value returned by statisticses.copy()
        // is kept.
        if (statisticses == null) {
            this.statisticses = null;
        } else {
            this.statisticses = statisticses.copy();
        }
    }
}
