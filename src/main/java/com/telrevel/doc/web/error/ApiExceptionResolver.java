/*
 * Turns an exception that reaches this resolver into a JSON ApiResult written straight to the
 * response, always with HTTP status 400 and no caching. Write failures and client disconnects
 * become a generic system-error warning without logging. AssertionException becomes a warning
 * carrying its own message, with extra handling for the login-required code. Anything else is
 * logged and reported as a generic system error. The empty ModelAndView returned afterwards marks
 * the exception as handled without rendering a view.
 */
package com.telrevel.doc.web.error;

import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config.ManageConfig;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

@Component
public class ApiExceptionResolver extends SimpleMappingExceptionResolver {
    private final static Logger log = LoggerFactory.getLogger(ApiExceptionResolver.class);

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        response.setCharacterEncoding("UTF-8");
        // Set before branching, so even the OAuth2 login case, whose body says 401, is sent with
        // HTTP status 400.
        response.setStatus(HttpStatus.BAD_REQUEST.value());
        response.setContentType("application/json");
        response.setHeader("Cache-Control", "no-cache, must-revalidate");
        ApiResult apiResult;
        // These mean the response could not be written or the client went away, so they are
        // answered quietly rather than logged as errors.
        if (ex instanceof HttpMediaTypeNotAcceptableException ||
                ex instanceof HttpMessageNotWritableException ||
                ex instanceof ClientAbortException) {
            apiResult = ApiResult.warn(ErrorMessage.SYSTEM_ERROR);
        } else if (ex instanceof AssertionException) {
            // Assertion failures are expected messages for the user, so their stack traces are
            // logged only in dev mode.
            if (ManageConfig.isDev) {
                log.error("提示性异常：", ex);
            }
            apiResult = ApiResult.warn(ex.getMessage());
            if (Objects.equals(((AssertionException) ex).getErrorCode(), ErrorMessage.LOGIN_REQUIRED)) {
                apiResult.setErrCode(HttpServletResponse.SC_BAD_REQUEST);
                SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
                // With OAuth2 single login, the warning is replaced by a 401 failure whose data is
                // the authorize URL for the client to go to, and the errCode set just above is
                // discarded.
                if (ssoLogin.isOauth2Login() && ssoLogin.isSingleLoginType()) {
                    apiResult = ApiResult.failure(HttpStatus.UNAUTHORIZED.value(), ErrorMessage.LOGIN_FIRST);
                    apiResult.setData(ssoLogin.createOauth2AuthorizeUrl());
                }
            }
        } else {
            log.error("系统处理异常：", ex);
            apiResult = ApiResult.warn(ErrorMessage.SYSTEM_ERROR);
        }
        apiResult.send(response);
        return new ModelAndView();
    }

}
