package com.vellelia.distro.tech.action;

/**
 * 动作处理器
 */
public interface ActionProcessor<A extends Action, R, P> {

    /**
     * 测试动作处理器是否支持该动作
     */
    boolean support(Action action);

    /**
     * 动作执行
     */
    R perform(A action, P param);

}
