/*
 * Computes a service ID and lets pluggable calculators rewrite it. The context-based overload
 * first asks the service provider registered for the service name in args to produce the base ID
 * for cmd. Both overloads then parse the ID into ServiceIdParts, run every IServiceIdCalculator
 * found through ServiceLoader over those parts, and render the result back to a string.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.distro.tech.yigosupport.extension.intf.IServiceIdCalculator;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;
import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.base.DefaultMidVEFactory;
import com.vellelia.yes.mid.base.IMidVEFactory;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceProvider;
import com.vellelia.yigo.mid.service.provider.ServiceProviderFactory;

import java.util.Map;
import java.util.ServiceLoader;

public class ServiceIdPartsUtil {

  /**
   * 拓展 service-id 格式化
   */
  public static String patchServiceId(String serviceId, Map<String, Object> args) {
    return patchServiceIdParts(serviceId, args).toServiceId();
  }

  public static String patchServiceId(IServiceContext serviceContext, Map<String, Object> args) throws Throwable {
    String service = TypeConvertor.toString(args.get("service"));
    String cmd = TypeConvertor.toString(args.get("cmd"));
    // The provider factory needs a VE factory, which is built from the host and port of the
    // calling context's environment.
    IMidVEFactory veFactory = new DefaultMidVEFactory(serviceContext.getVE().getEnv().getHost(), serviceContext.getVE().getEnv().getPort());
    @SuppressWarnings({"unchecked"}) IServiceProvider<IServiceContext> serviceProvider = ServiceProviderFactory.getPrototype(service, veFactory);
    StringHashMap<Object> smap = new StringHashMap<>();
    // The arguments are copied into a StringHashMap because getServiceId takes that type.
    smap.putAll(args);
    String serviceId = serviceProvider.getServiceId(serviceContext, cmd, smap);
    return patchServiceId(serviceId, args);
  }

  public static ServiceIdParts patchServiceIdParts(String serviceId, Map<String, Object> args) {
    // Calculators are loaded on every call and are not cached, so each call creates new calculator
    // instances.
    ServiceLoader<IServiceIdCalculator> sl = ServiceLoader.load(IServiceIdCalculator.class);
    ServiceIdParts parts = ServiceIdParts.build(serviceId);
    if (null == sl) {
      return parts;
    }
    for (IServiceIdCalculator calc : sl) {
      // Calculators run in discovery order, each changing the same parts object, so later ones see
      // earlier changes; with no calculators, the parsed ID is returned unchanged.
      calc.calculate(parts, serviceId, args);
    }
    return parts;
  }

}
