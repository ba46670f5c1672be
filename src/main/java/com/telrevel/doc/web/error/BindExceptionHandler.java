/*
 * Catches Spring BindException raised while binding or validating request parameters and answers
 * with status 400, with a result that carries only the first error's default message.
 */
package com.telrevel.doc.web.error;

import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class BindExceptionHandler {

    @ExceptionHandler({BindException.class})
    public Result<Object> handleBindException(BindException e, HttpServletResponse response) {
        //设置状态码
        response.setStatus(HttpStatus.BAD_REQUEST.value());
        // Takes the first error recorded in the binding result and needs at least one to exist;
        // any further field or object errors are left out of the reply.
        ObjectError firstError = e.getBindingResult().getAllErrors().get(0);
        return ApiResult.warn(firstError.getDefaultMessage());
    }

}
