/*
 * Intercepts the WebPrintService/PrintPDF request so the PDF comes back as a download link. At
 * initialisation it registers a command matcher. For that service and command pair only, the
 * matcher wraps the stock PDF print command. When the command's result names a file under the web
 * application path, the file is uploaded to the injected file storage and a download URL is
 * returned. A result that names no such file is returned unchanged. Any other request makes the
 * matcher return null.
 */
package com.vellelia.distro.tech.bootsupport.starter.comps;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.bootsupport.starter.beans.FileController;
import com.vellelia.distro.tech.commons.basis.files.IFileStorage;
import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.base.SvrInfo;
import com.vellelia.yes.mid.service.cmd.CustomCmdFactory;
import com.vellelia.yes.mid.service.cmd.ICustomCmdMatcher;
import com.vellelia.yes.mid.web.cmd.PrintPDFCmd;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.ICustomCmd;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 处理报表打印(打印为 PDF)下载
 */
@Component
public class PDFReportCmdRedirectPlugin implements YigoAdditionalInitiator {
	
	@Autowired
	private IFileStorage fileStorage;
	
	@Override
	public void init(DefaultContext context) {
		// The matcher reads service and cmd from the args map and ignores serviceId.
		CustomCmdFactory.getInstance().setMatcher(new ICustomCmdMatcher() {
			@Override
			public ICustomCmd find(String serviceId, Map<String, Object> args) throws Throwable {
				String service = (String) args.get("service");
				String cmd = (String) args.get("cmd");
				if ("WebPrintService".equals(service) && "PrintPDF".equals(cmd)) {
					return new ICustomCmd() {
						@Override
						public Object doCmd(IServiceContext context, Map<String, Object> arguments) throws Throwable {
							PrintPDFCmd origCmd = new PrintPDFCmd();
							
							// The incoming arguments are copied into a StringHashMap because
							// dealArguments takes that type. They are handed over before doCmd so
							// the command runs with its parameters.
							StringHashMap<Object> args = new StringHashMap<Object>();
							args.putAll(arguments);
							origCmd.dealArguments((DefaultContext) context, args);
							Object result = origCmd.doCmd((DefaultContext) context);

							// 如果生成 PDF 文件成功，则将文件放入 file storage 服务，返回文件下载地址
							String fileNameOrBase64 = (String) result;
							File pdfPath = new File(SvrInfo.getWebappPath(), fileNameOrBase64);

							// A result that names no existing file, such as inline content, is
							// passed back as is.
							if (!pdfPath.exists()) {
								return fileNameOrBase64;
							}

							// Try-with-resources closes the stream once the upload returns. result
							// then holds the storage key, which is paired with the PDF's file name
							// when the URL is built.
							try (FileInputStream in = new FileInputStream(pdfPath)) {
								result = fileStorage.upload(FileController.FILE_STORAGE_PREFIX, in);
							}

							// 生成文件下载地址
							return FileController.buildDownloadUrl((String) result, pdfPath.getName(), 10, 20);
						}
					};
				}
				return null;
			}
		});
	}

}
