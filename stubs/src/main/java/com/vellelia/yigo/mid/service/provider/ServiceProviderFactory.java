/*
 * Stand-in (stubs/) for the Yigo platform's ServiceProviderFactory: the services /servlet knows, by
 * name (the "service" parameter). Service id = "service/cmd/project/object" with "-" for a blank part;
 * object = extSvcName, formKey or key (mid process) of the call.
 *   Login            user, password, mode -> {clientID, UserID, Code, Name, Time}   (the only one without session)
 *   Logout           -> true
 *   InvokeExtService extSvcName (+ every other parameter) -> IExtService.doCmd of the registered impl
 *   InvokeMidProcess key (+ every other parameter as a context para) -> IMidProcess.process of the registered impl
 *   EvalFormula      formula -> the value of the formula
 *     (these three on a form when formKey is given -- for InvokeMidProcess only together with "document",
 *     its paras may have a FormKey of their own: the context gets the form key, its data object and the
 *     document of "document" (Document JSON) or loaded by "oid")
 *   LoadFormData     formKey, oid -> the document
 *   SaveFormData     formKey, document (Document JSON) -> the saved document
 *   DeleteFormData   formKey, oid -> true
 *   WebPrintService  cmd PrintPDF (+ the report's parameters) -> path of the PDF below the web app folder (PrintPDFCmd)
 */
