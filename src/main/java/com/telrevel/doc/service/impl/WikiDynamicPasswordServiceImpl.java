/*
 * Manages share passwords attached to a source, where source type 1 is a space and type 2 an
 * integrate record, and checks a password that a visitor submits. Listing, adding and deleting
 * first run checkSourceOwner, which throws unless the current user may manage that source.
 * generatePassword validates a submitted password against its use limit, its single-visit lock,
 * its age and, for scan-pay passwords (sourceFrom 2), payment. resetPasswordState records a use
 * and writes the single-visit lock that generatePassword reads under the same cache key. Stored
 * rows count as active when yn is 1.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPassword;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.WikiDynamicPasswordMapper;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiDynamicPasswordManager;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.commerce.OrderStatus;
import com.telrevel.doc.openapi.param.DynamicPasswordListParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.SecurityUtil;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WikiDynamicPasswordServiceImpl extends ServiceImpl<WikiDynamicPasswordMapper, WikiDynamicPassword> implements WikiDynamicPasswordManager {

    @Resource
    WikiSpaceManager wikiSpaceService;
    @Resource
    WikiIntegrateManager wikiIntegrateService;
    @Resource
    UserDataAuthService userDataAuthService;
    @Resource
    LicenseService systemAuthService;

    @Override
    public Result<List<WikiDynamicPassword>> listPasswords(DynamicPasswordListParam param, PageRequest<WikiDynamicPassword> pageRequest) {
        LambdaQueryWrapper<WikiDynamicPassword> queryWrapper = new QueryWrapper<WikiDynamicPassword>().lambda();
        queryWrapper.eq(WikiDynamicPassword::getYn, 1);
        // With fromPayment = 1 every active scan-pay password is listed regardless of source;
        // otherwise the list is limited to one source that the caller must be allowed to manage.
        if (Objects.equals(param.getFromPayment(), 1)) {
            queryWrapper.eq(WikiDynamicPassword::getSourceFrom, 2);
        } else {
            checkSourceOwner(param.getSourceId(), param.getSourceType());
            queryWrapper.eq(WikiDynamicPassword::getSourceId, param.getSourceId());
            queryWrapper.eq(WikiDynamicPassword::getSourceType, param.getSourceType());
        }
        // 检索条件
        if (StringUtils.isNotBlank(param.getKeywords())) {
            // The three LIKE tests share one and(...) group, so the ORs stay inside parentheses
            // and cannot bypass the yn and source conditions.
            queryWrapper.and(query -> query.like(WikiDynamicPassword::getPasswordDesc, param.getKeywords())
                    .or().like(WikiDynamicPassword::getSharePassword, param.getKeywords())
                    .or().like(WikiDynamicPassword::getOrderNo, param.getKeywords())
            );
        }
        if (StringUtils.isNotBlank(param.getOrderStatus())) {
            // A comma-separated list is accepted with empty pieces skipped, so "2,,3" becomes [2,
            // 3]; a non-numeric piece makes Integer.valueOf throw NumberFormatException.
            List<Integer> orderStatus = Stream.of(param.getOrderStatus().split(","))
                    .filter(StringUtils::isNotBlank)
                    .map(Integer::valueOf)
                    .collect(Collectors.toList());
            queryWrapper.in(WikiDynamicPassword::getOrderStatus, orderStatus);
        }
        // 排序处理
        if (param.isNeedOrderBy()) {
            boolean sortAsc = param.isSortAsc();
            // Each orderBy is added only when its first argument is true, so a column is sorted
            // only when isOrderBy names it, and all sorted columns use the same direction.
            queryWrapper.orderBy(param.isOrderBy("allowUseNum"), sortAsc, WikiDynamicPassword::getAllowUseNum);
            queryWrapper.orderBy(param.isOrderBy("usedNum"), sortAsc, WikiDynamicPassword::getUsedNum);
            queryWrapper.orderBy(param.isOrderBy("expiryDay"), sortAsc, WikiDynamicPassword::getExpiryDay);
            queryWrapper.orderBy(param.isOrderBy("created"), sortAsc, WikiDynamicPassword::getCreated);
        }
        // Appended last, the id order breaks ties after any requested sort, or is the only order
        // when none is requested.
        queryWrapper.orderByDesc(WikiDynamicPassword::getId);

        Page<WikiDynamicPassword> page = pageRequest.toPage();
        // page fills the given Page object in place, which is why the records are read back from
        // page below.
        this.page(page, queryWrapper);
        page.getRecords().forEach(passwordWrap -> {
            // yn is reused on the returned records as a display status, 1 for usable and 2 for
            // unusable; it is changed only in memory and not saved in this method.
            passwordWrap.setYn(1);
            // 验证使用量
            if (passwordWrap.getAllowUseNum() > 0 && passwordWrap.getAllowUseNum() <= passwordWrap.getUsedNum()) {
                passwordWrap.setYn(2);
            } else
                // 验证时间
                if (passwordWrap.getExpiryDay() > 0 && DateTime.now().between(passwordWrap.getCreated(), DateUnit.DAY) > passwordWrap.getExpiryDay())
                    passwordWrap.setYn(2);
            // 验证扫码支付状态
            if (Objects.equals(passwordWrap.getSourceFrom(), 2)) {
                // A scan-pay row is usable only with order status 2 or 3, whatever the checks
                // above decided.
                boolean paid = Objects.equals(passwordWrap.getOrderStatus(), 2)
                        || Objects.equals(passwordWrap.getOrderStatus(), 3);
                if (!paid) passwordWrap.setYn(2);
            }
        });
        return ApiResult.ok(page);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public WikiDynamicPassword addPassword(WikiDynamicPassword wikiDynamicPassword) {
        DocUserDetails currentUser = UserContext.getCurrentUser();
        // The caller's rights over the submitted source are checked; for an edit the stored row's
        // source is checked too, so the user needs rights on both the old and the new source.
        checkSourceOwner(wikiDynamicPassword.getSourceId(), wikiDynamicPassword.getSourceType());
        // 保存前校验
        if (wikiDynamicPassword.getId() != null) {
            WikiDynamicPassword dbPasswordWrap = this.getById(wikiDynamicPassword.getId());
            if (dbPasswordWrap == null)
                throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
            // Scan-pay passwords are tied to an order and cannot be edited here.
            if (Objects.equals(dbPasswordWrap.getSourceFrom(), 2))
                throw new AssertionException(ErrorMessage.SCAN_PAY_DYNAMIC_PASSWORD_NOT_EDITABLE);
            checkSourceOwner(dbPasswordWrap.getSourceId(), dbPasswordWrap.getSourceType());
        }
        LambdaQueryWrapper<WikiDynamicPassword> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(WikiDynamicPassword::getYn, 1);
        lambdaQueryWrapper.eq(WikiDynamicPassword::getSourceId, wikiDynamicPassword.getSourceId());
        lambdaQueryWrapper.eq(WikiDynamicPassword::getSourceType, wikiDynamicPassword.getSourceType());
        lambdaQueryWrapper.eq(WikiDynamicPassword::getSharePassword, wikiDynamicPassword.getSharePassword());
        WikiDynamicPassword dbPasswordWrap = this.getOne(lambdaQueryWrapper);
        // A password may exist only once among the active rows of one source; a match with the
        // same id is the row being edited and is allowed.
        if (dbPasswordWrap != null && !Objects.equals(dbPasswordWrap.getId(), wikiDynamicPassword.getId())) {
            throw new AssertionException(ErrorMessage.PASSWORD_DUPLICATE);
        }

        wikiDynamicPassword.setModified(new Date());
        wikiDynamicPassword.setModifyUser(currentUser.getUsername());
        wikiDynamicPassword.setModifyUserId(currentUser.getUserId());
        // New rows get yn = 1 and creator fields; for an edit, updateById writes the submitted
        // object over the stored row by id.
        if (wikiDynamicPassword.getId() == null) {
            wikiDynamicPassword.setYn(1);
            wikiDynamicPassword.setCreated(new Date());
            wikiDynamicPassword.setCreateUser(currentUser.getUsername());
            wikiDynamicPassword.setCreateUserId(currentUser.getUserId());
            this.save(wikiDynamicPassword);
        } else {
            this.updateById(wikiDynamicPassword);
        }
        return wikiDynamicPassword;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public WikiDynamicPassword updatePassword(WikiDynamicPassword wikiDynamicPassword) {
        // 保存前校验
        LambdaQueryWrapper<WikiDynamicPassword> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        // This is the same duplicate rule as in addPassword; new rows created here get only yn and
        // timestamps.
        lambdaQueryWrapper.eq(WikiDynamicPassword::getYn, 1);
        lambdaQueryWrapper.eq(WikiDynamicPassword::getSourceId, wikiDynamicPassword.getSourceId());
        lambdaQueryWrapper.eq(WikiDynamicPassword::getSourceType, wikiDynamicPassword.getSourceType());
        lambdaQueryWrapper.eq(WikiDynamicPassword::getSharePassword, wikiDynamicPassword.getSharePassword());
        WikiDynamicPassword dbPasswordWrap = this.getOne(lambdaQueryWrapper);
        if (dbPasswordWrap != null && !Objects.equals(dbPasswordWrap.getId(), wikiDynamicPassword.getId())) {
            throw new AssertionException(ErrorMessage.PASSWORD_DUPLICATE);
        }

        wikiDynamicPassword.setModified(new Date());
        if (wikiDynamicPassword.getId() == null) {
            wikiDynamicPassword.setYn(1);
            wikiDynamicPassword.setCreated(new Date());
            this.save(wikiDynamicPassword);
        } else {
            this.updateById(wikiDynamicPassword);
        }
        return wikiDynamicPassword;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deletePassword(Long id) {
        // A missing id raises RECORD_NOT_FOUND before ownership is checked against the stored
        // row's source.
        WikiDynamicPassword wikiDynamicPassword = this.getById(id);
        if (wikiDynamicPassword == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        checkSourceOwner(wikiDynamicPassword.getSourceId(), wikiDynamicPassword.getSourceType());
        this.removeById(id);
    }

    @Override
    public void resetPasswordState(WikiDynamicPassword password, String visitToken) {
        // 更新使用量
        WikiDynamicPassword usage = new WikiDynamicPassword();
        usage.setId(password.getId());
        usage.setUsedNum(Optional.ofNullable(password.getUsedNum()).orElse(0) + 1);
        this.updateById(usage);

        // For single-visit passwords the visitor's token is cached under a key per password id
        // with a lifetime of 3600, and generatePassword reads it to turn other visitors away.
        if (Objects.equals(password.getSingleVisit(), 1))
            CacheHelper.put("DYNAMIC_PASSWORD_SINGLE_" + password.getId(), visitToken, 3600);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public WikiDynamicPassword generatePassword(int sourceType, Long sourceId, String sharePassword, String visitToken) {
        // 验证密码
        LambdaQueryWrapper<WikiDynamicPassword> queryWrapper = new QueryWrapper<WikiDynamicPassword>().lambda();
        queryWrapper.eq(WikiDynamicPassword::getYn, 1);
        queryWrapper.eq(WikiDynamicPassword::getSourceType, sourceType);
        queryWrapper.eq(WikiDynamicPassword::getSourceId, sourceId);
        queryWrapper.eq(WikiDynamicPassword::getSharePassword, sharePassword);
        // Returns null when no active row matches the source and password, leaving the caller to
        // treat that as a wrong password; the checks below can only throw.
        WikiDynamicPassword password = this.getOne(queryWrapper);
        if (password != null) {
            // A null or non-positive allowUseNum means unlimited. Example: allowUseNum 3 with
            // usedNum 3 throws PASSWORD_MAX_USAGE_REACHED, and a null usedNum counts as 0.
            if (password.getAllowUseNum() != null && password.getAllowUseNum() > 0 && Optional.ofNullable(password.getUsedNum()).orElse(0) >= password.getAllowUseNum()) {
                throw new AssertionException(ErrorMessage.PASSWORD_MAX_USAGE_REACHED);
            }
            // 验证是否占用
            if (Objects.equals(password.getSingleVisit(), 1)) {
                String singleVisit = CacheHelper.get("DYNAMIC_PASSWORD_SINGLE_" + password.getId(), String.class);
                // The check passes when no token is cached or when the cached token is the
                // caller's own; another visitor's token means the password is in use.
                if (singleVisit != null && !Objects.equals(singleVisit, visitToken)) {
                    throw new AssertionException(ErrorMessage.PASSWORD_IN_USAGE);
                }
            }
            if (password.getExpiryDay() != null && password.getExpiryDay() > 0) {
                Date created = password.getCreated();
                // Whole days since creation must not exceed expiryDay; a row with no created date
                // never expires by age.
                if (created != null && DateTime.now().between(created, DateUnit.DAY) > password.getExpiryDay()) {
                    throw new AssertionException(ErrorMessage.PASSWORD_EXPIRED);
                }
            }
            if (Objects.equals(password.getSourceFrom(), 2)) {
                // For scan-pay passwords the stored warePassword is decoded and must equal the
                // submitted password, and OrderStatus.isPaid must accept the order status; if
                // either fails, ORDER_UNPAID_OR_EXPIRED is thrown.
                String pass = SecurityUtil.paymentDecode(password.getWarePassword());
                boolean paid = OrderStatus.isPaid(password.getOrderStatus());
                if (!paid || !Objects.equals(pass, sharePassword)) {
                    throw new AssertionException(ErrorMessage.ORDER_UNPAID_OR_EXPIRED);
                }
            }
        }
        return password;
    }

    @Override
    public boolean checkPassword(int sourceType, Long sourceId) {
        LambdaQueryWrapper<WikiDynamicPassword> queryWrapper = new QueryWrapper<WikiDynamicPassword>().lambda();
        queryWrapper.eq(WikiDynamicPassword::getYn, 1);
        queryWrapper.eq(WikiDynamicPassword::getSourceType, sourceType);
        queryWrapper.eq(WikiDynamicPassword::getSourceId, sourceId);
        // True when the source has any active password, whatever that password's usage or expiry.
        return this.count(queryWrapper) > 0;
    }

    @Override
    public WikiDynamicPassword findPasswordByCode(String code) {
        LambdaQueryWrapper<WikiDynamicPassword> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WikiDynamicPassword::getYn, 1);
        // The code is matched against the order number of active rows.
        queryWrapper.eq(WikiDynamicPassword::getOrderNo, code);
        return this.getOne(queryWrapper);
    }

    @Override
    public long countAttempts(String ip, int minute) {
        LambdaQueryWrapper<WikiDynamicPassword> passwordQueryWrapper = new LambdaQueryWrapper<>();
        passwordQueryWrapper.eq(WikiDynamicPassword::getYn, 1);
        // Counts the active rows from this IP whose order is still awaiting payment within the
        // time window.
        passwordQueryWrapper.eq(WikiDynamicPassword::getOrderStatus, OrderStatus.WAIT_BUYER_PAY.getCode());
        passwordQueryWrapper.eq(WikiDynamicPassword::getVisitIp, ip);
        // The offset adds minute to the current time, so a negative value looks back: minute = -5
        // counts rows created in the last five minutes.
        DateTime alMinuteAgo = DateTime.now().offset(DateField.MINUTE, minute);
        passwordQueryWrapper.gt(WikiDynamicPassword::getCreated, alMinuteAgo);
        return this.count(passwordQueryWrapper);
    }

    /**
     * A space source (type 1) needs edit rights from canEditData, given the space id and its
     * creator. An integrate source (type 2) needs the current user to be its charge user. A
     * missing record, or any other type, throws.
     */
    public void checkSourceOwner(Long sourceId, Integer sourceType) {
        if (Objects.equals(sourceType, 1)) {
            WikiSpace wikiSpace = wikiSpaceService.getById(sourceId);
            if (wikiSpace == null || !userDataAuthService.canEditData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
                throw new AssertionException(ErrorMessage.NO_SPACE_MANAGEMENT_PERMISSION);
            }
        } else if (Objects.equals(sourceType, 2)) {
            DocUserDetails currentUser = UserContext.getCurrentUser();
            WikiIntegrate wikiIntegrate = wikiIntegrateService.getById(sourceId);
            if (wikiIntegrate == null || !Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId())) {
                throw new AssertionException(ErrorMessage.NOT_COLLECTION_OWNER);
            }
        } else {
            throw new AssertionException(ErrorMessage.UNSUPPORTED_TYPE);
        }
    }

}
