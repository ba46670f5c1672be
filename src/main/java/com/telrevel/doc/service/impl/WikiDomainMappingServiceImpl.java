/*
 * Stores which custom host name serves a themed target (a SpaceTheme value plus an id) and
 * resolves the current request's host back to that target. createMapping reduces the submitted
 * domain to a host name and keeps each host bound to at most one type and id. It reuses an
 * existing row for the host, or for the target, so that edits update a row instead of inserting
 * one. listMappingViews matches the request domain against stored hosts in the several spellings
 * built by getRequestDomainNames. Rows count as active when yn is 1.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiDomainMapping;
import com.telrevel.doc.data.repository.manage.mapper.WikiDomainMappingMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.SpaceTheme;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.service.WikiDomainMappingManager;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.vo.DomainMapping;

import java.net.URI;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WikiDomainMappingServiceImpl extends ServiceImpl<WikiDomainMappingMapper, WikiDomainMapping> implements WikiDomainMappingManager {
    private static final Logger logger = LoggerFactory.getLogger(WikiDomainMappingServiceImpl.class);

    @Override
    public IPage<WikiDomainMapping> pageMappings(WikiDomainMapping param, PageRequest<WikiDomainMapping> pageRequest) {
        // Only active rows (yn = 1) are returned, newest id first; the page size and number come
        // from pageRequest.
        LambdaQueryWrapper<WikiDomainMapping> lambdaQueryWrapper = new QueryWrapper<WikiDomainMapping>().lambda();
        lambdaQueryWrapper.eq(WikiDomainMapping::getYn, 1);
        lambdaQueryWrapper.orderByDesc(WikiDomainMapping::getId);
        return this.page(pageRequest.toPage(), lambdaQueryWrapper);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public WikiDomainMapping createMapping(SpaceTheme themeEnum, String domain, Long id, String themeData) {
        // A blank domain means unbinding: any row for this type and id is removed and null is
        // returned, so callers must handle a null result.
        if (StringUtils.isBlank(domain)) {
            this.remove(new LambdaQueryWrapper<WikiDomainMapping>()
                    .eq(WikiDomainMapping::getMappingType, themeEnum.getValue())
                    .eq(WikiDomainMapping::getMappingId, id));
            return null;
        }
        // Both sides are reduced to host names before comparing, so a full URL and a bare host for
        // the same site count as equal; binding the host already used to reach the system is
        // refused.
        String documentHostName = ProtectedContentUtils.getUrlHostName(domain);
        String currentDomainName = ProtectedContentUtils.getUrlHostName(UserContext.getRequestDomainUri());
        if (Objects.equals(documentHostName, currentDomainName)) {
            throw new AssertionException(ErrorMessage.INDEPENDENT_DOMAIN_SAME_AS_CURRENT);
        }
        DocUserDetails currentUser = UserContext.getCurrentUser();
        WikiDomainMapping wikiDomainMapping = new WikiDomainMapping();
        // The lookup uses the host alone with no yn filter, so any row holding this host, active
        // or not, decides ownership; getOne expects at most one match.
        WikiDomainMapping currentMapping = this.getOne(new LambdaQueryWrapper<WikiDomainMapping>()
                .eq(WikiDomainMapping::getVisitDomain, documentHostName)
        );
        if (currentMapping != null) {
            // Only the host's present owner may rebind it: a different type or id gets
            // DOMAIN_ALREADY_TAKEN, while the same owner reuses the row id.
            if (!Objects.equals(currentMapping.getMappingType(), themeEnum.getValue()) || !Objects.equals(currentMapping.getMappingId(), id)) {
                throw new AssertionException(ErrorMessage.DOMAIN_ALREADY_TAKEN);
            }
            wikiDomainMapping.setId(currentMapping.getId());
        } else {
            // The host is unused, so an active mapping of this target is reused; its id turns the
            // save below into an update, giving the target a new host instead of a second row.
            currentMapping = findMapping(themeEnum, id);
            if (currentMapping != null) {
                wikiDomainMapping.setId(currentMapping.getId());
            }
        }
        wikiDomainMapping.setMappingType(themeEnum.getValue());
        wikiDomainMapping.setVisitDomain(documentHostName);
        wikiDomainMapping.setMappingId(id);
        wikiDomainMapping.setMappingUuid(themeData);
        wikiDomainMapping.setModified(new Date());
        wikiDomainMapping.setModifyUser(currentUser.getUsername());
        wikiDomainMapping.setModifyUserId(currentUser.getUserId());
        // A null id means neither lookup found a row, so yn = 1 and the creator fields are set
        // only here; updates keep the stored creator.
        if (wikiDomainMapping.getId() == null) {
            wikiDomainMapping.setYn(1);
            wikiDomainMapping.setCreated(new Date());
            wikiDomainMapping.setCreateUser(currentUser.getUsername());
            wikiDomainMapping.setCreateUserId(currentUser.getUserId());
            this.save(wikiDomainMapping);
        } else {
            this.updateById(wikiDomainMapping);
        }
        return wikiDomainMapping;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMapping(Long id) {
        // An id that matches no row raises RECORD_NOT_FOUND, so a second delete of the same id
        // fails.
        WikiDomainMapping wikiDomainMapping = this.getById(id);
        if (wikiDomainMapping == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        this.removeById(id);
    }

    @Override
    public DomainMapping listMappingViews() {
        LambdaQueryWrapper<WikiDomainMapping> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(WikiDomainMapping::getYn, 1);
        lambdaQueryWrapper.in(WikiDomainMapping::getVisitDomain, getRequestDomainNames());
        lambdaQueryWrapper.select(WikiDomainMapping::getMappingId, WikiDomainMapping::getMappingType, WikiDomainMapping::getMappingUuid);
        WikiDomainMapping wikiDomainMapping = this.getOne(lambdaQueryWrapper);
        DomainMapping domainMapping = new DomainMapping();
        // The raw request URI is always echoed back; the target fields stay unset when no active
        // row matches.
        domainMapping.setVisitDomain(UserContext.getRequestDomainUri());
        if (wikiDomainMapping != null) {
            domainMapping.setMappingId(wikiDomainMapping.getMappingId());
            domainMapping.setMappingType(wikiDomainMapping.getMappingType());
            domainMapping.setMappingUuid(wikiDomainMapping.getMappingUuid());
        }
        return domainMapping;
    }

    @Override
    public WikiDomainMapping findMapping(SpaceTheme themeEnum, Long id) {
        LambdaQueryWrapper<WikiDomainMapping> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(WikiDomainMapping::getYn, 1);
        lambdaQueryWrapper.eq(WikiDomainMapping::getMappingType, themeEnum.getValue());
        lambdaQueryWrapper.eq(WikiDomainMapping::getMappingId, id);
        return this.getOne(lambdaQueryWrapper);
    }

    private List<String> getRequestDomainNames(){
        String requestDomainUri = UserContext.getRequestDomainUri();
        List<String> domainNames = new LinkedList<>();
        domainNames.add(requestDomainUri);
        try {
            URI uri = new URI(requestDomainUri);
            String hostAndPort = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
            domainNames.add(hostAndPort);
            domainNames.add(uri.getScheme() + "://" + hostAndPort);
        } catch (Exception e) {
            logger.error("解析域名信息失败：" + e.getMessage());
        }
        return domainNames;
    }
}
