/*
 * Holds the relative paths of the remote lock service endpoints, one per lock operation, which the
 * HTTP client appends when posting each request message.
 */
package com.vellelia.distro.tech.bizlock.http.client.cfg;

public class LockHttpConstant {

    public static final String LOCK_ACQUIRE_METHOD = "/bizlock/api/acquire";

    public static final String LOCK_RELEASE_METHOD = "/bizlock/api/release";

    public static final String LOCK_FORCE_RELEASE_METHOD = "/bizlock/api/forceRelease";

    public static final String LOCK_RENEW_METHOD = "/bizlock/api/renew";

    public static final String LOCK_RELEASEBYTAGS_METHOD = "/bizlock/api/releaseByTags";

    public static final String LOCK_QUERYBYTAGS_METHOD = "/bizlock/api/queryByTags";
}
