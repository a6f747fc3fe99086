package com.vellelia.distro.tech.bootsupport.starter.execctl.recovery.flags;

/**
 * 实现这个接口时明确表示，该连接仅在最终close()时才会真正回收，
 * 且在连接中执行的语句不再受控制。
 */
public interface IUnmanagedRecoverProcess {
}
