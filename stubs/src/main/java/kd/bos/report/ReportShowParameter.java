// Stand-in for the platform's report show parameter: which report form to open, how, and with which filter.
package kd.bos.report;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.OpenStyle;

public class ReportShowParameter {
    private String formId;
    private OpenStyle openStyle;
    private ReportQueryParam queryParam;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public String getFormId() {
        return formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public static String toJsonString(ReportShowParameter parameter) {
        return JSON.toJSONString(parameter);
    }
}
