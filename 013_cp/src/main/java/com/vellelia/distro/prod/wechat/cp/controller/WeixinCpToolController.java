/*
 * Exposes enterprise WeChat helper endpoints under /wechat/cp/: JS-SDK signatures, copying media
 * from WeChat into the injected WxFileStorage, reading stored files back, and paging through
 * stored attachments. Signature requests take the page URL either from the Referer header or from
 * an explicit url parameter, and pass it with the agent id to CpAppHelper.createJsapiSignature.
 * Stored files are identified by a form key and a path. loadFile returns a preview description
 * whose link points back to getFileStream with the same two values, so the client fetches the
 * bytes in a second request.
 */
package com.vellelia.distro.prod.wechat.cp.controller;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.prod.wechat.common.intf.WxFileStorage;
import com.vellelia.distro.prod.wechat.common.struc.AttachmentStruct;
import com.vellelia.distro.prod.wechat.common.struc.FilePreviewStruct;
import com.vellelia.distro.prod.wechat.common.struc.PageResult;
import com.vellelia.distro.prod.wechat.common.struc.WechatResult;
import com.vellelia.distro.prod.wechat.cp.util.CpAppHelper;
import com.vellelia.distro.prod.wechat.cp.util.UrlParams;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.bean.WxJsapiSignature;
import me.chanjar.weixin.common.error.WxErrorException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 负责SDK相关服务的Controller
 *
 */
@RestController
@RequestMapping(path = "/wechat/cp/")
public class WeixinCpToolController {

    /**
     * Storage backend used by save, loadFile, getFile and the attachment list.
     */
    @Autowired
    private WxFileStorage fileStorage;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 主动生成 WxJsapiSignature 的接口
     *
     * @param agentId
     * @param request
     * @return
     * @throws IOException
     */
    @RequestMapping(path = "/jsapi/{agentId}", produces = "application/json;charset=utf-8")
    public WxJsapiSignature getJsapiSignature(@PathVariable("agentId") Integer agentId, HttpServletRequest request) throws IOException, WxErrorException {
        // The signature is computed for the page that issued the request. Without a Referer
        // header, the url passed on is null.
        String url = request.getHeader("referer");
        this.logger.info("请求地址-referer为 :" + url);
        WxJsapiSignature result = CpAppHelper.createJsapiSignature(agentId, url);
        this.logger.info("JsapiSignature的内容为:" + JSON.toJSONString(result));
        return result;
    }

    /**
     * Same as getJsapiSignature, but the page URL comes from a request parameter, for callers
     * whose Referer is missing or differs from the page to sign.
     */
    @RequestMapping(path = "/jsapi/posturl/{agentId}", produces = "application/json;charset=utf-8")
    public WxJsapiSignature getJsapiSignatureWithParameter(@PathVariable("agentId") Integer agentId, @RequestParam("url") String url, HttpServletRequest request) throws IOException, WxErrorException {
        this.logger.info("请求地址-referer为 :" + url);
        WxJsapiSignature result = CpAppHelper.createJsapiSignature(agentId, url);
        this.logger.info("JsapiSignature的内容为:" + JSON.toJSONString(result));
        return result;
    }

    /**
     * 从企业微信的媒体文件库下载某个文件并保存在当前服务器(并非是静态服务器,用于存储第三方应用的文件)上
     *
     * @param agentId 企业微信的每个应用独立的ID
     * @param mediaId 企业微信的媒体文件库的某个文件
     * @return WechatResult 内存是一个字符串,表示当前服务器文件存储的位置
     * @throws IOException
     * @throws WxErrorException
     */
    @RequestMapping(path = "/media/save/{agentId}", produces = "application/json;charset=utf-8")
    public WechatResult save(@PathVariable("agentId") Integer agentId, @RequestParam("mediaId") String mediaId, @RequestParam("area") String area, @RequestParam("oid") long oid) throws IOException, WxErrorException {
        // 从企业微信的媒体文件服务器下载媒体文件到当前第三方应用的服务器
        File downloadFile = CpAppHelper.downloadFilefromWx(agentId, mediaId);
        // 将临时文件保存到文件存储,并返回当前第三方应用的服务器media所在的地址
        String filepath = this._doServerSave(downloadFile, area, oid);
        // Success is set without a condition, because download and storage failures leave through
        // exceptions.
        WechatResult result = new WechatResult();
        result.setData(filepath);
        result.setSuccess(true);
        return result;
    }