package com.vellelia.yigo.mid.service.provider;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.base.IMidVEFactory;
import com.vellelia.yes.mid.web.cmd.PrintPDFCmd;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.enhance.MetaMidProcess;
import com.vellelia.yigo.meta.enhance.MetaService;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.auth.Login;
import com.vellelia.yigo.mid.auth.Logout;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.LoginInfo;
import com.vellelia.yigo.mid.document.DeleteData;
import com.vellelia.yigo.mid.document.LoadFormData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.extend.IMidProcess;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.service.IServiceProvider;
import com.vellelia.yigo.struct.document.Document;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ServiceProviderFactory {
	public static final int ERR_UNKNOWN_SERVICE = 2001;

	private interface Handler {
		Object process(DefaultContext context, String cmd, StringHashMap<Object> args) throws Throwable;
	}

	private static final Map<String, Handler> HANDLERS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static {
		HANDLERS.put("Login", ServiceProviderFactory::login);
		HANDLERS.put("Logout", (ctx, cmd, args) -> {
			new Logout().doLogout(ctx);
			return true;
		});
		HANDLERS.put("InvokeExtService", ServiceProviderFactory::invokeExtService);
		HANDLERS.put("InvokeMidProcess", ServiceProviderFactory::invokeMidProcess);
		HANDLERS.put("EvalFormula", (ctx, cmd, args) -> {
			prepareDocument(ctx, args);
			return ctx.getMidParser().eval(0, TypeConvertor.toString(args.get("formula")));
		});
		HANDLERS.put("LoadFormData", ServiceProviderFactory::loadFormData);
		HANDLERS.put("SaveFormData", ServiceProviderFactory::saveFormData);
		HANDLERS.put("DeleteFormData", ServiceProviderFactory::deleteFormData);
		HANDLERS.put("WebPrintService", (ctx, cmd, args) -> {
			if (!"PrintPDF".equals(cmd)) {
				throw new CoreException(ERR_UNKNOWN_SERVICE, "未知的命令: WebPrintService/" + cmd);
			}
			PrintPDFCmd print = new PrintPDFCmd();
			print.dealArguments(ctx, args);
			return print.doCmd(ctx);
		});
	}

	@SuppressWarnings("rawtypes")
	public static IServiceProvider getPrototype(String service, IMidVEFactory veFactory) {
		Handler handler = null == service ? null : HANDLERS.get(service);
		if (null == handler) {
			throw new CoreException(ERR_UNKNOWN_SERVICE, "未知的服务: " + service);
		}
		boolean needSession = !"Login".equalsIgnoreCase(service);
		return new IServiceProvider<DefaultContext>() {
			@Override
			public DefaultContext newServiceContext(IMidVEFactory f) {
				return new DefaultContext((null == f ? veFactory : f).newVE());
			}

			@Override
			public String getServiceId(DefaultContext context, String cmd, StringHashMap<Object> args) {
				String object = TypeConvertor.toString(args.get("extSvcName"));
				if (object.isEmpty()) {
					object = TypeConvertor.toString(args.get("formKey"));
				}
				if (object.isEmpty() && "InvokeMidProcess".equalsIgnoreCase(service)) {
					object = TypeConvertor.toString(args.get("key"));
				}
				return part(service) + "/" + part(cmd) + "/-/" + part(object);
			}

			@Override
			public Object process(DefaultContext context, String cmd, StringHashMap<Object> args) throws Throwable {
				return handler.process(context, cmd, args);
			}

			@Override
			public boolean needSession() {
				return needSession;
			}
		};
	}

	private static String part(String s) {
		return StringUtils.isBlank(s) ? "-" : s;
	}

	private static Object login(DefaultContext ctx, String cmd, StringHashMap<Object> args) throws Throwable {
		int mode = args.containsKey("mode") ? TypeConvertor.toInteger(args.get("mode")) : 1;
		LoginInfo info = new LoginInfo(TypeConvertor.toString(args.get("user")), TypeConvertor.toString(args.get("password")),
				-1, mode, TypeConvertor.toString(args.get("locale")), null);
		return new Login(info).doLogin(ctx);
	}

	private static MetaEnhance enhance(DefaultContext ctx) {
		MetaEnhance enhance = ctx.getVE().getMetaFactory().getEnhance(null);
		return null == enhance ? new MetaEnhance() : enhance;
	}

	private static Object invokeExtService(DefaultContext ctx, String cmd, StringHashMap<Object> args) throws Throwable {
		String name = TypeConvertor.toString(args.get("extSvcName"));
		MetaService ms = enhance(ctx).getMetaExtService().get(name);
		if (null == ms) {
			throw new CoreException(ERR_UNKNOWN_SERVICE, "未注册的扩展服务: " + name);
		}
		IExtService svc = (IExtService) Class.forName(ms.getImpl()).getDeclaredConstructor().newInstance();
		prepareDocument(ctx, args);
		return svc.doCmd(ctx, args);
	}

	@SuppressWarnings("unchecked")
	private static Object invokeMidProcess(DefaultContext ctx, String cmd, StringHashMap<Object> args) throws Throwable {
		String key = TypeConvertor.toString(args.get("key"));
		MetaMidProcess mp = enhance(ctx).getMidProcess().get(key);
		if (null == mp) {
			throw new CoreException(ERR_UNKNOWN_SERVICE, "未注册的中间层过程: " + key);
		}
		args.forEach(ctx::setPara);
		if (StringUtils.isNotBlank(TypeConvertor.toString(args.get("document")))) {
			prepareDocument(ctx, args);
		}
		IMidProcess<DefaultContext> p = (IMidProcess<DefaultContext>) Class.forName(mp.getImpl()).getDeclaredConstructor()
				.newInstance();
		return p.process(ctx);
	}

	private static Object loadFormData(DefaultContext ctx, String cmd, StringHashMap<Object> args) throws Throwable {
		String formKey = TypeConvertor.toString(args.get("formKey"));
		prepareForm(ctx, formKey);
		Document doc = new LoadFormData(formKey, TypeConvertor.toLong(args.get("oid"))).load(ctx, null);
		ctx.setDocument(doc);
		return doc;
	}

	private static Object saveFormData(DefaultContext ctx, String cmd, StringHashMap<Object> args) throws Throwable {
		prepareForm(ctx, TypeConvertor.toString(args.get("formKey")));
		Document doc = new Document();
		doc.fromJSON(new JSONObject(TypeConvertor.toString(args.get("document"))));
		ctx.setDocument(doc);
		return new SaveData(doc.getMetaDataObject(), null, doc).save(ctx);
	}

	private static Object deleteFormData(DefaultContext ctx, String cmd, StringHashMap<Object> args) throws Throwable {
		MetaForm form = prepareForm(ctx, TypeConvertor.toString(args.get("formKey")));
		new DeleteData(form.getDataSource().getDataObject(), TypeConvertor.toLong(args.get("oid"))).delete(ctx);
		return true;
	}

	/**
	 * A call on a form (formKey) works on its document: the one in "document" (Document JSON), else the
	 * one loaded by "oid" (when given).
	 */
	private static void prepareDocument(DefaultContext ctx, StringHashMap<Object> args) throws Throwable {
		String formKey = TypeConvertor.toString(args.get("formKey"));
		if (formKey.isEmpty()) {
			return;
		}
		prepareForm(ctx, formKey);
		String json = TypeConvertor.toString(args.get("document"));
		if (!json.isEmpty()) {
			Document doc = new Document();
			doc.fromJSON(new JSONObject(json));
			ctx.setDocument(doc);
		} else if (StringUtils.isNotBlank(TypeConvertor.toString(args.get("oid")))) {
			ctx.setDocument(new LoadFormData(formKey, TypeConvertor.toLong(args.get("oid"))).load(ctx, null));
		}
	}

	private static MetaForm prepareForm(DefaultContext ctx, String formKey) throws Throwable {
		MetaForm form = ctx.getVE().getMetaFactory().getMetaForm(formKey);
		if (null == form) {
			throw new CoreException(ERR_UNKNOWN_SERVICE, "未定义的表单: " + formKey);
		}
		ctx.setFormKey(formKey);
		ctx.setDataObject(form.getDataSource().getDataObject());
		return form;
	}
}
