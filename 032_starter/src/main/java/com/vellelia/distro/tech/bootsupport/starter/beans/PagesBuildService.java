/*
 * Serves an HTML page resource with a script block injected right after its <head> tag. The script
 * defines window.YigoClientPageVariable and fills it from the registered page-variable providers.
 * When the Yigo instance is READY, buildPage binds a session context with the requested locale;
 * otherwise it proceeds with a null context. Either way it stores that context in the
 * PageBuildContext that providers receive. The page is read as UTF-8 and trimmed to start at its
 * doctype; providers run in DependencySortCore order, and the response carries no-cache headers.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoClientPageVariableProvider;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.PageBuildContext;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;
import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;

@Service
public class PagesBuildService {

	private static Logger logger = LoggerFactory.getLogger(PagesBuildService.class);

	// 页面变量在 window 上的容器对象名称
	private static final String YIGO_CLIENT_PAGE_VARIABLE_CONTAINER = "YigoClientPageVariable";

	private ResourceLoader resourceLoader;

	private List<YigoClientPageVariableProvider> varProviders;

	@Autowired
	private YigoInstanceManager yigoInstanceManager;

	private ObjectMapper objectMapper;

	public PagesBuildService(ResourceLoader resourceLoader, List<YigoClientPageVariableProvider> varProviders) {

		this.resourceLoader = resourceLoader;
		this.varProviders = varProviders;

		this.objectMapper = new ObjectMapper();
		// NON_NULL leaves null-valued bean properties out of serialized variable values.
		this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	public ResponseEntity<String> buildPage(String pageResourceLocation, PageBuildContext pageBuildContext, String clientID, String locale) {
		// A session context is bound only when the instance is READY. Before that, providers get a
		// PageBuildContext whose DefaultContext is null.
		if (InstanceStatus.Status.READY.equals(yigoInstanceManager.getInstanceStatus().getStatus())) {
			// The locale goes onto the context's environment before any provider sees it.
			return SessionUtils.processWithContext(clientID, ctx -> {
				ctx.getEnv().setLocale(locale);
				return getStringResponseEntity(pageResourceLocation, pageBuildContext, ctx);
			});
		} else {
			try {
				// Exceptions from the inner build are already rethrown there; this catch passes
				// them on unchanged.
				return getStringResponseEntity(pageResourceLocation, pageBuildContext, null);
			} catch (Exception e) {
				return ExceptionUtils.rethrow(e);
			}
		}
	}

	private ResponseEntity<String> getStringResponseEntity(String pageResourceLocation, PageBuildContext pageBuildContext, DefaultContext yigoCtx) {
		pageBuildContext.setDefaultContext(yigoCtx);
		return buildPage(pageResourceLocation, pageBuildContext);
	}

	/**
	 * Any failure while reading, checking or running providers is logged and then rethrown
	 * unchanged.
	 */
	private ResponseEntity<String> buildPage(String resLoc, PageBuildContext pvc) {
		Resource resource = resourceLoader.getResource(resLoc);
		Assert.notNull(resource, "无法找到资源 - '" + resLoc + "'");

		try (InputStream is = resource.getInputStream()) {

			String html = IOUtils.toString(is, StandardCharsets.UTF_8);

			// A page that is empty or whitespace-only fails here.
			Assert.isTrue(StringUtils.isNotBlank(html), "资源 '" + resLoc + "' 内容为空");

			// Upper-casing both sides makes the match case-insensitive. Text before the doctype is
			// dropped; a doctype at index 0, or no doctype at all, leaves the page unchanged.
			int docTypeStartPos = html.toUpperCase().indexOf("<!doctype html>".toUpperCase());
			if (docTypeStartPos > 0) {
				html = html.substring(docTypeStartPos);
			}

			// 根据注册的排序规则执行插入脚本（javascript）操作 插入页面变量
			List<YigoClientPageVariableProvider> providers = DependencySortCore.sort(this.varProviders);
			Map<String, Map<String, Object>> pageVars = new LinkedHashMap<>();

			for (YigoClientPageVariableProvider p : providers) {
				if (p.support(pvc)) {
					Map<String, Object> vars = p.getVariables(pvc);
					if (null != vars && vars.size() > 0) {
						pageVars.put(p.getClass().getName(), vars);
					}
				}
			}
			html = injectPageVarsJs(html, pageVars, resLoc);

			MultiValueMap<String, String> headers = new HttpHeaders();
			// No-cache, private and must-revalidate make the browser recheck the page every time,
			// so variables tied to the session are not served stale.
			headers.set(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().cachePrivate().mustRevalidate().getHeaderValue());
			return new ResponseEntity<>(html, headers, HttpStatus.OK);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return ExceptionUtils.rethrow(e);
		}
	}

	/**
	 * Script lines are: a header comment, the container reset to {}, then for each provider a
	 * marker comment and one assignment per variable. Example: variable 'user' with value
	 * {"name":"a"} yields window.YigoClientPageVariable.user={ ... pretty JSON ... };. Variable
	 * names are inserted without escaping.
	 */
	private String injectPageVarsJs(String html, Map<String, Map<String, Object>> pageVars, String resLoc) {
		try {

			List<String> result = new ArrayList<>();
			result.add("/** Created by " + getClass().getName() + " */");
			result.add("window." + YIGO_CLIENT_PAGE_VARIABLE_CONTAINER + " = {};");

			for (Map.Entry<String, Map<String, Object>> pcEn : pageVars.entrySet()) {
				String providerName = pcEn.getKey();
				result.add("/** Provided by " + providerName + " */");

				for (Map.Entry<String, Object> en : pcEn.getValue().entrySet()) {
					String varName = en.getKey();
					Object val = en.getValue();

					String json = this.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(val);

					result.add("window." + YIGO_CLIENT_PAGE_VARIABLE_CONTAINER + "." + varName + "=" + json + ";");
				}
			}

			// The block is spliced right after <head>, ahead of any scripts in the head, so page
			// scripts can read the variables.
			int scriptInsertPoint = calcScriptInsertPoint(html, resLoc);
			String before = html.substring(0, scriptInsertPoint);
			String after = html.substring(scriptInsertPoint);
			return before + "\n\n<script>\n" + StringUtils.join(result, "\n") + "\n</script>\n\n" + after;
		} catch (JsonProcessingException e) {
			return ExceptionUtils.rethrow(e);
		}
	}

	/**
	 * 计算插入脚本（javascript）插入点<br/>
	 * 计算规则：不区分大小写搜索 &lt;head&gt; 标签，插入点为此标签的 &gt; 后；找不到时报错<br/>
	 *
	 * @param html   页面内容
	 * @param resLoc 页面资源地址
	 * @return 插入点位置
	 */
	private int calcScriptInsertPoint(String html, String resLoc) {

		// The search is case-insensitive, and the result is the index just past '<head>'. Only
		// that exact tag matches: '<head lang="x">' does not, and the assertion then fails.
		String sHead = "<head>";
		int result = html.toUpperCase().indexOf(sHead.toUpperCase());
		if (result > 0) {
			result += sHead.length();
		}

		Assert.isTrue(result > 0, "页面 '" + resLoc + "' 无效 - 无法找到 <head></head> 标签作为可插入点");

		return result;
	}

}
