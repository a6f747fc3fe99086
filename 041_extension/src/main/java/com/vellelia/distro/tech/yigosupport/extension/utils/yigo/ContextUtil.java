/*
 * Keeps per-thread request context. set parses the argument map into a BasicServiceVO and a
 * HeadsInfoVO, and stores the non-null ones in a thread-local map keyed by class name, which the
 * getters read back. set must run on the same thread before any getter, and remove clears that
 * thread's slot.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.BasicServiceVO;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.HeadsInfoVO;

import java.util.HashMap;
import java.util.Map;

public class ContextUtil {
  private static final ThreadLocal<Map<String, Object>> CTX_DATA_THL = new ThreadLocal<>();

  public static void set(Map<String, Object> args) {
    BasicServiceVO basicServiceVO = BasicServiceVO.build(args);
    HeadsInfoVO headsInfoVO = HeadsInfoVO.build(args);
    Map<String, Object> ctxData = new HashMap<>();
    if (basicServiceVO != null) {
      ctxData.put(BasicServiceVO.class.getName(), basicServiceVO);
    }
    if (headsInfoVO != null) {
      ctxData.put(HeadsInfoVO.class.getName(), headsInfoVO);
    }
    // This replaces any map set earlier on this thread rather than merging with it.
    CTX_DATA_THL.set(ctxData);
  }

  public static void remove() {
    CTX_DATA_THL.remove();
  }

  public static BasicServiceVO getBasicServiceVO() {
    Map<String, Object> vo = CTX_DATA_THL.get();
    // Returns null when this VO was not built from the arguments passed to set.
    return (BasicServiceVO) vo.get(BasicServiceVO.class.getName());
  }

  public static HeadsInfoVO getHeadsInfoVO() {
    Map<String, Object> vo = CTX_DATA_THL.get();
    return (HeadsInfoVO) vo.get(HeadsInfoVO.class.getName());
  }
}