    /**
     * 调用文件存储服务的保存动作
     *
     * @param downloadFile
     * @return String
     */
    private String _doServerSave(File downloadFile, String formKey, long oid) throws IOException {
        // 转化成:byte[]
        byte[] byte_data = FileUtils.readFileToByteArray(downloadFile);
        // 需要与存储对象中固定的结构达成一致
        AttachmentStruct attachmentStruct = new AttachmentStruct(formKey, downloadFile.getName(), oid, "");
        // The attachment is built from the form key, the downloaded file's name, the owner oid and
        // an empty string. The storage's return value becomes the path that save sends back to the
        // client.
        return this.fileStorage.save(byte_data, attachmentStruct);
    }

    /**
     * 获取文件流并返回文件服务器地址
     * @param formKey
     * @param filePath
     * @return
     */
    @RequestMapping(path = "/loadFile", produces = "application/json;charset=utf-8")
    public WechatResult loadFile(@RequestParam("formKey") String formKey, @RequestParam("filePath") String filePath) {
        // The whole file is loaded here only to report its size in the preview.
        byte[] fileBytes = CpAppHelper.getAttachment(fileStorage, formKey, filePath);
        String[] filePathData = filePath.split("/");
        // The file name is the text after the last slash, so reports/2/a.pdf gives a.pdf; a path
        // with no slash is used whole.
        String fileName = filePathData[filePathData.length - 1];

        WechatResult cpResult = new WechatResult();
        FilePreviewStruct previewStruct = new FilePreviewStruct();
        previewStruct.setByteSize(fileBytes.length);
        previewStruct.setFileName(fileName);
        // The link carries the same path and form key as query parameters, so getFileStream loads
        // the same attachment.
        previewStruct.setFileUrl("/wechat/cp/getFileStream?" + UrlParams.create().add("filePath", filePath).add("formKey", formKey).toQueryString());
        cpResult.setSuccess(true);
        cpResult.setData(previewStruct);

        return cpResult;
    }

    /**
     * 根据文件在服务器上的路径获取文件流
     * @param filePath
     * @param formKey
     * @return
     */
    @RequestMapping(path = "/getFileStream", method = RequestMethod.GET, produces = "application/octet-stream;charset=utf-8")
    public byte[] getFile(@RequestParam("filePath") String filePath, @RequestParam("formKey") String formKey) {
        // Returns the raw bytes with an octet-stream content type; the form key and path go to the
        // helper unchanged.
        byte[] bytes = CpAppHelper.getAttachment(fileStorage, formKey, filePath);
        return bytes;
    }

    /**
     * 企业微信获取分页后的文件列表
     * @param pageNo
     * @param pageSize
     * @param fileName
     * @param formKey
     * @return
     * @throws Throwable
     */
    @RequestMapping(path = "/getWxReportList", produces = "application/json;charset=utf-8")
    public WechatResult getPreviewFileList(@RequestParam(value = "pageNo", required = false, defaultValue = "1") int pageNo,
                                         @RequestParam(value = "pageSize", required = false, defaultValue = "20") int pageSize,
                                         @RequestParam(value = "fileName", required = false, defaultValue = "") String fileName,
                                         @RequestParam(value = "formKey", required = false, defaultValue = "") String formKey) throws Throwable{
        WechatResult cpResult = new WechatResult();
        // Page number and size default to 1 and 20 when absent. The empty-string defaults for
        // fileName and formKey are passed on as filters.
        PageResult pageHelper = new PageResult(pageNo, pageSize);
        // 分页
        List<AttachmentStruct> previewList = CpAppHelper.getPreviewFileList(fileStorage, pageNo, pageSize, fileName, formKey);
        pageHelper.setData(previewList);
        // totalcount
        int totalCount = CpAppHelper.getTotalCountAttachment(fileStorage, fileName, formKey);
        // The total comes from a separate count call with the same filters, so it does not depend
        // on the page size.
        pageHelper.setTotalCount(totalCount);

        cpResult.setSuccess(true);
        cpResult.setData(pageHelper);

        return cpResult;
    }
}
