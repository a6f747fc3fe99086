/*
 * Base for share models, adding a share model name to the tag option contract.
 */
package com.vellelia.distro.tech.bizlock.api;

/**
 * 共享模型
 *
 */
public abstract class AbstractShareModel extends TagOption{
    public abstract String getShareModelName();
}
