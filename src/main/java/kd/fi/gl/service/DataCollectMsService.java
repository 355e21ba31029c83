/*
 * Declares the report-fetch calls for formula definitions and per-formula link parameters.
 */
package kd.fi.gl.service;

import java.io.IOException;

/**
 * 报表取数服务：公式定义与联查参数
 */
public interface DataCollectMsService {

    String getFormulaDef() throws IOException;

    String getLinkParam(String formula);
}
