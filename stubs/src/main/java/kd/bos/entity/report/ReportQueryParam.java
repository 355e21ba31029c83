// Stand-in for the platform's report query parameter: holds the report filter.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
