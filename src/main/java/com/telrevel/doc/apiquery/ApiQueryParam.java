/*
 * Carries a request to run: URL, method, and headers, cookies and form fields, each kept as JSON
 * array text. The get...Data methods parse that text into ApiQueryForm lists with fastjson2 on
 * every call, without caching, so a change to a string field shows on the next call. bodyParam and
 * bodyParamType stay raw strings.
 */
package com.telrevel.doc.apiquery;

import com.alibaba.fastjson2.JSON;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@Data
@EqualsAndHashCode
@ToString
public class ApiQueryParam {

    private String url;
    private String method;

    private String headerParam;
    private String cookieParam;
    private String bodyParamType;
    private String formParam;
    private String formEncodeParam;
    private String bodyParam;

    public List<ApiQueryForm> getHeaderParamData() {
        return JSON.parseArray(headerParam, ApiQueryForm.class);
    }

    public List<ApiQueryForm> getCookieParamData() {
        return JSON.parseArray(cookieParam, ApiQueryForm.class);
    }

    public List<ApiQueryForm> getFormParamData() {
        return JSON.parseArray(formParam, ApiQueryForm.class);
    }

    public List<ApiQueryForm> getFormEncodeParamData() {
        return JSON.parseArray(formEncodeParam, ApiQueryForm.class);
    }
}
