/*
 * Defines an action as anything that can report its type as a string.
 */
package com.vellelia.distro.tech.action;

/**
 * 代表一个动作 并能够指定其类型
 */
public interface Action {


    String getType();

}
