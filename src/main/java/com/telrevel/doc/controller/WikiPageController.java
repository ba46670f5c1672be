/*
 * Exposes the page-management HTTP endpoints under /doc-wiki/page. Each endpoint is a POST handler
 * that passes its bound arguments to one of two injected services and returns that service's
 * result unchanged. No argument is marked as a JSON body, so Spring binds request parameters into
 * the parameter objects, and a handler that takes several such objects fills each of them from the
 * same parameters. Most handlers delegate to the WikiPageWebService field, but the two that
 * receive an uploaded file go to the DocumentImportService field instead. The download and export
 * handlers return void and leave the response body to whatever the service writes into the
 * HttpServletResponse.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.param.SearchPageParam;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.openapi.param.PageDeleteParam;
import com.telrevel.doc.openapi.param.PageDetailParam;
import com.telrevel.doc.openapi.param.PageListParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.PageShareParam;
import com.telrevel.doc.openapi.param.PageUpdateParam;
import com.telrevel.doc.openapi.param.PageUploadParam;
import com.telrevel.doc.param.RecentlyPageListParam;
import com.telrevel.doc.param.RecycleDeletePageParam;
import com.telrevel.doc.param.RestorePageParam;
import com.telrevel.doc.param.SpaceIdParam;
import com.telrevel.doc.param.SpaceUuidParam;
import com.telrevel.doc.param.AnalysisPastDataParam;
import com.telrevel.doc.param.PageRecycleListParam;
import com.telrevel.doc.param.PageUpdateTitleParam;
import com.telrevel.doc.param.PageMultiDownloadParam;
import com.telrevel.doc.param.PageDownloadParam;
import com.telrevel.doc.param.PageCopyParam;
import com.telrevel.doc.param.PageCopyOrMoveSpaceParam;
import com.telrevel.doc.param.PageFavoriteUpdateParam;
import com.telrevel.doc.param.PageChangeParentParam;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.param.PageIdParam;
import com.telrevel.doc.param.CheckNameRepeatParam;
import com.telrevel.doc.vo.WikiPageVo;
import com.telrevel.doc.vo.PageSummaryVo;
import com.telrevel.doc.api.vo.WikiPageContentVo;
import com.telrevel.doc.api.vo.WikiPageFileVo;
import com.telrevel.doc.upload.DocumentImportService;
import com.telrevel.doc.upload.WikiPageWebService;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 页面管理
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page")
public class WikiPageController {

	private static Logger logger = LoggerFactory.getLogger(WikiPageController.class);

	/**
	 * Receives every delegated call in this controller except importSpaceDoc and updateByUpload.
	 */
	@Resource
	WikiPageWebService wikiPageWebService;
	/**
	 * Typed as DocumentImportService and used only by the two handlers that accept a multipart
	 * "files" part.
	 */
	@Resource
	DocumentImportService wikiPageOuterService;

	@PostMapping("/list")
	public Result<List<WikiPageVo>> list(WikiPage query, PageListParam param) {
		return wikiPageWebService.list(query, param);
	}

	@PostMapping("/recentlyList")
	public Result<List<WikiPageVo>> recentlyList(RecentlyPageListParam param) {
		return wikiPageWebService.recentlyList(param);
	}

	@PostMapping(value = "/sharedList")
	public Result<List<WikiPageVo>> sharedList(SpaceUuidParam param) {
		return wikiPageWebService.listSharedPages(param.getSpace());
	}

    @PostMapping(value = "/exportSpaceDoc")
    public void exportSpaceDoc(SpaceIdParam param, HttpServletResponse response) {
        wikiPageWebService.exportSpaceDoc(param, response);
    }

    @PostMapping(value = "/importSpaceDoc")
    public Result<Object> importSpaceDoc(SpaceIdParam param, @RequestParam("files") MultipartFile file) {
        return wikiPageOuterService.importSpaceDoc(param, file);
    }

    @PostMapping(value = "/analysisPastData")
    public Result<String> analysisPastData(AnalysisPastDataParam param) {
        return wikiPageWebService.analysisPastData(param);
    }

	@PostMapping(value = "/recycleList")
	public Result<List<WikiPageVo>> recycleList(PageRecycleListParam param) {
		return wikiPageWebService.recycleList(param);
	}

	@PostMapping(value = "/detail")
	public Result<WikiPageContentVo> detail(PageDetailParam param) {
		return wikiPageWebService.detail(param);
	}

	@PostMapping(value = "/files")
	public Result<List<WikiPageFileVo>> pageFiles(PageIdParam param) {
		return wikiPageWebService.pageFiles(param);
	}

	@PostMapping(value = "/favorite/update")
	public Result<Object> pageFavorite(PageFavoriteUpdateParam param) {
		return wikiPageWebService.pageFavorite(param);
	}

	@PostMapping(value = "/changeParent")
	public Result<Object> changeParent(PageChangeParentParam param) {
		return wikiPageWebService.changeParent(param);
	}

	@PostMapping("/delete")
	public Result<Object> delete(PageDeleteParam param) {
		return wikiPageWebService.deletePages(param);
	}

	@PostMapping("/restore")
	public Result<Object> restore(RestorePageParam param) {
		// Only the page id list is forwarded, and the other fields of RestorePageParam are not
		// used here. Spring always creates a model attribute, so param is non-null, but getPageIds
		// returns only what the request sent, which may be nothing.
		return wikiPageWebService.restorePages(param.getPageIds());
	}

    @PostMapping("/recycleDelete")
	public Result<Object> recycleDelete(RecycleDeletePageParam param) {
		return wikiPageWebService.recycleDelete(param);
	}

	@PostMapping(value = "/copy")
	public Result<WikiPage> copy(PageCopyParam param) {
		return wikiPageWebService.copy(param);
	}

    @PostMapping(value = "/update")
    public Result<WikiPage> update(WikiPage wikiPage, PageUpdateParam param) {
		// Every update through this endpoint passes a fixed true as the third argument to
		// updatePage.
		return wikiPageWebService.updatePage(wikiPage, param, true);
	}

	@PostMapping("/release")
	public Result<WikiPage> release(IdParam param) {
		// The release, unlock, lock and pageSpaceId handlers each unwrap one id from their
		// parameter object and forward only that value.
		return wikiPageWebService.releasePage(param.getId());
	}

	@PostMapping("/updateTitle")
	public Result<Object> updatePageTitle(PageUpdateTitleParam param) {
		return wikiPageWebService.updatePageTitle(param);
	}

	@PostMapping("/sharePage")
	public Result<Object> sharePage(PageShareParam param) {
		return wikiPageWebService.sharePage(param);
	}

	@PostMapping("/updateByUpload")
	public Result<WikiPage> updateByUpload(PageUploadParam param, @RequestParam("files") MultipartFile file) {
		return wikiPageOuterService.updateByUpload(param, file);
	}

	@PostMapping("/unlock")
	public Result<Object> unlock(PageIdParam param) {
		return wikiPageWebService.unlockPage(param.getPageId());
	}

	@PostMapping("/lock")
	public Result<Object> editLock(PageIdParam param) {
		return wikiPageWebService.lockPage(param.getPageId());
	}

	@PostMapping("/checkNameRepeat")
	public Result<List<String>> checkNameRepeat(CheckNameRepeatParam param) {
		return wikiPageWebService.checkNameRepeat(param);
	}

	@PostMapping("/search")
	public Result<Object> search(SearchPageParam param) {
		return wikiPageWebService.search(param);
	}

	@PostMapping("/download")
	public void download(PageDownloadParam pageDownloadParam, HttpServletResponse response) {
		// Like exportSpaceDoc, this streams into the response instead of returning a Result.
		wikiPageWebService.download(pageDownloadParam, response);
	}

	@PostMapping("/multiDownload")
	public void multiDownload(PageMultiDownloadParam pageMultiDownloadParam, HttpServletResponse response) {
		wikiPageWebService.multiDownload(pageMultiDownloadParam, response);
	}

	@PostMapping("/multiDetail")
	public Result<Object> multiDetail(PageMultiDownloadParam pageMultiDownloadParam) {
		// Binds the same PageMultiDownloadParam as multiDownload but returns the service's Result
		// instead of writing to the response.
		return wikiPageWebService.multiDetail(pageMultiDownloadParam);
	}

	@PostMapping("/pageSpaceId")
	public Result<Object> pageSpaceId(PageIdParam param) {
		return wikiPageWebService.getPageSpaceId(param.getPageId());
	}

	@PostMapping("/copyOrMovePage")
	public Result<Object> copyOrMovePage(PageCopyOrMoveSpaceParam param) {
		return wikiPageWebService.copyOrMovePage(param);
	}

    @PostMapping("/quotePageList")
    public Result<List<PageSummaryVo>> quotePageList(PageIdParam param, PageRequest<WikiPage> pageRequest) {
        // PageRequest, typed over WikiPage, is bound from the same request parameters as
        // PageIdParam.
        return wikiPageWebService.quotePageList(param, pageRequest);
    }
}
