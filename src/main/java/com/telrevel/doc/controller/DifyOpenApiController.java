/*
 * Answers retrieval requests posted to /openApi/v1/dify/retrieval. The raw body is read as a
 * string and checked, then parsed with fastjson2 into DifyRetrievalParam. It is handed with the
 * bearer token to AiChatService2, whose DifyRetrievalVo is returned directly rather than wrapped
 * in Result. There is no @Permission annotation here; the Authorization header is the only
 * credential this handler reads.
 */
package com.telrevel.doc.controller;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.ai.chat.AiChatService2;
import com.telrevel.doc.openapi.param.DifyRetrievalParam;
import com.telrevel.doc.vo.DifyRetrievalVo;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/openApi/v1")
public class DifyOpenApiController {

    private static Logger logger = LoggerFactory.getLogger(DifyOpenApiController.class);

    @Resource
    AiChatService2 localAiSearch;

    /**
     * Body and header are both optional at binding, so Spring lets requests without them through
     * and the checks below decide the reply.
     */
    @PostMapping(value = "/dify/retrieval")
    public DifyRetrievalVo difyRetrieval(@RequestBody(required = false) String body, @RequestHeader(value = "Authorization", required = false) String authorization) {
        // A blank or missing body gets a success reply before any auth check, so a request with no
        // body succeeds even without a token.
        if (StringUtils.isBlank(body)) {
            return DifyRetrievalVo.success();
        }
        // The prefix match is case-sensitive and needs exactly one space, so a header of "bearer
        // abc" or "Bearer" alone gets invalidAuth.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return DifyRetrievalVo.invalidAuth();
        }
        // Offset 7 is the length of "Bearer ", so "Bearer abc" yields "abc", and a header of just
        // "Bearer " yields an empty token.
        String token = authorization.substring(7);
        // Parsing runs only after the auth check passes; fastjson2 throws on malformed JSON, and
        // this method does not catch it.
        DifyRetrievalParam searchParam = JSON.parseObject(body, DifyRetrievalParam.class);
        return localAiSearch.difyRetrievalSearch(searchParam, token);
    }

}
